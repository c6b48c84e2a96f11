package com.valsanor.bolt.gh.connector.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * DTO for sending POST request to upload SARIF to github
 * <p>
 * Endpoint: https://docs.github.com/en/rest/reference/code-scanning#upload-an-analysis-as-sarif-data
 * <p>
 * commit_sha - The SHA of the commit to which the analysis you are uploading relates.
 * ref - Analysis's ref.
 * sarif - A Base64 string representing the SARIF file to upload. You must first compress your SARIF file using gzip and
 * then translate the contents of the file into a Base64 encoding string. For more information, see "SARIF file support
 * for code scanning."
 */
@Getter
@Setter
public class GhSarifUploadRequestDto {

    /**
     * The snake-case name is kept so the Lombok getter getCommit_sha gives the JSON key
     * commit_sha.
     */
    private String commit_sha;
    private String ref;
    private String sarif;

    /**
     * This is the only constructor. It maps the camelCase commitSha argument onto commit_sha.
     */
    public GhSarifUploadRequestDto(String commitSha, String ref, String sarif) {
        this.commit_sha = commitSha;
        this.ref = ref;
        this.sarif = sarif;
    }
}

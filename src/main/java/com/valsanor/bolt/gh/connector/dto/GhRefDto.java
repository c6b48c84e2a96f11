/*
 * Holds a git reference, used both as the request body that creates a ref and as GitHub's answer.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A git reference. The (ref, sha) form is the body of POST /repos/{o}/{r}/git/refs; the answer
 * carries the object the ref points at.
 */
@Data
@NoArgsConstructor
public class GhRefDto {

    private String ref;
    private String sha;
    private String node_id;
    private String url;
    /**
     * In answers the commit SHA sits here rather than in sha, which is why BranchMapper reads this
     * field first.
     */
    private GhRefObject object;

    /**
     * Leaves node_id, url and object null; only ref and sha are sent.
     */
    public GhRefDto(String ref, String sha) {
        this.ref = ref;
        this.sha = sha;
    }

    /**
     * The git object a reference points at.
     */
    @Data
    public static class GhRefObject {
        private String sha;
        private String type;
        private String url;
    }
}

/*
 * Pairs a file's contents with commit info as two independent fields. Each setter stores the given
 * value as is, without checks.
 */
package com.valsanor.bolt.gh.connector.dto;

public class GhFileDto {
    private GhFileContentsDto content;
    private GhCommitInfoDto commit;

    public GhFileContentsDto getContent() {
        return this.content;
    }

    public void setContent(GhFileContentsDto value) {
        this.content = value;
    }

    public GhCommitInfoDto getCommit() {
        return this.commit;
    }

    public void setCommit(GhCommitInfoDto value) {
        this.commit = value;
    }
}

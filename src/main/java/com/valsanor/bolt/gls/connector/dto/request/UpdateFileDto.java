/*
 * Adds an optional last_commit_id to CreateFileDto's branch, commit message and content; the id
 * stays null until setLast_commit_id is called.
 */
package com.valsanor.bolt.gls.connector.dto.request;

public class UpdateFileDto extends CreateFileDto {

    String last_commit_id = null;

    public UpdateFileDto(String branch, String commit_message, String content) {
        super(branch, commit_message, content);
    }

    public String getLast_commit_id() {
        return last_commit_id;
    }

    public void setLast_commit_id(String last_commit_id) {
        this.last_commit_id = last_commit_id;
    }

}

/*
 * Extends the base file request with an optional last_commit_id, which stays null unless
 * setLast_commit_id is called after construction.
 */
package com.valsanor.bolt.gls.connector.dto.request;

public class DeleteFileDto extends BaseFileDto {

    String last_commit_id = null;

    public DeleteFileDto(String branch, String commit_message) {
        super(branch, commit_message);

    }

    public String getLast_commit_id() {
        return last_commit_id;
    }

    public void setLast_commit_id(String last_commit_id) {
        this.last_commit_id = last_commit_id;
    }

}

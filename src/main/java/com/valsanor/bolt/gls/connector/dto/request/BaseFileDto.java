/*
 * Holds the branch and commit message that every file request carries. Subclasses add their own
 * body fields and pass these two values to this constructor.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Fields shared by the repository file requests (JSON names as the files API reads them).
 */
@Getter
@Setter
public class BaseFileDto {

    private String branch;
    private String commit_message;

    public BaseFileDto(String branch, String commit_message) {
        this.branch = branch;
        this.commit_message = commit_message;
    }
}

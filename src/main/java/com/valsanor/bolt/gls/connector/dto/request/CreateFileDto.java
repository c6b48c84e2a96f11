/*
 * Adds the file content to the branch and commit message held by BaseFileDto, for a file create
 * request.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateFileDto extends BaseFileDto {

    private String content;

    public CreateFileDto(String branch, String commit_message, String content) {
        super(branch, commit_message);
        this.content = content;
    }
}

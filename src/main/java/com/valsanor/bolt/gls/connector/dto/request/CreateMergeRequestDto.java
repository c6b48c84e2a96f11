/*
 * Builds a merge request body from a title and the target and source branches.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of POST projects/:id/merge_requests.
 */
@Getter
@Setter
public class CreateMergeRequestDto {

    private String title;
    private String target_branch;
    private String source_branch;
    private String description;

    /**
     * Takes the target branch before the source branch; swapping the arguments reverses the merge
     * direction. description stays null until setDescription is called.
     */
    public CreateMergeRequestDto(String title, String target_branch, String source_branch) {
        this.title = title;
        this.target_branch = target_branch;
        this.source_branch = source_branch;
    }
}

/*
 * Reads just two members of a commit status entry and ignores the rest.
 */
package com.valsanor.bolt.gls.connector.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a commit's statuses list; only the name and the pipeline it belongs to are read.
 */
@Getter
@Setter
public class CommitStatusesDto {

    private String name;
    /**
     * SerializedName binds the JSON key pipeline_id here; without it the camelCase name would not
     * match.
     */
    @SerializedName("pipeline_id")
    private Double pipelineId;
}

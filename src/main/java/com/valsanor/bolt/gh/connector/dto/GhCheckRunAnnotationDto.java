/*
 * The start and end lines are Integers, so they can stay null; annotation_level and raw_details
 * keep their JSON key names.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One annotation of a check run output.
 */
@Data
public class GhCheckRunAnnotationDto {

    private String path;
    private Integer start_line;
    private Integer end_line;
    private String annotation_level;
    private String title;
    private String message;
    private String raw_details;
}

/*
 * Keeps only the pipeline's id, the one member read from the answer.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A pipeline of a project.
 */
@Getter
@Setter
public class PipelineDto {

    private Long id;
}

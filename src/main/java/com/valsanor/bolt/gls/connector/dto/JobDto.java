/*
 * Keeps only a job's numeric id and its name; every other member is dropped.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A pipeline job.
 */
@Getter
@Setter
public class JobDto {

    private Long id;
    private String name;
}

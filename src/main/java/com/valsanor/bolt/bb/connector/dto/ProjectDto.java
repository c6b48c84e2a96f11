/*
 * Mutable holder for a project: a boxed numeric id, the key and the display name.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A project; key addresses it in the REST paths.
 */
@Getter
@Setter
public class ProjectDto {

    private Integer id;
    private String key;
    private String name;
}

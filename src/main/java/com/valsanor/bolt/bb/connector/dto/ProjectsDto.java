/*
 * Mutable holder for the list of ProjectDto entries on one page.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of projects.
 */
@Getter
@Setter
public class ProjectsDto {

    private List<ProjectDto> values;
}

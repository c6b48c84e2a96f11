/*
 * Mutable holder for the list of BuildStatusDto entries on one page of a commit's statuses.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a commit's build statuses.
 */
@Getter
@Setter
public class CommitBuildStatusesDto {

    private List<BuildStatusDto> values;
}

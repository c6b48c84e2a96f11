/*
 * Mutable holder for the list of PullRequestDto entries on one page.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of pull requests.
 */
@Getter
@Setter
public class PullRequestsDto {

    private List<PullRequestDto> values;
}

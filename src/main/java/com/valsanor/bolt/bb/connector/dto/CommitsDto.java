/*
 * Mutable holder for one page of commits; isLastPage is a boxed Boolean, so it stays null when
 * never set.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of commits.
 */
@Getter
@Setter
public class CommitsDto {

    private Boolean isLastPage;
    private List<CommitDto> values;
}

/*
 * Mutable holder for the list of RefDto entries on one page of refs holding a commit.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of the refs that hold a commit.
 */
@Getter
@Setter
public class CommitRefsDto {

    private List<RefDto> values;
}

/*
 * Mutable holder for one page of node changes: the two hashes compared, the NodeChangeDto entries
 * and the offset at which the next page starts.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of changes between two commits. nextPageStart stays 0 on the last page, which the
 * server leaves it out of.
 */
@Getter
@Setter
public class CommitChangesDto {

    private String fromHash;
    private String toHash;
    private int nextPageStart;
    private List<NodeChangeDto> values;
}

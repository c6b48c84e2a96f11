/*
 * Mutable holder for the list of BranchDto entries that make up one page of branches.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of branches.
 */
@Getter
@Setter
public class BranchesDto {

    private List<BranchDto> values;
}

/*
 * Wraps a BbcBranchDto so the branch sits under a branch member; the constructors come from
 * Lombok.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The source or destination of a pull request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BbcPrBranchDto
{
    private BbcBranchDto branch;
}

/*
 * Read-only request body carrying just the full ref name, set once by the constructor.
 */
package com.valsanor.bolt.bb.connector.dto.request;

import lombok.Getter;

/**
 * Body of DELETE rest/branch-utils/1.0/.../branches; name is the full ref.
 */
@Getter
public class BbDeleteBranchDto {

    private String name;

    public BbDeleteBranchDto(String name) {
        this.name = name;
    }
}

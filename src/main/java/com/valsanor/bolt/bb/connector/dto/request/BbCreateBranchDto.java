/*
 * Read-only request body: the constructor sets name, startPoint and message once, and Lombok
 * generates getters only, so nothing changes them afterwards.
 */
package com.valsanor.bolt.bb.connector.dto.request;

import lombok.Getter;

/**
 * Body of POST .../branches: the new branch starts at startPoint (a commit id or ref).
 */
@Getter
public class BbCreateBranchDto {

    private String name;
    private String startPoint;
    private String message;

    public BbCreateBranchDto(String name, String startPoint, String message) {
        this.name = name;
        this.startPoint = startPoint;
        this.message = message;
    }
}

/*
 * Read-only request body carrying just the pull request version, set once by the constructor.
 */
package com.valsanor.bolt.bb.connector.dto.request;

import lombok.Getter;

/**
 * Body of DELETE .../pull-requests/{id}: the pull request version being deleted.
 */
@Getter
public class BbDeletePullRequestDto {

    private Integer version;

    public BbDeletePullRequestDto(Integer version) {
        this.version = version;
    }
}

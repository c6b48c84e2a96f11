/*
 * Builds the body that asks for a batch of work items by id.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

/**
 * The body of a work items batch request: the ids to read.
 */
public class AzdoWorkItemRequestPayloadDto {
    private List<Integer> ids;

    public AzdoWorkItemRequestPayloadDto() {
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it show in the payload.
     */
    public AzdoWorkItemRequestPayloadDto(List<Integer> ids) {
        this.ids = ids;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }
}

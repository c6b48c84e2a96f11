/*
 * Holds the work item references a query matched; the list defaults to null until set, so check it
 * before iterating.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

public class AzdoWorkItemQueryResultDto {
    private List<AzdoThinWorkItemDto> workItems;

    public List<AzdoThinWorkItemDto> getWorkItems() {
        return workItems;
    }

    public void setWorkItems(List<AzdoThinWorkItemDto> workItems) {
        this.workItems = workItems;
    }
}

/*
 * Report job states, where SUCCESS and both failure spellings, FAILED and FAILURE, count as final.
 */
package com.lorlerix.jsdk.api.model.API2.response.reports;

public enum MendReportProcessStatus {
    PENDING,IN_PROGRESS,FAILED,FAILURE,SUCCESS;

    public boolean isTerminal() {
        return this == SUCCESS || isFailed();
    }

    public boolean isFailed() {
        return this == FAILED || this == FAILURE;
    }
}

/*
 * Type tag with two values, stored in B4GScanInitiatedMsg's type field.
 */
package com.valsanor.bolt.model.scan.results.queue;

public enum PublishIssuesMsgType {
    SCAN_INITIATE,
    ALERTS_UPDATED
}

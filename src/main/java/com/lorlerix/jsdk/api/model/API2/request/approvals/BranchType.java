/*
 * Renaming a constant changes what requests send, since names are sent.
 */
package com.lorlerix.jsdk.api.model.API2.request.approvals;

/**
 * Branch kind of the scan an approval request is about; sent by name.
 */
public enum BranchType {
    BASE,
    FEATURE
}

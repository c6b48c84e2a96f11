/*
 * Its one constant's name is the value sent, so renaming it changes requests.
 */
package com.lorlerix.jsdk.api.model.API2.request.approvals;

/**
 * Scan engine of the element an approval request is about; sent by name.
 */
public enum Engine {
    SAST
}

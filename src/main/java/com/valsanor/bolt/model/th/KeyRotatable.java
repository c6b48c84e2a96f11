/*
 * Implementers store two separate timestamps, the last successful rotation and the last failed
 * one, each readable and settable; the interface sets no rule on how the two relate.
 */
package com.valsanor.bolt.model.th;

import java.util.Date;

/**
 * A stored installation whose secret is rotated: when it was last rotated and when a rotation last
 * failed.
 */
public interface KeyRotatable {

    Date getLastRotatedAt();

    void setLastRotatedAt(Date lastRotatedAt);

    Date getLastRotatedFailedAt();

    void setLastRotatedFailedAt(Date lastRotatedFailedAt);
}

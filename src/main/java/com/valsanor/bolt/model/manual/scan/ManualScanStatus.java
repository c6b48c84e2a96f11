/*
 * Lifecycle states of a manual scan; new full results begin at PENDING.
 */
package com.valsanor.bolt.model.manual.scan;

public enum ManualScanStatus {
	TRIGGERED,
	IN_PROGRESS,
	FAILED,
	SKIPPED,
	PENDING
}

/*
 * Plain Lombok bean: exitCode is 0 and errorType and message are null until set, and nothing is
 * checked.
 */
package com.valsanor.bolt.model.scan.results.queue;

import lombok.Getter;
import lombok.Setter;

/**
 * The failed phase of a scan as reported in a ScanFailedMsg: which phase failed, the exit code of
 * the failing step and its message.
 */
@Getter
@Setter
public class PhaseStatus {
    private ScmPhase errorType;
    private int exitCode;
    private String message;
}

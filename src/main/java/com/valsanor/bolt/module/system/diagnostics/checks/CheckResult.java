/*
 * Outcome of one check attempt: a status plus an optional error text.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

public class CheckResult {
    public enum CheckStatus {
        SUCCESS, FAILED, SKIPPED
    }

    private CheckStatus status;
    private String detailedError;

    public CheckResult() {
        this.status = CheckStatus.SUCCESS;
    }

    /**
     * A message always means FAILED; SKIPPED can only come from the status constructor, and
     * BaseCheck retries it like a failure.
     */
    public CheckResult(String detailedError) {
        this.status = CheckStatus.FAILED;
        this.detailedError = detailedError;
    }

    public CheckResult(CheckStatus status) {
        this.status = status;
    }

    public CheckStatus getStatus() {
        return status;
    }

    public String getDetailedError() {
        return detailedError;
    }
    public void setDetailedError(String detailedError) {this.detailedError = detailedError;}
}

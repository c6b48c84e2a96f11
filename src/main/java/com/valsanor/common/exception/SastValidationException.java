/*
 * Checked exception for validation failures, which can optionally wrap the underlying cause.
 */
package com.valsanor.common.exception;

public class SastValidationException extends Exception {
    public SastValidationException(String message) {
        super(message);
    }

    public SastValidationException(String message, Exception exception) {
        super(message, exception);
    }
}

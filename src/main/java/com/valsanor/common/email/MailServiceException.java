/*
 * Checked wrapper of a cause; its message becomes the cause's toString(), or null.
 */
package com.valsanor.common.email;

/**
 * Thrown when a mail cannot be prepared or sent.
 */
public class MailServiceException extends Exception {

    public MailServiceException(Throwable cause) {
        super(cause);
    }
}

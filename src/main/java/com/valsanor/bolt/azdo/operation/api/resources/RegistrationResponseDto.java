/*
 * Wraps one error text and has no setter; null means success, so callers test the error for null,
 * not for emptiness.
 */
package com.valsanor.bolt.azdo.operation.api.resources;

/**
 * The answer of the registration, sync and remove endpoints: null error on success, otherwise the
 * reason.
 */
public class RegistrationResponseDto {
    private String error;

    public RegistrationResponseDto(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}

/*
 * Lombok builds it empty or from one error string, and generates accessors for that single field.
 */
package com.valsanor.bolt.bbc.operation.api.resources;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of the registration endpoint: null error on success, otherwise the reason.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegistrationResponseDto {

    private String error;
}

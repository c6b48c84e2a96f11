/*
 * Lombok-backed holder whose errors entries are read untyped, as plain Objects.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of the file browse PUT; errors is set when the server refused the change.
 */
@Getter
@Setter
public class ApiResponseDto {

    private List<Object> errors;
}

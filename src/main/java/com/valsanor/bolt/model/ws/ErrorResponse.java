/*
 * Lombok bean; errorCode is kept as a string, so codes are compared as text.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * The error an answer carries (errorCode, errorMessage).
 */
@Getter
@Setter
public class ErrorResponse extends Model {

    private String errorCode;
    private String errorMessage;
}

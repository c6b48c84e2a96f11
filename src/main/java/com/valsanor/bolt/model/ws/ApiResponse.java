/*
 * Lombok bean with two string fields, both null until set; nothing is checked or derived.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A plain answer: its message and request token.
 */
@Getter
@Setter
public class ApiResponse extends Model {

    private String message;
    private String requestToken;
}

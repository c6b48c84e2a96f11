/*
 * Each member is a string: the resource, field and code of the error, the rejected value and a
 * message.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One entry of the errors list GitHub returns with a 422 answer.
 */
@Data
public class GhErrorDto {

    private String resource;
    private String field;
    private String code;
    private String value;
    private String message;
}

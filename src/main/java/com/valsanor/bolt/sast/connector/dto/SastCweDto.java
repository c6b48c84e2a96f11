/*
 * Lombok generates the accessors; both fields are plain strings with no checks, so either may be
 * null.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * The CWE of a vulnerability type.
 */
@Getter
@Setter
public class SastCweDto {
    private String id;
    private String url;
}

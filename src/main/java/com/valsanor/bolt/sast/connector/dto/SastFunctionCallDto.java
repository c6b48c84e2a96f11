/*
 * One function-call step: the file, its lines and the code snippet.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SastFunctionCallDto {
    private int line;
    private int startLine;
    private int endLine;
    private String file;
    private String snippet;
}

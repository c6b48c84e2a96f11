/*
 * Lombok-backed payload for one Code Insights annotation: a file path, a line number, a message
 * and a severity string.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One Code Insights annotation (POST .../reports/{key}/annotations).
 */
@Getter
@Setter
public class AnnotationDto {

    private String path;
    private int line;
    private String message;
    private String severity;
}

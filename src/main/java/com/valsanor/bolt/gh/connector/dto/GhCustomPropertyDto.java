/*
 * Callers must test the runtime type of value before using it as text or as a list.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * A custom property value of a repository. The value is a string or a list of strings, so it is
 * kept as Object.
 */
@Data
public class GhCustomPropertyDto {

    private String property_name;
    private Object value;
}

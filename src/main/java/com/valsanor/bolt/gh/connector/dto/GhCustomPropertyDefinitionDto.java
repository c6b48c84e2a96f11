/*
 * Lombok @Data generates accessors, equals, hashCode and toString. default_value is typed Object,
 * so any value type fits.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

@Data
public class GhCustomPropertyDefinitionDto {

    private String property_name;
    private String value_type;
    private boolean required;
    private Object default_value;
    private String description;
    private String[] allowed_values;
    private String values_editable_by;

}

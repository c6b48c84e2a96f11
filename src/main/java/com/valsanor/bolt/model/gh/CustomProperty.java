/*
 * Holds the name and value of one custom property, both set by the only constructor. Lombok adds
 * the getters and setters.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomProperty extends Model {

    private String name;
    /**
     * Only string values are kept; null when the property has no value.
     */
    private String value;

    public CustomProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}

/*
 * Holds the name and default value of a custom property definition, both set by the only
 * constructor. Lombok adds the getters and setters.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomPropertyDefinition extends Model {

    private String name;
    /**
     * Only a string default is kept; null otherwise.
     */
    private String defaultValue;

    public CustomPropertyDefinition(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}

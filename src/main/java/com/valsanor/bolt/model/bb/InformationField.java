/*
 * Data holder whose accessors come from Lombok. The constructor sets title and type, and value
 * stays null until set.
 */
package com.valsanor.bolt.model.bb;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a code insight report's data.
 */
@Getter
@Setter
public class InformationField {

    private String title;
    private String type;
    private String value;

    public InformationField(String title, String type) {
        this.title = title;
        this.type = type;
    }
}

/*
 * Pairs the old and new values of a field as strings; either of them can be null.
 */
package com.valsanor.bolt.model.gh.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * The old and new value of a changed field.
 */
@Getter
@Setter
public class PropertyChange {

    private String before;
    private String after;

    public PropertyChange(String before, String after) {
        this.before = before;
        this.after = after;
    }
}

/*
 * Label model with Lombok accessors. The id constructor sets only the id and leaves the name,
 * color and description null.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Label extends Model {

    private String id;
    private String name;
    private String color;
    private String description;
    /**
     * Owner and repository the label is created in.
     */
    private String owner;
    private String repository;

    public Label() {
    }

    public Label(String id) {
        this.id = id;
    }
}

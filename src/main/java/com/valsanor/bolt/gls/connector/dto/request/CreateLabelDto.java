/*
 * Carries a new label's name, color and description exactly as passed. This constructor does not
 * add the "#" itself, so the caller must.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of POST projects/:id/labels. The connector prefixes a bare hex color with "#".
 */
@Getter
@Setter
public class CreateLabelDto {

    private String name;
    private String color;
    private String description;

    public CreateLabelDto(String name, String color, String description) {
        this.name = name;
        this.color = color;
        this.description = description;
    }
}

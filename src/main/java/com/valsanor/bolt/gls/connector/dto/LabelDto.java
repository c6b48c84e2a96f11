/*
 * One type serves both label shapes, so a caller reads name or title depending on where the label
 * came from.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A project label (REST), also the label entries of the issue hook, which carry title instead of
 * name.
 */
@Getter
@Setter
public class LabelDto {

    private Long id;
    private String name;
    private String title;
    private String color;
    private String description;
}

/*
 * Holds a repository label, either read from GitHub or built to create a new one.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A repository label; the three-argument form is the body of POST /repos/{o}/{r}/labels.
 */
@Data
@NoArgsConstructor
public class GhLabelDto {

    private Long id;
    private String node_id;
    private String url;
    private String name;
    private String color;
    private String description;

    /**
     * Leaves id, node_id and url null, because GitHub assigns them when it creates the label.
     */
    public GhLabelDto(String name, String color, String description) {
        this.name = name;
        this.color = color;
        this.description = description;
    }
}

/*
 * Builds the rename body from an existing label.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of PUT projects/:id/labels/:label_id: the label's current name and its new name.
 */
@Getter
@Setter
public class RenameLabelDto {

    private String name;
    private String new_name;

    /**
     * Takes the current name from the old label, so a null oldLabel throws NullPointerException
     * before any field is set.
     */
    public RenameLabelDto(LabelDto oldLabel, String newName) {
        this.name = oldLabel.getName();
        this.new_name = newName;
    }
}

/*
 * Label rename request made of the inherited label fields plus new_name; Lombok's equals compares
 * only new_name and ignores the inherited fields.
 */
package com.valsanor.bolt.gh.connector;

import com.valsanor.bolt.gh.connector.dto.GhLabelDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class GhRenameLabelDTO extends GhLabelDto {
    private String new_name;

    public GhRenameLabelDTO(String newName) {
        this.new_name = newName;
    }
}

/*
 * A release record; draft and preRelease are Boolean wrappers, so they stay null until set instead
 * of defaulting to false.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Release extends Model {

    private String id;
    private String url;
    private String name;
    private String description;
    private String tagName;
    private Boolean draft;
    private Boolean preRelease;
    private Account author;
}

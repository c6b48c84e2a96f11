/*
 * A plain organization record with an id and a name, built either empty or from its id alone.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Organization extends Model {

    private String id;
    private String name;

    public Organization() {
    }

    public Organization(String id) {
        this.id = id;
    }
}

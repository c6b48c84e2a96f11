/*
 * A product with an id and a name; the only constructor requires the id.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScmProduct extends Model {

    private String id;
    private String name;

    public ScmProduct(String id) {
        this.id = id;
    }
}

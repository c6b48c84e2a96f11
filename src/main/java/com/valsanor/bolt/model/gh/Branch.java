/*
 * Branch model with Lombok accessors. Its only constructor takes the commit id, and the name is
 * set afterwards.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Branch extends Model {

    private String name;
    private String commitId;

    public Branch(String commitId) {
        this.commitId = commitId;
    }
}

/*
 * Installation model with Lombok accessors and three constructors: none, id only, or id and name.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Installation extends Model {

    private String id;
    /**
     * Set only where an installation stands for a named unit, e.g. an Azure DevOps collection.
     */
    private String name;
    private Account account;
    private String appId;
    private String secretName;
    private String repositorySelection;
    /**
     * createdAt and suspendedAt are Date values and stay null until set.
     */
    private Date createdAt;
    private Date suspendedAt;

    public Installation() {
    }

    public Installation(String id) {
        this.id = id;
    }

    public Installation(String id, String name) {
        this.id = id;
        this.name = name;
    }
}

/*
 * Account holder with Lombok accessors. The id constructor sets only the id, and the no-argument
 * constructor leaves every field null.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Account extends Model {

    private String id;
    private String name;
    private String email;
    private String htmlUrl;
    private String type;

    public Account() {
    }

    public Account(String id) {
        this.id = id;
    }
}

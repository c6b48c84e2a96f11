/*
 * Holds a project's token, name, ids and request token plus its Product. RepositoryProject extends
 * it and ProjectVitals builds one.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A scanning-service project and the product it belongs to.
 */
@Getter
@Setter
public class Project extends Model {

    private String token;
    private String name;
    private String uuid;
    private String id;
    private String requestToken;
    private Product product;
}

/*
 * Plain holder for a product's token, uuid, id, name, extra data and request token, all strings
 * with Lombok accessors and no checks.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A scanning-service product (a group of projects).
 */
@Getter
@Setter
public class Product extends Model {

    private String token;
    private String uuid;
    private String id;
    private String name;
    private String extraData;
    private String requestToken;
}

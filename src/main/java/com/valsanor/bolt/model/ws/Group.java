/*
 * Lombok bean; the user list starts empty rather than null, and getUsers returns that same list.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A scanning-service group and its users.
 */
@Getter
@Setter
public class Group extends Model {

    private String id;
    private String name;
    private String description;
    private List<User> users = new ArrayList<>();
}

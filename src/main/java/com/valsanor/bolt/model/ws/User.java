/*
 * Holds a user's id, name and email together with the user's keys.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A scanning-service user and its user keys.
 */
@Getter
@Setter
public class User extends Model {

    private String id;
    private String name;
    private String email;
    /**
     * Starts as an empty ArrayList, so keys can be added without a null check unless a setter
     * replaces the list.
     */
    private List<String> userKeys = new ArrayList<>();
}

/*
 * Holds a project's name and token with its tags as a string-to-string map, which starts null.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A project's tags (key to value).
 */
@Getter
@Setter
public class TagsInfo extends Model {

    private String name;
    private String token;
    private Map<String, String> tags;
}

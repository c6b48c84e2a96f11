/*
 * Lombok bean naming an entity by name and id together with one attribute key and value; all five
 * fields are strings, null until set.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * One key/value attribute of an entity; extraData holds the answer's message.
 */
@Getter
@Setter
public class EntityAttribute extends Model {

    private String entityName;
    private String entityId;
    private String attributeKey;
    private String attributeValue;
    private String extraData;
}

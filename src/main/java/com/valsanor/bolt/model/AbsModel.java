/*
 * Adds a string id, with a getter and a setter, to Model for the classes that extend it.
 */
package com.valsanor.bolt.model;

/**
 * Base of the stored models: the id is the entity's id as a string (see EntityModelMapper).
 */
public abstract class AbsModel extends Model {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

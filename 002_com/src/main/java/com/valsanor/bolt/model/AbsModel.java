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

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || this.getClass() != o.getClass())
            return false;
        AbsModel that = (AbsModel) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}

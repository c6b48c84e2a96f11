/*
 * Contract for entities keyed by a nullable Integer id that callers read and assign.
 */
package com.valsanor.bolt.dal.db.sql.entity;

public interface BaseEntity {
    public Integer getId();
    public void setId(Integer id);
}

/*
 * Holds one iteration number, as an Integer so that an absent id stays null.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoPullRequestIterationDto {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}

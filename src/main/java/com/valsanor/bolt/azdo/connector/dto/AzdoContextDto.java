/*
 * Holds genre and name as plain strings.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * The context of a commit or pull request status: the genre (the app that set it) and the name.
 */
public class AzdoContextDto {
    private String genre;
    private String name;

    /**
     * Leaves both null, for deserializers that fill the fields after creating the object; the
     * two-argument form sets both at once.
     */
    public AzdoContextDto() {
    }

    public AzdoContextDto(String genre, String name) {
        this.genre = genre;
        this.name = name;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Describes one work item state through three plain strings: its name, category and color. Nothing
 * here checks their values or format, so they hold whatever was read or set.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoWorkItemCustomState {
    private String name;
    private String category;
    private String color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}

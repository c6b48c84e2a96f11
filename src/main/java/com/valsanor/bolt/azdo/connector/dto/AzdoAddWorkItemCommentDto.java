/*
 * Holds a single text value, stored and returned unchanged.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoAddWorkItemCommentDto {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

/*
 * Base class for markdown input data; each subclass passes its MarkdownType to the constructor,
 * and getType reads it back.
 */
package com.valsanor.common.markdown;

public abstract class MarkdownModel {
    private MarkdownType type;

    public MarkdownModel(MarkdownType type) {
        this.type = type;
    }

    public MarkdownType getType() {
        return type;
    }

    public void setType(MarkdownType type) {
        this.type = type;
    }

}

/*
 * Holds a count and a list of T.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

/**
 * The list envelope of the AZDO REST API: {"count": n, "value": [...]}. The named subclasses fix
 * the element type.
 */
public class AzdoListContainer<T> {
    /**
     * A primitive int, so a missing count reads as 0; it is never compared with the size of value,
     * and value stays null when absent.
     */
    private int count;
    private List<T> value;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<T> getValue() {
        return value;
    }

    public void setValue(List<T> value) {
        this.value = value;
    }
}

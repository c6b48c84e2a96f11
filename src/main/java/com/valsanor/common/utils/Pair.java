/*
 * Immutable key-value holder. equals and hashCode are not overridden, so two pairs with equal
 * parts count as different objects, including as map keys.
 */
package com.valsanor.common.utils;

/**
 * A key and a value.
 */
public class Pair<K, V> {

    private K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Pair{key=" + key + ", value=" + value + "}";
    }
}

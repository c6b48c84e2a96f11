/*
 * Carries one operation as four strings: op and path name the action and its target, and from is
 * used only by operations that move or copy.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * One JSON Patch operation (op, path, from, value), as the work item and pull request status
 * endpoints take them. Null members are left out of the sent JSON.
 */
public class AzdoPatchDto {
    private String op;
    private String path;
    private String from;
    private String value;

    public AzdoPatchDto() {
    }

    /**
     * Arguments go in op, path, from, value order; for example, new AzdoPatchDto("add", path,
     * null, value) leaves from null. value is a String, so only text values can be carried.
     */
    public AzdoPatchDto(String op, String path, String from, String value) {
        this.op = op;
        this.path = path;
        this.from = from;
        this.value = value;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

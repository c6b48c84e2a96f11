/*
 * Holds a task count and the number completed as boxed Integers, so null means absent and unboxing
 * a null throws NullPointerException.
 */
package com.valsanor.bolt.gls.connector.dto;

public class TaskCompletionStatusDto {
    private Integer count;
    private Integer completed_count;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCompleted_count() {
        return completed_count;
    }

    public void setCompleted_count(Integer completed_count) {
        this.completed_count = completed_count;
    }
}

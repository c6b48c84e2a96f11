/*
 * Holds time-tracking figures twice: the raw estimate and total spent as Integers, and matching
 * human-readable strings, with no code keeping each pair consistent.
 */
package com.valsanor.bolt.gls.connector.dto;

public class TimeStatsDto {
    /**
     * Boxed, so null marks an absent value, and unboxing either Integer getter's result into an
     * int throws NullPointerException when it is null.
     */
    private Integer time_estimate;
    private Integer total_time_spent;
    private String human_time_estimate;
    private String human_total_time_spent;

    public Integer getTime_estimate() {
        return time_estimate;
    }

    public void setTime_estimate(Integer time_estimate) {
        this.time_estimate = time_estimate;
    }

    public Integer getTotal_time_spent() {
        return total_time_spent;
    }

    public void setTotal_time_spent(Integer total_time_spent) {
        this.total_time_spent = total_time_spent;
    }

    public String getHuman_time_estimate() {
        return human_time_estimate;
    }

    public void setHuman_time_estimate(String human_time_estimate) {
        this.human_time_estimate = human_time_estimate;
    }

    public String getHuman_total_time_spent() {
        return human_total_time_spent;
    }

    public void setHuman_total_time_spent(String human_total_time_spent) {
        this.human_total_time_spent = human_total_time_spent;
    }
}

/*
 * w is a Long and the three counts are Integers, and any of them stays null when missing.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One week of a contributor statistic: w is the week start in epoch seconds, a/d/c the additions,
 * deletions and commits of that week.
 */
@Data
public class GhContributionWeek {

    private Long w;
    private Integer a;
    private Integer d;
    private Integer c;
}

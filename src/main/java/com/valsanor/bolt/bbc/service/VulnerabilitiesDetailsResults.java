/*
 * The counts are primitive ints that start at zero; total is a separate field and is not computed
 * from the severity counts.
 */
package com.valsanor.bolt.bbc.service;

import lombok.Data;

/**
 * The vulnerability counts of a code insight report: the total and the count per severity.
 */
@Data
public class VulnerabilitiesDetailsResults
{
    private int total;
    private int numOfCriticalSevVuls;
    private int numOfHighSevVuls;
    private int numOfMedSevVuls;
    private int numOfLowSevVuls;
}

/*
 * Summary of one data flow: its id and how many steps it has.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SastDataFlowSummaryDto {
    private String id;
    private Integer stepsCount;
}

/*
 * Mutable bean for one data flow, holding its input flow as an ordered list of function-call
 * steps.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SastDataFlowDto {
    private String id;
    private String createdTime;
    private Double ageRating;
    private List<SastFunctionCallDto> inputFlow;
}

/*
 * Mutable bean for one data flow: its id, creation time, age rating, input call chain, and steps
 * that carry descriptions.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastDataFlowDto {
    private String id;
    private String createdTime;
    private Double ageRating;
    private List<SastFunctionCallDto> inputFlow;
    private List<SastFunctionStepDto> steps;
}

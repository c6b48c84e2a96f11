/*
 * Lombok bean; fromScore and toScore are boxed Doubles, so an unset bound is null rather than 0.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * The value a workflow rule matches: a severity or a score range.
 */
@Getter
@Setter
public class IntegrationWorkflowRuleValue extends Model {

    private String severity;
    private Double fromScore;
    private Double toScore;
    private String extraData;
}

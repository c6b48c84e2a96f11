/*
 * Lombok bean; the rule's scope is given by the scope string, a boxed scopeId and a scopeToken,
 * and the value it matches is a nested IntegrationWorkflowRuleValue that is null until set.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A workflow rule of the integration (scope, type, value, action); extraData holds the message.
 */
@Getter
@Setter
public class IntegrationWorkflowRule extends Model {

    private String scope;
    private Integer scopeId;
    private String scopeToken;
    private String type;
    private IntegrationWorkflowRuleValue value;
    private String action;
    private String extraData;
}

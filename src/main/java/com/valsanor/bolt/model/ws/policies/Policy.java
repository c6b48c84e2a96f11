/*
 * Holds a policy's id, name, context text, priority, flags, owning User and two PolicyFilter
 * objects, one used as the filter and one as the action.
 */
package com.valsanor.bolt.model.ws.policies;

import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.ws.User;

import lombok.Getter;
import lombok.Setter;

/**
 * A scanning-service policy.
 */
@Getter
@Setter
public class Policy extends Model {

    private String id;
    private String name;
    private String policyContext;
    private Integer priority;
    private Boolean inclusive;
    private Boolean productLevel;
    /**
     * A primitive, so enabled defaults to false, while priority, inclusive and productLevel are
     * boxed and start null when unset.
     */
    private boolean enabled;
    private User owner;
    private PolicyFilter filter;
    private PolicyFilter action;
}

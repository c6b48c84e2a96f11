/*
 * Ties one library to one policy and lists the violations found for that pair.
 */
package com.valsanor.bolt.model.ws.policies;

import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.ws.Library;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A policy issue of a project: the library, the policy and its violations.
 */
@Getter
@Setter
public class PolicyIssue extends Model {

    private Library library;
    private Policy policy;
    /**
     * Starts as an empty ArrayList, so a freshly built issue has no violations rather than a null
     * list.
     */
    private List<PolicyViolation> policyViolations = new ArrayList<>();
}

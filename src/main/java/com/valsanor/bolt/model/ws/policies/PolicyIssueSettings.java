/*
 * Holds one setting for a policy filter's issues: the issue tracker type as text.
 */
package com.valsanor.bolt.model.ws.policies;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * Issue settings of a policy filter.
 */
@Getter
@Setter
public class PolicyIssueSettings extends Model {

    private String issueTrackerType;
}

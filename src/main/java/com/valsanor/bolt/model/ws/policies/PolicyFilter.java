/*
 * Holds every criterion a policy filter or action may carry: regexes for group, artifact, version
 * and library name, score bounds, severity, activity and history settings, licenses, shield values
 * and issue settings. Every field is optional, and the non-primitive ones start null.
 */
package com.valsanor.bolt.model.ws.policies;

import com.valsanor.bolt.model.Model;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/**
 * The filter (or action) of a policy.
 */
@Getter
@Setter
public class PolicyFilter extends Model {

    private String type;
    private String bugScore;
    private String groupIdRegex;
    private String artifactIdRegex;
    private String versionRegex;
    private String libraryNameRegex;
    private String primaryAttributeValue;
    private String productToken;
    private String versionActivityScore;
    private String vulnerabilitySeverity;
    private String libraryRequestHistory;
    private Integer monthsBack;
    private Boolean effectiveVulnerabilitiesOnly;
    /**
     * The boxed Float bounds let an unset end of the score range stay null rather than read as
     * zero.
     */
    private Float scoreFrom;
    private Float scoreTo;
    private Collection<PolicyLicense> licenses;
    private Collection<String> shieldValues;
    private PolicyIssueSettings issueSettings;
}

/*
 * Holds one suggested fix as three RmdVersionVulnerabilities snapshots (current, suggested and
 * latest) plus a failed flag.
 */
package com.valsanor.bolt.model.ws.suggestedFix;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A suggested fix for a direct dependency (named by its key id): the current, suggested and latest
 * versions with their vulnerabilities.
 */
@Getter
@Setter
public class SuggestedFix extends Model {

    private Integer directKeyId;
    /**
     * A primitive boolean, so a fix not marked otherwise counts as not failed; the key id and the
     * three snapshots start null.
     */
    private boolean failed;
    private RmdVersionVulnerabilities currentRmdVersionVulnerabilities;
    private RmdVersionVulnerabilities suggestedRmdVersionVulnerabilities;
    private RmdVersionVulnerabilities latestRmdVersionVulnerabilities;
}

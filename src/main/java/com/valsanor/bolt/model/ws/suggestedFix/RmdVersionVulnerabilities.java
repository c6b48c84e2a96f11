/*
 * Pairs a version string with its list of RmdVulnerability entries.
 */
package com.valsanor.bolt.model.ws.suggestedFix;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One version of a package and the vulnerabilities it carries.
 */
@Getter
@Setter
public class RmdVersionVulnerabilities extends Model {

    private String version;
    /**
     * Starts empty rather than null, so a version without vulnerabilities reads as an empty list.
     */
    private List<RmdVulnerability> vulnerabilities = new ArrayList<>();
}

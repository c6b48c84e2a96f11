/*
 * Holds the entitlement names granted to an organization. Each has* method checks for one fixed
 * name in that list.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

public class OrganizationEntitlement extends Model {


    /**
     * These names are matched exactly and case-sensitively by List.contains, so "sast" would not
     * count as SAST.
     */
    private static final String SAST = "SAST";
    private static final String SCA = "SCA";
    private static final String CORE = "CORE";
    private static final String API_1 = "API_1";
    private static final String DEFAULT = "DEFAULT";
    private static final String ESSENTIALS = "ESSENTIALS";
    private static final String LLM = "LLM";


    /**
     * The list starts empty, so every has* method returns false until names are added. The setter
     * replaces the list outright, and a null passed there makes every has* call throw
     * NullPointerException.
     */
    private List<String> domainEntitlements = new ArrayList<>();

    public boolean hasSAST() {
        return domainEntitlements.contains(SAST);
    }

    public boolean hasSCA() {
        return domainEntitlements.contains(SCA);
    }

    public boolean hasCORE() {
        return domainEntitlements.contains(CORE);
    }
    public boolean hasDefault() {
        return domainEntitlements.contains(DEFAULT);
    }
    public boolean hasApiV1() {
        return domainEntitlements.contains(API_1);
    }
    public boolean hasEssentials() {
        return domainEntitlements.contains(ESSENTIALS);
    }
    public boolean hasLLM() {
        return domainEntitlements.contains(LLM);
    }

    /**
     * Returns the live list, so names added through it change what the has* methods report.
     */
    public List<String> getDomainEntitlements() {
        return domainEntitlements;
    }

    public void setDomainEntitlements(List<String> domainEntitlements) {
        this.domainEntitlements = domainEntitlements;
    }
}

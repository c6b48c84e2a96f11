/*
 * Groups the parts of a branch protection update: required status checks, an admin enforcement
 * flag, required pull request review settings and restrictions. Fields and accessors keep the
 * snake_case names, such as getRequired_status_checks, so JavaBeans property names match the field
 * names exactly.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import com.valsanor.bolt.gh.connector.dto.GhRequiredStatusChecksDto;

public class GhUpdateBranchProtectionDto {
    private GhRequiredStatusChecksDto required_status_checks;
    /**
     * Primitive flag, so it is false by default and never null, unlike the three object parts.
     */
    private boolean enforce_admins;

    private GhRequiredPullRequestReviewsDto required_pull_request_reviews;
    private GhRestrictionsDto restrictions;

    /**
     * Leaves every object part null and enforce_admins false until setters fill them.
     */
    public GhUpdateBranchProtectionDto() {
    }

    public GhRequiredStatusChecksDto getRequired_status_checks() {
        return required_status_checks;
    }

    public void setRequired_status_checks(GhRequiredStatusChecksDto required_status_checks) {
        this.required_status_checks = required_status_checks;
    }

    public boolean isEnforce_admins() {
        return enforce_admins;
    }

    public void setEnforce_admins(boolean enforce_admins) {
        this.enforce_admins = enforce_admins;
    }

    public GhRequiredPullRequestReviewsDto getRequired_pull_request_reviews() {
        return required_pull_request_reviews;
    }

    public void setRequired_pull_request_reviews(GhRequiredPullRequestReviewsDto required_pull_request_reviews) {
        this.required_pull_request_reviews = required_pull_request_reviews;
    }

    public GhRestrictionsDto getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(GhRestrictionsDto restrictions) {
        this.restrictions = restrictions;
    }
}

/*
 * Holds one branch protection setting: a URL, a required status checks object, and four
 * GhEnabledDto flags for admins, linear history, force pushes and deletions. Each field has a
 * plain getter and setter with no checks. The accessor names keep the fields' snake_case, so
 * bean-style tools see properties such as required_status_checks.
 */
package com.valsanor.bolt.gh.connector.dto;

public class GhBranchProtectionDto {

    private String url;
    /**
     * Starts as a new object, so getRequired_status_checks returns non-null on a fresh instance.
     * Only setRequired_status_checks(null) makes it null.
     */
    private GhRequiredStatusChecksDto required_status_checks = new GhRequiredStatusChecksDto();
    /**
     * This flag and the three below have no initializer, so they stay null until their setters
     * run.
     */
    private GhEnabledDto enforce_admins;
    private GhEnabledDto required_linear_history;
    private GhEnabledDto allow_force_pushes;
    private GhEnabledDto allow_deletions;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public GhRequiredStatusChecksDto getRequired_status_checks() {
        return required_status_checks;
    }

    public void setRequired_status_checks(GhRequiredStatusChecksDto required_status_checks) {
        this.required_status_checks = required_status_checks;
    }

    public GhEnabledDto getEnforce_admins() {
        return enforce_admins;
    }

    public void setEnforce_admins(GhEnabledDto enforce_admins) {
        this.enforce_admins = enforce_admins;
    }

    public GhEnabledDto getRequired_linear_history() {
        return required_linear_history;
    }

    public void setRequired_linear_history(GhEnabledDto required_linear_history) {
        this.required_linear_history = required_linear_history;
    }

    public GhEnabledDto getAllow_force_pushes() {
        return allow_force_pushes;
    }

    public void setAllow_force_pushes(GhEnabledDto allow_force_pushes) {
        this.allow_force_pushes = allow_force_pushes;
    }

    public GhEnabledDto getAllow_deletions() {
        return allow_deletions;
    }

    public void setAllow_deletions(GhEnabledDto allow_deletions) {
        this.allow_deletions = allow_deletions;
    }

}

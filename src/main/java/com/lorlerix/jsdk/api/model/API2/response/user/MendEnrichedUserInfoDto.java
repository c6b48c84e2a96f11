/*
 * Extends the base user info with the user's group roles, an activation link and group names; with
 * no constructor here, each of these fields stays null until its setter runs.
 */
package com.lorlerix.jsdk.api.model.API2.response.user;

import java.util.Collection;
import java.util.List;

public class MendEnrichedUserInfoDto extends MendUserInfoDto {
    private Collection<MendGroupRoleDto> roles;
    private String activationLink;
    /**
     * Group names keep list order, while roles are held as a general Collection with no order
     * promised.
     */
    private List<String> groupNames;

    public Collection<MendGroupRoleDto> getRoles() {
        return roles;
    }

    public String getActivationLink() {
        return activationLink;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setRoles(Collection<MendGroupRoleDto> roles) {
        this.roles = roles;
    }

    public void setActivationLink(String activationLink) {
        this.activationLink = activationLink;
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }
}

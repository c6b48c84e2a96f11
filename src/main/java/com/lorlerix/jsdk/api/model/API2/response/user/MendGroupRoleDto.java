/*
 * Unlike the retVal types, it extends no base DTO; it holds one role string.
 */
package com.lorlerix.jsdk.api.model.API2.response.user;

/**
 * One role a user holds.
 */
public class MendGroupRoleDto {

    private String role;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}

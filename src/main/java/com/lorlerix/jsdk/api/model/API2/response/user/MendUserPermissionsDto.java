/*
 * Holds the permission names of the answer as a list of strings.
 */
package com.lorlerix.jsdk.api.model.API2.response.user;

import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;

import java.util.List;

/**
 * retVal of GET /api/v2.0/orgs/{orgToken}/permissions.
 */
public class MendUserPermissionsDto extends Api2BaseResponseDto {

    private List<String> permissions;

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show here; it is null when
     * never set.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}

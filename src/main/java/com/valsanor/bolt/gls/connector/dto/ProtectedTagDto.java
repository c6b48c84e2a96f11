/*
 * Pairs a tag name with the AccessLevelsDto governing tag creation, mirroring ProtectedBrancheDto
 * but with a single access-level field that is null until set.
 */
package com.valsanor.bolt.gls.connector.dto;

public class ProtectedTagDto {
    private String name;
    private AccessLevelsDto create_access_levels;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccessLevelsDto getCreate_access_levels() {
        return create_access_levels;
    }

    public void setCreate_access_levels(AccessLevelsDto create_access_levels) {
        this.create_access_levels = create_access_levels;
    }
}

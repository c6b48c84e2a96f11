/*
 * Settings object that adds an inherited-from value, an override allow list and a list of
 * dependency manager settings files to the error list and timestamp it gets from BaseSettings.
 * Plain getters and setters hold the values, except the settings-file getter, which rewrites
 * stored paths before returning the list.
 */
package com.valsanor.bolt.model.settings;

import com.valsanor.bolt.model.settings.repo.DependencyManagerSettingsFile;

import java.util.List;

public class InheritedSettings extends BaseSettings {
    private String settingsInheritedFrom;
    private List<String> overrideConfigAllowList;
    private List<DependencyManagerSettingsFile> dependencyManagerSettingsFiles;

    /**
     * The superclass constructors have already created the empty error list and the timestamp by
     * the time this body runs.
     */
    public InheritedSettings() {
        settingsInheritedFrom = null;
    }

    public String getSettingsInheritedFrom() {
        return settingsInheritedFrom;
    }

    public void setSettingsInheritedFrom(String settingsInheritedFrom) {
        this.settingsInheritedFrom = settingsInheritedFrom;
    }

    public List<String> getOverrideConfigAllowList() {
        return overrideConfigAllowList;
    }

    public void setOverrideConfigAllowList(List<String> overrideConfigAllowList) {
        this.overrideConfigAllowList = overrideConfigAllowList;
    }

    public List<DependencyManagerSettingsFile> getDependencyManagerSettingsFiles() {
        // A list that was never set is returned as null without any path changes.
        if (dependencyManagerSettingsFiles != null) {
            for (DependencyManagerSettingsFile settingsFile : dependencyManagerSettingsFiles) {
                // Strips one leading slash in place on each stored entry, so the change persists
                // for later callers. For example, "/deps/settings.xml" becomes
                // "deps/settings.xml", while "//x" becomes "/x" on one call and "x" on the next.
                if (settingsFile.getPath().startsWith("/")){
                    settingsFile.setPath(settingsFile.getPath().substring(1));
                }
            }
        }
        return dependencyManagerSettingsFiles;
    }

    public void setDependencyManagerSettingsFiles(List<DependencyManagerSettingsFile> dependencyManagerSettingsFiles) {
        this.dependencyManagerSettingsFiles = dependencyManagerSettingsFiles;
    }
}

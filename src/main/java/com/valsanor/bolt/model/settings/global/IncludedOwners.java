/*
 * Filters owners by exact name without regard to case. exactNamesFile is only stored and read
 * back; the filter never consults it.
 */
package com.valsanor.bolt.model.settings.global;

import java.util.ArrayList;
import java.util.List;

public class IncludedOwners {

    private List<String> exactNames = new ArrayList<>();

    private Boolean exactNamesFile = false;

    public IncludedOwners() {
    }

    public boolean shouldIncludeOwner(String owner) {

        // A null or empty list applies no filter, so every owner is included. Otherwise the owner
        // must match an entry, so "TeamA" matches "teama".
        if (exactNames != null && !exactNames.isEmpty()) {
            if (!exactNames.stream().anyMatch(owner::equalsIgnoreCase)) {
                return false;
            }
        }

        return true;
    }

    public List<String> getExactNames() {
        return exactNames;
    }

    public void setExactNames(List<String> exactNames) {
        this.exactNames = exactNames;
    }

    public Boolean getExactNamesFile() {
        return exactNamesFile;
    }

    public void setExactNamesFile(Boolean exactNamesFile) {
        this.exactNamesFile = exactNamesFile;
    }
}

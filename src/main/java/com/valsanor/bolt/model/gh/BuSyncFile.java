/*
 * Holds the set of owner names to include in a business-unit sync; it stays null until the setter
 * supplies a set.
 */
package com.valsanor.bolt.model.gh;

import java.util.Set;

public class BuSyncFile {

    private Set<String> includeOwners;

    public Set<String> getIncludeOwners() {

        return includeOwners;
    }

    public void setIncludeOwners(Set<String> includeOwners) {

        this.includeOwners = includeOwners;
    }
}

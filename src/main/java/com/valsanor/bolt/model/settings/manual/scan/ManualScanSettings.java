/*
 * Carries the repositories chosen for a manual scan. The list starts empty, and the getter returns
 * the stored list itself.
 */
package com.valsanor.bolt.model.settings.manual.scan;

import java.util.LinkedList;
import java.util.List;

public class ManualScanSettings {

    private List<RepositoryToScan> repositories = new LinkedList<>();

    public ManualScanSettings() {}

    public List<RepositoryToScan> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<RepositoryToScan> repositories) {
        this.repositories = repositories;
    }
}

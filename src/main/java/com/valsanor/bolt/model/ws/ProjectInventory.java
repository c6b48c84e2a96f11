/*
 * Pairs a project's vitals with the libraries found in it.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.Collection;

public class ProjectInventory extends Model {

    private ProjectVitals projectVitals;
    private Collection<Library> libraries;

    /**
     * The library collection starts empty, and there is no setter, so callers fill it through the
     * collection that getLibraries returns.
     */
    public ProjectInventory() {
        libraries = new ArrayList<>();
    }

    public ProjectVitals getProjectVitals() {
        return projectVitals;
    }

    public void setProjectVitals(ProjectVitals projectVitals) {
        this.projectVitals = projectVitals;
    }

    public Collection<Library> getLibraries() {
        return libraries;
    }
}

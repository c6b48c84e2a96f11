/*
 * Wraps a Repository list that starts empty, not null; with no setter, callers change it through
 * the returned list.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

public class InstallationRepositories extends Model {

    private List<Repository> repositories = new ArrayList<Repository>();

    public List<Repository> getRepositories() {
        return repositories;
    }
}

/*
 * Base for the library shown in an issue: description and homepage are copied once from a Library
 * at construction, while the name is set separately through setName by whoever builds the issue.
 * The copy is a snapshot, so later changes to the Library are not seen here.
 */
package com.valsanor.bolt.model.scan.results.issues;

import com.valsanor.bolt.model.ws.Library;

/**
 * A library as shown in an issue. Subclasses pick the display name: the file name for packages,
 * the library name for source libraries.
 */
public abstract class IssueLibrary {

    private String name;
    private String description;
    private String homepage;

    /**
     * The description and homepage shown in issue bodies are taken from the library.
     */
    public IssueLibrary(Library library) {
        // name is not set here and stays null until setName is called. A null library throws
        // NullPointerException on this line.
        this.description = library.getDescription();
        this.homepage = library.getHomepage();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getHomepage() {
        return homepage;
    }
}

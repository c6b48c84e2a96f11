package com.valsanor.bolt.model.scan.results.issues;

import com.valsanor.bolt.model.ws.Library;

/**
 * A library as shown in an issue. Subclasses pick the display name: the file name for packages,
 * the library name for source libraries.
 */
public abstract class IssueLibrary {

    private Library library;
    private String name;

    public IssueLibrary(Library library) {
        this.library = library;
    }

    public Library getLibrary() {
        return library;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

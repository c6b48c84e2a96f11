/*
 * Wraps a Library, named by its library name, together with a copy of its source file list. A null
 * list becomes empty, and the getter returns that internal copy.
 */
package com.valsanor.bolt.model.scan.results.issues;

import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.SourceFile;

import java.util.ArrayList;
import java.util.List;

public class IssueSourceLibrary extends IssueLibrary {
    private List<SourceFile> sourceFileInventory;

    public IssueSourceLibrary(Library library, List<SourceFile> sourceFiles) {
        super(library);
        super.setName(library.getName());
        this.sourceFileInventory = new ArrayList<>();
        if (sourceFiles != null) {
            this.sourceFileInventory.addAll(sourceFiles);
        }
    }

    public List<SourceFile> getSourceFileInventory() {
        return this.sourceFileInventory;
    }
}

/*
 * Holds two collections of supported file extensions, one for source files and one for packages.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.Collection;

public class SupportedFileExtensions extends Model {
    private Collection<SupportedFileExtension> sourceFileExtensions;
    private Collection<SupportedFileExtension> packageExtensions;

    /**
     * The no-argument constructor starts both collections empty, so the getters never return null
     * until a setter is given null.
     */
    public SupportedFileExtensions() {
        sourceFileExtensions = new ArrayList<>();
        packageExtensions = new ArrayList<>();
    }

    /**
     * Stores the given collections themselves rather than copies, so later changes made by the
     * caller show through here. Null arguments are kept as null.
     */
    public SupportedFileExtensions(Collection<SupportedFileExtension> sourceFileExtensions,
                                   Collection<SupportedFileExtension> packageExtensions) {
        this.sourceFileExtensions = sourceFileExtensions;
        this.packageExtensions = packageExtensions;
    }

    public Collection<SupportedFileExtension> getSourceFileExtensions() {
        return sourceFileExtensions;
    }

    public void setSourceFileExtensions(Collection<SupportedFileExtension> sourceFileExtensions) {
        this.sourceFileExtensions = sourceFileExtensions;
    }

    public Collection<SupportedFileExtension> getPackageExtensions() {
        return packageExtensions;
    }

    public void setPackageExtensions(Collection<SupportedFileExtension> packageExtensions) {
        this.packageExtensions = packageExtensions;
    }
}

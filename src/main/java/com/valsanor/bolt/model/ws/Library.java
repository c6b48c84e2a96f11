/*
 * Lombok bean for one library. Its five lists start empty, and dependencies holds further Library
 * objects, so a dependency tree is built from nested instances of this class.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A library of a project: its identity, description and homepage, licenses, locations, source files, vulnerabilities and,
 * in a hierarchy, the libraries it depends on.
 */
@Getter
@Setter
public class Library extends Model {

    private String keyUuid;
    /**
     * A boxed Integer, null until set, kept alongside the string keyUuid.
     */
    private Integer keyId;
    private String filename;
    private String name;
    private String groupId;
    private String artifactId;
    private String versionId;
    private String type;
    private String languages;
    private String description;
    private String homepage;
    private List<License> licenses = new ArrayList<>();
    private List<Location> locations = new ArrayList<>();
    private List<SourceFile> sourceFiles = new ArrayList<>();
    private List<VulnerabilityAlert> vulnerabilities = new ArrayList<>();
    /**
     * Recursive: walking the tree means descending through each dependency's own dependencies
     * list, which is empty at a leaf unless replaced.
     */
    private List<Library> dependencies = new ArrayList<>();
}

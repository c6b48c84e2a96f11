package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.Location;
import com.valsanor.common.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This util class handles tasks on libraries (e.g. finding dependency tree, etc.).
 */
public class LibraryUtils {

    /**
     * Find the relative (to working directory) dependency file where the library with given keyUuid and were found.
     * @param keyUUid The keyUuid of the library that his dependency file path to find
     * @param allLibLocations All available information about the libraries, to search in
     * @param repoName The name of the current repository
     * @return The dependency file related to the library with the given keyUuid
     */
    public static String findDependencyFile(String keyUUid, List<Library> allLibLocations, String repoName) {
        // With getFirst set, the search stops at the first non-blank dependency file in location
        // order.
        Set<String> dependencyFiles = findDependencyFiles(keyUUid, allLibLocations, repoName, true);

        if (dependencyFiles.isEmpty()) {
            return null;
        }

        // The LinkedHashSet keeps insertion order, so this is the first location's file.
        return dependencyFiles.iterator().next();
    }

    /**
     * Find all relative (to root working directory) dependency files where the library with given keyUuid were found.
     * @param keyUUid The keyUuid of the library that we want to find his dependency files path
     * @param allLibLocations All available information about the libraries, where to search
     * @param repoName The name of the current repository
     * @return All the dependency files related to the library with the given keyUuid
     */
    public static Set<String> findDependencyFiles(String keyUUid, List<Library> allLibLocations, String repoName) {
        return findDependencyFiles(keyUUid, allLibLocations, repoName, false);
    }

    /**
     * Only the first library with a matching keyUuid is used. Its cleaned, non-blank location
     * paths are joined with commas. The result is null when nothing matches, there are no
     * locations, or every path is blank.
     */
    public static String getPackagePath(String keyUuid, List<Library> libLocations, String repoName) {
        String path = null;
        for (Library library : libLocations) {
            if (library.getKeyUuid().equals(keyUuid)) {
                List<Location> locations = library.getLocations();
                StringBuilder builder = new StringBuilder();
                if (!locations.isEmpty()) {
                    for (Location location : locations) {
                        if (StringUtils.isNotBlankOrWhitespace(location.getPath())) {
                            builder.append(StringUtils.cleanFilePath(location.getPath(), repoName)).append(",");
                        }
                    }
                    if (builder.length() > 0) {
                        String tempPath = builder.toString();
                        // This drops the trailing comma, so "a,b," becomes "a,b".
                        path = tempPath.substring(0, tempPath.length() - 1);
                    }
                }
                break;
            }
        }
        return path;
    }

    /**
     * Keys are the filenames of the top-level libraries. A direct match maps to a one-element
     * list. Otherwise the list runs from the matching library up through its ancestors to the
     * top-level library. A later library with the same filename overwrites the earlier entry.
     */
    public static Map<String, List<Library>> getDependencyTrees(List<Library> structure, String keyUuid) {
        Map<String, List<Library>> retVal = new HashMap<>();
        for (Library library : structure) {
            if (library.getKeyUuid().equals(keyUuid)) {
                retVal.put(library.getFilename(), Collections.singletonList(library));
            } else {
                if (library.getDependencies() == null || library.getDependencies().isEmpty()) {
                    continue;
                }
                List<Library> depTree = new ArrayList<>();
                boolean success = getDependencyTree(library.getDependencies(), keyUuid, depTree);
                if (success) {
                    depTree.add(library);
                    retVal.put(library.getFilename(), depTree);
                }
            }
        }
        return retVal;
    }

    /**
     * Direct children are checked before any descent. The path is appended matched library first,
     * then each ancestor on the way back up. On a false return the tree is left unchanged. Nested
     * dependency lists must be non-null, because only the top level is null-checked in
     * getDependencyTrees.
     */
    public static boolean getDependencyTree(List<Library> structure, String keyUuid, List<Library> tree) {

        for (Library library : structure) {
            if (library.getKeyUuid().equals(keyUuid)) {
                tree.add(library);
                return true;
            }
        }

        for (Library library : structure) {
            if (!library.getKeyUuid().equals(keyUuid)) {
                if (!library.getDependencies().isEmpty()) {
                    boolean isValidPath = getDependencyTree(library.getDependencies(), keyUuid, tree);
                    if (isValidPath) {
                        tree.add(library);
                        return true;
                    }
                }
            } else {
                tree.add(library);
                return true;
            }
        }

        return false;
    }

    private static Set<String> findDependencyFiles(String keyUUid, List<Library> allLibLocations, String repoName,
                                                   boolean getFirst) {
        Set<String> dependencyFiles = new LinkedHashSet<>();

        for (Library library : allLibLocations) {
            if (library.getKeyUuid().equals(keyUUid)) {
                if (!library.getLocations().isEmpty()) {
                    for (Location location : library.getLocations()) {
                        String fullDependencyFilePath = location.getDependencyFile();
                        if (StringUtils.isBlankOrWhitespace(fullDependencyFilePath)) {
                            continue;
                        }

                        String dependencyFile;
                        // The path keeps only what follows the last "git" directory segment.
                        // Adding 4 skips the separator plus "git", so "/tmp/git/repo/pom.xml"
                        // becomes "/repo/pom.xml", with the leading separator kept.
                        if (fullDependencyFilePath.contains(File.separator + "git" + File.separator)) {
                            dependencyFile = fullDependencyFilePath
                                    .substring(fullDependencyFilePath.lastIndexOf(File.separator + "git" + File.separator) + 4);
                        } else {
                            dependencyFile = StringUtils.cleanFilePath(fullDependencyFilePath, repoName);
                        }

                        dependencyFiles.add(dependencyFile);
                        if (getFirst) {
                            return dependencyFiles;
                        }
                    }
                }
                // Only the first library with a matching keyUuid is searched.
                break;
            }
        }
        return dependencyFiles;
    }

}

/*
 * Queries lists of Library entries by key uuid, always matching with equals on getKeyUuid. It
 * returns the dependency-file paths and the joined package paths of the first matching library,
 * and for each top-level library the chain of dependencies leading down to the match. The file and
 * path lookups stop at the first library whose key matches.
 */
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

public class LibraryUtils {

	public static String findDependencyFile(String keyUUid, List<Library> allLibLocations, String repoName) {
		Set<String> dependencyFiles = findDependencyFiles(keyUUid, allLibLocations, repoName, true);
		if (dependencyFiles.isEmpty()) {
			return null;
		}
		// With getFirst set, the set holds at most one entry: the first non-blank dependency file
		// of the first matching library.
		return dependencyFiles.iterator().next();
	}

	public static Set<String> findDependencyFiles(String keyUUid, List<Library> allLibLocations, String repoName) {
		return findDependencyFiles(keyUUid, allLibLocations, repoName, false);
	}

	public static String getPackagePath(String keyUuid, List<Library> libLocations, String repoName) {
		String path = null;
		for (Library library : libLocations) {
			if (library.getKeyUuid().equals(keyUuid)) {
				Set<String> paths = new LinkedHashSet<>();
				for (Location location : library.getLocations()) {
					if (StringUtils.isNotBlankOrWhitespace(location.getPath())) {
						paths.add(StringUtils.cleanFilePath(location.getPath(), repoName));
					}
				}
				if (!paths.isEmpty()) {
					// Two distinct cleaned paths a and b give "a,b", and duplicates collapse in
					// the set; path stays null when no key matches or no location path is
					// non-blank.
					path = String.join(",", paths);
				}
				break;
			}
		}
		return path;
	}

	public static Map<String, List<Library>> getDependencyTrees(List<Library> structure, String keyUuid){
		Map<String, List<Library>> retVal = new HashMap<>();
		for(Library library : structure) {
			if(library.getKeyUuid().equals(keyUuid)) //a matching library at the top level means the vulnerability is direct
			{
				// On a direct match the chain is just the library itself. Entries are keyed by
				// filename, so a later library with the same filename replaces an earlier one.
				retVal.put(library.getFilename(), Collections.singletonList(library));
				continue;
			}
			if(library.getDependencies() == null||library.getDependencies().isEmpty()){
				continue; // no dependencies to search
			}
			List<Library> depTree = new ArrayList<>();
			boolean success = getDependencyTree(library.getDependencies(), keyUuid, depTree);
			if(success) { //the vulnerability name was found somewhere inside
				// depTree is filled leaf first, so the top-level library goes last, giving the
				// match, then the intermediates, then the root.
				depTree.add(library);
				retVal.put(library.getFilename(), depTree);
			}
		}
		return retVal;
	}

	public static boolean getDependencyTree(List<Library> structure, String keyUuid, List<Library> tree){
		for(Library library : structure) // look for a direct match on this level first
		{
			if(library.getKeyUuid().equals(keyUuid))
			{
				tree.add(library);
				return true;
			}
		}
		// This is a depth-first descent. A library is appended only after its subtree succeeds, so
		// failed branches leave tree untouched. Nested libraries must have a non-null dependency
		// list.
		for(Library library : structure) {
			if (library.getKeyUuid().equals(keyUuid)) {
				tree.add(library);
				return true;
			}
			if(!library.getDependencies().isEmpty()){
				boolean isValidPath = getDependencyTree(library.getDependencies(), keyUuid, tree);
				if(isValidPath){
					tree.add(library);
					return true;
				}
			}
		}
		return false;
	}
	
	private static Set<String> findDependencyFiles(String keyUUid, List<Library> allLibLocations, String repoName, boolean getFirst) {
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
						if (fullDependencyFilePath.contains(File.separator + "git" + File.separator)) {
							// Keeps everything after the last separator-git part, starting at its
							// trailing separator: with '/', "/work/git/repo/pom.xml" gives
							// "/repo/pom.xml".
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
					return dependencyFiles;				
				}
				// A matching library with no locations ends the search and returns an empty set.
				break;
			}
		}
		return dependencyFiles;
	}
	
}

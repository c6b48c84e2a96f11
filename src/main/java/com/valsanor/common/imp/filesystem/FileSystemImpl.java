/*
 * Lists the files in a directory whose names end in a given suffix, and deletes a file by path,
 * using java.io.File directly.
 */
package com.valsanor.common.imp.filesystem;

import com.valsanor.common.filesystem.FileSystem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class FileSystemImpl implements FileSystem {

	/**
	 * Gets all files from specified path by filtering via suffix
	 */
	@Override
	public Collection<File> getFilesBySuffix(String baseDir, final String suffix) {
		Collection<File> files = new ArrayList<File>();
		// The match is case-sensitive and applies to directory names too, so ".txt" does not match
		// "A.TXT".
		FilenameFilter filter = (dir, name) -> name.endsWith(suffix);
		File folder = new File(baseDir);
		File[] listOfFiles = folder.listFiles(filter);
		// listFiles returns null when baseDir is not a directory or cannot be read; the caller
		// then gets an empty collection.
		if (listOfFiles != null) {
			files.addAll(Arrays.asList(listOfFiles));
		}
		return files;
	}

	/**
	 * Deletes underlying file
	 */
	@Override
	public boolean deleteFile(String path) {
		boolean result = false;
		File file = new File(path);
		// A missing path returns false without calling delete.
		if(file.exists()) {
			result = file.delete();
		}
		return result;
	}
}

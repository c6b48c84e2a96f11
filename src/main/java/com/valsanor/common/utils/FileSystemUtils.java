/*
 * Thin wrapper over Commons IO deleteQuietly, which also deletes a plain file and returns false
 * for a null argument.
 */
package com.valsanor.common.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * File-system helpers.
 */
public class FileSystemUtils {

    /**
     * Deletes the directory and everything under it. A failure is reported as false, never thrown.
     */
    public static boolean deleteDirectory(File directory) {
        return FileUtils.deleteQuietly(directory);
    }
}

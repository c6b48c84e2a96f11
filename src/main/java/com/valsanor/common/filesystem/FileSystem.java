package com.valsanor.common.filesystem;

import java.io.File;
import java.util.Collection;

/**
 * an interface encapsulating general use of the OS file system
 */
public interface FileSystem {

    /**
     * returning all files in a directory which their extension is as the suffix
     *
     * @param suffix    Files suffix.
     * @param directory Directory to search the files.
     * @return Collection of files or empty collection.
     */
    Collection<File> getFilesBySuffix(String suffix, String directory);

    /**
     * delete a file
     *
     * @param path Full path to delete.
     * @return true if file deleted successfully false otherwise.
     */
    boolean deleteFile(String path);

}

/*
 * Reads back the path and branch of the file that was written.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of the repository files create and update endpoints.
 */
@Getter
@Setter
public class RepositoryFileDto {

    private String file_path;
    private String branch;
}

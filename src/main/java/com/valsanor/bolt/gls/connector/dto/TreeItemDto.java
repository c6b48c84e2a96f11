/*
 * Holds one tree entry's object id, name, type, path and mode as raw strings.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of the repository tree.
 */
@Getter
@Setter
public class TreeItemDto {

    private String id;
    private String name;
    private String type;
    private String path;
    private String mode;
}

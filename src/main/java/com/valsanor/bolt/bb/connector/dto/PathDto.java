/*
 * Mutable holder for a changed node's path, split into last component and parent.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * The path of a changed node; name is its last component.
 */
@Getter
@Setter
public class PathDto {

    private String name;
    private String parent;
}

/*
 * Mutable holder for one changed node: the change and node kinds as strings, its PathDto and its
 * PropertiesDto.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One changed node; type is ADD, MODIFY, DELETE, COPY or MOVE, nodeType FILE or DIRECTORY.
 */
@Getter
@Setter
public class NodeChangeDto {

    private String type;
    private String nodeType;
    private PathDto path;
    private PropertiesDto properties;
}

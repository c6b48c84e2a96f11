/*
 * Only the path is kept, for both the old and the new side.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

/**
 * A file side of a diffstat entry.
 */
@Data
public class BbcCommitFileDto
{
    private String path;
}

/*
 * Also used as a branch target, where only the hash is set.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

/**
 * A commit: hash, date (ISO-8601), message and links.
 */
@Data
public class BbcCommitDto
{
    private String hash;
    private String date;
    private String message;
    private BbcLinksDto links;
}

/*
 * The status string decides which list GhCommitDto.from puts the file into; previous_filename is
 * kept but not read there.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One changed file of GET /repos/{o}/{r}/commits/{sha}.
 */
@Data
public class GhCommitFileDto {

    private String sha;
    private String filename;
    private String status;
    private String previous_filename;
}

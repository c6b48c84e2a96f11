/*
 * Holds the Integer total_count and this page's list of GhCheckRunDto.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * One page of GET /repos/{o}/{r}/commits/{sha}/check-runs.
 */
@Data
public class GhCheckRunSearchDto {

    private Integer total_count;
    private List<GhCheckRunDto> check_runs;
}

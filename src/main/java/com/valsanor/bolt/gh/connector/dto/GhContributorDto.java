/*
 * One contributor's account and total, with the weekly figures as a list of GhContributionWeek.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * One entry of GET /repos/{o}/{r}/stats/contributors.
 */
@Data
public class GhContributorDto {

    private GhAccountDto author;
    private Integer total;
    private List<GhContributionWeek> weeks;
}

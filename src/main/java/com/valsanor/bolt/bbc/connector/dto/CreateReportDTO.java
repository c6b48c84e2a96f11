/*
 * The snake_case report_type matches its JSON key; the all-arguments constructor takes the seven
 * fields in declared order, with data last as a list of ReportDataDto.
 */
package com.valsanor.bolt.bbc.connector.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A code insight report of a commit.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateReportDTO
{
    private String title;
    private String details;
    private String report_type;
    private String reporter;
    private String link;
    private String result;
    private List<ReportDataDto> data;
}

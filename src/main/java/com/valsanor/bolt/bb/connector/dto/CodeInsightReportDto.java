/*
 * Mutable report body whose data list holds DataDto rows; each row is a title, a type and a value,
 * all strings, read and written through Lombok accessors like the outer fields.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the Code Insights report PUT.
 */
@Getter
@Setter
public class CodeInsightReportDto {

    private String title;
    private String reporter;
    private String logoUrl;
    private String result;
    private String details;
    private List<DataDto> data;

    @Getter
    @Setter
    public static class DataDto {
        private String title;
        private String type;
        private String value;
    }
}

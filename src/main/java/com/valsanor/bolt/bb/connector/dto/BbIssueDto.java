/*
 * Lombok-backed issue record: title, body, state, severity, CVE text and labels. The id is a boxed
 * Integer, so it can be null.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An issue as the plugin servlet returns it; the id is the issue number.
 */
@Getter
@Setter
public class BbIssueDto {

    private Integer id;
    private String title;
    private String body;
    private String state;
    private String severity;
    private String cve;
    private List<String> labels;
}

/*
 * Kind and priority are plain strings, so values such as the BbcIssueKind and BbcIssuePriority
 * wire texts are set as text; id is an Integer.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

/**
 * An issue, also used as the body of an issue create or update (null members are not sent).
 */
@Data
public class BbcIssueDto
{
    private Integer id;
    private String title;
    private BbcContentDto content;
    private String kind;
    private String priority;
    private String state;
    private BbcLinksDto links;
}

/*
 * Mutable holder for a pull request: id and version, title, description, state, date strings, the
 * source and target RefDto and the links.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A pull request. The dates are epoch milliseconds, read as strings; version must be sent back
 * to change or delete it.
 */
@Getter
@Setter
public class PullRequestDto {

    private Integer id;
    private Integer version;
    private String title;
    private String description;
    private String state;
    private String createdDate;
    private String updatedDate;
    private RefDto fromRef;
    private RefDto toRef;
    private LinksDto links;
}

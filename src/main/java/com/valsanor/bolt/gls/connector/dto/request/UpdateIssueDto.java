/*
 * Carries the changes to an issue: title, description, labels and a state change, all of them
 * optional.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of PUT projects/:id/issues/:iid. Fields left null are not sent; state_event is "close" or
 * "reopen".
 */
@Getter
@Setter
public class UpdateIssueDto {

    private String title;
    private String description;
    private List<String> labels;
    private String state_event;
}

/*
 * Carries only a new title and a state change for a merge request, both optional.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of PUT projects/:id/merge_requests/:iid; state_event "close" closes it.
 */
@Getter
@Setter
public class UpdateMergeRequestDto {

    private String title;
    private String state_event;
}

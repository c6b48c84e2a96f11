/*
 * Carries a status's name, state and pipeline id for one commit; any field left unset stays null.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of POST projects/:id/statuses/:sha. The sha also addresses the commit in the URL.
 */
@Getter
@Setter
public class CreateBuildStatusDto {

    private String sha;
    private String name;
    private String state;
    private Double pipeline_id;
}

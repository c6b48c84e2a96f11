/*
 * Keeps only a hook's id and its target url.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A project webhook as GET projects/:id/hooks returns it.
 */
@Getter
@Setter
public class ProjectHookDto {

    private Long id;
    private String url;
}

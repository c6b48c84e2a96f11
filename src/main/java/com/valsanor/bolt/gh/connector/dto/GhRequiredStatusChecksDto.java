/*
 * Holds a branch protection's required status checks: whether the branch must be up to date and
 * which check names are required.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * The required status checks of a branch protection.
 */
@Data
public class GhRequiredStatusChecksDto {

    private String url;
    /**
     * A primitive boolean, so it reads false when the JSON leaves it out.
     */
    private boolean strict;
    private List<String> contexts;
}

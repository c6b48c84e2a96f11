/*
 * enabled is a primitive boolean, so a missing value reads as false.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * An on/off branch protection setting.
 */
@Data
public class GhEnabledDto {

    private String url;
    private boolean enabled;
}

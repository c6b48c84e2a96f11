/*
 * Lombok bean holding one free-text mode; no value is checked here, so any string or null is
 * accepted.
 */
package com.valsanor.bolt.model.settings.global;

import lombok.Data;

/**
 * When to set branch protection on the base branches: "newInstallations" sets it when the
 * configuration file is added.
 */
@Data
public class BranchProtectionMode {

    private String mode;
}

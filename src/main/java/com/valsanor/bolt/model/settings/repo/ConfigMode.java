/*
 * The constants carry no other value, so settings text has to equal a constant name to map to one.
 */
package com.valsanor.bolt.model.settings.repo;

/**
 * Where the scanner configuration of a repository comes from; Gson reads the constant names.
 */
public enum ConfigMode {
    AUTO,
    LOCAL,
    EXTERNAL
}

/*
 * Bean for a variable with a key, a value, protection and masking flags, a variable type and an
 * environment scope, all stored as given without checks.
 */
package com.valsanor.bolt.gls.connector.dto;

public class ProjectLevelVariableDto {
    private int id;
    private String key;
    private String value;
    private boolean _protected; //target value in json('protected')(its keyword in java)
    /**
     * variable_type and environment_scope are free strings, not enums.
     */
    private String variable_type;
    /**
     * Booleans default to false, so an unset variable is neither protected nor masked.
     */
    private boolean masked;
    private String environment_scope;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The accessors omit the underscore, so callers use isProtected and setProtected.
     */
    public boolean isProtected() {
        return _protected;
    }

    public void setProtected(boolean _protected) {
        this._protected = _protected;
    }

    public String getVariable_type() {
        return variable_type;
    }

    public void setVariable_type(String variable_type) {
        this.variable_type = variable_type;
    }

    public boolean isMasked() {
        return masked;
    }

    public void setMasked(boolean masked) {
        this.masked = masked;
    }

    public String getEnvironment_scope() {
        return environment_scope;
    }

    public void setEnvironment_scope(String environment_scope) {
        this.environment_scope = environment_scope;
    }
}

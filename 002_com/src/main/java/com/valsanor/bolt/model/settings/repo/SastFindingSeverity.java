package com.valsanor.bolt.model.settings.repo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * These are the material threshold values supported in the SAST settings
 */
public enum SastFindingSeverity {
    HIGH, MEDIUM, LOW;

    private final String thresholdConfigValue;
    //SAST API labels the values like High, Medium, Low with first letter
    // capital and rest of them in small letters
    private final String sastApiValue;

    private static final Map<String, SastFindingSeverity> CONSTANTS = new HashMap<>();

    static {
        // Keys are the lowercase config values, so lookup is case-sensitive. For example, "Medium"
        // is not found and falls back to HIGH.
        Arrays.stream(values()).forEach(s -> CONSTANTS.put(s.getThresholdConfigValue(), s));
    }

    SastFindingSeverity() {
        this.thresholdConfigValue = this.name().toLowerCase();
        // MEDIUM becomes "Medium", and its config value is "medium".
        this.sastApiValue = this.name().charAt(0) + this.name().substring(1).toLowerCase();
    }

    public String getThresholdConfigValue() {
        return this.thresholdConfigValue;
    }

    public String getSastApiValue() {
        return this.sastApiValue;
    }

    /**
     * It returns the SastFindingSeverity object representing with the given
     * configValue. Returns SastFindingSeverity.HIGH for a null or unknown configValue.
     *
     * @param configValue lower case string representing the SAST material threshold
     * @return SastFindingSeverity
     */
    public static SastFindingSeverity getType(String configValue) {
        // A null or unknown value maps to HIGH because HashMap.get returns null for it.
        return Optional.ofNullable(CONSTANTS.get(configValue)).orElse(SastFindingSeverity.HIGH);
    }
}

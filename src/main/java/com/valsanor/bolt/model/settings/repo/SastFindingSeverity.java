/*
 * Maps configuration strings to SAST severity levels, where each constant derives both its forms
 * from its own name. A static map, filled once from all constants, indexes them by config value,
 * so lookup is exact and case-sensitive.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

@Getter
public enum SastFindingSeverity {

	// Mapped to the SAST API values
	HIGH,
	MEDIUM,
	LOW;

	private final String thresholdConfigValue;
	private final String sastApiValue;

	SastFindingSeverity() {
		this.thresholdConfigValue = name().toLowerCase();
		// For MEDIUM this is "M" + "edium", giving "Medium", while the config value is "medium".
		this.sastApiValue = name().charAt(0) + name().substring(1).toLowerCase();
	}

	private static final Map<String, SastFindingSeverity> CONSTANTS = new HashMap<>();

	static
	{
		Arrays.stream(SastFindingSeverity.values()).forEach(s -> CONSTANTS.put(s.getThresholdConfigValue(), s));
	}

	public static SastFindingSeverity getType(String configValue) {
		return getType(configValue, HIGH);
	}

	public static SastFindingSeverity getType(String configValue, SastFindingSeverity defaultSeverity) {
		// An unknown or null value finds no map entry, so the given default is returned.
		return Optional.ofNullable(CONSTANTS.get(configValue)).orElse(defaultSeverity);
	}
}

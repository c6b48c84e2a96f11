/*
 * Holds the HTML display texts for pre-step builder errors and warnings in two EnumMaps. The
 * static block fills them once, when the class loads, and whoever formats a failed step's message
 * reads them.
 */
package com.valsanor.bolt.utils.psb;

import java.util.EnumMap;
import java.util.Map;

/**
 * Display texts of pre-step builder errors and warnings. Connectivity and dependency-fetch texts
 * take two arguments (the registry or package manager reference, then the details); registry
 * configuration texts take one (the comma-joined files).
 */
public class PreStepBuilderErrorMap {

    /**
     * UNKNOWN has no entry in either map, so looking it up gives null rather than a text.
     */
    public static final Map<PreStepBuilderError, String> errorMessages = new EnumMap<>(PreStepBuilderError.class);
    public static final Map<PreStepBuilderWarning, String> warningMessages = new EnumMap<>(PreStepBuilderWarning.class);

    static {
        // The %s slots take their arguments in order. For example, "reg-a" and "timeout" yield
        // "<b>Could not connect to registry:</b> reg-a<br>", then a newline, then "timeout".
        errorMessages.put(PreStepBuilderError.REGISTRY_CONNECTION_FAILED,
                "<b>Could not connect to registry:</b> %s<br>\n%s");
        errorMessages.put(PreStepBuilderError.REGISTRY_AUTHENTICATION_FAILED,
                "<b>Authentication to registry failed:</b> %s<br>\nPlease check the registry credentials in the configuration.<br>\n%s");
        errorMessages.put(PreStepBuilderError.REGISTRY_CONFIG_NOT_FOUND,
                "<b>Registry configuration file(s) not found:</b> %s<br>");
        errorMessages.put(PreStepBuilderError.REGISTRY_CONFIG_INVALID,
                "<b>Registry configuration file(s) could not be read:</b> %s<br>");
        errorMessages.put(PreStepBuilderError.DEPENDENCIES_FETCH_FAILED,
                "<b>Failed to fetch dependencies for:</b> %s<br>\n%s");

        // Warning texts have no %s slots, so they are shown as they stand with no arguments.
        warningMessages.put(PreStepBuilderWarning.REGISTRY_NOT_REACHABLE_SKIPPED,
                "Some registries could not be reached; the scan continued without them.");
        warningMessages.put(PreStepBuilderWarning.REGISTRY_CREDENTIALS_MISSING,
                "Some registries have no credentials configured; the scan continued without them.");
    }
}

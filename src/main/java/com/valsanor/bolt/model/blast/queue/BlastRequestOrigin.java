/*
 * Holds the origin identifiers in a map that starts empty, so callers can put entries without
 * creating the map first.
 */
package com.valsanor.bolt.model.blast.queue;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a remediation request came from, by identifier name (e.g. "scmOwner", "scmRepository").
 */
@Getter
@Setter
public class BlastRequestOrigin {

    private Map<String, String> identifiers = new HashMap<>();
}

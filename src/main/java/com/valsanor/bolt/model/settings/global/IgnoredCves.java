/*
 * Holds the set of CVE identifiers to ignore. Lombok generates the accessors and a constructor
 * that takes the set.
 */
package com.valsanor.bolt.model.settings.global;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IgnoredCves {

    private Set<String> cvesSet;

    public IgnoredCves() {
        this.cvesSet = new HashSet<>();
    }
}

/*
 * One SARIF run holding its results in a collection that starts empty and is filled through the
 * getter.
 */
package com.valsanor.bolt.model.blast.sarif;

import java.util.ArrayList;
import java.util.Collection;

public class SarifRun
{

    private Collection<SarifResult> results = new ArrayList<>();

    public Collection<SarifResult> getResults()
    {
        return results;
    }
}

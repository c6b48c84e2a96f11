/*
 * One SARIF result holding its locations in a collection that starts empty and is filled through
 * the getter.
 */
package com.valsanor.bolt.model.blast.sarif;

import java.util.ArrayList;
import java.util.Collection;

public class SarifResult
{

    private Collection<SarifLocation> locations = new ArrayList<>();

    public Collection<SarifLocation> getLocations()
    {
        return locations;
    }

}

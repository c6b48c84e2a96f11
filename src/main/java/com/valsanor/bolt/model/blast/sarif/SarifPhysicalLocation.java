/*
 * Holds the artifact location of one SARIF physical location, read and replaced only through its
 * accessor pair.
 */
package com.valsanor.bolt.model.blast.sarif;

public class SarifPhysicalLocation
{
    private SarifArtifactLocation artifactLocation;

    public SarifArtifactLocation getArtifactLocation()
    {
        return artifactLocation;
    }

    public void setArtifactLocation(SarifArtifactLocation artifactLocation)
    {
        this.artifactLocation = artifactLocation;
    }
}

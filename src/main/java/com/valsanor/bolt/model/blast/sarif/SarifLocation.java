/*
 * Wraps the physical location of one SARIF location; the field has package access, so classes in
 * this package can also read it directly.
 */
package com.valsanor.bolt.model.blast.sarif;

public class SarifLocation
{

    SarifPhysicalLocation physicalLocation;

    public SarifPhysicalLocation getPhysicalLocation()
    {
        return physicalLocation;
    }

    public void setPhysicalLocation(SarifPhysicalLocation physicalLocation)
    {
        this.physicalLocation = physicalLocation;
    }
}

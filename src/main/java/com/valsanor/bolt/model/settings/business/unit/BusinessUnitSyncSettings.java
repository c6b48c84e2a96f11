/*
 * Wraps a list of strings held in wsSyncOrgs, exposed through getWsOrgs and setWsOrgs, which store
 * and return the list reference itself.
 */
package com.valsanor.bolt.model.settings.business.unit;

import java.util.List;

public class BusinessUnitSyncSettings {

    private List<String> wsSyncOrgs;

    public BusinessUnitSyncSettings(List<String> wsSyncOrgs) {
        this.wsSyncOrgs = wsSyncOrgs;
    }

    public List<String> getWsOrgs() {
        return wsSyncOrgs;
    }

    public void setWsOrgs(List<String> wsSyncOrgs) {
        this.wsSyncOrgs = wsSyncOrgs;
    }
}

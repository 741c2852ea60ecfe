// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.conveniencelayer;

import java.util.ArrayList;
import java.util.List;

/** An ad for one zone, with its listeners and targeting parameters. */
public class BurstlyBaseAd {
    protected final List<IBurstlyListener> listeners = new ArrayList<IBurstlyListener>();
    private final String zoneId;
    private String targetingParameters;

    protected BurstlyBaseAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public void addBurstlyListener(IBurstlyListener listener) {
        listeners.add(listener);
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setTargetingParameters(String params) {
        targetingParameters = params;
    }

    public String getTargetingParameters() {
        return targetingParameters;
    }
}

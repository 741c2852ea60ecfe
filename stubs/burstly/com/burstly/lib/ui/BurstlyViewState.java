// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.ui;

public enum BurstlyViewState {
    IDLE,
    PRECACHED,
    SHOWING
}

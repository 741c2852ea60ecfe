// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.conveniencelayer;

import android.content.Context;

/** SDK set-up: nothing to set up without a network. */
public class Burstly {
    public static void init(Context context, String publisherId) {
    }

    public static void setLoggingEnabled(boolean enabled) {
    }
}

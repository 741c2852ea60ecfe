// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.conveniencelayer.events;

public class AdDismissFullscreenEvent {
}

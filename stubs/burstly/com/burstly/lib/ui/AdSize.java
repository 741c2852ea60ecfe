// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.ui;

/** An ad's size, passed to IBurstlyAdListener.viewDidChangeSize. */
public class AdSize {
}

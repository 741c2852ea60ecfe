/*
 * Callbacks that a BurstlyTileManager sends when its ad loads and when a fullscreen ad opens or
 * closes.
 */
package com.evtetec.common;

public interface IBurstlyTileManagerDelegate
{
    public void burstlyTileLoaded( BurstlyTileManager manager, String adNetworkName);
    public void burstlyTileShowFullscreen( BurstlyTileManager manager, String adNetworkName);
    public void burstlyTileDismissFullscreen( BurstlyTileManager manager, String adNetworkName);
}

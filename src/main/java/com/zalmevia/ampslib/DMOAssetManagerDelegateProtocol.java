/*
 * Two callbacks: success takes no arguments, and failure takes the Throwable that stopped the
 * load.
 */
package com.zalmevia.ampslib;

/**
 * Told when the server's asset list has been loaded into the catalogs, or could not be.
 */
public interface DMOAssetManagerDelegateProtocol {
	public void assetManagerServerListDidFinishLoading();
	public void assetManagerServerListDidFailWithError(Throwable error);
}

/*
 * Work on views must be handed to the UI thread first.
 */
package com.evtetec.data;

/**
 * Receives the result of a NetworkController request, on the request's thread.
 */
public interface NetResultHandler {
	public void netResultReceived(NetworkResponse response);
}

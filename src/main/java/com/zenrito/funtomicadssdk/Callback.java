/*
 * A single-method callback that hands one string result back to whoever is waiting for it.
 */
package com.zenrito.funtomicadssdk;

public interface Callback {
	public void callback(String result);
}

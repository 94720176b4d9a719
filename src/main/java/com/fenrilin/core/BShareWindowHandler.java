/*
 * Callback interface that is passed an arbitrary object when a window closes.
 */
package com.fenrilin.core;

public interface BShareWindowHandler {

	void onWindowClose(Object obj);
}

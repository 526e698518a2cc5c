/*
 * Callback interface through which IOProgressEvent notices reach a registered listener.
 */
package com.jalrivio.ruskin.data.io.event;

import java.util.EventListener;

public interface IOProgressListener extends EventListener
{

	public void IOProgress(IOProgressEvent evt);

}

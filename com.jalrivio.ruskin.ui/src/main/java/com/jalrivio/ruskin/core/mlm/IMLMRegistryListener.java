/*
 * Listener type accepted by IMLMRegistry.addRegistryListener, with callbacks for added and removed
 * instruments.
 */
package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.core.logger.IInstrument;

public interface IMLMRegistryListener {
	public void mlmAdded(IInstrument model);
	public void mlmRemoved(IInstrument model);
}

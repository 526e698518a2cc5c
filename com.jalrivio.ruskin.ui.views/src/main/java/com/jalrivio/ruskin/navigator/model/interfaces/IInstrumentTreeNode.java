package com.jalrivio.ruskin.navigator.model.interfaces;

import com.jalrivio.ruskin.core.logger.IInstrument;

/**
 * A node that stands for one instrument.
 */
public interface IInstrumentTreeNode extends ITreeNode
{
	public IInstrument getInstrument();
}

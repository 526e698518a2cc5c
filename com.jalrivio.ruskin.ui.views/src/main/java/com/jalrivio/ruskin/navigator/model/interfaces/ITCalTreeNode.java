package com.jalrivio.ruskin.navigator.model.interfaces;

import com.jalrivio.ruskin.calibration.ITCalInstrument;

/**
 * A node that stands for one temperature calibration bath.
 */
public interface ITCalTreeNode extends ITreeNode
{
	public ITCalInstrument getInstrument();
}

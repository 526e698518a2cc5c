package com.jalrivio.ruskin.navigator.model.interfaces;

import com.jalrivio.ruskin.calibration.ICCalInstrument;

/**
 * A node that stands for one conductivity calibration bath.
 */
public interface ICCalTreeNode extends ITreeNode
{
	public ICCalInstrument getInstrument();
}

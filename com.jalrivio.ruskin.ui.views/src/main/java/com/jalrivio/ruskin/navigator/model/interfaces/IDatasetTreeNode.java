package com.jalrivio.ruskin.navigator.model.interfaces;

import com.jalrivio.ruskin.data.dataset.IDataset;

/**
 * A node that stands for one dataset.
 */
public interface IDatasetTreeNode extends ITreeNode
{
	public IDataset getDataset();
}

package com.jalrivio.ruskin.data.dataset;

/**
 * Interface definition for the Registry listeners. Registry listeners
 * must implement this interface to be notified of changes to the 
 * parent dataset registry, including when datasets are added to
 * or removed from, the registry.
 */
public interface IDatasetRegistryListener {

	/**
	 * Invoked when changes to the dataset require an update to the
	 * listener.
	 */
	void registryUpdated();
	
	/**
	 * Invoked when a new dataset is added to the registry.
	 * @param dataset IDataset of the added dataset
	 */
	void datasetAdded(IDataset dataset);
	
	/**
	 * Invoked when a dataset is removed from the registry.
	 * @param dataset IDataset of the removed dataset
	 */
	void datasetRemoved(IDataset dataset);
	
}

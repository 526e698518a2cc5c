package com.jalrivio.ruskin.data.dataset;

/**
 * Interface definition for the registry class
 */
public interface IDatasetRegistry {

	/**
	 * Singleton instance of the dataset registry.
	 */
	public IDatasetRegistry INSTANCE = DatasetRegistry.getSingleton();

	/**
	 * Obtain the array of datasets currently registered
	 * @return Array of IDataset references
	 */
	public IDataset[] getAllDatasets();

	/**
	 * Add dataset to this registry
	 * @param dataset Dataset to add
	 */
	void addDataset(final IDataset dataset);

	/**
	 * Remove dataset from this registry
	 * @param dataset Dataset to remove
	 */
	void removeDataset(final IDataset dataset);

	/**
	 * Inscribe a dataset listener with _this_ Registry
	 * @param listener Dataset listener to inscribe
	 */
	void addRegistryListener(IDatasetRegistryListener listener);

	/**
	 * Unsubscribe an active listener
	 * @param listener Dataset listener to remove
	 */
	void removeRegistryListener(IDatasetRegistryListener listener);

}

package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Collection of the datasets currently loaded by the Ruskin View 
 */
public class DatasetRegistry implements IDatasetRegistry {

	/**
	 * Client logger; used only for the message when an existing dataset is replaced in addDataset.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	/**
	 * Created on the first getSingleton call and then reused. IDatasetRegistry.INSTANCE holds the
	 * same reference.
	 */
	private static IDatasetRegistry singleton;
	
	/**
	 * Datasets are references to Ruskin datasets
	 */
	private Set<IDataset> datasets;

	/**
	 * Collection of listeners to trigger upon registry or dataset event 
	 */
	private Set<IDatasetRegistryListener> listeners;
	
	/**
	 * Private so that the only instance comes from getSingleton.
	 */
	private DatasetRegistry() {
		
	}
	
	/**
	 * Obtain the singleton instance of this class
	 * @return Singleton instance
	 */
	public static IDatasetRegistry getSingleton() {
		
		// Only the first call constructs the registry. Every later call returns that same object.
		if (singleton==null) {
			singleton = new DatasetRegistry();
		}
		
		return singleton;
		
	}
	
	/**
	 * Obtain the list of managed datasets
	 * @return List of IDataset references 
	 */
	private Set<IDataset> getDatasets() {
		
		// Created on first use. Being a HashSet, membership follows the datasets' equals/hashCode
		// and iteration order is unspecified.
		if (datasets==null) {
			datasets = new HashSet<IDataset>();
		}
		
		return datasets;
		
	}
	
	/**
	 * Obtain the array of datasets currently registered
	 * @return Array of IDataset references
	 */
	public IDataset[] getAllDatasets() {
		
		// Returns a fresh array, so callers cannot change the registry through it. An empty
		// registry gives a zero-length array.
		return getDatasets().toArray(new IDataset[getDatasets().size()]);
		
	}

	/**
	 * Add a dataset, replacing any registered dataset with the same plain filename
	 * @param dataset Dataset to add
	 */
	public void addDataset(
			final IDataset dataset
			) {

		// At most one earlier dataset is replaced. The break matters: removeDataset changes the
		// set being iterated, so continuing the loop would fail. Re-adding the same instance
		// removes it, with notification, and then adds it again.
		for (IDataset checkDataset : getDatasets()) {
			if (dataset.getFilenamePlain().equals(checkDataset.getFilenamePlain())) {
				debugLogger.info("removing dataset with same filename prior to addition of new one");
				removeDataset(checkDataset);
				break;
			}
		}

		/*
		 * Store a reference to the dataset
		 */
		if (!getDatasets().add(dataset)) {

			// The set already holds an equal dataset, so no listener is notified.
			return;

		}

		/*
		 * Notify the listeners of the event 
		 */
		Set<IDatasetRegistryListener> listeners = getListeners();

		// Each listener gets registryUpdated and then datasetAdded, in that order.
		synchronized (listeners) {

			for (IDatasetRegistryListener listener : listeners) {

				listener.registryUpdated();
				listener.datasetAdded(dataset);

			}

		}
		
	}

	/**
	 * Removing a dataset that is not registered does nothing and notifies no one.
	 */
	public void removeDataset(
			final IDataset dataset
			) {

		/*
		 * Remove the dataset from the registry
		 */
		if (!getDatasets().remove(dataset)) {
			
			return;
			
		}

		/*
		 * Notify the listeners of the event 
		 */
		Set<IDatasetRegistryListener> listeners = getListeners();

		synchronized (listeners) {

			for (IDatasetRegistryListener listener : listeners) {

				listener.registryUpdated();
				listener.datasetRemoved(dataset);

			}

		}

	}
	
	private Set<IDatasetRegistryListener> getListeners() {
		
		if (listeners==null) {
			
			listeners = new HashSet<IDatasetRegistryListener>();
			
		}
		
		return listeners;
		
	}
	
	/**
	 * Inscribe a dataset listener with _this_ Registry
	 * @param listener - The IDatasetRegistryListener reference
	 */
	public void addRegistryListener(final IDatasetRegistryListener listener) {
		
		// A listener registered twice is held once, so it is notified once per event.
		getListeners().add(listener);
		
	}
	
	/**
	 * Unsubscribe an active listener
	 * @param listener Listener to remove
	 */
	public void removeRegistryListener(final IDatasetRegistryListener listener) {
		
		getListeners().remove(listener);
		
	}

}

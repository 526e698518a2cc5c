/*
 * Checks that IDatasetRegistry.INSTANCE replaces a dataset of the same file name and tells
 * listeners of each add and remove, in order.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.DataTestSupport;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;


import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The registry the navigator shows: a dataset of the same file name replaces the one before, and
 * listeners hear of every change.
 */
class DatasetRegistryTest {

	@Test
	void sameFileNameReplacesAndListenersAreTold() throws Exception {
		DataTestSupport.start();
		List<String> heard = new ArrayList<>();
		IDatasetRegistryListener listener = new IDatasetRegistryListener() {
			public void registryUpdated() {
			}

			public void datasetAdded(IDataset dataset) {
				heard.add("+" + dataset.getFilename());
			}

			public void datasetRemoved(IDataset dataset) {
				heard.add("-" + dataset.getFilename());
			}
		};
		// INSTANCE is shared, so the listener is removed in finally even when an assertion fails.
		IDatasetRegistry.INSTANCE.addRegistryListener(listener);
		try {
			RuskinDataset first = new RuskinDataset();
			first.setFilename("a.hex");
			RuskinDataset second = new RuskinDataset();
			second.setFilename("a.hex");
			IDatasetRegistry.INSTANCE.addDataset(first);
			// The second a.hex first removes the first one, so listeners hear that removal before
			// the new add.
			IDatasetRegistry.INSTANCE.addDataset(second);
			assertArrayEquals(new IDataset[] { second }, IDatasetRegistry.INSTANCE.getAllDatasets());
			IDatasetRegistry.INSTANCE.removeDataset(second);
			// The order is: first added, first removed by its replacement, second added, second
			// removed.
			assertEquals(List.of("+a.hex", "-a.hex", "+a.hex", "-a.hex"), heard);
			assertEquals(0, IDatasetRegistry.INSTANCE.getAllDatasets().length);
		} finally {
			IDatasetRegistry.INSTANCE.removeRegistryListener(listener);
		}
	}
}

package com.jalrivio.ruskin.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.navigator.model.DatasetTreeNode;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules the navigator's jobs rest on. */
class NavigatorRulesTest {

	/** The data plug-in as the framework starts it, its preferences in memory: the file types read them. */
	@BeforeAll
	static void dataPlugin() throws Exception {
		Plugins.start();
	}

	/** The label and the tool tip of the navigator node of a dataset file */
	private static String datasetNode(String fileName) {
		IDataset dataset = (IDataset) Proxy.newProxyInstance(IDataset.class.getClassLoader(), new Class<?>[] { IDataset.class },
				(p, m, a) -> m.getName().equals("getFilenamePlain") ? fileName : null);
		DatasetTreeNode node = new DatasetTreeNode(dataset, null);
		return node.getColumnText(0) + "|" + node.getToolTip(0);
	}

	@Test
	void aDatasetNodeDropsOnlyAKnownExtensionAndShowsItInTheToolTip() {
		assertEquals("run.01|run.01.HEX", datasetNode("run.01.HEX"));
		assertEquals("notes.abc|notes.abc", datasetNode("notes.abc"));
		assertEquals(".rsk|.rsk", datasetNode(".rsk"));
	}
}

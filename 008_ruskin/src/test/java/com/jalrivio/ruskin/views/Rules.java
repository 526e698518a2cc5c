package com.jalrivio.ruskin.views;

import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.navigator.model.DatasetTreeNode;
import com.jalrivio.ruskin.navigator.view.actions.AddTCalInstrumentAction;

import org.eclipse.ui.PlatformUI;

/**
 * Rules that the navigator's jobs rest on, checked in the workbench that {@link Workbench} runs.
 */
public final class Rules {

	/** The label and the tool tip of the navigator node of a dataset file */
	public static String datasetNode(String fileName) {
		RuskinDataset dataset = new RuskinDataset();
		dataset.setFilename("/data/" + fileName);
		DatasetTreeNode node = new DatasetTreeNode(dataset, null);
		return node.getColumnText(0) + "|" + node.getToolTip(0);
	}

	/** Whether the TCal dialog lets a bath and its SPRT on this machine connect with the given ports */
	public static Boolean tcalPortsAccepted(Integer bathPort, Integer sprtPort) throws Exception {
		return Jobs.ui(() -> new AddTCalInstrumentAction(PlatformUI.getWorkbench().getActiveWorkbenchWindow())
				.checkConnectionRules("bath", "127.0.0.1", bathPort, sprtPort, null));
	}

	private Rules() {
	}
}

package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

/**
 * Instances exist only inside the static writeData, because the constructor is private.
 */
public class RSKWriter {

	private byte[] instrumentMemory;

	private L2Dataset dataset;

	/**
	 * Processes the memory image using the dataset. So far only the
	 * deployment settings text is generated.
	 * 
	 * @param mem	memory image from the logger
	 * @param dataset	the dataset defining the layout of the
	 * 		memory image
	 */
	public static void writeData(byte[] mem, L2Dataset dataset) {
		new RSKWriter(mem, dataset).writeData();
	}

	private RSKWriter(byte[] mem, L2Dataset dataset) {
		instrumentMemory = mem;
		this.dataset = dataset;
	}

	private void writeData() {
		// Only the length of the memory image is passed on, so its bytes are not read here.
		DeploymentSettingsWriter.getSettingsText(dataset, instrumentMemory.length);
	}
}

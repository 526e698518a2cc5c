/*
 * Runs the updater on the image in the built bundle folder and expects flash to return false, with
 * the flasher's standard output and standard error exactly as asserted.
 */
package com.jalrivio.ruskin.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class L2FirmwareUpdaterTest {

	@Test
	void flashingRunsTheBundledFlasherOnTheImageAndFailsOnWhatItReports() throws Exception {
		// The update plug-in must be started first, because the flasher is found through its
		// bundle.
		UpdateBundle.start();
		String image = new File("target/classes/L2Firmware/firmware.rbrfw").getAbsolutePath();

		// Without a port the logger is taken to be in boot-loader mode already.
		L2FirmwareUpdater updater = new L2FirmwareUpdater(image);

		assertFalse(updater.flash());
		assertEquals("L2Flash: image " + image + ", -wait 5\n", updater.getOutput());
		assertTrue(updater.getError().contains("no logger in boot-loader mode"), updater.getError());
	}
}

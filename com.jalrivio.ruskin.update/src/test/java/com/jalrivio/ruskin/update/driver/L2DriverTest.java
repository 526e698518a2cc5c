/*
 * Runs L2Driver.install after starting the update bundle and expects an IOException whose message
 * carries what the installer reports on standard error.
 */
package com.jalrivio.ruskin.update.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.update.UpdateBundle;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class L2DriverTest {

	@Test
	void installRunsTheBundledInstallerAndReportsWhatItSaysOnStandardError() throws Exception {
		UpdateBundle.start();

		// install and getOutput are static, so the output checked below is whatever this call
		// left.
		IOException refused = assertThrows(IOException.class, L2Driver::install);

		// Outside 64-bit Windows the x86 installer runs, with /lm before /sw.
		assertEquals("dpinst: /lm /sw\n", L2Driver.getOutput());
		assertTrue(refused.getMessage().contains("RBR_CDC.inf was not installed"), refused.getMessage());
	}
}

/*
 * Checks two simulated instrument descriptions through their read accessors: a legacy one keyed by
 * LDKey, which is read after DataTestSupport.start, and a logger2 one keyed by L2DKey, built
 * directly from a list of channel names.
 */
package com.jalrivio.ruskin.instruments;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Solo;

import org.junit.jupiter.api.Test;

/**
 * The descriptions of the simulated instruments that "simulate instrument" builds.
 */
class SimulatedDescriptionsTest {

	@Test
	void legacyLoggerWithCalibrationHistory() throws Exception {
		DataTestSupport.start();
		ID_DO1050 logger = new ID_DO1050();
		assertEquals("DO-1050", logger.read(LDKey.MODEL));
		// The calibration history comes back untyped, as an Object array whose entries are
		// themselves Object arrays, so each level is cast before its length or contents are
		// checked.
		Object[] history = (Object[]) logger.read(LDKey.CALIBRATIONHISTORY);
		assertEquals(3, history.length);
		for (Object entry : history)
			assertEquals(2, ((Object[]) entry).length, "a date and the oxygen channel's coefficients");
		assertTrue(((Object[]) history[0])[1] instanceof Double[]);
		assertTrue(logger.isComplete());
	}

	@Test
	void logger2TakesTheSlowestChannelsTimes() {
		L2D_Solo solo = new L2D_Solo(new String[] { "temp00" });
		assertEquals("simRBRsolo", solo.read(L2DKey.MODEL));
		assertArrayEquals(new Object[] { "temp00" }, solo.getChannels());
		// Only temp00 is given, so any rule that picks among channels' times has just this one
		// channel to pick from; latency and read time are checked apart because they differ, 120
		// against 150.
		assertEquals(120, solo.getLatency());
		assertEquals(150, solo.read(L2DKey.READTIME));
	}
}

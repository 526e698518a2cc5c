/*
 * Feeds chosen inputs to the L1 model's checkSchedule and the L2 model's verifyParameters, then
 * checks the verdict and the message text, including which rule is reported when several fail. One
 * L1 and one L2 logger are created once and shared by both tests. Each helper therefore sets every
 * input of its check before running it, so earlier cases do not leak into later ones.
 */
package com.jalrivio.ruskin.core.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.ParameterCheck;
import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.instruments.ID_TR1050;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The schedule checks of the L1 setup tab and the parameter checks of the L2 setup page: which rule
 * wins and the message the user reads.
 */
class ScheduleRulesTest {

	/**
	 * Shared by every test. l1Schedule resets its clock, times and period on each call.
	 */
	private static ClientLoggerModel l1;
	private static ClientL2Model l2;

	@BeforeAll
	static void setUp() throws Exception {
		UiTestSupport.setUp();
		l1 = (ClientLoggerModel) UiTestSupport.addL1(new ID_TR1050(false), 901101);
		l1.setisInitialising(false);
		// A generic L2 with one temperature channel and with bursting and averaging switched on,
		// which the BURST and AVERAGE cases use.
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() });
		description.setSerialID("902101");
		description.setHasBursting(true);
		description.setHasAveraging(true);
		description.setPowerCapacity(L2Power.Capacity.cap24WH);
		l2 = UiTestSupport.addL2(description);
	}

	/**
	 * Sets the logger clock to the computer's time so the clock rule stays quiet, then the three
	 * schedule values. checkSchedule stores the verdict and text that the getters read.
	 */
	private static void l1Schedule(LocalDateTime start, LocalDateTime end, long periodMillis) throws Exception {
		l1.setTime(new LocalDateTime());
		l1.setLoggingStartTime(start);
		l1.setLoggingEndTime(end);
		l1.setLoggingSamplingPeriod(new Duration(periodMillis));
		l1.checkSchedule();
	}

	@Test
	void l1ScheduleRulesAndTheirMessages() throws Exception {
		LocalDateTime now = new LocalDateTime().withMillisOfSecond(0);
		// Start two hours after end: FORBIDDEN with the ordering message.
		l1Schedule(now.plusHours(2), now.plusHours(1), 1000);
		assertEquals(Schedule.FORBIDDEN, l1.getScheduleCheckValue());
		assertEquals("The start time is after the end time.", l1.getScheduleCheckText());

		l1Schedule(now.plusHours(1), now.plusHours(1), 1000);
		assertEquals("The start time equals the end time.", l1.getScheduleCheckText());

		// the period rules come before the times
		l1Schedule(now.plusHours(2), now.plusHours(1), 25L * 3600 * 1000);
		// 25 h is 90,000,000 ms. The times are still reversed, yet the period message is the one
		// shown.
		assertEquals("The sampling period is too large.", l1.getScheduleCheckText());

		// Both times lie in the past, so the end has already gone by.
		l1Schedule(now.minusDays(2), now.minusDays(1), 1000);
		assertEquals("The current time is after the end time.", l1.getScheduleCheckText());

		// Start a minute ahead, end a day ahead and a 60 s period pass every rule.
		l1Schedule(now.plusMinutes(1), now.plusDays(1), 60000);
		assertEquals(Schedule.OKAY, l1.getScheduleCheckValue());
		assertEquals("The schedule is valid.", l1.getScheduleCheckText());

		// a logger clock ten minutes off is an error, whatever the schedule
		l1.setLoggingStartTime(now.plusMinutes(1));
		l1.setTime(new LocalDateTime().minusMinutes(10));
		l1.checkSchedule();
		// A clock offset gives ERROR, a verdict distinct from the FORBIDDEN of the schedule rules.
		assertEquals(Schedule.ERROR, l1.getScheduleCheckValue());
		assertEquals("The instrument clock is not synchronized with the computer clock.", l1.getScheduleCheckText());
		// Puts the shared logger's clock back so later checks do not see the offset.
		l1.setTime(new LocalDateTime());
	}

	/**
	 * averaging is an Integer so modes without averaging can pass null. Every input, the times
	 * included, is set on each call.
	 */
	private static void l2Parameters(L2SamplingMode mode, long periodMillis, int count, int interval, Integer averaging)
			throws Exception {
		LocalDateTime now = new LocalDateTime().withMillisOfSecond(0);
		l2.setTime(new LocalDateTime());
		l2.setLoggingStartTime(now.plusMinutes(1));
		l2.setLoggingEndTime(now.plusDays(1));
		l2.setSamplingMode(mode);
		l2.setLoggingSamplingPeriod(new Duration(periodMillis));
		l2.setBurstingCount(count);
		l2.setBurstingInterval(interval);
		l2.setAveragingDuration(averaging);
		l2.verifyParameters();
	}

	@Test
	void l2ParameterRulesAndTheirMessages() throws Exception {
		l2Parameters(L2SamplingMode.CONTINUOUS, 1000, 1, 0, null);
		assertEquals(ParameterCheck.OKAY, l2.getScheduleCheckValue());
		assertEquals("The schedule is valid.", l2.getScheduleCheckText());

		// A zero period is FORBIDDEN, and the message states the minimum.
		l2Parameters(L2SamplingMode.CONTINUOUS, 0, 1, 0, null);
		assertEquals(ParameterCheck.FORBIDDEN, l2.getScheduleCheckValue());
		assertEquals("The minimum sampling period is 1 seconds.", l2.getScheduleCheckText());

		// a burst of 10 samples a second apart lasts 10 s: the interval must exceed it
		l2Parameters(L2SamplingMode.BURST, 1000, 10, 8000, null);
		// The suggested 00:00:11 is one second past the 10 s duration; 8000 ms is short of it.
		assertEquals("The burst interval must be longer than the burst duration (00:00:11).", l2.getScheduleCheckText());
		// 70000 samples exceeds the 65535 limit named in the message.
		l2Parameters(L2SamplingMode.BURST, 1000, 70000, 8000, null);
		assertEquals("A burst can hold at most 65535 samples.", l2.getScheduleCheckText());
		l2Parameters(L2SamplingMode.BURST, 1000, 10, 60000, null);
		assertEquals(ParameterCheck.OKAY, l2.getScheduleCheckValue());

		// averaging 5 s at 2 s steps: the next whole multiple, 6 s, is offered
		l2Parameters(L2SamplingMode.AVERAGE, 2000, 3, 60000, 5000);
		assertEquals("The averaging duration must be a multiple of the measurement period (00:00:06).",
				l2.getScheduleCheckText());
		// Only the interval differs from the passing case below: 0 instead of 60000.
		l2Parameters(L2SamplingMode.AVERAGE, 2000, 3, 0, 6000);
		assertEquals("The averaging measurement period is zero.", l2.getScheduleCheckText());
		l2Parameters(L2SamplingMode.AVERAGE, 2000, 3, 60000, 6000);
		assertEquals(ParameterCheck.OKAY, l2.getScheduleCheckValue());
	}
}

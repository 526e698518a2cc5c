/*
 * State object for the logging window. Its transitions match the other two state objects, and
 * betweenStartAndEndTime also produces data for a simulated logger. That method runs on the FSM
 * thread, so its sleeps stretch the FSM tick to about one sampling period per fake sample.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;

import org.apache.log4j.Logger;

public class FSMDuringLoggingState implements FSMState {

	FSMLoggerModel simulateFSM;
	private Logger debugLogger = Log4JLogger.getServerLogger();
	
	public FSMDuringLoggingState(FSMLoggerModel simulateFSM) {
		this.simulateFSM = simulateFSM;
	}
	
	@Override
	public void beforeStartTime() {
		if (simulateFSM.getLoggingEnabled()) {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_YET_LOGGING);
		} else {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
		}
		
		simulateFSM.setFSMState(simulateFSM.getBeforeLoggingState());
	}

	@Override
	/**
	 * For a simulated instrument, waits out the averaging duration (if averaging
	 * without 6Hz profiling), adds a fake sample, and then sleeps for the rest
	 * of the sampling period.
	 */
	public void betweenStartAndEndTime() {
		if (simulateFSM.getLoggingEnabled()) {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING);
			if (	simulateFSM.getServerLoggerModel().isSimulated() 
				&& !simulateFSM.getServerLoggerModel().isInhibitDataStorageEnabled()) {
				// The cast relies on isSimulated meaning the instrument is an RBRSimulatedLogger.
				RBRSimulatedLogger instrument = (RBRSimulatedLogger)simulateFSM.getServerLoggerModel().getInstrument();
				int sleepTime = 0;
				if (	instrument.isAveragingEnabled()
					&& !instrument.is6HzProfilingEnabled()) {
					// Sleeps one second less than the averaging duration, for example 4 s for 5 s
					// averaging.
					sleepTime = instrument.getAveragingDurationInSeconds().intValue() - 1;
					try {
						Thread.sleep(sleepTime * 1000);
					} catch (InterruptedException e) {
						debugLogger.error("ERROR OCCURRED WHILE SLEEPING FOR THE SAMPLING PERIOD FOR SIMULATED INSTRUMENT");
					}
				}

				instrument.addFakeSample(
						instrument.is6HzProfilingEnabled());		
				if (!instrument.is6HzProfilingEnabled()) {
					try {
						// Sleeps the rest of the period less one second, floored at 0. With a 10 s
						// period and 4 s already slept, that is 10 - 4 - 1 = 5 s, and the FSM
						// loop's own 1 s sleep makes 10 s per sample. In 6Hz profiling there is no
						// sleep here.
						Thread.sleep(Math.max(0, (
								instrument.getLoggingSamplingPeriod().intValue()
										- sleepTime
										- 1)
									* 1000));
					} catch (InterruptedException e) {
						debugLogger.error("ERROR OCCURRED WHILE SLEEPING FOR THE SAMPLING PERIOD FOR SIMULATED INSTRUMENT");
					}
				}
			}
		} else {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
		}
		simulateFSM.setFSMState(simulateFSM.getDuringLoggingState());
	}
	
	@Override
	public void afterEndTime() {
		if (simulateFSM.getLoggingEnabled()) {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING_STOPPED_AFTER_END_TIME);
			// Once in this state, logging is disabled
			simulateFSM.setLoggingEnabled(false);
		} else {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
		}
		
		simulateFSM.setFSMState(simulateFSM.getAfterLoggingState());
	}

	@Override
	public String getDescription() {
		return "During logging";
	}

}

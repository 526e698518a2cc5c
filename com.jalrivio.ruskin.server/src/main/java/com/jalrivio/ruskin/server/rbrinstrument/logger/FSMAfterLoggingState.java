/*
 * State object for the period after logging ends. The FSM calls one method per tick, chosen by the
 * time band it measured. Each method sets the reported instrument state from the FSM's enabled
 * flag and moves the FSM to the matching state object, so a given band gives the same result
 * whatever the current state is.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.RBRInstrumentState;

public class FSMAfterLoggingState implements FSMState {
	
	FSMLoggerModel simulateFSM;
	
	public FSMAfterLoggingState(FSMLoggerModel simulateFSM) {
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
	public void betweenStartAndEndTime() {
		if (simulateFSM.getLoggingEnabled()) {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING);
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
		
		// Later ticks past the end stay here. Because logging was just disabled, those ticks
		// report not enabled.
		simulateFSM.setFSMState(simulateFSM.getAfterLoggingState());
	}

	@Override
	public String getDescription() {
		return "After logging";
	}

}

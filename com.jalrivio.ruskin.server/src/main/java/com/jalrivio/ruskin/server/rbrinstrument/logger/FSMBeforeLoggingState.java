/*
 * State object for the period before logging starts, called once per FSM tick. Its three
 * transitions are the same as in the other state objects: the enabled flag picks the reported
 * instrument state, and the time band picks the next state object.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.RBRInstrumentState;

public class FSMBeforeLoggingState implements FSMState {
	
	FSMLoggerModel simulateFSM;
	
	public FSMBeforeLoggingState(FSMLoggerModel simulateFSM) {
		this.simulateFSM = simulateFSM;
	}
	
	@Override
	public void beforeStartTime() {
		if (simulateFSM.getLoggingEnabled()) {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_YET_LOGGING);
		} else {
			simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
		}
		
		// Reassigns the same state object, so a tick before the start time leaves the FSM in
		// place.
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
		
		simulateFSM.setFSMState(simulateFSM.getAfterLoggingState());
	}

	@Override
	public String getDescription() {
		return "Before logging";
	}

}

package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Polls the logger about once a second, keeping its state, streaming reads and connection status
 * current.
 */
public class L2FSMModel extends Thread {

	private Logger debugLogger = Log4JLogger.getServerLogger();
	private L2ServerModel model; 
	private long timeoffset;
	private double timesincelastheardfrom;
	private double timesincelastspokento;
	private Link link;
	private L2State state;
	private Integer memInUse;
	private volatile Boolean shutdown = false;
	private Date lastcheckedstreamingbuffer;
	private double timesincelastchecked; 
	private Boolean checkStreaming = true;
	private Boolean enabled = false;	// hardware enabled
	
	int timetillsleep;
	
	
	public L2FSMModel(L2ServerModel model) {
		this.model = model;
	}

	
	/**
	 * timeoffset is logger time minus host time in ms. A logger 2 s ahead gives 2000.
	 */
	public void setFSMTime(Date date) {
		DateTime base = new DateTime();
		DateTime loggertime = new DateTime(date);
		
		timeoffset = loggertime.getMillis() - base.getMillis();
		
		debugLogger.info("Apparent time difference between logger and host: " + timeoffset + "ms");
	}
	
	public DateTime getFSMTime() {
		DateTime base = new DateTime();

		return base.plus(timeoffset);
	}

	public final void setLoggingEnabled(boolean loggingEnabled) {
		debugLogger.info("FSM: setLoggingEnabled: " + loggingEnabled);
		this.enabled = loggingEnabled;
	}
	/**
	 * Fetched lazily if run has not loaded it yet.
	 */
	public String getInstrumentState() throws InstrCommException {
		if(state == null) {
			state = model.getState();
		}
		return state.getLoggerString();
	}

	
	public void checkStreaming(Boolean checkStreaming) {
		/* Tells if this FSM checks for new streaming data in the buffer */
		this.checkStreaming = checkStreaming;
	}

	
	public final Boolean isLoggingEnabled() {
		return enabled;
	}
	
	/**
	 * Waits in 500 ms steps until the model finishes initialising, and returns early on shutdown.
	 */
	public final void run() {
		debugLogger.trace("running FSM");
		boolean connected = true;
		//wait for model to finish initing
		while(model.isInitialising()) {
			try {
				if(!shutdown) {
					Thread.sleep(500);
				} else {
					return;
				}
				
			} catch (InterruptedException e1) {
				debugLogger.error(e1.getMessage());
				return;
			}
		}

		if (shutdown) { return; }
		// grab a few things so we don't have to do it a lot at the start; an enable made since the
		// set-up (setLoggingEnabled) is kept, as the logger may not show it yet
		if (model.isSupported()) {
			try {
				link = model.getLink();
				state = model.getState();
				enabled = model.getLoggingEnabledHW_internal() || enabled;
			} catch (InstrCommException e1) {
				debugLogger.error("Logger disappeared so quickly? Bombing out of FSM");
				return;
			}
		}

		// Ends when the instrument is lost, on an interrupt, or when reading communication times
		// throws.
		while(connected & !shutdown) {
			try {
				updateLastCommunications();
				changeState();
				connected = isInstrumentConnected();
				
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				debugLogger.warn("Interrupted - getting out");
				break;
			} catch (InstrCommException e) {
				break;
			}
		}
		
		debugLogger.info("L2FSM finished");
	}

	
	public final void updateLastCommunications() throws InstrCommException {
		// getFSMTime adds timeoffset, so subtracting it again leaves host-clock elapsed ms.
		timesincelastheardfrom = getFSMTime().getMillis() - model.getLastHeardFrom().getTime() - timeoffset;
		timesincelastspokento = getFSMTime().getMillis() - model.getLastSpokenTo().getTime() - timeoffset;
		debugLogger.trace("lastheardfrom: "+timesincelastheardfrom);
		debugLogger.trace("lastspoketo:   "+timesincelastspokento);
	}
	
	
	/**
	 * Unsupported instruments are only probed after 5 s of silence. An interrupt during the probe
	 * counts as connected.
	 */
	public final boolean isInstrumentConnected() {
		if(model == null) {
			return false;
		} else if (!model.isSupported()) {
			if (timesincelastheardfrom > 5000.0) {
				debugLogger.debug("KICKING INSTRUMENT");
				try {
					if (model.instrument.isConnected()) {
						return true;
					}
					debugLogger.error("INSTRUMENT NOT CONNECTED");
					model.instrumentLost();
					return false;
				} catch (InterruptedException e) {
					debugLogger.warn("Unhandled exception");
					return true;
				}
			}
			return true;
		} else {
			// link and state are loaded in run whenever the model is supported, so they are set
			// here.
			switch(link) {
			case USB:
			case TCPIP:
				if(model.hasUSBStreaming() && state.equals(L2State.LOGGING) && model.isUSBStreamingEnabled()) {
					Integer loggingSamplingPeriod = model.getLoggingSamplingPeriod();
					
					// Read the streaming buffer periodically
					try {
						if(lastcheckedstreamingbuffer == null) {
							lastcheckedstreamingbuffer = new Date();
						}
						// lastcheckedstreamingbuffer is host time, hence the offset is removed.
						timesincelastchecked = (double)getFSMTime().getMillis() - (double)lastcheckedstreamingbuffer.getTime() - timeoffset;
						
						// Periods under 1000 ms are read on every 1 s pass. Longer ones are read
						// once the period has elapsed.
						if(checkStreaming && (loggingSamplingPeriod < 1000 || (timesincelastchecked > loggingSamplingPeriod))) {
							model.instrument.readStreamingData();
							lastcheckedstreamingbuffer = new Date();
						}
					} catch(InstrCommException e) {
						debugLogger.error(e.getMessage());
					}
				}
				break;
			case SERIAL:
				if(model.hasRS232Streaming() && state.equals(L2State.LOGGING) && model.isRS232StreamingEnabled()) {
					Integer loggingSamplingPeriod = model.getLoggingSamplingPeriod();

					// Read the streaming buffer periodically
					try {
						if(lastcheckedstreamingbuffer == null) {
							lastcheckedstreamingbuffer = new Date();
						}
						timesincelastchecked = getFSMTime().getMillis() - lastcheckedstreamingbuffer.getTime() - timeoffset;
						
						if(checkStreaming && (loggingSamplingPeriod < 1000 || (timesincelastchecked > loggingSamplingPeriod))) {
							model.instrument.readStreamingData();
							lastcheckedstreamingbuffer = new Date();
						}
					} catch(InstrCommException e) {
						debugLogger.error(e.getMessage());
					}
				}
				// Only serial links get the silence probe here.
				if (timesincelastheardfrom > 5000.0) {
					debugLogger.debug("KICKING INSTRUMENT");
					 try {
						if (!model.instrument.isConnected()) {
							debugLogger.error("INSTRUMENT NOT CONNECTED");
							model.instrumentLost();
							return false;
						}
					} catch (InterruptedException e) {
						debugLogger.warn("Unhandled exception");
					}
				}
				break;
			default:
				break;
			}
		}
		return true;
	}
	
	
	/**
	 * Polls the logger only when a timed transition may have occurred, or whenever erasing or in
	 * any unexpected state. Otherwise the cached state stands.
	 */
	public final void changeState() {
		if(model.isSupported()) {
			DateTime fsmTime = getFSMTime();
			try {
				if(this.enabled){ //if we want to be logging
					if (state.equals(L2State.PENDING) || state.equals(L2State.LOGGING)	|| state.equals(L2State.ERASING)) {
						if ((state.equals(L2State.PENDING) && fsmTime.isAfter(new DateTime(model.getLoggingStartTime())))
						|| ( state.equals(L2State.LOGGING) && fsmTime.isAfter(new DateTime(model.getLoggingEndTime())))
						||  state.equals(L2State.ERASING)) {
							//Right - we have passed a point where the state will have changed - start polling the thing
							//(this could be that we've finished pending, and we can start logging, or that we've finished logging, and we should start downloading)
							//or the logger has finished erasing and is back to ready
							state = model.instrument.getInstrumentState();
							enabled = state.isEnabled();
						}
					} else {
						//Not pending, logging or erasing - poll it
						state = model.instrument.getInstrumentState();
						enabled = state.isEnabled();
					}
				} else {
					//we do not want to log, so if the state is pending, logging or erasing, poll. Otherwise go with it.
					if(state.equals(L2State.PENDING) || state.equals(L2State.LOGGING) || state.equals(L2State.ERASING)) {
						state = model.instrument.getInstrumentState();
						enabled = state.isEnabled();
					}
				}
			} catch (InstrCommException e) {
				debugLogger.error(e.getMessage());
			}
		} else {
			// Unsupported models are always reported as DISABLED.
			state = L2State.DISABLED;
		}
	}	
	
	/**
	 * Seen at the next loop check, so stopping can take up to one sleep (1 s, or 0.5 s while
	 * initialising).
	 */
	public void shutdown() {
		shutdown = true;
	}

}

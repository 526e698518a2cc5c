/*
 * Runs a once-a-second polling thread for one instrument: a logger model or an MLM model,
 * depending on which constructor was used. For a logger it waits for initialisation and reads the
 * hardware enabled flag. Each tick it then compares logger-clock time against the logging start
 * and end times and hands the tick to the current state object, which sets the reported instrument
 * state and the next state. After each tick it measures how long ago the instrument was heard from
 * and spoken to, and uses that to read streaming data, detect a lost instrument, or let it go to
 * sleep. The loop ends on loss, interrupt or shutdown().
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * The FSM keeps track of instrument state and is driven by time and
 * instrument communication.
 * It makes heavy reference to the models (logger, MLM).
 */
public class FSMLoggerModel extends Thread {
	/**
	 * Consecutive failed streaming reads at which the instrument is treated as lost. With 2, the
	 * second failure in a row ends polling.
	 */
	private final static int FAILURETHRESHOLD = 2;
	
	private Logger debugLogger = Log4JLogger.getServerLogger();

    /**
     * Only one of these is set, depending on the constructor. run() picks its branch by whether
     * mlmModel is null, and the logger methods expect model to be set.
     */
    private L1ServerModel model;
    private MLMServerModel mlmModel;
    
	/**
	 * The three state objects are made once and shared. States move between them by reference, and
	 * isAwakeInstrumentConnected tests state against duringLoggingState with equals.
	 */
	private FSMState beforeLoggingState = new FSMBeforeLoggingState(this);
	private FSMState duringLoggingState = new FSMDuringLoggingState(this);
	private FSMState afterLoggingState = new FSMAfterLoggingState(this);
	
	// These are code implementations of the state machines
	private FSMState state = beforeLoggingState;
	/**
	 * Last instrument state chosen by a state object, only written through setRBRState.
	 */
	private RBRInstrumentState rbrState;
	/**
	 * Logger clock minus host clock in ms, set by setFSMTime. It is zero until then, so FSM time
	 * equals host time.
	 */
	private long timeoffset;
	/**
	 * Logging-enabled flag as the FSM sees it. It is set from hardware at the start of run and by
	 * setLoggingEnabled, and cleared when a state object handles the end time passing.
	 */
	private Boolean enabled = false;
	/**
	 * Consecutive streaming read failures. In the awake path it is reset after any tick that
	 * throws no read error, including ticks where no read was needed.
	 */
	private int failurecount = 0;
	/**
	 * Ms since lastcheckedstreamingbuffer, in host time.
	 */
	private double timesincelastchecked;
	/**
	 * Host time of the last streaming check. Null means no check since the last failure or since
	 * streaming stopped, and the next awake check restarts the count from now.
	 */
	private Date lastcheckedstreamingbuffer;
	/**
	 * Ms since the instrument last answered, and since it was last sent a command, both in host
	 * time. Both are recomputed after every tick.
	 */
	private double timesincelastheardfrom;
	private double timesincelastspokento;
	/**
	 * Extra ms added to the sampling period before the next awake streaming read. It is set to
	 * 10000 while the instrument was spoken to within 10 s, and cleared when a read is attempted.
	 */
	private double extratime=0;
	/**
	 * Set by shutdown() from another thread. Volatile, so the polling loop sees it at its next
	 * check, within about a second.
	 */
	private volatile boolean stopping = false;
	/**
	 * Whole seconds left before the sleepy instrument is expected to sleep, floored at 0.
	 */
	int timetillsleep;
	@SuppressWarnings("unused")
	private int lastStreamingSample = 0;
	
	public FSMLoggerModel(L1ServerModel model){
		super();
		this.model = model;
	}

	public FSMLoggerModel(MLMServerModel mlmModel){
		super();
		this.mlmModel = mlmModel;
	}
	
	public L1ServerModel getServerLoggerModel() {
		return this.model;
	}
	
	public MLMServerModel getMLMModel() {
		return this.mlmModel;
	}
	
	/**
	 * Driven by time: polls the instrument once a second until it is
	 * lost or the FSM is shut down.
	 */
	@Override
	public final void run() {
    	// Stays true until a connectivity check reports the instrument gone.
    	boolean connected = true;
    	// An MLM-built FSM only tracks communication times and connectivity; no state changes run.
    	if (this.mlmModel != null) {
			while (connected && !stopping) {
				updateLastMLMCommunications();
				if (mlmModel.isKeptAwake()) {
					connected = isAwakeMLMConnected();
				} else {
					connected = isSleepyMLMConnected();
				}
				
		        try {
		            // The one-second sleep sets the polling rate. It adds to any time spent in the
		            // checks, so a tick can run longer than a second.
		            Thread.sleep(1000);
		        } 
		        catch(InterruptedException e) {
		            debugLogger.warn("Interrupted - getting out");
		            break;
		        }
			}
    	} else {
    		debugLogger.trace("running FSM");
    		// Polls every 500 ms until initialisation ends. An interrupt is logged and ends the FSM.
    		while (model.isInitialising()) {
    			try {
    				Thread.sleep(500);
    			} catch (InterruptedException e) {
    				debugLogger.error(e.getMessage());
    				return;
    			}
    		}
    		
    		try {
    			// Read before the loop so the first state change uses the hardware's enabled flag. An
    			// enable made since the set-up is kept, as the logger shows it only once it has erased.
    			enabled = model.getLoggingEnabledHW_internal() || enabled;
    		} catch (InstrCommException ce) {
    			debugLogger.error("Logger disappeared so quickly? Bombing out of FSM");
    			return;
    		}
    		
			while (connected && !stopping) {
				try {
					// logFSM only traces values. changeState runs even for an unsupported logger,
					// where it always goes to the before-start state.
					if (model.isSupported()) {
						logFSM();
					}
					changeState();
				} catch (InstrCommException e) {
		            debugLogger.warn("Instrument lost: " + e.getMessage());
		            break;
				} catch (RBRFatalException e) {
		            debugLogger.warn("Instrument lost: " + e.getMessage());
		            break;
				}
				// Communication times are measured after the state change, so the connectivity
				// check sees any traffic that tick made.
				updateLastCommunications();

				if (model.isKeptAwake()) {
					connected = isAwakeInstrumentConnected();
				} else {
					connected = isSleepyInstrumentConnected();
				}
				
		        try {
		            Thread.sleep(1000);
		        } 
		        catch(InterruptedException e) {
		            debugLogger.warn("Interrupted - getting out");
		            break;
		        }
			}
    		
    	}
        debugLogger.info("Leaving FSM - disconnected");
	}

	/**
	 * Chooses the state method by comparing logger-clock time with start and end, tested in order:
	 * before start, then before end, then after end. Example: start 10:00, end 12:00, FSM time
	 * 11:00 gives betweenStartAndEndTime. At exactly the end time neither later test passes, so no
	 * state method runs that tick. Exceptions from the model's getters pass up to run(), which
	 * ends polling.
	 */
	public final void changeState() throws InstrCommException, RBRFatalException {
		if (model.isSupported()) {
			DateTime fsmTime = getFSMTime();
			// Logging has not yet started
			if (fsmTime.isBefore(new DateTime(model.getLoggingStartTime()))) {
				state.beforeStartTime();
			} else if (fsmTime.isBefore(new DateTime(model.getLoggingEndTime()))) {
				// Logging is currently taking place
				state.betweenStartAndEndTime();
			// Logging is finished
			} else if(fsmTime.isAfter(new DateTime(model.getLoggingEndTime()))){
				state.afterEndTime();
			}
		} else {
			state.beforeStartTime();
		}
	}
	
	/**
	 * Subtracts timeoffset to turn FSM time back into host ms. Example: offset 2000 and host now
	 * 100000 give FSM 102000; a last-heard host time of 95000 then gives 102000 - 95000 - 2000 =
	 * 5000 ms.
	 */
	public final void updateLastCommunications() {
		this.timesincelastheardfrom = getFSMTime().getMillis()-model.getLastHeardFrom().getTime()-this.timeoffset;
		this.timesincelastspokento = getFSMTime().getMillis()-model.getLastSpokenTo().getTime()-this.timeoffset;
		debugLogger.trace("lastheardfrom: "+this.timesincelastheardfrom);
		debugLogger.trace("lastspoketo:   "+this.timesincelastspokento);
	}
	
	/**
	 * Same calculation against the MLM model's timestamps.
	 */
	public final void updateLastMLMCommunications() {
		this.timesincelastheardfrom = getFSMTime().getMillis()-mlmModel.getLastHeardFrom().getTime()-this.timeoffset;
		this.timesincelastspokento = getFSMTime().getMillis()-mlmModel.getLastSpokenTo().getTime()-this.timeoffset;
		debugLogger.trace("lastheardfrom: "+this.timesincelastheardfrom);
		debugLogger.trace("lastspoketo:   "+this.timesincelastspokento);
	}
	
	/**
	 * Reports disconnected only when the instrument has been silent more than 5 s and isConnected
	 * returns false. With pinging disabled it just logs and keeps polling.
	 */
	public final boolean isAwakeMLMConnected() {
        boolean connected = true;
		if (!mlmModel.instrument.isPingingEnabled()) {
			debugLogger.fatal("PINGING DISABLED");
		} else if (this.timesincelastheardfrom > 5000) {
            debugLogger.debug("KICKING INSTRUMENT");
		    try {
	            if (mlmModel.instrument.isConnected()) {
	            	connected = true;
                } else {
                	mlmModel.instrumentLost();
	            	connected = false;
	            }
		    } catch (InterruptedException ie) {
		    	// Must make sure we keep polling
	            debugLogger.warn("Unhandled exception");
            	connected = true;
		    }
		} else {
			// Keep going
			connected = true;
		}
		return connected;
	}
	
	/**
	 * Has two paths. While in the during-logging state with logging enabled, streaming set and a
	 * supported logger, it reads streamed samples and counts failures. Otherwise it behaves like
	 * isAwakeMLMConnected, probing the instrument after 5 s of silence.
	 */
	public final boolean isAwakeInstrumentConnected() {
        boolean connected = true;
	    // are we streaming?
		if (state.equals(duringLoggingState) && enabled && model.isStreaming() && model.isSupported()) {
			// Streaming reads start only once the instrument has gone more than 10 s without a
			// command. Before then, the else branch marks streaming as not current and arms
			// extratime.
			if (this.timesincelastspokento>10000) {
				this.model.setCurrentlyStreaming_internal(true);
	            this.model.instrument.setWakeupFirst(true);
				Long sp = null;
				try {
					// Sampling period converted to ms; 6Hz profiling uses 500 ms instead. If the
					// period lookup throws, sp stays null, which forces a read every tick.
					sp = this.model.getLoggingSamplingPeriod().longValue()*1000;
					if (this.model.is6HzProfilingEnabled()) {
						sp = 500L;
					}
				} catch (RBRFatalException fe) {
					
				}
				
				try {
					// A null timestamp restarts the since-checked count at zero.
					if (lastcheckedstreamingbuffer==null) {
						lastcheckedstreamingbuffer=new Date();
					}
					// A read happens when the period is unknown or under 1 s, when silence has
					// lasted at least a period plus extratime, or when the last check is older
					// than the last answer. Example: sp 10000, extratime 0 and 10500 ms silent
					// gives a read; 4000 ms silent with a check 3000 ms ago skips.
					timesincelastchecked = getFSMTime().getMillis()-lastcheckedstreamingbuffer.getTime()-this.timeoffset;
					// Only read when a new measurement can be expected
					if (sp == null || sp<1000 || timesincelastheardfrom>=sp+extratime || timesincelastchecked>timesincelastheardfrom) {
						debugLogger.trace("STR: Checking for measurement... (failures: "+failurecount+")");
						extratime=0;
						this.model.instrument.readStreamingData();
						debugLogger.debug("STR: Measurement good.");
						lastcheckedstreamingbuffer=new Date();
					}
					// Reached whenever no exception was thrown, so a tick that needed no read also
					// clears the failure count.
					failurecount=0;
	            } catch (InstrCommNoAnswerException nae) {
	                // Timeouts and null data count as failures and clear the check timestamp.
	                // Unknown-command and busy errors are only logged and leave the count
	                // unchanged.
	                lastcheckedstreamingbuffer=null;
					failurecount++;
	                debugLogger.warn("STR: No reading from logger: failures = "+failurecount);
	            } catch (InstrCommNullReturnException nre) {
	                lastcheckedstreamingbuffer=null;
	                failurecount++;
	                debugLogger.warn("STR: Null data from logger: failures = "+failurecount);
	            } catch (InstrCommUnknownCommandException uce) {
	                // Ignore for now, leaves state in ERROR.
	                debugLogger.error("STR: "+uce.getMessage());
	            } catch (InstrCommBusyException e){
	                // Ignore for now, leaves state in ERROR.
	                debugLogger.error("STR: "+e.getMessage());
	            } catch (InstrCommIOException e){
	                // An I/O error ends polling at once, without waiting for the threshold.
	                debugLogger.warn("STR: Failed to get streaming data - instrument has been lost");
	            	this.model.instrumentLost();
                	return false; // no connection, no more polling
	            }
	            
	            if (failurecount >= FAILURETHRESHOLD) {
	            	/*
	            	 * With thresholding enabled a missing sample is expected, so keep
	            	 * polling instead of treating the instrument as lost.
	            	 */
		            try {
						if (this.model.isThresholdingEnabled()) {
				                debugLogger.info("Tried to get streamed data but failed. Threshold must not be met");
		            		return true;
						}
		                debugLogger.error("Too many failures... LOST INSTRUMENT!!");
	            		this.model.instrumentLost();
	                	return false; // no connection, no more polling
		            } catch (RBRErrorException fe) {
		                debugLogger.warn("STR: Failed to get streaming data - instrument has been lost");
		            	this.model.instrumentLost();
	                	return false; // no connection, no more polling
					}
	            }
			} else {
				// Within 10 s of the last command, the check timestamp is cleared and a 10 s
				// margin is set. The first read after streaming resumes then waits for a period
				// plus 10 s of silence.
				this.lastcheckedstreamingbuffer=null;
				this.extratime=10000;
				model.setCurrentlyStreaming_internal(false);
				this.model.instrument.setWakeupFirst(false);
			}
		} else if (!model.isPingingEnabled()) {
			debugLogger.fatal("PINGING DISABLED");
		} else if (this.timesincelastheardfrom > 5000) {
            debugLogger.debug("KICKING INSTRUMENT");
		    try {
	            if (model.instrument.isConnected()) {
	            	connected = true;
                } else {
                	model.instrumentLost();
	            	connected = false;
	            }
		    } catch (InterruptedException ie) {
		    	// Must make sure we keep polling
	            debugLogger.warn("Unhandled exception");
            	connected = true;
		    }
		} else {
			// Keep going
			connected = true;
		}
		return connected;
	}
	
	/**
	 * Always reports connected; it only clears the wake-up-first flag on the MLM's instrument.
	 */
	public final boolean isSleepyMLMConnected() {
        boolean connected = true;
		this.mlmModel.instrument.setWakeupFirst(false);
		return connected;
	}
	
	/**
	 * Counts down from 10 s after the last command. Past that point it either checks for a
	 * streamed sample near its expected time or tells the model the instrument has gone to sleep.
	 * Example: 4200 ms since the last command gives 10 - 4 = 6; 12000 ms gives -2, clamped to 0,
	 * and the sleep-or-stream branch runs.
	 */
	public final boolean isSleepyInstrumentConnected() {
        boolean connected = true;
		timetillsleep = 10-(int)(this.timesincelastspokento/1000);
		if (timetillsleep>=0) {
			debugLogger.debug("Time till sleep: "+timetillsleep);
		} else {
			timetillsleep=0;
			if (model.isStreaming()) {
				if (state.equals(duringLoggingState) && enabled) {
					debugLogger.trace("Instrument should be streaming NOW");
					this.model.setCurrentlyStreaming_internal(true);
					this.model.instrument.setWakeupFirst(true);
					
					DateTime el = getFSMTime();
					DateTime st = null;
					Long sp = null;
					try {
						st = new DateTime(this.model.getLoggingStartTime());
						sp = this.model.getLoggingSamplingPeriod().longValue()*1000;
					} catch (RBRFatalException fe) {
						
					}
					// Without a start time or period the expected sample time can't be found, so
					// polling continues with no read.
					if (st == null || sp == null) {
						return connected;
					}
					// Works out which sample should be the latest. With sp 60000 and 180500 ms
					// since start, long division gives (180500 - 60000) / 60000 = 2, plus 1 = 3.
					// So st1 is start + 180000 and st2 one second later, and 180500 falls between
					// them.
					Long interval = new Interval(st,el).toDurationMillis();
					int elapsedsamples = Math.round((interval-sp)/sp)+1;
					DateTime st1 = st.plus(new Duration(elapsedsamples*sp));
					DateTime st2 = st.plus(new Duration(elapsedsamples*sp+1000));
					// st3 is the following sample, used only for the logged time left.
					DateTime st3 = st.plus(new Duration((elapsedsamples+1)*sp));
					Duration timeleft = new Duration(el,st3);

					debugLogger.trace("sp: "+sp+"ms interval: "+interval+" numsamples: "+elapsedsamples);
					
					debugLogger.trace("Current time: "+el);
					debugLogger.trace("Start   time: "+st);
					debugLogger.trace("Start plus:   "+st1);
					debugLogger.trace("Start more:   "+st2);
					debugLogger.trace("TST1:         "+st3);
					debugLogger.trace("KeptAwake: next expected reading in: "+ timeleft.getMillis()/1000 +"s");

					// The read window is one second wide. With one-second polling, whether a tick
					// lands inside it depends on timing; at 185000 ms in the example above, no
					// read happens.
					if (el.isAfter(st1) && el.isBefore(st2)) {
						debugLogger.info("STR: Checking for measurement...");
			            try {
							this.model.instrument.readStreamingData();
							debugLogger.info("STR: Measurement good.");
							failurecount=0;
			            } catch (InstrCommNoAnswerException nae) {
							failurecount++;
			                debugLogger.warn("STR: No reading from logger: failures = "+failurecount);
			            } catch (InstrCommNullReturnException nre) {
			                failurecount++;
			                debugLogger.warn("STR: Null data from logger: failures = "+failurecount);
			            } catch (InstrCommUnknownCommandException uce) {
			                // Ignore for now, leaves state in ERROR.
			                debugLogger.error("STR: "+uce.getMessage());
			            } catch (InstrCommBusyException e){
			                // Ignore for now, leaves state in ERROR.
			                debugLogger.error("STR: "+e.getMessage());
			            } catch (InstrCommIOException e){
			                debugLogger.warn("STR: Failed to get streaming data - instrument has been lost");
			            	model.instrumentLost();
		                	return false; // no connection, no more polling
			            }
			            
			            // Unlike the awake path, this path has no thresholding exemption, so two
			            // failures end polling.
			            if (failurecount>=FAILURETHRESHOLD) {
			                debugLogger.error("Too many failures... LOST INSTRUMENT!!");
	            			model.instrumentLost();
		                	return false; // no connection, no more polling
			            }
					}
	                debugLogger.info("Just waiting for streaming data...");
				} else {
					model.setCurrentlyStreaming_internal(false);
					this.model.instrument.setWakeupFirst(false);
                	model.instrumentGoneToSleep();
				}
			} else {
            	model.instrumentGoneToSleep();
            }
		}
		
		return connected;
	}

	/**
	 * Called by the state objects when the end time passes, and callable from outside. The next
	 * tick's state method reads the new value.
	 */
	public final void setLoggingEnabled(boolean loggingEnabled) {
		debugLogger.info("FSM: setLoggingEnabled: "+loggingEnabled);
		this.enabled = loggingEnabled;
		this.lastStreamingSample = 0;
	}
	
	public final Boolean getLoggingEnabled() {
		return this.enabled;
	}

	protected void setFSMState(FSMState state) {		this.state = state;}
	protected FSMState getFSMState() {				return this.state;}
	protected void setRBRState(RBRInstrumentState state) {this.rbrState = state;}
	protected RBRInstrumentState getRBRState() {	return rbrState;}
	protected FSMState getBeforeLoggingState() {	return beforeLoggingState;				}
	protected FSMState getDuringLoggingState() {	return duringLoggingState;				}
	protected FSMState getAfterLoggingState() {		return afterLoggingState;

	}
	/**
	 * Stores logger time minus host time. Example: the logger says 10:00:05 while the host says
	 * 10:00:02, giving +3000 ms, so getFSMTime runs 3 s ahead of the host clock.
	 */
	public void setFSMTime(Date serverTime) {
		long here = new DateTime().getMillis();
		long there = new DateTime(serverTime).getMillis();
		this.timeoffset = there-here;
		debugLogger.info("Apparent time difference between logger and host: "+this.timeoffset+"ms");
	}
	
	/**
	 * Estimates the current time on the logger's clock as host now plus timeoffset.
	 */
	public DateTime getFSMTime() {
		DateTime here = new DateTime();
		return new DateTime(here.getMillis()+this.timeoffset);
	}
	
	/**
	 * Trace output only. It reads the start and end times, so communication errors can propagate
	 * from it.
	 */
	public final void logFSM() throws InstrCommException, RBRFatalException {
		debugLogger.trace("FSM: now:   "+getFSMTime().toDate());
		debugLogger.trace("FSM: start: "+model.getLoggingStartTime());
		debugLogger.trace("FSM: end:   "+model.getLoggingEndTime());
		debugLogger.trace(state);
		debugLogger.trace("Enabled:\t\t"+enabled);
		debugLogger.trace("Streaming:\t\t"+model.isStreaming());
		debugLogger.trace("CurrentlyStr:\t"+model.isCurrentlyStreaming());
	}

	/**
	 * Only sets the flag. The loop exits at its next check, after any sleep or check already in
	 * progress.
	 */
	public void shutdown() {
		debugLogger.info("Shutdown called");
		stopping = true;
	}
}

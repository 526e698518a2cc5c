/*
 * Wraps one IRBRMLM instrument so the server can advertise it as a service and track it as a
 * detected instrument. The constructor records whether the instrument is the simulated kind.
 * instrumentFound then builds an FSMLoggerModel, caches the instrument's identity, starts the
 * state machine, sets its clock from the instrument and schedules one Eclipse Job per broadcast
 * listener to announce the instrument. instrumentLost reverses this: it tells listeners, stops the
 * state machine and shuts the instrument down. Most other methods forward to the instrument and
 * turn its communication exceptions into RBRErrorException, keeping only the message; time reads
 * come from the state machine, while setTime writes both clocks.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.MLM.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.MLM.events.ServerEvent;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.common.IRBRBonjourService;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.logger.FSMLoggerModel;

import gnu.io.UnsupportedCommOperationException;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Holds one IRBRMLM for its whole life. The FSMLoggerModel exists only between instrumentFound and
 * instrumentLost, so methods that touch fsm depend on that window.
 */
public class MLMServerModel implements
        IRBRBonjourService, IRBRIntrumentDetection {

    // Debug
    private Logger debugLogger;
    private Integer loggerConnectTimeout;

    // Instrument model status
    private Boolean ispublic;
    /**
     * Set to true in the constructor and returned by isKeptAwake; no method here changes it, so it
     * is never null.
     */
    private Boolean iskeptawake;

    // Simulated status
    private Boolean issimulated;
    /**
     * Created in instrumentFound and set back to null in instrumentLost; getTime and setTime
     * dereference it without a check.
     */
    private FSMLoggerModel fsm;
    /**
     * This and the next two fields are lazy caches filled by their getters. Null means not yet
     * read, so an instrument that replies null is asked again on the next call.
     */
    private String model;
    private String serialID;
    private Double firmwareVersion;
    private SleepStatus sleepStatus;

    // The instrument
    public IRBRMLM instrument;

    // Self
    private MLMServerModel server;

    /*
     * Methods
     */

    public MLMServerModel(IRBRMLM instrument) {

        // Debug
        debugLogger = Log4JLogger.getServerLogger();
        loggerConnectTimeout = 6000;

        // Instrument
        this.instrument = instrument;
        sleepStatus = SleepStatus.AWAKE;

        // Instrument model status
        iskeptawake = true;
        ispublic = this.instrument.isPublic();

        // Simulated
        if (this.instrument instanceof RBRSimulatedMLM)
            issimulated = true;
        else
            issimulated = false;

        // Self
        server = this;

    }

    public IRBRMLM getInstrument() {
        return instrument;
    }

    /**
     * Identity is cached before any listener is notified, so createInstrumentMap, which runs later
     * inside each job, reads serial, model and firmware from the cache. If readInstrumentDetails
     * throws, the FSM has been built but not started and no listener is told.
     */
    public final void instrumentFound() throws InstrCommException {

        // Create new state machine instance
        fsm = new FSMLoggerModel(this);

        // Read identity information from the instrument
        debugLogger.info("* MLM readInstrumentDetails");
        readInstrumentDetails();

        // Start the state machine
        fsm.start();

        // Call-back and set the FSM clock according to the instrument
        Date hemClock = instrument.getHEMClock();
        // The FSM clock is seeded from the instrument only once, after the FSM starts; from then
        // on getTime reads this copy rather than the instrument.
        fsm.setFSMTime(hemClock);
       
		// Each listener gets its own Job on the Eclipse job manager, so this method returns
		// without waiting for any listener, and a slow listener does not delay the others.
		for (final IServerBroadcastEventListener listener : ServerEvent
				.getListenerManager().getListeners()) {
			final Job listenerJob = new Job("Instrument Added") {

				protected IStatus run(IProgressMonitor monitor) {
					// Inside the anonymous Job, this refers to the Job, so the server field
					// supplies the outer MLMServerModel. The map is built when the job runs, once
					// per listener.
					listener.instrumentAdded(server, createInstrumentMap());
					return Status.OK_STATUS;
				}
			};
			listenerJob.schedule();
		}

    }

    /**
     * Teardown order matters: listeners are told first, while getServiceName can still query the
     * instrument, then the FSM is stopped, and only then is the instrument shut down.
     */
    public final void instrumentLost() {

        // Debug
        StackTraceElement[] elements = new Exception().getStackTrace();
        // Index 0 of the fresh stack trace is this method and index 1 is its caller, so the log
        // shows which code reported the loss.
        debugLogger.info("Called by: " + elements[1].getMethodName());

        // Instrument lost, notify all listeners
        if (!issimulated) {

            // Removal is sent only for real instruments, and synchronously on the calling thread,
            // unlike the scheduled jobs used for the add. A simulated instrument gets an add
            // notice but no removal notice from here.
            for (final IServerBroadcastEventListener listener : ServerEvent
                    .getListenerManager().getListeners()) {
                listener.instrumentRemoved(getServiceName());

            }
        }

        // Finish the fsm thread if it exists
        if (fsm != null) {
            fsm.interrupt();
            fsm.shutdown();
            // Clearing fsm makes a second call skip this block, but getTime or setTime called
            // after this will fail on the null field.
            fsm = null;
        }
        // Close the instrument
        if ((instrument != null) && (!issimulated))
            instrument.shutdown();

    }

    /**
     * An InterruptedException raised while the instrument checks its link is reported as not
     * connected rather than passed on.
     */
    public final Boolean isConnected() {
        try {
            return instrument.isConnected();
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Runs the three caching getters so their fields are filled before instrumentFound starts the
     * FSM and notifies listeners.
     */
    private void readInstrumentDetails() throws InstrCommException {
        // Caches model, serial ID and firmware version
        getHEMModel();
        getHEMSerialID();
        getHEMFirmwareVersion();
    }

    public String[] getSupportedChannels() {
        return instrument.getSupportedChannels();
    }

    public final Boolean isSimulated() {
        return issimulated;
    }

    public final Boolean isPublic() {
        return false;
    }

    /**
     * Built from live instrument calls, not the cached fields; model "M" with serial "123" gives
     * "M 123". A null serial ID makes the toString call throw NullPointerException.
     */
    public final String getServiceName() {
        return instrument.getHEMModel() + " "
                + instrument.getHEMSerialID().toString();
    }

    /**
     * DNS-SD service type for the advertisement, in the usual _name._tcp form.
     */
    public final String getDNSSDResource() {
        return "_rbrmlm._tcp";
    }

    public final Date getLastSpokenTo() {
        return instrument.getLastSpokenTo();
    }

    public final Date getLastHeardFrom() {
        return instrument.getLastHeardFrom();
    }

    /**
     * Keeps the advertisement on the local host only.
     */
    public Boolean advertiseOnlyOnLocalHost() {
        return true;
    }

    /**
     * Reports AWAKE as a constant; neither the instrument nor the sleepStatus field is consulted.
     */
    public SleepStatus getInstrumentSleepStatus() {
        return SleepStatus.AWAKE;
    }

    public Boolean isStreaming() throws Exception {
        return false;
    }

    public Boolean isSupported() {
        return true;
    }

    /**
     * Lazy cache: the first non-null reply is kept for the life of this object, so a later model
     * change on the instrument is not seen here.
     */
    public String getHEMModel() {
        if (model == null) {
            model = instrument.getHEMModel();
        }
        return model;
    }

    /**
     * Same caching as getHEMModel; readInstrumentDetails fills it before createInstrumentMap reads
     * it.
     */
    public String getHEMSerialID() {
        if (serialID == null) {
            serialID = instrument.getHEMSerialID();
        }
        return serialID;
    }

    /**
     * Same caching; the cached Double is later turned into a string for the listener map.
     */
    public final Double getHEMFirmwareVersion() {
        if (firmwareVersion == null) {
            firmwareVersion = instrument.getHEMFirmwareVersion();
        }
        return firmwareVersion;
    }

    public Class getExposedMethodsClass() {
        return RBRMLMExposedMethods.class;
    }

    public String getName() {
        return "RBRMLM";
    }

    public HEMDescription getHEMDetails() {
        return instrument.getHEMDetails();
    }

    /**
     * Error-translation shape used by the wrappers below: the instrument's exception becomes
     * RBRErrorException carrying only its message, without the original as cause, so callers
     * handle one checked type but lose the stack trace.
     */
    public SSMDescription getSSMDetails(String ssmID) throws RBRErrorException {
        try {
			return instrument.getSSMDetails(ssmID);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Three instrument failure types are each mapped to RBRErrorException with the same message.
     */
    public Integer getSSMBaud(String ssmID) throws RBRErrorException {
        try {
			return instrument.getSSMBaud(ssmID);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public Integer getHEMBaud() {
        return instrument.getHEMBaud();
    }

    /**
     * The timeout getters translate only null-return and unknown-command failures; the setters
     * below add illegal-argument failures.
     */
    public Double getHEMChannelTimeout() throws RBRErrorException {
		try {
			return instrument.getHEMChannelTimeout();
		}  catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public Double getHEMSleepTimeout() throws RBRErrorException {
		try {
			return instrument.getHEMSleepTimeout();
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * The value is passed to the instrument as given; any range check happens there and comes back
     * as RBRErrorException.
     */
    public void setHEMSleepTimeout(Double timeout) throws RBRErrorException {
		try {
			instrument.setHEMSleepTimeout(timeout);
		}  catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMChannelTimeout(Double timeout) throws RBRErrorException {
		try {
			instrument.setHEMChannelTimeout(timeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMSleepTimeout(String ssmID, Double timeout)
            throws RBRErrorException {
		try {
			instrument.setSSMSleepTimeout(ssmID, timeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Besides the instrument exceptions, this also translates the gnu.io
     * UnsupportedCommOperationException, which the serial library raises for port settings it
     * cannot apply.
     */
    public void setSSMBaud(String ssmID, Integer baud) throws RBRErrorException {
		try {
			instrument.setSSMBaud(ssmID, baud);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (UnsupportedCommOperationException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Forwards the completion check for a request begun with startGettingSSMDetails; any
     * InstrCommException becomes RBRErrorException.
     */
    public Boolean isGetSSMDetailsFinished(String ssmID)
            throws RBRErrorException {
		try {
			return instrument.isGetSSMDetailsFinished(ssmID);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Only an illegal-argument failure is translated here; the call returns as soon as the
     * instrument has accepted the request.
     */
    public void startGettingSSMDetails(String ssmID) throws RBRErrorException {
        try {
			instrument.startGettingSSMDetails(ssmID);
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Forwarded with no try block; completion is checked separately through
     * isSSMDiscoveryFinished.
     */
    public void startSSMDiscovery() {
        instrument.startSSMDiscovery();
    }

    /**
     * Each SSM setter from here down passes ssmID and the value to the instrument unchanged and
     * maps null-return, unknown-command and illegal-argument failures to RBRErrorException.
     */
    public void setSSMLoggerIDEnable(String ssmID, Boolean enable)
            throws RBRErrorException {
		try {
			instrument.setSSMLoggerIDEnable(ssmID, enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMMaxRetryCount(String ssmID, Integer retryCount)
            throws RBRErrorException {
		try {
			instrument.setSSMMaxRetryCount(ssmID, retryCount);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMMaxCharacters(String ssmID, Integer maxCharacters)
            throws RBRErrorException {
		try {
			instrument.setSSMMaxCharacters(ssmID, maxCharacters);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * The hex string goes through unparsed; any format error is reported by the instrument as an
     * illegal-argument failure and comes back as RBRErrorException.
     */
    public void setSSMSendCharHex(String ssmID, String hex)
            throws RBRErrorException {
		try {
			instrument.setSSMSendCharHex(ssmID, hex);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMSendCharEnable(String ssmID, Boolean enable)
            throws RBRErrorException {
		try {
			instrument.setSSMSendCharEnable(ssmID, enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMSendCharAndEnable(String ssmID, Boolean enable)
            throws RBRErrorException {
		try {
			instrument.setSSMSendCharAndEnable(ssmID, enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMCharTimeout(String ssmID, Double timeout)
            throws RBRErrorException {
		try {
			instrument.setSSMCharTimeout(ssmID, timeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMCharTimeoutEnable(String ssmID, Boolean enable)
            throws RBRErrorException {
		try {
			instrument.setSSMCharTimeoutEnable(ssmID, enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMEscapeCharHex(String ssmID, String hex)
            throws RBRErrorException {
		try {
			instrument.setSSMEscapeCharHex(ssmID, hex);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMEscapeCharCount(String ssmID, Integer count)
            throws RBRErrorException {
		try {
			instrument.setSSMEscapeCharCount(ssmID, count);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMRequestAckEnable(String ssmID, Boolean enable)
            throws RBRErrorException {
		try {
			instrument.setSSMRequestAckEnable(ssmID, enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMDisplayAckEnable(String ssmID, Boolean enable)
            throws RBRErrorException {
		try {
			instrument.setSSMDisplayAckEnable(ssmID, enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setSSMDisplayNAckEnable(String ssmID, Boolean enable)
            throws RBRErrorException {
		try {
			instrument.setSSMDisplayNAckEnable(ssmID, enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * The HEM setters take no ssmID; most translate only null-return and unknown-command failures,
     * and none checks the value before forwarding it.
     */
    public void setHEMPollEnable(Boolean enable) throws RBRErrorException {
		try {
			instrument.setHEMPollEnable(enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * The interval is forwarded as given; an out-of-range value comes back from the instrument as
     * an illegal-argument failure.
     */
    public void setHEMPollIntervalTime(Integer interval)
            throws RBRErrorException {
		try {
			instrument.setHEMPollIntervalTime(interval);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMMaxRetryCount(Integer retryCount)
            throws RBRErrorException {
		try {
			instrument.setHEMMaxRetryCount(retryCount);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMMaxCharacters(Integer maxCharacters)
            throws RBRErrorException {
		try {
			instrument.setHEMMaxCharacters(maxCharacters);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMSendCharHex(String hex) throws RBRErrorException {
		try {
			instrument.setHEMSendCharHex(hex);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMSendCharEnable(Boolean enable) throws RBRErrorException {
		try {
			instrument.setHEMSendCharEnable(enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMSendCharAndEnable(Boolean enable)
            throws RBRErrorException {
		try {
			instrument.setHEMSendCharAndEnable(enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMCharTimeout(Double timeout) throws RBRErrorException {
		try {
			instrument.setHEMCharTimeout(timeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMCharTimeoutEnable(Boolean enable) throws RBRErrorException {
		try {
			instrument.setHEMCharTimeoutEnable(enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMEscapeCharHex(String hex) throws RBRErrorException {
		try {
			instrument.setHEMEscapeCharHex(hex);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMEscapeCharCount(Integer count) throws RBRErrorException {
		try {
			instrument.setHEMEscapeCharCount(count);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMRequestAckEnable(Boolean enable) throws RBRErrorException {
		try {
			instrument.setHEMRequestAckEnable(enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMDisplayAckEnable(Boolean enable) throws RBRErrorException {
		try {
			instrument.setHEMDisplayAckEnable(enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Unlike its neighbours, this one declares the two instrument exceptions and lets them
     * propagate instead of converting them, so callers must handle those types directly.
     */
    public void setHEMDisplayNAckEnable(Boolean enable)
            throws InstrCommNullReturnException, InstrCommUnknownCommandException {
		instrument.setHEMDisplayNAckEnable(enable);
    }

    /**
     * Catches the whole InstrCommException family plus the serial library's
     * UnsupportedCommOperationException.
     */
    public void setHEMBaud(Integer baud) throws RBRErrorException {
		try {
			instrument.setHEMBaud(baud);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (UnsupportedCommOperationException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Reads the FSM clock, which instrumentFound seeded from the instrument and setTime keeps
     * updated; it needs fsm to be non-null.
     */
    public Date getTime() {
        return fsm.getFSMTime().toDate();
    }

    /**
     * The FSM clock is set before the instrument's. If the instrument write fails, the FSM keeps
     * the new time while the exception is rethrown, so the two clocks can then differ.
     */
    public void setTime(Date date) throws RBRErrorException {
        fsm.setFSMTime(date);
		try {
			instrument.setHEMClock(date);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Both group numbers are forwarded in the order given, with no check here.
     */
    public void setSSMGID(String ssmID, Integer groupID, Integer gid) throws RBRErrorException {
		try {
			instrument.setSSMGID(ssmID, groupID, gid);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public void setHEMHardwareFlowControlEnable(Boolean enable) throws RBRErrorException {
		try {
			instrument.setHEMHardwareFlowControlEnable(enable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * Polled after startSSMDiscovery; any InstrCommException becomes RBRErrorException.
     */
    public Boolean isSSMDiscoveryFinished() throws RBRErrorException {
		try {
			return instrument.isSSMDiscoveryFinished();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

	/**
	 * Latency is forwarded unchecked; the instrument's illegal-argument failure is translated like
	 * the others.
	 */
	public void setHEMPollLatency(Integer latency) throws RBRErrorException {
		try {
			instrument.setHEMPollLatency(latency);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}		
	}

    /**
     * Clears the instrument's OK-to-ping flag before polling starts. No method here sets it back
     * to true, so pinging stays off until a caller calls setFSMOKToPing(true).
     */
    public void startPolling() {
        setFSMOKToPing(false);
        instrument.startPolling();
    }

    public Boolean isPollingFinished() throws RBRErrorException {
		try {
			return instrument.isPollingFinished();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    /**
     * The polling results are an untyped Object array passed straight through from the instrument.
     */
    public Object[] getPollingResults() throws RBRErrorException {
		try {
			return instrument.getPollingResults();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

 
	/**
	 * Unboxes iskeptawake, which the constructor sets to true, so this never throws.
	 */
	public boolean isKeptAwake() {
		return iskeptawake;
	}

    /**
     * The HEM voltage read translates the whole InstrCommException family; the SSM variant below
     * lists three types instead.
     */
    public Double getHEMBatteryVoltage() throws RBRErrorException {
		try {
			return instrument.getHEMBatteryVoltage();
		}  catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

    public Double getSSMBatteryVoltage(String ssmID) throws RBRErrorException {
		try {
			return instrument.getSSMBatteryVoltage(ssmID);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
    }

	public Boolean isConnectedViaNetwork() {
		return instrument.isConnectedViaNetwork();
	}

	/**
	 * Does nothing; all bring-up work happens in instrumentFound.
	 */
	public void startup() throws InstrCommException {
		//Do nothing
	}


	public Boolean isInitialising() {
		return false;
	}

	/**
	 * The pinging flags live on the instrument; this class stores no copy of them.
	 */
	public boolean isPingingEnabled() {
		return instrument.isPingingEnabled();
	}

	public void setFSMOKToPing(boolean ok) {
		instrument.setFSMOKToPing(ok);
	}
	
	/**
	 * Runs inside each listener job. Keys map to Strings for serviceName, serialID, model and
	 * firmware, Booleans for isSupported, isSimulated and isInitialising, and a SleepStatus for
	 * instrumentSleepStatus. Every entry except the sleep status is logged at FATAL level.
	 */
	private HashMap<String, Object> createInstrumentMap() {

		
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		// The service name comes from live instrument calls, while serial and model below come
		// from the caches.
		map.put("serviceName", this.getServiceName());
		debugLogger.fatal("serviceName: " + map.get("serviceName"));
		
		map.put("serialID", this.getHEMSerialID());
		debugLogger.fatal("serialID: " + map.get("serialID"));
		
		map.put("model", this.getHEMModel());
		debugLogger.fatal("model: " + map.get("model"));
		
		// The cached Double is stored as text, so 1.5 becomes "1.5"; a null firmware version makes
		// toString throw, and that listener's job ends without notifying it.
		map.put("firmware", this.getHEMFirmwareVersion().toString());
		debugLogger.fatal("firmware: " + map.get("firmware"));
		
		map.put("isSupported", this.isSupported());
		// The value is cast back to Boolean and logged as "true" or "false".
		debugLogger.fatal("isSupported: " + (((Boolean) map.get("isSupported")) ? "true" : "false"));
		
		map.put("isSimulated", this.isSimulated());
		debugLogger.fatal("isSimulated: " + (((Boolean) map.get("isSimulated")) ? "true" : "false"));

		map.put("instrumentSleepStatus", this.getInstrumentSleepStatus());

		map.put("isInitialising", this.isInitialising());
		debugLogger.fatal("isInitialising: " + (((Boolean) map.get("isInitialising")) ? "true" : "false"));

		return map;
	
	}

}

package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.L2.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L2.events.ServerEvent;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Implementation of an RBRInstrument interface.
 */
public class L2ServerModel implements IRBRIntrumentDetection {
	private Logger debugLogger = Log4JLogger.getServerLogger();

	final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

	public IL2 instrument;

	public L2FSMModel fsm;

	private L2Description description;

	/**
	 * Tri-state flag. It is null after instrumentLost, and isInitialising() then works it out
	 * again from isSimulated and isSupported.
	 */
	private Boolean isInitialising;

	/**
	 * Set once by instrumentLost and never cleared in this class, so after the first teardown
	 * later communication failures do not start another one.
	 */
	private Boolean shutdown = false;

	private L2Power power;

	private SleepStatus sleepStatus = SleepStatus.AWAKE;

	/**
	 * Holds this object so that the anonymous Job classes can pass the server itself to listeners,
	 * since "this" inside a Job body means the Job.
	 */
	private final L2ServerModel server;

	/**
	 * Construct this instrument with a backing instrument interface.
	 *
	 * @param instr the instrument to back this instrument.
	 */
	public L2ServerModel(IL2 instr) {
		instrument = instr;
		isInitialising = true;
		server = this;
	}

	/**
	 * Whether the instrument is public, taken from the loaded description if there is one.
	 */
	public Boolean isPublic() {
		// Once a description is loaded it takes over from the backing instrument. The same rule
		// holds for the model, serial ID, firmware, developer and simulated getters below.
		if (description == null) {
			return instrument.isPublic();
		} else {
			return description.isPublic();
		}
	}

	/**
	 * Return the instrument model.
	 *
	 * @return The model description string for the backing instrument.
	 */
	public final String getModel() {
		if (description == null) {
			return instrument.getModel();
		} else {
			return description.getModel();
		}

	}

	/**
	 * Return the instrument serial ID.
	 *
	 * @return The instrument serial ID from the backing instrument.
	 */
	public final String getSerialID() {
		if (description == null) {
			return instrument.getSerialID();
		} else {
			return description.getSerialID();
		}
	}

	/**
	 * Return the firmware version.
	 *
	 * @return The instrument's firmware version.
	 */
	public final Double getFirmwareVersion() {
		if (description == null) {
			return instrument.getFirmwareVersion();
		} else {
			return description.getFirmwareVersion();
		}
	}

	/**
	 * indicates if the instrument's firmware is developer version.
	 *
	 * @return if the instrument's firmware is developer version.
	 */
	public final Boolean isDeveloperVersion() {
		if (description == null) {
			return instrument.isDeveloperVersion();
		} else {
			return description.isDeveloperVersion();
		}
	}

	/**
	 * Get the serial port this instrument is on.
	 * @return the serial port this instrument is on.
	 */
	public final String getPort() {
		return instrument.getPort();
	}

	/**
	 * Always advertises only on the local host.
	 */
	public Boolean advertiseOnlyOnLocalHost() {
		return true;
	}

	/**
	 * The DNS-SD service type of this instrument.
	 */
	public String getDNSSDResource() {
		return "_rbrlogger2._tcp";
	}

	/**
	 * Used to return the current sleep status of this specifc instrument.
	 */
	public SleepStatus getInstrumentSleepStatus() {
		return sleepStatus;
	}

	public String getName() {
		return "RBRInstrument";
	}

	/**
	 * The service name is the instrument's model and serial ID, separated by a space.
	 *
	 * @return The service name.
	 */
	public String getServiceName() {
		// String.valueOf turns a null model into "null", but the serial ID must not be null here.
		StringBuilder serviceName = new StringBuilder(String.valueOf(this.getModel()));
		serviceName.append(" ");
		serviceName.append(this.getSerialID().toString());
		return serviceName.toString();
	}

	/**
	 * returs true if the instrument is in process of initialising and initialising has not finised yet.
	 *
	 * @return if the instrument has finished initialising yet.
	 */
	public Boolean isInitialising() {
		// Only reached after instrumentLost has reset the flag. Simulated or unsupported
		// instruments have nothing to load, so they never count as initialising.
		if (isInitialising == null) {
			if (isSimulated() || !isSupported()) {
				isInitialising = false;
			} else {
				isInitialising = true;
			}
		}
		return isInitialising;
	}

	/**
	 * Retrieves the L2Description from the instruments
	 *
	 * @return The L2Description for the backing instrument.
	 */
	public L2Description getL2Description() {
		return instrument.getL2Description();
	}

	/**
	 *
	 * @return True if the instrument is simulated.
	 */
	public final Boolean isSimulated() {
		if (description == null) {
			if (instrument instanceof SimulatedL2) {
				return true;
			} else {
				return false;
			}
		} else {
			return description.isSimulated();
		}
	}

	/**
	 *
	 * @return True if the instrument is supported.
	 */
	public Boolean isSupported() {
		return instrument.isSupported();
	}

	/**
	 *
	 * @return True if the instrument is virgin.
	 */
	public Boolean isVirgin() {
		return instrument.isVirgin();
	}

	public void instrumentFound() throws InstrCommException {
		// The FSM must exist before startup runs, because startup writes the instrument time into
		// it.
		fsm = new L2FSMModel(this);
		fsm.start();
		if (!isSupported()) {
			isInitialising = false;
		}
		// Each listener is told on its own Job, so listeners are not notified in any set order.
		// The instrument map is built when each Job runs, not when it is scheduled.
		for (final IServerBroadcastEventListener listener : ServerEvent
				.getListenerManager().getListeners()) {
			/* broadcast the instrument changing status on a thread */
			Job job = new Job("Instrument Added") {
				protected IStatus run(IProgressMonitor monitor) {
					listener.instrumentAdded(server,
							createInstrumentMap());
					/* tell the job manager we are done */
					return Status.OK_STATUS;
				}
			};

			job.schedule();
		}

	}
	/**
	 * Cleanly shutdown the instrument, stopping all read/write operations.
	 */
	public void instrumentLost() {
		// Set first so that communication failures raised during the teardown below do not call
		// back into instrumentLost.
		shutdown = true;
		debugLogger.info("..Cleaning up server");
		for (final IServerBroadcastEventListener listener : ServerEvent
				.getListenerManager().getListeners()) {
			// Listeners are told synchronously, before the description is cleared, so the service
			// name they get matches the one that was advertised.
			listener.instrumentRemoved(this.getServiceName());
		}
		/* shutdown the FSM if its not already shutdown */
		if (fsm != null) {
			fsm.interrupt();
			fsm.shutdown();
			fsm = null;
		}

		/* shutdown the instrument */
		if (instrument != null) {
			// The description is still loaded at this point, so isSimulated reads it rather than
			// checking the instrument's class.
			if (!isSimulated()) {
				instrument.stopDownload();
				instrument.shutdown();
			}
		}
		// Clearing these makes the getters fall back to the backing instrument and makes
		// isInitialising work its value out again.
		description = null;
		isInitialising = null;
	}

	/**
	 * Ends initialising and tells the listeners, each on a job, whether it succeeded.
	 */
	private void initialisationFinished(final boolean success) {
		isInitialising = false;
		for (final IServerBroadcastEventListener listener : ServerEvent
				.getListenerManager().getListeners()) {
			/* broadcast the instrument changing status on a thread */
			Job job = new Job("Instrument inisialising finished") {
				protected IStatus run(IProgressMonitor monitor) {
					listener.instrumentFinishedInitialisation(L2ServerModel.this
							.getServiceName(), success);
					/* tell the job manager we are done */
					return Status.OK_STATUS;
				}
			};

			job.schedule();
		}
	}

	/**
	 * Loads the description, power model and time from the instrument and tells the
	 * listeners that initialising has finished.
	 */
	public void startup() throws InstrCommException {
		// An unsupported instrument finishes initialising at once and reports false to listeners.
		// No description, power model or FSM time is loaded for it.
		if (!isSupported()) {
			initialisationFinished(false);
			return;
		}
		try {
			// A copy is built from the instrument's map. A description that fails to parse is
			// logged and reported to listeners as a failed initialisation.
			description = new L2Description(instrument.getL2Description()
					.getMap());
		} catch (final InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
			initialisationFinished(false);
			return;
		}
		// The power model is only set here, so the battery estimates below depend on startup
		// having completed.
		power = new L2Power(description);
		final Date currentTime = instrument.getTime();
		fsm.setFSMTime(currentTime);
		debugLogger.debug("Instrument finished initialising");
		initialisationFinished(true);
	}

	public String getContainerKey() {
		return instrument.getContainerKey();
	}

	public L2State getState() throws InstrCommException {
		return instrument.getInstrumentState();
	}

	/**
	 * Get the instrument state from the instrument
	 *
	 * @return The current instrument state.
	 */
	public String getInstrumentState() throws RBRErrorException,
	RBRFatalException {
		try {
			return instrument.getInstrumentState().getLoggerString();
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (final InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRFatalException(e.getMessage());
		}
	}

	/**
	 * Get the current on instrument time.
	 *
	 * @return The RBRInstrument time.
	 */
	public Date getTime() throws RBRErrorException {
		// The FSM exists only between instrumentFound and instrumentLost.
		if (fsm == null) {
			throw new RBRErrorException("FSM object is null");
		}
		return fsm.getFSMTime().toDate();
	}

	/**
	 * Set the current instrument time.
	 *
	 * @param newTime The time to set the instrument to.
	 * @return False if the attempt to set the instruments real time clock fails.
	 */
	public Boolean setTime(Date newTime) throws RBRFatalException,RBRWarningException, RBRErrorException {
		instrumentWokenUp();
		try {
			Boolean timeChange = instrument.setTime(newTime);
			// The FSM clock only follows the new time when the instrument accepted it.
			if (timeChange) {
				fsm.setFSMTime(newTime);
			}
			return timeChange;
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			// A lost link tears the server down, unless teardown has already happened, before the
			// fatal error is rethrown.
			if(!shutdown)
				this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (RBRIllegalArgumentException e){
			debugLogger.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		}
	}

	public Boolean isStreaming() throws Exception {
		return false;
	}

	/**
	 * Marks the instrument as awake again if it was not awake.
	 */
	private void instrumentWokenUp() {
		if (!this.getInstrumentSleepStatus().equals(SleepStatus.AWAKE)) {
			this.setInstrumentSleepStatus(SleepStatus.AWAKE);
			debugLogger.warn("Instrument has been woken up again");
		}
	}

	/**
	 * Change the FSM instrument sleep status.
	 *
	 * @param sleepStatus
	 *            The status to set the instrument to.
	 */
	private void setInstrumentSleepStatus(SleepStatus sleepStatus) {
		this.sleepStatus = sleepStatus;
	}

	public Double getEstimatedBatteryUsagePercent(L2Description desc) {
		Long timeOnLong = 0L;
		Long timeOffLong = 0L;
		Double averageCurrent = 0D;
		Double energy = 0D;
		Integer burstingCount = null;
		Integer burstingInterval = null;
		Double streamingTotalMillis = 0D;

		Date startTime = desc.getLoggingStartTime();
		Date endTime = desc.getLoggingEndTime();
		Integer period = desc.getLoggingSamplingPeriod();
		L2SamplingMode samplingMode = desc.getSamplingMode();
		Boolean usbOn = desc.isUSBStreamingEnabled();
		Boolean rs232On = desc.isRS232StreamingEnabled();
		Integer baudRate = desc.getSerialConnectionSpeed();
		Integer numChannels = desc.getChannels().length;
		L2OutputFormat outputFormat = desc.getOutputFormat();
		/* Parameters if bursting is enabled */
		if (!samplingMode.equals(L2SamplingMode.CONTINUOUS)) {
			burstingCount = desc.getBurstingCount();
			burstingInterval = desc.getBurstingInterval();
		}
		/* Time I spend Streaming */
		if ((usbOn) || (rs232On)) {
			// Characters per line are the format overhead, plus 10 per channel, plus 2 per
			// separator between channels. Dividing the baud rate by 10 gives characters per
			// second. Example: overhead 20 with 3 channels gives 54 characters, and 54 / (9600 /
			// 10) * 1000 = 56.25 ms.
			streamingTotalMillis = 1000
					* ((outputFormat.getCharacterOverhead()
							+ (numChannels * 10) + ((numChannels - 1) * 2)) / (baudRate / 10.0));
		}
		// Both start and end time must be set. Bursting modes also need a non-zero bursting
		// interval.
		Long timeLoggingLong = endTime.getTime() - startTime.getTime();
		Long sampleCount;
		if (!samplingMode.equals(L2SamplingMode.CONTINUOUS)) {
			if (period < 1000) {
				// Averages current over one bursting interval: burstingCount samples at sample
				// plus streaming current, and sleep current for the rest of the interval.
				averageCurrent = (period * (power.getSampleCurrent() + power
						.getStreamingPower(usbOn, rs232On)) * burstingCount
						+ (burstingInterval - period * burstingCount)
						* power.getSleepCurrent())
						/ 1000.0;
			} else {
				averageCurrent = ((power.getSampleOnTime() * power.getSampleCurrent()
						+ (period - power.getSampleOnTime())
						* power.getSleepCurrent() + power.getStreamingPower(
								usbOn, rs232On)
								* streamingTotalMillis)
								* burstingCount
								+ (burstingInterval - period * burstingCount)
								* power.getSleepCurrent()) / 1000.0;
			}
			// Integer division, so a partial burst at the end of the logging window is not
			// counted.
			sampleCount = timeLoggingLong / burstingInterval;

		} else { /* Continuous Logging */

			if (period < 1000) {
				// Below one second the instrument is treated as never sleeping, and sampleCount
				// counts seconds rather than samples.
				averageCurrent = power.getSampleCurrent()
						+ power.getStreamingPower(usbOn, rs232On);
				sampleCount = timeLoggingLong / 1000L;
			} else {
				averageCurrent = (power.getSampleOnTime()
						* power.getSampleCurrent() + (period - power
								.getSampleOnTime()) * power.getSleepCurrent() + power
						.getStreamingPower(usbOn, rs232On)
						* streamingTotalMillis) / 1000.0;
				sampleCount = timeLoggingLong / period;
			}

		}
		/* Fraction of the nominal battery capacity used */
		Double batDurationHours = sampleCount * averageCurrent / 3600.0D / power.getNominalBatteryCapacity();
		return batDurationHours;
	}

	public Date maximizeLoggingEndTimeForBatteryUsage(L2Description desc) {
		Long timeOnLong = 0L;
		Long timeOffLong = 0L;
		Double averageCurrent = 0D;
		Long energy = 0L;
		Integer burstingCount = null;
		Integer burstingInterval = null;
		Double streamingTotalMillis = 0D;

		Date startTime = desc.getLoggingStartTime();
		Integer period = desc.getLoggingSamplingPeriod();
		L2SamplingMode samplingMode = desc.getSamplingMode();
		Boolean usbOn = desc.isUSBStreamingEnabled();
		Boolean rs232On = desc.isRS232StreamingEnabled();
		Integer baudRate = desc.getSerialConnectionSpeed();
		Integer numChannels = desc.getChannels().length;
		L2OutputFormat outputFormat = desc.getOutputFormat();
		/* Parameters if bursting is enabled */
		if (!samplingMode.equals(L2SamplingMode.CONTINUOUS)) {
			burstingCount = desc.getBurstingCount();
			burstingInterval = desc.getBurstingInterval();
		}
		// Nominal capacity scaled by 3600, the same scale used when dividing in
		// getEstimatedBatteryUsagePercent.
		Double energyAsH=power.getNominalBatteryCapacity()*3600D;
		/* Time I spend Streaming */
		if ((usbOn) || (rs232On)) {
			streamingTotalMillis = 1000
					* ((outputFormat.getCharacterOverhead()
							+ (numChannels * 10) + ((numChannels - 1) * 2)) / (baudRate / 10.0));
		}
		if (!samplingMode.equals(L2SamplingMode.CONTINUOUS)) {
			if (period < 1000) {
				averageCurrent = (period * (power.getSampleCurrent() + power
						.getStreamingPower(usbOn, rs232On)) * burstingCount
						+ (burstingInterval - period * burstingCount)
						* power.getSleepCurrent())
						/ 1000.0;
			} else {
				averageCurrent = ((power.getSampleOnTime() * power.getSampleCurrent()
						+ (period - power.getSampleOnTime()) * power.getSleepCurrent()
						+ power.getStreamingPower(usbOn, rs232On)* streamingTotalMillis)
						* burstingCount + (burstingInterval - period * burstingCount)
						* power.getSleepCurrent()) / 1000.0;
			}
			// Whole bursts the battery can supply, truncated. Multiplying by the interval gives
			// the logging duration in ms, so the returned end time is where the usage estimate
			// reaches about 1.0.
			Long bursts = (Double.valueOf(energyAsH/averageCurrent)).longValue();
			energy = bursts * (burstingInterval*1L);
		} else { /* Continuous Logging */


			if (period < 1000) {
				averageCurrent = power.getSampleCurrent() + power.getStreamingPower(usbOn, rs232On);

				// In sub-second continuous mode the unit of consumption is one second, as in the
				// usage estimate.
				Long bursts = (Double.valueOf(energyAsH/averageCurrent)).longValue();
				/* 1000 = milliseconds in a sample */
				energy = bursts * 1000L ;
			} else {
				averageCurrent = (power.getSampleOnTime()* power.getSampleCurrent()
						+ (period - power.getSampleOnTime()) * power.getSleepCurrent()
						+ power.getStreamingPower(usbOn, rs232On)* streamingTotalMillis) / 1000.0;

				Long bursts = (Double.valueOf(energyAsH/averageCurrent)).longValue();
				/* period = milliseconds in a sample */
				energy = bursts * (period*1L);
			}

		}
		return new Date(startTime.getTime()+ energy);
	}

	public Integer minimizeSamplingPeriodForBatteryUsage(L2Description desc) {
		Long timeOnLong = 0L;
		Long timeOffLong = 0L;
		Double averageCurrent = 0D;
		Double energy = 0D;
		Integer burstingCount = null;
		Integer burstingInterval = null;
		Double streamingTotalMillis = 0D;

		Date startTime = desc.getLoggingStartTime();
		Date endTime = desc.getLoggingEndTime();
		Integer limitPeriod = desc.getMinimumSamplingPeriod();
		Integer period = desc.getLoggingSamplingPeriod();
		L2SamplingMode samplingMode = desc.getSamplingMode();
		Boolean fastDaq = desc.hasFastContinuous();
		Boolean usbOn = desc.isUSBStreamingEnabled();
		Boolean rs232On = desc.isRS232StreamingEnabled();
		Integer baudRate = desc.getSerialConnectionSpeed();
		Integer numChannels = desc.getChannels().length;
		L2OutputFormat outputFormat = desc.getOutputFormat();
		/* Parameters if bursting is enabled */
		if (!samplingMode.equals(L2SamplingMode.CONTINUOUS)) {
			burstingCount = desc.getBurstingCount();
			burstingInterval = desc.getBurstingInterval();
		}
		Double energyAsH=power.getNominalBatteryCapacity()*3600D;
		Long durationSeconds = (endTime.getTime()-startTime.getTime())/1000;


		/* Time I spend Streaming */
		if ((usbOn) || (rs232On)) {
			streamingTotalMillis = 1000
					* ((outputFormat.getCharacterOverhead()
							+ (numChannels * 10) + ((numChannels - 1) * 2)) / (baudRate / 10.0));
		}
		/* The smallest period to start searching from */
		Integer initialValue = limitPeriod;
		if (!samplingMode.equals(L2SamplingMode.CONTINUOUS)) {
			if (period < 1000) {						// Sub-second
				for (SubSecondPeriod subPeriod : SubSecondPeriod.values()) {
					if (subPeriod.getPeriod().equals(period)) {
						// Burst length in ms plus one second. Example: a burst count of 8 at 4
						// samples per second gives 8 * 1000 / 4 + 1000 = 3000. When no
						// SubSecondPeriod matches, the start stays at the minimum sampling period.
						initialValue = (burstingCount*1000/ subPeriod.getSamplesPerSecond())
						+1000;
						break;
					}
				}
			} else {									// Over 1 Second
				// Example: a 2000 ms period with a burst count of 5 gives 2000 * 5 + 1000 = 11000.
				initialValue =	period*burstingCount + 1000;
			}

		} else { 										/* Continuous Mode */
			if (fastDaq) {						// FasDAQ
				initialValue =	167;
			} else {									// Single Samples.
				// Rounds up to a whole second. For example, 1500 becomes 2000, while 3000 stays
				// unchanged.
				if (initialValue % 1000 !=0)
					initialValue = (initialValue/1000*1000) +1000;
			}
		}

		/* search up to one day in milliseconds */
		while (initialValue < 86400000) {
			Double averageCurrent1;
			if (!samplingMode.equals(L2SamplingMode.CONTINUOUS)) {
				if (period < 1000) {
					averageCurrent1 = (period * (power.getSampleCurrent() + power
							.getStreamingPower(usbOn, rs232On))
							* burstingCount + (initialValue - period * burstingCount)
							* power.getSleepCurrent())
							/ 1000.0;
				} else {
					averageCurrent1 = ((power.getSampleOnTime() * power.getSampleCurrent()
							+ (period - power.getSampleOnTime())* power.getSleepCurrent()
							+ power.getStreamingPower(usbOn, rs232On)* streamingTotalMillis)
										*burstingCount + (initialValue - period * burstingCount)
							* power.getSleepCurrent() )/1000;
				}

			} else { /* Continuous Logging */

				// Here the candidate value, not the configured period, decides between the
				// always-on and the sleep-between-samples current.
				if (initialValue < 1000) {
					averageCurrent1 = power.getSampleCurrent()
					+ power.getStreamingPower(usbOn, rs232On);
				} else {
					averageCurrent1 = (power.getSampleOnTime()
							* power.getSampleCurrent() + (initialValue - power
									.getSampleOnTime()) * power.getSleepCurrent() + power
									.getStreamingPower(usbOn, rs232On)
									* streamingTotalMillis) / 1000.0;
				}
			}

			Long logCount;
			if ((fastDaq) && (initialValue < 1000)) {
				// A sub-second fast-DAQ candidate is counted once per second of logging.
				logCount=durationSeconds;
			} else {
				// Whole seconds per interval, truncated. For example, a 3500 ms candidate divides
				// the duration by 3.
				logCount=durationSeconds / (initialValue/1000);
			}

			if (logCount*averageCurrent1 <= energyAsH ) {
				break;
			}
			if ((fastDaq) && (initialValue < 1000)) {
				// After the single fast-DAQ candidate is rejected, the search continues at one
				// second.
				initialValue=1000;
			} else {
				initialValue+=1000;
			}
		}
		return initialValue;
	}

	/**
	 * Calculates how much memory an instrument will utalise based on its given configuration.
	 *
	 * @param desc
	 *            An L2Description object configured by calling the particular mutators as desired.
	 * @return Returns the fraction of the memory capacity utalised
	 */
	public final Double getEstimatedMemoryUsage(L2Description desc) {
		Integer bursts = 1;
		Long samplesPerBurst = 0L;

		Date startTime = desc.getLoggingStartTime();
		Date endTime = desc.getLoggingEndTime();
		Integer samplingPeriod;
		// For bursting modes the bursting interval is the step between bursts.
		if (!desc.getSamplingMode().equals(L2SamplingMode.CONTINUOUS)) {
			samplingPeriod = desc.getBurstingInterval();
		} else {
			samplingPeriod = desc.getLoggingSamplingPeriod();
		}

		// Only BURST and WAVE multiply by the burst count and add a header per burst.
		// samplesPerBurst holds the number of bursts, duration / interval.
		if ((desc.getSamplingMode().equals(L2SamplingMode.BURST))
				|| (desc.getSamplingMode().equals(L2SamplingMode.WAVE))) {
			bursts = desc.getBurstingCount();
			samplesPerBurst = (endTime.getTime() - startTime.getTime())
					/ samplingPeriod;
		}

		// Capacity and channel count come from the loaded description, not from desc, so a
		// description must already be loaded.
		Integer maxMemory = description.getMemoryCapacity();
		Long totalSamples = ((endTime.getTime() - startTime.getTime())
				/ samplingPeriod * bursts);
		// 4 bytes per channel per sample, plus 4 bytes per burst header. Example: one day at a
		// 60000 ms interval with a count of 10 and 3 channels gives 14400 * 4 * 3 + 1440 * 4 =
		// 178560 bytes, divided by capacity.
		Long channelsUseMemory = (totalSamples * 4 * description.getChannels().length);
		Long burstHeaderMemory = (samplesPerBurst * 4);
		Double memoryUsePercent = Long.valueOf(channelsUseMemory + burstHeaderMemory)
		.doubleValue()
		/ maxMemory;

		// A fraction of capacity, not a percentage.
		return memoryUsePercent;

	}

	/**
	 * Ask the instrument how much of its memory is used.
	 */
	public Integer getMemoryUsed() throws RBRFatalException, RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.getMemoryUsed();
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			if(!shutdown)
				this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	/**
	 * Get the most recent date and time that we communicated with the instrument.
	 *
	 * @return the last date and time we sent a command to the instrument.
	 */
	public final Date getLastSpokenTo() {
		return instrument.getLastSpokenTo();
	}

	/**
	 * Get the most recent date and time that we received communication from the instrument.
	 *
	 * @return the most date and time we received data from the instrument.
	 * @throws InstrCommException
	 */
	public final Date getLastHeardFrom() throws InstrCommException {
		return instrument.getLastHeardFrom();
			}

	/**
	 * Check with the instrument to see if logging is enabled on that instrument.
	 * @return true if a write operation and therefore logging is enabled in the instrument.
	 * @throws InstrCommException
	 */
	protected final Boolean getLoggingEnabledHW_internal() throws InstrCommException {
		instrumentWokenUp();
		try {
			return instrument.isLoggingEnabled();
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			if(!shutdown)
				this.instrumentLost();
			throw e;
		}
	}

	/**
	 * Toggle the enabled state of logging on the instrument.
	 */
	public void setLoggingEnabled(boolean enabled) throws RBRErrorException, RBRFatalException {
		instrumentWokenUp();
		try {
			instrument.setLoggingEnabled(enabled);
			// The FSM is updated only after the instrument accepted the change.
			fsm.setLoggingEnabled(enabled);
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			// On a lost link the FSM is marked as not logging before teardown.
			fsm.setLoggingEnabled(false);
			if(!shutdown)
				this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		}
	}

	/**
	 * Send an L2Description to the instrument to set the logger configuration.
	 *
	 * @param descr the L2Description to send to the instrument.
	 *
	 * @return true if the L2Description has been written.
	 */
	public Boolean writeDescriptionToLogger(L2Description descr) throws RBRFatalException, RBRWarningException, RBRErrorException{
		instrumentWokenUp();
		try {
			Boolean writeDescription = instrument.writeDescriptionToLogger(descr);
			if (writeDescription) {
				// A copy of the written description replaces the local one only on success, so the
				// getters report what the logger holds.
				this.description = new L2Description(descr.getMap());
			}
			return writeDescription;
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
			throw new RBRFatalException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			debugLogger.error(e.getMessage());
			throw new RBRFatalException(e.getMessage());
		}catch (InstrCommParameterException e) {
			debugLogger.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Get the serial connection for this instrument.
	 *
	 * @return The attached serial connection for this instrument.
	 */
	public Link getLink() {
		return instrument.getLink();
	}

	/**
	 * Get the logging end time of the most recently loaded logger description.
	 *
	 * @return The logging end time of the most recently loaded L2Description.
	 */
	Date getLoggingEndTime() {
		return description.getLoggingEndTime();
	}

	Date getLoggingStartTime() {
		return description.getLoggingStartTime();
	}

	Boolean isErasingMemory() {
		return instrument.isErasingMemory();
	}

	Integer getLoggingSamplingPeriod() {
		return description.getLoggingSamplingPeriod();
	}

	Boolean isUSBStreamingEnabled() {
		return description.isUSBStreamingEnabled();
	}
	Boolean isRS232StreamingEnabled() {
		return description.isRS232StreamingEnabled();
	}

	Boolean hasUSBStreaming() {
		return description.hasUSBStreaming();
	}
	Boolean hasRS232Streaming() {
		return description.hasRS232Streaming();
	}
	/**
	 * Returns a pojo representation indicating if logging is currently enabled.
	 *
	 * @return Returns true if the instrument is currently logging
	 */
	public final Boolean isLoggingEnabled(){
		// False before instrumentFound and after instrumentLost.
		if(fsm == null)
			return false;
		return fsm.isLoggingEnabled();
	}

	public void clearStreamingBuffer() {
		instrument.clearStreamingBuffer();
	}

	/**
	 * Ask the instrument what the current download progress is.
	 *
	 * @return the current download progress as a percentage [0.0..1.0]. <code>-1.0</code> indicates error.
	 */
	public final Double getDownloadProgress() throws RBRWarningException {
		instrumentWokenUp();
		try {
			return instrument.getDownloadProgress();
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			if(!shutdown)
				this.instrumentLost();
			throw new RBRWarningException(e.getMessage());
		}
	}

	/**
	 * Ask the instrument the number of seconds currently remaining in the download.
	 *
	 * @return the number of seconds remaining in the download process. -1 means the download has not started yet or an error occured.
	 */
	public final Integer getDownloadSecondsRemaining() throws RBRWarningException {
		instrumentWokenUp();
		try {
			// Unlike getDownloadProgress, a communication failure here does not tear the server
			// down.
			return instrument.getDownloadSecondsRemaining();
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		}
	}

	/**
	 * Start the transfer of data from the instrument.
	 * <p>This method will start a download and return without waiting.
	 *
	 * @param fullspeeddownload true to download at full speed where the transport allows a variable baud rate
	 * @param filePath the path of the dataset file the data are written to
	 * @param deploymentName the name of the deployment in that file
	 * @param comment the deployment's comment
	 */
	public final void startDownload(boolean fullspeeddownload, String filePath, String deploymentName, String comment) throws RBRErrorException, RBRFatalException{
		instrumentWokenUp();
		try {
			instrument.startDownload(fullspeeddownload, filePath, deploymentName, comment);
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			if(!shutdown)
				this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrMemoryEmptyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Start the transfer of data from the instrument and then upload it.
	 * <P>
	 * This method will start a download and return without waiting.
	 *
	 * @param fullspeeddownload true to download at full speed where the transport allows a variable baud rate
	 * @param filePath the path of the dataset file the data are written to
	 * @param deploymentName the name of the deployment in that file
	 * @param comment the deployment's comment
	 * @param bathName the name of the bath the upload is for
	 */
	public final void startDownloadWithUpload(boolean fullspeeddownload, String filePath, String deploymentName, String comment, String bathName) throws RBRErrorException, RBRFatalException{
		instrumentWokenUp();
		try {
			instrument.startDownloadWithUpload(fullspeeddownload, filePath, deploymentName, comment, bathName);
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			if(!shutdown)
				this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrMemoryEmptyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Stop a download progress if one is running.
	 */
	public final void stopDownload() {
		instrument.stopDownload();
	}



	/**
	 * Fetch the currently buffered streaming data since a given time from the streaming buffer.
	 *
	 * @param since the date to provide streaming data since (or null for all streaming data)
	 * @return a list of samples each of the form { string_time, channel1_value, channel2_value, ...}
	 */
	public final Object[] getStreamedData(Long since) {
		debugLogger.trace("getStreamedData");
		return getStreamedData(since,0);
	}

	/**
	 * Fetch the currently buffered streaming data since a given time from the main streaming buffer (source=0).
	 *
	 * @param since the date to provide streaming data since (or null for all streaming data)
	 * @param source the source of the data; only 0, the main streaming buffer, is handled.
	 * @return a list of samples each of the form { string_time, channel1_value, channel2_value, ...}
	 */
	private final Object[] getStreamedData(Long since, int source){
		FixedLengthFIFO buffer = null;
		// Only source 0 is handled. Any other value leaves buffer null.
		switch(source)
		{
		case 0:
			buffer = instrument.getStreamingBuffer();
			break;
		}
		int bufLength = buffer.size();
		debugLogger.trace("getStreamedData: Buffer length: " + bufLength);
		if(bufLength == 0)
		{
			return new Object[0];
		}
		else if(since == null)
		{
			debugLogger.trace("getStreamedData: returning ENTIRE buffer");
			instrumentWokenUp();
			// The whole buffer counts as activity and wakes the instrument. An empty buffer does
			// not.
			return buffer.toArray();
		}
		else
		{
			synchronized (buffer) {
				bufLength = buffer.size();
				Object[] retbuf = null;
				// from 3600 entries on, the newest sample is left out
				if (buffer.size() < 3600) {
					retbuf = new Object[buffer.size()];
				} else {
					retbuf = new Object[buffer.size() - 1];
				}
				for (int i = 0; i < retbuf.length; i++) {
					retbuf[i] = buffer.get(i);
				}

				boolean loop = true;
				// retbuf stores the Serial Readers data buffer (oldest -> newest)
				// indexOfLastData is the index of the first sample newer than since
				int indexOfLastData = -1;
				int i = 0;
				while (i < retbuf.length && loop) {
					// Element 0 of each sample is its time as a decimal string in ms. Only samples
					// strictly newer than since are returned.
					if (Long.parseLong((String) ((Object[]) retbuf[i])[0]) > since) {
						indexOfLastData = i;
						loop = false;
					}
					i++;
				}
				if (indexOfLastData == -1) {
					// the client has received up to date data
					debugLogger
					.info("getStreamedData: no new data - returning nothing");
					return new Object[0];
				} else {
					// send back data that has not yet been forwarded
					debugLogger
					.info("getStreamedData: returning date-limited buffer: "
							+ (bufLength - indexOfLastData)
							+ " entries");
					instrumentWokenUp();
					// The slice is taken from the live buffer, from the first newer sample up to
					// the length read under the lock.
					return buffer.subList(indexOfLastData, bufLength)
					.toArray(
							new Object[bufLength - indexOfLastData]);
				}
			}
		}
	}

	/**
	 * Get the number of channels that this instrument has.
	 */
	public Integer getNumberOfChannels() {
		return instrument.getNumberOfInstrumentChannels();
	}

	/**
	 * Get the instrument to sample all channels and return the result.
	 *
	 * @return the sample request result.
	 */
	public final Object[] sampleAllChannels() throws RBRWarningException, RBRFatalException, RBRErrorException {
		try {
			instrumentWokenUp();
			return instrument.sampleAllChannels();
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			if(!shutdown)
				this.instrumentLost();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrNotCalibratedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Get the memory header length of the instrument.
	 *
	 * @return the memory header length.
	 */
	public Integer getMemoryHeaderLength() {
		return instrument.getMemoryHeaderLength();
	}

	/**
	 * Get the factory description [calibration information] for this instrument.
	 *
	 * @return the L2FactoryDescription of the instrument.
	 */
	public L2FactoryDescription getL2FactoryDescription() {
		return instrument.getL2FactoryDescription();
	}

	public Boolean writeFactoryDescriptionToLogger(
			L2FactoryDescription factoryDescription) throws RBRFatalException, RBRWarningException, RBRErrorException {
		Boolean writeDescription = false;
		try {
			writeDescription = instrument.writeFactoryDescriptionToLogger(factoryDescription);
			return writeDescription;
		} catch (RBRIllegalArgumentException e) {
			debugLogger.error(e.getMessage());
			throw new RBRFatalException(e.getMessage());
		}catch (InstrCommParameterException e) {
			debugLogger.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void createNewServerClientChannel() {
		debugLogger.info("Stopping old serverClient channel and creating a new one.");
		// Teardown only runs here, and only if the server is not already shut down.
		if(!shutdown)
			this.instrumentLost();
	}

	public Boolean setCalibrationCoefficients(ICalibration[] calibration)
	throws RBRErrorException {
		try {
			return instrument
			.setCalibrationCoefficients(calibration);
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	public Boolean setParosFECalibrationCoefficients(
			L2ParosDescription parosDesc) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		try {
			return instrument
			.setParosFECalibrationCoefficients(parosDesc);
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	public Boolean setParosFEConfiguration(L2ParosFactoryDescription parosDesc)
	throws RBRFatalException, RBRWarningException, RBRErrorException {
		try {
			return instrument.setParosFEConfiguration(parosDesc);
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	public L2ParosDescription getL2ParosDescription() {
		return instrument.getL2ParosDescription();
	}

	public L2ParosFactoryDescription getL2ParosFactoryDescription() {
		return instrument.getL2ParosFactoryDescription();
	}

	public Object[] getHistoricalCalibration(Integer i)
	throws RBRErrorException {
		ICalibration calibration;
		try {
			calibration = instrument.getHistoricalCalibration(i);
		} catch (InstrCommException e) {
			debugLogger.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
		// Layout is [time, name, channel index, coefficients...]. Four coefficients give an array
		// of length 7. The calibration must be an AbstractL2Calibration.
		Object[] boxedCal = new Object[3 +calibration.getCoefficients().length];
		boxedCal[0]=((AbstractL2Calibration)calibration).getCalibrationTime().toDateTime().toGregorianCalendar().getTime();
		boxedCal[1]=((AbstractL2Calibration)calibration).getName();
		boxedCal[2]=((AbstractL2Calibration)calibration).getChannelIndex();
		Double[] coefficients = calibration.getCoefficients();
		for (int ci=0; ci<coefficients.length; ci++) {
			boxedCal[ci+3]=coefficients[ci];
		}
		return boxedCal;
	}

	private HashMap<String, Object> createInstrumentMap() {
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("serviceName", getServiceName());
		hashmap.put("serialID", getSerialID());
		hashmap.put("model", getModel());
		hashmap.put("firmware", getFirmwareVersion());
		hashmap.put("isDeveloperVersion", isDeveloperVersion());
		hashmap.put("isSupported", isSupported());
		hashmap.put("isSimulated", isSimulated());
		hashmap.put("instrumentSleepStatus", getInstrumentSleepStatus());
		// Calls isInitialising(), which may work the flag out again if it was cleared.
		hashmap.put("isInitialising", isInitialising());
		return hashmap;
	}



	public Double getUpdatedPowerValue(LoggerCommands.Key key) throws InstrCapabilityUnsupportedException, InstrCommException {
		return instrument.getUpdatedPowerValue(key);
	}

	public boolean isDownloading() {
		return instrument.isDownloading();
	}

	public boolean wasDownloadCanceled() {
		return instrument.wasDownloadCanceled();
	}

	public String getErrorMessage() {
		return instrument.getErrorMessage();
	}

}

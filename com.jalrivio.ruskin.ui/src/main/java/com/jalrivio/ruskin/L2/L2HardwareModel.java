/*
 * Client-side wrapper around an L2 instrument that sends commands through an L2Proxy built from
 * the server model and caches values that are costly to fetch. Identity fields come from the
 * initial map given to the constructor. The description, state, memory use and virgin flag are
 * loaded from the proxy on first use and refreshed only under set conditions. Reading the firmware
 * version also compares it with the value kept in the preference store; on a change it records the
 * new value, logs it and starts a thread that reports it remotely. Calibration and configuration
 * writes force a reload of the cached description.
 */
package com.jalrivio.ruskin.L2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosDescription;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.database.L2SalesforceManager;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands;

import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.joda.time.LocalDateTime;

public class L2HardwareModel {
	/**
	 * The plugin preference store is shared by all instances and keeps the last known firmware for
	 * each serial under the key serial + "FW".
	 */
	private static final IPreferenceStore dataStore = Activator.getDefault()
			.getPreferenceStore();
	private Logger debugLogger = Log4JLogger.getClientLogger();
	private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();
	protected L2Proxy proxy = null;
	/**
	 * Raw map of identity values; the getters below read the keys model, serialID,
	 * isDeveloperVersion, firmware, isSimulated and isSupported from it once and then cache the
	 * result.
	 */
	protected HashMap initialMap;

	// Cached so it is not retrieved every time
	protected L2Description description;
	protected L2ParosDescription parosDescription;
	protected String model;
	protected String serialID;
	protected Double firmware;
	protected Boolean isLocal;
	protected Boolean isDeveloperVersion;
	protected Boolean isSimulated;
	protected Boolean isSupported;
	protected Boolean isVirgin;
	/**
	 * Set by setLoggingEnabled so that the next getMemoryUsed call queries the proxy even when the
	 * instrument is not logging.
	 */
	protected Boolean wasEnabled = false;
	protected L2State currentState;
	protected Integer memoryUsed;
	/**
	 * Becomes true only inside getFirmwareVersion, when the stored firmware differs from the
	 * current one; nothing here resets it.
	 */
	protected Boolean wasFirmwareUpdated = false;
	/**
	 * Formats firmware with exactly three decimals, so 1.05 becomes "1.050"; the constructor
	 * applies the pattern.
	 */
	DecimalFormat threeDec = (DecimalFormat) NumberFormat
			.getInstance(Locale.ENGLISH);

	public L2HardwareModel(L2ServerModel proxy, HashMap initialMap)
			throws MalformedURLException {
		this.proxy = new L2Proxy(proxy);
		this.initialMap = initialMap;
		threeDec.applyLocalizedPattern("0.000");
		

	}

	public L2Proxy getProxy() {
		return proxy;
	}

	/*
	 * Do not check state. Load the description if it is not cached yet.
	 */
	public L2Description getDescription() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// A null cache is the only trigger for a fetch; once loaded, the same object is returned
		// until forceDescriptionReload or a successful writeDescriptionToLogger replaces it.
		if (description == null) {
			description = proxy.getL2Description();
		} 
		return description;
	}
	
	/*
	 * Do not check state. Force a reload of the description from the logger.  
	 */
	public L2Description forceDescriptionReload() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// Unlike getDescription, this always fetches, and it also overwrites the cached model and
		// serial ID with the logger's values in place of those from the initial map.
		description = proxy.getL2Description();
		model = description.getModel();
		serialID = description.getSerialID();
		return description;

	}

	public String getContainerKey() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return proxy.getContainerKey();
	}

	public String getModel() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		if (model == null) {
			model = (String) initialMap.get("model");
		}
		return model;
	}

	public String getSerialID() throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		if (serialID == null) {
			serialID = (String) initialMap.get("serialID");
		}
		return serialID;
	}

	public Boolean isDeveloperVersion() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		if (isDeveloperVersion == null) {
			isDeveloperVersion = (Boolean) initialMap.get("isDeveloperVersion");
		}
		return isDeveloperVersion;

	}

	public Double getFirmwareVersion() throws RBRFatalException,
			RBRWarningException, RBRErrorException {

		// The preference check below runs only on the first call per instance, because firmware is
		// cached after that.
		if (firmware == null) {
			firmware = (Double) initialMap.get("firmware");

			// Persist the firmware into the Eclipse Preferences so that a
			// firmware change can be detected
			String key = getSerialID() + "FW";
			// The store's default value is compared with its stored value, and the numeric
			// comparison runs only when the two differ.
			String oldFirmware = dataStore.getDefaultString(key);
			String loggedString = dataStore.getString(key);
			if (oldFirmware != null && !oldFirmware.equals(loggedString)) {

				// Stored strings may use X in place of the decimal point, so every non-digit
				// becomes a dot before parsing; "1X050" and "1.050" both parse to 1.05.
				Double oldNum = Double.parseDouble(loggedString.replaceAll("[^\\d]", "."));

				if (!firmware.equals(oldNum)) {
					wasFirmwareUpdated = true;
					// Developer firmware is stored with X in place of the point, so 1.05 is
					// written as "1X050" rather than "1.050"; the same string goes to the update
					// thread and to the log.
					dataStore.setValue(key,  (isDeveloperVersion() ? threeDec.format(firmware).replace(".","X") : threeDec
							.format(firmware)));
					// Integer.parseInt needs a numeric serial ID; a non-numeric one throws
					// NumberFormatException here, after the new value has already been stored.
					new SalesforceUpdateThread((isDeveloperVersion() ? threeDec.format(firmware).replace(".","X") : threeDec
							.format(firmware)), Integer.parseInt(getSerialID())).start(); 
					logLoggerInformation(loggedString, (isDeveloperVersion() ? threeDec.format(firmware).replace(".","X") : threeDec
							.format(firmware)));

				}

			} else {
				// Stores the raw double, without the three-decimal formatting or the X
				// substitution used above.
				dataStore.setValue(key, firmware.doubleValue());
			}

		}

		return firmware;
	}

	public void setIsLocal(Boolean isLocal) {
		this.isLocal = isLocal;
	}

	public Boolean getIsLocal() {
		return isLocal;
	}

	public String getPort() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		return proxy.getPort();
	}

	public Boolean isSimulated() {
		if (isSimulated == null) {
			isSimulated = (Boolean) initialMap.get("isSimulated");
		}
		return isSimulated;
	}

	public Boolean isSupported() {
		if (isSupported == null) {
			isSupported = (Boolean) initialMap.get("isSupported");
		}
		return isSupported;
	}

	public void setIsSupported(Boolean isSupported) {
		this.isSupported = isSupported;
	}

	public Boolean isVirgin() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		if (isVirgin == null) {
			isVirgin = proxy.isVirgin();
		}
		return isVirgin;
	}

	public void setIsVirgin(Boolean isVirgin) {
		this.isVirgin = isVirgin;
	}

	public L2State getInstrumentState() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		if (currentState == null) {

			// The first call always asks the proxy; later calls may return the cached state.
			currentState = L2State.StringToState(proxy.getInstrumentState());
		} else {
			// A cached state is refreshed only when it could have changed: pending past the
			// description's start time, logging past its end time, or erasing. Other states stay
			// cached until setLoggingEnabled clears them. This path reads the cached description,
			// so one must have been loaded first.
			LocalDateTime now = new LocalDateTime();
			// Only query again when the cached state may have changed
			if (currentState.equals(L2State.PENDING)
					&& now.toDateTime().getMillis() > description
							.getLoggingStartTime().getTime()
					|| (currentState.equals(L2State.LOGGING) && now
							.toDateTime().getMillis() > description
							.getLoggingEndTime().getTime())
					|| currentState.equals(L2State.ERASING)) {
				currentState = L2State.StringToState(proxy.getInstrumentState());
			}
		}
		return currentState;
	}

	public LocalDateTime getTime() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return proxy.getTime();
	}

	public Double getEstimatedBatteryUsagePercent(L2Description description)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The proxy gives a fraction, which is scaled here to a percent; 0.25 becomes 25.0.
		return 100 * proxy.getEstimatedBatteryUsagePercent(description);
	}

	public Double getEstimatedMemoryUsage(L2Description description)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Uses the same fraction-to-percent scaling as the battery estimate.
		return 100 * proxy.getEstimatedMemoryUsage(description);
	}

	public Date maximizeLoggingEndTimeForBatteryUsage(L2Description description)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.maximizeLoggingEndTimeForBatteryUsage(description);
	}

	public Integer minimizeSamplingPeriodForBatteryUsage(
			L2Description description) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return proxy.minimizeSamplingPeriodForBatteryUsage(description);
	}

	public Integer getMemoryUsed() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// Memory is read again when it was never loaded, while the instrument is logging, or once
		// after logging was toggled.
		if (memoryUsed == null
				|| getInstrumentState().equals(L2State.LOGGING) || wasEnabled) {
			memoryUsed = proxy.getMemoryUsed();
			// wasEnabled stays set while logging continues and is cleared by the first call that
			// sees any other state, so one extra read follows a stop.
			if (!getInstrumentState().equals(L2State.LOGGING)) {
				wasEnabled = false;
			}
		}
		return memoryUsed;
	}

	public void setTime(LocalDateTime now) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		proxy.setTime(now);
	}

	public Boolean writeDescriptionToLogger(L2Description description)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		try {
			// A successful write makes the passed description the cached one, without reading it
			// back from the logger.
			if (proxy.writeDescriptionToLogger(description)) {
				this.description = description;
				return true;
			} else {
				// getDescription fetches only when nothing is cached, so here it returns any
				// existing cache unchanged; each of the three exception types is rethrown after
				// the same call.
				getDescription();  // Reload the cached version of the description
				return false;
			}
		} catch (RBRFatalException e) {
			getDescription(); // Reload the cached version of the description
			throw e;
		} catch (RBRErrorException e) {
			getDescription(); // Reload the cached version of the description
			throw e;
		} catch (RBRWarningException e) {
			getDescription(); // Reload the cached version of the description
			throw e;
		}

	}

	public void setLoggingEnabled(Boolean enabled) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// The state is cleared both before and after the proxy call, so the next
		// getInstrumentState queries the instrument even if another thread cached a state during
		// the call. If the proxy throws, the state stays null and wasEnabled is not set.
		currentState = null;
		proxy.setLoggingEnabled(enabled);
		currentState = null;
		wasEnabled = true;
	}

	public Boolean isLoggingEnabled() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return proxy.isLoggingEnabled();

	}

	public Object[] getStreamedData(long fromTimestamp) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return proxy.getStreamedData(fromTimestamp);
	}

	public void clearStreamingBuffer() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		proxy.clearStreamingBuffer();
	}

	public Double getDownloadProgress() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// Progress is scaled from a fraction to a percent.
		return proxy.getDownloadProgress() * 100;
	}

	public Integer getDownloadTimeRemaining() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return proxy.getDownloadSecondsRemaining();
	}

	public void startDownload(Boolean fullspeeddownload, String filePath,
			String deploymentName, String comment) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		proxy.startDownload(fullspeeddownload, filePath, deploymentName, comment);
	}

	public void startDownloadWithUpload(Boolean fullspeeddownload, String filePath,
			String deploymentName, String comment, String bathName)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.startDownloadWithUpload(fullspeeddownload, filePath, deploymentName, comment,
				bathName);
	}

	public boolean isDownloading() {
		return proxy.isDownloading();
	}

	public void stopDownload() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		proxy.stopDownload();
	}

	public Object[] sampleAllChannels() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return proxy.sampleAllChannels();
	}

	public Boolean setCalibrationCoefficients(ICalibration[] calibrations)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		Boolean result = proxy.setCalibrationCoefficients(calibrations);
		// A calibration write changes the logger's description, so the description is fetched
		// again at once; the two Paros writes below do the same.
		forceDescriptionReload();
		return result;
	}

	public Boolean setParosFECalibrationCoefficients(
			L2ParosDescription parosDescription) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		Boolean result = proxy.setParosFECalibrationCoefficients(parosDescription);
		forceDescriptionReload(); 
		return result;
	}

	public Boolean setParosFEConfiguration(L2ParosFactoryDescription l2ParosFactoryDescription) throws RBRFatalException, RBRWarningException,
	RBRErrorException {
		Boolean result = proxy.setParosFEConfiguration(l2ParosFactoryDescription);
		forceDescriptionReload();
		return result;
	}

	public L2ParosDescription getParosDescription() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// Always fetched, then cached for getParosSerialNumber, which needs this call to have run
		// first.
		parosDescription = proxy.getL2ParosDescription();
		return parosDescription;
	}

	public String getParosSerialNumber() {
		return parosDescription.getSerialID();
	}

	public Object[] getHistoricalCalibration(Integer index)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.getHistoricalCalibration(index);
	}

	public Integer getNumberOfHistoricalCalibrations() {
		// Reads the cached description; like isAveragingEnabled and getOutputFormat, it needs
		// getDescription or a reload to have run first.
		return description.getNumberOfHistoricalCalibrations();
	}

	public Double getUpdatedPowerValue(LoggerCommands.Key key)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.getUpdatedPowerValue(key);
	}

	public void shutdownProxy() {
		proxy.shutdown();
	}

	/**
	 * Holds the instrument logger's monitor so these lines stay together, apart from other blocks
	 * that lock the same object; exceptions go to the debug log only.
	 */
	protected void logLoggerInformation(String oldFirmware, String newFirmware){
		synchronized (instrumentLogger) {
			try {
				instrumentLogger
						.info("^^^^^^^^^^^^^^^^  UPDATED INSTRUMENT FIRMWARE  ^^^^^^^^^^^^^^^^^^");

				// Ruskin Version
				instrumentLogger.info("RUSKIN:" + "\r\n" + "     " + "VERSION: "
						+ Activator.getDefault().getVersion());

				// Connected Model id information
				instrumentLogger.info("LOGGER:" + "\r\n" + "     " + "MODEL : "
						+ this.getModel() + "\r\n" + "     " + "SERIAL: "
						+ this.getSerialID() + "\r\n" + "     "
						+ "OLDFW : " + oldFirmware + "\r\n" + "     "
						+ "NEWFW : " + newFirmware);

				instrumentLogger
						.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^"
								+ "\r\n");

			} catch (Exception e) {
				debugLogger.error(e.getMessage());
			}
		}
	}
	public boolean isAveragingEnabled() {
		return description.getSamplingMode().equals(L2SamplingMode.AVERAGE);
	}
	public boolean wasDownloadCanceled() {
		return proxy.wasDownloadCanceled();
	}
	
	/**
	 * Sends the new firmware string for a serial through L2SalesforceManager on its own thread, so
	 * the caller of getFirmwareVersion does not wait; a SalesForceException is only logged.
	 */
	private class SalesforceUpdateThread extends Thread  {
		
		private String firmware;
		private Integer serial;
		SalesforceUpdateThread(String firmware, Integer serial){
			this.firmware= firmware;
			this.serial = serial;
		}
		
		@Override
		public void run() {
			try {
				L2SalesforceManager l2SalesforceManager = new L2SalesforceManager();
				l2SalesforceManager.updateInstrumentFirmware(firmware, serial);
			} catch (SalesForceException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	public boolean wasFirmwareUpdated() {
		try {
			// Called for its side effect: the first call runs the preference comparison that can
			// set the flag, and later calls return the cached firmware without checking again.
			getFirmwareVersion();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		return wasFirmwareUpdated;
	}

	public String getErrorMessage() {
		return proxy.getErrorMessage();
	}

	public L2OutputFormat getOutputFormat() {
		return description.getOutputFormat();
	}

}

package com.jalrivio.ruskin.core.microsalinometer;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.core.InstrumentWarning;
import com.jalrivio.ruskin.core.InstrumentWarningListener;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.InstrumentWarningHandler;
import com.jalrivio.ruskin.core.logger.L1Proxy;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ClientMSModel implements IPropertyChangeListener,
		InstrumentWarningListener {

	IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	private Logger debugLogger = Log4JLogger.getClientLogger();
	private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();
	public InstrumentWarningHandler iwh;
	private MSHWModel hwModel;
	private MSUIModel uiModel;
	private Boolean areModelsInitialised = false;
	
	private ClientLoggerModel clmModel;

	private final String valueFormat7 = "%.7f";
	private final String valueFormat5 = "%.5f";
	private final String valueFormat4 = "%.4f";

	// Logger model
	private Double salinity;
	private Double temperature;
	private Double std;
	private Double conductivitySample;
	private Double conductivityStandard;
	private Double rawConductivitySample;
	private Double rawConductivityStandard;
	private Integer averagingTime;
	private Integer initializationProgress = 0;
	private Boolean isRestarting = false;
	private Boolean isMS310PumpSoftwareControled = true;
	private String pumpStateString = "";
	private Boolean isPumpSocketServerOpen = false;
	private Boolean isManualFillRunning = false;
	private Boolean isManualFlushRunning = false;
	private Boolean isTimedFillRunning = false;
	private Boolean isTimedFlushRunning = false;
	private Boolean isCalibrationControllingPumps = false;
	private MS310PumpControlThread ms310PumpControlThread;
	private MS310PumpControlSocketListenerThread ms310PumpControlSocketListenerThread;
	private MS310TelnetSampleSendThread ms310SampleSendSocketThread;
	private ServerSocket ms310PumpControlSocket;
	
	// Save to file model
	private String filePath = null;
	private Boolean fileStoreStarted = false;
	private String comment = "";
	private AutomaticSampleStoreThread autoSampleStorThread;
	
	// Standardisation model
	private Boolean startedStandardisation = false;
	private Boolean singlePoint = null;
	private Integer instructionIndex = 0;


	/**
	 * Constructor storing model logger and hardware models.
	 * 
	 * @param clmModel
	 * @param proxy
	 * @throws RBRInstrumentException
	 */
	public ClientMSModel(ClientLoggerModel clmModel, L1Proxy proxy)
			throws RBRInstrumentException {
		this.clmModel = clmModel;
		this.hwModel = new MSHWModel(proxy);
		this.uiModel = new MSUIModel(hwModel.getDescription());
		this.areModelsInitialised = true;
		
		startup();
	}
	
	/**
	 * Method used to identify if logger models (hardware and UI) for the MS 
	 * were successfully instantiated or not.
	 * 
	 * @return
	 */
	public Boolean areModelsInitialised() {
		return this.areModelsInitialised;
	}


	/**
	 * Called from the constructor to initialise the microsalinometer. Start
	 * instrument logging ASAP, then open a port to allow for pump
	 * controlling if connection allows, ending with opening a socket that
	 * streams the sample data.
	 * 
	 * @throws RBRInstrumentException
	 */
	public void startup() throws RBRInstrumentException {
		debugLogger.info("This is an MicroSalinometer so we should start it logging ASAP!!");
		startMS310Logging();

		/* If this is a network connection then a port (by default 5000 plus
		 * the serial number) is opened that allows for pump control via the socket. */
		if (clmModel.isConnectedViaNetwork()) {
			// Open a pump control socket
			Integer port = this.store.getInt(clmModel.getSerialID()	+ "INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL");
			if (port == 0) {
				port = 5000 + Integer.parseInt(clmModel.getSerialID().substring(3));
				this.store.setValue(clmModel.getSerialID() + "INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL", port);
			}
			enableSoftwarePumpControl(this.store.getBoolean(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL"));
			openPumpSocketServer(port);
		}

		// Opening Server socket for Conductivity stream
		Integer streamPort = this.store.getInt(clmModel.getSerialID() + "OUTGOING_SOCKET_DATA_STREAM");
		if (streamPort == 0) {
			streamPort = 2000 + Integer.parseInt(clmModel.getSerialID().substring(3));
		}
		this.store.setValue(clmModel.getSerialID() + "OUTGOING_SOCKET_DATA_STREAM", streamPort);
		clmModel.openDataStreamSocket(streamPort);
		// A separate thread keeps sending the samples to the data stream socket.
		if (clmModel.isDataSocketOpen()) {
			try {
				this.ms310SampleSendSocketThread = new MS310TelnetSampleSendThread(this.clmModel);
				this.ms310SampleSendSocketThread.start();
			} catch (IOException e) {
				this.debugLogger.error(e.getMessage());
			}
		}

	}
	
	/**
	 * Method to set the initialisation percentage field that determines
	 * the progress of the status bar
	 * 
	 * @param value
	 */
	public void setInitializationProgress(Integer value) {
		this.initializationProgress = value;
	}
	
	/**
	 * Method to get the initialisation percentage field that determines
	 * the progress of the status bar
	 * 
	 * @return
	 */
	public Integer getInitializationProgress() {
		return this.initializationProgress;
	}
	
	
	/**
	 * Set method for the salinity value that is determined from the 
	 * microsalinometer calculations found in the data samples stream.
	 * 
	 * @param value
	 */
	public void setSalinityValue(Double value) {
		this.salinity = value;
	}
	/**
	 * Method to get the salinity value that is determined from the 
	 * microsalinometer calculations found in the data samples stream.
	 * 
	 * @return
	 */
	public Double getSalinityValue() {
		return this.salinity;
	}
	
	/**
	 * Set method for the temperature value found in the data samples stream
	 * 
	 * @param value
	 */
	public void setTemperatureValue(Double value) {
		this.temperature = value;
	}
	/**
	 * Method to get the temperature value found in the data samples stream
	 * 
	 * @return
	 */
	public Double getTemperatureValue() {
		return this.temperature;
	}
	
	/**
	 * Set method for the standard deviation of salinity, a calculated value found 
	 * in the data samples update.
	 * 
	 * @param value
	 */
	public void setStandardDeviationOfSalinity(Double value) {
		this.std = value;
	}
	
	/**
	 * Method to get the standard deviation of salinity, a calculated value found 
	 * in the data samples update.
	 * 
	 * @return
	 */
	public Double getStandardDeviationOfSalinity() {
		return this.std;
	}
	
	/**
	 * Set method for the conductivity of the sample cell
	 * 
	 * @param value
	 */
	public void setSampleConductivity(Double value) {
		this.conductivitySample = value;
	}
	
	/**
	 * Method to get the conductivity of the sample cell
	 * 
	 * @return
	 */
	public Double getSampleConductivity() {
		return this.conductivitySample;
	}
	
	/**
	 *  Set method for the raw conductivity of the sample cell, found in the 
	 *  data samples update, before temperature has been taken into account
	 * 
	 * @param value
	 */
	public void setRawSampleConductivity(Double value) {
		this.rawConductivitySample = value;
	}
	
	/**
	 * Method to get the raw conductivity of the sample cell, found in the 
	 * data samples update, before temperature has been taken into account
	 * 
	 * @return
	 */
	public Double getRawSampleConductivity() {
		return this.rawConductivitySample;
	}
	
	/**
	 * Set method for the conductivity of the standard cell
	 * 
	 * @param value
	 */
	public void setStandardConductivity(Double value) {
		this.conductivityStandard = value;
	}
	
	/**
	 * Method to get the conductivity of the standard cell
	 * 
	 * @return
	 */
	public Double getStandardConductivity() {
		return this.conductivityStandard;
	}
	
	/**
	 * Set method for the raw conductivity of the standard cell, found in the 
	 * data samples update, before temperature has been taken into account.
	 * 
	 * @param value
	 */
	public void setRawStandardConductivity(Double value) {
		this.rawConductivityStandard = value;
	}
	
	/**
	 * Method to get the raw conductivity of the standard cell, found in the 
	 * data samples update, before temperature has been taken into account.
	 * 
	 * @return
	 */
	public Double getRawStandardConductivity() {
		return this.rawConductivityStandard;
	}
	
	/**
	 * Set method for the K15 value held in the UI model.
	 * 
	 * @param value
	 */
	public void setK15Value(Double value) {
		this.uiModel.setK15Value(value);
	}
	
	/**
	 * Method to get the K15 value held in the UI model.
	 * 
	 * @return
	 */
	public Double getK15Value() {
		return this.uiModel.getK15Value();
	}

	
	/**
	 * The main method of the class used to determine the conductivity ratio by correcting for 
	 * ambient temperature.
	 * 
	 * @param valueSCond
	 * @param valueCondSC
	 * @param valueTemp
	 * @return
	 */
	public Double computeCondRatio(Double valueSCond, Double valueCondSC, Double valueTemp) {
		if (valueSCond != null && valueCondSC != null && valueTemp != null) {
			return ((((valueSCond / valueCondSC) - (this.uiModel
					.getTempZeroDriftConstant() * (valueTemp - this.uiModel.getReferenceTemperature()))) / 
					(1 + (this.uiModel.getTempSlopeDriftConstant() * (valueTemp - this.uiModel.getReferenceTemperature())))));
		}
		return null;
	}
	
	/**
	 * The main method of the class used to determine the conductivity ratio by correcting for 
	 * ambient temperature.
	 * 
	 * @return
	 */
	public Double computeCondRatio() {
		return computeCondRatio(getSampleConductivity(), getStandardConductivity(), getTemperatureValue());
	}
	
	public void setAveragingTime(Integer value) {
		this.averagingTime = value;
	}

	public Integer getAveragingTime() {
		return this.averagingTime;
	}
	
	public Double getCurrentVStandard0() {
		return this.hwModel.getStandardEmpty();
	}
	
	public Double getCurrentVStandard1() {
		return this.hwModel.getStandardFull();
	}
	
	public Double getCurrentVSample0() {
		return this.hwModel.getSampleEmpty();
	}
	
	public Double getCurrentVSample1() {
		return this.hwModel.getSampleFull();
	}
	
	public void setNewKvalue (double value) {
		this.uiModel.setK15Value(value) ;
	}
	
	public Double getNewKValue () {
		return this.uiModel.getK15Value();
	}
	
	public void setNewVStandard0 (double value) {
		this.uiModel.setStandardEmpty(value) ;
	}
	
	public Double getNewVStandard0 () {
		return this.uiModel.getStandardEmpty();
	}
	
	public void setNewVStandard1 (double value) {
		this.uiModel.setStandardFull(value) ;
	}
	
	public Double getNewVStandard1 () {
		return this.uiModel.getStandardFull();
	}
	
	public void setNewVSample0 (double value) {
		this.uiModel.setSampleEmpty(value) ;
	}
	
	public Double getNewVSample0 () {
		return this.uiModel.getSampleEmpty();
	}
	
	public void setNewVSample1 (double value) {
		this.uiModel.setSampleFull(value) ;
	}
	
	public Double getNewVSample1 () {
		return this.uiModel.getSampleFull();
	}
	
	public Double getAlpha () {
		return this.hwModel.getAlpha();
	}
	
	public void setAlpha (Double value) {
		this.uiModel.setAlpha(value) ;
	}
	
	public Double getNewAlpha () {
		return this.uiModel.getAlpha();
	}
	
	public String getBottleNumber () {
		return this.hwModel.getBottle();
	}
	
	public void setNewBottleNumber (String value) {
		this.uiModel.setBottle(value) ;
	}
	
	public String getNewBottleNumber () {
		return this.uiModel.getBottle();
	}
	
	public Double getTemperatureSlopeDriftCoefficient () {
		return this.hwModel.getTempSlopeDriftConstant();
	}
	
	public void setNewTemperatureSlopeDriftCoefficient (double value) {
		this.uiModel.setTempSlopeDriftConstant(value) ;
	}
	
	public Double getNewTemperatureSlopeDriftCoefficient () {
		return this.uiModel.getTempSlopeDriftConstant();
	}
	
	public Double getTemperatureZeroDriftCoefficient () {
		return this.hwModel.getTempZeroDriftConstant();
	}
	
	public void setNewTemperatureZeroDriftCoefficient (double value) {
		this.uiModel.setTempZeroDriftConstant(value) ;
	}
	
	public Double getNewTemperatureZeroDriftCoefficient () {
		return this.uiModel.getTempZeroDriftConstant();
	}
	
	public Double getReferenceTemperature () {
		return this.hwModel.getReferenceTemperature();
	}
	
	public void setNewReferenceTemperature (double value) {
		this.uiModel.setReferenceTemperature(value) ;
	}
	
	public Double getNewReferenceTemperature () {
		return this.uiModel.getReferenceTemperature();
	}
	
	public Boolean isRestarting () {
		return this.isRestarting;
	}

	/**
	 * Putting logger in correct mode for MicroSalinometer: logging is stopped,
	 * reconfigured for streaming and then restarted.
	 */
	public void startMS310Logging() {
		try {
			RBRInstrumentState state = clmModel.getInstrumentState();
			while ((state != RBRInstrumentState.STATE_LOGGING_STOPPED_STOP_COMMAND &&
					state != RBRInstrumentState.STATE_NOT_ENABLED) || 
					clmModel.isLoggingEnabled()) {
				clmModel.setLoggingEnabled(false);
				Thread.sleep(1000);
				state = clmModel.getInstrumentState();
			}
			setIsStandardisationStarted(false);
			setInstructionIndex(0);
			LocalDateTime now = new LocalDateTime();
			clmModel.setTime(now);
			clmModel.setLoggingStartTime(now);
			clmModel.setLoggingEndTime(now.plusYears(1));
			clmModel.setStreamingEnabled(true);
			clmModel.setInhibitDataStorageEnabled(true);
			clmModel.setEngineeringUnitsOutputEnabled(false);
			clmModel.set6HzProfilingEnabled(true);
			clmModel.setLoggingSamplingPeriod(new Duration(1000));
			if (uiModel.isDirty()) {
				hwModel.setCondCorrCoefficients(uiModel.getConductivityCorrectionCoefficients());
				clmModel.setCalibrationCoefficients(uiModel.getCalibrationCoefficients());
				hwModel.setCalibrationCoefficients(uiModel.getCalibrationCoefficients());
				hwModel.forceDescriptionReload();
				uiModel.setHwDescription(hwModel.getDescription());
			}
			clmModel.writeLoggerConfiguration();

			logLoggerInformation();
			clmModel.setLoggingEnabled(true);
			this.initializationProgress = 0;
			this.isRestarting = true;
			new RestartMS310Thread().start();
		} catch (RBRInstrumentException e) {
			this.debugLogger.error(e.getMessage());
		} catch (InterruptedException e) {
			this.debugLogger.error(e.getMessage());
		}
	}
	
	/**
	 * Method to start the process of auto saving data and take note of the individual
	 * user chosen intervals
	 * 
	 * @param path
	 */
	public void startSampleStore(String path) {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("YYYY/MM/dd HH:mm:ss");
		this.filePath = path;
		this.fileStoreStarted = true;
		try {
			FileWriter fstream = new FileWriter(path, false);
			BufferedWriter out = new BufferedWriter(fstream);

			String data = "";
			data += ("RBR " + clmModel.getModel() + "  " + clmModel.getFirmwareVersion() + " "
					+ clmModel.getSerialID() + "\r\n\r\n");
			data += this.comment + "\r\n\r\n";
			LocalDateTime now = new LocalDateTime();
			data += ("File opened at: " + now.toString(fmt) + "\r\n\r\n");

			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			this.fileStoreStarted = false;
			this.filePath = null;
			return;
		}
		
		writeFileHeader(path);

		this.autoSampleStorThread = new AutomaticSampleStoreThread();
		this.autoSampleStorThread.start();
	}
	
	private void writeFileHeader(String path) {
		try {
			if (path != null) {
				FileWriter fstream = new FileWriter(path, true);
				BufferedWriter out = new BufferedWriter(fstream);

				String data = "";
				data += ("Standard Seawater Batch=" + getBottleNumber() + ", K15=" + getK15Value() + "\r\n");
				data += ("Vstandard(0) " + String.format(Locale.ENGLISH, valueFormat7, getCurrentVStandard0()) + "\r\n");
				data += ("Vsample(0)   " + String.format(Locale.ENGLISH, valueFormat7, getCurrentVSample0())  + "\r\n");
				data += ("Vstandard(1) " + String.format(Locale.ENGLISH, valueFormat7, getCurrentVStandard1()) + "\r\n");
				data += ("Vsample(1)   " + String.format(Locale.ENGLISH, valueFormat7, getCurrentVSample1()) + "\r\n");
				data += ("Alpha        " + String.format(Locale.ENGLISH, valueFormat7, getAlpha()) + "\r\n\r\n");
				
				data += ("Date & Time        Temp       Ratio Rt   Salinity  standard   ave\r\n");
				data += ("YYYYmmdd hhmmss    degrees_C             PSS-78   deviation  secs\r\n");
				out.write(data);
				out.close();
			}
		} catch (IOException e) {
			this.debugLogger.error(e.getMessage());
		}
	}
	
	/**
	 * Stops the auto saving of data and interrupts the auto store
	 * thread so it ends.
	 */
	public void stopSampleStore() {
		this.fileStoreStarted = false;
		this.filePath = null;
		if (this.autoSampleStorThread != null) {
			this.autoSampleStorThread.interrupt();
		}
	}
	
	/**
	 * Method to identify if the auto store of data feature is already in use.
	 * 
	 * @return
	 */
	public Boolean isFileStoreStarted() {
		return this.fileStoreStarted;
	}
	
	/**
	 * Method to return the string representation of the path to file that
	 * samples are being auto saved to
	 * 
	 * @return
	 */
	public String getFilePath() {
		return this.filePath;
	}
	
	/**
	 * Method to store a user generated comment in the log file 
	 * 
	 * @param value
	 */
	public void setComment(String value) {
		this.comment = value;
	}
	
	/**
	 * Method to store a user generated comment in the log file
	 * 
	 * @return
	 */
	public String getComment() {
		return this.comment;
	}
	
	/**
	 * Method to manually store the current sample from the incoming
	 * data stream, without waiting for interval.
	 */
	public void storeSampleNow() {
		if (this.filePath != null) {
			FileWriter fstream;
			try {
				fstream = new FileWriter(filePath, true);
				BufferedWriter out = new BufferedWriter(fstream);
				String[] sample = this.getSampleString();
				if (sample != null) {
					String data = "";
					for (int i = 0; i < sample.length; i++) {
						data += (sample[i] + "    ");
					}

					data += "\r\n";
					out.write(data);
				}
				out.close();
			} catch (IOException e) {
				this.debugLogger.error(e.getMessage());
			}
		}
	}
	
	// Generates the formated file string
	private String[] getSampleString() {
		DateTimeFormatter fmt2 = DateTimeFormat.forPattern("YYYYMMdd HHmmss");
		Double temperature = getTemperatureValue();
		Double salinity = getSalinityValue();
		Double std = getStandardDeviationOfSalinity();
		String date[] = new String[6];
		date[0] = new LocalDateTime().toString(fmt2);
		if (temperature != null && salinity != null && std != null) {
			if (!temperature.isNaN()) {
				date[1] = String.format(Locale.ENGLISH, valueFormat4, temperature);
			} else {
				return null;
			}
			Double ratio = computeCondRatio();
			if (!ratio.isNaN()) {
				date[2] = String.format(Locale.ENGLISH, valueFormat5, ratio);
			} else {
				return null;
			}
			if (!salinity.isNaN()) {
				date[3] = String.format(Locale.ENGLISH, valueFormat4, salinity);
			} else {
				return null;
			}
			if (!std.isNaN()) {
				date[4] = String.format(Locale.ENGLISH, valueFormat5, std);
			} else {
				return null;
			}
			Integer ave = getAveragingTime();
			if (ave != null) {
				date[5] = ave.toString();
			} else {
				return null;
			}
		} else {
			return null;
		}
		return date;
	}
	
	/**
	 * Method to store the current user comment in the open file, with
	 * a timestamp.
	 */
	public void storeCommentNow() {
		DateTimeFormatter fmt2 = DateTimeFormat.forPattern("YYYYMMdd HHmmss");
		if (this.filePath != null) {
			FileWriter fstream;
			String data = "";
			try {
				fstream = new FileWriter(filePath, true);
				BufferedWriter out = new BufferedWriter(fstream);
				data += "\r\n";
				LocalDateTime now = new LocalDateTime();
				data += now.toString(fmt2) + " ";
				data += this.comment + "\r\n\r\n";
				out.write(data);
				out.close();
			} catch (IOException e) {
				this.debugLogger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Method to store the current internal calibration coefficients to a open text file
	 * while the client sits in a file store state.
	 */
	public void storeNewMS310Calibration() {
		DateTimeFormatter fmt2 = DateTimeFormat.forPattern("YYYYMMdd HHmmss");
		if (this.filePath != null) {
			FileWriter fstream;
			try {
				fstream = new FileWriter(filePath, true);
				BufferedWriter out = new BufferedWriter(fstream);

				String data = "";
				data += "\r\n\r\n";
				LocalDateTime now = new LocalDateTime();
				data += ("New Standardisation at: " + now.toString(fmt2) + "\r\n");
				data += ("Standard Seawater Batch=" + getBottleNumber() + ", K15=" + getK15Value() + "\r\n");
				data += ("Vstandard(0) " + String.format(Locale.ENGLISH, valueFormat7, getCurrentVStandard0()) + "\r\n");
				data += ("Vsample(0)   " + String.format(Locale.ENGLISH, valueFormat7, getCurrentVSample0()) + "\r\n");
				data += ("Vstandard(1) " + String.format(Locale.ENGLISH, valueFormat7, getCurrentVStandard1()) + "\r\n");
				data += ("Vsample(1)   " + String.format(Locale.ENGLISH, valueFormat7, getCurrentVSample1()) + "\r\n");
				data += ("Alpha        " + String.format(Locale.ENGLISH, valueFormat7, getAlpha()) + "\r\n\r\n");
				data += ("Date & Time        Temp       Ratio Rt   Salinity  standard   ave\r\n");
				data += ("YYYYmmdd hhmmss    degrees_C             PSS-78   deviation  secs\r\n");
				out.write(data);
				out.close();
			} catch (IOException e) {
				this.debugLogger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Method to set the boolean value that indicates whether the pump 
	 * socket port has been opened and listening over the network
	 * connection.
	 * 
	 * @param value
	 */
	public void setisPumpSocketServerOpen(Boolean value) {
		this.isPumpSocketServerOpen = value;
	}
	
	/**
	 * Method to get the boolean value that indicates whether the pump 
	 * socket port has been opened and listening over the network
	 * connection.
	 * 
	 * @return
	 */
	public Boolean isPumpSocketServerOpen() {
		return this.isPumpSocketServerOpen;
	}
	
	/**
	 * Method to open socket server and have it listen over the network
	 * connection.
	 * 
	 * @param port
	 */
	public void openPumpSocketServer(Integer port) {
		closePumpSocketServer();
		try {
			this.ms310PumpControlSocket = new ServerSocket(port);
			this.ms310PumpControlSocket.setSoTimeout(1000);
			setisPumpSocketServerOpen(true);
		} catch (IOException e) {
			this.debugLogger.error(e.getMessage());
			setisPumpSocketServerOpen(false);
			return;
		}

		this.ms310PumpControlSocketListenerThread = new MS310PumpControlSocketListenerThread(this);
		this.ms310PumpControlSocketListenerThread.start();
	}
	
	/**
	 * Method to close socket server and no longer have it listen over the network
	 * connection.
	 */
	public void closePumpSocketServer() {
		setisPumpSocketServerOpen(false);
		if (this.ms310PumpControlSocketListenerThread != null) {
			this.ms310PumpControlSocketListenerThread.close();
			this.ms310PumpControlSocketListenerThread = null;
		}
		if (this.ms310PumpControlSocket != null && !this.ms310PumpControlSocket.isClosed()) {
			try {
				this.ms310PumpControlSocket.close();
			} catch (IOException e) {
				this.debugLogger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Method used to control the main boolean value that indicates
	 * whether or not software pump control can be used. 
	 * 
	 * @param isOn
	 */
	public void enableSoftwarePumpControl(boolean isOn) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		hwModel.enableSoftwarePumpControl(isOn);
		if (this.ms310PumpControlSocketListenerThread != null) {
			if (isOn) {
				this.ms310PumpControlSocketListenerThread.notifyCommandLineUser("Software control enabled");
			} else {
				this.ms310PumpControlSocketListenerThread.notifyCommandLineUser("Software control disabled");
			}
		}
	}

	/**
	 * Method to get the boolean value indicating that a pump 
	 * fill action is currently in progress. 
	 * 
	 * @return
	 */
	public Boolean isManualFillRunning() {
		return this.isManualFillRunning;
	}

	/**
	 * Method to get the boolean value indicating that a pump 
	 * flush action is currently in progress. 
	 * 
	 * @return
	 */
	public Boolean isManualFlushRunning() {
		return this.isManualFlushRunning;
	}

	/**
	 * Method to get the boolean value indicating that a timed pump 
	 * fill action is currently in progress. 
	 * 
	 * @return
	 */
	public Boolean isTimedFillRunning() {
		return this.isTimedFillRunning;
	}
	
	/**
	 * Method to get the boolean value indicating that a timed pump 
	 * flush action is currently in progress. 
	 * 
	 * @return
	 */
	public Boolean isTimedFlushRunning() {
		return this.isTimedFlushRunning;
	}

	/**
	 * Method to get the boolean value indicating that the calibration
	 * is controlling the pumps. 
	 * 
	 * @return
	 */
	public Boolean isCalibrationControllingPumps() {
		return this.isCalibrationControllingPumps;
	}
	
	/**
	 * Method used to notify when the calibration chambers are to be
	 * controlled by the user.
	 */
	public void setCalibrationControllingPumps() {
		this.isCalibrationControllingPumps = true;
	}
	
	/**
	 * Method to start the pump sequence, specified by the choosing
	 * between sample chamber or standard, and if it is to be filled.
	 * 
	 * @param isStandard
	 */
	public void startFillingChamber(boolean isStandard) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		this.isManualFillRunning = true;
		fillChamber(isStandard);
		if (this.ms310PumpControlSocketListenerThread != null) {
			String message;
			if (isStandard) {
				message = "Filling standard cell";
			} else {
				message = "Filling sample cell";
			}
			this.ms310PumpControlSocketListenerThread.notifyCommandLineUser(message);
		}
	}

	/**
	 * Method to start the pump sequence, specified by the choosing
	 * between sample chamber or standard, and if it is to be flushed.
	 * 
	 * @param isStandard
	 */
	public void startFlushingChamber(boolean isStandard) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		this.isManualFlushRunning = true;
		hwModel.flushChamber(isStandard);
		if (this.ms310PumpControlSocketListenerThread != null) {
			String message;
			if (isStandard) {
				message = "Flushing standard cell";
			} else {
				message = "Flushing sample cell";
			}
			this.ms310PumpControlSocketListenerThread.notifyCommandLineUser(message);
		}
	}

	/**
	 * Fills the specified chamber, used by both the manual controls and the
	 * fill, flush and cycle CLI commands.
	 * 
	 * @param isStandard
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	private void fillChamber(boolean isStandard) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		hwModel.fillChamber(isStandard);
	}

	/**
	 * Flushes the specified chamber, used by both the manual controls and the
	 * fill, flush and cycle CLI commands.
	 * 
	 * @param isStandard
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	private void flushChamber(boolean isStandard) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		hwModel.flushChamber(isStandard);
	}
	
	/**
	 * Opens the MicroSalinometers internal valve that either enables a 
	 * standard chamber feed or sample chamber feed.
	 * 
	 * @param isStandard
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	public void enableMS310StandardSampleValve(boolean isStandard) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.hwModel.enableMS310StandardSampleValve(isStandard);
	}
	
	/**
	 * Stops the pumps, interrupting any running pump thread.
	 * 
	 * @param quiet
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	public void stopPump(Boolean quiet) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		if (this.ms310PumpControlThread != null && this.ms310PumpControlThread.isAlive()) {
			this.ms310PumpControlThread.interrupt();
		}

		this.isManualFillRunning = false;
		this.isManualFlushRunning = false;
		this.isCalibrationControllingPumps = false;
		this.hwModel.stopPump();
		if (this.ms310PumpControlSocketListenerThread != null && !quiet) {
			this.ms310PumpControlSocketListenerThread.notifyCommandLineUser("Pump stopped");
		}
	}
	
	private void stopPumpTemporarily() throws RBRFatalException,
	RBRWarningException, RBRErrorException {
		hwModel.stopPump();
	}
	
	public Boolean isMS310PumpSoftwareControled() {
		return this.isMS310PumpSoftwareControled;
	}
	
	public String getPumpStateString() {
		return this.pumpStateString;
	}

	/**
	 * Starts the pump thread that fills or flushes a cell for a given time
	 * 
	 * @param standard
	 * @param fill
	 * @param time
	 */
	public void startPump(Boolean standard, Boolean fill, Integer time) {
		if (this.ms310PumpControlThread != null && this.ms310PumpControlThread.isAlive()) {
			this.ms310PumpControlThread.interrupt();
		}
		this.ms310PumpControlThread = new MS310PumpControlThread(standard, fill, time);
		this.ms310PumpControlThread.start();
	}
	
	/**
	 * Starts the pump thread that runs flush/fill cycles.
	 * 
	 * @param standard
	 * @param fillTime
	 * @param flushTime
	 * @param cycleNumber
	 * @param enableInterval
	 * @param interval
	 */
	public void startPumpCycle(Boolean standard, Integer fillTime, Integer flushTime, Integer cycleNumber, Boolean enableInterval, Long interval) {
		if (this.ms310PumpControlThread != null && this.ms310PumpControlThread.isAlive()) {
			this.ms310PumpControlThread.interrupt();
		}
		this.ms310PumpControlThread = new MS310PumpControlThread(standard, fillTime, flushTime, cycleNumber, enableInterval, interval);
		this.ms310PumpControlThread.start();
	}

	/**
	 * Method to get the boolean value indicating that a pump is 
	 * currently filling or flushing.
	 * 
	 * @return
	 */
	public Boolean isPumpRunning() {
		if ((this.ms310PumpControlThread != null && this.ms310PumpControlThread.isAlive())
				|| this.isManualFillRunning
				|| this.isManualFlushRunning) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method providing the calibration coefficients held in the UI model.
	 * 
	 * @return
	 */
	public ICalibration[] getCalibrationCoefficients() {
		return this.uiModel.getCalibrationCoefficients();
	}
	
	/**
	 * Method providing the calibration coefficients held by the
	 * microsalinometer hardware model.
	 * 
	 */
	public ICalibration[] getHWCalibrationCoefficients() {
		return this.hwModel.getCalibrationCoefficients();
	}
	
	public ICalibration[] setCalibrationCoefficients(ICalibration[] cal) {
		return this.uiModel.getCalibrationCoefficients();
	}
	
	/**
	 * Method providing the conductivity correction coefficients held
	 * in the UI model.
	 * 
	 * @return
	 */
	public Double[] getCondCorrCoefficients() {
		return this.uiModel.getConductivityCorrectionCoefficients();
	}

	
	/**
	 * Method providing the conductivity correction coefficients held by
	 * the microsalinometer hardware model.
	 * 
	 */
	public Double[] getHWCondCorrCoefficients() {
		return this.hwModel.getConductivityCorrectionCoefficients();
	}
		
	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse
	 * .jface.util.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		this.debugLogger.warn("CLM being alerted : NOW WHAT?? viewUpdate");

	}
	
	/**
	 * Logs detailed information about the instrument configuration when
	 * logging is started.
	 * 
	 * @throws RBRFatalException
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	private void logLoggerInformation() throws RBRFatalException,
			RBRErrorException, RBRWarningException {

		instrumentLogger
				.info("^^^^^^^^^^^^^^^^  STARTING MicroSalinometer   ^^^^^^^^^^^^^^^^^^");

		final String version = String.format("%2.02f",
				clmModel.getFirmwareVersion());
		instrumentLogger.info("MODEL: " + clmModel.getModel()
				+ "  SERIAL NUMBER: " + clmModel.getSerialID()
				+ "  FIRMWARE VERSION: " + version);
		instrumentLogger.info("LOGGER TIME: " + clmModel.getTime());
		instrumentLogger.info("BATCH NUMBER: " + this.uiModel.getBottle());
		instrumentLogger.info("K15: " + this.uiModel.getK15Value());
		instrumentLogger.info("ALPHA: " + this.uiModel.getAlpha());
		instrumentLogger.info("STANDARD EMPTY: " + this.uiModel.getStandardEmpty());
		instrumentLogger.info("SAMPLE EMPTY: " + this.uiModel.getSampleEmpty());
		instrumentLogger.info("STANDARD FULL: " + this.uiModel.getStandardFull());
		instrumentLogger.info("SAMPLE FULL: " + this.uiModel.getSampleFull());
		instrumentLogger.info("REF TEMP: " + this.uiModel.getReferenceTemperature());
		instrumentLogger.info("SLOPE DRIFT CONST: " + this.uiModel.getTempSlopeDriftConstant());
		instrumentLogger.info("ZERO DRIFT CONST: " + this.uiModel.getTempZeroDriftConstant());

		instrumentLogger.info("CURRENT CONNECTION SPEED: "
				+ this.clmModel.getConnectionSpeed()
				+ "  FACTORY DEFAULT CONNECTION SPEED: "
				+ this.clmModel.getFactoryDefaultConnectionSpeed());

		instrumentLogger.info("HAS AVERAGING: " + this.clmModel.hasAveraging());

		MeasuredChannel[] channels = clmModel.getInstrumentChannels();
		final int numChannels = channels.length;
		if (numChannels > 0) {
			String chans = "  ";
			for (int i = 0; i < numChannels; i++) {
				IChannelType chan = channels[i].getType();
				chans += chan.getCalibrationName() + "  ";
			}
			instrumentLogger.info("TOTAL CHANNELS: " + numChannels + chans);
		}
		instrumentLogger.info("IS CALIBRATED: " + clmModel.isCalibrated());
		if (clmModel.isCalibrated()) {
			final ICalibration[] calibrations = clmModel
					.getCalibrationCoefficients();
			for (int i = 0; i < calibrations.length; i++) {
				instrumentLogger.info("CHANNEL " + (i + 1) + "   "	+ calibrations[i]);
			}
		}

		instrumentLogger.info("HAS ENGINEERING UNIT OUTPUT: "
				+ clmModel.hasEngineeringUnitsOutput() + "  IS ENABLED: "
				+ clmModel.isEngineeringUnitsOutputEnabled());

		String line = "HAS SAMPLING LED: false";
		if (clmModel.hasSamplingLED()) {
			line = "HAS SAMPLING LED: true  IS ENABLED: "
					+ clmModel.isSamplingLEDEnabled();
		}
		instrumentLogger.info(line);

		String stream = "HAS STREAMING: false";
		if (clmModel.hasStreaming()) {
			stream = "HAS STREAMING: true  IS ENABLED: "
					+ clmModel.isStreamingEnabled();
		}
		instrumentLogger.info(stream);

		String s6Hz = "HAS 6HZ PROFILING: false";
		if (clmModel.has6HzProfiling()) {
			s6Hz = "HAS 6HZ PROFILING: true  IS ENABLED: "
					+ clmModel.is6HzProfilingEnabled();
		}
		instrumentLogger.info(s6Hz);

		if (clmModel.isLoggingEnabled()) {
			instrumentLogger.info("      START TIME OF LOGGING: "
					+ clmModel.getLoggingStartTime());
			instrumentLogger.info("      END TIME OF LOGGING: "
					+ clmModel.getLoggingEndTime());
			instrumentLogger.info("      SAMPLING PERIOD: "
					+ clmModel.getLoggingSamplingPeriod());
		}
		instrumentLogger
				.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");
	}
	
	@Override
	public void instrumentWarning(InstrumentWarning iw) {
	}
	
	public void shutdown() {
		closePumpSocketServer();
		if (this.ms310SampleSendSocketThread != null) {
			this.ms310SampleSendSocketThread.close();
		}
		this.fileStoreStarted = false;
	}
	
	public Boolean isDirty() {
		return this.uiModel.isDirty();
	}
	
	public boolean isMS315() {
		return clmModel.getModel().contains("315");
	}
	
	public Boolean isStandarisationStarted() {
		return this.startedStandardisation;
	}
	
	public void setIsStandardisationStarted(Boolean value) {
		this.startedStandardisation = value;
	}
	
	public Boolean isSinglePointStandardisation() {
		return this.singlePoint;
	}
	
	public void setIsSinglePointStandardisation(Boolean value) {
		this.singlePoint = value;
	}
	
	public Integer getInstructionIndex() {
		return this.instructionIndex;
	}
	
	public void setInstructionIndex(Integer value) {
		this.instructionIndex = value;
	}
	
	public void setTemperatureCoefficients(ICalibration cal) {
		this.uiModel.setTemperatureCoefficients(cal);
	}
		
	/**
	 * Thread that writes out the current data to a file according to the users selection.
	 */
	class AutomaticSampleStoreThread extends Thread {

		private static final String DATE_FORMAT = "YYYYMMdd HHmmss";

		DateTimeFormatter fmt = DateTimeFormat.forPattern(DATE_FORMAT);

		public AutomaticSampleStoreThread() {
		}

		@Override
		public void run() {
			while (fileStoreStarted) {
				if (store.getBoolean("MS310_SAMPLE_STORE_AUTO") && !isRestarting) {
					storeSampleNow();
					debugLogger.info("Auto Sample should be stored now:");
				}
				try {
					if (!isRestarting && store.getBoolean("MS310_SAMPLE_STORE_AUTO")) {
						Thread.sleep(store.getInt("MS310_SAMPLE_STORE_INTERVAL") * 1000);
					} else {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
					break;
				}
			}
			debugLogger.info("Stoping auto sample save thread");
		}

	}
	
	/**
	 * A control socket is opened for MicroSalinometers that are operated over a network
	 * connection. The method of this thread are as follows.
	 * 
	 * <ul>
	 * <li>fill [time] [-s]
	 * <ul>
	 * <li>[time] - The time, in seconds, taken to fill the cell. No STOP required</li>
	 * <li>[-s] - Fill the standard cell</li>
	 * </ul>
	 * </li>
	 * <li>flush [time] [-s]
	 * <ul>
	 * <li>[time] - The time, in seconds, taken to flush the cell. No STOP required</li>
	 * <li>[-s] - Flush the standard cell</li>
	 * </ul>
	 * </li>
	 * <li>cycle <NumberOfCycles> <time> [fillTime] [-i<interval>] [-s]
	 * <ul>
	 * <li>[fillTime] - The time, in seconds, taken to fill the cell. Default time equals flush time</li>
	 * <li>[interval] - Inter cycle time in the form hhmmss. If missing the NumberOfCycles will be performed only once</li>
	 * <li>[-s] - CYCLE the standard cell</li>
	 * </ul>
	 * </li>
	 * <li>stop</li>
	 * <li>mode [on|off]</li>
	 * <li>reply [on|off]</li>
	 * <li>help [command]</li>
	 * </ul>
	 * For more information on each of these methods, user must send 
	 * the 'help' command.
	 */
	class MS310PumpControlSocketListenerThread extends Thread {

		private Socket socket;
		private String input;
		BufferedReader in;
		PrintStream out;
		private ClientMSModel model;
		Integer port;

		MS310PumpControlSocketListenerThread(ClientMSModel model) {
			this.model = model;
		}

		@Override
		public void run() {
			debugLogger.info("Waiting for connection on MicroSalinometer pump socket server");
			port = ms310PumpControlSocket.getLocalPort();
			while (ms310PumpControlSocket != null
					&& !ms310PumpControlSocket.isClosed()) {
				try {
					this.socket = ms310PumpControlSocket.accept();
					in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					out = new PrintStream(socket.getOutputStream());
				} catch (IOException e) {
					// accept times out every second so the loop can re-check the server socket
				}
				while (socket != null && !socket.isClosed()) {
					debugLogger.info("Connection made on MicroSalinometer pump socket server");
					try {
						input = in.readLine();
						if (input != null) {
							parseInput(input, out);
						} else {
							socket.close();
							debugLogger.info("Connection closed");
							break;
						}
					} catch (IOException e) {
						debugLogger.error(e.getMessage());
						try {
							socket.close();
						} catch (IOException e1) {
							debugLogger.error(e1.getMessage());
						}
						break;
					}
				}
			}
			debugLogger.fatal("Pump socket server has stopped");
		}

		public void close() {
			try {
				if (this.socket != null && !this.socket.isClosed()) {
					this.socket.shutdownInput();
					this.socket.shutdownOutput();
					this.socket.close();
				}
			} catch (IOException e) {
				debugLogger.error(e.getMessage());
			}
		}

		/**
		 * Sends message to the command line user, over the connection
		 * that has opened this control socket
		 * 
		 * @param message
		 */
		public void notifyCommandLineUser(String message) {
			if (this.socket != null && !this.socket.isClosed() && out != null
					&& store.getBoolean(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL_CONFIRMATION_REQUESTED")) {
				out.println(message);
			}
		}

		/**
		 * <ul>
		 * <li>fill [time] [-s] <br>
		 * [time] - The time, in seconds, taken to fill the cell. No STOP
		 * required <br>
		 * [-s] - Fill the standard cell</li>
		 * <li>flush[time] [-s] <br>
		 * [time] - The time, in seconds, taken to flush the cell. No STOP
		 * required <br>
		 * [-s] - Flush the standard cell</li>
		 * <li>cycle <NumberOfCycles> <time> [fillTime] [-i<interval>] [-s] <br>
		 * [fillTime] - The time, in seconds, taken to fill the cell. Default
		 * time equals flush time <br>
		 * [interval] - Inter cycle time in the form hhmmss. If missing the
		 * NumberOfCycles will be performed only once <br>
		 * [-s] - CYCLE the standard cell</li>
		 * <li>stop</li>
		 * <li>mode [on|off]</li>
		 * <li>reply [on|off]</li>
		 * <li>help [command]</li>
		 * </ul>
		 * 
		 * @param in
		 * @param out
		 */
		private void parseInput(String in, PrintStream out) {
			String[] tokens = in.split(" ");
			int numTokens = tokens.length;
			if (numTokens == 0)
				return;
			if (tokens[0].toLowerCase().contains(Command.HELP.toString().toLowerCase())) {
				if (numTokens == 1) {
					for (Command cmd : Command.values()) {
						String name = cmd.toString().toUpperCase();
						while (name.length() < 8) {
							name += " ";
						}
						out.println(name + cmd.help());
					}
				} else {
					boolean found = false;
					for (Command cmd : Command.values()) {
						if (cmd.toString().toLowerCase().equals(tokens[1].toLowerCase())) {
							out.println(cmd.commandDefinition());
							found = true;
							break;
						}
					}
					if (!found) {
						for (Command cmd : Command.values()) {
							out.println(cmd.toString().toUpperCase() + "   "	+ cmd.help());
						}
					}
				}
			} else {
				if (tokens[0].toLowerCase().contains(Command.STOP.toString().toLowerCase())) {
					try {
						if (store.getBoolean(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL")) {
							model.stopPump(false);
						} else {
							out.println("Software control MODE is disabled.");
						}
					} catch (RBRInstrumentException e) {
						debugLogger.error(e.getMessage());
					}
				} else {
					if (tokens[0].toLowerCase().contains(Command.FILL.toString().toLowerCase())) {
						if (numTokens > 3) {
							out.println(Command.FILL.commandDefinition());
							return;
						}
						if (model.isPumpRunning()) {
							out.println("Pump is running. Pump must be stopped before sending commands");
							return;
						}
						if (!store.getBoolean(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL")) {
							out.println("Software control MODE is disabled.");
							return;
						}
						try {
							if (numTokens == 1) {
								startFillingChamber(false);
							} else {
								if (numTokens == 2) {
									if (tokens[1].toLowerCase().equals("-s")) {
										startFillingChamber(true);
									} else {
										if (Integer.parseInt(tokens[1]) > 0) {
											model.startPump(false, true, Integer.parseInt(tokens[1]));
										} else {
											out.println("Time must be greater than zero. Not starting pump");
										}
									}
								} else {
									if (Integer.parseInt(tokens[1]) > 0) {
										if (tokens[2].toLowerCase().equals("-s")) {
											model.startPump(true, true, Integer.parseInt(tokens[1]));
										} else {
											out.println("Parameter 3 not valid\r\n" + Command.FILL.commandDefinition());
										}
									} else {
										out.println("Time must be greater than zero. Not starting pump");
									}
								}
							}
						} catch (NumberFormatException e) {
							out.println("Parameter 2 is invalid\r\n" + Command.FILL.commandDefinition());
							return;
						} catch (RBRInstrumentException e) {
							debugLogger.error(e.getMessage());
						}
					} else {
						if (tokens[0].toLowerCase().contains(Command.FLUSH.toString().toLowerCase())) {
							if (numTokens > 3) {
								out.println(Command.FLUSH.commandDefinition());
								return;
							}
							if (model.isPumpRunning()) {
								out.println("Pump is running. Pump must be stopped before sending commands");
								return;
							}
							if (!store.getBoolean(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL")) {
								out.println("Software control MODE is disabled.");
								return;
							}
							try {
								if (numTokens == 1) {
									startFlushingChamber(false);
								} else {
									if (numTokens == 2) {
										if (tokens[1].toLowerCase().equals("-s")) {
											startFlushingChamber(true);
										} else {
											if (Integer.parseInt(tokens[1]) > 0) {
												model.startPump(false, false, Integer.parseInt(tokens[1]));
											} else {
												out.println("Time must be greater than zero. Not starting pump");
											}
										}
									} else {
										if (Integer.parseInt(tokens[1]) > 0) {
											if (tokens[2].toLowerCase().equals("-s")) {
												model.startPump(true, false, Integer.parseInt(tokens[1]));
											} else {
												out.println("Parameter 3 not valid\r\n" + Command.FLUSH.commandDefinition());
											}
										} else {
											out.println("Time must be greater than zero. Not starting pump");
										}
									}
								}
							} catch (NumberFormatException e) {
								out.println("Parameter 2 is invalid\r\n" + Command.FLUSH.commandDefinition());
								return;
							} catch (RBRInstrumentException e) {
								debugLogger.error(e.getMessage());
							}
						} else {
							if (tokens[0].toLowerCase().contains(Command.REPLY.toString().toLowerCase())) {
								Boolean isReplyRequested = store.getBoolean(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL_CONFIRMATION_REQUESTED");
								if (numTokens == 1) {
									if (isReplyRequested) {
										out.println("ON");
									} else {
										out.println("OFF");
									}
								} else {
									if (numTokens == 2) {
										if (tokens[1].toLowerCase().equals("on")) {
											store.setValue(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL_CONFIRMATION_REQUESTED", true);
											notifyCommandLineUser("ON");
										} else {
											if (tokens[1].toLowerCase().equals("off")) {
												store.setValue(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL_CONFIRMATION_REQUESTED", false);
											} else {
												out.println(Command.REPLY.commandDefinition());
											}
										}
									} else {
										out.println(Command.REPLY.commandDefinition());
									}
								}
							} else {
								if (tokens[0].toLowerCase().contains(Command.MODE.toString().toLowerCase())) {
									if (numTokens == 1) {
										if (store.getBoolean(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL")) {
											out.println("ON");
										} else {
											out.println("OFF");
										}
									} else {
										if (numTokens == 2) {
											try {
												if (tokens[1].toLowerCase().equals("on")) {
													store.setValue(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL", true);
													enableSoftwarePumpControl(true);
												} else {
													if (tokens[1].toLowerCase().equals("off")) {
														store.setValue(clmModel.getSerialID()+ "PUMP_SOFTWARE_CONTROL", false);
														enableSoftwarePumpControl(false);
													} else {
														out.println(Command.MODE.commandDefinition());
													}
												}
											} catch (RBRInstrumentException e) {
												debugLogger.error(e.getMessage());
											}
										} else {
											out.println(Command.MODE.commandDefinition());
										}
									}
								} else {
									if (tokens[0].toLowerCase().contains(Command.CYCLE.toString().toLowerCase())) { 
										boolean standard = false;
										Long interval;
										if (numTokens < 3 || numTokens > 6) {
											out.println(Command.CYCLE.commandDefinition());
											return;
										} else {
											if (model.isPumpRunning()) {
												out.println("Pump is running. Pump must be stopped before sending commands");
												return;
											} else {
												if (!store.getBoolean(clmModel.getSerialID() + "PUMP_SOFTWARE_CONTROL")) {
													out.println("Software control MODE is disabled.");
													return;
												} else {
													for (int i = 3; i < tokens.length; i++) {
														if (tokens[i].toLowerCase().equals("-s")) {
															if (i == tokens.length - 1) {
																standard = true;
																break;
															} else {
																out.println("Parameters are out of order\r\n" 
																		+ Command.CYCLE.commandDefinition());
																return;
															}
														}
													}
													try {
														if (Integer.parseInt(tokens[1]) > 0) {
															try {
																if (Integer.parseInt(tokens[2]) > 0) {
																	Integer cycle = Integer.parseInt(tokens[2]);
																	if (tokens.length < 4) {
																		model.startPumpCycle(standard, cycle, cycle, Integer.parseInt(tokens[1]), false, 0L);
																	} else {
																		try {
																			if (tokens[3].toLowerCase().equals("-s")) {
																				model.startPumpCycle(standard, cycle, cycle, Integer.parseInt(tokens[1]), false, 0L);
																			} else {
																				if (tokens[3].length() == 8 
																						&& tokens[3].substring(0,2).toLowerCase().equals("-i")) {
																					if (Integer.parseInt(tokens[3].substring(2)) > 0) {
																						if (tokens.length == 5) {
																							if (tokens[4].toLowerCase().equals("-s")) {
																								interval = Long.parseLong(tokens[3].substring(2, 4)) * 3600;
																								interval += Long.parseLong(tokens[3].substring(4, 6)) * 60;
																								interval += Long.parseLong(tokens[3].substring(6, 8));
																								interval *= 1000;
																								model.startPumpCycle(standard, cycle, cycle, Integer.parseInt(tokens[1]), true, interval);
																							} else {
																								out.println("Parameter 5 is invalid\r\n" + Command.CYCLE.commandDefinition());
																							}
																						} else {
																							interval = Long.parseLong(tokens[3].substring(2, 4)) * 3600;
																							interval += Long.parseLong(tokens[3].substring(4, 6)) * 60;
																							interval += Long.parseLong(tokens[3].substring(6, 8));
																							interval *= 1000;
																							model.startPumpCycle(standard, cycle, cycle, Integer.parseInt(tokens[1]), true, interval);
																						} 
																					} else {
																						out.println("Interval must be greater than zero. Not starting pump");
																					}
																				} else if (Integer.parseInt(tokens[3]) > 0) {
																					cycle = Integer.parseInt(tokens[3]);
																					if (tokens.length < 5) {
																						model.startPumpCycle(standard, cycle, Integer.parseInt(tokens[2])
																								, Integer.parseInt(tokens[1]), false, 0L);
																					} else {
																						try {
																							if (tokens[4].toLowerCase().equals("-s")) {
																								model.startPumpCycle(standard, cycle
																										, Integer.parseInt(tokens[2]), Integer.parseInt(tokens[1]), false, 0L);
																							} else {
																								if (tokens[4].length() == 8 
																										&& tokens[4].substring(0,2).toLowerCase().equals("-i")) {
																									if (Integer.parseInt(tokens[4].substring(2)) > 0) {
																										if (tokens.length == 6) {
																											if (tokens[5].toLowerCase().equals("-s")) { 
																												interval = Long.parseLong(tokens[4].substring(2, 4)) * 3600;
																												interval += Long.parseLong(tokens[4].substring(4, 6)) * 60;
																												interval += Long.parseLong(tokens[4].substring(6, 8));
																												interval *= 1000;
																												model.startPumpCycle(standard, cycle, Integer.parseInt(tokens[2])
																														, Integer.parseInt(tokens[1]), true, interval);
																											} else {
																												out.println("Parameter 6 is invalid\r\n" 
																														+ Command.CYCLE.commandDefinition());
																											}
																										} else {
																											interval = Long.parseLong(tokens[4].substring(2, 4)) * 3600;
																											interval += Long.parseLong(tokens[4].substring(4, 6)) * 60;
																											interval += Long.parseLong(tokens[4].substring(6, 8));
																											interval *= 1000;
																											model.startPumpCycle(standard, cycle, Integer.parseInt(tokens[2])
																													, Integer.parseInt(tokens[1]), true, interval);
																										}
																									} else {
																										out.println("Interval must be greater than zero. Not starting pump");
																									}
																								} else {
																									out.println("Parameter 5 is invalid\r\n" 
																											+ Command.CYCLE.commandDefinition());
																								}
																							}
																						} catch (NumberFormatException e) {
																							out.println("Parameter 5 is invalid\r\n" + Command.CYCLE.commandDefinition());
																							return;
																						}
																					}
																				} else {
																					out.println("Fill time must be greater than zero. Not starting pump");
																				}
																			}
																		} catch (NumberFormatException e) {
																			out.println("Parameter 4 is invalid\r\n" + Command.CYCLE.commandDefinition());
																			return;
																		}
																	}
																} else {
																	out.println("Time must be greater than zero. Not starting pump");
																}
															} catch (NumberFormatException e) {
																out.println("Parameter 3 is invalid\r\n" + Command.CYCLE.commandDefinition());
																return;
															}
														} else {
															out.println("Number of cycles must be greater than zero. Not starting pump");
														}
													} catch (NumberFormatException e) {
														out.println("Parameter 2 is invalid\r\n" + Command.CYCLE.commandDefinition());
														return;
													}
												}
											}
										}
									} else {
										out.println("'" + tokens[0] + "' is an unknown command");
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Thread that advances the initialisation progress while the
	 * instrument restarts logging.
	 */
	class RestartMS310Thread extends Thread {
		public RestartMS310Thread() {
		}
		
		@Override
		public void run() {
			while (getInitializationProgress() < 100) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					debugLogger.error(e1.getMessage());
					break;
				}
				setInitializationProgress(getInitializationProgress() + 6);
			}
			isRestarting = false;
		}
	}
	
	/**
	 * Thread that sends the current sample to the data stream port
	 * once a second.
	 */
	class MS310TelnetSampleSendThread extends Thread {

		volatile Boolean run = true;
		ClientLoggerModel instrument;

		public MS310TelnetSampleSendThread(ClientLoggerModel instrument) throws IOException {
			this.instrument = instrument;
		}

		public void run() {
			while (run) {
				String[] sample = getSampleString();
				if (sample != null) {
					String data = "";
					for (int i = 0; i < sample.length; i++) {
						data += (sample[i] + " ");
					}
					instrument.sendDataToTelnetPort(data);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error("Interrupted writing to MicroSalinometer telnet port");
					break;
				}
			}
		}

		public void close() {
			run = false;
		}
	}
	
	public enum Command {

		FILL("Fill", "\r\nFILL [time] [-s]\r\n\r\n"
						+ "    FILL the sample cell until the STOP command is given\r\n"
						+ "    [time] - The time, in seconds, taken to fill the cell. No STOP required\r\n"
						+ "    [-s]   - FILL the standard cell",
				"Enables the filling pump for a given cell for a given amount of time"),
		FLUSH("Flush",
				"\r\nFLUSH [time] [-s]\r\n\r\n"
						+ "    FLUSH the sample cell until the STOP command is given\r\n"
						+ "    [time] - The time, in seconds, taken to flush the cell. No STOP required\r\n"
						+ "    [-s]   - FLUSH the standard cell",
				"Enables the flushing pump for a given cell for a given amount of time"),
		CYCLE("Cycle",
				"\r\nCYCLE <NumberOfCycles> <time> [fillTime] [-i<interval>] [-s]\r\n\r\n"
						+ "    <NumberOfCycles> - The number of flush/fill cycles to perform\r\n"
						+ "    <time>           - The time, in seconds, taken to flush the cell\r\n"
						+ "    [fillTime]       - The time, in seconds, taken to fill the cell.\r\n"
						+ "                     - If missing the fill time equals flush time\r\n"
						+ "    [-i<interval>]   - Inter cycle time in the form hhmmss\r\n"
						+ "                     - If missing the NumberOfCycles will be performed only once\r\n"
						+ "    [-s]             - CYCLE the standard cell",
				"Starts a flush/fill cycle for a given cell"),
		STOP(
				"Stop",
				"\r\nSTOP\r\n    The STOP command will stop any pump activity\r\n",
				"Stops any pump activity"),
		MODE("Mode", "\r\nMODE <on|off>\r\n\r\n"
				+ "    ON  - Enables software controls. Disables hardware switches\r\n"
				+ "    OFF - Disables software controls. Enables hardware switches\r\n",
				"Sets the software pump control to ON or OFF"),
		REPLY("Reply", "\r\nREPLY <on|off>\r\n\r\n"
						+ "    ON  - Enables replies from the server\r\n"
						+ "    OFF - Disables replies from the server\r\n",
				"Sets confirmation replies from the server to ON or OFF"),
		HELP(
				"Help",
				"\r\nHELP [command]\r\n\r\n"
						+ "    command - displays help information on that command\r\n",
				"Displays a list of the commands");

		String command;
		String helpTag;
		String commandStructure;

		Command(String command, String commands, String help) {
			this.command = command;
			commandStructure = commands;
			helpTag = help;
		}

		public String toString() {
			return command;
		}

		public String help() {
			return helpTag;
		}

		public String commandDefinition() {
			return commandStructure;
		}
	}
	
	private class MS310PumpControlThread extends Thread {
		Boolean isRunning = true;
		Boolean standard;
		Boolean fill;
		Integer time;
		Integer flushTime;
		Integer fillTime;
		Integer cycles;
		Integer currentCycle;
		Boolean cycle;
		Boolean isIntervalEnabled;
		Integer interval;
		Boolean quiet = false;

		public MS310PumpControlThread(Boolean standard, Boolean fill,
				Integer time) {
			this.time = time;
			this.standard = standard;
			this.fill = fill;
			this.cycle = false;
			this.isIntervalEnabled = false;
		}

		public MS310PumpControlThread(Boolean standard, Integer fillTime,
				Integer flushTime, Integer cycles, Boolean enableInterval, Long interval) {
			this.fillTime = fillTime;
			this.flushTime = flushTime;
			this.cycles = cycles;
			this.standard = standard;
			this.cycle = true;
			this.isIntervalEnabled = enableInterval;
			this.interval = Long.valueOf(interval/1000).intValue();
		}

		@Override
		public void run() {
			try {
				if (!cycle) {
					if (fill) {
						isTimedFillRunning = true;
						fill(time);
					} else {
						isTimedFlushRunning = true;
						flush(time);
					}
				} else {
					if (this.isIntervalEnabled) {
						debugLogger.info("MicroSalinometer flush/fill schedule started");
					}
					while (this.isRunning) {
						for (currentCycle = 1; currentCycle <= cycles; currentCycle++) {
							flush(flushTime);
							stopPumpTemporarily();
							// Pause before the next pump action
							Thread.sleep(200);
							fill(fillTime);
							stopPumpTemporarily();
							// Pause before the next pump action
							Thread.sleep(200);
						}
						// Count down a copy so every interval waits the full time
						Integer remaining = interval;
						Period period = new Period(remaining * 1000);
						if (this.isIntervalEnabled) {
							if (ms310PumpControlSocketListenerThread != null) {
								ms310PumpControlSocketListenerThread.notifyCommandLineUser("Interval running: "
										+ String.format(Locale.ENGLISH,"%02d:%02d:%02d", period.getHours(), period.getMinutes(), period.getSeconds()));
							}
							while (remaining > 0) {
								Thread.sleep(1000);
								remaining--;
								period = new Period(remaining * 1000);
								pumpStateString = "Interval time remaining:\r\n"
										+ String.format(Locale.ENGLISH,"%02d:%02d:%02d", period.getHours(), period.getMinutes(), period.getSeconds());
							}
						} else {
							isRunning = false;
						}
					}
				}
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			} catch (InterruptedException e) {
				debugLogger.error(e.getMessage());
				quiet = true;
			} finally {
				if (ms310PumpControlThread == this) {
					try {
						stopPump(quiet);
						isManualFillRunning = false;
						isManualFlushRunning = false;
						isCalibrationControllingPumps = false;
						isTimedFlushRunning = false;
						isTimedFillRunning = false;
						pumpStateString = "";
					} catch (RBRInstrumentException e) {
						debugLogger.error(e.getMessage());
					}
				}
			}
		}

		private void fill(Integer time) throws RBRFatalException,
				RBRWarningException, RBRErrorException, InterruptedException {
			fillChamber(standard);
			String name = "sample";
			if (standard) {
				name = "standard";
			}
			String cycles = "";
			if (cycle) {
				cycles = "Cycle " + currentCycle + "/" + this.cycles + "\r\n";
			}
			String result = cycles + "Filling " + name + " cell\r\n";
			pumpStateString = result + time + "s remaining";
			if (ms310PumpControlSocketListenerThread != null) {
				ms310PumpControlSocketListenerThread.notifyCommandLineUser(pumpStateString.replace("\r\n", "  "));
				debugLogger.info(pumpStateString.replace("\r\n", "  "));
			}
			while (time > 0) {
				Thread.sleep(1000);
				time--;
				pumpStateString = result + time + "s remaining";
			}
		}

		private void flush(Integer time) throws RBRFatalException,
				RBRWarningException, RBRErrorException, InterruptedException {
			flushChamber(standard);
			String name = "sample";
			if (standard) {
				name = "standard";
			}
			String cycles = "";
			if (cycle) {
				cycles = "Cycle " + currentCycle + "/" + this.cycles + "\r\n";
			}
			String result = cycles + "Flushing " + name + " cell\r\n";
			pumpStateString = result + time + "s remaining";
			if (ms310PumpControlSocketListenerThread != null) {
				ms310PumpControlSocketListenerThread.notifyCommandLineUser(pumpStateString.replace("\r\n", "  "));
				debugLogger.info(pumpStateString.replace("\r\n", "  "));
			}
			while (time > 0) {
				Thread.sleep(1000);
				time--;
				pumpStateString = result + time + "s remaining";
			}
		}

		public void close() {
			this.isRunning = false;
		}
	}
}

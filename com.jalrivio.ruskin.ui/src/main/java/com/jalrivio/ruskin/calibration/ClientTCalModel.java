package com.jalrivio.ruskin.calibration;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ITCal;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.joda.time.DateTime;

/**
 * The ClientTCalModel is the client side counterpart to the TCal instrument
 * service. The ClientTCalModel uses a proxy to the server side
 * TCal instrument service that returns the instrument parameters of the TCal
 * for the UI. The ClientTCalModel's MyUpdateThread keeps this model
 * in sync with the TCal instrument service. Where ever possible, the client gets
 * information locally and queries the server if its cached data is missing.
 */
public class ClientTCalModel implements IPropertyChangeListener, ITCalInstrument {

	private Logger debugLogger = Log4JLogger.getClientLogger()  ;
	
	/** The current display. */
	protected Display display = Display.getCurrent();

	/** The TCal instrument proxy that handles the actual communications.*/
	protected TCalProxy proxy = null;

	/** The RBRManager used to add the TCal instrument service.*/
	protected RBRManager managerRBR;

	/** The IP that the TCal instrument service connects on.*/
	protected String tCalIP;

	/** The name of the TCal instrument service. Used as the unique ID.*/
	protected String serviceName;

	/** The ID of the bath (human readable).*/
	protected String bathName;

	/** The ID of the SPRT (human readable).*/
	protected String sprtName;

	/** The TCal instrument service.*/
	protected ITCal instrument;

	/** Whether the TCal is connected serially.*/
	protected Boolean isSeriallyConnected;

	/** The port to talk to the bath.*/
	protected Integer bathSocket;

	/** The port to talk to the SPRT.*/
	protected Integer sprtSocket;

	/** The thread keeps this model in live synchronization with the TCal instrument service.*/
	protected MyUpdateThread updateThread = null;

	/** The thread that keeps track of the time remaining.*/
	protected MyTimerThread timerThread = null;

	/** A setting on the client indicating that the offset is in use.*/
	protected Boolean isUsingOffset = false;

	/** The temperature offset to apply to the set point.
	 * set point = actual set point - offset.*/
	protected Double offset = 0.0;

	/** The current set point of the TCal.*/
	protected Double currentSetPoint = null;

	/** The current rest value.*/
	protected Double restTemp = null;

	/** The current bath and SPRT temperatures (at index 1).*/
	protected Double[] currentTemps ;

	/** The last known auto sampling rate of the instrument.*/
	protected Integer autoSamplingRate;

	/** The current number of enabled set points in the incremental set we are running.*/
	protected Integer numOfSetpointsEnabled = 0;

	/** The marker for when the last sample was taken.*/
	protected DateTime timeStamp = null;

	/** The current duty cycle of the TCal.*/
	protected Integer dutyCycle;

	/** The actual set points currently configured.*/
	protected Double[] allSetPoints = new Double [12];

	/** The actual time out values for each set point.*/
	protected Long[] timeOuts = new Long [12];

	/** The state of the cycle. Started when true. Stopped when false.*/
	protected Boolean started = false;

	/** The current time remaining for the current set point.*/
	protected Long setpointRemaingTime = null;

	/** A marker that indicates that the last sample is within the tolerance of
	 * the instrument's current set point.*/
	protected Boolean isAtSetPoint = false;

	/** The remaining time before the current set point times out, formatted as hh:mm:ss.*/
	protected String timeRemaing = "--";

	/** Tracks whether looping is enabled.*/
	protected Boolean loopTest = false;

	/** The current timeout for the soon to be current set point.*/
	protected Long currentTimeOut = null;

	/** The current loop iteration.*/
	protected Integer iteration = 0;

	/** The lowest set point that is allowed for the current bath.*/
	protected Integer minSetpoint = -4500;

	/** The highest set point that is allowed for the current bath.*/
	protected Integer maxSetpoint = 5500;

	/** The bath parameters (hardware limits of the bath).*/
	protected Boolean[] bathHardwareParameters;

	/** The dataset associated to this model.*/
	private IDataset dataset;

	/**
	 * Creates a ClientTCalModel without a proxy; use addTCal to connect it.
	 */
	public ClientTCalModel() {
		// This constructor leaves proxy null. Every method that calls the proxy needs a later
		// addTCal that gets as far as creating the proxy.
		managerRBR = RBRManager.getInstance();
	}

	/**
	 * Creates a ClientTCalModel connected to the given host and port.
	 * The setupModel() call executes the first proxy calls, then the ClientTCalModel's MyUpdateThread starts.
	 * @see ClientTCalModel#setupModel()
	 */
	public ClientTCalModel(String ip, Integer port) {
		managerRBR = RBRManager.getInstance();
		try {
			// Only one trailing dot is stripped, so "myhost." becomes "myhost". A null ip throws
			// NullPointerException here, which is not caught.
			if(ip.endsWith("."))
				ip = ip.substring(0,ip.length()-1);

			// A MalformedURLException skips both setupModel and the update thread and is only
			// logged, leaving proxy null.
			proxy = new TCalProxy(ip, port);

			//initialize everything wait for it to finish
			setupModel();

			//do this last so that the model is set up first
			updateThread = new MyUpdateThread();
			// setupModel runs on the constructing thread, so the constructor blocks for every
			// proxy call it makes.
			updateThread.start();

		} catch (MalformedURLException e) {
			debugLogger.info( e.getMessage() );
		}
	}

	/**
	 * Initializes the client side model from the server side proxy.
	 * It is only called once, when the model is connected (in the constructor or in addTCal).
	 */
	private void setupModel(){

		// An RBRInstrumentException ends setup at the failing step. Later fields keep their
		// defaults (allSetPoints stays 12 nulls), and the constructor still starts the update
		// thread.
		try {
			debugLogger.info("Seting up the model");

			//the name of the service
			serviceName = proxy.getServiceName();

			//the bath port
			bathSocket = proxy.getPort();

			//the SPRT port
			sprtSocket = proxy.getSprtPort();

			//this is the IP address of this tcal
			tCalIP = proxy.getHost();

			//connected through the proxy, not serially
			isSeriallyConnected = false;

			//this is where our column bathName gets set (user defined)
			bathName = proxy.getBathName();

			//this is where our column sprtName gets set (user defined)
			sprtName = proxy.getSprtName();

			//current bath and sprt temps
			currentTemps = getTemperatures();

			//current set point of the tcal
			currentSetPoint  = getSetPoint();

			//current DC of the TCal
			dutyCycle = getDutyCycle();

			//server side RestTemp
			restTemp = proxy.getRestTemp();

			//current state of the instrument (server side)
			started = proxy.getStarted();

			// If proxy.getStarted() returns null, unboxing here throws NullPointerException, which
			// this catch does not cover.
			if(started){
				//how many set points are there
				numOfSetpointsEnabled = proxy.getNumberOfSetPointsEnabled();

				//what iteration are we on
				iteration = proxy.getIteration();
			}
			else{
				// While stopped, the count and iteration are set locally rather than read. The
				// update thread reads both from the server on its first cycle anyway.
				numOfSetpointsEnabled = 00;
				iteration = 0;
			}

			//all the set points to show
			allSetPoints = proxy.getallSetpoints();

			//all timeouts for the set points
			timeOuts = proxy.getTimeOuts();

			//bath hardware limits
			bathHardwareParameters = proxy.getAllBathParameters();

			debugLogger.info("Finished seting up the model");

		} catch (RBRInstrumentException e) {
			debugLogger.info( e.getMessage() );
		}
	}

	/**
	 * Adds the TCal through the RBRManager and connects this model to it.
	 * @param serviceName The registered service Name.
	 * @param tCalIP The IP address of the instrument.
	 * @param bathSocket The port to communicate to the bath.
	 * @param sprtSocket The port to communicate to the SPRT.
	 * @param isSeriallyConnected Whether the TCal is connected serially.
	 * @return The result from the RBRManager call to add the TCal, 0 on success.
	 */
	public Integer addTCal(String serviceName, String tCalIP, Integer bathSocket, Integer sprtSocket, Boolean isSeriallyConnected){
		//Make our parameters our data members
		this.serviceName = serviceName;
		// The fields are assigned before the manager call, so they keep the new values even when
		// the manager returns an error.
		this.bathSocket = bathSocket;
		this.sprtSocket = sprtSocket;
		this.tCalIP = tCalIP;
		this.isSeriallyConnected = isSeriallyConnected;

		try {
			//add the TCal through the manager
			Integer result = managerRBR.addTCal(this.serviceName, this.tCalIP, this.bathSocket,
					this.sprtSocket, isSeriallyConnected);

			// A non-zero result returns before any proxy or update thread is created.
			if (result.intValue() != 0)
				return result;

			//get a reference to the IP on the server's localhost, at the port the added TCal's service
			//listens on (the bath socket when serial, a free port otherwise)
			Integer servicePort = this.bathSocket;
			for (TCalModel model : managerRBR.getListOfTCals())
				if (this.serviceName.equals(model.getServiceName()))
					servicePort = model.getChannel().getPort();
			proxy = new TCalProxy("127.0.0.1", servicePort);

			//initialize everything (the bath and SPRT names, the rest temperature) as a found TCal is
			setupModel();

			//do this last to avoid any conflicts
			updateThread = new MyUpdateThread();
			// Calling addTCal again starts another update thread. killUpdates reaches only the one
			// stored last.
			updateThread.start();

		}catch (MalformedURLException e) {
			debugLogger.info( e.getMessage() );
		}

		// 0 is also returned after a MalformedURLException, so a 0 result does not guarantee that
		// a proxy exists.
		return 0;
	}

	/**
	 * Returns the IP address to talk with the instrument service.
	 * @return The IP address.
	 */
	public String getIP() {
		return this.tCalIP;
	}

	/**
	 * Returns the port associated to the bath.
	 * @return The port associated to the bath.
	 */
	public Integer getBathPort() {
		return this.bathSocket;
	}

	/**
	 * Returns the port to communicate to as associated to the SPRT.
	 * @return The port associated to the SPRT.
	 */
	public Integer getSprtPort() {
		return this.sprtSocket;
	}

	/**
	 * Returns the last known set point of the instrument, minus the offset.
	 * If the client has no set point yet, then we defer to the server side proxy to get an updated value.
	 * @return The last known set point of the instrument.
	 */
	public Double getCurrentSetPoint() throws RBRFatalException, RBRWarningException, RBRErrorException {
		//if the set point is null we should query the server
		//to ensure that we at least have a value to work with
		if(this.currentSetPoint==null)
			this.currentSetPoint = this.getSetPoint();

		//assuming that the set point returned from the server proxy is not null
		if(this.currentSetPoint!=null)
			return this.currentSetPoint - this.offset;

		// Reached only when the cache and both proxy reads were null, so callers can get null.
		// Otherwise the offset was applied above, e.g. 25.0 - 0.5 = 24.5.
		return this.currentSetPoint ;
	}

	/**
	 * Queries the server side proxy for the last known set point of the instrument.
	 * Retries once if the set point returned is null.
	 * @return The set point returned from the server side proxy.
	 * @throws RBRFatalException Raised by the proxy.
	 * @throws RBRErrorException Raised by the proxy.
	 * @throws RBRWarningException Raised by the proxy.
	 */
	private Double getSetPoint() throws RBRFatalException, RBRWarningException, RBRErrorException {
		//make the call to the server's proxy
		Double setPoint = proxy.getSetPoint();

		//if it returns null...
		if(setPoint==null)
			//...try again
			setPoint = proxy.getSetPoint();

		// At most two proxy calls. Null can still be returned.
		return setPoint;
	}

	/**
	 * Returns the last known DC of the instrument.
	 * @return The last known DC of the instrument.
	 */
	public Integer getCurrentDutyCycle() {
		// Never queries the proxy. This is null until setupModel or the update thread has read a
		// value.
		return this.dutyCycle;
	}

	/**
	 * Queries the server side proxy for the last known duty cycle of the instrument.
	 * @return The duty cycle returned from the server side proxy.
	 * @throws RBRFatalException Raised by the proxy.
	 * @throws RBRErrorException Raised by the proxy.
	 * @throws RBRWarningException Raised by the proxy.
	 */
	private Integer getDutyCycle() throws RBRFatalException, RBRWarningException, RBRErrorException  {
		// Also refreshes the cached duty cycle as a side effect.
		this.dutyCycle = proxy.getDutyCycle();
		return this.dutyCycle;
	}

	/**
	 * Returns the last known bath (minus the offset) and SPRT temperatures of the instrument.
	 * If the client has no complete temperatures, then we defer to the server side proxy to get updated values.
	 * @return The last known bath and SPRT temperatures of the instrument.
	 */
	public Double[] getCurrentTemperatures() throws RBRFatalException, RBRWarningException, RBRErrorException {
		//if the temperatures is null or one of the items in the array is null...
		if(this.currentTemps==null || (this.currentTemps[0]==null || this.currentTemps[1]==null))
			//...we should try to repair them
			this.currentTemps = getTemperatures();

		//we take the actual read bath temp and subtract the offset
		Double[] value = new Double[2];
		// If getTemperatures still yields null or a null entry, this throws NullPointerException.
		// Only the bath value is offset: [20.0, 19.98] with offset 0.5 gives [19.5, 19.98]. A new
		// array is returned, so callers cannot change the cache.
		value[0] =  this.currentTemps[0] - this.offset;
		value[1] =  this.currentTemps[1];

		return value;
	}

	/**
	 * Returns the last known bath temperature of the instrument, minus the offset.
	 * @return The last known bath temperature of the instrument.
	 */
	public Double getCurrentBathTemperature() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Can trigger up to two proxy reads when the cache is incomplete.
		return this.getCurrentTemperatures()[0];
	}

	/**
	 * Allows the current bath temperature to be set as the instrument's
	 * target set point.
	 */
	public void setSetPointToCurrentBathTemp() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The bath temperature arrives minus the offset, so the offset is added back. Bath 20.0
		// with offset 0.5 sends 20.0.
		this.setSetPoint(this.getCurrentBathTemperature() + this.offset);
	}

	/**
	 * Queries the server side proxy for the last known temperatures of the instrument.
	 * Retries once if the array returned is null or incomplete.
	 * @return The temperatures returned from the server side proxy.
	 * @throws RBRFatalException Raised by the proxy.
	 * @throws RBRErrorException Raised by the proxy.
	 * @throws RBRWarningException Raised by the proxy.
	 */
	private Double[] getTemperatures() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// At most two proxy calls. The result can still be null or hold a null entry.
		Double[] result = null;

		//make the call to the server side proxy
		result = proxy.getTemperatures();

		//this shouldn't happen, but we're being proactive
		if(result==null || (result[0]==null || result[1]==null))
			result = proxy.getTemperatures();

		return result;
	}

	/**
	 * Returns the auto sampling rate of the instrument.
	 * @return The auto sampling rate of the instrument.
	 */
	public Integer getAutoSamplingRate() throws RBRFatalException, RBRWarningException, RBRErrorException{
		// Always queries the proxy. The field is written here but never read elsewhere.
		this.autoSamplingRate = proxy.getAutoSamplingRate();

		return autoSamplingRate;
	}

	/**
	 * Sets the instrument's set point.
	 * @param setPoint The set point we want the instrument to go to.
	 * @throws RBRFatalException Raised by the proxy.
	 * @throws RBRErrorException Raised by the proxy.
	 * @throws RBRWarningException Raised by the proxy.
	 */
	public void setSetPoint(Double setPoint) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The cache changes only if the proxy call returns normally. The value is stored and sent
		// without adding the offset.
		proxy.setSetPoint(setPoint);
		this.currentSetPoint = setPoint;
	}

	/**
	 * Sets the instrument's automatic sampling rate.
	 * @param autoSamplingRate The automatic sampling rate.
	 * @throws RBRFatalException Raised by the proxy.
	 * @throws RBRErrorException Raised by the proxy.
	 * @throws RBRWarningException Raised by the proxy.
	 */
	public void setAutoSamplingRate(Integer autoSamplingRate) throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.setAutoSamplingRate(autoSamplingRate);
		this.autoSamplingRate = autoSamplingRate;
	}

	/**
	 * Returns the service Name of the instrument associated to the UI.
	 * @return the service Name of the instrument associated to the UI.
	 */
	public String getServiceName() {
		return this.serviceName;
	}

	/** PropertyChangeListener; does nothing. */
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/**
	 * Sets the update thread.
	 * @param thread The update thread, a MyUpdateThread.
	 */
	public void setUpdateThread(Thread thread) {
		// Throws ClassCastException for any Thread that is not a MyUpdateThread.
		this.updateThread = (MyUpdateThread) thread;
	}

	/**
	 * Gets the update thread.
	 * @return The update thread.
	 */
	public Thread getUpdateThread() {
		return this.updateThread;
	}

	/**
	 * Indicates the state of the selected TCal instrument.
	 * @return True indicates that the TCal instrument associated to the UI is started.
	 */
	public Boolean isStarted() {
		return this.started;
	}

	/**
	 * Returns the servers cached set points.
	 * @return The servers cached set points.
	 */
	public Double[] getCachedSetPoints() {
		// Returns the cached array itself. The update thread replaces it every cycle.
		return this.allSetPoints;
	}

	/**
	 * Returns the servers cached time outs.
	 * @return The servers cached time outs.
	 */
	public Long[] getTimeOuts() {
		return this.timeOuts;
	}

	/**
	 * Indicates that the last temperature is within the tolerance
	 * of the current set point.
	 * @return True indicates that the instrument is at the set point.
	 */
	public Boolean isAtSetPoint() {
		return this.isAtSetPoint;
	}

	/**
	 * Starts or stops the process of the TCal associated to the UI.
	 * @param started True indicates that the TCal associated to the UI is started.
	 */
	public void setStarted(Boolean started) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Unlike setSetPoint, the cache changes before the proxy call. A failing call leaves local
		// state ahead of the server until the next update cycle overwrites it.
		this.started = started;
		proxy.setStarted(this.started);
	}

	/**
	 * Caches the set points and pushes them to the instrument service.
	 * @param allSetPoints The set points to cache.
	 */
	public void setCachedSetPoints(Double[] allSetPoints) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.allSetPoints = allSetPoints;
		proxy.setCachedSetPoints(allSetPoints);
	}

	/**
	 * Sets the number of enabled set points.
	 * @param numOfSetpointsEnabled The number of enabled set points.
	 */
	public void setNumberOfSetPoints(Integer numOfSetpointsEnabled) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Set before the proxy call, like setTimeOuts, setIteration and setLoopConfiguration. Each
		// update cycle overwrites the local value with the server's.
		this.numOfSetpointsEnabled = numOfSetpointsEnabled;
		proxy.setNumberOfSetPoints(numOfSetpointsEnabled);
	}

	/**
	 * Returns the number of set points enabled.
	 * @return The number of set points enabled.
	 */
	public Integer getNumberOfSetPoints() {
		return this.numOfSetpointsEnabled;
	}

	/**
	 * Sets the current settings for the time outs.
	 * @param timeOuts The settings for the current time outs.
	 */
	public void setTimeOuts(Long[] timeOuts) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.timeOuts = timeOuts;
		proxy.setTimeOuts(timeOuts);
	}

	/**
	 * Sets the current loop iteration.
	 * @param iteration The current iteration.
	 */
	public void setIteration(Integer iteration) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.iteration = iteration;
		proxy.setIteration(iteration);
	}

	/**
	 * Gets the current loop iteration.
	 * @return The current iteration.
	 */
	public Integer getIteration() {
		return this.iteration;
	}

	/**
	 * Returns last known remaining time before the instrument moves to the next set point.
	 * @return The last known remaining time before the instrument moves to the next set point.
	 */
	public Long getRemainingTime() {
		// Written by the timer thread once a second. It is null until that thread first reads and
		// keeps its last value after the thread stops.
		return this.setpointRemaingTime;
	}

	/**
	 * Sets whether the instrument is at its set point.
	 * @param isAtSetPoint True indicates that the instrument is at the set point.
	 */
	public void setIsAtSetPoint(Boolean isAtSetPoint) {
		// Only this setter writes the flag. The update thread never refreshes it.
		this.isAtSetPoint = isAtSetPoint;
	}

	/**
	 * Returns the formatted time remaining for the current set point.
	 * @return The time remaining as hh:mm:ss, or "--".
	 */
	public String getFormattedTimeRemainingString() {
		// Shows "--" when the remaining time is null or zero, or after the timer thread is
		// interrupted.
		return this.timeRemaing;
	}

	/**
	 * Sets the looping configuration.
	 * @param loopTest The looping configuration.
	 */
	public void setLoopConfiguration(Boolean loopTest) throws RBRFatalException, RBRWarningException, RBRErrorException{
		this.loopTest = loopTest;
		proxy.setIsLooping(this.loopTest);
	}

	/**
	 * Returns the looping configuration.
	 * @return The looping configuration.
	 */
	public Boolean getLoopEnabled() {
		return loopTest;
	}

	/**
	 * Sets the lowest set point target allowed for this bath.
	 * @param minSetpoint The lowest set point target allowed for this bath.
	 */
	public void setMinSetPoint(Integer minSetpoint) {
		// The min and max limits are client-only. They are never sent to the proxy or checked by
		// setSetPoint.
		this.minSetpoint = minSetpoint;
	}

	/**
	 * Gets the lowest set point target allowed for this bath.
	 * @return The lowest set point target allowed for this bath.
	 */
	public Integer getMinSetPoint() {
		return this.minSetpoint;
	}

	/**
	 * Sets the highest set point target allowed for this bath.
	 * @param maxSetpoint The highest set point target allowed for this bath.
	 */
	public void setMaxSetPoint(Integer maxSetpoint) {
		this.maxSetpoint = maxSetpoint;
	}

	/**
	 * Gets the highest set point target allowed for this bath.
	 * @return The highest set point target allowed for this bath.
	 */
	public Integer getMaxSetPoint() {
		return this.maxSetpoint;
	}

	/**
	 * Returns the time remaining thread.
	 * @return The time remaining thread.
	 */
	public Thread getTimerThread() {
		// Null while the instrument is stopped. A new thread replaces it each time the instrument
		// starts.
		return this.timerThread;
	}

	/**
	 * Updates the current client model.
	 */
	private void updateClientModel() {
		// The first failing call ends this cycle. Fields already read keep new values and the rest
		// keep old ones, so the cache can mix two cycles. restTemp is not refreshed here.
		try {

			//current bath and sprt temps
			this.currentTemps = getTemperatures();

			//current set point of the tcal
			this.currentSetPoint = getSetPoint();

			//current DC of the TCal
			this.dutyCycle = getDutyCycle();

			//current state of the instrument (server side)
			this.started = proxy.getStarted();

			//how many set points are there
			this.numOfSetpointsEnabled = proxy.getNumberOfSetPointsEnabled();

			//all the set points to show
			this.allSetPoints = proxy.getallSetpoints();

			//all timeouts for the set points
			this.timeOuts = proxy.getTimeOuts();

			//what iteration are we on
			this.iteration = proxy.getIteration();

			//what is the looping configuration
			this.loopTest = proxy.isLooping();

			//bath hardware limits
			this.bathHardwareParameters = proxy.getAllBathParameters();

		} catch (RBRInstrumentException e) {
			debugLogger.error( e.getMessage() );
		}
	}

	/**
	 * Indicates that the user defined offset is in use.
	 * @return  True indicates that the user defined offset is in use.
	 */
	public Boolean isUsingOffset() {
		return this.isUsingOffset;
	}

	/**
	 * Sets the isUsingOffset flag, specific to this client.
	 * @param isUsingOffset  True indicates that the user defined offset is in use.
	 */
	public void setisUsingOffset(Boolean isUsingOffset) {
		// The offset is client-only. It is applied only when reading the bath temperature and set
		// point, and is never sent to the server.
		this.isUsingOffset = isUsingOffset;
	}

	/**
	 * The user defined offset, specific to this client.
	 * @return set point = actual set point - offset.
	 */
	public Double getOffset() {
		return this.offset;
	}

	/**
	 * Sets the user defined offset, specific to this client.
	 * @param newOffset set point = actual set point - offset.
	 */
	public void setOffset(Double newOffset) {
		this.offset = newOffset;
	}

	/**
	 * Sets the user defined bath ID.
	 * @param bathName The user displayable bath ID.
	 */
	public void setBathID(String bathName) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.bathName = bathName;
		proxy.setBathName(this.bathName);
	}

	/**
	 * Sets the user defined SPRT ID.
	 * @param sprtName The user displayable SPRT ID.
	 */
	public void setSPRTID(String sprtName) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.sprtName = sprtName;
		proxy.setSprtName(this.sprtName);
	}

	/**
	 * Gets the user defined bath ID.
	 * @return The user displayable bath ID.
	 */
	public String getBathID() {
		return this.bathName;
	}

	/**
	 * Gets the user defined SPRT ID.
	 * @return The user displayable SPRT ID.
	 */
	public String getSPRTID() {
		return this.sprtName;
	}

	/**
	 * Gets the state of the instrument associated to this client.
	 * @return True indicates that the instrument is started.
	 */
	public Boolean getStarted() {
		return this.started;
	}

	/**
	 * Returns the cached resting value for the instrument associated to this client.
	 * @return The resting value for this client's instrument.
	 */
	public Double getRestTemp() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Never queries the proxy. The value comes from setupModel or the last setRestTemp.
		return this.restTemp;
	}

	/**
	 * Sets and pushes the resting value for the instrument associated to this client to the
	 * instrument service.
	 * @param newRestTemp The resting value for this client's instrument.
	 */
	public void setRestTemp(Double newRestTemp) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.restTemp = newRestTemp;
		proxy.setRestTemp(this.restTemp);
	}

	/**
	 * Returns the bath hardware limits.
	 * @return The bath hardware limits.
	 */
	public Boolean[] getBathParameters() {
		return this.bathHardwareParameters;
	}

	/**
	 * Stops the threads.
	 */
	public void killUpdates() {
		// This only clears the run flags and does not wait for either thread. The update thread
		// ends after its current sleep of up to 2 s, and the timer thread within about 1 s.
		if(updateThread!=null)
			updateThread.stopRunning();
		if(timerThread!=null)
			timerThread.stopRunning();
	}

	/**
	 * The Dataset associated to this display.
	 * @param dataset
	 */
	public void setDataset(IDataset dataset) {
		this.dataset = dataset;
	}

	/**
	 * The Dataset associated to this display.
	 *
	 * @return dataset
	 */
	public IDataset getDataset() {
		return dataset;
	}

	/**
	 * Not used by this model.
	 */
	public void setINStatContainer(INStatContainer newContainer) {

	}

	/**
	 * The ClientTCalModel's MyUpdateThread. Tracks all our client values and
	 * goes into synch with the TCal instrument service's values.
	 * Also responsible for the management of the ClientTCalModel's MyTimerThread.
	 */
	class MyUpdateThread extends Thread {
		private volatile boolean isRunning = true;

		public MyUpdateThread() {
			super("ClientTCalModelMyUpdateThread");
		}

		public void stopRunning() {
			isRunning = false;
		}

		public void run() {
			try {
				while(isRunning) {

					//update our model
					updateClientModel();

					// A null state skips timer management for this cycle.
					if( started != null){

						//start or stop the timer thread with the instrument's state
						if(started){
							//start the timer thread
							if(timerThread == null){
								// At most one timer thread exists, because a new one is created
								// only when the field is null.
								timerThread = new MyTimerThread();
								timerThread.start();
							}
						}
						else if (!started && timerThread != null){
							// Interrupting ends the timer loop through its InterruptedException
							// break. If the interrupt lands during a proxy call, the next sleep
							// throws at once.
							timerThread.interrupt();
							timerThread = null;
						}
					}

					// The 2 s pause adds to the time the proxy calls take.
					Thread.sleep(2 * 1000);
				}
			}
			catch(InterruptedException e) {
				// Stopping the update thread by interrupt also stops the timer.
				debugLogger.info( "************ MyUpdateThread (ClientTCalModel)******** INTERRUPTED......Stopping" );
				if(timerThread != null)
					timerThread.interrupt();
			}
			//No InstrumentException allowed from run()
			catch(Exception e) {
				// Any other exception ends the loop for good. RBRInstrumentExceptions are caught
				// inside updateClientModel and do not get here.
				debugLogger.info(  "ClientTCalModel MyUpdateThread: " + e.getMessage() );
			}
			catch(Throwable e) {
				debugLogger.info( "ClientTCalModel MyUpdateThread: " + e.getMessage() );
			}

			// Logged on every exit, including a normal stopRunning.
			debugLogger.info( "YIKES!!!" );
		}
	}

	/**
	 * The ClientTCalModel's MyTimerThread.
	 * Tracks the time remaining for the current set point while the instrument is started.
	 */
	class MyTimerThread extends Thread {

		SimpleDateFormat simpleDateFormater = new SimpleDateFormat("hh:mm:ss");

		/* Convert secs to format of hh:mm:ss */
		Long hours;
		Long minutes;
		Long seconds;

		private volatile boolean isRunning = true;

		public void stopRunning() {
			isRunning = false;
		}

		public void run() {
			while (isRunning) {
				try {
					// One proxy call per second while running.
					setpointRemaingTime = proxy.getTimeRemaining();

					// Null and zero both show as "--".
					if(setpointRemaingTime != null && setpointRemaingTime != 0L){

						// The remaining time is split as seconds: 3725 gives 1 h, 2 min, 5 s,
						// shown as "01:02:05". Hours are not capped, so 90000 gives "25:00:00".
						hours = setpointRemaingTime / 3600;
						minutes = (setpointRemaingTime - (hours * 3600)) / 60;
						seconds = setpointRemaingTime - (hours * 3600) - (minutes * 60);

						timeRemaing = String.format("%02d:%02d:%02d", hours, minutes, seconds);
					}
					else
						timeRemaing = "--";

					sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.info( "******** TIMER INTERRUPTED (ClientTCalModel)......Stopping" );
					timeRemaing = "--";
					break;
				} catch (RBRInstrumentException e) {
					// An instrument error skips the sleep, so the next proxy call follows
					// immediately.
					debugLogger.error( e.getMessage() );
				}
			}
		}
	}

}

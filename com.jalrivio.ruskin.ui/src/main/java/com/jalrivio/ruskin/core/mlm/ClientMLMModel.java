/*
 * Adapts a hardware MLMModel to the IInstrument interface and keeps a DirtyMLMModel of pending HEM
 * and SSM edits beside it. startup must run before hardware calls. It builds the hardware model
 * from the server and initial map, seeds the dirty model from the hardware's HEM description, and
 * registers this object with a new InstrumentWarningHandler. Callers edit the dirty model.
 * saveHEMChanges and saveAllSSMChanges then compare each setting with the hardware and write only
 * those that differ. The revert methods reload the dirty model from the hardware.
 */
package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.InstrumentWarning;
import com.jalrivio.ruskin.core.InstrumentWarningListener;
import com.jalrivio.ruskin.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.core.logger.InstrumentWarningHandler;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.joda.time.LocalDateTime;

public class ClientMLMModel implements IPropertyChangeListener, IInstrument, InstrumentWarningListener {
	
	//Constants
	protected String SEMICOLON = ":"; 
	protected String SPACE = " ";
	
	//Debug logger
	private Logger debugLogger = Log4JLogger.getClientLogger();

	//Fields
	private String hostAddress;
	/**
	 * Set only by the host/port constructor or setRPCPort; the service constructor leaves it null,
	 * and getRPCPort then unboxes null and throws NullPointerException.
	 */
	private Integer port;
	private boolean isLocal;
	private boolean isSimulated;
	/**
	 * Never assigned in this class, so isSupported reports the default false.
	 */
	private boolean isSupported;
	/**
	 * Null until startup runs initModels; methods that use it without a null check or a catch-all
	 * handler throw NullPointerException before then.
	 */
	private MLMModel hardwareModel;
	/**
	 * Holds the pending HEM and SSM edits; it is compared against hardwareModel on save and
	 * reloaded from it on revert.
	 */
	private DirtyMLMModel dirtyModel;
	private InstrumentWarningHandler iwh;
	private String serviceName;
	/**
	 * Passed unchanged to the MLMModel constructor in initModels; this class never reads its
	 * contents itself.
	 */
	private HashMap initialMap;
	private MLMServerModel server;
	
	/**
	 * @param mlmHostAddress
	 * @param mlmPort
	 */
	public ClientMLMModel(String mlmHostAddress, Integer mlmPort){
		hostAddress = mlmHostAddress;
		port = mlmPort;
	}
	
	/**
	 * @param RuskinService the MLMServerModel backing this model
	 * @param initialMap
	 */
	public ClientMLMModel(Object RuskinService, HashMap initialMap){
		this.initialMap = initialMap;
		// The first argument is cast at once, so any object other than an MLMServerModel throws
		// ClassCastException here, while null is accepted and stored.
		this.server = (MLMServerModel)RuskinService;
	}
	
	public void initialise() throws RBRFatalException, RBRErrorException,RBRWarningException, MalformedURLException{
	}
	
	/**
	 * Called when we are ready to start sharing this model
	 */
	public void startup() throws RBRFatalException, RBRErrorException,RBRWarningException, MalformedURLException{
		/*
		 * Instantiate the model and read the HEM details.
		 */
		initModels();
		
		/*
		 * Instantiate and configure the IWH
		 */
		iwh = new InstrumentWarningHandler();
		// iwh is created only here, so it is null before startup; this object is registered as a
		// receiver of its warnings.
		iwh.addInstrumentWarningListener(this);
	}

	
	/**
	 * Order matters: the dirty model is seeded from the HEM description just read from hardware,
	 * giving saveHEMChanges a baseline to diff against.
	 */
	private void initModels() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
		//Create the MLMModel
		hardwareModel = new MLMModel(this.server, initialMap);
		
		//Make a copy of it for later..
		HEMDescription mlmDescriptionCopy = hardwareModel.getHEMDetails();
		dirtyModel = new DirtyMLMModel(mlmDescriptionCopy);
	}

	/**
	 * Starts discovering SSMs
	 * @throws RBRFatalException 
	 * @throws RBRErrorException 
	 * @throws RBRWarningException 
	 */
	public void startSSMDiscovery() throws RBRFatalException, RBRErrorException, RBRWarningException{
		hardwareModel.startSSMDiscovery();
	}
	
	/**
	 * Checks if SSM discovery finished
	 * @throws RBRWarningException 
	 * @throws RBRErrorException 
	 * @throws RBRFatalException 
	 */
	public Boolean isSSMDiscoveryFinished() throws RBRFatalException, RBRWarningException, RBRErrorException{
		return hardwareModel.isSSMDiscoveryFinished();
	}
	
	/**
	 * Returns a list of discovered SSM channels
	 * @throws RBRWarningException 
	 * @throws RBRErrorException 
	 * @throws RBRFatalException 
	 */
	public String[] getSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException{
		// Returns channel names as Strings from the hardware model's getSSMChanels, unlike the
		// Integer[] channels declared in AbstractMLMModel.
		return hardwareModel.getSSMChanels();
	}

	/**
	 * Starts reading all SSM details
	 */
	public void readSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException{
		hardwareModel.readSSMChannels();
	}

	/**
	 * Returns the HEM's RTC
	 */
	public LocalDateTime getHEMTime() {
		// Defaults to the local clock so that a failed read still yields a time; any exception
		// from the HEM read is logged and this default is returned.
		LocalDateTime rtc = new LocalDateTime();
		try{
			rtc = hardwareModel.getHEMTime();
		}catch(Exception e){
			debugLogger.error(e.getMessage());
		}
		return rtc;
	}
	
	/**
	 * Sets the HEM's time to be the system time
	 * @throws RBRWarningException 
	 * @throws RBRErrorException 
	 * @throws RBRFatalException 
	 */
	public void setHEMCurrentTime() throws RBRFatalException, RBRWarningException, RBRErrorException{
		// Sends the computer's current local time, a joda LocalDateTime without a time zone, to
		// the HEM.
		LocalDateTime currentTime = new LocalDateTime();
		hardwareModel.setHEMTime(currentTime);
	}

	/**
	 * Starts polling all SSMs
	 * @throws RBRWarningException 
	 * @throws RBRErrorException 
	 * @throws RBRFatalException 
	 */
	public void startPolling() throws RBRFatalException, RBRErrorException, RBRWarningException{
		hardwareModel.startPolling();
	}
	
	/**
	 * Checks if polling finished
	 * @throws RBRWarningException 
	 * @throws RBRErrorException 
	 * @throws RBRFatalException 
	 */
	public Boolean isPollingFinished() throws RBRFatalException, RBRWarningException, RBRErrorException{
		return hardwareModel.isPollingFinished();
	}
	
	/**
	 * Reads the polling results
	 * @throws RBRWarningException 
	 * @throws RBRErrorException 
	 * @throws RBRFatalException 
	 */
	public Object[] getPollingResults() throws RBRFatalException, RBRErrorException, RBRWarningException{
		return hardwareModel.getPollingResults();
	}

	public Double getHEMBatteryVoltage() {
		Double voltage = 0D; //returned as is if reading fails
		// Exceptions are caught without logging, leaving the 0 default in place.
		try{
			voltage = hardwareModel.getHEMBatteryVoltage();
		}catch(Exception e){
			
		}
		return voltage;
	}

	/**
	 * Unlike getHEMBatteryVoltage, failures reach the caller as RBR exceptions instead of becoming
	 * 0.
	 */
	public Double readHEMBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.readHEMBatteryVoltage();
	}

	public Double getSSMBatteryVoltage(String name) {
		// Same pattern as the HEM voltage: 0 is returned if reading the named SSM throws, and
		// nothing is logged.
		Double voltage = 0D;
		try{
			voltage = hardwareModel.getSSMBatteryVoltage(name);
		}catch(Exception e){
			
		}
		return voltage;
	}

	public Double readSSMBatteryVoltage(String name) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.readSSMBatteryVoltage(name);
	}

	/**
	 * If reading the details throws, the error is logged and null is still stored for the channel
	 * in the dirty model; the dirty model must exist, so startup must have run.
	 */
	public void readSSMDetails(String channel)  {
		SSMDescription ssm = null;
		try{
			ssm = hardwareModel.getSSMDetails(channel);
		}catch(Exception e){
			debugLogger.error(e.getMessage());
		}
		this.getDirtyModel().addSSMDescription(channel, ssm);
	}
	
	public String getInstrumentName() {
		// Joins model and serial with one space, e.g. model "M" and serial "42" give "M 42"; a
		// part is "" when its read fails with an RBRInstrumentException.
		return getModel()+SPACE+getSerialID();
	}

	public String getModel() {
		String model = "";
		
		try {
			// Returns "" without throwing when the hardware model or its HEM description is
			// missing, logging which case was hit; getHEMDetails is called once to test for null
			// and again to read the model.
			if(hardwareModel == null){
				debugLogger.error("NULL");
			}else if (hardwareModel.getHEMDetails() == null){
				debugLogger.error("NULL2");
			}else{
				model = hardwareModel.getHEMDetails().getModel();
			}
		} catch (RBRInstrumentException hwe) {
			debugLogger.error(hwe.getSeverity()+SEMICOLON+hwe.getMessage());
		}
		return model;
	}

	public Double getFirmwareVersion() {
		return null;
	}

	public String getSerialID() {
		String serial = "";
		try {
			// There is no null check here, unlike getModel; only RBRInstrumentException is caught,
			// and it is turned into an empty string.
			serial = hardwareModel.getHEMDetails().getSerialNumber();
		} catch (RBRInstrumentException hwe) {
			debugLogger.error(hwe.getSeverity()+SEMICOLON+hwe.getMessage());
		}
		return serial;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * hostAddress is not changed here; only the host/port constructor sets it.
	 */
	public void setHost(String host) {
	}

	public String getHost() {
		return hostAddress;
	}

	public void setRPCPort(int RPCPort) {
		port = RPCPort;
	}

	public int getRPCPort() {
		return port;
	}

	public SleepStatus getSleepStatus() {
		return null;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public boolean isMicroSalinometer() {
		return false;
	}

	/**
	 * Reports false before startup, when there is no hardware model to ask.
	 */
	public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(hardwareModel!=null){
			if(hardwareModel.isSimulated()){
				return true;
			}
		}
		return false;
	}

	public boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return isSupported;
	}

	public void removePropertyChangeListener(IPropertyChangeListener change) {
	}

	public void setConnected(boolean connected) {
		
	}

	public void setConnectionTime(Date serverTime) {
		
	}

	public void setLocal(boolean local) {
		isLocal = local;
	}

	public void setServiceName(String name) {
		serviceName = name;
		
	}

	public void setShared(boolean share) {
	}

	public void setSleepStatus(SleepStatus sleepStatus) {
	}

	public void startDownload(IDataset dataset, boolean expedite,
			boolean fullMemory, boolean export) throws RBRFatalException, RBRErrorException, RBRWarningException {
		
	}

	public void instrumentWarning(InstrumentWarning iw) {
	}

	public void propertyChange(PropertyChangeEvent arg0) {
	}

	public void addDownloadMonitor(IDownloadMonitorListener monitor) {
		
	}

	public void addPropertyChangeListener(IPropertyChangeListener arg0) {
		
	}

	public void cleanDownloadMonitor() {
		
	}

	public Double getCachedDownloadProgress() {
		return 0D;
	}

	public Double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return null;
	}

	public void removeDownloadMonitor(IDownloadMonitorListener monitor) {
		
	}
	
	public String getContainerKey() {
		// Fixed key, the same for every instance.
		return "MLM";
	}
	
	/**
	 * Writes only the HEM settings that differ between the dirty model and the hardware.
	 */
	public void saveHEMChanges() throws RBRFatalException, RBRErrorException, RBRWarningException{
		// Nothing is read or written when the dirty model reports no HEM edits.
		if(dirtyModel.isHEMDirty() == false) return;
		
		//Write HEM details
		HEMDescription dirtyHEM = dirtyModel.getHEMDescription();
		// realHEM is read once before any write, so each comparison uses the hardware values as
		// they stood when the save began; equals is called on the real values, so those must be
		// non-null.
		HEMDescription realHEM = hardwareModel.getHEMDetails();

		// Example: hardware baud 9600 and dirty baud 19200 differ, so setHEMBaud is sent; equal
		// values send nothing, and each later setting follows the same rule.
		if(realHEM.getBaud().equals(dirtyHEM.getBaud()) == false){
			this.hardwareModel.setHEMBaud(dirtyHEM.getBaud());
		}

		if(realHEM.getCharacterTimeout().equals(dirtyHEM.getCharacterTimeout()) == false){
			this.hardwareModel.setHEMCharTimeout(dirtyHEM.getCharacterTimeout());
		}

		if(realHEM.getCharacterTimeoutEnable().equals(dirtyHEM.getCharacterTimeoutEnable()) == false){
			this.hardwareModel.setHEMCharTimeoutEnable(dirtyHEM.getCharacterTimeoutEnable());
		}

		if(realHEM.getDisplayACKEnable() != dirtyHEM.getDisplayACKEnable()){
			this.hardwareModel.setHEMDisplayAckEnable(dirtyHEM.getDisplayACKEnable());
		}

		if(realHEM.getDisplayNACKEnable() != dirtyHEM.getDisplayNACKEnable()){
			this.hardwareModel.setHEMDisplayNAckEnable(dirtyHEM.getDisplayNACKEnable());
		}

		if(realHEM.getEscapeCharacterCount().equals(dirtyHEM.getEscapeCharacterCount()) == false){
			this.hardwareModel.setHEMEscapeCharCount(dirtyHEM.getEscapeCharacterCount());
		}

		if(realHEM.getEscapeCharacter().equals(dirtyHEM.getEscapeCharacter()) == false){
			this.hardwareModel.setHEMEscapeCharHex(dirtyHEM.getEscapeCharacter());
		}

		if(realHEM.getMaxCharacters().equals(dirtyHEM.getMaxCharacters()) == false){
			this.hardwareModel.setHEMMaxCharacters(dirtyHEM.getMaxCharacters());
		}

		if(realHEM.getMaxRetryCount().equals(dirtyHEM.getMaxRetryCount()) == false){
			this.hardwareModel.setHEMMaxRetryCount(dirtyHEM.getMaxRetryCount());
		}

		if(realHEM.getRequestACKEnable() != dirtyHEM.getRequestACKEnable()){
			this.hardwareModel.setHEMRequestAckEnable(dirtyHEM.getRequestACKEnable());
		}

		if(realHEM.getSendCharAndEnable() != dirtyHEM.getSendCharAndEnable()){
			this.hardwareModel.setHEMSendCharAndEnable(dirtyHEM.getSendCharAndEnable());
		}

		if(realHEM.getSendCharacterEnable() != dirtyHEM.getSendCharacterEnable()){
			this.hardwareModel.setHEMSendCharEnable(dirtyHEM.getSendCharacterEnable());
		}

		if(realHEM.getSendCharacter().equals(dirtyHEM.getSendCharacter()) == false){
			this.hardwareModel.setHEMSendCharHex(dirtyHEM.getSendCharacter());
		}

		if(realHEM.getSleepTimeout().equals(dirtyHEM.getSleepTimeout()) == false){
			this.hardwareModel.setHEMSleepTimeout(dirtyHEM.getSleepTimeout());
		}

		if(realHEM.getHWFlowControl() != dirtyHEM.getHWFlowControl()){
			this.hardwareModel.setHEMHWFlowControlEnable(dirtyHEM.getHWFlowControl());
		}

		if(realHEM.getChannelTimeout().equals(dirtyHEM.getChannelTimeout()) == false){
			this.hardwareModel.setHEMChannelTimeout(dirtyHEM.getChannelTimeout());
		}

		if(realHEM.getPollEnable() != dirtyHEM.getPollEnable()){
			this.hardwareModel.setHEMPollEnable(dirtyHEM.getPollEnable());
		}

		if(realHEM.getPollInterval().equals(dirtyHEM.getPollInterval()) == false){
			this.hardwareModel.setHEMPollIntervalTime(dirtyHEM.getPollInterval());
		}

		if(realHEM.getPollLatency().equals(dirtyHEM.getPollLatency()) == false){
			this.hardwareModel.setHEMPollLatency(dirtyHEM.getPollLatency());
		}

		//The HEM should be clean now
		dirtyModel.setIsHEMDirty(false);
	}
	
	public void saveAllSSMChanges() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Iterates the channels the dirty model holds, so SSMs present only on the hardware are
		// skipped; each channel's own dirty flag decides whether it is written.
		for(String channel : dirtyModel.getSSMChannels()){
			saveSSMChanges(channel);
		}
	}

	private void saveSSMChanges(String channel) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(dirtyModel.isSSMDirty(channel) == false) return;
		
		//Write SSM details
		SSMDescription realSSM = this.hardwareModel.getSSMDetails(channel);
		SSMDescription dirtySSM = this.dirtyModel.getSSMDescription(channel);
		
		// Returning here leaves the channel's dirty flag set, so the channel stays dirty for the
		// next save.
		if(realSSM == null || dirtySSM == null) return;

		if(realSSM.getBaud().equals(dirtySSM.getBaud()) == false){
			this.hardwareModel.setSSMBaud(channel, dirtySSM.getBaud());
		}

		if(realSSM.getCharacterTimeout().equals(dirtySSM.getCharacterTimeout()) == false){
			this.hardwareModel.setSSMCharTimeout(channel, dirtySSM.getCharacterTimeout());
		}

		if(realSSM.getCharacterTimeoutEnable() != dirtySSM.getCharacterTimeoutEnable()){
			this.hardwareModel.setSSMCharTimeoutEnable(channel, dirtySSM.getCharacterTimeoutEnable());
		}

		if(realSSM.getDisplayACKEnable() != dirtySSM.getDisplayACKEnable()){
			this.hardwareModel.setSSMDisplayAckEnable(channel, dirtySSM.getDisplayACKEnable());
		}

		if(realSSM.getDisplayNACKEnable() != dirtySSM.getDisplayNACKEnable()){
			this.hardwareModel.setSSMDisplayNAckEnable(channel, dirtySSM.getDisplayNACKEnable());
		}

		if(realSSM.getEscapeCharacterCount().equals(dirtySSM.getEscapeCharacterCount()) == false){
			this.hardwareModel.setSSMEscapeCharCount(channel, dirtySSM.getEscapeCharacterCount());
		}

		if(realSSM.getEscapeCharacter().equals(dirtySSM.getEscapeCharacter()) == false){
			this.hardwareModel.setSSMEscapeCharHex(channel, dirtySSM.getEscapeCharacter());
		}

		if(realSSM.getMaxCharacters().equals(dirtySSM.getMaxCharacters()) == false){
			this.hardwareModel.setSSMMaxCharacters(channel, dirtySSM.getMaxCharacters());
		}

		if(realSSM.getMaxRetryCount().equals(dirtySSM.getMaxRetryCount()) == false){
			this.hardwareModel.setSSMMaxRetryCount(channel, dirtySSM.getMaxRetryCount());
		}

		if(realSSM.getRequestACKEnable() != dirtySSM.getRequestACKEnable()){
			this.hardwareModel.setSSMRequestAckEnable(channel, dirtySSM.getRequestACKEnable());
		}

		if(realSSM.getSendCharAndEnable() != dirtySSM.getSendCharAndEnable()){
			this.hardwareModel.setSSMSendCharAndEnable(channel, dirtySSM.getSendCharAndEnable());
		}

		if(realSSM.getSendCharacterEnable() != dirtySSM.getSendCharacterEnable()){
			this.hardwareModel.setSSMSendCharEnable(channel, dirtySSM.getSendCharacterEnable());
		}

		if(realSSM.getSendCharacter().equals(dirtySSM.getSendCharacter()) == false){
			this.hardwareModel.setSSMSendCharHex(channel, dirtySSM.getSendCharacter());
		}

		if(realSSM.getSleepTimeout().equals(dirtySSM.getSleepTimeout()) == false){
			this.hardwareModel.setSSMSleepTimeout(channel, dirtySSM.getSleepTimeout());
		}
		
		if(realSSM.getGID1().equals(dirtySSM.getGID1()) == false){
			// The Integer argument selects which of the three GID slots is written, matching
			// getGID1 through getGID3.
			this.hardwareModel.setSSMGID(channel, new Integer(1), dirtySSM.getGID1());
		}
		
		if(realSSM.getGID2().equals(dirtySSM.getGID2()) == false){
			this.hardwareModel.setSSMGID(channel, new Integer(2), dirtySSM.getGID2());
		}
		
		if(realSSM.getGID3().equals(dirtySSM.getGID3()) == false){
			this.hardwareModel.setSSMGID(channel, new Integer(3), dirtySSM.getGID3());
		}

		// Cleared only after every differing setting has been written without an exception.
		dirtyModel.setIsSSMDirty(channel, false);
	}
	
	public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
	}

	public void shutdown() {
	}
	
	/**
	 * Discards the changes made to the dirty model by loading the hardware HEM values back into it.
	 * @throws RBRErrorException 
	 * @throws RBRFatalException 
	 * @throws RBRWarningException 
	 */
	public void revertDirtyHEMDescription() throws RBRFatalException, RBRErrorException, RBRWarningException{
		//copy the original description to the dirty model
		HEMDescription realHEMDescription = hardwareModel.getHEMDetails();
		// Replaces the dirty HEM values with those read from hardware; SSM edits are untouched,
		// since revertDirtySSMDescriptions handles those.
		dirtyModel.initHEMDescription(realHEMDescription);
	}

	/**
	 * Undo any changes to the SSMs
	 */
	public void revertDirtySSMDescriptions() {
		//get the SSMs
		dirtyModel.clearSSMs();
		// The dirty SSMs were cleared just above, so channels missing from the hardware map are
		// dropped; entries whose description is null are skipped and also end up absent.
		HashMap ssms = hardwareModel.getSSMMap();
		
		//copy them to the dirty model
		Iterator iter = ssms.keySet().iterator();
		while(iter.hasNext()){
			String ssmName = (String)iter.next();
			SSMDescription ssmDescription = (SSMDescription)ssms.get(ssmName);
			if(ssmDescription != null){
				dirtyModel.addSSMDescription(ssmName, ssmDescription);
			}
		}
	}
	
	public void setDataset(IDataset dataset) {
		
	}

	public IDataset getDataset() {
		return null;
	}

	public void setINStatContainer(INStatContainer newINStatInterface) {
			
	}

	public void setisInitialising(boolean value) {

	}

	/**
	 * Always false; setisInitialising does not change it.
	 */
	public Boolean isInitialising() {
		return false;
	}
	
	/**
	 * Null until startup; callers edit the returned model directly, and those edits are what the
	 * save methods diff against the hardware.
	 */
	public DirtyMLMModel getDirtyModel(){
		return dirtyModel;
	}
}

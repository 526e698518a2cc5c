/*
 * Keeps the connection settings for one MLM at a time, filled in through its setters, and uses
 * them to open or close a client connection. connectMLM builds a ClientMLMModel from hostAddress
 * and port, starts it, adds it to the MLM registry, then sets its service name, locality,
 * connected flag and connection time. Only local instruments also go into the instrument registry.
 * disconnectMLM removes an instrument from the MLM registry by service name, and
 * updateInstrumentWithTXTRecord pushes the stored sleep status to the matching instrument. The
 * settings are shared state, so the setters must run before the call that reads them.
 */
package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class MLMConnectionManager {
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Created on the first getSingleton call; because the constructor is private, this is the only
	 * instance getSingleton hands out.
	 */
	private static MLMConnectionManager singleton = null;
	/**
	 * Both registries are fetched once, when the singleton is built, so this object keeps the
	 * references those managers returned at that moment.
	 */
	private InstrumentRegistry instrumentRegistry = (InstrumentRegistry)LocalInstrumentManager.getSingleton().getRegistry();
	private IMLMRegistry mlmRegistry = MLMManager.getSingleton().getRegistry();
	private String hostAddress;
	private Integer port;
	private String serviceName;
	private boolean isPublic;
	private boolean isLocal;
	private SleepStatus instrumentSleepStatus;
	private String instrumentName;
	
	private MLMConnectionManager(){}
	
	public static MLMConnectionManager getSingleton(){
		if (singleton == null){
			singleton = new MLMConnectionManager();
		}
		return singleton;
	}
	
	public void setHostAddress(String hostAddress){
		this.hostAddress = hostAddress;
	}
	
	public String getHostAddress(){
		return hostAddress;
	}
	
	public void setPort(Integer port){
		this.port = port;
	}
	
	public Integer getPort(){
		return port;
	}
	
	public void setPublic(boolean isPublic){
		this.isPublic = isPublic;
	}
	
	public boolean isPublic(){
		return isPublic;
	}
	
	public void setLocal(boolean isLocal){
		this.isLocal = isLocal;
	}
	
	public boolean isLocal(){
		return isLocal;
	}
	
	public void setSleepStatus(SleepStatus instrumentSleepStatus){
		this.instrumentSleepStatus = instrumentSleepStatus;
	}
	
	public void setServiceName(String serviceName){
		this.serviceName = serviceName;
	}
	
	public void setInstrumentName(String instrumentName){
		this.instrumentName = instrumentName;
	}
	
	public String getInstrumentName(){
		return instrumentName;
	}
	
	public synchronized void connectMLM() {
		IInstrument mlmModel = null;
		debugLogger.info("Connecting to: " + hostAddress + ":" + port);
		try {
			mlmModel = new ClientMLMModel(hostAddress, port);
			mlmModel.startup();
			mlmRegistry.addInstrument(mlmModel);
		} catch (MalformedURLException e) {
			debugLogger.error("Yikes! " + e.getMessage());
		} catch (RBRInstrumentException e) {
			debugLogger.error("Yikes! " + e.getMessage());
			// Clearing the model skips connect when startup or registration fails after the model
			// was constructed.
			mlmModel = null;
		}
		// connect is skipped when the ClientMLMModel could not be created or started.
		if (mlmModel != null) {
			connect(mlmModel);
		}
	}
	
	private synchronized void connect(IInstrument instrumentModel){
		debugLogger.debug("connecting to " + instrumentModel.getInstrumentName());
			
			// With no service name configured, the instrument's own name becomes its service name.
			if (serviceName == null){
				instrumentModel.setServiceName(instrumentModel.getInstrumentName());
			} else {
				instrumentModel.setServiceName(serviceName);
			}
			instrumentModel.setLocal(isLocal);
			instrumentModel.setConnected(true);
			instrumentModel.setConnectionTime(new Date());
			
			//only add the model to the registry if it is local. means no remote mlms are added.
			if(isLocal){
				instrumentRegistry.addInstrument(instrumentModel);
			}else{
				debugLogger.warn("Not adding remote instrument to registry");
			}
	}
	
	/**
	 * The parameter picks the instrument, not the stored serviceName field; only the MLM registry
	 * is changed, not the instrument registry.
	 */
	public synchronized void disconnectMLM(String serviceName){
		IInstrument mlmToRemove = mlmRegistry.getInstrumentByServiceName(serviceName);
		if (mlmToRemove != null){
			mlmRegistry.removeInstrument(mlmToRemove);
		} else {
			debugLogger.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
		}
	}
	
	/**
	 * Uses the stored serviceName and sleep status, so both setters must run first; nothing
	 * happens when no matching instrument is in the instrument registry or it is unsupported.
	 */
	public void updateInstrumentWithTXTRecord(){
		IInstrument currentInstrument = instrumentRegistry.getInstrumentByServiceName(serviceName);
		try {
			if (currentInstrument != null && currentInstrument.isSupported()){
					currentInstrument.setSleepStatus(instrumentSleepStatus);
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error("Could not update sleep status: " + e.getMessage());
		}
	}
}

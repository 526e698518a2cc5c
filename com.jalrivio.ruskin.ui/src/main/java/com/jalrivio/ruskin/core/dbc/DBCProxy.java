package com.jalrivio.ruskin.core.dbc;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * XMLRPC Client proxy object for a DBC instrument. This object implements the IInstrument interface to make it 
 * usable (almost) as any other instruments.
 * 
 *
 */
class DBCProxy implements IInstrument {
	
	private Logger debuglogger = Log4JLogger.getClientLogger();
	public XmlRpcClient client;
	
	static final Object[] empty = new Object[0];
	
	
	
							
	String instrumentName;
	private String host;

	private int port;
	private String servicename;
	private int index;
	private boolean connected;
	private boolean shared;
	private Double firmwareversion;

	private IDataset dataset;
	
	/**
	 * DBCProxy constructor
	 * @param host
	 * @param port
	 */
	public DBCProxy(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Creates the XMLRPC client towards the DBC server
	 */
	@Override
	public void startup() {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		URL url = null;
		try {
			url = new URL("http://" + host + ":" + port + "/xmlrpc");
			debuglogger.info("DBC URL: " + url.toString());
			config.setServerURL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        config.setBasicUserName("USERNAME");
        config.setBasicPassword("PASSWORD");
        config.setEnabledForExtensions(true);
        
        client = new XmlRpcClient();
        client.setConfig(config);	
	}
	
	/**
	 * Query instrument's model name
	 * @return String containing instrument's model name
	 */
	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.core.logger.IInstrument#getModel()
	 */
	@Override
	public String getModel() {
		
		String model = null;
		        
        try {
        	model = (String) client.execute("RBRdbc.getModel", empty);
        } catch (XmlRpcException e) {
			e.printStackTrace();
		}
        
        return model;		
	}
	
	/**
	 * Query instrument's instrument name
	 * @return String containing instrument's instrument name
	 */
	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.core.logger.IInstrument#getInstrumentName()
	 */
	@Override
	public String getInstrumentName() {
		
		instrumentName = getModel() + " " + getSerialID();
		
		return instrumentName;		
	}
	
	/**
	 * Query instrument's firmware version
	 * @return Double containing instrument's firmware version
	 */
	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.core.logger.IInstrument#getFirmwareVersion()
	 */
	@Override
	public Double getFirmwareVersion() {
	
		Double version = null;
		
        try {
        		version = (Double) client.execute("RBRdbc.getFirmwareVersion", empty);
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}
		
		return version;		
	}
	
	/**
	 * Query instrument's serial number
	 * @return String containing instrument's serial number
	 */
	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.core.logger.IInstrument#getSerialID()
	 */
	@Override
	public String getSerialID() {
		
		String serialId = null;
		
        try {
        		serialId = (String) client.execute("RBRdbc.getSerialID", empty);	
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}
		
		return serialId;		
	}
	
	/**
	 * Return this host server IP address
	 * @return String containing host server IP address
	 */
	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.core.logger.IInstrument#getHost()
	 */
	@Override
	public String getHost() {
		
		return host;
	}
	
	/**
	 * Always returns true
	 * @return true
	 */
	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.core.logger.IInstrument#isLocal()
	 */
	@Override
	public boolean isLocal() {
		
		return true;
	}
	
	/**
	 * Returns the shared flag
	 * @return shared flag
	 */
	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.core.logger.IInstrument#isShared()
	 */
	public boolean isShared() {
		return shared;
	}

	@Override
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	@Override
	public void setConnectionTime(Date date) {
		return;

	}
	
	@Override
	public void setHost(String host) {
		this.host = host;
	}
		
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public void setLocal(boolean local) {
		return;

	}

	@Override
	public void setRPCPort(int port) {
		this.port = port;
	}

	@Override
	public void shutdown() {
		return;

	}
	
	public int getIndex() {
		return index;
	}

	@Override
	public int getRPCPort() {
		return port;
	}
	
	public void setShared(boolean shared) {
		return;

	}
	
	@Override
	public void setServiceName(String servicename) {
		this.servicename = servicename;
	}

	@Override
	public String getServiceName() {
		return servicename;
	}

	@Override
	public boolean isMicroSalinometer() {

		return false;
	}
	
    /**
     * Queries DBC for list of all ports available
     * @return String[] list of port names; empty array if the server does not respond
     */
	public String[] getHardwareAllAvailablePorts() {

		String[] ports;
		Object[] args = new Object[0];		
		ports = null;
    	Object[] result = null;
    	
        try {
        	result = (Object[]) client.execute("RBRdbc.getHardwareAllAvailablePorts", args);
        	String[] new_result = new String[result.length];  // managing an odd situation.... seems like result can only be extracted as an Object[] which cannot be cast as a String[]
        	for (int i = 0; i < result.length; i++) {
        		debuglogger.info("Hardware Port #" + i + ": " + (String) result[i]);
        		new_result[i] = (String) result[i];
        	}
        	return new_result;
            
        } catch (Exception e) {
        	debuglogger.error("No server response.");
        	return new String[0];
        }
	}

	/**
	 * Returns a fixed list of serial ports
	 */
	public String[] getHardwareSerialAvailablePorts() throws XmlRpcException {

		return new String[]{"/dev/ttyS1"};
	}

	/**
	 * Returns a fixed list of configured ports
	 * @return String[] list of configured ports
	 */
	public String[] getConfiguredPortsList() {
		
		return new String[]{"/dev/ttyS1"};
	}
	
	/**
	 * Query DBC for a specific configured port's meta table
	 * @param portname name of the port
	 * @return string representation of its meta table
	 */
	public String getPortMetatable(String portname) throws XmlRpcException {
		
		String result = null;
        Object[] args = null;
        
		args = new Object[]{portname};
		
        result = (String) client.execute("RBRdbc.getPortMetatable", args);
        
        return result;
	}
	
	/**
	 * Query a specific port's thread state from DBC
	 * @param portname name of port
	 * @return string representation of its thread state
	 */
	public String getPortThreadState(String portname) {

		String result = null;
        Object[] args = new Object[]{portname};
        
        try {
        	result = (String) client.execute("RBRdbc.getPortThreadState", args);
        } catch (XmlRpcException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Query a specific port's thread mode from DBC
	 * @param portname name of port
	 * @return string representation of its thread mode
	 */
	public String getPortThreadMode(String portname) {
		
		String result = null;
        Object[] args = new Object[]{portname};
        
        try {
        	result = (String) client.execute("RBRdbc.getPortThreadMode", args);
        } catch (XmlRpcException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Set a specific port's state in PAUSE through DBC
	 * @param portname name of port
	 */
	public void setPortStatePause(String portname) {
		
        Object[] args = new Object[]{portname};
        
        try {
        	client.execute("RBRdbc.setPortStatePause", args);
        } catch (XmlRpcException e) {
			e.printStackTrace();
		}
        
        return;
	}
	
	/**
	 * Resume a specific port's state from PAUSE through DBC
	 * @param portname name of port
	 */
	public void setPortThreadResume(String portname) {
		
        Object[] args = new Object[]{portname};
        
        try {
        	client.execute("RBRdbc.setPortStateResume", args);
        } catch (XmlRpcException e) {
			e.printStackTrace();
		}
        
        return;
	}

	@Override
	public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {

	}

	@Override
	public boolean isSimulated() {
		return false;
	}

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {

	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {

	}

	@Override
	public void setSleepStatus(SleepStatus status) {

	}

	@Override
	public SleepStatus getSleepStatus() {
		return null;
	}

	@Override
	public void startDownload(IDataset ds, boolean expedite, boolean fullMemory, boolean export) throws RBRFatalException,
			RBRErrorException, RBRWarningException {

	}

	@Override
	public Double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return 0.0;
	}

	@Override
	public Double getCachedDownloadProgress() {
		return 0.0;
	}

	@Override
	public void addDownloadMonitor(IDownloadMonitorListener list) {
		return;
	}

	@Override
	public void removeDownloadMonitor(IDownloadMonitorListener list) {
		return;
	}

	@Override
	public void cleanDownloadMonitor() {
		return;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public String getContainerKey() {
		return "NO_CONTAINER";
	}

	@Override
	public void initialise() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
		// Empty on purpose
		
	}

	@Override
	public void setisInitialising(boolean isInitialising) {
		// Empty on purpose
		
	}

	@Override
	public Boolean isInitialising() {
		return false;
	}

	@Override
	public void setDataset(IDataset dataset) {
		this.dataset = dataset;
	}

	@Override
	public IDataset getDataset() {
		return this.dataset;
	}

	@Override
	public void setINStatContainer(INStatContainer statContainer) {
		return;
	}


	
}

package com.jalrivio.ruskin.core.dbc;

import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.logger.INStatContainer;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Locale;

import org.apache.xmlrpc.XmlRpcException;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Instrument model backed by a DBCProxy over RPC. It also keeps SSH connection settings and an SSH
 * proxy.
 */
public class DBCModel implements IInstrument {

	/**
	 * META parameters
	 */
	private String serviceName;
	private String host;
	private int ssh_port;
	private int rpc_port;
	
	private Date connectionTime;
	private DBCProxy proxy;
	private DbcSshProxy sshproxy;
	private int index;
	private boolean isLocal;
	private boolean isPublic;
	
	/**
	 * DBCModel Parameters
	 */
	private Object[] instrumentchannels;
	/**
	 * Listeners are registered per property name through the String-keyed add and remove methods.
	 */
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private Date loggingstarttime;
	private Date loggingendtime;
	private Integer loggingsamplingperiod;
	private String instrumentName;
	private String memorytype;
	private Integer memorycapacity;
	private boolean calibrated;
	private double[][] calibrationcoefficients;
	private double[][] defaultcalibrationcoefficients;
	private String model;
	private Double firmwareversion;
	private Integer memoryheaderlength;
	private String serialID;
	private boolean isconnected;
	private Integer minimumIntegerSamplingPeriod;
	private boolean keptAwake;
	private Date modellastmodified;
	private String ssh_user;
	private String ssh_password;
	private IDataset dataset;
	
	
	/**
	 * Creates the DBCModel with the RPC and SSH connection parameters.
	 * @param app_host
	 * @param app_port
	 * @param port
	 * @param userName
	 * @param password
	 */
	public DBCModel(String app_host,	int app_port, int port, String userName, String password) {
		
		// app_port is the RPC port and port is the SSH port; the argument order differs from the
		// field order.
		this.host = app_host;
		this.ssh_port = port;
		this.rpc_port = app_port;
		
		this.ssh_user = userName;
		this.ssh_password = password;
		
	}
	
	/**
	 * Simple startup that registers the DBCProxy, opens the SSH proxy and reads the instrument
	 * information.
	 */
	public void startup()
	{
		// The proxy must exist before readDBCInformation runs. Proxy-backed methods called before
		// startup hit a null proxy.
		proxy = new DBCProxy(this.host, this.rpc_port);
		sshproxy = new DbcSshProxy(this.ssh_user, this.host, this.ssh_port, this.ssh_password);
		readDBCInformation();
	}
	
	public void addPropertyChangeListener(String instrumentKey, PropertyChangeListener instrumentListener) {
		changeSupport.addPropertyChangeListener(instrumentKey, instrumentListener);
	}

	public boolean isSSHConnected() {
		
		return sshproxy.isSshConnected();
	}
		
	public boolean isDBCEnabled() {

		return sshproxy.isDBCEnabled();

	}
	
	public void setDBCEnabled(boolean isEnabled) {
		
		sshproxy.setDBCEnabled(isEnabled);
	}
	
	public void DBCReboot() {
		
		sshproxy.DBCReboot();
	}

	/**
	 * The public setters stamp modellastmodified; readDBCInformation writes the fields directly
	 * and leaves the stamp unchanged.
	 */
	public void setModel(String model) {
		this.modellastmodified = new Date();
		this.model = model;
	}
	
	public String getModel() {
		return model;
	}
	
	public void setSerialNumber(Integer id) {
		// String concatenation turns a null id into "null" instead of throwing.
		this.serialID = id + ""; 
		this.modellastmodified = new Date();
	}
	
	public String getSerialID() {
		return this.serialID;
	}
	
	public String getInstrumentName() {
		// Built from model and serialID, not from the instrumentName field; for example, model
		// "ABC" and serial "123" give "ABC 123". A null part prints as "null". Locale.ENGLISH
		// keeps the formatting independent of the default locale.
		return String.format(Locale.ENGLISH, "%s %s", model, serialID);
	}
	
	public void setFirmwareVersion(Double firm) {
		
		this.firmwareversion = firm;
		this.modellastmodified = new Date();
	}
	
	public Double getFirmwareVersion() {
		return this.firmwareversion;
	}
	
	public boolean isShared() {
		return this.isPublic;
	}
	
	public void removePropertyChangeListener(String instrumentKey, PropertyChangeListener instrumentListener) {
		changeSupport.removePropertyChangeListener(instrumentKey, instrumentListener);
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return this.host;
	}
	
	public void setSSHPort(int sshport) {
		this.ssh_port = sshport;
	}
	
	public int getSSHPort() {
		return this.ssh_port;
	}
	
	public void setRPCPort(int rpcport) {
		this.rpc_port = rpcport;
	}
	
	public int getRPCPort() {
		return this.rpc_port;
	}
	
	public void setServiceName(String name) {
	}
	
	public void setLocal(boolean isLocalSer) {
		this.isLocal = isLocalSer;
	}
	
	public boolean isLocal() {
		return this.isLocal;
	}
	
	public void setShared(boolean isPublic) {
		this.isPublic = isPublic;
	}
	
	public boolean isPublic() {
		return this.isPublic;
	}
	
	@Override
	public String getServiceName() {
		return this.serviceName;
	}
	
	public void setConnectionTime(Date date) {
		this.connectionTime = date;
	}
	
	public Date getConnectionTime() {
		return this.connectionTime;
	}
	
	public void setIndex(int ind) {
		this.index = ind;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public void setConnected(boolean connected) {
		this.isconnected = connected;
	}
	
	public DBCProxy getProxy() {
		return this.proxy;
	}
	
	boolean isConnected() {
		return this.isconnected;
	}
	
	/**
	 * This method calls the appropriate proxy methods and retrieve the necessary
	 * values to fill the DBCModel
	 */
	private void readDBCInformation() {
		this.model = proxy.getModel();
		this.firmwareversion = proxy.getFirmwareVersion();
		this.serialID = proxy.getSerialID();
		this.instrumentName = proxy.getInstrumentName();
		// host and rpc_port are replaced by the values the proxy reports. Settings passed to the
		// constructor or setters are used only to open the connections.
		this.host = proxy.getHost();
		this.rpc_port = proxy.getRPCPort();
	}
	
	/**
	 * Retrieve an array of all the available hardware ports.
	 * 
	 * @return An array of string representing the port name of the available ports.
	 */
	public String[] getHardwareAllAvailablePorts() {		
		return proxy.getHardwareAllAvailablePorts();
	}

	/**
	 * Retrieve an array of the available hardware serial ports.
	 * 
	 * @return An array of string representing the port name of the available ports.
	 * @throws XmlRpcException 
	 */
	public String[] getHardwareSerialAvailablePorts() throws XmlRpcException {

		return proxy.getHardwareSerialAvailablePorts();
	}

	/**
	 * Retrieve the list of currently configured ports.
	 * 
	 * @return a list of port names.
	 */
	public String[] getConfiguredPortsList() {
		return proxy.getConfiguredPortsList();
	}
	
	/**
	 * Returns the name of the meta port.
	 * 
	 * @param portName
	 * @return The meta port string instance
	 * @throws XmlRpcException 
	 */
	public String getPortMetatable(String portName) throws XmlRpcException {
		
		// Returns the constant "META" whatever port name is given; no proxy call is made.
		return "META";
	}

	/**
	 * Returns the state of the port thread.
	 * @param _portname
	 * @return The port thread state
	 */
	public String getPortThreadState(String _portname) {
		return proxy.getPortThreadState(_portname);   
	}

	/**
	 * Returns the mode of the port thread.
	 * @param _portname
	 * @return The port thread mode
	 */
	public String getPortThreadMode(String _portname) {
		return proxy.getPortThreadMode(_portname);    
	}
	
	public void setPortStatePause(String portName) {
		proxy.setPortStatePause(portName);
	}
	
	public void setPortThreadResume(String portName) {
		proxy.setPortThreadResume(portName);
		
	}

	@Override
	public boolean isSimulated() {

		return false;
	}

	@Override
	public void addPropertyChangeListener(
			IPropertyChangeListener iPropertyChangeListener) {
		
	}

	@Override
	public void removePropertyChangeListener(
			IPropertyChangeListener iPropertyChangeListener) {
		
	}

	@Override
	public void setSleepStatus(SleepStatus status) {
		
	}

	@Override
	public SleepStatus getSleepStatus() {

		return  null;
	}

	@Override
	public void startDownload(IDataset dataset, boolean expedite,
			boolean fullMemory, boolean export) throws RBRFatalException,
			RBRErrorException, RBRWarningException {

		
	}

	@Override
	public Double getDownloadProgress() throws RBRFatalException,
			RBRErrorException, RBRWarningException {

		return 0.0;
	}

	@Override
	public Double getCachedDownloadProgress() {

		return 0.0;
	}

	@Override
	public void addDownloadMonitor(IDownloadMonitorListener downloadMonitor) {
		
		
	}

	@Override
	public void removeDownloadMonitor(IDownloadMonitorListener downloadMonitor) {

		
	}

	@Override
	public void cleanDownloadMonitor() {
		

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
	public void stopDownload() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		
		
	}

	@Override
	public void shutdown() {
		
	}

	@Override
	public void initialise() throws RBRFatalException, RBRErrorException,
			RBRWarningException, MalformedURLException {
		
	}

	@Override
	public boolean isMicroSalinometer() {

		return false;
	}

	@Override
	public void setINStatContainer(INStatContainer statContainer) {

		
	}

	@Override
	public void setisInitialising(boolean isInitialising) {

		
	}

	@Override
	public Boolean isInitialising() {

		return false;
	}

	@Override
	public void setDataset(IDataset dataset) {
		// Kept only in this field; getDataset returns the same reference.
		this.dataset = dataset;
	}
	
	public IDataset getDataset() {
		return this.dataset;
	}
	
}

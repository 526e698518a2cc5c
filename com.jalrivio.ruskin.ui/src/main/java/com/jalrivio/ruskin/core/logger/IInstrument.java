package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import java.net.MalformedURLException;
import java.util.Date;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Contract for an instrument model. InstrumentListener drives it in this order: initialise, then
 * connect and registration, then startup.
 */
public interface IInstrument {

   /**
    * Initialise the instrument.
    */
   void initialise() throws RBRFatalException, RBRErrorException,
         RBRWarningException, MalformedURLException;

   /**
    * Startup method to be called after the instrument has been initialised
    * and connected.
    */
   void startup() throws RBRFatalException, RBRErrorException,
         RBRWarningException, MalformedURLException;

   /**
    * An instruments model string.
    */
   String getModel();

   /**
    * The serial ID of this instrument
    */
   String getSerialID();

   /**
    * An instrument name.
    */
   String getInstrumentName();

   /**
    * The version of firmware the instrument has loaded.
    */
   Double getFirmwareVersion();

   /**
    * The host of this instrument.
    */
   void setHost(String host);

   /**
    * Returns the host given to setHost.
    */
   String getHost();

   /**
    * The RPC port this instrument has open.
    */
   void setRPCPort(int port);

   /**
    * Returns the port given to setRPCPort.
    */
   int getRPCPort();

   /**
    * The service name for the RPC server listed in the zeroconf registry for
    * this instrument.
    * 
    * @param serviceName
    */
   void setServiceName(String serviceName);

   /**
    * Registry lookups and disconnects use this name as the key.
    */
   String getServiceName();

   /**
    * If this instrument is locally attached (ie. Serial connected) this will be
    * set true.
    * 
    * @param local
    */
   void setLocal(boolean local);

   boolean isLocal();

   /**
    * @return the container key of this instrument
    */
   String getContainerKey() throws RBRFatalException, RBRWarningException,
         RBRErrorException;

   /**
    * A simulation flag is set for any testing loggers and this method returns
    * it's status.
    * 
    * @return true if the instrument is set to a simulation mode, false
    *         otherwise.
    */
   boolean isSimulated() throws RBRFatalException, RBRErrorException,
         RBRWarningException;

   /**
    * InstrumentListener sets this to true, together with the connection time, during connect.
    */
   void setConnected(boolean connected);

   void setConnectionTime(Date connectionTime);

   /**
    * Add a property change listener.
    */
   void addPropertyChangeListener(IPropertyChangeListener listener);

   /**
    * Remove a property change listener.
    */
   void removePropertyChangeListener(IPropertyChangeListener listener);

   /**
    * Set the instruments SleepStatus
    * 
    * @param status
    */
   void setSleepStatus(SleepStatus status);

   /**
    * Get the instruments SleepStatus
    */
   SleepStatus getSleepStatus();

   /**
    * Fills the given dataset. The three flags choose a full-speed download, a download of the
    * entire memory, and whether the file is opened when done. Progress is available through
    * getDownloadProgress and the download monitors.
    */
   void startDownload(IDataset dataset, boolean expedite,
         boolean fullMemory, boolean export)
         throws RBRFatalException, RBRErrorException, RBRWarningException;

   void stopDownload() throws RBRFatalException, RBRErrorException,
         RBRWarningException;

   /**
    * @return a value indicating how much of the download has been completed.
    */
   Double getDownloadProgress() throws RBRFatalException, RBRErrorException,
         RBRWarningException;

   /**
    * @return the last stored value of the download progress.
    */
   Double getCachedDownloadProgress();

   /**
    * Add a download monitor to asynchronously get updates on the status of the
    * download.
    */
   void addDownloadMonitor(IDownloadMonitorListener dml);

   /**
    * Remove a download monitor.
    */
   void removeDownloadMonitor(IDownloadMonitorListener dml);

   void cleanDownloadMonitor();

   /**
    * Does this instrument (or ruskin, for that matter) support this L1 Logger.
    * 
    * @throws RBRFatalException
    * @throws RBRErrorException
    * @throws RBRWarningException
    */
   boolean isSupported() throws RBRFatalException, RBRErrorException,
         RBRWarningException;

   /**
    * Will shut down all communication with the instrument.
    */
   void shutdown();

   /**
    * Is this a Micro Salinometer?
    */
   boolean isMicroSalinometer();

   /**
    * Sets whether the instrument is initialising.
    * 
    * @param isInitialising
    */
   void setisInitialising(boolean isInitialising);

   /**
    * Returns a wrapper type. InstrumentListener sets it from the TXT record's initialising entry
    * through setisInitialising.
    */
   Boolean isInitialising();

   /**
    * Sets the dataset of this instrument.
    * 
    * @param dst
    */
   void setDataset(IDataset dst);

   IDataset getDataset();

   /**
    * Sets the NStat container of this instrument.
    * 
    * @param nStat
    */
   void setINStatContainer(INStatContainer nStat);

}

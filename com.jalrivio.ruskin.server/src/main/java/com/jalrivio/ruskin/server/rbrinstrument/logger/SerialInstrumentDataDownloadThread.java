package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Logic for downloading data from a serial instrument.
 */
public class SerialInstrumentDataDownloadThread extends Thread {
	private Logger debugLogger = Log4JLogger.getServerLogger(); 
	
	private int downloadprogress_bytes = 0;
	private Double downloadprogress_percent =0.0;
	private RBRPhysicalLogger instrument;
	/**
	 * Integer.MAX_VALUE means no estimate yet. It is also reset to this value when the user stops
	 * the download.
	 */
	private Integer downloadtimeremaining =Integer.MAX_VALUE;
	private int amountOfData=0;
	private Date downloadStarted;
	private boolean failed=false;
	
	private Integer normalBaud = null; // stays null until increaseBaud has stored the baud in use
	
	public SerialInstrumentDataDownloadThread(RBRPhysicalLogger instrument){
		super("SerialInstrumentDataDownloadThread");
		this.instrument = instrument;
	}
	
	
	/**
	 * Takes an argument from callee and sets variable 
	 * @param amountOfData
	 */
	public void setAmountOfDataToDownload(int amountOfData){
		this.amountOfData=amountOfData;
	}//end of setAmountOfDataToDownload
	
	
	/**
	 * Returns downloadprogress percentage. Downloadprogress is continuously updated 
	 * as packages are downloaded by thread.
	 * @return percent
	 */
	public Double getDownloadProgress() throws InstrCommException{
		// A user stop is not reported as an error here; progress reads 0.0 instead.
		if(this.failed && this.instrument.stopDownloading == false){
			debugLogger.error("Download incomplete");
			throw new InstrCommException("Data download failed");
		}
		if(this.instrument.stopDownloading){
			this.downloadprogress_percent = 0.0;			
		}
		return downloadprogress_percent;
	}//end of getDownloadProgress
	
	protected void resetDownloadProgress(){
		this.downloadprogress_percent = 0.0;
		this.downloadtimeremaining = Integer.MAX_VALUE;
	}
	
	
	/**
	 * Returns time in seconds remaining of download
	 * @return seconds remaining
	 */
	public Integer reportDownloadSecondsRemaining() throws InstrCommException{
		// Unlike getDownloadProgress, this throws on failure even after a user stop.
		if(this.failed){
			debugLogger.error("Download failed");
			throw new InstrCommException("Data download failed");
		}
		
		
		if(this.instrument.stopDownloading){
			this.downloadtimeremaining = Integer.MAX_VALUE;			
		}
		return downloadtimeremaining;				
	}//end of reportDownloadSecondsRemaining
	
	/**
	 * Attempts to increase baud rate used for data download in order to 
	 * reduce the time needed to download data from the logger
	 * @return true if the baud could not be increased
	 */
	public boolean increaseBaud(){
		// This local flag shadows the field. True means the baud was not raised.
		boolean failed = false;
		
		// Check whether the transport supports variable baud and
		// report failure if that is not the case
		if(this.instrument.getTransport().supportsVariableBaud()){
			
			// Get the baud currently used.
			this.normalBaud = ((RS232Transport)this.instrument.getTransport()).getBaud();
			try {
				this.instrument.setInstrumentTempBaudRate(Baudrates.BAUD_MAX.getBaud());
				debugLogger.info("D/L Baud rate: "+((RS232Transport)this.instrument.getTransport()).getBaud()) ;				
			} catch (RBRIllegalArgumentException e) {
				debugLogger.error("Unable to switch Baud rate to maximal Baud rate for downloading. Continue at default rate.");
				failed = true;
				// If the setting of the rate fails we continue with the current rate.
			} catch (InstrCommException e) {
				debugLogger.error("Unable to talk to logger");
				failed = true;
			}//end of try/catch
		}//end of if 
		else{
			debugLogger.error("Transpor does not support vairableBaud so we are not increasing the baud");
			failed = true;
		}//end of if
		
		return failed;
	}//end of increaseBaud

    /**
     * Attempts to revert to a baud rate previously used to communicate with instrument.
     */
    public void revertBaud() {
        if (instrument.getTransport() instanceof RS232Transport) {
            if (normalBaud != null) {
                try {
                    debugLogger.info("Reverting to baud: " + normalBaud);
                    instrument.setInstrumentTempBaudRate(normalBaud);
                } catch (RBRIllegalArgumentException e) {
                    debugLogger
                            .error("Unable to switch Baud rate to maximal Baud rate for downloading. Continue at default rate.");
                } catch (InstrCommException e) {
                    debugLogger.error("FIX THIS!");
                }//end of catch
            }//end of if
            else{
                debugLogger.info("Cannot revert baud - normalBaud has not yet been set");
            }
        }//end of if
        else{
            debugLogger.error("Unable to change baud of non-RS232 transport");
        }//end of else
    }//end of revertBaud
	
	
	/**
	 * Pauses streaming and optionally raises the baud. It then reads memory in packages, allowing
	 * up to three consecutive tries per package, and finally restores the baud and streaming.
	 */
	public void run(){

		debugLogger.info("Starting to download "+amountOfData);	
		
		int downloadSize = 0;
		int extraReadCount = 0;
		int maxTrials = 3;
		int trials = 0;
		double relOfBaudUsedForDownloading = 0.25; 
		
		char[] retdata = null;
		
		downloadStarted = new Date();
		
		// Disable any streaming currently in progress:
		boolean resumeAfter = false;
		try {
			// Streaming is resumed at the end only if it was on here.
			if(instrument.isStreaming()){
                instrument.setStreamingEnabled(false);
				resumeAfter = true;
				debugLogger.info("Disabling streaming during download");
			}
		} catch (InstrCommException e) {
			this.failed = true;
			debugLogger.warn("Unable to verify isStreaming");
		} catch (InstrCapabilityUnsupportedException e) {
			debugLogger.error("OUCH!");
		}
		
		if(this.instrument.isFullSpeedDownload()){
			debugLogger.info("Increasing baud for download");
			// A failed increase is only logged; reading still goes on at the
			// current baud.
			boolean baudFailed = this.increaseBaud();
			if(baudFailed){
				debugLogger.error("Unable to increase baud for download");
			}
		}
		
		Integer baud = this.instrument.getConnectionSpeed();
	
		// A package holds a quarter second of traffic. At 19200 baud that is 0.25*19200/8 = 600
		// bytes; at 115200 it is 3600.
		downloadSize = (int)(relOfBaudUsedForDownloading*baud)/8;   // Download package size in bytes.
		
		this.stop = false;
		this.downloadprogress_bytes = 0;
		
		// The non-short-circuit & evaluates every test. The loop ends on completion, user stop,
		// three failed tries or shutdown.
		while( (downloadprogress_bytes<amountOfData ) & (!this.instrument.stopDownloading) &(trials<maxTrials)  & !this.stop){	
			
			// This is a fraction from 0 to 1, not a percentage.
			downloadprogress_percent = (double)this.downloadprogress_bytes/(double)this.amountOfData;
			
			Date now = new Date();
			
			double downloadratio = (double)(now.getTime()-downloadStarted.getTime())/(double)1000;
			downloadratio = (double)downloadprogress_percent/downloadratio;
			
			// Fraction left divided by fraction per second. For example, 0.25 done after 10 s
			// gives 0.025/s, and 0.75/0.025 = 30 s remain. With no progress the rate is 0, and the
			// cast of infinity yields Integer.MAX_VALUE.
			downloadtimeremaining = new Integer((int)((1-downloadprogress_percent)/downloadratio));
		
			// Seconds per byte at 8 bits per byte. sendtime is only logged.
			Double bytetime = 1/(double)baud*8;
			Double sendtime = bytetime*downloadSize;			
			
			// Trims the last package so it ends exactly at amountOfData.
			if((downloadprogress_bytes+downloadSize)>amountOfData){
				downloadSize = amountOfData-downloadprogress_bytes;
			}//end of if

			debugLogger.debug("Download package size: "+downloadSize);
			debugLogger.debug("Package transmit time will be :"+sendtime+" secs");
					
			
			try {
				
				// At the last package, check whether the end of data plus header bytes lies beyond the buffer
				// and if so extend the download (at most 5 times).
				if ( ((downloadprogress_bytes+downloadSize)==amountOfData) && (extraReadCount<5) ) {
					extraReadCount++;					
					// Memory used plus header bytes may reach the buffer length. If so,
					// amountOfData grows to that address and the buffer is enlarged with its old
					// bytes kept.
					int highestEOFAddress = instrument.getMemoryUsed() + instrument.capabilities[Caps.HEADERBYTES.Address()];					
					if (highestEOFAddress>=instrument.memoryBuffer.length) {
						amountOfData = highestEOFAddress;
						if ((downloadprogress_bytes+downloadSize)!=amountOfData) {							
							debugLogger.info("Found some extra data so lets download that too " + amountOfData);
							// - need to deep copy so instrument down stream pointer byte positions are valid.
							byte[] tempBuff = new byte[amountOfData];
							for (int i = 0; i < instrument.memoryBuffer.length; i++) {
								tempBuff[i] = instrument.memoryBuffer[i];								
							}
							instrument.memoryBuffer = new byte[amountOfData];
							for (int i = 0; i < instrument.memoryBuffer.length; i++) {
								instrument.memoryBuffer[i] = tempBuff[i];								
							}
						}
					}
				}
				
				// make buffer big enough for chars from end address +1
				retdata = new char[downloadSize+1];
				
				// Start and stop go out as 4-digit hex, least significant first. The reply is one
				// char longer than the package, and only downloadSize chars are stored.
				String startaddr = RBRUtilities.toHexStringLSFirstLeadingZeros(downloadprogress_bytes,4);
				String stopaddr = RBRUtilities.toHexStringLSFirstLeadingZeros(downloadprogress_bytes+downloadSize,4);
				Integer downloadlength = new Integer(downloadSize+1);
				// Fixed at 0.25*1000*4 = 1000 ms whatever the baud. That is four times the nominal
				// quarter-second package time.
				int timeoutms =(int)(relOfBaudUsedForDownloading*1000*4);

				retdata = instrument.commandhandler.command_I( startaddr,stopaddr, downloadlength, timeoutms);

				
				if(trials>0){
					debugLogger.warn("****************************************Read package - Trial: "+trials);
				}
				debugLogger.debug("Download byte: "+downloadprogress_bytes+" to "+(downloadprogress_bytes+downloadSize));
				
				if(RBRUtilities.checksum_check_SingleByte(retdata) == false){
					debugLogger.warn("*************************************** CHECKSUM error during data download: Start address: "+downloadprogress_bytes+" Stop address: "+(downloadprogress_bytes+downloadSize));
					
					retdata = null;
					trials++;
					// Undone by the advance at the end of the loop, so the same package is read
					// again.
					downloadprogress_bytes-=downloadSize;
				}//end of if
				else{
					// Success resets the count, so maxTrials limits consecutive failures of one
					// package.
					trials=0;
				}//end of else
				
			} catch (InstrCommException e) {
				trials++;
				// Return to the previous byte start address.
				downloadprogress_bytes-=downloadSize;
				
				debugLogger.error("Exception: "+e.getMessage());
				debugLogger.error("Read package again - Trial: "+trials+" at Baud "+baud);
				
			} catch (RBRIllegalArgumentException e) {
				this.failed = true;
				debugLogger.error("PROBLEM IN DOWNLOAD");
				// Leaves the loop so the baud and streaming are still restored below.
				break;
			}//end of try / catch
			
			
			if(trials>=maxTrials){
				debugLogger.error("Tried to download package "+downloadprogress_bytes+" to "+(downloadprogress_bytes+downloadSize)+" "+maxTrials+" times. Will terminate download!");
				this.failed = true;
				break;
			}else if(this.instrument.stopDownloading){
				debugLogger.info("Download halted by user request");
				// A user stop also sets failed, yet getDownloadProgress still does not throw for
				// it.
				this.failed = true;
				break;
			}
			// Read of bytes successful, so write them to the instrument databuffer
			else if(retdata != null){
				
				for(int i =0;i<downloadSize;i++){
					if(!this.instrument.stopDownloading){
						this.instrument.memoryBuffer[(downloadprogress_bytes+i)] = (byte)retdata[i];
					}else{
						// Ends the copy mid-package once a stop is requested.
						i = downloadSize;
					}//end of else
				}//end of for
			}//end of else
			
			this.downloadprogress_bytes+=downloadSize;
			
		}//end of while
		
		if(this.instrument.stopDownloading){
			this.resetDownloadProgress();
		}
		// When amountOfData is 0 the loop never runs and this is 0.0/0.0, which is NaN.
		downloadprogress_percent = (double)this.downloadprogress_bytes/(double)this.amountOfData;
		
		// revertBaud only logs if no baud was stored earlier.
		if(this.instrument.isFullSpeedDownload()){
			// Revert to the baud rate used before the download
			this.revertBaud();
		}
		
		if (resumeAfter) {
			try {
				debugLogger.info("Re-enabling streaming after download");
				this.instrument.setStreamingEnabled(true);
			} catch (InstrCapabilityUnsupportedException e) {
				e.printStackTrace();
			} catch (InstrCommException e) {
				e.printStackTrace();
			}
		}
		
		debugLogger.info("*** DOWNLOAD THREAD FINISHED *** Problem: "+this.failed);
		
	}//end of run

	private boolean stop;

	/**
	 * Stops the download.
	 */
	public void shutdown() {						
		// Both flags are set because the loop checks stop as well as the instrument's
		// stopDownloading.
		synchronized(this) {
			stop = true;
		}//end of sync
		if (this.instrument != null) {
			this.instrument.stopDownload();
		}
	}//end of shutdown

}//end of class SerialInstrumentDataDownloadThread

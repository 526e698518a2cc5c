/*
 * Downloads a logger's memory in CRC-checked chunks on a background thread and hands each good
 * chunk to a separate L2ProcessDownload thread through the instrument's shared downloadBuffer
 * FIFO. run() sizes chunks and timeouts from the link speed and requests each chunk at a byte
 * offset. A bad chunk is requested again at the same offset at half the size, and the size grows
 * again after a success. Other threads poll getDownloadProgress and reportDownloadSecondsRemaining
 * while it runs, and can end it through shutdown or the instrument's stopDownloading flag. On a
 * serial link with full-speed download, the baud is raised before the transfer and reverted
 * afterwards.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.Date;

import org.apache.log4j.Logger;

public class L2DataDownloadThread extends Thread {
	
	private Logger debugLogger = Log4JLogger.getServerLogger();

	/**
	 * Byte offset of the next chunk to request; failure paths subtract the chunk size so the loop
	 * increment lands back on the same offset.
	 */
	private int downloadProgressBytes = 0;
	private Double downloadProgressPercent = 0.0;
	private PhysicalL2 instrument;
	/**
	 * Estimated seconds left; Integer.MAX_VALUE until run() makes its first estimate, and reported
	 * as MAX_VALUE again once stopDownloading is set.
	 */
	private Integer downloadTimeRemaining = Integer.MAX_VALUE;
	private int amountOfData = 0;
	private String filePath;
	private String comment;
	private String deploymentName;
	private Date downloadStarted;
	private boolean failed = false;
	/**
	 * Baud in use before increaseBaud switched to the maximum; while it is null, revertBaud
	 * changes nothing.
	 */
	private Integer normalBaud = null;

	private boolean stop;
	
	public L2DataDownloadThread(PhysicalL2 instrument, int amountOfData, String filePath, String deploymentName, String comment) {
		super("L2DataDownloadThread");
		this.instrument = instrument;
		this.amountOfData = amountOfData;
		this.filePath = filePath;
		this.deploymentName = deploymentName;
		this.comment = comment;
	}


	/**
	 * Returns a fraction from 0.0 to 1.0, not a percentage; it throws only while a failed download
	 * has not been marked stopped, and reports 0.0 once stopDownloading is set.
	 */
	public Double getDownloadProgress() throws InstrCommException {
		if(failed && !instrument.stopDownloading) {
			debugLogger.error("Download incomplete");
			throw new InstrCommException("Data download failed");
		}
		if(instrument.stopDownloading) {
			downloadProgressPercent = 0.0;
		}
		return downloadProgressPercent;
	}
	
	protected void resetDownloadProgress() {
		downloadProgressPercent = 0.0;
		downloadTimeRemaining = 3600;
	}
	
	public Integer reportDownloadSecondsRemaining() throws InstrCommException {
		if(failed) {
			debugLogger.error("Download failed");
			throw new InstrCommException("Data download failed");
		}
		if(instrument.stopDownloading) {
			downloadTimeRemaining = Integer.MAX_VALUE;
		}
		return downloadTimeRemaining;
	}
	
	public void run() {

		///////////////////////////////////////////////////////
		// Protocol and baud used for the data transport
		Integer protocol = 1;
		Integer baud;
		///////////////////////////////////////////////////////
		
		debugLogger.info("Start download. Bytes size: " + amountOfData);
		
		// Created before the consumer thread starts so the buffer exists before any packet is
		// offered; it holds at most 100 packets.
		instrument.downloadBuffer = new FixedLengthFIFO<Object[]>(100);
		(new L2ProcessDownload(instrument, filePath, deploymentName, comment, amountOfData)).start();
		
		char[] tempData = null;
		char bytes[] = null; 
		char tmpbytes[] = null; 
		int crc = 0;
		int attempts = 0;
		int maxTrials = 4;
		double speedCalculationOverhead = 0.5; //overhead for the processing delays of ruskin and the logger
		
		downloadStarted = new Date();
		int chunkSize = 68000;
		Integer timeout;
		int maxChunkSize;
		Integer extraDataTrial = 0;
		if(instrument.getLink().equals(Link.SERIAL)) {
			if(instrument.isFullSpeedDownload()) {
				debugLogger.info("Increasing baud for download");
				failed = increaseBaud();
				if(failed) {
					debugLogger.error("Unable to increase baud for download");
				}
			}
			//get the baud rate 
			baud = instrument.getSerialConnectionSpeed();
			//let's say we expect to hit 50% of capacity
			chunkSize = (int)(speedCalculationOverhead * baud) / 10;
			// Twice the expected transfer time: 5760 / 11520 * 1000 * 2 = 1000 ms, which the 2000
			// ms floor below raises.
			timeout =  (int)((chunkSize / (baud / 10.0)) * 1000 * 2);
		} else {
			//assume the link is connected via TCPIP on fast ethernet for now
			baud = 1100000;
			chunkSize = 68000;
			// 68000 / 110000 * 1000 * 2 = 1236 ms, also raised to the 2000 ms floor.
			timeout = (int) ((chunkSize / (baud / 10.0)) * 1000 * 2);
		}
		maxChunkSize = chunkSize;
		
		tempData = (char[])null;
		tmpbytes = (char[])null;
		
		stop = false;
		int c = 0;
		
		// Integer division happens first: 680000 bytes in 68000-byte chunks gives 1360000 / 68000
		// = 20, times 0.5 = 10 seconds.
		downloadTimeRemaining =(int)((amountOfData * 2 / chunkSize) * speedCalculationOverhead) ;
		
		// The attempts condition also ends retries that come through the exception path, whose
		// continue skips the maxTrials check further down.
		for(downloadProgressBytes = 0; (downloadProgressBytes < amountOfData & !instrument.stopDownloading & attempts < maxTrials) && !stop; downloadProgressBytes += chunkSize) {
			
			// Estimate the time remaining from the elapsed time and the progress made so far.
			downloadProgressPercent = downloadProgressBytes / (double) amountOfData;
			Double timeSinceItStarted = ((double)(new Date()).getTime() - (double)downloadStarted.getTime()) / 1000;
			Double downloadProgressPercentLeft = 1.0 - (double)downloadProgressPercent;
			// Remaining fraction divided by the rate so far: 25% done after 10 s gives 0.75 /
			// (0.25 / 10) = 30 s. At zero bytes this divides by zero, so the estimate is replaced
			// below.
			Double cacluatedDownloadProgressRemaining = downloadProgressPercentLeft / (downloadProgressPercent / timeSinceItStarted);
			
			//No progress yet, so use the initial estimate
			if(downloadProgressBytes == 0){
				cacluatedDownloadProgressRemaining = (amountOfData * 2 / chunkSize) * speedCalculationOverhead ;
			}
			downloadTimeRemaining = cacluatedDownloadProgressRemaining.intValue() + attempts;
			
			// Shrinks the last chunk to the bytes still outstanding.
			chunkSize = ((downloadProgressBytes + chunkSize) > amountOfData) ? amountOfData - downloadProgressBytes : chunkSize;
			if(attempts > 0) {
				// After a failed chunk the size halves and rounds up to a multiple of 4: 5760
				// becomes 2880, and 2882 becomes 1441 and then 1444.
				chunkSize = chunkSize / 2;
				// always divide by 4 exactly.
				while(chunkSize % 4 != 0) {
					chunkSize++;
				}
				timeout = (int)((chunkSize / (baud / 10.0)) * 1000 * 2);
				debugLogger.error("REDUCING CHUNK SIZE: "+chunkSize);
			}
			else {
				// After a success the size grows by half, up to maxChunkSize: 2880 becomes 4320,
				// and then 6480 is capped to 5760. It grows only when this chunk does not finish
				// the download and is below the maximum.
				int tempChunkSize = (chunkSize + (chunkSize / 2));
				while(tempChunkSize % 4 != 0) {
					tempChunkSize++;
				}

				if( ((downloadProgressBytes + chunkSize) < amountOfData)) {
					if(chunkSize != maxChunkSize) {
						if(tempChunkSize > maxChunkSize) {
							chunkSize = maxChunkSize;
						}
						else {
							chunkSize = tempChunkSize;
						}
						timeout = (int)((chunkSize / (baud / 10.0)) * 1000 * 2);
						debugLogger.error("INCREASING CHUNK SIZE: " + chunkSize);
					}
				}
				
			}

			try {
				// When the chunk about to be requested ends exactly at amountOfData, the memory in
				// use is checked again. Raising amountOfData keeps the loop running past the old
				// end for up to five such checks.
				if(baud >= 19200 && (downloadProgressBytes + chunkSize) == amountOfData) {
					// we are about to finish this transfer... 
					// check for more data, and if there is some, then 
					//extend the the dataTransfer to include that new data
					
					if(extraDataTrial < 5) {
						//let's limit this at five trials
						extraDataTrial++;
						int memoryUsed = instrument.getMemoryUsed();
						if(memoryUsed > amountOfData) {
							debugLogger.info("Found some extra data so lets download that too: " + (memoryUsed - amountOfData));
							amountOfData = memoryUsed;
						}
					}
				}
				
				//sanity check
				if(timeout < 2000) {
					timeout = 2000;
				}
				tempData = instrument.downloadCharArray(protocol, downloadProgressBytes, chunkSize, timeout, baud); 				
	
				if(tempData == null || tempData.length < 3 ) {
					debugLogger.error("****** Failed ******* ");
					++attempts;
					if(attempts < maxTrials) {
						bytes = (char[])null;
						// When attempts reaches maxTrials the offset is left as is, and the check
						// below ends the download.
						downloadProgressBytes -= chunkSize; 
					}
				}
				else {
					// the last two chars hold the CRC of the package
					chunkSize = tempData.length - 2;
					bytes = new char[chunkSize];
					
					for(int i=0;i<bytes.length;++i) {
						bytes[i] = tempData[i];
					}
					
					tmpbytes = new char[2];
					tmpbytes[0] = tempData[bytes.length];
					tmpbytes[1] = tempData[bytes.length+1];
					
					// The CRC is sent high byte first in the last two chars.
					crc = ((tmpbytes[0]&0xff) << 8) + ((tmpbytes[1])&0xff);
					crc = crc&0xFFFF;
	
					if(attempts > 0) {					
						debugLogger.warn("****************************************Read package - Trial: " + attempts);
					}	
					
					Integer crcCheck = CRC16CCITT.calulate_CRC(bytes);
					if(! crcCheck.equals( crc )) {
						debugLogger.error("CRC error: calculated  = " + Integer.toHexString(crcCheck).toUpperCase()
								+ ", returned CRC = " + Integer.toHexString(crc).toUpperCase());
						bytes = null;
						attempts++;
						downloadProgressBytes -= chunkSize;
					}
					else {
						// A good chunk resets attempts, so every chunk gets its own maxTrials
						// tries.
						attempts = 0;
					}					
				}
			} catch (InstrCommException e) {
				attempts++;
	
				//need to subtract the chunk size that we add at the end of the loop
				//as this will get itereated again 
				downloadProgressBytes -= chunkSize;
	
				debugLogger.error("Exception: "+e.getMessage());
	
				debugLogger.error("Read package again - Trial: " + attempts + " at Baud " 
						+ baud);
				// Skips queueing; the loop increment restores the offset that was just subtracted.
				continue;
			}
			
			if(attempts >= maxTrials) {
				debugLogger.error("Tried to download package " + downloadProgressBytes + " to " + (downloadProgressBytes+chunkSize) + " " + maxTrials + " times. Will terminate download!");
				failed = true;
				break;
			}
			else if(instrument.stopDownloading) {
				debugLogger.info("Download halted by user request");
				failed = true;
				break; // just exit!
			}
			else if (bytes != null) {
				++c;
				
				byte[] fifoPacket = new byte[bytes.length];
				for(int i=0; i<bytes.length; i++ ) {
					// Each char is narrowed to its low 8 bits.
					fifoPacket[i] = (byte)bytes[i];
				}

				// queue the package for L2ProcessDownload, which saves it to the file
				synchronized(instrument.downloadBuffer) {
					debugLogger.debug("OFFERING: "+c+"(size: "+fifoPacket.length+")");
					// Each packet is a sequence number, starting at 1, and its payload; the lock
					// on the buffer guards access to it.
					instrument.downloadBuffer.offer(new Object[] {c, fifoPacket});
				}
			}
		}
		
		if(instrument.stopDownloading) {
			resetDownloadProgress();
		}
		
		// Completed fraction after the loop, using the final offset.
		downloadProgressPercent = (double)downloadProgressBytes / (double)amountOfData;
		
		// From here on getDownloadProgress reports 0.0 and reportDownloadSecondsRemaining reports
		// MAX_VALUE.
		instrument.stopDownloading = true;

		debugLogger.info("*** DOWNLOAD THREAD FINISHED *** Problem: " + failed);
		if(instrument.isFullSpeedDownload()) {
			if(instrument.getLink().equals(Link.SERIAL)) {
				revertBaud();
			}
		}
	}

	
	public void shutdown() {
		synchronized(this) {
			stop = true;
		}

		if (instrument != null) {	
			instrument.stopDownload();
		}
	}
	
	/**
	 * Returns true on failure, and also when the transport cannot change baud; run() stores the
	 * result in failed.
	 */
	public boolean increaseBaud() {
		boolean failed = false;
		
		if(!instrument.getTransport().supportsVariableBaud()) {
			debugLogger.error("Transpor does not support vairableBaud so we are not increasing the baud");
			return true;
		}
		// Saved before switching so revertBaud can restore it.
		normalBaud = ((RS232Transport)instrument.getTransport()).getBaud();
		try {
			instrument.setSerialConnectionSpeed(Baudrates.BAUD_MAX.getBaud());
			debugLogger.info("D/L Baud rate: " + ((RS232Transport)instrument.getTransport()).getBaud());
		} catch (RBRIllegalArgumentException e) {
			debugLogger.error("Unable to switch Baud rate to maximal Baud rate for downloading. Continue at default rate.");
			failed = true;
		} catch (InstrCommException e) {
			debugLogger.error("Unable to talk to logger");
			failed = true;
		}

		return failed;
	}
	
	public void revertBaud() {
		if(instrument.getTransport() instanceof RS232Transport) {
			if(normalBaud != null) {
				try {
					debugLogger.info("Reverting to baud: "+normalBaud);
					instrument.setSerialConnectionSpeed(normalBaud);
				} catch (RBRIllegalArgumentException e) {
					debugLogger.error("Unable to switch Baud rate to maximal Baud rate for downloading. Continue at default rate.");
				} catch (InstrCommException e) {
					debugLogger.error("FIX THIS!");
				}
			}
			else {
				debugLogger.info("Cannot revert baud - normalBaud has not yet been set");
			}
		}
		else {
			debugLogger.error("Unable to change baud of non-RS232 transport");
		}		
	}
}

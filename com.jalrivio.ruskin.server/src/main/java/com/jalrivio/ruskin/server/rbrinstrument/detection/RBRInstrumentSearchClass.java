package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRPhysicalLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.RBRPhysicalMLM;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Detects which RBR instrument, if any, is on a transport
 */
public class RBRInstrumentSearchClass implements ISearchClass{

	private Logger debugLogger = Log4JLogger.getServerLogger();
	IProtocol foundInstrument;
	private IPortIO portIO;	
	private RBRInstrumentDectionCommandHandler commandhandler;
	private String model;
	private String serialID;
	private double firmwareVersion;
	private ITransport transport;
	
	
	/**
	 * 
	 * @param transport
	 */
	public RBRInstrumentSearchClass(ITransport transport) {	
		
		this.transport=transport;
		// The port is fetched once here and reused for every detection.
		this.portIO = transport.getPortIO();
		try {
			commandhandler = new RBRInstrumentDectionCommandHandler(portIO);
			
		} catch(IOException e) { };
		
	}

/**
 * Returns the instrument found
 */
	public IProtocol getInstrument() {
		return foundInstrument;
	}
	
	
	/**
	 * Used after transport is created to determine is an instrument (if at all) is
	 * available.
	 * @param withoutCR true to send the detection command without a carriage return
	 * @return true if an instrument was detected
	 */

	public boolean isConnected(Boolean withoutCR) {
		
		String responseStr = null;
		
		try {
			// Each detection is tried twice.
			if (withoutCR){
				responseStr = commandhandler.detectionCommand(2);
			}else{
				responseStr = commandhandler.detectionCommand_CR(2);
			}
		} catch (InstrCommNoAnswerException e) {
			responseStr ="";
		} catch (InstrCommIOException e) {
			debugLogger.error(e.getMessage());
			responseStr ="";
		} catch (InstrCommNullReturnException e) {
			responseStr ="";
		} catch (InstrCommUnknownCommandException e) {
			debugLogger.error(e.getMessage());
			responseStr ="";
		} catch (InstrCommBusyException e) {
			debugLogger.error(e.getMessage());
			responseStr ="";
		}
		
		if(readInstrumentNameDetails(responseStr)) {
			// A model containing "HEM" wins regardless of firmware. Otherwise firmware 10 or
			// higher selects PhysicalL2, so "10X2", parsed as 10.2, does.
			if (model != null && model.contains("HEM")){
				foundInstrument = new RBRPhysicalMLM(transport,model,serialID, firmwareVersion);
			}
			else if (firmwareVersion >= 10){
				foundInstrument = new PhysicalL2(transport,model,serialID, firmwareVersion);
			}else {
				foundInstrument = new RBRPhysicalLogger(transport,model,serialID, firmwareVersion);
			}
			return true;
		} 
			
		return false;
	}
	
	/**
	 * Given a particular detection command this class decodes the response 
	 * @param response  "RBR <model> <firmware version> <6 digit serial number>"
	 * @return true if has successfully read instrument name and details
	 */
	public boolean readInstrumentNameDetails(String response){
		if (response == null){
			debugLogger.debug("Null response");
			return false;
		} else if (!response.startsWith("RBR ")){
			return false;
		}
		
		// an 'X' in the firmware version stands for '.'
				  
		String split = ",";
		// For example, "RBR M, 6X4, 012345" becomes {"RBR", "M", "6X4", "012345"}. A doubled space
		// yields an empty word, so the count check fails.
		String[] info = response.replace(split, "").split(" "); // commas are dropped before splitting into words
		
		final int size = 4;		
		// There must be exactly four words and a serial of exactly six characters, so the
		// substring below always takes the whole word.
		if ((info.length != size) || (info[3].length() != 6)){
			return false;
		}

		Integer serialNumber; 
		try {
			serialNumber = Integer.parseInt(info[3].substring(0, 6)) ;
		} catch (NumberFormatException e){
			debugLogger.warn("Invalid instrument serial number: "+info[3]);
			return false;
		} catch (IndexOutOfBoundsException e){
			debugLogger.warn("Invalid size for serial number: "+info[3]);
			return false;
		}
		
		// Accepts 1 to 999999. "000000" parses to 0 and is rejected, and a signed six-character
		// word such as "-12345" is rejected as well.
		if (!((serialNumber > 0) && (serialNumber <= 999999))){
			debugLogger.warn("Invalid instrument serial number: "+serialNumber);
			return false;
		}
	
		try {
			// For example, "6x4" becomes "6.4", which parses to 6.4.
			info[2] = info[2].toUpperCase().replace("X", ".");
			firmwareVersion = Double.parseDouble(info[2]);
		} catch (NumberFormatException e){
			debugLogger.warn("Invalid firmware version: "+info[2]);
			return false;
		}
		
		model = info[1];
		// Kept as text so leading zeros survive, unlike serialNumber.
		serialID = info[3].substring(0, 6);
		
		return true;
	}



	

}

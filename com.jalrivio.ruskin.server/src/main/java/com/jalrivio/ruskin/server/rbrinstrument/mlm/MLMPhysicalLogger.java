/*
 * Reads one sample across all channels from the logger, building on RBRPhysicalLogger and adding a
 * shutdown. getSampleAllChannels chooses a binary or an engineering-units reply by
 * isEngineeringUnitsOutputEnabled, puts the timestamp as epoch milliseconds in a String in slot 0
 * and channel values after it, and caches the array and the read time in the inherited
 * lastlivereading fields.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRPhysicalLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.Date;
import java.util.Locale;

/**
 * MLMPhysicalLogger
 * 
 * Physical logger driver for an instrument behind an MLM.
 * 
 * 
 */
public class MLMPhysicalLogger extends RBRPhysicalLogger 
							   implements IMLMPhysicalLogger {
	
	/**
	 * Class Constructor
	 * @param _transport
	 * @param _iskeptawake
	 */
	public MLMPhysicalLogger(ITransport _transport,Boolean _iskeptawake) { 
		super(_transport,_iskeptawake);
		// Assigned after super returns, so this value stands whatever the parent constructor set.
		containerKey="MLM";
	}

	/**
	 * Shutdown the instrument
	 */
	public final void shutdown() {
		debugLogger.warn("Instrument shutdown");
		downloadThread.shutdown();
	}

	/**
	 * 
	 * @return
	 * @throws InstrCommException
	 * @throws InstrNotCalibratedException 
	 */
	public synchronized Object[] getSampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
		// Checked before any command is sent, so an uncalibrated logger is never queried.
		if (this.iscalibrated == false)
			throw new InstrNotCalibratedException();
		// One slot per channel plus slot 0 for the timestamp; with three channels the array has
		// four slots.
		Object[] returnVal = new Object[channels.length+1];
		Object timestamp = null;
		
		if(!isEngineeringUnitsOutputEnabled()) {
			// binary reply: timestamp in bytes 6-11, then three bytes per channel starting at byte 12, single-byte checksum
			this.setWakeupFirst(true);
			char[] chars;
			try {
				chars = commandhandler.command_F00_raw(numberOfChannels);
			} finally {
				this.setWakeupFirst(false);
			}
			
			// A bad checksum aborts before any slot is filled, so nothing is cached.
			if(!RBRUtilities.checksum_check_SingleByte(chars)) {
				throw new InstrCommNullReturnException("Could not parse returned streaming binary data");
			}
			
			try {
				Date tstamp = RBRUtilities.ConvertRBRBinarDateToDate(RBRUtilities.getSubCharArray(chars, 6, 12));
				timestamp = Long.valueOf(tstamp.getTime()).toString();
				returnVal[0] = timestamp;
			} 
			catch(RBRIllegalArgumentException rbriae) 
			{
				debugLogger.warn("Had trouble parsing the date: " + rbriae.getMessage());
				throw new InstrCommNullReturnException("Could not parse serial output");
			}
			
			for(int i = 0; (i < numberOfChannels); i++) {
				// Three bytes form one big-endian value: 0x01, 0x02, 0x03 gives 65536 + 512 + 3 =
				// 66051, stored as an Integer.
				int HH = (chars[12 + i*3] << 16) + (chars[13 + i*3] << 8) + chars[14 + i*3];
				
				returnVal[i+1] = HH;
			}
		}
		else {
			// Send the Engineering Units Command
			String result = commandhandler.command_F00_engineering();
			
			// Split on single spaces, so value[0] is the index and value[1] the date, with
			// readings from index 2 on.
			String[] value = result.split(" ");
			
			// value should now be: [Index, date, and v.vvvvv v.vvvvv ...]
			if(value.length < 2)
				throw new InstrCommException(String.format(Locale.ENGLISH, "Tried to parse %s as a fetched sample", result));
			
			try {
				final Date date = RBRUtilities.convertRBRStringToDate(value[1]);
				timestamp = Long.valueOf(date.getTime()).toString();
				returnVal[0] = timestamp;
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}
			
			// Joins the tokens from index 2 on with single spaces into slot 1; for "7 date 1.5
			// 2.5" slot 1 holds "1.5 2.5", and each slot still empty afterwards becomes a single
			// space.
			if(hasGenericCard) {
				// then the data is just everything that comes after the date
				String S = "";
				for(int i = 2; (i < value.length); i++) {
					
					if(null == value[i])
					{
						S += " ";
					}
					else
					{
						S += value[i];
					}
					
					if((i+1) < value.length) {
						S += " ";
					}
				}
				returnVal[1] = S;
				
				for (int i = 0; i < returnVal.length; i++) {
					if(null == returnVal[i]) {
						returnVal[i] = " ";
					}
				}
				
			}
			else {
				for (int i = 1; i <= channels.length; i++) {
					// Channel i takes token i+1; too few tokens throws
					// ArrayIndexOutOfBoundsException and a non-numeric token throws
					// NumberFormatException.
					returnVal[i] = new Double(value[i+1]);
				}
			}
		}
		// Reached only when no exception was thrown, so a failed read leaves the previous cached
		// reading in place.
		lastlivereadingtimestamp = new Date();
		lastlivereading = returnVal;

		return returnVal;
	}

}

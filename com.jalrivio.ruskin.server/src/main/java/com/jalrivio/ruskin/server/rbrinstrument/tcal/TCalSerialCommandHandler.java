/*
 * Implements the bath commands as short text commands sent over a serial port, each ended by a
 * carriage return. Setters write a command of the form name=value, and queries write the bare
 * name, then read one reply line and parse a number from it. All port traffic goes through the
 * private write and read methods, which lock on this handler so their bytes never interleave. A
 * query relies on its reply being the next line read after its own write.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;

/**
 *   Thermo-Calibration command handler class implements the thermo-calibration commands  
 */
public class TCalSerialCommandHandler implements ITCal{
	
	/**
	 * Character 13 ends every outgoing command, and read stops at the same character when
	 * collecting a reply.
	 */
	private char CARRIAGE_RETURN = (char) 13;
	private CommPortIdentifier commportidentifier;
    public RBRCommandHandler serialcommandhandler;
    public SerialPort serialport;    
	 
	/**
	 * Keeps the port identifier. A PortInUseException from opening the transport passes straight
	 * to the caller, so no handler is built for a busy port.
	 */
	public TCalSerialCommandHandler(CommPortIdentifier COMID) throws PortInUseException{
		commportidentifier = COMID;
		new RS232Transport(COMID);
	}
    public boolean isConnected(){
    	return true;
    }
	@Override
	public void setSetPoint(Double setpoint) {
		// Double.toString sets the text format: a set point of 25.5 is sent as "s=25.5" followed
		// by a carriage return.
		String s = setpoint.toString();
		this.write(("s=" + s + CARRIAGE_RETURN).getBytes() ); 
	}

	@Override
	public Double getSetPoint() {
		String setpointstring;
		int StartOfDigit = -1;
		int EndOfDigit = 0;
		int offset = 0;
		char[] setpointcharray;
		Double setpointdouble = 0.0;
		this.write(("s" + CARRIAGE_RETURN).getBytes());
		setpointstring = this.read();
		setpointcharray = setpointstring.toCharArray();			
		// Locate the first digit or decimal point of the reply
		while (StartOfDigit == -1){
			if ((setpointcharray[offset] >= '0' && setpointcharray[offset] <= '9') || (setpointcharray[offset] == '.') ) {
				StartOfDigit = offset;
			}
			offset++;
		}
		// The length check ends the run cleanly when the number is the last thing in the reply.
		while (EndOfDigit == 0){
				if (offset < setpointcharray.length && ((setpointcharray[offset] >= '0' && setpointcharray[offset] <= '9') || (setpointcharray[offset] == '.')) ) {
					offset++;
				}
				else {
					EndOfDigit = offset;
				}
		}// end of while
		setpointstring = setpointstring.substring(StartOfDigit,EndOfDigit);
		setpointdouble = Double.parseDouble(setpointstring);
		return setpointdouble;
	}

	@Override
	public void setAutoSamplingRate(Integer rate) {
		this.write(("sa=" + rate + CARRIAGE_RETURN).getBytes() );
	}

	@Override
	public Double getBathTemperature() {
		String temperaturStringeAsString;
		int StartOfDigit = -1;
		int EndOfDigit = 0;
		int offset = 0;
		char[] temperatureCharArray;
		Double temperatureAsDouble = 0.0;
		
		this.write(("t" + CARRIAGE_RETURN).getBytes());
		temperaturStringeAsString = this.read();
		temperatureCharArray = temperaturStringeAsString.toCharArray();			
		// Locate the first digit or decimal point of the reply
		while (StartOfDigit == -1){
			if ((temperatureCharArray[offset] >= '0' && temperatureCharArray[offset] <= '9') || (temperatureCharArray[offset] == '.') ) {
				StartOfDigit = offset;
			}
			offset++;
		}
		while (EndOfDigit == 0){
				if (offset < temperatureCharArray.length && ((temperatureCharArray[offset] >= '0' && temperatureCharArray[offset] <= '9') || (temperatureCharArray[offset] == '.')) ) {
					offset++;
				}
				else {
					EndOfDigit = offset;
				}
		}// end of while
		temperaturStringeAsString = temperaturStringeAsString.substring(StartOfDigit,EndOfDigit);		
		temperatureAsDouble = Double.parseDouble(temperaturStringeAsString);

		return temperatureAsDouble;
	}

	@Override
	public void setHeaterHigh(Boolean high) {
		String setHeaterHighCommandString;
		if (high) {
			// Sends the flag as 1 for high and 0 for low. isHeaterHigh reads the same flag back.
			setHeaterHighCommandString = "f1=1" + CARRIAGE_RETURN;
		}
		else{
			setHeaterHighCommandString = "f1=0" + CARRIAGE_RETURN;			
		}
		this.write(setHeaterHighCommandString.getBytes() ); 
	}

	@Override
	public Boolean isHeaterHigh() {
		String isHeaterHighCommand;
		Boolean isHeaterHighBoolean = false;
		int isHeaterHighInteger = 0;
		this.write(("f1" + CARRIAGE_RETURN).getBytes());
		isHeaterHighCommand = this.read();
		// Everything from index 3 on is parsed as an integer, so the reply must carry a
		// three-character prefix. For example, "f1=1" gives 1, which means high, and any other
		// value means low.
		isHeaterHighInteger = Integer.parseInt(isHeaterHighCommand.substring(3, isHeaterHighCommand.length()));
		if(isHeaterHighInteger == 1) {
			isHeaterHighBoolean = true;
		}
		else {
			isHeaterHighBoolean = false;
		}
		return(isHeaterHighBoolean);
	}

	@Override
	public void enableCooler(Boolean on) {
		String enableCoolerCommandString;
		if (on) {
			// The cooler flag is sent as 1 for on and 0 for off.
			enableCoolerCommandString = "f2=1" + CARRIAGE_RETURN;
		}
		else{
			enableCoolerCommandString = "f2=0" + CARRIAGE_RETURN;			
		}
		this.write(enableCoolerCommandString.getBytes() ); 
	}

	@Override
	public Boolean isCoolerEnabled() {
		String coolerCommand;
		Boolean isCoolerEnabledBoolean = false;
		int commandInteger = 0;
		this.write(("f2" + CARRIAGE_RETURN).getBytes());
		coolerCommand = this.read();
		// Skips the same three-character prefix as isHeaterHigh. Only a value of 1 counts as
		// enabled.
		commandInteger = Integer.parseInt(coolerCommand.substring(3, coolerCommand.length()));
		if(commandInteger == 1) {
			isCoolerEnabledBoolean = true;
		}
		else {
			isCoolerEnabledBoolean = false;
		}
		return(isCoolerEnabledBoolean);
	}

	@Override
	public void setExpansionValveHigh(Boolean open) {
	
	}

	@Override
	public Boolean isExpansionValveOpen() {
		String isExpansionValveOpenCommand;
		Boolean isExpansionValveOpenBoolean = true;
		int isExpansionValveOpenInteger = 0;
		this.write(("f3" + CARRIAGE_RETURN).getBytes());
		isExpansionValveOpenCommand = this.read();
		// The flag from index 3 on is mapped the other way round from the other flags: a value of
		// 1 returns false and any other value returns true.
		isExpansionValveOpenInteger = Integer.parseInt(isExpansionValveOpenCommand.substring(3, isExpansionValveOpenCommand.length()));
		if(isExpansionValveOpenInteger == 1) {
			isExpansionValveOpenBoolean = false;
		}
		else {
			isExpansionValveOpenBoolean = true;
		}
		return(isExpansionValveOpenBoolean);
	}


	@Override
	public void enableBackPressure(Boolean on) {

	}

	@Override
	public Boolean isBackPressureEnabled() {
		String isBackPressureEnabledCommand;
		Boolean isBackPressureEnabledInteger = false;
		int commandinteger = 0;
		this.write(("f4" + CARRIAGE_RETURN).getBytes());
		isBackPressureEnabledCommand = this.read();
		// Backpressure is enabled only when the value after the three-character prefix is 1.
		commandinteger = Integer.parseInt(isBackPressureEnabledCommand.substring(3, isBackPressureEnabledCommand.length()));
		if(commandinteger == 1) {
			isBackPressureEnabledInteger = true;
		}
		else {
			isBackPressureEnabledInteger = false;
		}
		return(isBackPressureEnabledInteger);
	}

	@Override
	public Double[] getTemperatures() {
		return null;
	}

	@Override
	public Integer getAutoSamplingRate() {
		String rateString;
		Integer rateinteger;
		this.write(("sa" + CARRIAGE_RETURN).getBytes());
		rateString = this.read();
		// This reply is parsed from index 4 on, one character further than the flag replies, so
		// the rate reply is expected to carry a four-character prefix.
		rateinteger = Integer.parseInt(rateString.substring(4, rateString.length()));
		return(rateinteger);
	}

	@Override
	public Integer retrieveDutyCycleFromBath() {
		return null;
	}

	/**
	 * write and read lock on the same object, so their bytes never interleave. Each call takes the
	 * lock separately, though, so another thread can run between a query's write and its read. An
	 * IOException is printed and rethrown unchecked, so the caller does not go on to read.
	 */
	private synchronized void write(byte[] output) {
		try {
			OutputStream outputstream = null;
			outputstream = serialport.getOutputStream();
			// Pushes out any bytes still buffered before the new command is written.
			outputstream.flush();
			outputstream.write(output);
		} 
		catch (IOException e) {
			System.out.println("Problem writing to serial port: " + e.getMessage());
			throw new IllegalStateException("Problem writing to serial port: " + e.getMessage(), e);
		}
	}
	
	// Reads characters until end of stream or a carriage return
	private synchronized String read() {
		// Bytes are read one at a time and each is cast to a char, until end of stream or a CR;
		// neither terminator ends up in the result. The terminator is also stored at index
		// bytesRead, so a reply can hold at most 19 characters before its CR. After an IOException
		// the read stops with an unchecked exception.
		StringBuffer buffer = new StringBuffer();
		int read = 0;
		int bytesRead = 0;
		char[] readBuffer = new char[20];

		while (read != -1 && read != 13){
			try{
				// Each call takes one byte, or -1 at end of stream. The loop condition then
				// decides whether that byte ends the reply.
				read = serialport.getInputStream().read();
				readBuffer[bytesRead] = (char)read;
				if (read != -1 && read != 13){
				bytesRead++;
				}
			}
			catch (IOException e) {
				System.out.println("Problem reading from serial port: " + e.getMessage());
				throw new IllegalStateException("Problem reading from serial port: " + e.getMessage(), e);
			}
		}

		if (readBuffer == null) {
			System.out.println("Didn't read anything");
			return "Didn't read anything";
		} else {
			// Only the counted characters are used, so the terminator stored at index bytesRead
			// stays out of the returned string.
			buffer.append(new String(readBuffer,0,bytesRead));
		}

		return buffer.toString();
	}

	
}

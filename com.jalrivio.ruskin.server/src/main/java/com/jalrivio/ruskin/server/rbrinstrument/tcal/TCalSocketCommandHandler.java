package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.log4j.Logger;

public class TCalSocketCommandHandler implements ITCal
{
																			//-----------------------------------------------------------------
																			// Local parameters
																			//-----------------------------------------------------------------
	private Logger debugLogger = Log4JLogger.getServerLogger();
	//------------------------------------------------------------------------------
	// Local arguments
	//------------------------------------------------------------------------------
	private char				CARRIAGE_RETURN		= 13;
	String						host;
	
	Integer						bathPort;
	Integer						sprtPort;
	Socket 						bathSocket			= null; 		// bath socket talks to the bath controller
	Socket						sprtSocket			= null;			// SPRT socket is receives temperature information from the SPRT Unit.
	
	PrintWriter					bathOut				= null;
	BufferedReader				bathIn				= null;
	
	PrintWriter					sprtOut				= null;
	BufferedReader				sprtIn				= null;
	
	/**
	 * NaN means "not read yet"; the getters retry until the device gives a real value.
	 */
	Double						bathTemperature		= Double.NaN;
	Double						sprtTemperature		= Double.NaN;
	Date						tempTime;
	Date						bathTemperatureTime	= new Date();
	Date						sprtTemperatureTime	= new Date();
	
	Double						setPoint			= Double.NaN;
	Date						setPointTime		= new Date(); 	// retrieve it the first time.

	
	protected int	failedBathReadCount				= 0;
	protected int	failedSPRTReadCount				= 0;
	
//-----------------------------------------------------------------------------------------------
																			//-----------------------------------------------------------------
																			// Constructor
																			//-----------------------------------------------------------------
	public TCalSocketCommandHandler(String host, Integer bathPort, Integer sprtPort)
	{
		super();
		
		this.host				= host;

		this.bathPort			= bathPort;
		this.sprtPort			= sprtPort;
		
		
		//-----------------------------------
		// open the bath socket first
		//-----------------------------------
		try
		{
			this.bathSocket		= new Socket(this.host, this.bathPort);
			this.bathOut 		= new PrintWriter(this.bathSocket.getOutputStream(), true);
			this.bathIn 		= new BufferedReader(new InputStreamReader(this.bathSocket.getInputStream()));
			
		}
		catch (UnknownHostException e) 
		{
		    debugLogger.debug("Don't know about host: " + this.host);
		} 
		catch (IOException e) 
		{
		    debugLogger.debug("Couldn't get I/O connection to: " + this.host);
			if(this.bathSocket!=null){
				try{
					this.bathSocket.close();
					if(this.bathOut!=null)
						this.bathOut.close();
					if(this.bathIn!=null)
						this.bathIn.close();
				}
				catch(IOException ex){
					debugLogger.debug(ex.getMessage());
				}
			}
			
			// After any I/O failure the bath fields are all null, so later bath reads and writes
			// need a live connection.
			this.bathSocket = null;
			bathOut 		= null;
			bathIn 			= null;

		}
		
		//--------------------------------------------------------
		// now the SPRT probe.
		//--------------------------------------------------------
		
		try
		{
			this.sprtSocket		= new Socket(this.host, this.sprtPort);
			this.sprtOut		= new PrintWriter(this.sprtSocket.getOutputStream(), true);
			this.sprtIn			= new BufferedReader(new InputStreamReader(this.sprtSocket.getInputStream()));
		}
		
		catch(UnknownHostException e)
		{
			debugLogger.debug("Don't know about host: " + this.host);
			
		}
		catch(IOException e)
		{
			debugLogger.debug("Couldn't get I/O connection to: " + this.host);
			debugLogger.debug(e.getMessage());
			if(this.sprtSocket!=null){
				try{
					this.sprtSocket.close();
					if(this.sprtOut!=null)
						this.sprtOut.close();
					if(this.sprtIn!=null)
						this.sprtIn.close();
				}
				catch(IOException ex){
					debugLogger.debug(ex.getMessage());
				}
			}
			
			// Same rule for the SPRT link: on failure the fields stay null, and the bath link is
			// kept whichever way this step goes.
			this.sprtSocket = null;
			sprtOut			= null;
			sprtIn			= null;
		}		
	} 
	// constructor
	
	
//-----------------------------------------------------------------------------------
 /**
  * check to see if the bath is still connected or not...
  * 
  * @return true if the bath is still connected, otherwise false.  We will know it's disconnected
  * if we receive 10 read failures from either the bath or the sprt
  */
	public boolean isConnected()
	{
		// Ten empty polls in a row on either link count as disconnected. A single successful read
		// resets that link's count to 0.
		if(failedBathReadCount < 10 && failedSPRTReadCount < 10)
			return true;
		return false;
	}
	

	
	//-----------------------------------------------------------------
	// reading and sprt probe
	//-----------------------------------------------------------------
	
	public String readSPRT()
	{
		String line = null;
		try 
		{
			Thread.sleep(1000);
		
			// keep reading lines until there are no more.
			while(sprtIn.ready())
			{
				line = sprtIn.readLine();
			}
		
		}
		catch(IOException e)
		{
			debugLogger.error(e.getMessage());
		}
		catch (InterruptedException e) 
		{
			debugLogger.error(e.getMessage());
			
		}
		
		if(line==null){
			failedSPRTReadCount++;
		}
		else{
			failedSPRTReadCount = 0; // we successfully read a line
		}
		
		return line;
	}
	
	//-----------------------------------------------------------------
	// writing an sprt probe
	//-----------------------------------------------------------------
	public void writeSPRT(String s)
	{
		sprtOut.println(s);
		sprtOut.flush();
	}
	//--------------------------------------------------------------------------
	// reading and writing string from socket
	//--------------------------------------------------------------------------
	// Each query that writes a command and reads its answer is synchronized: the model's update
	// thread and a client's call share these sockets and would otherwise take each other's answers.
	
	public String readBath()
	{
		String line = null;
	
		while(line == null)
		{
		
			try 
			{
			
				Thread.sleep(1000);
			
				// keep reading lines until there are no more.  return the real data...
				while(bathIn.ready())
				{
					line = bathIn.readLine();

					// read a string larger than at least 1 character
					if(line.length()>1){
						break;
					}
				}

			}

			
			catch(IOException e)
			{
				debugLogger.error(e.getMessage());
			}
			catch (InterruptedException e) 
			{
				debugLogger.error(e.getMessage());
				
			}

			System.out.println("port: " + bathPort + " readBath: " + line);
			
			if(line == null){
				failedBathReadCount++;
				if(failedBathReadCount >= 10){
					break; // the link now counts as disconnected, so return null to the caller
				}
			}
			else{
				failedBathReadCount = 0; // we successfully read a line
			}
		
		}// while we haven't read a line

		return line;
	}
	
	public void writeBath(String s)
	{
		// println adds the platform line separator after the CR already in each command, so the
		// device sees CR followed by that separator.
		bathOut.println(s);
		System.out.println("port: " + this.bathPort + " writeBath: " + s);
		bathOut.flush();
	}
	
	//-----------------------------------------------------------------
	// sockets
	//-----------------------------------------------------------------	
	
	public Socket getBathSocket()
	{
		return bathSocket;
	}
	
	public Socket getSPRTSocket()
	{
		return sprtSocket;
	}
	
	public void setSetPoint(Double sp)
	{
		// convert double to string...
		String spString = sp.toString();
		this.writeBath("s="+spString+CARRIAGE_RETURN);
		// setPointTime is not touched here, so the next getSetPoint may still go to the bath if
		// the last retrieval is over 10 s old.
		setPoint = sp; // cache the setpoint
	}
	
	public Double getSetPoint()
	{
		// should the set point be retrieved from the controller, or should it be retrieved
		// off of an internal field???
		if(setPoint == null || setPoint.equals(Double.NaN) || (System.currentTimeMillis() - setPointTime.getTime()) > 10000)
		{
			Double tempsp = retrieveSetPointfromBath();
			if(tempsp != null && !tempsp.equals(Double.NaN)){
				
				setPoint = tempsp;
			}
			else{
				debugLogger.error("Problem reading setpoint.....Check the connection to the bath");
			}
		}
		return setPoint; // default
		
	}
	
	public Double getBathTemperature()
	{
		// The 10000 ms age test here uses bathTemperatureTime, which is updated whenever a
		// valid bath temperature is cached.
		if(bathTemperature == null || bathTemperature.equals(Double.NaN) || (System.currentTimeMillis() - bathTemperatureTime.getTime()) > 10000)
		{
		    Double temp = retrieveTempfromBath();
		    if(temp !=null && !temp.equals(Double.NaN)){
			bathTemperature = temp;
			bathTemperatureTime = new Date();
		    }
		    else{
			debugLogger.error("Problem reading bath Temperature.....Check the connection to the bath");
		    }
			
		}
		return bathTemperature; // default
	}
	
	public Double getSprtTemperature()
	{
		// The SPRT value has its own 10 s window, so it is re-read once its cached value
		// is older than that.
		if(sprtTemperature == null || sprtTemperature.equals(Double.NaN) || (System.currentTimeMillis() - sprtTemperatureTime.getTime()) > 10000)
		{
			Double temp = retrieveTempfromSPRT();
			if(temp != null && !temp.equals(Double.NaN)){
				sprtTemperature = temp;
				sprtTemperatureTime = new Date();
			}
			else{
				debugLogger.error("Problem reading sprt Temperature.....Check the connection to the bath");
			}
			
		}
		return sprtTemperature; // default
	}
	
	public Double[] getTemperatures()
	{
		return new Double[]{getBathTemperature(), getSprtTemperature()};
	}
	
	/**
	 * checks to see if the cooler is enabled.
	 * 
	 * @return true if the cooler is enabled
	 * @return false if the cooler is disabled.
	 */
	public synchronized Boolean isCoolerEnabled()
	{
		writeBath("f2" + CARRIAGE_RETURN);
		String line = readBath();
		if(line==null){
		     try{
		    	 Thread.sleep(1000);
		    }
		     catch(InterruptedException e){
		    	 return null;
		     }
		    line = readBath();
		    if(line == null){
		    	return null;
		    }
		}
		
		
		// The value is read from the fifth character on, so the reply must be at least 4
		// characters long. A reply for another flag returns null.
		if(line!=null && line.substring(0,2).equalsIgnoreCase("f2")){
			int answer =  Integer.parseInt(line.substring(4));
			if(answer == 1)
				return true;
			else{
				return false;
			}
		}
		else{
			return null;
		}
			
	}
	
	public synchronized Boolean isHeaterHigh()
	{

		writeBath("f1" + CARRIAGE_RETURN);
		String line = readBath();
		if(line==null){
		     try{
		    	 Thread.sleep(1000);
		    }
		     catch(InterruptedException e){
		    	 return null;
		     }
		    line = readBath();
		    if(line == null){
		    	return null;
		    }
		}
		
		if(line!=null && line.substring(0,2).equalsIgnoreCase("f1")){
			int answer =  Integer.parseInt(line.substring(4));
			if(answer == 1)
				return true;
			else{
				return false;
			}
		}
		else{
			return null;
		}
	}
	
	
	
	public void setAutoSamplingRate(Integer rate)
	{
		this.writeBath("sa=" + rate + CARRIAGE_RETURN);
	}
	
	/**
	 * Sets whether the heater is low or high.
	 * 
	 * @param high
	 */
	public void setHeaterHigh(Boolean high)
	{
		String message;
		if(high)
			message = "f1=1"+CARRIAGE_RETURN;
		
		else{
			//assume the heater is set to low...
			message = "f1=0" + CARRIAGE_RETURN;
		}
		
		writeBath(message);
	}
	
	/**
	 * sets whether the cooler is enabled or disbled.
	 * 
	 * @param enabled
	 */
	public void enableCooler(Boolean enabled)
	{
		String message;
		if(enabled)
			message = "f2=1"+CARRIAGE_RETURN;
		
		else{
			//assume the cooler is set to disabled...
			message = "f2=0" + CARRIAGE_RETURN;
		}
		
		writeBath(message);
	}
	
	/**
	 * sets the expansion valve to high or low.
	 * 
	 * @param high
	 */
	public void setExpansionValveHigh(Boolean high)
	{
		String message;
		if(high)
			message = "f3=1"+CARRIAGE_RETURN;
		
		else{
			//assume the expansion valve is set to low...
			message = "f3=0" + CARRIAGE_RETURN;
		}
		
		writeBath(message);
	}
	
	/**
	 * enables or disables the backpressure.
	 * 
	 * @param enabled
	 */
	public void enableBackPressure(Boolean enabled)
	{
		String message;
		if(enabled)
			message = "f4=1"+CARRIAGE_RETURN;
		
		else{
			//assume the backpressure is set to disabled...
			message = "f4=0" + CARRIAGE_RETURN;
		}
		
		writeBath(message);
	}
	


	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	// retrieve
	//--------------------------------------------------------------------------------------------
	
	
	
	public synchronized Integer getAutoSamplingRate()
	{
		this.writeBath("sa" + CARRIAGE_RETURN);
		String line = this.readBath();
		if(line == null) return 0;
		
		char[] cArray = line.toCharArray();
		
		int startindex = 0;
		int stopindex = 0;
		
		// find the first numeric character...
		int index = 0;
		// With 0 as the "not found" marker, a reply with no digit or '.' runs past the array. For
		// example, "sa=12" gives start 3, stop 5 and returns 12. Any '.' makes parseInt throw.
		while(startindex == 0)
		{
			if((cArray[index]>='0'&&cArray[index]<= '9')||(cArray[index])=='.'){
				startindex = index;
			}
			index++;
		}

		// find the first non-numeric...
		while(stopindex == 0 && index < line.length())
		{
			if(!((cArray[index]>='0'&&cArray[index]<= '9')||(cArray[index])=='.')){
				stopindex = index;
			}
			index++;
		}
		// if the stopindex is still zero, then the number goes to the end of the line.
		if(stopindex == 0){
			stopindex = line.length();
		}
		

		return Integer.parseInt(line.substring(startindex,stopindex));
	}
	
	/**
	 * checks whether backpressure is enabled or disabled on the baths.
	 * 
	 * @return true if backpressure is enabled
	 * @return false if backpressure is disabled
	 */
	public synchronized Boolean isBackPressureEnabled()
	{
		writeBath("f4" + CARRIAGE_RETURN);
			
		String line = readBath();
		if(line==null){
		     try{
		    	 Thread.sleep(1000);
		    }
		     catch(InterruptedException e){
		    	 return null;
		     }
		    line = readBath();
		    if(line == null){
		    	return null;
		    }
		}
		
		if(line!=null && line.substring(0,2).equalsIgnoreCase("f4")){
			int answer =  Integer.parseInt(line.substring(4));
			if(answer == 1)
				return true;
			else{
				return false;
			}
		}
		else{
			return null;
		}
		
		
	}
	
	/**
	 * checks whether the expansion valve is open or closed.
	 * 
	 * @return true if the valve is opened
	 * @return false if the valve is closed
	 */
	public synchronized Boolean isExpansionValveOpen()
	{
		writeBath("f3" + CARRIAGE_RETURN);
		
		String line = readBath();
		if(line==null){
		     try{
		    	 Thread.sleep(1000);
		    }
		     catch(InterruptedException e){
		    	 return null;
		     }
		    line = readBath();
		    if(line == null){
		    	return null;
		    }
		}
		
		
		
		if(line!=null && line.substring(0,2).equalsIgnoreCase("f3")){
			int answer =  Integer.parseInt(line.substring(4));
			if(answer == 1)
				return true;
			else{
				return false;
			}
		}
		else{
			return null;
		}
	}
	
	
	public synchronized Double retrieveTempfromBath()
	{
	   writeBath("t" + CARRIAGE_RETURN);
	   String line = readBath();
	   if(line == null)
	   {
	     try
	     {
	    	 Thread.sleep(1000);
	     }
	     catch(InterruptedException e){
	    	 return null;
	     }
	     line = readBath();
	     if(line == null){
	    	 return null;
	     }
	   }
	   
	   
	    if(line!=null && line.substring(0,1).equalsIgnoreCase("t")){
	    	
	    	char[] cArray = line.toCharArray();
	    	
	    	int startindex = 0;
	    	int stopindex = 0;
	    
	    	// create a time
    		tempTime 			= new Date();
	    	
	    	// find the first numeric character...
	    	int index = 0;
	    	while(startindex == 0)
	    	{
	    		// Because 0 marks "not found", a digit at index 0 never counts as the start. '-'
	    		// is accepted only as the first character of the number.
	    		if(((cArray[index]>='0'&&cArray[index]<= '9')||(cArray[index])=='.'||(cArray[index])=='-')){
	    			startindex = index;
	    		}
	    		index++;
	    	}

	    	// find the first non-numeric, or the end of the line...
	    	while(stopindex == 0)
	    	{
	    		// The length check runs before the array access, so a number that reaches the end
	    		// of the line stops at cArray.length. For example, "t=-12.5" gives start 2, stop 7
	    		// and returns -12.5.
	    		if(cArray.length == index){
	    			stopindex = cArray.length;
	    		}
	    		else if(!((cArray[index]>='0'&&cArray[index]<= '9')||(cArray[index])=='.')){
	    			stopindex = index;
	    		}
	    		index++;
	    	}
				

	    	return Double.parseDouble(line.substring(startindex,stopindex));
	    	
	    	
  	    	
	    }
	    else{
	    	return Double.NaN;
	    }
	    
	}
	/**
	 * retrieves the setpoint from the bath.
	 * 
	 * @return the setpoint, NaN if the answer is not a setpoint
	 */
	public synchronized Double retrieveSetPointfromBath()
	{
		writeBath("s" + CARRIAGE_RETURN);
		   String line = readBath();
		   if(line == null)
		   {
		     try
		     {
		    	 Thread.sleep(1000);
		     }
		     catch(InterruptedException e){
		    	 return null;
		     }
		     line = readBath();
		     if(line == null){
		    	 return null;
		     }
		   }
		   
		   
		    if(line!=null && line.substring(0,1).equalsIgnoreCase("s")){
		    	
		    	char[] cArray = line.toCharArray();
		    	
		    	int startindex = 0;
		    	int stopindex = 0;
		    
		    	// create a time
	    		setPointTime 			= new Date();
		    	
		    	// find the first numeric character...
		    	int index = 0;
		    	while(startindex == 0)
		    	{
		    		if(((cArray[index]>='0'&&cArray[index]<= '9')||(cArray[index])=='.'||(cArray[index])=='-')){
		    			startindex = index;
		    		}
		    		index++;
		    	}

		    	// find the first non-numeric...
		    	while(stopindex == 0)
		    	{
		    		if(!((cArray[index]>='0'&&cArray[index]<= '9')||(cArray[index])=='.')){
		    			stopindex = index;
		    		}
		    		index++;
		    		// The end check runs after the increment. For example, "s=25.0" gives start 2,
		    		// stop 6 and returns 25.0.
		    		if(cArray.length == index){
		    			stopindex = cArray.length;
		    		}
		    	}
					

		    	return Double.parseDouble(line.substring(startindex,stopindex));
		    	
		    	
	  	    	
		    }
		    else{
		    	return Double.NaN;
		    }
	}
	
	/**
	 * retrieves the tempreature from the SPRT unit...
	 * @return the temperature, NaN if the answer is not a temperature
	 */
	public synchronized Double retrieveTempfromSPRT()
	{
	  writeSPRT("tem" + CARRIAGE_RETURN);
	  String line = readSPRT();
	  if(line ==null)
	  {
		  try
		  {
			  Thread.sleep(1000);
		  }
		  catch(InterruptedException e){
			  return null;
		  }
	      // This second read may still be null; that case falls through to the NaN return.
	      line = readSPRT();	
	  }
	   
	   if(line!=null && line.substring(0,1).equalsIgnoreCase("1")){
	    	
	    	char[] cArray = line.toCharArray();
	    	
	    	int startindex = 0;
	    	int stopindex = 0;
	    
	    	// create a time
    		tempTime = new Date();
	    	
	    	// find the first numeric character...
	    	int index = 2;
	    	while(startindex == 0)
	    	{
	    		if(((cArray[index]>='0'&&cArray[index]<= '9')||(cArray[index])=='.'||(cArray[index])=='-')){
	    			startindex = index;
	    		}
	    		index++;
	    	}

	    	// find the first non-numeric...
	    	while(stopindex == 0)
	    	{
	    		if(cArray.length == index){
	    			stopindex = cArray.length;
	    		}
	    		else if(!((cArray[index]>='0'&&cArray[index]<= '9')||(cArray[index])=='.')){
	    			stopindex = index;
	    		}
	    		index++;
	    	}

	    	return Double.parseDouble(line.substring(startindex,stopindex));
	   
	   }
	   else{
	    return Double.NaN;
	   }
	   
	}
	
	/**
	 * reads just one time - then stops (used mainly to check the validity
	 * of a connection.
	 * 
	 * @return A single line read off of the bath.
	 */
	public String readBathOnce()
	{
		String line = null;
		
			try 
			{
			
				Thread.sleep(2000);
			
				// keep reading lines until there are no more.  return the real data...
				while(bathIn.ready())
				{
					line = bathIn.readLine();

					// read a string larger than at least 1 character
					if(line.length()>1){
						break;
					}
				}

			}

			
			catch(IOException e)
			{
				debugLogger.error(e.getMessage());
			}
			catch (InterruptedException e) 
			{
				debugLogger.error(e.getMessage());
				
			}

			System.out.println("port: " + bathPort + " readBath: " + line);
			
			if(line == null)
				return null;
			
		

		return line;
	}

	/**
	 * Tries to ask the temperature from the bath socket.
	 * 
	 * @return true if the bath socket answers with a 't' character.
	 * @return false if anything else happens.
	 */
	public Boolean isBathSocketARealBathSocket()
	{

		writeBath("t" + CARRIAGE_RETURN);
		
		try
		{
			// This wait comes on top of the 2 s inside readBathOnce, so the check takes about 3 s.
			Thread.sleep(1000);
		}
		catch(InterruptedException e){
			return false;
		}
		
		String line = readBathOnce();
		if(line==null){
			return false;
		}
		
		if(line.toCharArray()[0] == 't'){

			return true;
		}
		else{
			
			return false;
		}
	}
	
	/**
	 * Command Sent: tem
	 * Answer Expected: fpQ ==> where fpQ is the temperature reads out from the device.
	 *
	 * @return true if '1' is received as the first character
	 * @return false if it is not. either a bad bath, or no answer was received.
	 */
	public Boolean isSPRTSocketARealSPRTSocket()
	{
		writeSPRT("tem" + CARRIAGE_RETURN);
		
		try
		{
			Thread.sleep(1000);
		}
		catch(InterruptedException e){
			return false;
		}
	
		// readSPRT sleeps another second on its own and updates failedSPRTReadCount, so this probe
		// affects isConnected.
		String line = readSPRT();
		if(line==null){
			return false;
		}
		else if(line.toCharArray()[0] == '1'){
			return true;
		}
		else{
			
			return false;
		}
	}
	
	public synchronized Integer retrieveDutyCycleFromBath()
	{
		writeBath("po" + CARRIAGE_RETURN);
		
		String line = readBath();
		
		if(line == null)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e){
				return null;
			}
			line = readBath();
		}
		
		Integer dutyCycle = null;
		
		if(line!=null && line.substring(0,2).equalsIgnoreCase("po"))
		{
			// The count is parsed from the fifth character on, after trimming. A reply not
			// starting with "po" gives null, as does a non-integer value.
			String dtCycleStr = line.substring(4).trim();
			try
			{
				dutyCycle = Integer.valueOf(dtCycleStr);
			}
			catch(NumberFormatException ex)
			{
				return null;
			}
		}
		
		return dutyCycle;
	}
	
	

}

package com.jalrivio.ruskin.simulator;

import java.io.PrintStream;

import org.joda.time.DateTime;

/**
 * A generalisation of simulators; substitute real loggers for their virtual equivalents
 * for the purpose of executing their simulated commands.
 * 
 *
 */
public interface ISimulator {
	
	/**
	 * Translate command to the corresponding logger response.
	 * 
	 * @param command
	 *            Command to be sent to the simulator.
	 * @return String containing a response to the command called.
	 */
	String getLoggerResponse(String command);

	/**
	 * Use when executing internal functions, such as sampling.
	 * @return Currently relevant time.
	 */
	DateTime getLoggerTime();
	
	/**
	 * Suspend simulated real-time streaming of any previously submitted commands.
	 */
	void pauseStreaming();
	
	/**
	 * Continue simulated real-time streaming of any previously submitted commands 
	 * following a call to pauseStreaming.
	 */
	void resumeStreaming();
	
	/**
	 * Allow the simulator to direct command results and timer events to an external sink.
	 * 
	 * @param output
	 *            PrintStream to which all command results will be sent.
	 */
	void setOutputStream(PrintStream output);
	
	
	
}

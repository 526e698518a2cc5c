package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;

import java.util.Iterator;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Builds the deployment settings text; every line ends in CRLF.
 */
public class DeploymentSettingsWriter {

	// fields necessary to write
	private L2Dataset dataset;
	private int memoryLength;

	/**
	 * Create a confirmation string from the provided 
	 * dataset and memory length.
	 * 
	 * @param dataset
	 * @param memoryLength
	 * @return {@code String}
	 */
	static public String getSettingsText(L2Dataset dataset, int memoryLength) {
	
		DeploymentSettingsWriter writer = new DeploymentSettingsWriter(dataset, memoryLength);
		
		return writer.writeData();				
	}
	
	private DeploymentSettingsWriter(L2Dataset dataset, int memoryLength) {
		this.dataset = dataset;
		this.memoryLength = memoryLength;
	}
	
	/**
	 * Function to create the Deployment Settings
	 * @return {@code String}
	 */
	private String writeData() {
		StringBuffer buffer = new StringBuffer();
		String thisLine;
		
		buffer.append(getModifiedModel());
		
		// Three decimals: 1.2 prints "1.200", and developer firmware replaces the dot to give
		// "1X200".
		thisLine = String.format(Locale.ENGLISH, "%2.03f", dataset.getLoggerFirmware());
		if (dataset.isDeveloperFirmwareVersion()) {
			thisLine = thisLine.replace(".", "X");
		}
		
		// The serial is zero-padded to six digits: 1234 becomes "001234".
		thisLine += " " + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial());
		thisLine += " " + dataset.getDescriptiveVersion() + "\r\n";
		// The version line is written with a leading space.
		buffer.append(" " + thisLine);
		
		// The two-digit year gives, for example, "24/03/05 14:07:09".
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yy/MM/dd HH:mm:ss");
		
		
		// host time
		thisLine = "Host time     " + fmt.print(dataset.getHostTime()) + "\r\n";
		buffer.append(thisLine);

		// number of channels
		thisLine = "Number of channels =  " + dataset.getMeasuredChannelCount() + ", " +
				"number of samples =   " + dataset.getNSamples() + "\r\n";
		buffer.append(thisLine);
		
		// write paired up calibrations and measured channels
		int cnum = 1;
		Iterator channelIterator = dataset.getMeasuredChannelIterator();

		while(channelIterator.hasNext()) {
			L2MeasuredChannel channel = (L2MeasuredChannel) channelIterator.next();
			// Calibrations are numbered from 1; each measured channel must have a calibration, and
			// its unit goes on the line of the last coefficient.
			buffer.append(channel.getCalibration().formatToHexFile(cnum));
			buffer.append(" " + channel.getType().getUnitPlaintext() + "\r\n");
			
			cnum++;
		}
		
		// write memory description
		thisLine = "Memory type: " + dataset.getLoggerMemoryType() + "\r\n";
		buffer.append(thisLine);
		thisLine = "Number of bytes in header " + dataset.getNBytesInMemoryHeader();
		buffer.append(thisLine + "\r\n");
		
		// write channel types
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			// Each short name is right-aligned in 10 characters; longer names are not truncated.
			String tag = String.format(Locale.ENGLISH, "%10s", dataset.getEngineeringChannel(i).getType().getShortName());
			buffer.append(tag);
		}
		buffer.append("\r\n");

		// write number of bytes of data		
		thisLine = "Number of bytes of data " + memoryLength + "\r\n";
		buffer.append(thisLine);
		
		return buffer.toString();
	}

	// For a simulated logger, inserts "_SIM_" after the model prefix and strips all dashes
	private String getModifiedModel() {
		String model = dataset.getLoggerModel();
		
		if (dataset.isSimulated()) {			
			// A simulated model must contain a dash, or indexOf returns -1 and substring throws;
			// "AB-12" becomes "AB_SIM_12".
			int index = model.indexOf("-");
			model = model.substring(0, index) + "_SIM_" + model.substring(index);
			model = model.replaceAll("-", "");
		}

		return model;
	}
}

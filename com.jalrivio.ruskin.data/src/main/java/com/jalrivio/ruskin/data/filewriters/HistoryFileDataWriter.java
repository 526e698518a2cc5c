/*
 * Writes a calibration history report for one instrument to a timestamped text file in a given
 * directory. execute builds the report text from the stored history and appends it to a file named
 * from the serial number and the current local time. It returns a status message for the caller.
 * Each history entry is an Object array whose first element is a Date and whose other elements are
 * ICalibration objects.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HistoryFileDataWriter {
	
	private String instrumentName;
	private String serailNumber;
	private String fwVersion;
	private ArrayList calibrationHistory;
	private String logDirectory;
	private DecimalFormat df;
	private final String timeFormatForFileName = "YYYYMMdd_HHmmss";
	private final String timeFormatForHioryEntry = "YYYY/MMM/dd HH:mm:ss";
	
	
	public HistoryFileDataWriter(String instrumentName, String serailNumber, String fwVersion, ArrayList calibrationHistory, String logDirectory, DecimalFormat df){
		this.instrumentName = instrumentName;
		this.serailNumber = serailNumber;
		this.fwVersion = fwVersion;
		this.calibrationHistory = calibrationHistory;
		this.logDirectory = logDirectory;
		this.df = df;
	}
	

	public String execute() {
		
		String notifier = "";
		
		String fileName = getFileName() + getFileExtension();
		IOException writeError = writeToFile(getFileInput(), logDirectory + File.separator + fileName);
		// The no-history note is added whether or not the file was written, and each part of the
		// message begins with two spaces.
		if(calibrationHistory.size() == 0) {
			notifier += "  NO CALIBRATION HISTORY FOUND.";
		}
		if(writeError != null) {
			notifier += "  A file named \"" + fileName + "\" could not be saved at location \"" + logDirectory + "\": " + writeError.getMessage();
		} else {
			notifier += "  A file named \"" + fileName + "\" has been saved at location \"" + logDirectory + "\"";
		}
	
		return notifier;
	}


	private String getFileInput() {
		String line = "";
		String lineSeparator = System.getProperty("line.separator");
		// Only the instrument name and firmware go into the content; the serial number appears
		// only in the file name.
		line += "RBR Data Logger: " + instrumentName + " " + fwVersion + lineSeparator + lineSeparator;
		if(calibrationHistory.size()!= 0) {
		
		
		for(int i = 0; i < calibrationHistory.size(); i++) {
			Object reading[] = (Object[]) calibrationHistory.get(i);
		
			Date temp1 = (Date) reading[0];
			DateTimeFormatter fmt = DateTimeFormat.forPattern(timeFormatForHioryEntry);
			LocalDateTime temp2 = new LocalDateTime(temp1);
			line += temp2.toString(fmt);
			// Element 0 is the date, which ends up on its own line. Each later element j becomes a
			// tab-indented line "j: " followed by its coefficients, each followed by a tab, and a
			// blank line closes the entry.
			for(int j = 0; j < reading.length; j++) {
				
				if(j != 0) {
					
					Object channelCoefficients[] = new Object[((ICalibration) reading[j]).getCoefficients().length];
					System.arraycopy(((ICalibration) reading[j]).getCoefficients(), 0, channelCoefficients, 0, channelCoefficients.length);
					line += "	" + j + ": ";
					for(int k = 0; k < channelCoefficients.length; k++) {
						
						// A coefficient whose text is NaN in any letter case is written as
						// Invalid. Any other text must parse as a double, or parseDouble throws
						// NumberFormatException.
						if(!channelCoefficients[k].toString().equalsIgnoreCase("Nan")) {
							
							Double coeff = Double.parseDouble(channelCoefficients[k].toString());
							line += df.format(coeff) + "	";
						}
						else {
							line += "Invalid	";
						}
					}
				
				}
				line += lineSeparator;
				
			}
			line += lineSeparator;
			
		}
		}else {
			// No line separator follows this text.
			line += "Logger not yet calibrated";
		}
	
		
		return line;
	}


	private String getFileName() {
		// The name is the serial number, an underscore and the current local time; the HISTORY
		// extension is added separately.
		return serailNumber+"_"+getCurrentTime();
	}


	private String getFileExtension() {
		return "."+ RBRFileTypeID.HISTORY.getExtension();
	}


	private String getCurrentTime() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(timeFormatForFileName);
		return new LocalDateTime().toString(fmt);
	}


	/**
	 * Returns the IOException that stopped the write, or null when the write succeeded.
	 */
	private IOException writeToFile(String line, String fileName) {
			File thisFile = new File(fileName);
			
			try {
				// Opens or creates the file and seeks to its end, so existing content is kept and
				// the text is appended; writeBytes keeps only the low eight bits of each
				// character.
				RandomAccessFile newFile = new RandomAccessFile(thisFile, "rw");
				newFile.seek(newFile.length());
				newFile.writeBytes(line);
				newFile.close();
				return null;
			}catch(IOException e) {
				return e;
			}
		
	}

}

/*
 * Writes one channel's samples to a text file the user names in a save dialog, one line per
 * sample. writeData first formats every item into memory, then asks for the file name, then writes
 * the lines and returns how many it wrote.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.joda.time.format.DateTimeFormat;

public class HartFileDataWriter {
	/**
	 * Captured once, when the class is initialized, from the thread doing so; the save dialog
	 * later uses this display.
	 */
	static Display display = Display.getCurrent();

	public static Integer writeData(IRuskinChannel channelIn) throws IOException
	{
		Integer linesWritten = 0;
		ArrayList<String> outputLines = new ArrayList<String>();
		
		for(int i = 0; i < channelIn.getItemCount(); i++)
		{
			Timestamp tmpTime = new Timestamp(channelIn.getDataItem(i).getX().longValue());
		    DateTimeFormat.forPattern("hh:mm:ss    dd-MM-yy");

			// Each line is "1:", the value padded to 00.0000 with " C", the time as hh:mm:ss and
			// the date as month-day-year. Timestamp.getYear() counts from 1900, so 123 becomes
			// "23".
			String line = "1:    ";
			DecimalFormat df = new DecimalFormat("00.0000");
			line += df.format(channelIn.getDataItem(i).getYValue()) + " C  ";
			line += String.format(Locale.ENGLISH,"%02d:%02d:%02d    ", tmpTime.getHours(), tmpTime.getMinutes(),tmpTime.getSeconds());
			line += String.format(Locale.ENGLISH,"%02d-%02d-%02d", tmpTime.getMonth() + 1, tmpTime.getDate(), tmpTime.getYear() - 100);
			outputLines.add(line);
		}

		Logger debugLogger = Log4JLogger.getClientLogger();
		String filename = FileUtilities.saveWithDialog(display, RBRFileTypeID.DAT, "HartTestFile", System.getProperty("user.home"));
		debugLogger.info("File: " + filename);
		// Lines are joined with '\n'. On an IOException the message is logged, and the count of
		// lines written so far is returned.
		try (FileWriter fw = new FileWriter(filename);
			BufferedWriter bw = new BufferedWriter(fw)) {

            for(int i = 0; i < outputLines.size(); i++){
            	bw.write(outputLines.get(i)+"\n");
            	linesWritten = linesWritten + 1;
            }

            bw.close();
			fw.close();
		}
		catch(IOException ioe)
		{
			debugLogger.info(ioe.getMessage());
		}
		return linesWritten;
	}
}

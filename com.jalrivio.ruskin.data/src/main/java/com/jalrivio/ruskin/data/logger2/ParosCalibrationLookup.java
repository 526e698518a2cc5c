package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.joda.time.LocalDate;

/**
 * Reads Paros calibrations from ParosCalibrations.txt in the bundle. Each line holds
 * comma-separated fields: the serial, a keyword (date, range, temp or pres), then values.
 */
public class ParosCalibrationLookup {
	
	// Find the debuglogger.
	private Logger debugLogger = Log4JLogger.getClientLogger();

	// The path of the calibration file.
	private String calibrationPath;
	
	// The serialID the last search was performed on.
	private String serialID;

	// Temperature coefficients
	private Float[] temperatureCoefficients;

	// Pressure coefficients
	private Float[] pressureCoefficients;

	// Date calibration was performed.
	private LocalDate calibrationDate;

	// Range used when the sensor was calibrated.
	private Integer[] range;

	// The serial number was found.
	private Boolean isRecognized;


	
	/**
	 * Create a new instance of the ParosCalibrationLookup class.  Setups the file that contains the calibrations.
	 */
	public ParosCalibrationLookup()
	{	
		// If the file cannot be located, the error is only logged and calibrationPath stays null.
		setupFilePath();
	}
	

    /**
     * This private method sets up the path to the file that contains the calibrations for the paros.
     */
	private void setupFilePath() 
	{
		try 
        {
        	// Locate the calibration file in the bundle
			URL pdf = FileLocator.find(Activator.getDefault().getBundle(), new Path(
					"/ParosCalibrations.txt"), Collections.EMPTY_MAP);
			URL fileUrl = null;
			try
			{
				fileUrl = FileLocator.toFileURL(pdf);
			}
			catch (IOException e)
			{
				debugLogger.error(e.getMessage());
			}
			// If toFileURL failed, fileUrl is null here, and the resulting exception is caught
			// below and logged as a PDF problem.
			this.calibrationPath = fileUrl.getPath();
			
        } 
        catch (Exception e1)
        {
                debugLogger.info("Problem opening PDF file.");
        } 
	}

    /**
     * This method searches the file and gets a list of all the paros loggers
     * that are available.
     *
     * @return The list of serial numbers from the file.
     */
	private String[] searchFileForSerialNumbers()
	{
		// Reader for the calibration file.
		BufferedReader br = null;
    	
    	// Create an array to store the serial numbers.
    	ArrayList<String> al = null;
    	String[] serialNumbers;

    	try 
    	{
    		al = new ArrayList<String>();
    		br = new BufferedReader(new FileReader(calibrationPath));
    		
    		// Read in line by line the file and check if the serial number is in it.
    		while (br.ready())
    		{
    			// Lines without a comma are skipped. Only the first field is kept, and duplicates
    			// are dropped because one serial spans several lines.
    			String[] splitWords = br.readLine().split(",");
    			if (splitWords.length>1)
    			{
    				if (!al.contains(splitWords[0])) al.add(splitWords[0]);
    			}
        	}

    		// Close the reader.
    		br.close();
    	} 
    	catch (FileNotFoundException e) 
    	{
    		debugLogger.error(e.getMessage());
    	} 
    	catch (IOException e) 
    	{
    		debugLogger.error(e.getMessage());
    	}

    	// We want to sort the values to make it easier for the users.
    	Collections.sort(al);
    	
    	// The string of serial numbers should be the same size as the array list.
    	serialNumbers = new String[al.size()];
    	for (int i=0; i<serialNumbers.length; i++) serialNumbers[i] = al.get(i);
    	
    	return serialNumbers;
	}

	/**
	 * This method returns the list of serial numbers found in the file.
	 * 
	 * @return The list of serial numbers.
	 */
	public String[] getSerialNumberList() 
	{
		return searchFileForSerialNumbers();
	}

	/**
	 * This private method searches the file for the calibration entries of a serial number.
	 * <br> The date, range, temperature and pressure coefficients are read from the matching lines.
	 * <br> The search is only performed once per instance.
	 * 
	 * @param serialID The serial number to search for.
	 */
	private void searchFileForCalibrations(String serialID)
	{
		// We don't want to redo this search if we have done it before.
		if (this.serialID==null)
		{
			// Set the newly searched value.
			this.serialID = serialID;
			
			// Print out the information.
			debugLogger.info("Searching for "+serialID);
			BufferedReader br = null;
			String[] splitWords;
			try 
			{
				br = new BufferedReader(new FileReader(calibrationPath));
				while (br.ready())
				{
					// A matching line must have a keyword field, date lines need a third field and
					// range lines a fourth. Otherwise an unchecked exception escapes, because only
					// I/O exceptions are caught here.
					splitWords = br.readLine().split(",");
					
					// The first value must match the serial number.
					if (splitWords[0].equals(serialID))
					{
						// The search was successful.
						isRecognized = true;
						
						// The second value must match the corresponding string.
						if (splitWords[1].equals("date"))
						{
							// Get the date.
							debugLogger.info("Found date");
							
							// Create the calendar, then use a local date.
							Calendar date = new GregorianCalendar();
							// The date field is eight digits: year, then month, then day. Calendar
							// months start at zero, hence the minus one, and the time of day is
							// dropped by LocalDate.
							date.set(Calendar.YEAR, Integer.valueOf(splitWords[2].substring(0,4)));
							date.set(Calendar.MONTH, Integer.valueOf(splitWords[2].substring(4,6))-1);
							date.set(Calendar.DATE, Integer.valueOf(splitWords[2].substring(6,8)));
							
							// Set the calibration date to it.
							this.calibrationDate = new LocalDate(date.getTime());
						}
						else if (splitWords[1].equals("range"))
						{
							// Get the range used in the calibration.
							debugLogger.info("Found range");
							this.range = new Integer[]{Integer.parseInt(splitWords[2]),Integer.parseInt(splitWords[3])};
						}
						else if (splitWords[1].equals("temp"))
						{
							// Get the temperature calibration constants.
							debugLogger.info("Found temp");
							// Every field after the keyword is a coefficient, so the array length
							// follows the line, e.g. serial,temp,a,b,c gives three.
							this.temperatureCoefficients = new Float[splitWords.length-2];	
							for (int i=0; i<this.temperatureCoefficients.length; i++)
								this.temperatureCoefficients[i] = Float.parseFloat(splitWords[i+2]);
						}
						else if (splitWords[1].equals("pres"))
						{						
							// Get the pressure calibration constants.
							debugLogger.info("Found pres");
							// Reading stops after the pres line, so the date, range and temp lines
							// for a serial must come before it to be picked up.
							this.pressureCoefficients = new Float[splitWords.length-2];						
							for (int i=0; i<this.pressureCoefficients.length; i++)
								this.pressureCoefficients[i] = Float.parseFloat(splitWords[i+2]);
							
							// Once we have the pressure we can exit the loop.
							break;
						}
					}
					
					// We did NOT recognize the serial number.
					isRecognized = false;
				}
				br.close();
				
			}
			catch (FileNotFoundException e)
			{
				debugLogger.error(e.getMessage());
			}
			catch (IOException e)
			{
				debugLogger.error(e.getMessage());
			}
		}
	}

	/**
	 * This method gets the temperature calibrations of the specified Paros.
	 * 
	 * @param serialID The paros to get the calibrations for.
	 * @return Those temperature calibrations.
	 */
	public Float[] getTemperatureCoefficients(String serialID)
	{
		// Only the first serialID passed to any getter on this instance is searched. Later calls
		// with another serial get that first serial's values, or null where none were found.
		searchFileForCalibrations(serialID);
		return temperatureCoefficients;
	}

	/**
	 * This method gets the pressure calibrations of the specified Paros.
	 * 
	 * @param serialID The paros to get the calibrations for.
	 * @return Those pressure calibrations.
	 */
	public Float[] getPressureCoefficients(String serialID)
	{
		searchFileForCalibrations(serialID);
		return pressureCoefficients;
	}

	/**
	 * This method gets the calibration date of the specified Paros.
	 * 
	 * @param serialID The paros to get the calibrations for.
	 * @return The calibration date.
	 */
	public LocalDate getCalibrationDate(String serialID)
	{
		searchFileForCalibrations(serialID);
		return this.calibrationDate;
	}

	/**
	 * This method gets the range of the Paros calibration.
	 * 
	 * @param serialID The paros to get the calibrations for.
	 * @return The range of the calibration.
	 */
	public Integer[] getRange(String serialID)
	{
		searchFileForCalibrations(serialID);
		return this.range;
	}

    /**
     * This method tells the user if we found the serial number of their paros in the calibration file.
     *
     * @return true If the serial number was found, false otherwise.
     */
	public Boolean isRecognized(){
		// Stays null until a calibration search has read at least one line.
		return isRecognized;
	}
	
}

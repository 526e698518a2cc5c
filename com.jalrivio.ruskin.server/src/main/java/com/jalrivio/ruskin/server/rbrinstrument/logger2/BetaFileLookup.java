/*
 * Reads and rewrites two comma-separated text files bundled with the plugin: one maps a model name
 * to its channel names, the other holds one calibration row per model and channel. The constructor
 * resolves both bundle resources to local file paths once. Every lookup then rescans its file from
 * the top, and every setter reads the whole file into a string, replaces matching rows or appends
 * a new one, and overwrites the file. Errors are logged rather than thrown, so callers see null or
 * false.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.joda.time.LocalDateTime;
import org.osgi.framework.Bundle;

public class BetaFileLookup
{
	//Logger
    private Logger debugLogger = Log4JLogger.getClientLogger();
    
    /**
     * Local file-system paths set once by the constructor; both stay null if resolving the
     * resources failed.
     */
    String channelPath;
    String calibrationPath;
    
    public BetaFileLookup()
    {
        try
        {
            Bundle bundle = Activator.getDefault().getBundle();
            Path channelFilePath = new Path("/betaL2Channels.txt");
            Path calibrationFilePath = new Path("/betaL2Calibrations.txt");

            // toFileURL converts the bundle URL to a file: URL, so plain FileReader and FileWriter
            // can open the resources below.
            URL channelFileSource = FileLocator.find(bundle, channelFilePath, Collections.EMPTY_MAP);
            URL calibrationFileSource = FileLocator.find(bundle, calibrationFilePath, Collections.EMPTY_MAP);
            
            URL channelFileLocal = null;
            URL calibrationFileLocal = null;
            try
            {
                channelFileLocal = FileLocator.toFileURL(channelFileSource);
                calibrationFileLocal = FileLocator.toFileURL(calibrationFileSource);
            } 
            catch( IOException ioe )
            {
            	debugLogger.error(ioe.getMessage());
            }

            // If toFileURL threw, the local URL is still null here, so getPath throws and the
            // outer catch logs it.
            channelPath = channelFileLocal.getPath();
            calibrationPath = calibrationFileLocal.getPath();
        }
        catch(Exception e)
        {
            debugLogger.info("Problem opening PDF file.");
        }        
    }
    
    /**
     * Returns the fields after the model name on the first row whose first field equals modelName
     * exactly, e.g. "M1,temp,pres" gives {"temp","pres"}; null when no row matches or the file
     * cannot be read.
     */
    public String[] getChannels(String modelName)
    {
        String[] returnValue = (String[]) null;
        try (BufferedReader br = new BufferedReader(new FileReader(channelPath))) {
             // Reading stops once the reader reports no more input ready, which for a local file
             // is its end.
             while(br.ready())
             {
                String lineRead = br.readLine();
                String[] splitLine = lineRead.split(",");
                if(splitLine[0].equals(modelName))
                {
                	debugLogger.info("Found " + modelName + " in the BETA file");
                    // Length minus one drops the model name field; a row holding only the model
                    // name gives an empty array, not null.
                    returnValue = new String[splitLine.length - 1];
                    for(int i=0;i<returnValue.length;i++)
                    {
                    	debugLogger.info("CHANNEL " + (i+1) + ": " + splitLine[i+1]);
                        returnValue[i] = splitLine[i+1];
                    }
                    break;
                }
            }
        } catch (FileNotFoundException e) {
        	debugLogger.error(e.getMessage());
        } catch (IOException e) {
        	debugLogger.error(e.getMessage());
        }
        if(returnValue == null)
        {
        	debugLogger.info("FAILED to find " + modelName + " in the BETA file");
        }
        return returnValue;
    }
    
    /**
     * Returns true only after the rewritten file has been written; an I/O failure while reading or
     * writing gives false.
     */
    public Boolean setChannels(String modelName, String[] channels)
    {
        String newChannelsString;
        Boolean foundIt = false;
        String outputString = "";
        // The whole file is buffered in outputString before the writer opens, because FileWriter
        // truncates the file on opening.
        try {
             try (BufferedReader br = new BufferedReader(new FileReader(channelPath))) {
                 while(br.ready())
                 {
                    String nextLine = br.readLine();
                    String[] splitLine = nextLine.split(",");
                    if(splitLine[0].equals(modelName))
                    {
                    	debugLogger.info("Found " + modelName + " in the BETA file");
                    	foundIt = true;
                    	// Keeps the row's own first field and appends the new channels; an empty
                    	// channels array leaves just the model name.
                    	newChannelsString = splitLine[0];
                        for(int i=0;i<channels.length;i++)
                        {
                        	newChannelsString = newChannelsString + "," + channels[i];
                        }
                        nextLine = newChannelsString;
                    }
                    // Every line is rewritten with CRLF endings, and without a break every row
                    // matching the model is replaced, not only the first.
                    outputString = outputString + nextLine + "\r\n";
                }
             }
            // No row matched, so a new model row is appended after all existing lines.
            if(!foundIt)
            {
            	 String newString = modelName;
                 for(int i=0;i<channels.length;i++)
                 {
                     newString = newString + "," +  channels[i];
                 }
                 outputString = outputString + newString + "\r\n";
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(channelPath))) {
                bw.write(outputString);
            }
            return true;
        } catch (FileNotFoundException e) {
            debugLogger.error(e.getMessage());
        } catch (IOException e) {
            debugLogger.error(e.getMessage());
        }
        return false;
    }
    
    /**
     * Rows are keyed by model name plus the 1-based channel number, so channel index 2 matches
     * rows whose second field is "3". Rows have the form model,number,time,serial,coefficients...,
     * and the passed calibration must be an AbstractL2Calibration or the cast throws before any
     * file access.
     */
    public Boolean setCalibrations(String modelName, ICalibration calibration, String serialNumber)
    {
        String newChannelsString;
        Boolean foundIt = false;
        String outputString = "";
        AbstractL2Calibration L2calibration = (AbstractL2Calibration) calibration;
        try {
             try (BufferedReader br = new BufferedReader(new FileReader(calibrationPath))) {
                 while(br.ready())
                 {
                    String nextLine = br.readLine();
                
                    String[] splitLine = nextLine.split(",");
                
                    // The channel number comes from the calibration, not the line, so it is the
                    // same on every pass.
                    Integer channelNumber = L2calibration.getChannelIndex() + 1;
                
                    if(splitLine[0].equals(modelName) && splitLine[1].equals(channelNumber.toString()))
                    {
                    	debugLogger.info("Found " + modelName + " index " + L2calibration.getChannelIndex().toString() + " in the BETA file");
                    	foundIt = true;
                    	// The row is rebuilt from its key fields, so its old time, serial and
                    	// every old coefficient are replaced, even when the old row had more
                    	// coefficients.
                    	newChannelsString = splitLine[0] + "," + splitLine[1] + "," + L2Utilities.convertLocalDateTimetoRBRLogger2String(L2calibration.getCalibrationTime()) + "," + serialNumber;
                    	Double[] coefficients = calibration.getCoefficients();
                        for(int i=0;i<coefficients.length;i++)
                        {
                        	newChannelsString = newChannelsString + "," + coefficients[i].toString();
                        }
                        nextLine = newChannelsString;
                    }
                    outputString = outputString + nextLine + "\r\n";
                }
             }
            if(!foundIt)
            {
                 // The appended row uses the same layout as a replaced row.
                 newChannelsString = modelName + "," +  (L2calibration.getChannelIndex() + 1) + "," + L2Utilities.convertLocalDateTimetoRBRLogger2String(L2calibration.getCalibrationTime()) + "," + serialNumber;
                 Double[] coefficients = calibration.getCoefficients();
                 for(int i=0;i<coefficients.length;i++)
                 {
                     newChannelsString = newChannelsString + "," + coefficients[i].toString();
                 }
                 outputString = outputString + newChannelsString + "\r\n";
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(calibrationPath))) {
                bw.write(outputString);
            }
            return true;
        } catch (FileNotFoundException e) {
            debugLogger.error(e.getMessage());
        } catch (IOException e) {
            debugLogger.error(e.getMessage());
        }
        return false;
    }
    
    /**
     * Looks up the row for modelName and the 1-based channelNumber. Field 2 is parsed as the
     * calibration time, field 3 (serial) is skipped, and fields 4 onward become coefficients, e.g.
     * "M1,3,<time>,S1,0.0,1.0" gives coefficients {0.0, 1.0} for channel index 2. Returns null
     * when nothing matches or reading fails.
     */
    public ICalibration getCalibration(String modelName, String channelType, Integer channelNumber)
    {
        ICalibration calibration = null;
        try (BufferedReader br = new BufferedReader(new FileReader(calibrationPath))) {
             while(br.ready())
             {
                String lineRead = br.readLine();
                String[] splitLine = lineRead.split(",");
                if(splitLine[0].equals(modelName) && splitLine[1].equals(channelNumber.toString()))
                {
                	debugLogger.info("Found " + modelName + " channel " + channelNumber + " in the BETA file");
                	// Length minus four skips the model, number, time and serial fields.
                	Double[] coefficients = new Double[splitLine.length - 4];
                	for(int i = 0; i<coefficients.length; i++)
                	{
                		coefficients[i] = Double.parseDouble(splitLine[i + 4]); 
                	}
                	
                	if(channelType.equals(ChannelKeyEnum.TEMPERATURE.getKey()))
                	{
                		// channelNumber - 1 turns the 1-based file number back into the 0-based
                		// index that setCalibrations adds one to.
                		calibration = new L2TemperatureCalibration(coefficients, new LocalDateTime(L2Utilities.convertRBRLogger2StringToDate(splitLine[2])), channelNumber - 1);
                	}
                	else
                	{
                		calibration = new L2GenericCalibration(coefficients, new LocalDateTime(L2Utilities.convertRBRLogger2StringToDate(splitLine[2])), channelNumber - 1);
                	}
                    break;
                }
            }
        } catch (FileNotFoundException e) {
        	debugLogger.error(e.getMessage());
        } catch (IOException e) {
        	debugLogger.error(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
        	debugLogger.error(e.getMessage());
		}
        if(calibration == null)
        {
        	debugLogger.info("FAILED to find " + modelName + " channel " + channelNumber + " in the BETA file");
        }
        
        return calibration;
    }

}

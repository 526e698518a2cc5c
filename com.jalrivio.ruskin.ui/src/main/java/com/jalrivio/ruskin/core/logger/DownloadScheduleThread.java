/*
 * Runs a background schedule that downloads the instrument memory into a new dataset. While the
 * instrument stays in a logging-type state, it sleeps until the next time chosen by
 * ScheduleOptions and then starts the download. Each download hands off to an inner monitor
 * thread. The monitor waits on the download progress, stops logging, sets new start and end times
 * sized to fill memory and re-enables logging; it then waits for the instrument's own download
 * thread and writes the dataset in each requested export format. Both threads share the volatile
 * interrupted flag, the instrument and the dataset field, which download fills and the monitor
 * reads then clears. The schedule ends when interruptThread is called, or when the instrument
 * leaves those states, in which case the instrument's schedule is cleared.
 */
package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filewriters.ExcelFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.IRBRFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.L2MatlabFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.MatlabFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.ODVFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.TideFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.WaveFileDataWriter;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.Activator;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

public class DownloadScheduleThread extends Thread
    {
	    private Logger debugLogger = Log4JLogger.getClientLogger();
	    /**
	     * Replaced on every download, so interruptThread can reach only the monitor started most
	     * recently; earlier monitors that are still running are left alone.
	     */
	    MonitorDownloadAndStartInstrument monitorDownloadAndStartInstrument;
        /**
         * Read by both this thread and the monitor through the enclosing instance; volatile so a
         * value set by interruptThread is seen at each loop's next check.
         */
        volatile Boolean interrupted = false;
        /**
         * Treated as a directory: download joins it with the platform file separator and a
         * generated name ending in .hex.
         */
        String filename;
        Boolean fullspeed;
        ClientLoggerModel instrument;
        /**
         * Created by download, then read by the monitor for export after the instrument's download
         * thread finishes; the monitor sets it back to null once export is done.
         */
        IDataset dataset;
        ScheduleOptions selection;
        /**
         * Null or empty means the monitor skips export and only restarts logging.
         */
        RBRFileTypeID[] exportTypes; 
        /**
         * Picks the rule run uses for the next download time; apart from TEN_MINUTE, each rule
         * rounds to a boundary of the clock or calendar.
         */
        public enum ScheduleOptions
        {
        	TEN_MINUTE,
            THIRTY_MINUTE,
            HOUR,
            TWELVE_HOUR,
            DAY,
            WEEK,
            MONTH
        }
        
        /**
         * Only stores the settings; the thread does nothing until the caller starts it, and run
         * reads these fields unchanged for its whole life.
         */
        public DownloadScheduleThread(ScheduleOptions selection, RBRFileTypeID[] exportTypes, Boolean fullspeed,
                String filename, ClientLoggerModel instrument)
        {
            super("DownloadScheduleThread");
            this.filename = filename;
            this.instrument = instrument;
            this.fullspeed = fullspeed;
            this.selection = selection;
            this.exportTypes = exportTypes;
        }

        @Override
        public void run()
        {
            LocalDateTime now = null;
            LocalDateTime target = null;
            debugLogger.info("Starting schedule monitor ....");
            // Each pass rechecks the instrument state, computes one target, sleeps until it and
            // starts at most one download. download returns once the monitor is started, so the
            // next target is computed while the monitor may still be working.
            while (!interrupted) // loop until interruptThread() is called
            {
                RBRInstrumentState state = null;
                try
                {
                    // Check the state and if not in logging mode then exit
                    state = instrument.getInstrumentState();
                    // These four states keep the schedule alive; any other state clears the
                    // instrument's schedule and ends the loop in the else branch.
                    if (state == RBRInstrumentState.STATE_LOGGING ||
                		state == RBRInstrumentState.STATE_NOT_YET_LOGGING ||
                		state == RBRInstrumentState.STATE_ERASING_MEMORY ||
                		state == RBRInstrumentState.STATE_LOGGING_PROFILE)
                    {
	                    // Work out the time of the next scheduled download
								// Get the time now
						    	now = new LocalDateTime();
								// Strips minutes, seconds and milliseconds, so this holds the
								// start of the current hour: 14:37:12.500 becomes 14:00:00.000.
								// Every case except TEN_MINUTE builds on it.
								LocalDateTime alignToMinute = now.minusMinutes(now.getMinuteOfHour())
									.minusSeconds(now.getSecondOfMinute()).minusMillis(now.getMillisOfSecond());
	                        switch (selection)
	                        {
	                            // Not rounded: 14:03:27 gives 14:13:27, so these downloads follow
	                            // whatever moment the loop reaches this point.
	                            case TEN_MINUTE:
	                                // if ten minutes then target is now + ten minutes
	                                target = now.plusMinutes(10);
	                                break;
	
	                            case THIRTY_MINUTE:
	                                // Adding the minutes back truncates now to the minute, e.g.
	                                // 14:37. From minute 37 the branch adds 23 to reach 15:00;
	                                // from 14:12 it adds 18 to reach 14:30. At exactly 14:30 it
	                                // goes on to 15:00, so the target is always after now.
	                                target = alignToMinute.plusMinutes(now.getMinuteOfHour());                            	                                
	                                if (target.getMinuteOfHour() >= 30)
	                                	target = target.plusMinutes(60-target.getMinuteOfHour());
	                                else
	                                	target = target.plusMinutes(30 - target.getMinuteOfHour());
	                                break;
	
	                            case HOUR:
	                                // 14:37 gives 15:00.
	                                target = alignToMinute.plusHours(1);
	                                break;
	
	                            case TWELVE_HOUR:
	                                // Chooses the next noon or midnight: 09:15 gives 12:00 today,
	                                // 14:37 adds 10 hours to reach 00:00 tomorrow, and 12:05 goes
	                                // to midnight rather than noon.
	                                if (alignToMinute.getHourOfDay() >= 12)
	                                {
	                                    // add correct amount of time to get to next midnight
	                                    target = alignToMinute.plusHours(24 - alignToMinute.getHourOfDay());
	                                }
	                                else
	                                {
	                                	target = alignToMinute.plusHours(12 - alignToMinute.getHourOfDay());
	                                }
	                                break;
	
	                            case DAY:
	                                // Both branches land on the coming midnight: 00:20 gives the
	                                // midnight at the end of today, and 14:37 adds 10 hours to
	                                // reach the same point.
	                                if (alignToMinute.getHourOfDay() == 0)
	                                {
	                                    // add one days worth to hit next midnight
	                                    target = alignToMinute.plusDays(1);
	                                }
	                                else
	                                {
	                                    // else add correct amount of time to get to next midnight
	                                    target = alignToMinute.plusHours(24 - alignToMinute.getHourOfDay());
	                                }
	                                break;
	
	                            // Moves back to midnight today, adds a week, then steps back to
	                            // Monday, which Joda numbers as 1. Wednesday 14:00 becomes
	                            // Wednesday 00:00, then next Wednesday, then two days back to the
	                            // Monday after this week.
	                            case WEEK:
	                                if (alignToMinute.getHourOfDay() != 0)
	                                {
	                                    // go back to midnight today
	                                    alignToMinute = alignToMinute.minusHours(alignToMinute.getHourOfDay());
	                                }
	                                // Add a week
	                                target = alignToMinute.plusWeeks(1);
	                                // If not Monday go back to the Monday of that week
	                                if (target.getDayOfWeek() != 1)
	                                {
	                                    // On a Sunday, which Joda numbers as 7, the week step
	                                    // lands on the next Sunday and six days are removed,
	                                    // giving tomorrow. On a Monday the step already lands on
	                                    // the following Monday and nothing is removed.
	                                    target = target.minusDays(target.getDayOfWeek() - 1);
	                                }
	                                break;
	
	                            // Same steps for months. 14 March 10:00 becomes 14 March 00:00,
	                            // then 14 April, then 1 April. plusMonths clamps to the month's
	                            // last day, so 30 January still ends on 1 February.
	                            case MONTH:
	                                if (alignToMinute.getHourOfDay() != 0)
	                                {
	                                    alignToMinute = alignToMinute.minusHours(alignToMinute.getHourOfDay());
	                                }
	                                // add a month
	                                target = alignToMinute.plusMonths(1);
	                                // if not first day of the month then go back to the first day
	                                if (target.getDayOfMonth() != 1)
	                                {
	                                    target = target.minusDays(target.getDayOfMonth() - 1);
	                                }
	                                break;
	
	                            default:
	                                {
	                                    if (alignToMinute.getHourOfDay() > 12)
	                                    {
	                                        // 12 hours if not specified
	                                        target = alignToMinute.plusHours(24 - alignToMinute.getHourOfDay());
	                                    }
	                                    else
	                                    {
	                                    	target = alignToMinute.plusHours(12 - alignToMinute.getHourOfDay());
	                                    }
	                                }
	                                break;
	                        }
	
							debugLogger.info("Now = " + now.toString());
							debugLogger.info("Target = " + target.toString());
							// Both times are taken in the local zone, so the target is a
							// wall-clock time there.
							long waitTime = target.toDateTime().getMillis() - now.toDateTime().getMillis();
							// The difference is in epoch milliseconds: 14:37:12.000 with target
							// 15:00 gives 1,368,000.
							debugLogger.info("Interval = " + waitTime);
	
							while(!interrupted) // wait until the schedule time has been reached
							{
								try
								{
									// interruptThread sets the flag but interrupts only the
									// monitor, not this thread, so a long sleep here runs to its
									// end before the flag is seen. InterruptedException comes only
									// from a direct Thread.interrupt on this thread and ends run
									// without clearing the schedule.
									Thread.sleep(waitTime);
									// check that enough time has elapsed so sleep was not interrupted
									now = new LocalDateTime();	
	                                // A wake-up before the target is retried in one-second steps
	                                // instead of another full interval, so an early wake adds at
	                                // most about a second past the target.
	                                if (now.toDateTime().getMillis() > target.toDateTime().getMillis())
	                                	break;
		                            else
		                            {
		                            	debugLogger.warn("Hmmm didn't wait long enough");
		                            	waitTime = 1000;
		                            }
								}
	                            catch (InterruptedException ie)
	                            {
	                                debugLogger.info("Interrupted while sleeping");
	                                return;
	                            }
							}
	                         
                                debugLogger.info("Now = " + now.toString());
								debugLogger.info("Target = " + target.toString());                            
								debugLogger.info("Target met");
									
								// Skip the download if the thread was interrupted while waiting
								if (!interrupted)
								{
									try
									{
			                            // A logging start time still ahead of now means there is
			                            // nothing to collect yet; continue returns to the outer
			                            // loop, which computes the following target.
			                            if (instrument.getLoggingStartTime().isAfter(now))
			                            {
			                                debugLogger.info("*** Start time is in the future.... no need to download***");
			                                continue;
			                            }
										debugLogger.info("*** Starting scheduled download ***");
			                            // waitTime is the length of the last sleep, which is 1000
			                            // if the retry step ran; it is passed on to the monitor's
			                            // constructor.
			                            download(waitTime);  // perform the scheduled download
									}
									catch (RBRInstrumentException e)
									{
										debugLogger.error(e.getMessage());
									}
								}
	                        }
	                        else
	                        {
	                            // Runs when the state check finds the instrument out of the
	                            // logging-type states, so the stored schedule is cleared before
	                            // the thread ends.
	                            instrument.clearDownloadSchedule();
	                            // clear the schedule
	                            break;
	                        }
                        }
                        catch (RBRInstrumentException ie)
                        {
                            // An instrument error from reading the state or from clearing the
                            // schedule waits ten seconds and retries the whole pass. An interrupt
                            // during that wait is ignored, so only the flag stops the loop.
                            try
                            {
                                // Wait before retrying after an instrument error
                                Thread.sleep(10*1000);
                            }
                            catch (InterruptedException e)
                            {
                            }
                            continue;
                        }
                }
                debugLogger.info("DownloadScheduleThread exited");
            }
        
        /**
         * Starts a download into a fresh dataset and, only when that call succeeds, starts a new
         * monitor thread; it returns without waiting for either.
         */
        private void download(long waitTime)
        {
            try
            {
                // setup the dataset
                String fileNameWithExtension = MiscUtils.getSuggestedFilename(instrument.getSerialID()) + "." + "hex"; 
                // For a directory /data the result is /data, the separator, then the suggested
                // name for the serial ID plus .hex.
                String fullPath = this.filename + System.getProperty("file.separator") + fileNameWithExtension;
                dataset = new RuskinDataset();

                // whether to download the entire memory, from the preferences
                boolean entireMemory = Activator.getDefault().getPreferenceStore().getBoolean("ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY");

                // The dataset is handed over before its file names are set; they are set right
                // after, and still before the monitor that reads them is created.
                this.instrument.startDownload(dataset,this.fullspeed,entireMemory,false); // start the download

                // Name and full path get the same string, so the export step's replacement of the
                // name inside the full path rewrites the whole path.
                this.dataset.setFilename(fullPath);
                this.dataset.setFileFullPath(fullPath);
            }
            catch (RBRInstrumentException ie)
            {
                debugLogger.error(ie.getMessage());
                return;
            }
            // The monitor is started only when startDownload succeeded.
            monitorDownloadAndStartInstrument = new MonitorDownloadAndStartInstrument(waitTime);

            monitorDownloadAndStartInstrument.start();
        }

        /**
         * Setting the flag stops both loops at their next check. The interrupt ends the monitor's
         * progress sleeps at once, and it returns without stopping or restarting logging. An
         * interrupt during the stop-command wait is only logged, and the steps after it still run;
         * one during the final join ends the monitor before export.
         */
        public void interruptThread()
        {
            interrupted = true;
            if (monitorDownloadAndStartInstrument != null
            		&& monitorDownloadAndStartInstrument.isAlive())
            {
                monitorDownloadAndStartInstrument.interrupt();
            }
            debugLogger.info("DownloadScheduleThread was interrupted");
        }
        
		/**
		 * Non-static so it reads the enclosing instrument, dataset, exportTypes and interrupted
		 * fields directly; one is created per successful download.
		 */
		private class MonitorDownloadAndStartInstrument extends Thread
		{
			long interval;
			public MonitorDownloadAndStartInstrument(long waitTime)
			{
				super("MonitorDownloadAndStartInstrument");
				this.interval = waitTime;
			}

			public void run()
            {
                try
                {
                    // Monitor the download progress
                    // Wait for it to start
	                debugLogger.info("Waiting for download to start ...");
	                // Polls every 10 ms until progress goes above zero; if the download never
	                // reports progress, this waits until the flag is set or the thread is
	                // interrupted.
	                while (!interrupted
						&& instrument.getDownloadProgress() <= 0)
	                {
	                    try
	                    {
	                        Thread.sleep(10);
	                    }
	                    catch (InterruptedException ie)
	                    {
	                    	debugLogger.error(ie.getMessage());
	                       	return;
	                    }
	                }
	                // Wait for it to finish or be interrupted
	                debugLogger.info("Waiting for download to finish ...");
	                // Polls once a second while progress is strictly between 0 and 100. It also
	                // ends if progress drops back to 0 or below, and the steps below then run the
	                // same as at 100.
	                while (!interrupted
						&& instrument.getDownloadProgress() > 0 
						&& instrument.getDownloadProgress() < 100)
	                {
	                    try
	                    {
	                        Thread.sleep(1000);
	                    }
	                    catch (InterruptedException ie)
	                    {
	                    	debugLogger.error(ie.getMessage());
	                       	return;
	                    }	                    		
	                }
                    // Leaving on the flag skips the stop, the restart and export, so the
                    // instrument keeps its current logging settings.
                    if (interrupted) return;

                    // Stop the logger
                    debugLogger.info("Stopping the logger");
                	RBRInstrumentState state = instrument.getInstrumentState();                		                	
                	instrument.setLoggingEnabled(false);  // Stop the logger so that it can be updated
                	state = instrument.getInstrumentState();
                	// Wait for the state to change
                	while (state != RBRInstrumentState.STATE_LOGGING_STOPPED_STOP_COMMAND ||
                			instrument.isLoggingEnabled())
            		{
                       	// The disable command is sent again each second until the instrument
                       	// reports the stop-command state with logging disabled. There is no limit
                       	// on tries, and an interrupt during the wait is logged without leaving the
                       	// loop.
                       	instrument.setLoggingEnabled(false);  // reissue command
                    	try {Thread.sleep(1 * 1000);} catch (InterruptedException ie) {debugLogger.error(ie.getMessage());};    
                    	state = instrument.getInstrumentState();
            		}

                    // Set new start time and stop time.
                	debugLogger.info("Setting new start and end times"); // Uses local time
                	// Start and end times are both calculated from the same current time
                	LocalDateTime now = new LocalDateTime();
                	// The start is the moment the stop completed, not the scheduled target, so
                	// each cycle begins whenever the previous download and stop finished.
                	instrument.setLoggingStartTime(now);
                	
                	instrument.setLoggingEndTime(calculateEndTime(now));
                	debugLogger.info("Start = " + instrument.getLoggingStartTime().toString());
                	debugLogger.info("End = " + instrument.getLoggingEndTime().toString());
                	instrument.writeLoggerConfiguration();

                	// Enable logging
                	debugLogger.info("Enabling logger");
                	instrument.setLoggingEnabled(true); // start the next cycle
                	
                	// Export runs after logging restarts and uses the dataset downloaded in this
                	// cycle, once the download's own thread has filled it. The field is cleared afterwards.
                	try {instrument.downloadMonitorThread.join();} catch (InterruptedException ie) {debugLogger.error(ie.getMessage()); return;}
                	// A null or empty list skips the loop and goes straight to clearing the
                	// dataset.
                	if (exportTypes != null && exportTypes.length > 0) 
                	{            	
						// Export the dataset in the specified formats
						for (int i = 0; i < exportTypes.length; i++)
						{
							// Replaces the HEX type's extension text within the stored name by
							// this type's extension. Because download gave name and full path the
							// same string, the replacement applies to the whole path.
							// String.replace changes every occurrence, not only the last.
							String outputFile = dataset.getFileFullPath().replace(dataset.getFilename(), dataset.getFilename().replace(RBRFileTypeID.HEX.getExtension(), exportTypes[i].getExtension()));
				    		IRBRFileDataWriter frdw = null;
				    		switch(exportTypes[i])
				    		{
				    			case ODV:
					                try
				                	{
				                		debugLogger.info("Exporting the dataset as: " + exportTypes[i].toString());
				                		
				                		// Inserts a suffix before the extension, so X.<ext>
				                		// becomes X_ODV.<ext>. RTEXT_RAW and RTEXT_EU do the same
				                		// with _RAW and _EU, so the two text exports, whose writer
				                		// differs only by its boolean argument, go to different
				                		// files.
				                		outputFile = outputFile.replace("." + exportTypes[i].getExtension(), "_ODV." + exportTypes[i].getExtension());
										frdw = new ODVFileDataWriter(outputFile, dataset);
				                	}
				                	catch (IOException ioe)
				                	{
				                    debugLogger.error(ioe.getMessage());
				                	}
				    				break;			
				    				
				    			// The writer class is chosen by the runtime class of the dataset;
				    			// the output path is used without a suffix.
				    			case MAT:
						            try
					               	{
					                	debugLogger.info("Exporting the dataset as: " + exportTypes[i].toString());
					                	
					                	// check if logger 2 or logger 1
					                	if (dataset instanceof L2Dataset)
					                		frdw = new L2MatlabFileDataWriter(outputFile, dataset);
					                	else
					                		frdw = new MatlabFileDataWriter(outputFile, dataset);
					               	}
					               	catch (IOException ioe)
					               	{
					               		debugLogger.error(ioe.getMessage());
					               	}
				    				break;              				

				    			case RTEXT_RAW:
				            	try
				                {
				                	debugLogger.info("Exporting the dataset as: " + exportTypes[i].toString());

				                	outputFile = outputFile.replace("." + exportTypes[i].getExtension(), 
				                			"_RAW." + exportTypes[i].getExtension());
									frdw = new RTextFileDataWriter(outputFile, dataset, false);
				                }
				                catch (IOException ioe)
				                {
				                    debugLogger.error(ioe.getMessage());
				                }
				    			break;                			
				        			
				    			case RTEXT_EU:
					            try
					            {
				                	debugLogger.info("Exporting the dataset as: " + exportTypes[i].toString());

					            	outputFile = outputFile.replace("." + exportTypes[i].getExtension(), 
				                			"_EU." + exportTypes[i].getExtension());
					            	frdw = new RTextFileDataWriter(outputFile, dataset, true);
					            }
					            catch (IOException ioe)
					            {
					                debugLogger.error(ioe.getMessage());
					            }
				    			break;
				    			
				    			case XLS:
					            try
					            {
				                	debugLogger.info("Exporting the dataset as: " + exportTypes[i].toString());

					            	frdw = new ExcelFileDataWriter(outputFile, dataset);
					            }
					            catch (IOException ioe)
					            {
					            	debugLogger.error(ioe.getMessage());
					            }
				    			break;
				    			
				    			case TIDE:
					            try
					            {
				                	debugLogger.info("Exporting the dataset as: " + exportTypes[i].toString());

					            	frdw = new TideFileDataWriter(outputFile, dataset);
					            }
					            catch (IOException ioe)
					            {
					            	debugLogger.error(ioe.getMessage());
					            }
				    			break;
				    			
				    			case WAVE:
					            try
					            {
				                	debugLogger.info("Exporting the dataset as: " + exportTypes[i].toString());

					            	frdw = new WaveFileDataWriter(outputFile, dataset);
					            }
					            catch (IOException ioe)
					            {
					            	debugLogger.error(ioe.getMessage());
					            }				    			
				    			break;
				    			
				    			// Any other type, HEX included, leaves frdw null, so nothing is
				    			// written for it.
				    			default:
				    				break;
				    		}
		                	// A writer whose construction failed was logged above and left frdw
		                	// null. Write failures are caught here per type, so one failing format
		                	// does not stop the others.
		                	try
		                	{
		                		if (frdw != null)  frdw.writeData();
		                	}
		                	catch (IOException ioe)
		                	{
			                    debugLogger.error(ioe.getMessage());
		                	}
		                	catch (Exception e)
		                	{
		                		debugLogger.error(e.getMessage());
		                	}
						}
                	}
                    // Reached only after the join and every export attempt have finished; an
                    // instrument exception above skips it, leaving the dataset in place until the
                    // next download replaces it.
                    dataset = null;
                }
                catch (RBRInstrumentException ie)
                {
                	// Covers errors from reading the state, changing logging, writing the
                	// configuration and calculating the end time; if the error came before logging
                	// was re-enabled, it stays disabled.
                	debugLogger.error(ie.getMessage());
                }
                debugLogger.info("MonitorDownloadAndStartInstrument exited");
            }
		}

		/**
		 * Calculates the end time that fills the instrument memory when logging starts at the given time.
		 */
		private LocalDateTime calculateEndTime(LocalDateTime now)
				throws RBRFatalException, RBRErrorException, RBRWarningException 
		{
            // calculate the end time
            // first maximise the new file
            Long maximisedDuration;
            
            // Divides the memory capacity by a per-sample size to get a sample count, then
            // multiplies by a period in milliseconds chosen by mode.
            debugLogger.info("maximising length of schedule");
            // Epoch milliseconds of the local time in the default zone.
            Long startTime = now.toDateTime().getMillis();
            Long memory = instrument.getMemoryCapacity().longValue();
            Long channelsToLog = Long.valueOf(instrument.getInstrumentChannels().length);
            Long ticksPerByte = 3L;
            // Three per channel: 4 channels give 12, so a capacity of 8,000,000 gives 666,666
            // samples.
            Long sampleSize = ticksPerByte * channelsToLog;
            
            // Integer division rounds down; zero channels would make sampleSize zero and this
            // division throw ArithmeticException.
            Long numberOfSamples = memory / sampleSize;

    		// 6Hz profiling is checked first and wins over waves. Without waves, or with waves
    		// disabled, the duration is the logging period times the sample count: 1,000 ms times
    		// 666,666 is 666,666,000 ms, about 7.7 days.
    		if (instrument.is6HzProfilingEnabled())
    		{
    			// 6Hz profiling
    			Long profileLength = 1666L; 
    			// Multiplying before dividing keeps precision: 1666 times 666,666, divided by 10,
    			// is 111,066,555 ms, about 30.9 hours.
    			maximisedDuration = (profileLength * numberOfSamples)/10;
    		}
    		else if (instrument.hasWaves())
    		{
    			if (instrument.isWavesEnabled())
    			{
    				// Waves mode
    				Long samplesInterval = instrument.getWavesWaveSamplingPeriod().getMillis()/instrument.getLoggingSamplingPeriod().getMillis();
    				Integer wavesBurst = instrument.getWavesWaveBurstLength().intValue();
    				// Continuing with a burst of 1024: 60 × 2 × 3 + 8 × 3 + 3 × 1024 = 360 + 24 +
    				// 3072 = 3456. The channel count is not used in this size.
    				Long sampleSizeWaves = samplesInterval * 2L * ticksPerByte + 8L * ticksPerByte + 3 * wavesBurst;
    				numberOfSamples = memory / sampleSizeWaves;
    				// 8,000,000 / 3456 gives 2314 samples; times 60,000 ms that is 138,840,000 ms,
    				// about 38.6 hours.
    				maximisedDuration = instrument.getWavesWaveSamplingPeriod().getMillis() * numberOfSamples;

    			}
    			else
    			{
    				// Waves disabled
    				maximisedDuration = instrument.getLoggingSamplingPeriod().getMillis() * numberOfSamples;
    			}
    		}
    		else
    		{
    			// No waves
    			maximisedDuration = instrument.getLoggingSamplingPeriod().getMillis() * numberOfSamples;
    		}    		
            
            Long endTime = startTime + maximisedDuration;
                    	
            // new LocalDateTime(long) reads the instant in the default zone, the same zone used to
            // compute startTime, so the result is the local wall-clock end time.
            return new LocalDateTime(endTime);
		}
	}

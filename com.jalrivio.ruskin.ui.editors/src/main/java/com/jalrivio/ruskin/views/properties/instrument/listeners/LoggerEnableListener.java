/*
 * Turns logging on or off for an instrument when a button is pressed. If the instrument is already
 * logging, waiting to start, profiling or erasing, logging is switched off and any download
 * schedule is stopped. Otherwise the user may first be asked to confirm, and then the
 * configuration is written and logging is enabled. On that path a setup summary goes to the
 * instrument log, and start, end, sample period and profiling are copied into the shared
 * LoggerSchedule singleton. Failures from the toggle end in a popup.
 */
package com.jalrivio.ruskin.views.properties.instrument.listeners;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instrument.LoggerSchedule;
import com.jalrivio.ruskin.ui.editors.Activator;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.editor.FormEditor;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Selection listener for when enable button selected
 */
public class LoggerEnableListener implements SelectionListener {

	/**
	 * debugLogger takes client diagnostics, while instrumentLogger receives the setup record
	 * written by logLoggerInformation.
	 */
	private Logger debugLogger =  Log4JLogger.getClientLogger();
	private Logger instrumentLogger =  Log4JLogger.getInstrumentLogger();
	
	/**
	 * Static, so the image is fetched from the plugin registry once, when the class loads, and
	 * shared by every listener.
	 */
	private static Image batteryImage;
	
	private Composite parent;

	/**
	 * Every read and write goes through this model, which is supplied once in the constructor.
	 */
	ClientLoggerModel instrument = null;

	FormEditor editor;
	
	/**
	 * The battery warning image goes on the page after this index, not on this page itself.
	 */
	Integer pageIndex;
	
	
	static{
		batteryImage = Activator.getDefault().getImageRegistry().get("icons/duracell.png");
	}
	
	public LoggerEnableListener(FormEditor editor, Integer pageIndex, Composite parent, ClientLoggerModel instrument) {
		super();
		this.parent = parent;
		this.instrument = instrument;
		this.editor = editor;
		this.pageIndex = pageIndex;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		try {
			RBRInstrumentState state = instrument.getInstrumentState();

			// Any of these four states counts as active, so a press in them switches logging off
			// instead of writing settings.
			if(state==RBRInstrumentState.STATE_LOGGING 
					|| state==RBRInstrumentState.STATE_NOT_YET_LOGGING 
					|| state==RBRInstrumentState.STATE_ERASING_MEMORY
					|| state==RBRInstrumentState.STATE_LOGGING_PROFILE){
				
				 // handle case where already logging
				instrument.setLoggingEnabled(false);
				
				// The page at pageIndex+1 gets the battery image as a warning only when a download
				// schedule was running and has been stopped.
				if(instrument.isDownloadScheduleEnabled()){
					
					// disable download schedule
					instrument.stopDownloadSchedule();
					((PropertiesEditor)editor).setPageImageWarning(pageIndex+1, batteryImage);
					
				}
				
				
			} else {

				// normal logging case			
				debugLogger.info("Writing settings to instrument");
				
				debugLogger.debug("Used Memory: "+instrument.getMemoryUsed());
				debugLogger.debug("Downloaded Memory: "+instrument.getMemoryDownloaded());
				
				String messageForUserText = Messages.LoggerEnableListener_3;				
				// The dialog appears only when used memory exceeds downloaded memory. When the two
				// are equal, nothing would be lost and the write goes ahead silently.
				if (instrument.getMemoryUsed() > instrument.getMemoryDownloaded()) {
					
					// provide a warning that the logger contains undownloaded content
					String[] buttonLabels = { Messages.LoggerEnableListener_4, Messages.LoggerEnableListener_5};					
					MessageDialog dialog = new MessageDialog(parent.getShell(), Messages.LoggerEnableListener_6, null,
							messageForUserText, MessageDialog.NONE, buttonLabels, 0);
					
					// Only index 0, the first label, goes on to write the configuration; any other
					// result, including closing the dialog, cancels.
					int result = dialog.open();
					if(result!=0) {
						debugLogger.info("cancelled");
						return;
					}
			    }

				// The write comes before the flag is set. If writeLoggerConfiguration throws, the
				// catch blocks show a popup, logging stays off and LoggerSchedule is left
				// unchanged.
				instrument.writeLoggerConfiguration();
				instrument.setLoggingEnabled(true);
				
				// This call catches its own RBRInstrumentException, so a failed summary entry does
				// not stop the schedule update that follows.
				logLoggerInformation();
				
				// make sure logger schedule is aware of key logger parameters
				LoggerSchedule.getSingleton().setStartTime(instrument.getLoggingStartTime());
				LoggerSchedule.getSingleton().setEndTime(instrument.getLoggingEndTime());
				LoggerSchedule.getSingleton().setSamplePeriod(instrument.getLoggingSamplingPeriod());
				
				// Instruments without 6Hz profiling always get false, whatever
				// is6HzProfilingEnabled would report.
				if(instrument.has6HzProfiling()){
					LoggerSchedule.getSingleton().setisProfiling(instrument.is6HzProfilingEnabled());
				} else {
					LoggerSchedule.getSingleton().setisProfiling(false);		
				}
			}
		} catch (RBRFatalException rbrfe) {
			// The specific RBR exceptions are caught before the generic one, so each is logged at
			// its own level before the same popup is shown.
			debugLogger.error("Problem: "+rbrfe.getMessage());
			popupDialog(rbrfe);
		} catch (RBRWarningException rbrwe) {
			debugLogger.warn("Problem: "+rbrwe.getMessage());
			popupDialog(rbrwe);	
		} catch (RBRErrorException rbree) {
			debugLogger.error("Problem: "+rbree.getMessage());
			popupDialog(rbree);
		} catch (Exception genericException) {			
			// Any other exception, runtime ones included, also ends in the popup. Here the popup
			// opens before the debug entry is logged.
			popupDialog(genericException);	
			debugLogger.error("Problem: "+genericException.getMessage());
		}
	}

	private void popupDialog(Exception e) {
		// This uses the active shell of the current display, so it relies on running on the UI
		// thread, where Display.getCurrent() is not null.
		Shell topShell = Display.getCurrent().getActiveShell();

		MessageDialog.openInformation(topShell, Messages.LoggerEnableListener_6,
				Messages.LoggerEnableLister_EnableFailed+"\n\n"+e.getMessage());
	}

	/**
	 * Default selection does nothing. Only widgetSelected toggles logging.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Writes one summary block to the instrument log between two banner lines. A trailing "\r\n"
	 * entry separates it from the next block.
	 */
	private void logLoggerInformation() {

		try {
			
			instrumentLogger.info("^^^^^^^^^^^^^^^^  STARTING INSTRUMENT   ^^^^^^^^^^^^^^^^^^");
			
			// The version is printed with two decimals, so 1.5 prints as "1.50".
			String firmwareVersionDisplay = String.format("%2.02f", instrument.getFirmwareVersion());
			instrumentLogger.info("RBR "+instrument.getModel()+" "+firmwareVersionDisplay+" "+instrument.getSerialID()+"  (Ruskin version number - "+com.jalrivio.ruskin.data.Activator.getDefault().getVersion()+")");
			
			instrumentLogger.info("Is Simulated:                " + instrument.isSimulated());
			
			LocalDateTime currentTime = new LocalDateTime();
			
			instrumentLogger.info("Host time:                   " + getTime(currentTime));
			instrumentLogger.info("Logger setup at logger time: " + getTime(instrument.getTime()));
			instrumentLogger.info("Logging start:               " + getTime(instrument.getLoggingStartTime()));
			instrumentLogger.info("Logging end:                 "+ getTime(instrument.getLoggingEndTime()));
			// With 6Hz profiling on, fixed text replaces the formatted sample period.
			if(instrument.is6HzProfilingEnabled()){
				instrumentLogger.info("Sample period:                           6Hz profiling");
			} else {
				// printZeroAlways with two minimum digits keeps every field, so a 90-second period
				// prints as "00:01:30".
				PeriodFormatter formatter = new PeriodFormatterBuilder()
					.printZeroAlways().minimumPrintedDigits(2)
					.appendHours()
					.appendSeparator(":")
					.appendMinutes()
					.appendSeparator(":")
					.appendSeconds() 
					.toFormatter();
				
				instrumentLogger.info("Sample period:                           "+formatter.print(instrument.getLoggingSamplingPeriod().toPeriod()));
			}
			
			if(instrument.isThresholdingEnabled()){
				String thresholdingMessage="Logger start: ";
				
				// Locale.ENGLISH keeps a dot as the decimal separator whatever the host locale.
				// The value has four decimals, so 12.5 gives "12.5000".
				String thresholdValueAsString = String.format(Locale.ENGLISH, "%.04f",instrument.getThresholdingValue());
				if(instrument.getThresholdingWhenGreaterThan())	{
					thresholdingMessage+= "Above threshold   "+thresholdValueAsString;
				}
				else {
					thresholdingMessage+= "Below threshold   "+thresholdValueAsString;
				}
				thresholdingMessage += " channel "+(instrument.getThresholdingChannelIndex()+1); // logger indexes channels from 1, not 0
				if(instrument.isThresholdingHysteresisEnabled()){
					thresholdingMessage += "\t Hysteresis period: "+instrument.getThresholdingHysteresisDurationInSamples()+" samples";
				} else {
					thresholdingMessage += "\t Hysteresis period: NOT ENABLED";
				}					
				instrumentLogger.info(thresholdingMessage);
				
				PeriodFormatter samplePeriodFormatter = new PeriodFormatterBuilder()
				.printZeroAlways().minimumPrintedDigits(2)
				.appendHours()
				.appendSeparator(":")
				.appendMinutes()
				.appendSeparator(":")
				.appendSeconds() 
				.toFormatter();
			
				// The sampling period is taken as whole seconds and multiplied into milliseconds
				// for the Period constructor. For example, 90 becomes 90000 ms, which prints as
				// "00:01:30".
				Period period = new Period(instrument.getThresholdingSamplingPeriod().intValue() * 1000);
				instrumentLogger.info("Threshold checking interval                  "+samplePeriodFormatter.print(period));

			}
			
			String averagingInfo = "NONE";
			if(instrument.isAveragingEnabled()) averagingInfo = instrument.getAveragingDurationInSeconds().toString() + " seconds";				
			instrumentLogger.info("Averaging: "+averagingInfo);					
			
			String engineeringModeInfo = "Logger is not using engineering units";
			if(instrument.isEngineeringUnitsOutputEnabled()) engineeringModeInfo="Logger using engineering units";
			instrumentLogger.info("OEM: "+engineeringModeInfo);
			
			String streamingModeInfo = "Realtime output disabled";
			if(instrument.isStreamingEnabled()) streamingModeInfo = "Realtime output enabled";
			instrumentLogger.info(streamingModeInfo);		
			
			if(instrument.isInhibitDataStorageEnabled()) 
				instrumentLogger.info("DATA STORAGE IS NOT ENABLED");
			
			// estimates kick in here....
			if(instrument.isThresholdingEnabled()){
				// Estimates are skipped entirely when thresholding is on.
				instrumentLogger.info("When set for thresholding, it is not possible to estimate the memory or battery usage");
				
			} else {
				String memoryAndBatteryEstimatesLogInformation = "";
				// When data storage is inhibited, a fixed note replaces the memory percentage.
				if(instrument.isInhibitDataStorageEnabled()){
					memoryAndBatteryEstimatesLogInformation = "NO DATA STORAGE";				
				} else {
					memoryAndBatteryEstimatesLogInformation = "memory usage is "+instrument.getScheduleMemoryEstimate().doubleValue()+"%";				}
				instrumentLogger.info("Estimates:\t"+memoryAndBatteryEstimatesLogInformation);			
				
				
				String batteryEstimatesLogInformation = "";
				// The battery figure is the same value in both branches. Only the protocol named
				// in the text depends on isRS485Enabled.
				if(instrument.isRS485Enabled()){
					batteryEstimatesLogInformation = "with RS485 serial protocol is "+instrument.getEstimatedBatteryUsageConsumption().intValue()+" mAH";
				} else {
					batteryEstimatesLogInformation = "with RS232 serial protocol is "+instrument.getEstimatedBatteryUsageConsumption().intValue()+" mAH";					
				}
				instrumentLogger.info("\t\tbattery usage "+batteryEstimatesLogInformation);
			}
			

			instrumentLogger.info("^^^^^^^^^^^^^^^^  END OF INSTRUMENT STARTING LOG ^^^^^^^^^^^^^^^^^^");
			instrumentLogger.info("\r\n");
			
		} catch (RBRInstrumentException rbrie) {
			debugLogger.warn(rbrie.getSeverity()+":" +rbrie.getMessage());
			// Besides the debug warning, the problem is passed to the model's iwh with the
			// exception's own severity.
			instrument.iwh.notifyClientProblem(rbrie.getSeverity(), rbrie.getMessage());
		}
	}

	private String getTime(LocalDateTime currentTime){
		// Joda pattern with the year, short month name, day and 24-hour time.
		return currentTime.toString(DateTimeFormat.forPattern("YYYY/MMM/dd HH:mm:ss"));
	}


}

/*
 * Exports a burst-sampling dataset as a text file, handling two kinds of dataset: a general kind
 * and an L2Dataset. The constructor fixes two flags, whether the dataset is L2 and whether it
 * comes from a live instrument, and every later section of the output branches on them. writeData
 * writes key=value header lines, then per-channel names, calibration and units, then hands off to
 * writeL1Bursts or writeL2Bursts. Those write one line per burst through writeL1BurstData or
 * writeL2MeasuredBurstData, passing this writer as the Writer. Progress events bracket the stages,
 * and the stream is closed once the burst section ends.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.l10n.Messages;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.DBVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Class for writing burst sampling data as a text file.  
 * 
 */
public class RTextBurstFileDataWriter extends AbstractRBRFileDataWriter {
	//
	// Properties
	//
	private static final String LS = "\r\n";	//use Windows line separator
	/**
	 * Each writer owns its formatter, set to this dataset's time zone.
	 */
	private SimpleDateFormat dateTimeFormatter;
	/**
	 * Engineering values are printed with this many decimals and right-aligned in EUVALUE_WIDTH
	 * characters; timestamps are right-aligned in DATETIME_WIDTH.
	 */
	private static final int EUVALUE_PRECISION = 7;	                                //precision of engineering value
	private static final int EUVALUE_WIDTH = 13;
	private static final int DATETIME_WIDTH = 23;
	/**
	 * Set once in the constructor and only read afterwards; it picks the firmware precision, the
	 * time header lines, the sample-period lookup and the burst source.
	 */
	private Boolean isL2Dataset = false;
	
	// for sample period
	private static final PeriodFormatter periodFrmtr = new PeriodFormatterBuilder()
		.printZeroAlways()
		.minimumPrintedDigits(2)
		.appendHours()
		.appendSeparator(":")
		.appendMinutes()
		.appendSeparator(":")
		.appendSeconds()
		.toFormatter();

	//
	// Fields
	//
	
	String filename;
	/**
	 * True when the first measured channel has no calibration. In that case the calibration lines
	 * and the burst count are left out and a note is written instead.
	 */
	private boolean isLiveInstrument;
	protected OutputStream out;
	
	//
	// Constructors
	//
	
	public RTextBurstFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
		this.filename = filename;
		dateTimeFormatter = formatter(dataset);
		
		// Check data type
		if(dataset instanceof L2Dataset) {
			isL2Dataset = true;
			// Only channel 0 is checked, and the whole dataset is classed from it. The cast must
			// match the dataset kind, which is why the L2 branch casts to L2MeasuredChannel.
			isLiveInstrument = ((L2MeasuredChannel)dataset.getMeasuredChannel(0)).getCalibration() == null ? true : false;
		} else
			isLiveInstrument = ((MeasuredChannel)dataset.getMeasuredChannel(0)).getCalibration() == null ? true : false;
	}
	
	//
	//  Methods
	//
	
	@Override
	public final void writeData() throws IOException {
		fireIOProgress(IOProgressEventType.WRITING_HEADER);		
		
		// The warning is shown asynchronously on the UI thread, so the export does not wait for
		// the user and goes on writing.
		int m = Activator.getDefault().getPreferenceStore().getInt("MIN_FIRMWARE_VERSION");
		if (dataset.getLoggerFirmware() < m) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageBox msgBx = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
							SWT.ICON_WARNING | SWT.OK);
					msgBx.setText(Messages.RTextFileWriter_WARNING_TITLE);
					
					msgBx.setMessage(Messages.RTextFileWriter_FW_VERSION_WARNING_PART1 + " " + dataset.getLoggerFirmware() + " " + Messages.RTextFileWriter_FW_VERSION_WARNING_PART2 + " " + m + "."
							+ LS + Messages.RTextFileWriter_FW_VERSION_WARNING_PART3);
					msgBx.open();
				}
			});
			debugLogger.error("Firmware version: " + dataset.getLoggerFirmware() + "is older than the minimum supported. Exporting the file may not work");
		}
		write("Model=" + dataset.getLoggerModel() + LS);
		
		// Firmware String formatting
		if(isL2Dataset)
			write("Firmware=" + String.format(Locale.ENGLISH, "%2.03f", dataset.getLoggerFirmware()) + LS); // add 3 decimal places
		else
			write("Firmware=" + String.format(Locale.ENGLISH, "%2.02f", dataset.getLoggerFirmware()) + LS);
		write("Serial=" + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial()) + LS);
		// The second line separator leaves a blank line between the identity block and the time
		// block.
		write("HostVersion=" + dataset.getDescriptiveVersion().trim() + LS + LS);
		
		/************* date/time stamp ************/
		
		if (!isL2Dataset)
			write("HostTime=" + dateTimeFormatter.format(new Date(dataset.getHostTime().toDateTime().toDate().getTime())) + LS);
		write("LoggerTime=" + dateTimeFormatter.format(new Date(dataset.getLoggerTime().toDateTime().toDate().getTime())) + LS);
		write("LoggingStartTime=" + dateTimeFormatter.format(new Date(dataset.getLoggingStart().toDateTime().toDate().getTime())) + LS);
		write("LoggingEndTime=" + dateTimeFormatter.format(new Date(dataset.getLoggingEnd().toDateTime().toDate().getTime())) + LS);
		
		/***********  Sample Period  **********/
		String strSamplePeriod;
		if (dataset.isProfiling())
			strSamplePeriod = "6Hz";
		else{
			// With the shared formatter a 90-minute period prints as "01:30:00". Sub-second
			// periods print as "00:00:00", so for L2 they are replaced below by the name of the
			// matching SubSecondPeriod. The formatted value is kept if none matches.
			strSamplePeriod = periodFrmtr.print(dataset.getSamplePeriod().toPeriod());;
			if (isL2Dataset) {
				if (dataset.getSamplePeriod().getMillis() < 1000) {
					// Enumerated sub-second sample period
			        for (SubSecondPeriod p : SubSecondPeriod.values()) {
			               if (p.getPeriod().equals((int) dataset.getSamplePeriod().getMillis())) {
			            	   strSamplePeriod = p.getName();
			            	   break;
			               }
			        }
				}
			}
		}
		write("LoggingSamplingPeriod=" + strSamplePeriod + LS);
		
		/********** Burst period/Sample count ***********/
		Integer sampleCount;
		String burstInterval;
		if (isL2Dataset) {
			// L2 takes its count and interval from the L2Dataset bursting settings; the other kind
			// uses the wave-burst settings. Both intervals are converted to a Duration and printed
			// as HH:MM:SS.
			sampleCount = ((L2Dataset)dataset).getBurstingCount();
			Duration burstingIntervalDur = new Duration(((L2Dataset)dataset).getBurstingInterval().longValue());
			burstInterval = periodFrmtr.print(burstingIntervalDur.toPeriod());
		}
		else{
			sampleCount = dataset.getWaveBurstSampleLength();
			Duration burstIntervalDur = new Duration(dataset.getWaveBurstSamplingPeriod());
			burstInterval = periodFrmtr.print(burstIntervalDur.toPeriod());		
		}
		write("BurstSampleCount=" + sampleCount + LS);
		write("BurstingPeriod=" + burstInterval + LS + LS);

		//*********************** NumberOfChannels *********************************
		write("NumberOfChannels=" + Integer.toString(dataset.getMeasuredChannelCount()) + LS);

		// Channels are numbered from 1 in the header. For example, the second channel produces
		// "Channel[2].name=", then "Channel[2].calibration=" followed by its coefficients
		// separated by spaces, then "Channel[2].units=".
		Iterator<?> iterator = dataset.getMeasuredChannelIterator();

		// Check data type
		if(isL2Dataset){
			int i = 1;
			while(iterator.hasNext()){
				L2MeasuredChannel c = (L2MeasuredChannel) iterator.next();

				write("Channel[" + i + "].name=" + c.getType().getCalibrationName() + LS);
				// Calibration is read only when the instrument is not live, because a live
				// instrument's first channel has no calibration object.
				if(!isLiveInstrument){				
					write("Channel[" + i + "].calibration=");
					for(Double d : c.getCalibration().getCoefficients()){
						write(d.toString() + " ");
					}
					write(LS);
				}
				write("Channel[" + i + "].units=" + c.getType().getUnit() + " (" + c.getType().getUnitPlaintext() + ")" + LS);
				i++;
				
			}
		}
		else{
			int i = 1;    	  
			while(iterator.hasNext()) {
				MeasuredChannel c = (MeasuredChannel) iterator.next();

				write("Channel[" + i + "].name=" + c.getType().getCalibrationName() + LS);
				if(!isLiveInstrument) {
					write("Channel[" + i + "].calibration=");
					for(Double d : c.getCalibration().getCoefficients()) {
						write(d.toString() + " ");
					}
					write(LS);
				}
				write("Channel[" + i + "].units=" + c.getType().getUnit() + " (" + c.getType().getUnitPlaintext() + ")" + LS);
				i++;

			}
		}
		
		// Live streaming instrument
		if(isLiveInstrument)
			write("***NOTE*** This file has been recorded from a live streaming/sampling instrument and the number of samples within correspond to the streaming/sampling session duration and not the the entire schedule." + LS);
			
		write(LS);
                
                /******* Burst num fragment ************/

		fireIOProgress(IOProgressEventType.WRITING_BURSTS);
		
		// Only the burst section sits inside try. close() runs whether or not it throws, but
		// WRITING_FINISHED fires only when it completes.
		try {
			if(isL2Dataset)
				writeL2Bursts();
			else
				writeL1Bursts();
		} finally {
			close();
		}
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);

		debugLogger.info("File written to: " + filename);                                       
	}

	private void writeL1Bursts() throws IOException {
		
		if(!isLiveInstrument) // Not a live instrument/live streaming instrument
			write("NumberOfBursts=" + Integer.toString(dataset.getBursts().size()) + LS);
		write(LS);
		
		List<IBurst> bursts = null;
		// Progress is fired every progreCount bursts. With 100 or fewer bursts that is every
		// burst; with 250 bursts progreCount is 2, giving 125 events.
		int progreCount =  1;
		
		bursts = dataset.getBursts();
		if (bursts.size() > 100)
			progreCount = bursts.size() / 100;

		for(int i = 0; i < bursts.size(); i++) {
			if ((i % progreCount) == 0)
			{
				fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			}

			// Each burst is cast to Burst, so the list must hold Burst instances.
			writeL1BurstData(this, (Burst)dataset.getBursts().get(i));

		}
	}

	private void writeL2Bursts() throws IOException {
		
		// Databases older than 1.6.2 keep whole bursts in the dataset. Newer ones list burst
		// events in the thumbnail dataset and rebuild each burst on demand.
		if((((L2Dataset) dataset).getDBVersion()).isEarlierVersion(DBVersion.V_1_6_2)) {

			if(!isLiveInstrument) // Not a live instrument/live streaming instrument
				write("NumberOfBursts="
						+ Integer.toString(dataset.getBursts().size()) + LS);
			write(LS);
			
			
			List<IBurst> bursts = null;	
			bursts = dataset.getBursts();

			int progreCount =  1;
			if (bursts.size() > 100) 
				progreCount = bursts.size() / 100;

			for(int i = 0; i < bursts.size(); i++)  {
				if ((i % progreCount) == 0) 
					fireIOProgress(IOProgressEventType.WRITING_PROGRESS);

				writeL2MeasuredBurstData(this, (L2Burst)(dataset.getBursts()).get(i));
			}

		
		} else { // Streaming by channel
			
			List<?> mBursts = ((L2Dataset)dataset).getThumbnailDataset().getBstEvents();
			
			if(!isLiveInstrument) // Not a live instrument/live streaming instrument		
				write("NumberOfBursts=" + Integer.toString(mBursts.size()) + LS);                	
			write(LS);
							
			// The pressure channel's position among the engineering types is found once and passed
			// to retrieveBurst for every burst index.
			Integer pIndex = (dataset.getEngineeringTypes().indexOf(
						L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey())));
				
			int progreCount =  1;

			if (mBursts.size() > 100) 
				progreCount = mBursts.size() / 100;

			for(int i = 0; i < mBursts.size(); i++)  {
						
				if ((i % progreCount) == 0) 
					fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
					

				// The burst count written above comes from the same event list, so the header and
				// the lines written agree.
				writeL2MeasuredBurstData(this, ((L2Dataset)dataset).retrieveBurst(pIndex, i));
			}
							
		}
	}
	
	/**
	 * Write burst data for L1 instrument 
	 * @param writer
	 * @param burst
	 * @throws IOException
	 */
	public void writeL1BurstData(Writer writer, Burst burst) throws IOException {
        // Only column 1 of each sample row is written; the other columns of the row are not used
        // here.
        double[][] samples = burst.getData();
        long timeStamp = burst.getTime(); 
        
        // write the time
        writer.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", dateTimeFormatter.format(new Date(timeStamp))));
        
        // write the rest
        for (int i = 0; i < samples.length; i++) {
        	 // For example, 12.5 formats as "12.5000000", which is ten characters. It is padded to
        	 // thirteen with three leading spaces and followed by a single space.
        	 String val = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", samples[i][1]);
             writer.write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", val) + " ");
        }
       
        writer.write(LS);
    }
	
	/**
	 * Write burst data for L2 instrument 
	 * @param writer
	 * @param burst
	 * @throws IOException
	 */
	public void writeL2MeasuredBurstData(Writer writer, L2Burst burst) throws IOException {
        ArrayList<L2BurstSample> samples = burst.getData();
        // The line's timestamp is taken from the first sample, so each burst needs at least one
        // sample.
        long timeStamp = (samples.get(0)).getTime(); 
        
        // write the time
        writer.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", dateTimeFormatter.format(new Date(timeStamp))));

        for (int i = 0; i < samples.size(); i++) {
        	// Every sample in the burst becomes one column on the same line as the timestamp, in
        	// the same padded format as the L1 writer.
        	String val = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", samples.get(i).getMeasuredValue());
            writer.write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", val) + " ");
       }

       writer.write(LS);
    }
}

/*
 * Writes a logger dataset as a text export in engineering units, through the inherited write
 * method and with CRLF line endings. writeData drives a fixed order: a key=value header
 * (instrument, times, sampling and bursting settings, channels, conductivity correction), then the
 * event list, then a fixed-width data table, then an optional wave-burst table. It closes the
 * output in a finally block. The constructor sets two flags that every later step reads.
 * isL2Dataset picks the L2 or the older code path at each stage. isLiveInstrument drops
 * calibration and count lines and adds a note. For L2 databases from 1.6.2 on, samples are read
 * from the database in time windows and bursts one at a time, instead of from in-memory channels.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.l10n.Messages;
import com.jalrivio.ruskin.data.logger2.L2Event;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.DBVersion;
import com.jalrivio.ruskin.database.sqlite.SampleData;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
* This class exports the data into an R text file in <b> ENGINEERING UNITS</b> 
*/


public class RTextEngineeringFileDataWriter extends AbstractRBRFileDataWriter{
	
	/**  line separator  */
	private static final String LS = "\r\n";
	
	/** Date Time formatter */
	private SimpleDateFormat dateTimeFormatter;
	
	/** the number of decimals to be used for the fixed-width float columns (after c-style %13.7f) */
	private static final int EUVALUE_PRECISION = 7;
	
	/** the number of character to be used for the fixed-width float columns (after c-style %13.7f) */
	private static final int EUVALUE_WIDTH = 13;
	
	/** the number of decimals to be used for the wave columns */
	private static final int WAVE_PRECISION = 4;
	
	/** the number of character to be used for the fixed-width number columns (after c-style %"WIDTH"s) */
	private static final int WAVE_WIDTH = 9;
	
	/** the number of character to be used for the fixed-width Date columns (after c-style %"WIDTH"s) */
	private static final int DATETIME_WIDTH = 24;
	
	/**
	 * Set once in the constructor when the dataset is an L2Dataset. It chooses the firmware
	 * format, the HostTime line, the bursting source, the channel cast, the event writer, the data
	 * writer and the burst writer.
	 */
	private Boolean isL2Dataset = false;
	
	/** Period formatter */
	private static final PeriodFormatter periodFrmtr = new PeriodFormatterBuilder()
			.printZeroAlways()
			.minimumPrintedDigits(2)
			.appendHours()
			.appendSeparator(":")
			.appendMinutes()
			.appendSeparator(":")
			.appendSeconds()
			.toFormatter();
	
	/**
	 * Kept only for the final log message in writeData.
	 */
	String filename;
	
	/** flag for knowing if a live instrument is involved (no calibration on the first channel) */
	private boolean isLiveInstrument;
	
	/**
	 * number of samples written into the data section
	*/
	private int numRecordedSamples;
	
	private int numBurstsRecorded;

	protected OutputStream out;
	
	/**
	 * Public constructor
	 * @param filename
	 * @param dataset
	 * @throws IOException
	 */
	public RTextEngineeringFileDataWriter(String filename, IDataset dataset) throws IOException{
		super(filename, dataset);
		this.filename = filename;
		// Each writer owns its formatter, set to this dataset's time zone.
		dateTimeFormatter = formatter(dataset);
		
		// Live detection reads only measured channel 0: a null calibration there marks the whole
		// dataset as live. The two branches differ only in the channel class used for the cast.
		if(dataset instanceof L2Dataset) {
			isL2Dataset = true;
			isLiveInstrument = ((L2MeasuredChannel)dataset.getMeasuredChannel(0)).getCalibration() == null ? true : false;
		} 
		else
			isLiveInstrument = ((MeasuredChannel)dataset.getMeasuredChannel(0)).getCalibration() == null ? true : false;
	}
	
	
	/**
	 * Sections must be written in this order, because each one assumes the previous section ended
	 * its own lines. close runs even when a section throws, but WRITING_FINISHED and the success
	 * log are reached only when every section completed.
	 */
	public final void writeData() throws IOException {
		try {
		fireIOProgress(IOProgressEventType.WRITING_HEADER
		);

		/** check the fw version and warn the user it this may affect the export 
		 *  which may fail (but this will only show as a log and a warning message) 
		 */
		final int version = Activator.getDefault().getPreferenceStore().getInt("MIN_FIRMWARE_VERSION");
		// An old firmware does not stop the export. The warning box is posted with asyncExec to
		// run on the UI thread without waiting, an error is logged, and writing continues.
		if(dataset.getLoggerFirmware() < version) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageBox dialog = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
													   SWT.ICON_WARNING | SWT.OK
													   );
					dialog.setText(Messages.RTextFileWriter_WARNING_TITLE);
					dialog.setMessage(Messages.RTextFileWriter_FW_VERSION_WARNING_PART1+" "+
							   dataset.getLoggerFirmware() +" "+
							   Messages.RTextFileWriter_FW_VERSION_WARNING_PART2+" "+
							   version+"."+"\r\n"+
							   Messages.RTextFileWriter_FW_VERSION_WARNING_PART3
							   );
					dialog.open();
				}
			});
			String message = "Firmware version: " + dataset.getLoggerFirmware() +
                    "is older than the minimum supported. Exporting the file may not work";
			debugLogger.error(message);
		}

		write("Model=" +dataset.getLoggerModel()+LS);
		
		// L2 firmware gets three decimals and other loggers two, so 1.2 is written as "1.200" or
		// "1.20". Locale.ENGLISH keeps the decimal point a dot whatever the default locale is.
		if(isL2Dataset) 						
			write("Firmware="+String.format(Locale.ENGLISH,
										 "%2.03f",
										 dataset.getLoggerFirmware()
										)+LS);
		else
			write("Firmware="+String.format(Locale.ENGLISH,
									 "%2.02f",
									 dataset.getLoggerFirmware()
									 )+LS);
		// The serial is zero-padded to six digits, so 1234 becomes "001234".
		write("Serial="+String.format(Locale.ENGLISH,
									  "%06d",
									  dataset.getLoggerSerial()
									  )+LS);
		String expVersion = dataset.getDescriptiveVersion().trim();
		write("HostVersion="+expVersion+LS+LS);
		
		// The HostTime line is written only for non-L2 datasets. All header times use the
		// formatter from the constructor.
		if(!isL2Dataset)
			write("HostTime="+dateTimeFormatter.format((dataset.getHostTime().toDateTime().toDate()))+LS);
		write("LoggerTime="+dateTimeFormatter.format((dataset.getLoggerTime().toDateTime().toDate()))+LS);
		write("LoggingStartTime="+dateTimeFormatter.format((dataset.getLoggingStart().toDateTime().toDate()))+LS);
		write("LoggingEndTime="+dateTimeFormatter.format((dataset.getLoggingEnd().toDateTime().toDate()))+LS);
		
		/** Sampling period - pretty format, sub-second L2 periods are matched to their name */
		String period;
		// Profiling datasets always report the fixed text "6Hz". Otherwise the period is printed
		// as two-digit hours:minutes:seconds, so a 90 s period becomes "00:01:30".
		if(dataset.isProfiling())
			period = "6Hz";
		else {
			period = periodFrmtr.print(dataset.getSamplePeriod().toPeriod());
			// Sub-second L2 periods print as "00:00:00" because the formatter has no millisecond
			// field. The loop swaps in the name of the first SubSecondPeriod whose millisecond
			// value equals the period exactly. With no match, "00:00:00" is kept.
			if(isL2Dataset && dataset.getSamplePeriod().getMillis() < 1000) {
				/** try to match it */
				for(SubSecondPeriod p : SubSecondPeriod.values()) {
					if(p.getPeriod().equals((int)dataset.getSamplePeriod().getMillis())) {
						period = p.getName();
						break;
					}
				}
			}
		}
		write("LoggingSamplingPeriod="+period+LS);
		
		Integer bSampleCount = null;
		String bSamplePeriod = null;
		Boolean hasBursts = false;
		
		/** Wave mode/exclusive bursting - get the sample count and sample period or exclusive bursting period*/
		if(isL2Dataset) {
			// Burst settings come from the L2 BURST or WAVE sampling modes, or, for other
			// datasets, from their wave fields. The interval is passed to Duration as
			// milliseconds. When neither case holds, the two burst lines are omitted.
			if(((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.BURST) ||
			   ((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.WAVE)
			  ) {
				bSampleCount = ((L2Dataset)dataset).getBurstingCount();
				bSamplePeriod = periodFrmtr.print(new Duration(((L2Dataset)dataset).getBurstingInterval().longValue()).toPeriod());
				hasBursts = true;
			}
		}
		else if(dataset.hasWaveData()) {
			bSampleCount = dataset.getWaveBurstSampleLength();
			bSamplePeriod = periodFrmtr.print(new Duration(dataset.getWaveBurstSamplingPeriod()).toPeriod());
			hasBursts = true;
		}
		
		if(hasBursts) {
			write("BurstSampleCount="+bSampleCount+LS);
			write("BurstingPeriod="+bSamplePeriod+LS+LS);
		}
		
		// Channels are numbered from 1. Each has a name line, an optional calibration line and a
		// units line of the form "unit (plaintext unit)".
		write("NumberOfChannels="+Integer.toString(dataset.getMeasuredChannelCount())+LS);
		Iterator< ? > i = dataset.getMeasuredChannelIterator();
		int j = 1;
		if(isL2Dataset) {
			L2MeasuredChannel c;
			while (i.hasNext()) {
				c = (L2MeasuredChannel)i.next();
				write("Channel["+ j +"].name="+c.getType().getCalibrationName()+LS);
				// Calibration is skipped for live datasets because their first channel has no
				// calibration. Coefficients are space-separated, with a trailing space before the
				// line end.
				if(!isLiveInstrument) { /** writes calib coeffs only if the file is not from live instrument */
					write("Channel["+ j +"].calibration=");
					for(Double k : c.getCalibration().getCoefficients())
						write(k.toString()+ " ");
					write(LS);
				}
				write("Channel["+ j +"].units="+c.getType().getUnit()+
				  " ("+c.getType().getUnitPlaintext()+")"+LS
					);
				++j;
			}
		}
		else {
			MeasuredChannel c;
			while (i.hasNext()) {
				c = (MeasuredChannel)i.next();
				write("Channel["+ j +"].name="+c.getType().getCalibrationName()+LS);
				if(!isLiveInstrument) { /** writes calib coeffs only if the file is not from live instrument */
					write("Channel["+ j +"].calibration=");
					for(Double k : c.getCalibration().getCoefficients())
						write(k.toString()+ " ");
					write(LS);
				}
				write("Channel["+ j +"].units="+c.getType().getUnit()+
				" ("+c.getType().getUnitPlaintext()+")"+LS
				);
				++j;
			}
		}
		
		// Both branches leave exactly one blank line after the channel block. With coefficients,
		// the double LS ends the line and adds the blank; without them, the single LS follows the
		// units line.
		if (dataset.getCondCorrCoefficients()!=null) {
			write("CorrectionToConductivity=");
			for(Double k : dataset.getCondCorrCoefficients())
				write(k.toString()+ " ");
			write(LS + LS);
		} else write(LS);
		
		if(isLiveInstrument)
			write("***NOTE*** This file has been recorded from a live streaming/sampling instrument and "+
				  "the number of samples within correspond to the streaming/sampling session duration and "+
				  "not the the entire schedule."+LS);

		// A blank line separates the event list from the data section.
		fireIOProgress(IOProgressEventType.WRITING_EVENTS);
		if (isL2Dataset) writeL2Events();
		else writeEvents();
		write(LS);
		
		fireIOProgress(IOProgressEventType.WRITING_DATA);
		// An L2 dataset gets a wave table only in WAVE mode, not in BURST mode, even though both
		// modes write burst settings in the header. Other datasets get one when they have wave
		// data.
		if (isL2Dataset) {
			writeL2DataSection();
			if(((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.WAVE)) writeWaveSection();
		}
		else {
			writeDataSection();
			if(dataset.hasWaveData()) writeWaveSection();
		}
		} finally {
			// Closing here means no section may be written after writeData returns.
			close();
		}
		fireIOProgress((IOProgressEventType.WRITING_FINISHED));
		
		debugLogger.info("File written to: " + filename);
	}

	/**
	 * Writes the data section.
	 * @throws IOException
	 */
	private void writeDataSection() throws IOException{
		// The header count comes from getNSamples. The row loop below uses a separate count.
		if(!isLiveInstrument)
			write("NumberOfSamples="+Integer.toString(dataset.getNSamples())+LS+LS);
		
		// Column order here must match the row order below: date right-aligned to 24 characters,
		// then each measured channel, then each derived channel, each right-aligned to 13 and
		// followed by a space.
		write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", "Date & Time")); // print header
		for (int i = 0;i<dataset.getMeasuredChannelCount();i++){
			write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",dataset.getEngineeringChannel(i).getType().getShortName())+" ");
		}
		for (int i = 0;i<dataset.getDerivedChannelCount();i++){
			write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",dataset.getDerivedChannel(i).getType().getShortName())+" ");
		}
		write(LS); // end of the header
		
		// The row count comes from the last measured channel's item count and is recorded as
		// numRecordedSamples. Indices skipped below because of a null value are still included in
		// this count.
		int nSamples = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount()-1).getItemCount();
		numRecordedSamples = nSamples;
		
		// With 2500 samples the increment is 25, so progress fires at i = 0, 25, 50 and so on. Up
		// to 199 samples the increment is 1, so every row fires.
		int increment = nSamples>100 ? nSamples / 100 : 1; //progress reported about every 1%
		
		for (int i = 0; i < nSamples; i++) {
			if ( (i % increment) == 0 )
				fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			
			final IRuskinChannel d = dataset.getMeasuredChannel(0);
			// A row is written only when channel 0 has a value at that index, and its timestamp is
			// channel 0's X value read as epoch milliseconds.
			if (d.getY(i)!=null) {
				Date jdate = new Date(d.getX(i).longValue());
				write(String.format(Locale.ENGLISH,
					"%"+DATETIME_WIDTH+"s", dateTimeFormatter.format(jdate)
				));
				// Values are first formatted to 7 decimals and then right-aligned to 13
				// characters. 12.5 becomes "12.5000000" with three leading spaces. A longer value
				// widens its column rather than being truncated.
				String str= String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",d.getY(i));
				write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",str)+" ");
				for (int u = 1;u<dataset.getMeasuredChannelCount();u++){
					final IRuskinChannel channel = dataset.getMeasuredChannel(u);
					str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",channel.getY(i));
					write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",str)+" ");
				}
				for (int u = 0;u<dataset.getDerivedChannelCount();u++){
				    final IRuskinChannel dc = dataset.getDerivedChannel(u);
					str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",dc.getY(i));
					write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",str)+" ");
				}
				write(LS);
				
			}
		}
		write(LS);
	}
	
	/**
	 * Writes the data section for L2.
	 * @throws IOException
	 */
	private void writeL2DataSection() throws IOException{
		if(!isLiveInstrument)
			write("NumberOfSamples="+Integer.toString(dataset.getNSamples())+LS+LS);
		write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", "Date & Time")); // print header
		for (int i = 0;i<dataset.getMeasuredChannelCount();i++){
			write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",dataset.getEngineeringChannel(i).getType().getShortName())+" ");
		}
		for (int i = 0;i<dataset.getDerivedChannelCount();i++){
			write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",dataset.getDerivedChannel(i).getType().getShortName())+" ");
		}
		write(LS); // end of the header
		// Databases older than 1.6.2 use the same in-memory, index-based path as writeDataSection.
		// Newer ones stream samples from the database by time window.
		if(((L2Dataset)dataset).getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {
			int nSamples = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount()-1).getItemCount();
			numRecordedSamples = nSamples;
			int increment = nSamples>100 ? nSamples / 100 : 1; //progress reported about every 1%
			for (int i = 0; i < nSamples; i++) {
				if ( (i % increment) == 0 )
					fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				
				final IRuskinChannel d = dataset.getMeasuredChannel(0);
				if (d.getY(i)!=null) {
					Date jdate = new Date(d.getX(i).longValue());
					write(String.format(Locale.ENGLISH,
							"%"+DATETIME_WIDTH+"s", dateTimeFormatter.format(jdate)));
					String str= String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",d.getY(i));
					write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",str)+" ");
					for (int u = 1;u<dataset.getMeasuredChannelCount();u++){
						final IRuskinChannel channel = dataset.getMeasuredChannel(u);
						str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",channel.getY(i));
						write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",str)+" ");
					}
					for (int u = 0;u<dataset.getDerivedChannelCount();u++){
					    final IRuskinChannel dc = dataset.getDerivedChannel(u);
						str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",dc.getY(i));
						write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",str)+" ");
					}
					write(LS);
				}
			}
		}
		else {
			
			int numChannels = dataset.getMeasuredChannelCount();
			int numDerivedChannels = dataset.getDerivedChannelCount();
			
			// The window length is taken from the thumbnail dataset: the time at index
			// getWindowSampleSize minus the first time. If those times are 1000 and 61000, each
			// window spans 60000 ms. datasetLastTime, the thumbnail's final time, bounds the loop.
			Long datasetStartTime = ((L2Dataset)dataset).getThumbnailDataset().
					getMeasuredChannel(0).getX(0).longValue();
			Long datasetEndTime = ((L2Dataset)dataset).getThumbnailDataset().
					getMeasuredChannel(0).getX(((L2Dataset)dataset).getThumbnailDataset().getWindowSampleSize()).longValue();
			
			Long retrieveWindowLength = (datasetEndTime - datasetStartTime);
			
			Long datasetLastTime = ((L2Dataset)dataset).getThumbnailDataset().
					getMeasuredChannel(0).getX(((L2Dataset)dataset).getThumbnailDataset().getMeasuredChannel(0).getItemCount() - 1).longValue();
			
			Vector<SampleData> samples;
			samples = ((L2Dataset)dataset).retrieveSamples(datasetStartTime, datasetEndTime);
			
				
			Date jdate;
			int counter = 0;
			
			// The progress step comes from getNSamples, and counter runs across all windows, so
			// progress is spread over the whole export, not per window.
			int increment = (dataset.getNSamples() > 100 ? (dataset.getNSamples() / 100) : 1); //progress reported about every 1%
			
			// samples are read window by window until the last thumbnail time is passed and an empty window is returned
			while(samples.size() != 0 || datasetStartTime <= datasetLastTime) {
				for(SampleData sample : samples) {
					if ( (counter % increment) == 0 )
						fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
					
					++counter;
					
					jdate = new Date(sample.getTstamp());
					write(String.format(Locale.ENGLISH,
							"%"+DATETIME_WIDTH+"s", dateTimeFormatter.format(jdate)));
					
					// Sample values are indexed from 1 to numChannels. A NaN is written as the
					// text "null", which "%.7s" leaves whole, padded to the same 13-character
					// width as a number.
					for(int c = 1; c <= numChannels; ++c) {
						
						Double value = sample.getMeasuredValue(c);
						String str="";
						if(Double.isNaN(value))
							str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"s","null");
						else
							str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",value);
						write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",str)+" ");
					}
					
					// Derived values are fetched separately for each sample and follow the same
					// 1-based indexing and NaN-to-"null" rule. The initial "null" in str is
					// overwritten on both branches.
					SampleData derSample = ((L2Dataset)dataset).getDerivedSamples(sample);
					for(int c = 1; c <= numDerivedChannels; ++c) {
						String str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"s","null");
						Double value = derSample.getMeasuredValue(c);
						if(Double.isNaN(value))
							str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"s","null");
						else
							str = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",value);
						write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s",str)+" ");
					}
					
					write(LS);
				}
				// Windows are contiguous and do not overlap. The next one starts 1 ms after the
				// previous end, so 1000–61000 is followed by 61001–121001. Reading stops at the
				// first window past the last thumbnail time that returns no samples.
				datasetStartTime = datasetEndTime + 1;
				datasetEndTime = datasetStartTime + retrieveWindowLength;
				samples = ((L2Dataset)dataset).retrieveSamples(datasetStartTime, datasetEndTime);
			}
		}
		write(LS);
	}

	/**
	 * Writes two header lines: column titles, then units. The widths and order must match what
	 * writeBurst writes, or the columns will not line up.
	 */
	private void writeWaveSectionHeader() throws IOException {
		write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", "Date & Time")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "Number")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "Depth")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "H(1/3)")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "T(1/3)")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "H(1/10)")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "T(1/10)")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "H(max)")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "T(max)")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "H(avg)")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "T(avg)")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "Energy")+" ");
		write(LS);
		write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", ""));
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", " m ")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", " m ")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "sec")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", " m ")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "sec")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", " m ")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "sec")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", " m ")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "sec")+" ");
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", "J/m2")+" ");
		write(LS);
		
	}

	
	/**
	 * For non-L2 datasets the bursts come from getBursts and are numbered from 1. NumberOfBursts
	 * is omitted for live datasets, and a blank line and the column header always come first. L2
	 * datasets go to writeL2Bursts.
	 */
	private void writeWaveSection() throws IOException{
		
		fireIOProgress(IOProgressEventType.WRITING_WAVES);
		
		if(!isL2Dataset) {
			int nBursts = dataset.getBursts().size();
			
			if(!isLiveInstrument)
				write("NumberOfBursts="+Integer.toString(nBursts)+LS);
			
			write(LS);
			writeWaveSectionHeader();

			IBurst b;
			int increment = (nBursts > 100 ? (nBursts / 100) : 1); //progress reported about every 1%
			
			for (int i = 0; i<nBursts; i++) {
				if ( (i % increment) == 0 )
					fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				
				b=dataset.getBursts().get(i);
				writeBurst(i+1, b);
			}
		}
		else
			writeL2Bursts();
		
	}
	
	/**
	 * Older L2 databases write bursts from the in-memory list. Newer ones take the burst count
	 * from the thumbnail's BST events and load each burst by index from the database.
	 */
	private void writeL2Bursts() throws IOException{
		
		L2Burst b=null;
		if(((L2Dataset)dataset).getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {
			if(!isLiveInstrument)
				write("NumberOfBursts="+Integer.toString(dataset.getBursts().size())+LS);
			
			write(LS);
			writeWaveSectionHeader();
			
			List bursts = dataset.getBursts();
			int increment = (bursts.size() > 100 ? 
					(bursts.size() / 100) : 1); //progress reported about every 1%
			
			for(int i = 0; i < bursts.size(); i++) {
				if ( (i % increment) == 0 )
					fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				writeBurst(i+1, (IBurst)bursts.get(i));
			}
		}
		else {
			List events = ((L2Dataset)dataset).getThumbnailDataset().getBstEvents();
			
			if(!isLiveInstrument)
				write("NumberOfBursts="+Integer.toString(events.size())+LS);
			
			write(LS);
			writeWaveSectionHeader();
			
			// The pressure channel's position among the engineering types is passed to
			// retrieveBurst as the channel to load each burst from.
			Integer tempId = dataset.getEngineeringTypes().indexOf(
							L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
			
			int increment = (events.size() > 100 ? (events.size() / 100) : 1); //progress reported about every 1%
			
			for(int i = 0; i<events.size(); i++) {
				if ( (i % increment) == 0 )
					fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				
				b=((L2Dataset)dataset).retrieveBurst(tempId.intValue(), i);
				writeBurst(i+1, b);
			}
		}
	}
	
	/**
	 * Writes one row: the time, the 1-based burst number, then ten statistics with 4 decimals
	 * each, right-aligned to 9 characters and followed by a space. A depth of 10.25 becomes
	 * "10.2500" with two leading spaces.
	 */
	private void writeBurst(Integer burstNo, IBurst burst) throws IOException {
		
		L2Burst b=null;
		
		Date jdate = new Date(burst.getTime());
		write(String.format(Locale.ENGLISH,
				"%"+DATETIME_WIDTH+"s", dateTimeFormatter.format(jdate))+" "); 
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s", burstNo)+" ");
		String str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getMeanDepth());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getSigheight());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getSigperiod());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getTenthHeight());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getTenthperiod());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getMaxheight());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getMaxperiod());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getAvgheight());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getAvgperiod());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		str= String.format(Locale.ENGLISH, "%."+WAVE_PRECISION+"f", burst.getEnergy());
		write(String.format(Locale.ENGLISH, "%"+WAVE_WIDTH+"s",str)+" ");
		write(LS);
		
	}

	/**
	 * Makes two passes over the same event list. TIM, RTC and GAN events become TimeStamp entries.
	 * Every type except those and BST becomes a ResetStamp entry. Each list is numbered from 1 on
	 * its own, and BST events appear in neither.
	 */
	@Override
	protected void writeEvents() throws IOException{
		int i;
		i=1;
		for (RuskinEvent e: dataset.getTimestamps()) {
			RuskinTimestamp t = e.getTimeStamp();
			if(t == RuskinTimestamp.TIM || t == RuskinTimestamp.RTC || t == RuskinTimestamp.GAN) {
				LocalDateTime d = LocalDateTime.fromDateFields((new Date(e.getTime())));
				write("TimeStamp["+i+"].time="+ dateTimeFormatter.format(d.toDateTime().toDate())+LS);
				write("TimeStamp["+i+"].sample="+e.getSampleIndex()+LS);
				write("TimeStamp["+i+"].type="+e.getTimeStamp().getName()+LS);
				// A details line is written only for a non-empty string. getDetails must not
				// return null, or equals throws.
				if(!e.getDetails().equals("")) {
					write("TimeStamp["+i+"].details="+e.getDetails()+LS);
				}
				i++;
			}
		}
		int j = 1;
		for (RuskinEvent e: dataset.getTimestamps()) {
			RuskinTimestamp t = e.getTimeStamp();
			if(t != RuskinTimestamp.TIM && t != RuskinTimestamp.RTC &&
					t != RuskinTimestamp.BST &&
					t != RuskinTimestamp.GAN) {
				LocalDateTime d = LocalDateTime.fromDateFields((new Date(e.getTime())));
				write("ResetStamp["+j+"].time="+ dateTimeFormatter.format(d.toDateTime().toDate())+LS);
				write("ResetStamp["+j+"].sample="+e.getSampleIndex()+LS);
				write("ResetStamp["+j+"].type="+e.getTimeStamp().getName()+LS);
				if(!e.getDetails().equals("")) {
					write("ResetStamp["+j+"].details="+e.getDetails()+LS);
				}
				j++;
			}
		}
	}

	/**
	 * Makes one pass that skips BST_START and WAVE_START events. Event numbers count only the
	 * events that are kept, so they stay consecutive. getL2Event must not return null.
	 */
	protected void writeL2Events()throws IOException{
		int i;
		i=1;
		for (RuskinEvent e: dataset.getTimestamps()) {
			L2Event evt = e.getL2Event();
			if(evt.equals(L2Event.BST_START) || evt.equals(L2Event.WAVE_START)) continue;
			LocalDateTime d = LocalDateTime.fromDateFields((new Date(e.getTime())));
			write("Event["+i+"].time="+ dateTimeFormatter.format(d.toDateTime().toDate())+LS);
			write("Event["+i+"].sample="+e.getSampleIndex()+LS);
			write("Event["+i+"].type="+evt.getName()+LS);
			if(!e.getDetails().equals("")) {
				write("Event["+i+"].details="+e.getDetails()+LS);
			}
			i++;
		}
	}
	
	/**
	 * Only the in-memory row loops set this value: writeDataSection and the pre-1.6.2 branch of
	 * writeL2DataSection. The windowed L2 path does not change it.
	 */
	public int getNumRecordedSamples() {
	return numRecordedSamples;
	}
	
	public int getNumBurstsRecorded() {
	return numBurstsRecorded;
	}

}

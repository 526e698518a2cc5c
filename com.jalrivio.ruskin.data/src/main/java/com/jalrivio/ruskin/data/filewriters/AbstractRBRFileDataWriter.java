/*
 * Base for writers that stream a dataset into a text file through FileWriter, with both run
 * methods delegating the actual writing to writeData. Progress is reported by firing
 * IOProgressEvents to the registered listeners in registration order. run(monitor) first registers
 * a listener that turns each event type into changes on the Eclipse progress monitor, then writes.
 * Helpers format sample times in the dataset's time zone and write timestamp events as
 * CRLF-terminated lines.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class AbstractRBRFileDataWriter extends FileWriter implements IRBRFileDataWriter {
	
	protected String filename;
	protected IDataset dataset;
	/**
	 * Created in both constructors, so it is never null once construction completes.
	 */
	private transient List<IOProgressListener> listeners;

	protected static final Logger debugLogger = Logger.getLogger("ruskin.client");
	
	/**
	 * super(filename) creates or truncates the file at once and throws IOException if it cannot be
	 * opened.
	 */
	protected AbstractRBRFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename);
		this.filename = filename;
		this.dataset = dataset;
		this.listeners = new ArrayList<IOProgressListener>(1);
	}

	/**
	 * The dataset stays null here, so writeEvents needs it assigned before it is called.
	 */
	protected AbstractRBRFileDataWriter(String filename) throws IOException {
		super(filename);
		this.filename = filename;
		this.listeners = new ArrayList<IOProgressListener>(1);
	}

	public void addIOProgressListener(IOProgressListener listener) {
		listeners.add(listener);
	}

	public void removeIOProgressListener(IOProgressListener listener) {
		listeners.remove(listener);
	}

	public void fireIOProgress(IOProgressEventType type) {
		notifyIOProgressListeners(new IOProgressEvent(this, type));
	}

	public void notifyIOProgressListeners(IOProgressEvent event) {
		for(IOProgressListener listener : listeners) {
			listener.IOProgress(event);
		}
	}

	public void run() {
		try {
			writeData();
		}
		catch(Exception e) {
			// Failures are logged with their message and passed on to the caller.
			debugLogger.fatal("Failed to write to file: "+e.getMessage());
			// run() cannot declare checked exceptions, so the failure is rethrown unchecked with
			// the file name and the original cause.
			throw new RuntimeException("Failed to write to file: "+filename, e);
		}
	}

	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Writing data to file in progress...", IProgressMonitor.UNKNOWN);
		try {
			// The listener is registered before writeData starts, so the first phase event already
			// reaches the monitor; it stays registered after the call returns.
			addIOProgressListener(new IOProgressListener() {
				public void IOProgress(IOProgressEvent event) {
					// Phase events restart the monitor with 100 units, and each WRITING_PROGRESS
					// event adds one unit, so progress only completes if a phase fires about 100
					// progress events.
					if(event.getType().equals(IOProgressEventType.WRITING_HEADER))
						monitor.beginTask("Writing header", IProgressMonitor.UNKNOWN);
					else if(event.getType().equals(IOProgressEventType.WRITING_HEX))
						monitor.beginTask("Writing hex data", 100);
					else if(event.getType().equals(IOProgressEventType.WRITING_DATA))
						monitor.beginTask("Writing data", 100);
					else if(event.getType().equals(IOProgressEventType.WRITING_WAVES))
						monitor.beginTask("Writing wave data", 100);
					else if(event.getType().equals(IOProgressEventType.WRITING_BURSTS)) {
						monitor.beginTask("Writing burst data", 100);
					}
					else if(event.getType().equals(IOProgressEventType.WRITING_CHUNKS)) {
						monitor.beginTask("Converting binary to RSK format", 100);
					}
					else if(event.getType().equals(IOProgressEventType.WRITING_BINARY)) {
						monitor.beginTask("Writing binary chunks to file", 100);
					}
					else if(event.getType().equals(IOProgressEventType.WRITING_PROGRESS)) {
						monitor.worked(1);
					}
					else if(event.getType().equals(IOProgressEventType.WRITING_FINISHED)) {
						// done() is called here and again in the finally block, so a finished
						// write calls it twice.
						monitor.setTaskName("Writing completed successfully");
						monitor.done();	
					}
				}
			});
			writeData();
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any failure reaches the caller as InvocationTargetException carrying the original cause.
			throw new InvocationTargetException(e, e.getMessage());
		}
		finally {
			// Runs on success and on failure, so the monitor is always closed.
			monitor.done();
		}	
	}
	
	/**
	 * A new "dd-MMM-yyyy HH:mm:ss.SSS" formatter in the dataset's time zone, for the RText writers:
	 * one per writer, and in RTextFileDataWriter also one per burst.
	 */
	protected static SimpleDateFormat formatter(IDataset dataset) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
		formatter.setTimeZone(dataset.getNormalizedTimeZone());
		return formatter;
	}

	protected void writeEvents() throws IOException {
		// Joda formatters are immutable, so one instance serves the whole loop.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");
		for(RuskinEvent event : dataset.getTimestamps()) {
			RuskinTimestamp timeStamp = event.getTimeStamp();
			// Only these four timestamp kinds are written, and every other event is skipped.
			if(timeStamp==RuskinTimestamp.TIM||timeStamp==RuskinTimestamp.RTC||timeStamp==RuskinTimestamp.BST||timeStamp==RuskinTimestamp.GAN){
				// fromDateFields reads the Date in the JVM's default time zone, not in the dataset
				// zone that formatter() uses.
				LocalDateTime time = LocalDateTime.fromDateFields(new Date(event.getTime()));
				// With sample index 42, the line reads "Timestamp <time> at sample 42 of type: "
				// followed by the type name, with getDetails() appended directly and no separator,
				// and it ends with CRLF.
				this.write("Timestamp "+formatter.print(time)+" at sample "+event.getSampleIndex()+" of type: "+event.getTimeStamp().getName()+event.getDetails()+"\r\n");
			}
		}
	}

}

/*
 * Base class for a text reader that extends BufferedReader and gathers its results into a
 * RuskinDataset. Alongside the dataset it holds lists of auxiliary events and time breaks. It also
 * sends IOProgressEvents to registered listeners. run() calls readData and only logs failures.
 * run(IProgressMonitor) first registers a listener that turns each event into Eclipse
 * progress-monitor calls and checks for cancellation, then reads. Cancellation or a file error
 * reaches the caller as an InterruptedException.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 *	File format/content independent base abstract class to read RBRFileDataReader files.
 */
public abstract class AbstractRBRFileDataReader extends BufferedReader implements IRBRFileDataReader{
		
	/**
	 * The File and InputStream constructors create this dataset, and getDataset returns the same
	 * instance.
	 */
	protected RuskinDataset dataset;
	
	protected Logger debugLogger = Log4JLogger.getDebugLogger();
	
	//Joda time formatters for dates, times and periods
	final DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("yy/MM/dd HH:mm:ss");
	final DateTimeFormatter timeformatter     = DateTimeFormat.forPattern("HH:mm:ss");
	/**
	 * Prints hours, minutes and seconds as two-digit fields even when they are zero, so a period
	 * of 1h 2m 3s prints as "01:02:03".
	 */
	final PeriodFormatter periodformatter     = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":").appendMinutes().appendSeparator(":").appendSeconds().toFormatter();

    /**
     * Transient set of listeners notified of reading progress
     */
    protected transient List<IOProgressListener> 	listeners;
    
    //list of auxiliary events
    protected List<RuskinEvent> auxEvents = new ArrayList<RuskinEvent>();
    
    //List of time-breaks (discontinuities)
    protected ArrayList<Break> timeBreaks = new ArrayList<Break>();
    
    /**
	 * Constructor
	 * @param file
	 * @throws FileNotFoundException 
	 */
    public AbstractRBRFileDataReader(File file) throws FileNotFoundException {
		
    	// If the file is missing, FileReader throws here, before any field is initialised.
    	super(new FileReader(file));
    	
    	this.dataset = new RuskinDataset();
    	this.dataset.setFilename(file.getName());
    	this.dataset.setFileFullPath(file.getAbsolutePath());
		debugLogger.info("opened file " + file.getPath());
		this.listeners = new ArrayList<IOProgressListener>(1);
		
	}
    
	/**
     * Opens a data set from a hex stream.
     * @param stream
     */
	public AbstractRBRFileDataReader(InputStream stream){
		super(new InputStreamReader(stream));		
		this.dataset = new RuskinDataset();
		// A stream has no name, so a placeholder filename is stored and no full path is set.
		this.dataset.setFilename("UNKNOWN");
		debugLogger.debug("opened hex as stream");
		this.listeners = new ArrayList<IOProgressListener>(1);
	}
	
	public AbstractRBRFileDataReader(FileReader in){
		super(in);
	}
	
	public AbstractRBRFileDataReader(InputStreamReader in){
		super(in);
	}

    public final void addIOProgressListener(IOProgressListener listener) {
        listeners.add(listener);
    }
    
    public final void removeIOProgressListener(IOProgressListener listener) {
        listeners.remove(listener);
    }

    public final void fireIOProgress(IOProgressEventType type) {
        notifyIOProgressListeners(new IOProgressEvent(this, type));
    }

    public final void notifyIOProgressListeners(IOProgressEvent ioProgressEvent) {
        // Listeners run synchronously on the reading thread in the order they were registered. An
        // exception thrown by a listener propagates back through the code that fired the event,
        // which is how cancellation stops reading.
        for ( IOProgressListener listener : listeners ) {
            listener.IOProgress(ioProgressEvent);
        }
    }
    
    public final void run() {
        try {
            // A file error is only logged here, so a caller of run() gets no sign that reading
            // failed.
            readData();
        } catch (RBRFileException e) {
        	debugLogger.error(e.getMessage());
        }
    }


	/**
	 * Reads the data, reporting progress to the given monitor
	 * @param monitor
	 * @throws InterruptedException 
	 */
    public final void run(final IProgressMonitor monitor) throws InterruptedException {
    	monitor.beginTask("Reading dataset...", 100);
    	try {
    		// Every progress event first checks the monitor for cancellation, then maps the event
    		// type to a subtask label or a work increment.
    		addIOProgressListener(new IOProgressListener() {
                public void IOProgress(IOProgressEvent evt) {
                    if(monitor.isCanceled()){
                    	// This is thrown from inside readData's event firing, which unwinds the
                    	// read. It is then caught by the handler below.
                    	throw new OperationCanceledException();
                    }else{
                    	IOProgressEventType evtType = evt.getType();
                    	
                    	if (evtType.equals(IOProgressEventType.READING_HEADER)) {
                    		monitor.subTask("Reading header");
                    	}
                    	else if (evtType.equals(IOProgressEventType.READING_ASCII_DATA)) {
                    		monitor.subTask("Reading ascii data");
                    	} 
                    	else if (evtType.equals(IOProgressEventType.READING_HEX_DATA)) {                        	
                    		monitor.subTask("Reading hex data");
                    	} 
                    	else if (evtType.equals(IOProgressEventType.READING_PROGRESS)) {
                    		monitor.worked(1);
                    	}                        	
                    	else if (evtType.equals(IOProgressEventType.READING_DONE)) {
                    		monitor.subTask("Reading hex data completed successfully");
                    	} 
                    	else if (evtType.equals(IOProgressEventType.PARSING_HEX_DATA)) {                        	
                    		// The monitor restarts with a fresh 100-unit task for the parsing
                    		// phase, separate from the reading phase's units.
                    		monitor.beginTask("Parsing hex data", 100);
                    		monitor.subTask("Converting memory image");
                    	}
                    	else if (evtType.equals(IOProgressEventType.PARSING_CHANNEL_ADDED)) {                        	
                    		// Integer division splits the 100 units across channels, so 3 channels
                    		// add 33 each for a total of 99.
                    		monitor.worked(100/getDataset().getMeasuredChannelCount());
                    	}
                    	else if (evtType.equals(IOProgressEventType.PARSING_PROGRESS)) {                        		
                    		monitor.worked(1);
                    	}
                    	else if (evtType.equals(IOProgressEventType.PARSING_FINISHED)) {                        	
                    		monitor.subTask("Parsing data completed successfully");
                    	}
                    	else if (evtType.equals(IOProgressEventType.READING_FINISHED)) {                        	
                    		monitor.setTaskName("Reading completed successfully");
                    	}
                    }
                }
    		});
            readData();
		} catch (OperationCanceledException e) {
			debugLogger.warn("Load file action cancelled by the user");
			// The caller sees cancellation as an InterruptedException whose message is "cancel".
			throw new InterruptedException("cancel");
        } catch (RBRFileException e) {
        	debugLogger.error("ERROR while reading data file: " + e.getMessage());        	
        	// A file error is passed on as an InterruptedException carrying the original message.
        	throw new InterruptedException(e.getMessage());
        }finally{
        	// done runs on success, cancellation or error. Other runtime exceptions still
        	// propagate after it.
        	monitor.done();
        }
    }

	public final RuskinDataset getDataset() {
		return dataset;
	}

}

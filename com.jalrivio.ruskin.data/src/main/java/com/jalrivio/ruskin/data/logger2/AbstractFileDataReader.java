/*
 * Parses a data file into an L2Dataset by reading it through the BufferedReader it extends, with
 * the parsing step readData left to subclasses. The constructor opens the file and records its
 * name and absolute path in the dataset before any parsing. Both run variants call readData. The
 * monitored variant first registers a listener that maps L2 progress events to monitor calls and
 * checks for cancellation on every event. getDataset hands back the same dataset instance that
 * readData fills.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.filereaders.IRBRFileDataReader;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public abstract class AbstractFileDataReader extends BufferedReader implements
IRBRFileDataReader {

	// The returned dataset
	protected L2Dataset dataset;

	protected transient List<IOProgressListener> listeners;
	
	/**
	 * The field initializer runs before the constructor body, so the logger is ready for the
	 * "opened file" message.
	 */
	protected Logger debugLogger = Log4JLogger.getDebugLogger();

	public AbstractFileDataReader(File file) throws FileNotFoundException {
		// FileReader opens the file immediately and throws FileNotFoundException if it is missing
		// or cannot be read.
		super(new FileReader(file));
		dataset = new L2Dataset();
		dataset.setFilename(file.getName());
		dataset.setFileFullPath(file.getAbsolutePath());
		
		debugLogger.info("opened file " + file.getPath());

		listeners = new ArrayList<IOProgressListener>(1);
	}

	/**
	 * The listener methods are final, so subclasses can only fire events and cannot change how
	 * they are delivered.
	 */
	@Override
	public final void addIOProgressListener(IOProgressListener listener) {
		listeners.add(listener);
	}

	@Override
	public final void removeIOProgressListener(IOProgressListener listener) {
		listeners.remove(listener);
	}

	@Override
	public final void fireIOProgress(IOProgressEventType etype) {
		IOProgressEvent e = new IOProgressEvent(this, etype);
		notifyIOProgressListeners(e);
		
	}

	@Override
	public final void notifyIOProgressListeners(IOProgressEvent e) {
		for(IOProgressListener listener: listeners) {
			listener.IOProgress(e);
		}
	}

	@Override
	public final void run() {
		try {
			readData();
		} catch (RBRFileException e) {
			debugLogger.error(e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}

	}

	/**
	 * Parse the file with an optional progress monitor. 
	 */
	@Override
	public final void run(final IProgressMonitor monitor) throws InterruptedException {

		monitor.beginTask("Reading dataset...", 100);
		
        try {
        	// Add an IOProgressListener to translate IOProgressEvents to IProgressMonitor calls
        	addIOProgressListener(new IOProgressListener() {
				@Override
				public void IOProgress(IOProgressEvent e) {
					// Checked before every event, so cancelling takes effect at the next progress
					// point inside readData, where this RuntimeException leaves the parser.
					if(monitor.isCanceled()) {
						throw new OperationCanceledException();
					}
					
					if(e.getType().equals(IOProgressEventType.L2_READING_HEADER)) {
						monitor.beginTask("Reading header", 100);
					} else if(e.getType().equals(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS)) {
						monitor.beginTask("Adding measured channels and calibrations", 100);
						monitor.worked(1);
					} else if(e.getType().equals(IOProgressEventType.L2_POPULATING_MEASURED_CHANNELS)) {
						// The work total is twice the measured channel count, which gives two
						// worked(1) units per channel. For example, 3 channels make 6 units,
						// filled by the ADDING_MEASURED_CHANNEL_DATA_TO_DATASET and
						// CHANNEL_DATA_ADDED events.
						monitor.beginTask("Populating measured channels", dataset.getMeasuredChannelCount()*2);
					} else if(e.getType().equals(IOProgressEventType.L2_RETRIEVING_MEASURED_CHANNEL_DATA)) {
						monitor.subTask("Retrieving channel data from file");
					} else if(e.getType().equals(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_DATA_TO_DATASET)) {
						monitor.subTask("Adding data to channel");
						monitor.worked(1);
					} else if(e.getType().equals(IOProgressEventType.L2_CHANNEL_DATA_ADDED)) {
						monitor.worked(1);
					} else if(e.getType().equals(IOProgressEventType.L2_POPULATING_DERIVED_CHANNELS)) {
						// The task restarts at 100 units and moves straight to the halfway point.
						monitor.beginTask("Populating derived channels", 100);
						monitor.subTask("");
						monitor.worked(50);
					} else if(e.getType().equals(IOProgressEventType.L2_READING_FINISHED)) {
						monitor.setTaskName("Reading completed successfully");
						monitor.subTask("");
						monitor.done();
					}
					
				}
			});        	
        	
        } catch(OperationCanceledException e) {
        	debugLogger.warn("Load file action cancelled by the user");
         	// The cancellation is reported to the caller as InterruptedException with the message
         	// "cancel".
         	throw new InterruptedException("cancel");
        } finally {
	        monitor.done();
	    }
        

        try {
        	// Progress events fired during readData go through the listener registered above.
        	readData();
        } catch(RBRFileException e) {
			debugLogger.error("ERROR while reading data file: " + e.getMessage());
			// Only the message is carried over, not the cause, so the parser's stack trace appears
			// only in the debug log.
			throw new InterruptedException(e.getMessage());		
		} catch (Exception e) { 			
			debugLogger.error("ERROR while reading data file: " + e.getMessage());
			throw new InterruptedException(e.getMessage());			
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * @return The parsed L2Dataset
	 */
	public final L2Dataset getDataset() {
		// The dataset is created in the constructor, so this never returns null, but it holds only
		// the file name and path until readData has run.
		return dataset;
	}



}

/*
 * Writes a dataset to a text file through the FileWriter it extends, while the writeData step
 * itself is left to subclasses. Progress is reported by firing IOProgressEvents to registered
 * listeners, synchronously on the writing thread. run() writes with no monitor and rethrows
 * failures unchecked. run(IProgressMonitor) first registers a listener that turns those events
 * into monitor calls and then writes, so monitor updates happen between the subclass's own write
 * steps.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.IRBRFileDataWriter;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractDataWriter extends FileWriter implements
		IRBRFileDataWriter {

	protected String filename;
	protected IDataset dataset;

	/**
	 * Listeners are notified in the order they were added; adding the same listener twice makes it
	 * receive each event twice.
	 */
	private transient List<IOProgressListener> listeners; 

	/**
	 * Static, so every writer instance logs to the same "ruskin.client" category.
	 */
	protected static final Logger debugLogger = Logger.getLogger("ruskin.client");	
	
	/**
	 * The FileWriter super constructor opens the file at construction, creating or truncating it,
	 * so an unwritable path fails here with IOException before any data is written.
	 */
	protected AbstractDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename);

		this.filename = filename;
		this.dataset = dataset;
		
		listeners = new ArrayList<IOProgressListener>(1);
		
	}

	@Override
	public void addIOProgressListener(IOProgressListener listener) {
		listeners.add(listener);

	}

	@Override
	public void removeIOProgressListener(IOProgressListener listener) {
		// Removes only the first matching entry in the list.
		listeners.remove(listener);

	}

	@Override
	public void fireIOProgress(IOProgressEventType type) {
		IOProgressEvent e = new IOProgressEvent(this, type);
		notifyIOProgressListeners(e);

	}

	@Override
	public void notifyIOProgressListeners(IOProgressEvent e) {
		// Each listener runs on the caller's thread, so a slow listener delays the write that
		// fired the event.
		for(IOProgressListener listener : listeners) {
			listener.IOProgress(e);
		}
		
	}


	@Override
	public void run() {
		// Failures are logged and passed on to the caller, so it knows the file is incomplete.
		try {
			writeData();
		} catch (Exception e) {
			debugLogger.fatal("Failed to write to file: " + e.getMessage());
			throw new RuntimeException("Failed to write to file: " + filename, e);
		}
	}

	/**
	 * Write the data file with an optional progress monitor. 
	 */
	@Override
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The total is UNKNOWN because the amount of work is only learned from later WRITING_HEX
		// events.
		monitor.beginTask("Writing data to file in progress...", IProgressMonitor.UNKNOWN);
		
		try {
			// Add an IOProgressListener to translate IOProgressEvents to IProgressMonitor calls
			addIOProgressListener(new IOProgressListener() {
				@Override
				public void IOProgress(IOProgressEvent e) {
					if(e.getType().equals(IOProgressEventType.WRITING_HEADER)) {
						monitor.beginTask("Writing header", IProgressMonitor.UNKNOWN);
					} else if(e.getType().equals(IOProgressEventType.WRITING_HEX)) {
						// Restarts the task with 100 units, and each WRITING_PROGRESS event then
						// adds one unit.
						monitor.beginTask("Writing hex data", 100);
					} else if(e.getType().equals(IOProgressEventType.WRITING_PROGRESS)) {
						monitor.worked(1);
					} else if(e.getType().equals(IOProgressEventType.WRITING_FINISHED)) {
						monitor.setTaskName("Writing completed successfully");
						monitor.done();
					}
				}
			});
		
			writeData();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, checked or not, reaches the caller as InvocationTargetException carrying
			// the original cause.
			throw new InvocationTargetException(e, e.getMessage());
		} 
    
		monitor.done();    
		
	}	
}

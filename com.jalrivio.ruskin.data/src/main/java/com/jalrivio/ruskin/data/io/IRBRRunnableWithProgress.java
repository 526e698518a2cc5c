/*
 * Combines Runnable with JFace's IRunnableWithProgress and adds listener registration, so a task
 * run by a progress dialog can report I/O progress events to registered IOProgressListener
 * objects.
 */
package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;

import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Extension to IRunnableWithProgress
 * Allows to use IOProgress listener inside runners
 *
 */

public interface IRBRRunnableWithProgress extends Runnable, IRunnableWithProgress {
    
    public void addIOProgressListener( IOProgressListener listener );
    
    public void removeIOProgressListener( IOProgressListener listener );
    
    /**
     * Takes only an event type, while notifyIOProgressListeners takes a complete IOProgressEvent.
     */
    public void fireIOProgress(final IOProgressEventType event);

    public void notifyIOProgressListeners(IOProgressEvent event);

}

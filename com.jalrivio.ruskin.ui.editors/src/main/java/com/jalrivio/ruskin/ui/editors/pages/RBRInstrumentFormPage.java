/*
 * Base for instrument form pages that keeps a background thread calling update about once a second
 * while the page is active and the instrument is non-null. setActive turns polling on and calls
 * populate for a full refresh, or turns it off; dispose clears runthreads so the thread exits.
 * update runs on the polling thread, populate on the caller's.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.core.logger.ClientLoggerModel;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

public abstract class RBRInstrumentFormPage extends FormPage {
	protected volatile boolean runthreads;
	protected volatile boolean refreshvalues;
	protected final UpdateThread updateThread;
	protected final ClientLoggerModel instrument;
	protected Display display;


	public RBRInstrumentFormPage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
		super(editor, id, title);
		// Display.getCurrent returns null off the UI thread, so construction must happen there or
		// the thread's isDisposed check fails.
		this.display = Display.getCurrent();
		this.instrument = instrument;
		runthreads = true;
		refreshvalues = false;

		updateThread = new UpdateThread();
		// The thread starts here but does nothing until setActive sets refreshvalues.
		updateThread.start();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			refreshvalues = true;
			populate();
		} else {
			refreshvalues = false;
		}
	}

	protected abstract void populate(); //Do an entire update

	protected abstract void update(); //Update everything that might have changed

	@Override
	public void dispose() {
		super.dispose();
		runthreads = false;
		refreshvalues = false;
	}

	protected class UpdateThread extends Thread {
		@Override
		public void run() {
			while (runthreads && !display.isDisposed()) {
				if (refreshvalues && (instrument != null)) {
					update();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
		}
	}
}

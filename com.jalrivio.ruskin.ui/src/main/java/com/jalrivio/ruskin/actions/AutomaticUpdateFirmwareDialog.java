/*
 * Shows a small window that flashes firmware to an L2 logger while a progress bar advances and the
 * firmware's release notes are shown. The constructor builds the widgets, fills the notes, starts
 * a FirmwareUpdateThread, centres the window and opens it, so creating an instance starts the
 * update at once. The update thread runs the flash off the UI thread and starts a
 * ProgressUpdateThread that steps the bar once a second for the expected duration; both reach
 * widgets only through Display.asyncExec. The window closes after a successful flash, or after the
 * user dismisses the error box.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.update.L2Firmware;
import com.jalrivio.ruskin.update.L2FirmwareUpdater;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AutomaticUpdateFirmwareDialog {

	/** A logging facility. */
	private Logger debugLogger = Log4JLogger.getClientLogger();

	protected ProgressBar progressBar;
	private ProgressUpdateThread progressUpdateThread;

	private Browser releaseNotes;
	/**
	 * Seconds elapsed, incremented by ProgressUpdateThread and read by the UI runnables when they
	 * run, not when they were posted.
	 */
	private int progressCounter = 0;
	private Shell shell;

	private Label message;
	private Display display;
	
	/**
	 * Assigned on the update thread; the failure runnable reads getError from it on the UI thread
	 * after flash has returned.
	 */
	L2FirmwareUpdater updater;
	
	public AutomaticUpdateFirmwareDialog(String targetPort, String fileToLoad) {
		
		shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell(), SWT.TITLE);
		shell.setSize(400, 320);

		display = PlatformUI.getWorkbench().getDisplay();

		createContents();

		
		// the displayed release notes.
		try {
			// An unreadable firmware file leaves the notes empty and is only logged; the update
			// thread below still starts.
			releaseNotes
					.setText(new L2Firmware(fileToLoad).getNotesAsHtml());
		} catch (Exception e) {
			debugLogger.error("Error loading firmware: " + e.getMessage());
		}

		new FirmwareUpdateThread(targetPort, fileToLoad).start();

		// move the window to the centre.
		Rectangle bounds = display.getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centres on the primary monitor: a 1920x1080 monitor at 0,0 and the 400x320 shell give x
		// = (1920-400)/2 = 760 and y = (1080-320)/2 = 380.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		shell.open();
	}

	protected void createContents() {
		shell.setText("Update logger firmware");
		GridLayout gl = new GridLayout(1, true);
		GridData gd = new GridData();
		gd.minimumWidth = 200;
		gd.widthHint = 200;
		shell.setLayout(gl);
		shell.setLayoutData(gd);

		createProgressBarArea(shell);

	}

	private void createProgressBarArea(Composite parent) {

		message = new Label(parent, SWT.NONE);

		message.setText("Do not disconnect your logger during the update process...");

		progressBar = new ProgressBar(parent, SWT.SMOOTH);
		progressBar.setMaximum(100);
		progressBar.setVisible(true);
		GridData pgd = new GridData(GridData.FILL,
				SWT.CENTER, true, false);
		progressBar.setLayoutData(pgd);

		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText("Release notes:");

		lbl.setLayoutData(new GridData(SWT.NONE));

		// release notes
		releaseNotes = new Browser(parent, SWT.BORDER);
		GridData nGd = new GridData(GridData.FILL_BOTH);
		nGd.grabExcessHorizontalSpace = true;
		nGd.grabExcessVerticalSpace = true;
		releaseNotes.setLayoutData(nGd);

	}
	
	

	/**
	 * Shows msg in an error box and closes the shell once the box is dismissed. Runs on the UI
	 * thread; the failure paths of FirmwareUpdateThread post it with asyncExec.
	 */
	private void showErrorAndClose(String msg) {
		MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		mb.setMessage(msg);
		mb.open();
		shell.close();
	}

	private class FirmwareUpdateThread extends Thread {
		String fileToLoad = null;
		String targetPort = null;

		public FirmwareUpdateThread(String targetPort, String fileToLoad) {
			this.fileToLoad = fileToLoad;
			this.targetPort = targetPort;
		}

		@Override
		public void run() {

			Boolean result = false;
			// expected duration of the update, in seconds
			Integer time;
			// Without a port the updater is built from the file alone and the bar is paced for 15
			// seconds; with a port it is paced for 25.
			if (targetPort == null) {
				time = 15;
				 updater = new L2FirmwareUpdater(fileToLoad);
	
			} else {
				time = 25;
				updater = new L2FirmwareUpdater(targetPort, fileToLoad);
			}

			try {
				// start the timer thread
				progressUpdateThread = new ProgressUpdateThread(time);
				progressUpdateThread.start();
				result = updater.flash();
				if (!result) {
					display.asyncExec(() -> showErrorAndClose(updater.getError()));
				}
			} catch (InterruptedException e) {
				display.asyncExec(() -> showErrorAndClose(String.valueOf(e.getMessage())));

			} catch (IOException e) {
				display.asyncExec(() -> showErrorAndClose(String.valueOf(e.getMessage())));
			}

			// stop the progress bar thread
			progressUpdateThread.interrupt();
			
			// close the shell
			if (result) display.asyncExec(new Runnable() {

				// Queued only after a successful flash; the failure paths close the window
				// themselves.
				@Override
				public void run() {
					shell.close();

				}

			});

		}

	}

	/**
	 * A thread for updating the progress bar in the shell.
	 */
	private class ProgressUpdateThread extends Thread {

		Integer timer = null;

		public ProgressUpdateThread(Integer time) {
			timer = time;
		}

		@Override
		public void run() {
			progressCounter = 0;

			Display display = PlatformUI.getWorkbench().getDisplay();

			display.asyncExec(new Runnable() {

				public void run() {
					// The maximum becomes the expected duration in seconds, one step per second,
					// e.g. 25 steps when a port was given.
					progressBar.setMaximum(timer);

				}
			});

			// At most timer iterations of about one second each; an interrupt during sleep breaks
			// out before incrementing, so the counter stops short of timer.
			while (progressCounter < timer) {

				display.asyncExec(new Runnable() {

					public void run() {
						progressBar.setSelection(progressCounter);
					}

				});

				try {
					Thread.sleep(1000);
					progressCounter++;
				} catch (InterruptedException e) {
					break;
				}

			}

		}

	}
}

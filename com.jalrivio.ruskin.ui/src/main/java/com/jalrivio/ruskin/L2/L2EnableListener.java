/*
 * Handles the button that toggles logging on a connected L2 instrument. When the instrument is
 * pending, logging, erasing or memory-full, a click turns logging off at once. Otherwise the user
 * must confirm an erase, and a background thread then writes the settings, enables logging, writes
 * an instrument summary to the instrument log and copies the schedule into the shared
 * LoggerSchedule. Errors raised on the UI thread are shown right away, while errors from the
 * thread are posted back to the display.
 */
package com.jalrivio.ruskin.L2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instrument.LoggerSchedule;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class L2EnableListener implements SelectionListener {

	private Logger debugLogger = Log4JLogger.getClientLogger();
	private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();

	// Popup text.
	static String LoggerEnableListener_3 = "The contents of memory will be erased!";
	static String LoggerEnableListener_4 = "Erase and enable logging";
	static String LoggerEnableListener_5 = "Cancel";
	static String LoggerEnableListener_6 = "Warning";
	static String LoggerEnableLister_EnableFailed = "Enable failed.  \nPlease contact Acme if you require assistance.";

	/**
	 * Model that the listener reads state from and sends commands to; the worker thread also calls
	 * into it.
	 */
	ClientL2Model instrument = null;
	private Composite parent;
	FormEditor editor;
	Integer pageIndex;

	/**
	 * Holds the most recently started worker; each confirmed click creates and starts a new one in
	 * its place.
	 */
	WriteSettingsAndEnableLoggerThread writeSettingsAndEnableLoggerThread;

	public L2EnableListener(FormEditor editor, Integer pageIndex,
			Composite parent, ClientL2Model instrument) {
		this.parent = parent;
		this.instrument = instrument;
		this.editor = editor;
		this.pageIndex = pageIndex;
	}

	public void widgetSelected(SelectionEvent e) {
		try {
			// The state decides whether the click stops or starts logging; if the query throws,
			// both branches are skipped and the catch blocks below handle it.
			L2State instrumentState = instrument.getInstrumentState();

			if ((instrumentState == L2State.PENDING || instrumentState == L2State.LOGGING
					|| instrumentState == L2State.ERASING || instrumentState == L2State.MEMFULL)) {
				// In any of these four states the button acts as a stop, with no confirmation and
				// no erase.
				instrument.setLoggingEnabled(false);
			} else {
				debugLogger.info("Writing settings to instrument");

				// Launch enable logger process in background
				String question = LoggerEnableListener_3;
				String[] labelArray = { LoggerEnableListener_4,
						LoggerEnableListener_5 };
				MessageDialog dialog = new MessageDialog(parent.getShell(),
						LoggerEnableListener_6, null, question,
						MessageDialog.NONE, labelArray, 0);
				// Only the erase button (index 0) proceeds; cancel or closing the dialog aborts
				if (dialog.open() != Window.OK) {
					debugLogger.info("cancelled");
					return;
				}
				// The write and enable run off the UI thread so the workbench stays responsive;
				// the thread reports its own errors.
				writeSettingsAndEnableLoggerThread = new WriteSettingsAndEnableLoggerThread();
				writeSettingsAndEnableLoggerThread.start();
			}
		} catch (RBRFatalException e1) {
			debugLogger.error("Problem: " + e1.getMessage());
			popupDialog(e1);
		} catch (RBRWarningException e1) {
			debugLogger.warn("Problem: " + e1.getMessage());
			popupDialog(e1);
		} catch (RBRErrorException e1) {
			debugLogger.error("Problem: " + e1.getMessage());
			popupDialog(e1);
		} catch (Exception e2) {
			popupDialog(e2);
			debugLogger.error("Problem: " + e2.getMessage());
		}
	}

	/**
	 * Uses the current display's active shell, so it must run on the UI thread, which is why the
	 * worker reaches it through asyncExec. The exception message follows a blank line.
	 */
	private void popupDialog(Exception e2) {
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
				LoggerEnableListener_6, LoggerEnableLister_EnableFailed
						+ "\n\n" + e2.getMessage());
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Worker that pushes the settings and switches logging on. The writing-parameters flag is
	 * raised for the whole attempt and lowered at the end of run in every handled outcome,
	 * including a false result from the write.
	 */
	private class WriteSettingsAndEnableLoggerThread extends Thread {
		@Override
		public void run() {
			try {
				debugLogger.info("Writing stuff");
				instrument.setIsWritingParameters(true);
				// Logging is enabled only when the write reports success; a false result falls
				// through to the final flag reset and shows no popup.
				if (instrument.writeDescriptionToLogger()) {
					instrument.setLoggingEnabled(true);
					instrument.setIsWritingParameters(false);

					// Logged after enabling so the recorded state and schedule match the
					// instrument as it will run.
					logLoggerInformation();

					// Update the shared schedule
					LoggerSchedule.getSingleton().setStartTime(
							instrument.getLoggingStartTime());
					LoggerSchedule.getSingleton().setEndTime(
							instrument.getLoggingEndTime());
					LoggerSchedule.getSingleton().setSamplePeriod(
							instrument.getLoggingSamplingPeriod());
					LoggerSchedule.getSingleton().setisProfiling(false);

				}
				debugLogger.info("FINISHED writing stuff");
			} catch (final RBRFatalException e1) {
				debugLogger.error("Problem: " + e1.getMessage());
				// SWT widgets may only be touched on the UI thread, so the popup is queued on the
				// default display instead of being opened here.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						popupDialog(e1);
					}
				});
			} catch (final RBRWarningException e1) {
				debugLogger.warn("Problem: " + e1.getMessage());
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						popupDialog(e1);
					}
				});
			} catch (final RBRErrorException e1) {
				debugLogger.error("Problem: " + e1.getMessage());
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						popupDialog(e1);
					}
				});
			} catch (final Exception e1) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						popupDialog(e1);
					}
				});
				debugLogger.error("Problem: " + e1.getMessage());
			}
			// Runs after success and after every caught exception, so the flag is not left raised
			// when a step fails.
			instrument.setIsWritingParameters(false);
		}
	}

	/**
	 * Writes a block describing the instrument to the instrument log. Holding the logger's monitor
	 * keeps these lines together, apart from other blocks that lock the same logger object. An
	 * exception from any getter ends the block early and is reported only to the debug log.
	 */
	protected void logLoggerInformation() {
		synchronized (instrumentLogger) {
			try {
				instrumentLogger
						.info("^^^^^^^^^^^^^^^^  STARTING INSTRUMENT   ^^^^^^^^^^^^^^^^^^");

				// The English locale keeps a dot as the decimal point; for example, 1.05 becomes
				// "1.050".
				String formattedFW = String.format(Locale.ENGLISH, "%2.03f",
						instrument.getFirmwareVersion());

				// Ruskin Version
				instrumentLogger.info("RUSKIN:" + "\r\n" + "     " + "VERSION: "
						+ Activator.getDefault().getVersion());

				L2State instrumentState = instrument.getInstrumentState();

				// Connected Model id information
				instrumentLogger.info("LOGGER:" + "\r\n" + "     "
						+ "MODEL  : " + instrument.getModel() + "\r\n" + "     "
						+ "SERIAL : " + instrument.getSerialID() + "\r\n"
						+ "     " + "VERSION: " + formattedFW + "\r\n" + "     "
						+ "CLOCK  : "
						+ formatTime(instrument.getTime())
						+ "\r\n" + "     " + "HOST   : "
						+ formatTime(new LocalDateTime()) + "\r\n" + "     "
						+ "STATE  : " + instrumentState.getEnglishMessage());

				// Schedule information
				if (instrumentState.isEnabled() || instrumentState.isLogging()) {
					// Schedule lines appear only when the state reports enabled or logging; the
					// period is printed in milliseconds.
					instrumentLogger.info("SCHEDULE:" + "\r\n" + "     "
							+ "START : "
							+ formatTime(instrument.getLoggingStartTime())
							+ "\r\n" + "     " + "END   : "
							+ formatTime(instrument.getLoggingEndTime())
							+ "\r\n" + "     " + "PERIOD: "
							+ instrument.getLoggingSamplingPeriod().getMillis());
				}

				// Memory usage information
				instrumentLogger.info("MEMORY:" + "\r\n" + "     "
						+ "USED    : " + instrument.getMemoryUsed() + "\r\n"
						+ "     " + "ESTIMATE: "
						+ instrument.getScheduleMemoryEstimate());

				// Power information
				instrumentLogger.info("POWER:" + "\r\n" + "     "
						+ "INTERNAL: "
						+ instrument.getInternalPower().toString() + "V"
						+ "\r\n" + "     " + "EXTERNAL: "
						+ instrument.getExternalPower().toString() + "V"
						+ "\r\n" + "     " + "ESTIMATE: "
						+ instrument.getScheduleBatteryEstimate() + "%");

				// Link information
				instrumentLogger.info("LINK: " + "\r\n" + "     " + "TYPE: "
						+ instrument.getLink().toString());
				// The baud rate is logged only for a serial link.
				if (instrument.getLink().equals(Link.SERIAL)) {
					instrumentLogger.info("     " + "BAUD: "
							+ instrument.getSerialConnectionSpeed());
				}

				instrumentLogger
						.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^"
								+ "\r\n");

			} catch (Exception e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	/**
	 * The pattern gives the year, the abbreviated month name, the day and a 24-hour time, with
	 * month names in the default locale.
	 */
	private String formatTime(LocalDateTime time) {
		return time.toString(DateTimeFormat.forPattern("YYYY/MMM/dd HH:mm:ss"));
	}

}

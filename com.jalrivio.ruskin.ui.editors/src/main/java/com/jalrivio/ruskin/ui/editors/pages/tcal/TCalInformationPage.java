/*
 * Shows a live, read-only status page built from a ClientTCalModel: bath and SPRT temperatures,
 * the current set point, up to 12 set points with their hold times, test state, the offset, and
 * the heater, cooler, valve and back-pressure states. createFormContent lays out the form and
 * calls createSetPointConfigurationPanel, which builds every widget, fills it once through
 * populate and starts a PageUpdateThread. That thread polls the model about every two seconds and
 * posts label changes to the UI thread with Display.asyncExec. The runThreads flag is shared
 * between the UI thread and the poller: setActive and dispose clear it to stop the loop, and
 * setActive sets it to restart the loop.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class TCalInformationPage extends FormPage {
	/**
	 * Suffix appended to the duty-cycle number in populate, so 45 is shown as "45%".
	 */
	protected static String PERCENT = "%";
	private ClientTCalModel clientTCalModel;
	/**
	 * Display.getCurrent() returns null off the UI thread, so the page must be constructed on the
	 * UI thread; colorWhite below depends on the same call.
	 */
	Display display = Display.getCurrent();
	private Logger debugLogger = Log4JLogger.getClientLogger();
	private Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	protected Composite parent;
	private Section mainSection;
	private FormToolkit ftk;
	/**
	 * Used inside UI-thread runnables. It gives at least two integer digits and exactly four
	 * decimals: 5.0 becomes "05.0000" and -3.25 becomes "-03.2500".
	 */
	NumberFormat formatter = new DecimalFormat("00.0000");
	/** The same format for the update thread, since a format must not be used by two threads at once. */
	NumberFormat updateFormatter = new DecimalFormat("00.0000");
	PageUpdateThread pageUpdateThread;
	/**
	 * There are always 12 labels, and populate reads indices 0 to 11 of the model's set-point and
	 * timeout arrays, so those arrays need at least 12 entries.
	 */
	Label[] setPoints = new Label[12];
	GridData[] setPointGridData = new GridData[12];
	Label testStarted;
	Label setPointsEnabled;
	Label looping;
	Label currentTemp;
	Label currentSPRTTemp;
	Label currentSetPoint;
	Label currentSetPointTimeRemaining;
	Label currentOffset;
	Label currentIteration;
	Label heater;
	Label cooler;
	Label expansionValve;
	Label backPressure;
	Label dutyCycleDisplayLabel;
	Button offsetButton;
	/**
	 * These are written on the update thread and read later, when the posted runnables run on the
	 * UI thread.
	 */
	String formattedsetPoint;
	String formattedbathTemperature;
	String formattedSPRTTemperature;
	Double bathTemperature;
	Double sprtTemperature;
	Double setPoint;
	/**
	 * Written both by populate and by PageUpdateThread. The runnables read the field when they
	 * run, not a copy taken when they were posted.
	 */
	Boolean stopped;
	/**
	 * Volatile, so the poller sees changes that setActive and dispose make on the UI thread.
	 */
	volatile Boolean runThreads = false;
	/**
	 * Set by the offset button handler and overwritten from the model on every populate call.
	 */
	Double offset;
	String ENABLEOFFSET = "Display using offset";
	String DISABLEOFFSET = "Disable offset";

	/**
	 * Only stores the model. No widgets exist until createFormContent runs.
	 */
	public TCalInformationPage(FormEditor editor, String key, String title, ClientTCalModel clientModel) {
		super(editor, key, title);
		clientTCalModel = clientModel;
	}

	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();

		ftk = managedForm.getToolkit();
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		mainSection = ftk.createSection(form.getBody(), Section.NO_TITLE);
		mainSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		form.setContent(mainSection);
		parent = new Composite(mainSection, SWT.NONE);
		mainSection.setClient(parent);
		GridLayout parentgl = new GridLayout();
		// Three columns: the Intervals group, the temperature group and the status group fill the
		// first row, and the offset composite wraps to the next row.
		parentgl.numColumns = 3;
		parentgl.makeColumnsEqualWidth = false;
		parent.setLayout(parentgl);

		parent.setBackground(colorWhite);
		createSetPointConfigurationPanel(parent);
	}

	private void createSetPointConfigurationPanel(Composite parent) {
		final Group loopGroup = new Group(parent, SWT.NONE);
		loopGroup.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = false;
		gl.verticalSpacing = 3;
		loopGroup.setLayout(gl);
		loopGroup.setBackground(colorWhite);
		loopGroup.setText("Intervals");

		Group topGroup = new Group(parent, SWT.NONE);
		topGroup.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		GridLayout gl3 = new GridLayout();
		gl3.numColumns = 2;
		gl3.verticalSpacing = 1;
		gl3.makeColumnsEqualWidth = false;
		topGroup.setLayout(gl3);
		topGroup.setBackground(colorWhite);

		Composite statusComposite = new Group(parent, SWT.NONE);
		statusComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		GridLayout gl2 = new GridLayout();
		gl2.numColumns = 2;
		gl2.makeColumnsEqualWidth = false;
		statusComposite.setLayout(gl2);
		statusComposite.setBackground(colorWhite);

		// Placeholder text that shows only until the asynchronous refresh posted by populate runs.
		String startingSetPointString = "  05.0000\u00b0C,  ( 00:20:00 ) ";
		for (int i = 0; i < 12; i++) {
			setPoints[i] = new Label(loopGroup, SWT.NONE);
			setPointGridData[i] = new GridData();
			setPoints[i].setLayoutData(setPointGridData[i]);
			setPoints[i].setText(startingSetPointString);
			setPoints[i].setBackground(colorWhite);
		}

		Composite offsetComposite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData();
		// Spans two of the parent's three columns, so it starts a new row under the groups.
		gridData.horizontalSpan = 2;
		GridLayout gl5 = new GridLayout();
		gl5.numColumns = 3;
		gl5.makeColumnsEqualWidth = false;
		offsetComposite.setLayout(gl5);
		offsetComposite.setLayoutData(gridData);
		offsetComposite.setBackground(colorWhite);

		offsetButton = new Button(offsetComposite, SWT.PUSH);
		offsetButton.setText(ENABLEOFFSET);
		GridData gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gridData2.minimumWidth = 150;
		gridData2.widthHint = 150;
		offsetButton.setLayoutData(gridData2);
		offsetButton.setBackground(colorWhite);

		Label currentTempLbl = new Label(topGroup, SWT.NONE);
		currentTempLbl.setText("Current Bath Temperature: ");
		currentTempLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentTempLbl.setBackground(colorWhite);
		currentTemp = new Label(topGroup, SWT.NONE);
		GridData currenttempGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		currenttempGD.widthHint = 80;
		currentTemp.setLayoutData(currenttempGD);

		currentTemp.setText("--");
		currentTemp.setEnabled(false);
		currentTemp.setBackground(colorWhite);

		Label currentSPRTTempLbl = new Label(topGroup, SWT.NONE);
		currentSPRTTempLbl.setText("Current SPRT Temperature: ");
		currentSPRTTempLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentSPRTTempLbl.setBackground(colorWhite);
		currentSPRTTemp = new Label(topGroup, SWT.NONE);
		GridData currentSPRTtempGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		currentSPRTtempGD.widthHint = 80;
		currentSPRTTemp.setLayoutData(currentSPRTtempGD);

		currentSPRTTemp.setText("--");
		currentSPRTTemp.setEnabled(false);
		currentSPRTTemp.setBackground(colorWhite);
		Label currentSetPointLbl = new Label(topGroup, SWT.NONE);
		currentSetPointLbl.setText("Current Set Point: ");
		currentSetPointLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentSetPointLbl.setBackground(colorWhite);
		currentSetPoint = new Label(topGroup, SWT.NONE);
		GridData currentctgd = new GridData(SWT.LEFT, SWT.FILL, false, false);
		currentctgd.widthHint = 80;
		currentSetPoint.setLayoutData(currentctgd);

		currentSetPoint.setText("--");
		currentSetPoint.setEnabled(true);
		currentSetPoint.setBackground(colorWhite);

		// The separator spans both columns of topGroup, so the label/value pairs below stay
		// paired.
		Label separator = ftk.createSeparator(topGroup, SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label testStartedLabel = new Label(topGroup, SWT.NONE);
		testStartedLabel.setText("Test:");
		testStartedLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		testStartedLabel.setBackground(colorWhite);
		testStarted = new Label(topGroup, SWT.NONE);
		GridData testStartedGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		testStartedGD.widthHint = 80;
		testStarted.setLayoutData(testStartedGD);

		testStarted.setText("--");
		testStarted.setEnabled(true);
		testStarted.setBackground(colorWhite);

		Label setPointsEnabledLabel = new Label(topGroup, SWT.NONE);
		setPointsEnabledLabel.setText("SetPoints enabled:");
		setPointsEnabledLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		setPointsEnabledLabel.setBackground(colorWhite);

		setPointsEnabled = new Label(topGroup, SWT.NONE);
		GridData error1gd = new GridData(SWT.LEFT, SWT.FILL, false, false);
		error1gd.widthHint = 80;
		setPointsEnabled.setLayoutData(error1gd);

		setPointsEnabled.setText("--");
		setPointsEnabled.setEnabled(true);
		setPointsEnabled.setBackground(colorWhite);

		Label looplbl = new Label(topGroup, SWT.NONE);
		looplbl.setText("Looping configuration:");
		looplbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		looplbl.setBackground(colorWhite);

		looping = new Label(topGroup, SWT.NONE);
		GridData loopinggd = new GridData(SWT.LEFT, SWT.FILL, false, false);
		loopinggd.widthHint = 80;
		looping.setLayoutData(loopinggd);

		looping.setText("--");
		looping.setEnabled(true);
		looping.setBackground(colorWhite);

		Label currentSetPointTimeRemainingLbl = new Label(topGroup, SWT.NONE);
		currentSetPointTimeRemainingLbl.setText("Time remaining @ setpoint: ");
		currentSetPointTimeRemainingLbl.setBackground(colorWhite);
		currentSetPointLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentSetPointLbl.setBackground(colorWhite);
		currentSetPointTimeRemaining = new Label(topGroup, SWT.NONE);
		GridData currentctgdTimeLeft = new GridData(SWT.LEFT, SWT.FILL, false, false);
		currentctgdTimeLeft.widthHint = 80;
		currentSetPointTimeRemaining.setLayoutData(currentctgdTimeLeft);

		currentSetPointTimeRemaining.setText("--");
		currentSetPointTimeRemaining.setEnabled(true);
		currentSetPointTimeRemaining.setBackground(colorWhite);

		Label currentOffsetLbl = new Label(topGroup, SWT.NONE);
		currentOffsetLbl.setText("Current offset:");
		currentOffsetLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentOffsetLbl.setBackground(colorWhite);
		currentOffset = new Label(topGroup, SWT.NONE);
		GridData currentOffsetgd = new GridData(SWT.FILL, SWT.FILL, false, false);
		currentOffsetgd.widthHint = 80;
		currentOffset.setLayoutData(currentOffsetgd);

		currentOffset.setText("--");
		currentOffset.setBackground(colorWhite);

		Label currentIterationLabel = new Label(topGroup, SWT.NONE);
		currentIterationLabel.setText("Iteration:");
		currentIterationLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		currentIterationLabel.setBackground(colorWhite);
		currentIteration = new Label(topGroup, SWT.NONE);
		GridData currentIterationGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		currentIterationGD.widthHint = 80;
		currentIteration.setLayoutData(currentIterationGD);

		currentIteration.setText("--");
		currentIteration.setBackground(colorWhite);

		// Starting text for the four bath indicators. populate replaces it with High/Low, On/Off
		// or Open/Closed.
		String onNa = "Disabled";
		Label heaterlbl = new Label(statusComposite, SWT.NONE);
		heaterlbl.setText("Heater: ");
		heaterlbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		heaterlbl.setBackground(colorWhite);
		heater = new Label(statusComposite, SWT.NONE);
		heater.setText(onNa);
		GridData heaterGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		heater.setLayoutData(heaterGD);
		heater.setBackground(colorWhite);

		Label dutyCycleLabel = new Label(statusComposite, SWT.NONE);
		dutyCycleLabel.setText("Duty cycle: ");
		dutyCycleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		dutyCycleLabel.setBackground(colorWhite);
		dutyCycleDisplayLabel = new Label(statusComposite, SWT.NONE);
		dutyCycleDisplayLabel.setText("--");
		GridData dutyCycleGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		dutyCycleDisplayLabel.setLayoutData(dutyCycleGD);
		dutyCycleDisplayLabel.setBackground(colorWhite);

		Label coolerlbl = new Label(statusComposite, SWT.NONE);
		coolerlbl.setText("Cooler: ");
		coolerlbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		coolerlbl.setBackground(colorWhite);
		cooler = new Label(statusComposite, SWT.NONE);
		cooler.setText(onNa);
		GridData coolerGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		cooler.setLayoutData(coolerGD);
		cooler.setBackground(colorWhite);

		Label expansionValvelbl = new Label(statusComposite, SWT.NONE);
		expansionValvelbl.setText("Expansion valve: ");
		expansionValvelbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		expansionValvelbl.setBackground(colorWhite);
		expansionValve = new Label(statusComposite, SWT.NONE);
		expansionValve.setText(onNa);
		GridData expValveGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		expansionValve.setLayoutData(expValveGD);
		expansionValve.setBackground(colorWhite);

		Label backPressurelbl = new Label(statusComposite, SWT.NONE);
		backPressurelbl.setText("Back pressure: ");
		backPressurelbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		backPressurelbl.setBackground(colorWhite);

		backPressure = new Label(statusComposite, SWT.NONE);
		backPressure.setText(onNa);
		GridData backPressureGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		backPressure.setLayoutData(backPressureGD);
		backPressure.setBackground(colorWhite);

		// Fills every label once before polling starts, so the page shows model values without
		// waiting for the first loop pass.
		populate();

		// The flag must be true before start(), because the loop tests it first and would
		// otherwise end at once.
		runThreads = true;
		pageUpdateThread = new PageUpdateThread();
		pageUpdateThread.start();

		offsetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Turning the offset on takes offset = bath − SPRT from the latest readings. For
				// example, bath 20.0150 and SPRT 20.0000 give 0.0150. With no reading yet, the
				// click is ignored and the flag is not flipped. Turning it off stores 0.0.
				// populate then updates the button text and the offset label.
				if (!clientTCalModel.isUsingOffset()) {
					if (bathTemperature == null || sprtTemperature == null)
						return;
					offset = bathTemperature - sprtTemperature;
				} else {
					offset = 0.0;
				}
				clientTCalModel.setisUsingOffset(!clientTCalModel.isUsingOffset());
				clientTCalModel.setOffset(offset);
				populate();
			}
		});
	}

	/**
	 * Synchronized because both the UI thread (through the button) and the poller call it. Model
	 * values are read on the calling thread and copied into finals, and only widget work is posted
	 * to the UI thread.
	 */
	synchronized void populate() {
		stopped = !clientTCalModel.getStarted();
		final Integer numberOfSetPoints = clientTCalModel.getNumberOfSetPoints();
		final Double[] modelSetPoints = clientTCalModel.getCachedSetPoints();
		final Long[] timeouts = clientTCalModel.getTimeOuts();
		final String loopEnabled = clientTCalModel.getLoopEnabled() == true ? "Yes" : "No";
		final Boolean isUsingOffset = clientTCalModel.isUsingOffset();
		final Boolean[] bathParameters = clientTCalModel.getBathParameters();
		final Integer dutyCycle = clientTCalModel.getCurrentDutyCycle();
		offset = clientTCalModel.getOffset();
		final Double offsetFinal = offset;
		display.asyncExec(new Runnable() {
			public void run() {
				// The page can be closed between posting and running, so disposed widgets are not
				// touched.
				if (parent.isDisposed())
					return;

				for (int i = 0; i < 12; i++) {
					// Splits a timeout in seconds into h:m:s. For example, 1200 gives 0, 20, 0,
					// shown as "00:20:00", and 3725 gives "01:02:05".
					final Long hours = timeouts[i] / (60 * 60);
					final Long minutes = ((timeouts[i] - (hours * 60 * 60)) / 60);
					final Long seconds = (timeouts[i] - (hours * 60 * 60) - (minutes * 60));
					String time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
					String str;
					// Values of zero or more get two leading spaces in place of a minus sign, so
					// positive and negative rows start at a similar position.
					if (modelSetPoints[i] >= 0) {
						str = "  " + formatter.format(modelSetPoints[i]) + "\u00b0C    (" + time + ")";
					} else {
						str = formatter.format(modelSetPoints[i]) + "\u00b0C    (" + time + ")";
					}
					// Labels past numberOfSetPoints are blanked, but the text is still built for
					// all 12, so every modelSetPoints and timeouts entry is used.
					if (i >= numberOfSetPoints) {
						setPoints[i].setText("");
					} else {
						setPoints[i].setText(str);
					}

				}
				// Reads the shared stopped field at run time, so a later poller write can change
				// which branch is shown.
				if (!stopped) {
					testStarted.setText("Running");
					setPointsEnabled.setText(numberOfSetPoints.toString());
					looping.setText(loopEnabled);
				} else {
					testStarted.setText("Stopped");
					setPointsEnabled.setText("--");
					looping.setText("--");
				}
				if (isUsingOffset) {
					offsetButton.setText(DISABLEOFFSET);
					currentOffset.setText(formatter.format(offsetFinal).toString() + "\u00b0C");
				} else {
					offsetButton.setText(ENABLEOFFSET);
					currentOffset.setText("--");
				}

				// Indices 0 to 3 of bathParameters are heater, cooler, expansion valve and back
				// pressure, so the array needs four non-null entries.
				heater.setText(bathParameters[0] ? "High" : "Low");
				cooler.setText(bathParameters[1] ? "On" : "Off");
				expansionValve.setText(bathParameters[2] ? "Open" : "Closed");
				backPressure.setText(bathParameters[3] ? "On" : "Off");

				// The model may report no duty cycle, which is shown as "--".
				if (dutyCycle == null)
					dutyCycleDisplayLabel.setText("--");
				else
					dutyCycleDisplayLabel.setText(dutyCycle.toString() + PERCENT);
			}
		});
	}

	/**
	 * On activation, a new poller starts only if the widgets exist and no earlier poller is alive.
	 * Deactivation only clears the flag, and the loop sees it after its current sleep of up to two
	 * seconds. If the page is reactivated within that time, the old thread is still alive and
	 * simply keeps running.
	 */
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			runThreads = true;
			if (parent != null && !parent.isDisposed()
					&& (pageUpdateThread == null || !pageUpdateThread.isAlive())) {
				pageUpdateThread = new PageUpdateThread();
				pageUpdateThread.start();
			}
		} else {
			runThreads = false;
		}
	}

	public void updateUI() {
		display.asyncExec(new Runnable() {
			public void run() {

			}
		});
	}

	/**
	 * Clearing the flag stops the poller at its next check. The loop also stops on its own once
	 * parent is disposed.
	 */
	public void dispose() {
		super.dispose();
		runThreads = false;
	}

	/**
	 * Runs on the poller. If the model returns null for either reading, it asks again at once with
	 * no pause until both are non-null. NaN is shown as "--". An instrument exception is only
	 * logged, and the labels keep their previous text.
	 */
	protected void updateTemperature() {
		try {
			Double[] d = clientTCalModel.getCurrentTemperatures();
			// Element 0 is the bath reading and element 1 is the SPRT reading.
			bathTemperature = d[0];
			sprtTemperature = d[1];
			while (bathTemperature == null || sprtTemperature == null) {
				d = clientTCalModel.getCurrentTemperatures();
				bathTemperature = d[0];
				sprtTemperature = d[1];
			}
			if (!bathTemperature.isNaN())
				formattedbathTemperature = updateFormatter.format(bathTemperature);
			else
				formattedbathTemperature = "--";
			if (!sprtTemperature.isNaN())
				formattedSPRTTemperature = updateFormatter.format(sprtTemperature);
			else
				formattedSPRTTemperature = "--";

			// The runnable reads the formatted fields when it runs, so a later poll can replace
			// them first.
			display.asyncExec(new Runnable() {
				public void run() {
					if (!display.isDisposed() && !parent.isDisposed()) {
						currentTemp.setText(formattedbathTemperature + " \u00b0C");
						currentTemp.setEnabled(true);
						currentSPRTTemp.setText(formattedSPRTTemperature + " \u00b0C");
						currentSPRTTemp.setEnabled(true);
					}
				}
			});
		} catch (RBRInstrumentException e) {
			debugLogger.info(e.getMessage());
		}
	}

	/**
	 * Follows the same pattern as updateTemperature: it retries at once while the model returns
	 * null, shows NaN as "--" and logs instrument exceptions.
	 */
	protected void updateSetPoint() {
		try {
			setPoint = clientTCalModel.getCurrentSetPoint();
			while (setPoint == null) {
				setPoint = clientTCalModel.getCurrentSetPoint();
			}
			if (!setPoint.isNaN())
				formattedsetPoint = updateFormatter.format(setPoint);
			else
				formattedsetPoint = "--";

			display.asyncExec(new Runnable() {
				public void run() {

					// Checks the target label itself rather than parent before writing to it.
					if (!display.isDisposed() && !currentSetPoint.isDisposed()) {
						currentSetPoint.setText(formattedsetPoint + " \u00b0C");
					}
				}
			});
		} catch (RBRInstrumentException e) {
			debugLogger.info(e.getMessage());
		}
	}

	/**
	 * Background poller for the page. It repeats its work until runThreads is cleared, the display
	 * or parent is disposed, or it is interrupted.
	 */
	class PageUpdateThread extends Thread {

		public void run() {
			debugLogger.info("Starting loop");
			while (runThreads && !display.isDisposed() && !parent.isDisposed()) {
				debugLogger.info("Running loop");
				final Integer iteration = clientTCalModel.getIteration();
				// Shares the stopped field with populate. Either writer can change it before the
				// queued runnables read it.
				stopped = !clientTCalModel.getStarted();
				String timeRemain = null;
				// Time remaining is requested only while a test is running. Otherwise the label is
				// set to "--" below.
				if (!stopped)
					timeRemain = clientTCalModel.getFormattedTimeRemainingString();
				final String formattedTimeRemaining = timeRemain;
				display.asyncExec(new Runnable() {
					public void run() {
						if (parent.isDisposed())
							return;
						// The iteration check below runs in both branches and sets the final
						// iteration text, with 0 shown as "--".
						if (stopped) {
							currentIteration.setText("--");
							currentSetPointTimeRemaining.setText("--");
						} else {
							currentSetPointTimeRemaining.setText(formattedTimeRemaining);
						}
						if (iteration == 0) {
							currentIteration.setText("--");
						} else {
							currentIteration.setText(iteration.toString());
						}
					}
				});
				// Order of each pass: status runnable, full populate, temperatures, then set
				// point. With the 2000 ms sleep, a pass repeats about every two seconds plus the
				// time the model calls take.
				populate();
				updateTemperature();
				updateSetPoint();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					debugLogger.info("************MyUpdateThread ******(UI) INTERRUPTED......Stopping");
					break;
				}
			}
			debugLogger.info("Finished loop");
		}
	}
}

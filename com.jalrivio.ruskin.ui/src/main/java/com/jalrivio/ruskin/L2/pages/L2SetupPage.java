/*
 * Builds an instrument setup form page: a tab folder holding schedule, optional sampling and
 * basic-configuration tabs, then a feedback label, memory and battery percentage bars, and
 * start/stop and revert buttons. A background thread started in the constructor calls
 * periodicUpdate once a second while refreshvalues is set, and setActive turns that flag on and
 * off. periodicUpdate reads the instrument state on the UI thread to relabel the enable button and
 * toggle revert. updateResourceEstimates verifies parameters, reads the estimates and queues a UI
 * runnable that sets texts, colours and button enablement from the schedule check result. dispose
 * ends the polling loop and frees the two colours this page creates.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.L2EnableListener;
import com.jalrivio.ruskin.L2.ParameterCheck;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Must be constructed on the SWT UI thread, because the colour fields and display call
 * Display.getCurrent(), which returns null on any other thread.
 */
public class L2SetupPage extends FormPage {

	private static final String REVERT_SETTINGS = Messages.InstrumentSchedulePage_REVERT_SETTINGS;

	private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
	private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;

	private static final String UNABLE_TO_ESTIMATE_BATTERY_USAGE = Messages.InstrumentSchedulePage_UNABLE_TO_ESTIMATE_BATTERY_USAGE;
	private static final String UNABLE_TO_ESTIMATE_MEMORY_USAGE = Messages.InstrumentSchedulePage_UNABLE_TO_ESTIMATE_MEMORY_USAGE;
	private static final String UNKNOWN_SCHEDULING_FAULT = Messages.InstrumentSchedulePage_UNKNOWN_SCHEDULING_FAULT;

	private Composite parent;
	protected TabFolder folder;
	// colours
	protected final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
	/**
	 * System colours belong to the display and are not disposed here; only ORANGE and GRAY are
	 * allocated with new Color and freed in dispose.
	 */
	protected final Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	protected final Color GREEN = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
	protected final Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	protected final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	protected final Color GRAY = new Color(Display.getCurrent(), RGBConstants.CUSTOM_GRAY);

	// estimate stuff
	private String batteryText = "";
	/**
	 * Text painted over the memory bar; assigned only inside the UI runnable of
	 * updateResourceEstimates, and likewise for batteryText.
	 */
	private String memoryText = "";
	private Canvas batteryCanvas;
	private Canvas memoryCanvas;
	/**
	 * Percentage from the model; null means nothing is drawn, and above 100 the bar is drawn full
	 * and orange.
	 */
	private Integer batteryEstimate;
	/**
	 * Same scale as batteryEstimate, but above 100 the full bar is red.
	 */
	private Integer memoryEstimate;
	private Composite buttonComposite;
	private FormToolkit formToolkit;

	private Button enableInstrumentButton;
	protected Button revertSettingsButton;
	/**
	 * Only chooses the first label of the enable button; periodicUpdate relabels it afterwards.
	 */
	protected Boolean createPageWhileLogging = false;

	private Label userFeedback;
	protected ClientL2Model instrument;

	protected L2ScheduleTab scheduleTab;
	protected L2BasicConfigurationTab basicConfigTab;
	protected L2SamplingTab samplingTab;

	/**
	 * Last instrument state read by periodicUpdate; updateEnableButton and getInstrumentState read
	 * this cached value rather than querying the model.
	 */
	protected L2State state;
	protected Integer pageIndex;
	protected Boolean isWindows = false;

	/**
	 * Field initializers, including display and debugLogger, run before this body, so the thread
	 * started here already has them; it does nothing but sleep until refreshvalues becomes true.
	 */
	public L2SetupPage(FormEditor editor, String id, String title, ClientL2Model model, Integer pageIndex) {
		super(editor, id, title);
		instrument = model;

		this.pageIndex = pageIndex;

		// Set before start so the loop condition holds on the thread's first check.
		runthreads = true;
		refreshvalues = false;
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
		// Read by the tab constructors and the layout branches below to pick styles, spacings and
		// text offsets.
		isWindows = System.getProperty("os.name").contains("Windows");
	}

	public FormToolkit getFormToolkit() {
		return formToolkit;
	}

	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		formToolkit = managedForm.getToolkit();

		GridLayout layout = new GridLayout();

		layout.marginWidth = 0;
		layout.marginTop = 5;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		form.getBody().setLayout(layout);
		// The same layout object is given to both the body and its parent, so both get zero side
		// margins and a 5-pixel top margin.
		form.getParent().setLayout(layout);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		parent = form.getBody();

		this.folder = new TabFolder(parent, SWT.NONE);
		// Grabs horizontal space only, leaving the feedback and diagnostics rows below it at their
		// natural height.
		GridData folderData = new GridData(SWT.FILL, SWT.FILL, true, false);
		this.folder.setBackground(null);
		this.folder.setLayoutData(folderData);

		createTabs();

		this.folder.pack();
		this.folder.setSelection(0);

		// Built after the folder so its composites are added below the tabs in the body's
		// single-column grid.
		createDiagnosticsAndEnableSection();

	}

	protected void createTabs() {

		// Tabs get NO_BACKGROUND except on Windows.
		scheduleTab = new L2ScheduleTab(this, instrument, folder, isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		scheduleTab.fillTab();

		
			
			// With continuous sampling enabled no sampling tab is made here; createSamplingTab can
			// add one later.
			if (!instrument.isContinuousSamlingEnabled()) {
				createSamplingTab();
			}

			basicConfigTab = new L2BasicConfigurationTab(this, instrument, folder, isWindows ? SWT.NONE
					: SWT.NO_BACKGROUND);
			basicConfigTab.fillTab();
		


	}

	/**
	 * Does nothing if a sampling tab already exists, so repeated calls never create a second one.
	 */
	public void createSamplingTab() {
		if (samplingTab != null)
			return;

		samplingTab = new L2SamplingTab(this, instrument, folder,
				isWindows ? SWT.NONE
						: SWT.NO_BACKGROUND);
		samplingTab.fillTab();

		// Re-lays out the folder and its parent so the new tab and any size change show at once.
		folder.layout();
		folder.update();

		folder.getParent().update();
		folder.getParent().layout();
	}

	/**
	 * Renames and refreshes an existing sampling tab, otherwise creates one with the given title.
	 */
	public void createSamplingTab(String tabTitle) {
		if (samplingTab != null) {
			samplingTab.setTabTitle(tabTitle);
			samplingTab.updateWidgets();

			folder.layout();
			folder.update();

			folder.getParent().update();
			folder.getParent().layout();

		} else {

			samplingTab = new L2SamplingTab(tabTitle, this, instrument, folder,
					isWindows ? SWT.NONE
							: SWT.NO_BACKGROUND);
			samplingTab.fillTab();

			folder.layout();
			folder.update();

			folder.getParent().update();
			folder.getParent().layout();
		}

	}

	/**
	 * Clearing the field lets a later createSamplingTab build a fresh tab; the relayout runs even
	 * when no tab existed.
	 */
	public void disposeSamplingTab() {
		if (samplingTab != null) {
			samplingTab.dispose();
			samplingTab = null;
		}

		folder.layout();
		folder.update();

		folder.getParent().update();
		folder.getParent().layout();

	}

	/**
	 * Draws the battery bar; exceeding 100% is shown in orange, whereas memory uses red.
	 */
	class BatteryPaintListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			if (batteryEstimate != null) {
				Color rectangleColor = (batteryEstimate > 100) ? ORANGE : GREEN;
				drawBar(e, batteryEstimate, rectangleColor);
			}

		}
	}

	/**
	 * Polls until dispose clears runthreads or the display is disposed, sleeping 1000 ms between
	 * passes; an interrupt is only logged and the loop continues.
	 */
	class MainUpdateThread extends Thread {

		@Override
		public void run() {
			while (runthreads && !display.isDisposed()) {
				if (refreshvalues && instrument != null) {
					periodicUpdate();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
			}
		}
	}

	class MemoryPaintListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			if (memoryEstimate != null) {
				Color rectangleColor = (memoryEstimate > 100) ? RED : GREEN;
				drawBar(e, memoryEstimate, rectangleColor);
			}
		}
	}

	private static final String MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE = Messages.InstrumentSchedulePage_REQUIRED_MEMORY;
	private static final String BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE = Messages.InstrumentSchedulePage_REQUIRED_BATTERY;

	private static final String MEMORY_CANVAS_TOOLTIP = Messages.InstrumentSchedulePage_MEMORY_CANVAS_TOOLTIP;

	private static final String BATTERY_CANVAS_TOOLTIP = Messages.InstrumentSchedulePage_BATTERY_CANVAS_TOOLTIP;

	/**
	 * volatile so the write from dispose on the UI thread is seen by the polling thread.
	 */
	protected volatile boolean runthreads;

	protected boolean refreshvalues;

	private MainUpdateThread mainUpdateThread;

	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Captured at construction; the polling thread and updateResourceEstimates use it to run work
	 * on the UI thread.
	 */
	protected Display display = Display.getCurrent();

	/**
	 * Adds two rows under the folder: a wrapping feedback label, then a fixed-width two-column
	 * grid with the memory bar, the battery bar and the button row. An IllegalArgumentException
	 * during creation is logged and the remaining widgets are not created.
	 */
	private void createDiagnosticsAndEnableSection() {

		try {

			Composite userFeedbackComposite = new Composite(parent, SWT.NONE);
			GridLayout feedbackCompositeLayout = new GridLayout();

			feedbackCompositeLayout.numColumns = 1;

			if (isWindows) {
				feedbackCompositeLayout.verticalSpacing = 3;
				feedbackCompositeLayout.marginHeight = 3;
			} else {
				feedbackCompositeLayout.verticalSpacing = 0;
				feedbackCompositeLayout.marginHeight = 0;
				feedbackCompositeLayout.marginBottom = 4;
			}

			feedbackCompositeLayout.makeColumnsEqualWidth = true;
			userFeedbackComposite.setLayout(feedbackCompositeLayout);

			userFeedbackComposite.setBackground(WHITE);

			userFeedbackComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			userFeedback = new Label(userFeedbackComposite, SWT.WRAP);
			userFeedback.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			GridData gd_feedbackLabel = new GridData(GridData.FILL_HORIZONTAL);
			userFeedback.setLayoutData(gd_feedbackLabel);

			Composite diagnosticsComposite = new Composite(parent, SWT.NONE);
			GridLayout diagnosticsCompositeLayout = new GridLayout();
			diagnosticsCompositeLayout.numColumns = 2;
			if (isWindows) {
				diagnosticsCompositeLayout.verticalSpacing = 4;
				diagnosticsCompositeLayout.marginHeight = 4;
			} else {
				diagnosticsCompositeLayout.verticalSpacing = 0;
				diagnosticsCompositeLayout.marginHeight = 0;
			}

			diagnosticsCompositeLayout.makeColumnsEqualWidth = true;

			diagnosticsComposite.setLayout(diagnosticsCompositeLayout);
			diagnosticsComposite.setBackground(WHITE);

			GridData diagnosticsCompositeGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			// Fixed width of 500 pixels on Windows and 650 elsewhere; the two bars split it
			// equally.
			if (isWindows) {
				diagnosticsCompositeGridData.minimumWidth = 500;
				diagnosticsCompositeGridData.widthHint = 500;
			} else {
				diagnosticsCompositeGridData.minimumWidth = 650;
				diagnosticsCompositeGridData.widthHint = 650;
			}
			diagnosticsComposite.setLayoutData(diagnosticsCompositeGridData);

			/* SCHEDULE DIAGNOSTIC STUFF */
			memoryCanvas = new Canvas(diagnosticsComposite, SWT.NONE);
			GridData memoryCanvasGridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			memoryCanvasGridData.heightHint = 20;
			memoryCanvas.setLayoutData(memoryCanvasGridData);
			memoryCanvas.addPaintListener(new MemoryPaintListener());
			memoryCanvas.setBackground(WHITE);
			memoryCanvas.setToolTipText(MEMORY_CANVAS_TOOLTIP);

			// Added after the bar listener, so the text is painted on top of the filled bar; y
			// offset is 3 on Windows and 0 otherwise.
			memoryCanvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
					if (isWindows) {
						e.gc.drawString(memoryText, 10, 3, true);
					} else {
						e.gc.drawString(memoryText, 10, 0, true);
					}
				}
			});

			batteryCanvas = new Canvas(diagnosticsComposite, SWT.NONE);
			GridData batteryCanvasGridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			batteryCanvasGridData.heightHint = 20;
			batteryCanvas.setLayoutData(batteryCanvasGridData);
			batteryCanvas.addPaintListener(new BatteryPaintListener());
			batteryCanvas.setBackground(WHITE);
			batteryCanvas.setToolTipText(BATTERY_CANVAS_TOOLTIP);
			batteryCanvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
					if (isWindows) {
						e.gc.drawString(batteryText, 10, 3, true);
					} else {
						e.gc.drawString(batteryText, 10, 0, true);
					}
				}
			});

			// Called on the UI thread before the enable button exists; its runnable goes through
			// asyncExec, so it runs only after this method returns and the button is assigned.
			updateResourceEstimates();

			/* ENABLE LOGGER STUFF */

			buttonComposite = new Composite(diagnosticsComposite, SWT.NONE);
			buttonComposite.setLayoutData(new GridData());
			GridLayout buttonGridLayout = new GridLayout();
			buttonGridLayout.numColumns = 2;
			buttonGridLayout.marginHeight = 0;
			buttonComposite.setLayout(buttonGridLayout);

			formToolkit.adapt(buttonComposite);

			enableInstrumentButton = new Button(buttonComposite, SWT.PUSH);

			// Both branches enable the button; only the label differs.
			if (createPageWhileLogging) {
				enableInstrumentButton.setEnabled(true);
				enableInstrumentButton.setText(STOP_LOGGING);
			} else {
				enableInstrumentButton.setEnabled(true);
				enableInstrumentButton.setText(START_LOGGING);
			}

			enableInstrumentButton.addSelectionListener(new L2EnableListener(super.getEditor(), pageIndex, parent,
					instrument));

			revertSettingsButton = new Button(buttonComposite, SWT.PUSH);
			revertSettingsButton.setText(REVERT_SETTINGS);
			// Starts disabled; periodicUpdate enables it once the model reports unsaved changes
			// and no write is in progress.
			revertSettingsButton.setEnabled(false);

			revertSettingsButton.addSelectionListener(new RevertListener());

		} catch (IllegalArgumentException ex) {
			debugLogger.error(ex.getMessage());
		}
	}

	/**
	 * Reverts the model first so each tab's revert reloads its widgets from the restored values,
	 * then disables revert and recomputes the estimates.
	 */
	private class RevertListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {

			debugLogger.info("Reverting HW to UI");

			instrument.revertSettings();

			if (scheduleTab != null)
				scheduleTab.revert();

			if (basicConfigTab != null)
				basicConfigTab.revert();

			if (samplingTab != null)
				samplingTab.revert();

			revertSettingsButton.setEnabled(false);
			updateResourceEstimates();

		}
	}

	/**
	 * Outlines the whole canvas and fills a rounded bar proportional to the percentage using
	 * integer arithmetic. A 201-pixel canvas gives width 200: 50 fills 100 pixels, 150 fills 201,
	 * zero or less fills nothing. A fill of 10 pixels or fewer is skipped, so 4% of 200 (8 pixels)
	 * shows only the outline.
	 */
	private void drawBar(PaintEvent e, Integer percentage, Color borderColor) {
		Canvas canvas = (Canvas) e.widget;
		int width = canvas.getSize().x - 1;
		int height = canvas.getSize().y - 1;

		int barWidth = 0;
		if (percentage > 0.0 && percentage <= 100.0)
			barWidth = (width * percentage) / 100;
		if (percentage > 100)
			barWidth = width + 1;

		e.gc.setForeground(borderColor);
		e.gc.setLineWidth(1);
		e.gc.drawRoundRectangle(0, 0, width, height, 10, 10);

		e.gc.setBackground(borderColor);
		int minimumFillWidth = 10;
		if (barWidth > minimumFillWidth) {
			e.gc.fillRoundRectangle(0, 0, barWidth, height, 10, 10);
		}

	}

	/**
	 * Estimates are read on the calling thread; the texts, colours and buttons are set later on
	 * the UI thread. If verifyParameters or an estimate getter throws RBRInstrumentException, it
	 * is logged and the display is left as it was.
	 */
	public void updateResourceEstimates() {

		try {
			instrument.verifyParameters();

			batteryEstimate = instrument.getScheduleBatteryEstimate();
			memoryEstimate = instrument.getScheduleMemoryEstimate();

			display.asyncExec(new Runnable() {
				public void run() {
					// Skipped when the page's widgets are gone by the time the runnable runs.
					if (parent != null && !parent.isDisposed()) {
						Color userFeedbackColor = null;
						String feedback = instrument.getScheduleCheckText();
						ParameterCheck rst = instrument.getScheduleCheckValue();

						// An estimate of 0 is shown as "<1%", since estimates are whole
						// percentages.
						if (batteryEstimate != null && batteryEstimate == 0) {
							batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ": <1%";
						} else {
							batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + batteryEstimate + '%';
						}

						if (memoryEstimate != null && memoryEstimate == 0) {
							memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ": <1%";
						} else {
							memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + memoryEstimate + '%';
						}

						// The check result picks the feedback colour and whether starting is
						// allowed; some cases also replace the estimate texts.
						switch (rst) {
						// Zeroing the estimates leaves only the bar outlines, and the texts say no
						// estimate is possible; starting is blocked.
						case FORBIDDEN:
							userFeedbackColor = RED;
							batteryEstimate = 0;
							memoryEstimate = 0;
							memoryText = UNABLE_TO_ESTIMATE_MEMORY_USAGE;
							batteryText = UNABLE_TO_ESTIMATE_BATTERY_USAGE;
							enableInstrumentButton.setEnabled(false);
							break;
						// Keeps the estimate texts but blocks starting.
						case ERROR:
							userFeedbackColor = RED;
							enableInstrumentButton.setEnabled(false);
							break;
						// Warnings still let updateEnableButton decide the button from the cached
						// state.
						case WARNING:
							userFeedbackColor = ORANGE;
							updateEnableButton();
							break;
						case UNKNOWN:
							userFeedbackColor = ORANGE;
							batteryEstimate = 0;
							memoryEstimate = 0;
							batteryText = UNKNOWN_SCHEDULING_FAULT;
							memoryText = UNKNOWN_SCHEDULING_FAULT;
							enableInstrumentButton.setEnabled(false);
							break;
						// Rebuilds the same estimate texts as above, then lets the cached state
						// decide the button.
						case OKAY:
							userFeedbackColor = GREEN;

							if (batteryEstimate == 0) {
								batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ": <1%";
							} else {
								batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + batteryEstimate + '%';
							}

							if (memoryEstimate == 0) {
								memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ": <1%";
							} else {
								memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + memoryEstimate + '%';
							}

							updateEnableButton();
							break;
						// userFeedbackColor stays null, and SWT treats a null foreground as the
						// default colour.
						default:
							break;

						}

						// Repaints so both paint listeners pick up the new estimates and texts.
						batteryCanvas.redraw();
						memoryCanvas.redraw();

						userFeedback.setText(feedback);
						userFeedback.setForeground(userFeedbackColor);

					}
				}
			});

		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
		}

	}

	/**
	 * DISABLED, FINISHED and STOPPED give an enabled Start; ERASING gives a disabled Stop; any
	 * other state, including null before the first poll, gives an enabled Stop.
	 */
	public void updateEnableButton() {

		enableInstrumentButton.setEnabled(!isSimulated());
		if (state == L2State.DISABLED || state == L2State.FINISHED || state == L2State.STOPPED) {
			enableInstrumentButton.setEnabled(true);
			enableInstrumentButton.setText(START_LOGGING);
		} else if (state == L2State.ERASING) {
			enableInstrumentButton.setEnabled(false);
			enableInstrumentButton.setText(STOP_LOGGING);
		} else {
			enableInstrumentButton.setEnabled(true);
			enableInstrumentButton.setText(STOP_LOGGING);
		}

	}

	/**
	 * Also answers false when the model throws IllegalArgumentException.
	 */
	private boolean isSimulated() {
		try {
			if (instrument.isSimulated())
				return true;
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public Boolean isSetupPageActive() {
		return isActive();
	}

	/**
	 * Model notifications are suppressed for the whole pass; syncExec blocks until the UI runnable
	 * finishes, so they are re-enabled only afterwards. It only acts while the page is active and
	 * its widgets exist.
	 */
	protected void periodicUpdate() {
		instrument.suppressNotifications(true);
		display.syncExec(new Runnable() {
			public void run() {
				if (parent != null && !parent.isDisposed() && isActive()) {

					try {
						state = instrument.getInstrumentState();
						// While pending, logging or writing parameters the button offers Stop, and
						// it is disabled during a write.
						if (state == L2State.PENDING || state == L2State.LOGGING || instrument.isWritingParamters()) {
							enableInstrumentButton.setText(STOP_LOGGING);
							if (state == L2State.ERASING || instrument.isWritingParamters()) {
								enableInstrumentButton.setEnabled(false);
							} else {
								enableInstrumentButton.setEnabled(true);
							}
						} else {
							enableInstrumentButton.setText(START_LOGGING);
							// Packed again because the Start label may be a different width.
							buttonComposite.pack();
						}

						// Revert is offered only for unsaved changes and never while parameters
						// are being written.
						if (instrument.isDirty() && !instrument.isWritingParamters()) {
							revertSettingsButton.setEnabled(true);
						} else {
							revertSettingsButton.setEnabled(false);
						}

					} catch (RBRInstrumentException e) {
						debugLogger.error(e.getMessage());
					}
				}
			}
		});

		instrument.suppressNotifications(false);
	}

	/**
	 * Queries the model only when no state is cached yet; afterwards returns the value last stored
	 * by periodicUpdate.
	 */
	public L2State getInstrumentState() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if (state == null) {
			state = instrument.getInstrumentState();
		}

		return state;
	}

	/**
	 * On activation polling resumes and one update runs at once instead of waiting up to a second;
	 * on deactivation only polling stops, and the thread keeps running.
	 */
	@Override
	public void setActive(boolean active) {

		super.setActive(active);

		if (active == true) {
			debugLogger.info("Schedule page active");
			refreshvalues = true;
			periodicUpdate();
			updateResourceEstimates();
		} else {
			refreshvalues = false;
		}
	}

	/**
	 * Clearing both flags lets the polling thread exit within about one sleep; only the schedule
	 * tab and the two allocated colours are disposed here.
	 */
	@Override
	public final void dispose() {
		super.dispose();
		refreshvalues = false;
		runthreads = false;
		if (scheduleTab != null)
			scheduleTab.dispose();
		ORANGE.dispose();
		GRAY.dispose();
	}

}

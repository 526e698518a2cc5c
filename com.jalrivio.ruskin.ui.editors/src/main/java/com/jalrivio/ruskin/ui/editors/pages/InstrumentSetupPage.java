/*
 * Builds an editor page for configuring a logging instrument: a tab folder of schedule and
 * configuration tabs above a section with two bars showing the schedule's estimated battery and
 * memory use, a coloured feedback label, start/stop and revert buttons, and an RS-485 checkbox. A
 * background thread started by the constructor wakes each second and, while setActive has set
 * refreshvalues, calls periodicUpdate. periodicUpdate posts a UI-thread refresh that caches the
 * instrument state, relabels the buttons and, when the instrument is idle, calls
 * updateResourceEstimates. updateResourceEstimates asks the ClientLoggerModel to check the
 * schedule, then fills the shared estimate fields and texts that the canvas paint listeners draw.
 * dispose clears runthreads so the thread stops.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.Schedule;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.instrument.listeners.LoggerEnableListener;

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

@SuppressWarnings("restriction")
public class InstrumentSetupPage extends FormPage {

	/**
	 * Display.getCurrent() returns null off the UI thread, so this page must be constructed on the
	 * UI thread; the update thread relies on this display for asyncExec and for its loop
	 * condition.
	 */
	protected Display display = Display.getCurrent();
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Volatile because the update thread reads it in its loop while dispose clears it from the UI
	 * thread; once false the thread exits after its current sleep.
	 */
	protected volatile boolean runthreads;
	/**
	 * Set by setActive; the update thread only requests refreshes while this is true, so an
	 * inactive page costs one check per second.
	 */
	protected boolean refreshvalues;
	/**
	 * Created and started in the constructor, before any widgets exist; it does nothing useful
	 * until refreshvalues becomes true.
	 */
	private MainUpdateThread mainUpdateThread;
	private static final String MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE = Messages.InstrumentSchedulePage_REQUIRED_MEMORY;
	private static final String BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE = Messages.InstrumentSchedulePage_REQUIRED_BATTERY;
	private static final String MEMORY_CANVAS_TOOLTIP = Messages.InstrumentSchedulePage_MEMORY_CANVAS_TOOLTIP;
	private static final String BATTERY_CANVAS_TOOLTIP = Messages.InstrumentSchedulePage_BATTERY_CANVAS_TOOLTIP;
	private static final String REVERT_SETTINGS = Messages.InstrumentSchedulePage_REVERT_SETTINGS;
	private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
	private static final String START_LOGGING_NO_STORAGE = Messages.InstrumentSchedulePage_START_STREAMING_ONLY;
	private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;
	private static final String RS485_CONNECTION = Messages.InstrumentSchedulePage_RS485_TOOL_TIP;
	private static final String RS485_CHECK_BOX = Messages.InstrumentSchedulePage_RS485_CHECK_BOX;
	private static final String UNABLE_TO_ESTIMATE_BATTERY_USAGE = Messages.InstrumentSchedulePage_UNABLE_TO_ESTIMATE_BATTERY_USAGE;
	private static final String UNABLE_TO_ESTIMATE_MEMORY_USAGE = Messages.InstrumentSchedulePage_UNABLE_TO_ESTIMATE_MEMORY_USAGE;
	private static final String NO_DATA_STORAGE = Messages.InstrumentSchedulePage_NO_DATA_STORAGE;
	private static final String UNKNOWN_SCHEDULING_FAULT = Messages.InstrumentSchedulePage_UNKNOWN_SCHEDULING_FAULT;
	private static final String UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING = Messages.InstrumentSchedulePage_UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING;
	private Composite parent;
	protected TabFolder folder;
	
	/**
	 * ORANGE and GRAY are allocated here, so dispose releases them; the other colours come from
	 * getSystemColor, belong to the display and must not be disposed.
	 */
	protected final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
	protected final Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	protected final Color GREEN = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
	protected final Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	protected final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	protected final Color GRAY = new Color(Display.getCurrent(), RGBConstants.CUSTOM_GRAY);
	/**
	 * Written by updateResourceEstimates and painted over the bars by the second listener on each
	 * canvas.
	 */
	private String batteryText = "";
	private String memoryText = "";
	private Canvas batteryCanvas;
	private Canvas memoryCanvas;
	/**
	 * Percentages from the instrument model; while null the bar painters draw nothing, and values
	 * above 100 fill the whole bar.
	 */
	private Integer batteryEstimate;
	private Integer memoryEstimate;
	private Composite buttonComposite;
	protected FormToolkit formToolkit;
	private Button enableInstrumentButton;
	protected Button revertSettingsButton;
	/**
	 * Only read when the buttons are built, to choose the enable button's first label; both
	 * branches leave the button enabled.
	 */
	Boolean createPageWhileLogging = false;
	private Label userFeedback;
	private Button rs485Button;
	protected ClientLoggerModel instrument;
	InstrumentScheduleTab scheduleTab;
	InstrumentBasicConfigurationTab basicConfigTab;
	InstrumentAdvancedConfigurationTab advancedConfigTab;
	InstrumentWavesTab wavesTab;
	/**
	 * Cached instrument state, refreshed by periodicUpdate and lazily by getInstrumentState;
	 * updateEnableButton reads this cache, so before the first read it is null and treated as not
	 * logging.
	 */
	RBRInstrumentState state;	
	Integer pageIndex;
	/**
	 * Chooses tab-folder height, section widths, text offsets and whether tabs get
	 * SWT.NO_BACKGROUND.
	 */
	Boolean isWindows = false;
	

	/**
	 * The thread starts here rather than in createFormContent, so it runs for the page's whole
	 * lifetime until dispose.
	 */
	public InstrumentSetupPage(FormEditor editor, String id, String title, ClientLoggerModel instrument, Integer pageIndex) {
		super(editor, id, title);
		this.instrument = instrument;
		this.pageIndex = pageIndex;
		runthreads = true;
		refreshvalues = false;
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
		// Checks the JVM os.name property for the substring "Windows".
		isWindows = System.getProperty("os.name").contains("Windows");
	}
	
	/**
	 * 
	 * @return the form toolkit. 
	 */
	public FormToolkit getFormToolkit() {
		return formToolkit;
	}

	/**
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		// Lays out the form body with zero margins, adds a fixed-height tab folder, fills it, then
		// appends the diagnostics section below it in the single-column parent.
		ScrolledForm form = managedForm.getForm();
		formToolkit = managedForm.getToolkit();
		GridLayout gl = new GridLayout();
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		form.getBody().setLayout(gl);
		// The same GridLayout instance is applied to both the body and the form's parent.
		form.getParent().setLayout(gl);
		form.getBody().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		
		parent = formToolkit.createComposite(form.getBody());
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginTop = 5;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		folder = new TabFolder(parent, SWT.NONE);
		GridLayout tabFolderlayout = new GridLayout();
		tabFolderlayout.marginHeight = 0;
		tabFolderlayout.verticalSpacing = 0;
		folder.setLayout(tabFolderlayout);
		// Grabs horizontal space only; the height is fixed by the hints below so the diagnostics
		// section keeps room under the folder.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		
		// tab folder height differs by platform
		if (isWindows) {
			gd.minimumHeight = 190;
			gd.heightHint = 190;
		} else {
			gd.minimumHeight = 220;
			gd.heightHint = 220;
		}
		folder.setBackground(null);
		folder.setLayoutData(gd);

		// Tabs must exist before pack and setSelection(0), otherwise there is no first tab to
		// select.
		createTabs();

		folder.pack();
		folder.setSelection(0);

		// Built last so its composites follow the folder in the parent's one-column grid.
		createDiagnosticsAndEnableSection();
	}
	
	/**
	 * Always adds schedule and basic configuration tabs, then exactly one of the waves or advanced
	 * tab depending on hasWaves. If hasWaves throws, the third tab is skipped and only the error
	 * is logged; revert and dispose null-check each tab for this reason.
	 */
	protected void createTabs() {
		scheduleTab = new InstrumentScheduleTab(this, instrument, folder , isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		scheduleTab.fillTab();
		basicConfigTab = new InstrumentBasicConfigurationTab(this, instrument, folder , isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		basicConfigTab.fillTab();
		try {
			if (instrument.hasWaves()) {
				wavesTab = new InstrumentWavesTab(this, instrument, folder , isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
				wavesTab.fillTab();
			} else {
				advancedConfigTab = new InstrumentAdvancedConfigurationTab(this, instrument, folder , isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
				advancedConfigTab.fillTab();
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Creates a section to display estimates of battery usage and memory usage,
	 * as well as the logging enable, revert and RS-485 controls.
	 */
	private void createDiagnosticsAndEnableSection() {

		// Creates two composites under parent: one for the wrapping feedback label, and a
		// two-column grid that receives, in order, the memory canvas and battery canvas on the
		// first row, then the button composite and RS-485 checkbox on the second.
		try {
			Composite sectionContainer = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			if (isWindows) { 
				layout.verticalSpacing = 3;
				layout.marginHeight = 3;
			} else {
				layout.verticalSpacing = 0;
				layout.marginHeight = 0;
				layout.marginBottom = 4;
			}
			layout.makeColumnsEqualWidth = true;
			sectionContainer.setLayout(layout);
			sectionContainer.setBackground(WHITE);
			sectionContainer.setLayoutData(new GridData(SWT.FILL,
					SWT.CENTER, false, false));

			userFeedback = new Label(sectionContainer, SWT.WRAP);
			userFeedback.setBackground(Display.getCurrent().getSystemColor(
					SWT.COLOR_WHITE));
			
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			userFeedback.setLayoutData(gd);

			Composite sectionComposite = new Composite(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			if (isWindows) {
				gridLayout.verticalSpacing = 4;
				gridLayout.marginHeight = 4;
			} else {
				gridLayout.verticalSpacing = 0;
				gridLayout.marginHeight = 0;
			}
			gridLayout.makeColumnsEqualWidth = true;
			sectionComposite.setLayout(gridLayout);
			sectionComposite.setBackground(WHITE);
			GridData buttonCompositeGridData = new GridData(SWT.LEFT, SWT.CENTER, false,
					false);
			if (isWindows) {
				buttonCompositeGridData.minimumWidth = 500;
				buttonCompositeGridData.widthHint = 500;
			} else {
				buttonCompositeGridData.minimumWidth = 650;
				buttonCompositeGridData.widthHint = 650;
			}
			sectionComposite.setLayoutData(buttonCompositeGridData);

			// estimate of how much memory the schedule will consume
			memoryCanvas = new Canvas(sectionComposite, SWT.NONE);
			GridData canvGgd = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			canvGgd.heightHint = 20;
			memoryCanvas.setLayoutData(canvGgd);
			// The bar listener is added before the text listener, and SWT runs paint listeners in
			// the order added, so the percentage text is drawn on top of the filled bar.
			memoryCanvas.addPaintListener(new MemoryPaintListener());
			memoryCanvas.setBackground(WHITE);
			memoryCanvas.setToolTipText(MEMORY_CANVAS_TOOLTIP);
			memoryCanvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
					// Text y offset is 3 pixels on Windows and 0 elsewhere, inside the
					// 20-pixel-high canvas.
					if (isWindows)
						e.gc.drawString(memoryText, 10, 3, true);
					else
						e.gc.drawString(memoryText, 10, 0, true);
				}
			});

			// estimate of how much battery power the schedule will consume
			batteryCanvas = new Canvas(sectionComposite, SWT.NULL);
			GridData batteryCanvasData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			batteryCanvasData.heightHint = 20;
			batteryCanvas.setLayoutData(batteryCanvasData);
			batteryCanvas.addPaintListener(new BatteryPaintListener());
			batteryCanvas.setBackground(WHITE);
			batteryCanvas.setToolTipText(BATTERY_CANVAS_TOOLTIP);
			batteryCanvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
					if (isWindows) 
						e.gc.drawString(batteryText, 10, 3, true);
					else
						e.gc.drawString(batteryText, 10, 0, true);
				}
			});
			// Safe ordering despite coming before the buttons exist: the work is posted with
			// asyncExec, so it runs after this method has created enableInstrumentButton.
			updateResourceEstimates();
			buttonComposite = new Composite(sectionComposite, SWT.NONE);
			buttonComposite.setLayoutData(new GridData());
			GridLayout grl = new GridLayout();
			grl.numColumns = 2;
			grl.marginHeight = 0;
			buttonComposite.setLayout(grl);
			formToolkit.adapt(buttonComposite);
			enableInstrumentButton = new Button(buttonComposite, SWT.PUSH);
			if (createPageWhileLogging) {
				enableInstrumentButton.setEnabled(true);
				enableInstrumentButton.setText(STOP_LOGGING);
			} else {
				enableInstrumentButton.setEnabled(true);
				enableInstrumentButton.setText(START_LOGGING);
			}
			// The listener receives the editor, page index, parent and instrument; starting and
			// stopping logging is handled there, not in this class.
			enableInstrumentButton.addSelectionListener(new LoggerEnableListener(super.getEditor(), pageIndex, parent, instrument));
			revertSettingsButton = new Button(buttonComposite, SWT.PUSH);
			revertSettingsButton.setText(REVERT_SETTINGS);
			// Starts disabled; a setting change, an RS-485 toggle or a dirty model in
			// periodicUpdate enables it.
			revertSettingsButton.setEnabled(false);
			revertSettingsButton.addSelectionListener(new SetupRevertListener());
			rs485Button = new Button(sectionComposite, SWT.CHECK);
			rs485Button.setText(RS485_CHECK_BOX);
			rs485Button.setToolTipText(RS485_CONNECTION);
			rs485Button.addSelectionListener(new RS485EnabledListener());
			rs485Button.setBackground(WHITE);
			
			// RS-485 is only offered when the instrument supports streaming; otherwise the box is
			// also cleared.
			if (instrument.hasStreaming()) {
				WidgetUtilities.activate(rs485Button);
			} else {
				WidgetUtilities.deactivate(rs485Button);
				rs485Button.setSelection(false);
			}
		} catch (IllegalArgumentException e) {
			debugLogger.error(e.getMessage());
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Battery bar turns orange above 100 percent, green otherwise.
	 */
	class BatteryPaintListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			if (batteryEstimate != null) { 
				drawBar(e, batteryEstimate, batteryEstimate.intValue() > 100 ? ORANGE : GREEN);
			}
		}
	}

	/**
	 * Memory bar turns red above 100 percent, green otherwise.
	 */
	class MemoryPaintListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			if (memoryEstimate != null) { 
				drawBar(e, memoryEstimate, memoryEstimate.intValue() > 100 ? RED : GREEN);
			}
		}
	}

	/**
	 * Draws a rounded outline over the whole canvas and fills a proportional part from the left.
	 * Example: a canvas 201 pixels wide gives canvasMaxX 200; an estimate of 40 fills 200*40/100 =
	 * 80 pixels, and 150 fills all 201.
	 */
	private void drawBar(PaintEvent e, Integer itemEstimate, Color color) {
		Canvas canvasToDraw = (Canvas) e.widget;
		int canvasMaxX = canvasToDraw.getSize().x - 1;
		int canvasMaxY = canvasToDraw.getSize().y - 1;
		int loggingEstimateBarWidth;
		loggingEstimateBarWidth = 0;
		// Zero or negative estimates keep width 0; the multiplication happens before the integer
		// division, so small percentages are not truncated to zero early.
		if (itemEstimate > 0 && itemEstimate <= 100)
			loggingEstimateBarWidth = (canvasMaxX * itemEstimate / 100);
		if (itemEstimate > 100)
			loggingEstimateBarWidth = canvasMaxX + 1;

		// draw outer border of battery/memory bar
		e.gc.setForeground(color);
		e.gc.setLineWidth(1);
		e.gc.drawRoundRectangle(0, 0, canvasMaxX, canvasMaxY, 10, 10);
		e.gc.setBackground(color);
		// Fills only when wider than 10 pixels, the corner arc size; e.g. 5 percent of 200 gives
		// 10, so only the outline shows.
		if (loggingEstimateBarWidth > 10)
			e.gc.fillRoundRectangle(0, 0, loggingEstimateBarWidth, canvasMaxY, 10, 10);
	}
	
	/**
	 * Can be called from any thread because all work is posted to the UI thread; returns
	 * immediately and does nothing once parent is gone. The runnable first runs checkSchedule,
	 * then reads its text, outcome and estimates, builds default texts, and lets the switch
	 * override them by outcome before repainting.
	 */
	public void updateResourceEstimates() {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (parent == null || parent.isDisposed()) {
					return;
				}
				try {
					instrument.checkSchedule();
					Color schedulingBackground = null;
					String scheduleCheckText = instrument.getScheduleCheckText();
					Schedule checkReturnSchedule = instrument.getScheduleCheckValue();
					batteryEstimate = instrument.getScheduleBatteryEstimate();
					memoryEstimate = instrument.getScheduleMemoryEstimate();
					
					// Default battery text; the OKAY branch rebuilds it, and FORBIDDEN and UNKNOWN
					// replace it.
					batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + batteryEstimate + '%';
					if (instrument.isInhibitDataStorageEnabled()) {
						memoryText = NO_DATA_STORAGE;
						// Zero empties the memory bar while data storage is inhibited.
						memoryEstimate = 0;
					} else
						memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + memoryEstimate + '%';
					
					// ERROR keeps the estimates but blocks starting; FORBIDDEN and UNKNOWN zero
					// both bars and replace the texts; WARNING and OKAY defer the button to
					// updateEnableButton. Example: an OKAY schedule with estimates 0 and 35 shows
					// "<1%" with an empty battery bar, and 35% with a green memory bar.
					switch (checkReturnSchedule) {
						case ERROR:
							schedulingBackground = RED;
							WidgetUtilities.deactivate(enableInstrumentButton);
							break;
						case FORBIDDEN:
							schedulingBackground = RED;
							batteryEstimate = 0;
							memoryEstimate = 0;
							memoryText = UNABLE_TO_ESTIMATE_MEMORY_USAGE;
							batteryText = UNABLE_TO_ESTIMATE_BATTERY_USAGE;
							WidgetUtilities.deactivate(enableInstrumentButton);
							break;
						case WARNING:
							schedulingBackground = ORANGE;
							updateEnableButton();
							break;
						case OKAY:
							schedulingBackground = GREEN;
							// Estimates are read from the model again, discarding any zeroing
							// applied above for inhibited storage before the check below reapplies
							// it.
							batteryEstimate = instrument.getScheduleBatteryEstimate();
							memoryEstimate = instrument.getScheduleMemoryEstimate();
							// With thresholding on, both texts are replaced, but the bars still
							// draw the numeric estimates.
							if (instrument.isThresholdingEnabled()) {
								batteryText = UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING;
								memoryText = UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING;
							}
							else {
								if (batteryEstimate == 0)
									batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ": <1%";
								else
									batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + batteryEstimate + '%';
								
								if (memoryEstimate == 0)
									memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ": <1%";
								else
									memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + memoryEstimate + '%';
								
							}
							// Applied after the thresholding choice, so the no-storage text wins
							// for memory in both cases.
							if (instrument.isInhibitDataStorageEnabled()) {
								memoryText = NO_DATA_STORAGE;
								memoryEstimate = 0;
							}
							updateEnableButton();
							break;
						case UNKNOWN:
							schedulingBackground = ORANGE;
							batteryEstimate = 0;
							memoryEstimate = 0;
							batteryText = UNKNOWN_SCHEDULING_FAULT;
							memoryText = UNKNOWN_SCHEDULING_FAULT;
							WidgetUtilities.deactivate(enableInstrumentButton);
						default:
							break;
					}
					
					// Redraw triggers both paint listeners on each canvas, picking up the new
					// estimates and texts.
					batteryCanvas.redraw();
					memoryCanvas.redraw();
					userFeedback.setText(scheduleCheckText);
					userFeedback.setForeground(schedulingBackground);
				} catch (RBRInstrumentException e) {
					// On a model exception, nothing is repainted and the label keeps its previous
					// text; only severity and message are logged.
					debugLogger.error(e.getSeverity() + ":" + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Starts enabled, disabled for simulated instruments, then decides by the cached state.
	 * Outside the four logging-like states the enabled choice stands and only the label may change
	 * to the no-storage text. In LOGGING or LOGGING_PROFILE the button reads stop and is forced
	 * enabled, even when simulated; NOT_YET_LOGGING and ERASING_MEMORY show stop but disabled.
	 */
	public void updateEnableButton() {
		try {
			WidgetUtilities.activate(enableInstrumentButton);
			if (isSimulated() || isSimulatedWithWave()) { 
				WidgetUtilities.deactivate(enableInstrumentButton);
			}

			if ((state != RBRInstrumentState.STATE_LOGGING && state != RBRInstrumentState.STATE_NOT_YET_LOGGING && state != RBRInstrumentState.STATE_ERASING_MEMORY && state != RBRInstrumentState.STATE_LOGGING_PROFILE) ) {
				// In this branch, the enabled state set above (simulated check) is kept, so a
				// simulated instrument stays disabled when storage is inhibited.
				if (instrument.isInhibitDataStorageEnabled()) {
					enableInstrumentButton.setText(START_LOGGING_NO_STORAGE);
				}
			} else {
				if (	   state != RBRInstrumentState.STATE_NOT_YET_LOGGING && state != RBRInstrumentState.STATE_ERASING_MEMORY) {
					enableInstrumentButton.setEnabled(true);
					enableInstrumentButton.setText(STOP_LOGGING);
				} else {
					enableInstrumentButton.setEnabled(false);
					enableInstrumentButton.setText(STOP_LOGGING);
				}
			}
		} catch (RBRInstrumentException exception) {
			debugLogger.error(exception.getMessage());
		}
	}

	/*
	 * Checks the instrument if it is being simulated in software.
	 */
	private boolean isSimulated() {
		// Any exception from the model is printed and treated as not simulated, so the button
		// stays usable.
		try {
			if (!instrument.isSimulated())
				return false;
			else
				return true;
		} catch (RBRInstrumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/*
	 * Checking for simulated instruments which also have waves
	 */
	private boolean isSimulatedWithWave() {
		try {
			// True only when the instrument is simulated and has waves; an exception from either
			// query counts as false.
			if (instrument.isSimulated() && (instrument.hasWaves())) {
				return true;
			} else {
				return false;
			}
		} catch (RBRInstrumentException e1) {
			e1.printStackTrace();
			return false;
		} catch (IllegalArgumentException e2) {
			e2.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Pushes the checkbox to the model, marks settings revertable and re-runs the estimate so the
	 * bars reflect the new setting.
	 */
	class RS485EnabledListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			WidgetUtilities.activate(revertSettingsButton);
			debugLogger.info("RS-485 toggled");
			instrument.setRS485Enabled(rs485Button.getSelection());
			updateResourceEstimates();
		}
	}

	/**
	 * Unboxes the Boolean, so passing null throws a NullPointerException.
	 */
	public void enableRevertButton(Boolean enableButton) {
		if (enableButton) {
			WidgetUtilities.activate(revertSettingsButton);
		}
		else {
			WidgetUtilities.deactivate(revertSettingsButton);
		}
	}

	public Boolean isSetupPageActive() {
		return isActive();
	}
	
	/*
	 * Refreshes the Setup Page widgets from the current instrument state.
	 */
	void periodicUpdate() {
		// Runs on the UI thread and skips work unless the page is active, so the one-second ticks
		// cost nothing while hidden. Model notifications are suppressed during the reads and
		// restored in finally, even when a query throws. The state read here is cached for
		// updateEnableButton and getInstrumentState.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (parent == null || parent.isDisposed() || !isActive()) {
					return; // Don't do anything if we have no parent or if we are not visible
				}
				instrument.suppressNotifications(true);
				try {
										
					if (isSimulatedWithWave()) { // explain why enable/disable is
												// unavailable for a simulated instrument
						enableInstrumentButton.setToolTipText(com.jalrivio.ruskin.ui.editors.l10n.Messages.InstrumentSchedulePage_ENABLE_INSTRUMENT_DISABLE_TOOLTIP);
					}
					else {
						enableInstrumentButton.setToolTipText(null);
					}					
					
					state = instrument.getInstrumentState();
					// Idle states: start label chosen by storage inhibit, RS-485 offered by
					// streaming support, estimates refreshed, and the button composite repacked
					// because the label width may change.
					if ((state != RBRInstrumentState.STATE_LOGGING && state != RBRInstrumentState.STATE_NOT_YET_LOGGING && state != RBRInstrumentState.STATE_ERASING_MEMORY && state != RBRInstrumentState.STATE_LOGGING_PROFILE) ) {
						if(instrument.isInhibitDataStorageEnabled()) {
							enableInstrumentButton.setText(START_LOGGING_NO_STORAGE);
						} else {
							enableInstrumentButton.setText(START_LOGGING);
						}
						if (instrument.hasStreaming()) {
							WidgetUtilities.activate(rs485Button);
						} else {
							WidgetUtilities.deactivate(rs485Button);
							rs485Button.setSelection(false);
						}
						// While idle this queues a fresh schedule check on every tick, roughly
						// once a second.
						updateResourceEstimates();
						buttonComposite.pack();
					} else {
						// Logging states always show stop; erasing memory or a simulated
						// instrument with waves disables it, and RS-485 is locked.
						enableInstrumentButton.setText(STOP_LOGGING);
						if (state == RBRInstrumentState.STATE_ERASING_MEMORY) {
							WidgetUtilities.deactivate(enableInstrumentButton);
						} else {
							WidgetUtilities.activate(enableInstrumentButton);
							if ((isSimulatedWithWave())) { 
								WidgetUtilities.deactivate(enableInstrumentButton);
							} 							
						}
						WidgetUtilities.deactivate(rs485Button);
					}
					// Revert follows the model's dirty flag, so it is reset on each tick
					// regardless of earlier enableRevertButton calls.
					if (instrument.isDirty()) {
						WidgetUtilities.activate(revertSettingsButton);
					} else {
						WidgetUtilities.deactivate(revertSettingsButton);
					}
				} catch (RBRInstrumentException exception) {
					debugLogger.error(exception.getMessage());
				} finally {
					instrument.suppressNotifications(false);
				}
			}
		});
	}

	/**
	 * Queries the instrument only when nothing is cached; afterwards returns the value last stored
	 * by periodicUpdate, which may be up to one tick old.
	 */
	public RBRInstrumentState getInstrumentState()
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		if (state == null)
			state = instrument.getInstrumentState();

		return state;
	}
	
	/**
	 * On activation, refreshes immediately rather than waiting up to a second for the update
	 * thread; on deactivation the thread stops requesting refreshes.
	 */
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			// let the update thread refresh the page
			debugLogger.info("Schedule page active");
			refreshvalues = true;
			periodicUpdate();
			updateResourceEstimates();
		} else {
			refreshvalues = false;
		}
	}

	/**
	 * Copies instrument settings back into the model, asks each created tab to revert, clears
	 * RS-485, disables revert and recomputes estimates from the restored settings.
	 */
	private class SetupRevertListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			debugLogger.info("Reverting HW to UI");
			instrument.mirrorHWToUI();
			if (scheduleTab != null )
				scheduleTab.revert();			
			if (basicConfigTab != null) 
				basicConfigTab.revert();
			if (advancedConfigTab != null)
				advancedConfigTab.revert();
			if (wavesTab != null)
				wavesTab.revert();
			rs485Button.setSelection(false);
			WidgetUtilities.deactivate(revertSettingsButton);
			updateResourceEstimates();
		}
	}
	/**
	 * Polls once per second; it ends when runthreads is cleared or the display is disposed. An
	 * interrupt is only logged, and the loop carries on.
	 */
	class MainUpdateThread extends Thread {

		@Override
		public void run() {
			while (runthreads && !display.isDisposed()) {
				if (refreshvalues && instrument != null)
					periodicUpdate();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Final so subclasses cannot skip stopping the thread; the thread exits within one sleep
	 * interval. Only the two allocated colours are disposed, and each tab only if it was created.
	 */
	@Override
	public final void dispose() {
		super.dispose();
		refreshvalues = false;
		runthreads = false;
		ORANGE.dispose();
		GRAY.dispose();
		
		if (scheduleTab != null)
			scheduleTab.dispose();
		if (basicConfigTab != null)
			basicConfigTab.dispose();
		if (advancedConfigTab != null) 
			advancedConfigTab.dispose();
		if (wavesTab != null)
		wavesTab.dispose();
	}
}

/*
 * Builds and refreshes an Eclipse form page that shows live microsalinometer readings (salinity,
 * standard deviation, temperature and conductivity ratio), with controls to record samples to a
 * file and, for network-connected instruments, to drive the pump. While the model's initialization
 * progress is below 100 the page shows a progress bar, and updateUI swaps between that bar and the
 * readout sections as the progress changes. A background thread polls the model once a second and
 * posts label updates to the display thread, while update() posts updateUI to refresh the
 * file-store and pump state. Pump settings live in the plug-in preference store under keys made of
 * the instrument serial ID and a fixed suffix. setStateOfPumpControls re-reads the
 * software-control key each time it decides which pump widgets to enable, so callers must save
 * that key before calling it.
 */
package com.jalrivio.ruskin.ui.editors.pages.microsalinometer;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.Duration;

/**
 * Extends the instrument form page and uses state inherited from it: the instrument model, the
 * display and the runthreads flag that ends the update thread's loop.
 */
public class MS310InformationPage extends RBRInstrumentFormPage implements IPropertyChangeListener
{
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Pattern for the repeat-interval picker, so the interval can be set in hours, minutes and
	 * seconds.
	 */
	static final String simpletimeformat = "hh:mm:ss";
	/**
	 * Localized texts are looked up once per page instance from the editors' message bundle; the
	 * two disconnect strings further down come from the shared UI bundle instead.
	 */
	private final String INFORMATION = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_INFORMATION;
	private final String SALINITY_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SALINITY_LABEL;
	private final String STD_DEVIATION = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_STD_DEVIATION;
	private final String RATIO_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_RATIO_LABEL;
	private final String SAVE_FILE_STOP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SAVE_FILE_STOP_LABEL;
	private final String SAVE_FILE_START_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SAVE_FILE_START_LABEL;
	private final String COMMENT_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_COMMENT_LABEL;
	private final String TEMP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_TEMP_LABEL;
	private final String SAVE_NOW = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SAVE_NOW;
	private final String MANUAL_STORE_BUTTON_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_MANUAL_STORE_BUTTON_LABEL;
	private final String SOFTWARE_CONTROL_CHECK_BOX = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SOFTWARE_CONTROL_CHECK_BOX;
	private final String AUTOMATIC_PUMP_CONTROL_GROUP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_AUTOMATIC_PUMP_CONTROL_GROUP_LABEL;
	private final String CYCLE_BUTTON_START = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_CYCLE_BUTTON_START;
	private final String CYCLE_BUTTON_STOP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_CYCLE_BUTTON_STOP;
	private final String TIMED_GROUP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_TIMED_GROUP_LABEL;
	private final String FILL_BUTTON_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_FILL_BUTTON_LABEL;
	private final String FLUSH_BUTTON_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_FLUSH_BUTTON_LABEL;
	private final String STOP_BUTTON_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_STOP_BUTTON_LABEL;
	private final String MANUAL_GROUP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_MANUAL_GROUP_LABEL;
	private final String MANUAL_SOFTWARE_BUTTON_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_MANUAL_SOFTWARE_BUTTON_TOOLTIP;
	private final String CYCLE_INTERVAL_BUTTON_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_CYCLE_INTERVAL_BUTTON_TOOLTIP;
	private final String INTERVAL_SELECTION_WIDGET_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_INTERVAL_SELECTION_WIDGET_TOOLTIP;
	private final String NUMBER_OF_CYCLES_SPINNER_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_NUMBER_OF_CYCLES_SPINNER_TOOLTIP;
	private final String CYCLE_START_STOP_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_CYCLE_START_STOP_TOOLTIP;
	private final String AUTO_FILL_BUTTON_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_AUTO_FILL_BUTTON_TOOLTIP;
	private final String AUTO_FILL_TIME_SELECTION_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_AUTO_FILL_TIME_SELECTION_TOOLTIP;
	private final String AUTO_FLUSH_BUTTON_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_AUTO_FLUSH_BUTTON_TOOLTIP;
	private final String MANUAL_FILL_BUTTON_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_MANUAL_FILL_BUTTON_TOOLTIP;
	private final String MANUAL_FLUSH_BUTTON_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_MANUAL_FLUSH_BUTTON_TOOLTIP;
	private final String AUTO_FLUSH_TIME_SELECTION_TOOLTIP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_AUTO_FLUSH_TIME_SELECTION_TOOLTIP;
	private static final String MANUAL_DISCONNECT = Messages.InstrumentInformationPage_MANUAL_DISCONNECT;
	private static final String MANUAL_DISCONNECT_TOOLTIP = Messages.InstrumentInformationPage_MANUAL_DISCONNECT_TOOLTIP;

	/**
	 * System colours belong to the display and are not disposed here; AMBER is allocated by this
	 * page and released in dispose().
	 */
	private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private final Color GREEN = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
	private final Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	private final Color AMBER = new Color(Display.getCurrent(), RGBConstants.AMBER);
	/**
	 * Placeholder shown when a reading is missing; the trailing spaces make it closer in width to
	 * a formatted number.
	 */
	private static final String DASH = "-              ";
	/**
	 * Standard deviation and ratio use five decimals, salinity and temperature four; every value
	 * is formatted with Locale.ENGLISH, so the decimal mark is a point whatever the user's locale.
	 */
	private static final String VALUEFORMAT5 = "%.5f";
	private static final String VALUEFORMAT4 = "%.4f";

	/**
	 * Holds both global settings (averaging time, validity threshold, last directory) and the
	 * per-instrument pump settings whose keys start with the serial ID.
	 */
	private IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	private Font largeFont = FontConstants.getDefaultLargeFont();

	/**
	 * Two-column top container; its children are swapped between the progress section and the
	 * readout, file and pump sections as initialization progress changes.
	 */
	private Composite main;

	private Composite readOut;
	private Composite progressComp;
	private Composite pumpGroup;

	// salinity widgets
	private Label salinityLabel;
	private Label salinity;

	// std
	private Label stdLabel;
	private Label std;

	// temp
	private Label temperatureLabel;
	private Label temperature;

	// Cond Ratio widgets.
	private Label ratioLabel;
	private Label ratio;

	private Label initializeLabel;
	private Label pumpStateLabel;

	Button standardButton;
	Button sampleButton;

	Button fillButton;
	Button flushButton;
	Button manualFillButton;
	Button manualFlushButton;
	Button cancelButton;
	Button cycleButton;
	Button fillFlushCycleButton;
	Button pumpControlSwitchToManualButton;
	Button autoFillAndFlushButton;
	Button flushSameLengthAsFillButton;
	Button fillBeforeFlushButton;
	/**
	 * Text fields for the timed fill and flush lengths; MS310FillFlushTextListener lets only
	 * digits in and copies each value into sampleFillTime or sampleFlushTime and the preference
	 * store.
	 */
	Text fillTimerLengthText;
	Text flushTimerLengthText;
	Button intervalButton;
	CDateTime repeatIntervalDateTime;
	Label flushTimeLabel;
	Label fillFlushCyclesLabel;
	Label fillTimeLabel;
	Spinner numOfFillFlushCyclesSpinner;
	FlushSameLengthAsFillButtonListener flushSameLengthAsFillButtonListener = new FlushSameLengthAsFillButtonListener();
	/**
	 * Listener objects are kept in fields because removeModifyListener and removeVerifyListener
	 * need the same instance that was added, which populate relies on when it detaches and
	 * reattaches them.
	 */
	MS310FillFlushTextListener ms310FillFlushTextListener = new MS310FillFlushTextListener();
	PumpSoftwareControlListener pumpSoftwareControlListener = new PumpSoftwareControlListener();

	private Button saveFileButton;
	private Text filePathText;
	private Label commentLabel;
	private Text commentText;
	private Button saveButton;
	private Button manualStoreButton;
	private SaveFileListener saveFileListener = new SaveFileListener();

	private Composite fileComposite;

	/**
	 * Set when the readout section is built; only when it is true does the pump section exist and
	 * updateUI track the pump state.
	 */
	private Boolean connectedViaNetwork = false;

	/**
	 * Created on the first createFormContent call and then kept for the life of the page.
	 */
	private InformationUpdateThread informationUpdateThread;

	/**
	 * Last initialization percentage read from the model; 100 or more means the readout is shown
	 * instead of the progress bar.
	 */
	private int progress;
	private ProgressBar initializeprogressbar;

	/**
	 * Pump settings loaded by getPumpDefaultsFromPreferences: fill and flush lengths for timed
	 * runs, the number of cycles, and the pause between cycles in seconds.
	 */
	private Integer sampleFlushTime;
	private Integer sampleFillTime;
	private Integer cycles;
	private Integer interval;

	private Boolean isIntervalEnabled = false;
	private Boolean isPumpSoftwareControlled = false;
	private Boolean isFillAndFlushLengthsTheSame = true;
	/**
	 * Set true on the first updateUI pass that finds the pump idle and set false on a pass that
	 * finds it running, so each change between idle and running refreshes the pump controls once.
	 */
	private Boolean lastSateWasRunning = false;

	private ClientMSModel salInstrument;

	/**
	 * Create the form page.
	 * 
	 * @param editor
	 * @param id
	 * @param title
	 * @param hostInstrument
	 */
	public MS310InformationPage(FormEditor editor, String id, String title, ClientLoggerModel hostInstrument)
	{
		super(editor, id, title, hostInstrument);
		// Polls every 10 ms until the logger model returns a microsalinometer, blocking the
		// constructing thread meanwhile; an interrupt is only logged and polling continues, so the
		// constructor returns only once salInstrument is non-null.
		this.salInstrument = hostInstrument.getMicroSalinometer();

		// we might have a problem with synchronization if the microSalinometer is not ready yet.
		while(salInstrument == null)
		{
			try
			{

				Thread.sleep(10);
				salInstrument = hostInstrument.getMicroSalinometer();
			}
			catch (InterruptedException e)
			{
				debugLogger.error(e.getMessage());
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm)
	{
		// Builds the two-column main container, then either the progress section or the readout
		// depending on the current progress, and starts the polling thread.
		final ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.getBody().setLayout(new GridLayout());

		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		main = toolkit.createComposite(form.getBody());
		GridData mainGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		main.setLayoutData(mainGridData);
		GridLayout mainLayout = new GridLayout();
		mainLayout.makeColumnsEqualWidth = false;
		mainLayout.numColumns = 2;
		mainLayout.marginHeight = 0;
		main.setLayout(mainLayout);

		// Must be true before the update thread starts, because its loop exits as soon as the flag
		// is false.
		runthreads = true;

		// Example: a progress of 40 builds the progress bar; once the model reports 100, updateUI
		// disposes it and builds the readout.
		progress = salInstrument.getInitializationProgress();

		// either show progress page or real page:
		if(progress < 100)
		{
			createProgressSection();
		}
		else
		{
			createReadOutSection();
		}

		if(informationUpdateThread == null)
		{
			informationUpdateThread = new InformationUpdateThread();
		}
		if(!informationUpdateThread.isAlive())
		{
			informationUpdateThread.start();
		}
	}

	/**
	 * Builds the readout labels, the file-store rows and, for network-connected instruments, the
	 * pump controls. It runs from createFormContent when initialization is already complete and
	 * from updateUI right after the progress section is disposed.
	 */
	private void createReadOutSection()
	{

		// With no averaging time in the model, the global MS310_AVG_TIME preference seeds it; the
		// update thread compares the sample count against this value when colouring the standard
		// deviation.
		if(salInstrument.getAveragingTime() == null)
		{
			salInstrument.setAveragingTime(store.getInt("MS310_AVG_TIME"));
		}

		// Main's layout is set and laid out again because this may run after the progress section
		// has just been disposed from main.
		GridLayout mainLayout = new GridLayout();
		mainLayout.makeColumnsEqualWidth = false;
		mainLayout.numColumns = 2;
		mainLayout.marginHeight = 0;
		main.setLayout(mainLayout);
		main.layout(true);

		// Readout grid with the caption in the first column and the value in the second: one row
		// each for salinity, standard deviation, temperature and ratio.
		readOut = new Composite(main, SWT.NONE);
		GridLayout readOutLayout = new GridLayout();
		readOutLayout.numColumns = 2;
		readOutLayout.makeColumnsEqualWidth = false;
		readOutLayout.marginHeight = 0;
		readOut.setLayout(readOutLayout);
		GridData readOutGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		readOut.setLayoutData(readOutGridData);
		readOut.setBackground(WHITE);

		// Salinity row
		salinityLabel = new Label(readOut, SWT.NONE);
		salinityLabel.setText(SALINITY_LABEL);
		salinityLabel.setBackground(WHITE);
		salinityLabel.setFont(largeFont);

		salinity = new Label(readOut, SWT.NONE);
		GridData salinityGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		salinity.setText("-99.999999"); // sample text used to size the field.
		Point size = salinity.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The width of the sample text plus 10 pixels becomes the column's minimum width, so the
		// salinity column stays wide enough for values up to that length even while it shows the
		// dash.
		salinityGridData.minimumWidth = size.x + 10;
		salinity.setLayoutData(salinityGridData);
		salinity.setText(DASH);
		salinity.setBackground(WHITE);
		salinity.setFont(largeFont);

		// Std row
		stdLabel = new Label(readOut, SWT.NONE);
		stdLabel.setText(STD_DEVIATION);
		stdLabel.setBackground(WHITE);
		stdLabel.setFont(largeFont);

		std = new Label(readOut, SWT.NONE);
		GridData stdGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		std.setLayoutData(stdGridData);
		std.setText(DASH);
		std.setBackground(WHITE);
		std.setFont(largeFont);

		// Temperature row
		temperatureLabel = new Label(readOut, SWT.NONE);
		temperatureLabel.setText(TEMP_LABEL);
		temperatureLabel.setBackground(WHITE);
		temperatureLabel.setFont(largeFont);

		temperature = new Label(readOut, SWT.NONE);
		GridData tempGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		temperature.setLayoutData(tempGridData);
		temperature.setText(DASH);
		temperature.setBackground(WHITE);
		temperature.setFont(largeFont);

		// cond ratio row
		ratioLabel = new Label(readOut, SWT.NONE);
		ratioLabel.setText(RATIO_LABEL);
		ratioLabel.setBackground(WHITE);
		ratioLabel.setFont(largeFont);

		ratio = new Label(readOut, SWT.NONE);
		GridData ratioGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		ratio.setLayoutData(ratioGridData);
		ratio.setText(DASH);
		ratio.setBackground(WHITE);
		ratio.setFont(largeFont);

		// Three-column file area: the save-file button with the file name spanning two columns,
		// then the comment label, comment field and save-comment button, then the manual store
		// button.
		fileComposite = new Composite(main, SWT.NONE);
		GridLayout fileCompLayout = new GridLayout();
		fileCompLayout.numColumns = 3;
		fileCompLayout.makeColumnsEqualWidth = false;
		fileCompLayout.marginHeight = 0;
		fileComposite.setLayout(fileCompLayout);
		GridData fileCompGridData = new GridData(SWT.FILL, SWT.LEFT, false, false);
		fileComposite.setLayoutData(fileCompGridData);
		fileComposite.setBackground(WHITE);

		// First row, Save file
		saveFileButton = new Button(fileComposite, SWT.PUSH);
		// The label follows the model's store state, so a page rebuilt during a running store
		// shows the stop label.
		if(salInstrument.isFileStoreStarted())
		{
			saveFileButton.setText(SAVE_FILE_STOP_LABEL);
		}
		else
		{
			saveFileButton.setText(SAVE_FILE_START_LABEL);
		}

		saveFileButton.addSelectionListener(saveFileListener);

		filePathText = new Text(fileComposite, SWT.BORDER);
		GridData filePathTextLayout = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		filePathText.setLayoutData(filePathTextLayout);
		// The path field is read-only and shows only the file name, taken either from an existing
		// model path or from the save dialog result.
		filePathText.setEditable(false);
		// If the file path has already been set then set the file name.
		if(salInstrument.getFilePath() != null)
		{
			File file = new File(salInstrument.getFilePath());
			filePathText.setText(file.getName());
		}

		// Second row, Comment:
		commentLabel = new Label(fileComposite, SWT.NONE);
		commentLabel.setText(COMMENT_LABEL);
		commentLabel.setBackground(WHITE);

		commentText = new Text(fileComposite, SWT.BORDER);
		GridData commentTextLayout = new GridData(SWT.FILL, SWT.FILL, false, false);
		commentTextLayout.widthHint = 150;
		commentText.setLayoutData(commentTextLayout);
		commentText.setEnabled(true);
		commentText.setEditable(true);

		// listen for when the comment changes
		commentText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent evt)
			{
				// The model receives the full comment on each change; the Save Now button below
				// asks the model to store it.
				salInstrument.setComment(commentText.getText());
			}

		});

		// The modify listener is already attached, so loading the stored comment writes the
		// displayed form back to the model, e.g. a stored "deep_cast" becomes "deep cast" in both
		// places.
		commentText.setText(salInstrument.getComment().replace("_", " "));
		// The same 1000-character limit is applied again whenever the save-file button starts or
		// stops a store.
		commentText.setTextLimit(1000);
		saveButton = new Button(fileComposite, SWT.PUSH);
		saveButton.setText(SAVE_NOW);
		saveButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent selectionEvent)
			{
				salInstrument.storeCommentNow();
			}
		});

		manualStoreButton = new Button(fileComposite, SWT.PUSH);
		manualStoreButton.setText(MANUAL_STORE_BUTTON_LABEL);
		manualStoreButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent selectionEvent)
			{
				salInstrument.storeSampleNow();
			}
		});

		// if there's no open file, then you can't add the comment to anything.
		if(salInstrument.getFilePath() == null)
		{
			saveButton.setEnabled(false);
			manualStoreButton.setEnabled(false);
		}
		else
		{
			saveButton.setEnabled(true);
			manualStoreButton.setEnabled(true);
		}

		try
		{
			// If reading the connection type fails, the error is logged, connectedViaNetwork keeps
			// its previous value and no pump section is built.
			connectedViaNetwork = instrument.isConnectedViaNetwork();
			if(connectedViaNetwork)
			{
				createEthernetPumpControlSection(main);
			}
		}
		catch (RBRInstrumentException e)
		{
			debugLogger.error(e.getMessage());
		}

		// Re-layout and reflow so the scrolled form resizes to fit the newly created widgets.
		main.layout(true);
		main.redraw();
		getManagedForm().getForm().reflow(true);
	}

	/**
	 * Builds a one-column section with a label and a 0–100 progress bar set to the current
	 * progress; updateUI moves the bar forward and disposes this section when progress reaches
	 * 100.
	 */
	private void createProgressSection()
	{
		progressComp = new Composite(main, SWT.NONE);
		GridLayout progressLayout = new GridLayout();
		progressLayout.makeColumnsEqualWidth = false;
		progressLayout.numColumns = 1;
		progressLayout.verticalSpacing = 5;
		progressComp.setLayout(progressLayout);
		GridData progressCompGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		progressComp.setLayoutData(progressCompGridData);
		progressComp.setBackground(WHITE);

		// First line: the initialization label
		initializeLabel = new Label(progressComp, SWT.NONE);
		initializeLabel.setBackground(WHITE);
		initializeLabel.setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_INITIALIZE_LABEL);

		// progress bar:
		initializeprogressbar = new ProgressBar(progressComp, SWT.SMOOTH);
		initializeprogressbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		initializeprogressbar.setMaximum(100);
		initializeprogressbar.setBackground(WHITE);
		initializeprogressbar.setSelection(salInstrument.getInitializationProgress());

		main.layout(true);
		main.redraw();
		getManagedForm().getForm().reflow(true);
	}

	/**
	 * Loads the per-instrument pump settings. JFace getInt returns 0 for a missing key, so 0
	 * counts as unset: the default is read and written back under the instrument key. Example: for
	 * a new instrument, "<serial>PUMP_FILL_TIME" is missing, so the default fill time is copied
	 * into it. A value of 0 that was actually stored is replaced the same way.
	 */
	private void getPumpDefaultsFromPreferences()
	{
		String instrument_id = instrument.getSerialID();

		sampleFillTime = store.getInt(instrument_id + "PUMP_FILL_TIME");
		// if the fill time hasn't been set, get it from the default and set it.
		if(sampleFillTime == 0)
		{
			sampleFillTime = store.getDefaultInt("PUMP_FILL_TIME");
			store.setValue(instrument_id + "PUMP_FILL_TIME", sampleFillTime);
		}

		isFillAndFlushLengthsTheSame = store.getBoolean(instrument_id + "PUMP_FLUSH_SAME_TIME_AS_FILL");

		sampleFlushTime = store.getInt(instrument_id + "PUMP_FLUSH_TIME");

		// if the flush time hasn't been set, get it from the default and set it.
		if(sampleFlushTime == 0)
		{
			// An unset flush time copies the fill time when the same-length flag is true, and
			// otherwise falls back to its own default.
			if(isFillAndFlushLengthsTheSame)
			{
				sampleFlushTime = sampleFillTime;
			}
			else
			{
				sampleFlushTime = store.getDefaultInt("PUMP_FLUSH_TIME");
			}

			store.setValue(instrument_id + "PUMP_FLUSH_TIME", sampleFlushTime);
		}

		cycles = store.getInt(instrument_id + "PUMP_AUTO_CYCLE_COUNT");
		if(cycles == 0)
		{
			cycles = store.getDefaultInt("PUMP_AUTO_CYCLE_COUNT");
			store.setValue(instrument_id + "PUMP_AUTO_CYCLE_COUNT", cycles);
		}

		// Boolean keys are not defaulted here; a missing key reads as false.
		isPumpSoftwareControlled = store.getBoolean(instrument_id + "PUMP_SOFTWARE_CONTROL");

		interval = store.getInt(instrument_id + "PUMP_CYCLE_INTERVAL");
		if(interval == 0)
		{
			interval = store.getDefaultInt("PUMP_CYCLE_INTERVAL");
			store.setValue(instrument_id + "PUMP_CYCLE_INTERVAL", interval);
		}

		isIntervalEnabled = store.getBoolean(instrument_id + "PUMP_CYCLE_INTERVAL_ENABLE");
	}

	/**
	 * Builds the pump area in a four-column grid: the software-control checkbox, the automatic
	 * cycle group, the timed fill/flush group, the manual group, a pump-state label and a
	 * disconnect button. Preferences are loaded first because several widgets are initialised from
	 * those fields.
	 */
	private void createEthernetPumpControlSection(Composite parent)
	{

		getPumpDefaultsFromPreferences();

		pumpGroup = new Composite(parent, SWT.NONE);
		pumpGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		GridLayout pumpGroupLayout = new GridLayout();
		pumpGroupLayout.numColumns = 4;
		pumpGroup.setLayout(pumpGroupLayout);
		pumpGroup.setBackground(WHITE);

		// Its selection mirrors the PUMP_SOFTWARE_CONTROL preference, which setStateOfPumpControls
		// re-reads and writes back into this checkbox.
		pumpControlSwitchToManualButton = new Button(pumpGroup, SWT.CHECK);
		pumpControlSwitchToManualButton.setText(SOFTWARE_CONTROL_CHECK_BOX);
		pumpControlSwitchToManualButton.setSelection(isPumpSoftwareControlled);
		pumpControlSwitchToManualButton.addSelectionListener(pumpSoftwareControlListener);
		pumpControlSwitchToManualButton.setBackground(WHITE);
		pumpControlSwitchToManualButton.setToolTipText(MANUAL_SOFTWARE_BUTTON_TOOLTIP);

		Group cycleGroup = new Group(pumpGroup, SWT.NONE);
		cycleGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));

		GridLayout cycleGroupLayout = new GridLayout();
		cycleGroupLayout.numColumns = 2;

		cycleGroup.setLayout(cycleGroupLayout);
		cycleGroup.setText(AUTOMATIC_PUMP_CONTROL_GROUP_LABEL);
		cycleGroup.setBackground(WHITE);

		intervalButton = new Button(cycleGroup, SWT.CHECK);
		intervalButton.setText("Interval");
		GridData intervalButtonLayout = new GridData(SWT.FILL, SWT.FILL, false, false);
		intervalButton.setLayoutData(intervalButtonLayout);
		intervalButton.setBackground(WHITE);
		intervalButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent selectionEvent)
			{
				// The interval flag is saved at once, and the interval picker is editable only
				// while the flag is ticked.
				store.setValue(instrument.getSerialID() + "PUMP_CYCLE_INTERVAL_ENABLE", intervalButton.getSelection());
				repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
			}

		});
		intervalButton.setSelection(isIntervalEnabled);
		intervalButton.setToolTipText(CYCLE_INTERVAL_BUTTON_TOOLTIP);

		// Ability to change the number of fill/flush cycles.
		numOfFillFlushCyclesSpinner = new Spinner(cycleGroup, SWT.BORDER);
		// The spinner cannot go below one cycle.
		numOfFillFlushCyclesSpinner.setMinimum(1);
		numOfFillFlushCyclesSpinner.setSelection(cycles);
		numOfFillFlushCyclesSpinner.setBackground(WHITE);
		numOfFillFlushCyclesSpinner.setToolTipText("Number of flush/fill cycles to perform in a row"); //$NON-NLS-1$
		numOfFillFlushCyclesSpinner.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// The count is kept in the field the cycle button passes to the model and is saved
				// under PUMP_AUTO_CYCLE_COUNT.
				cycles = numOfFillFlushCyclesSpinner.getSelection();
				store.setValue(instrument.getSerialID() + "PUMP_AUTO_CYCLE_COUNT", cycles);
			}
		});
		numOfFillFlushCyclesSpinner.setToolTipText(NUMBER_OF_CYCLES_SPINNER_TOOLTIP);

		// cycle time, and default format including seconds.
		repeatIntervalDateTime = new CDateTime(cycleGroup, 67108865);
		GridData intervalDateTimeLayout = new GridData(SWT.FILL, SWT.CENTER, true, true);
		repeatIntervalDateTime.setLayoutData(intervalDateTimeLayout);
		repeatIntervalDateTime.setPattern(simpletimeformat);
		repeatIntervalDateTime.setBackground(WHITE);
		// The stored interval is in seconds and the widget is given milliseconds, e.g. 90 s
		// becomes 90000 ms.
		repeatIntervalDateTime.setSelection(new Duration(interval * 1000));
		repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
		repeatIntervalDateTime.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Converts back to whole seconds by integer division, so 90500 ms is stored as 90.
				Long millis = repeatIntervalDateTime.getSelection().getMillis();
				Long secs = millis / 1000;
				store.setValue(instrument.getSerialID() + "PUMP_CYCLE_INTERVAL", secs.intValue());
			}

		});
		repeatIntervalDateTime.setToolTipText(INTERVAL_SELECTION_WIDGET_TOOLTIP);

		cycleButton = new Button(cycleGroup, SWT.PUSH);
		cycleButton.setText(CYCLE_BUTTON_START);
		GridData cycleButtonLayout = new GridData(SWT.FILL, SWT.FILL, false, false);
		cycleButton.setLayoutData(cycleButtonLayout);
		cycleButton.setBackground(WHITE);

		cycleButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent selectionEvent)
			{

				try
				{
					// The same button starts and stops. If any pump operation is running it is
					// stopped. Otherwise a cycle starts with the current fill and flush lengths,
					// the cycle count, the interval flag and the interval read from the widget in
					// milliseconds.
					if(salInstrument.isPumpRunning())
					{
						salInstrument.stopPump(false);
						setStateOfPumpControls(false);
						cycleButton.setText(CYCLE_BUTTON_START);
					}
					else
					{
						Long interval = repeatIntervalDateTime.getTimeInMillis();

						salInstrument.startPumpCycle(false, sampleFillTime, sampleFlushTime, cycles, intervalButton.getSelection(), interval);
						// Passing true forces the running layout immediately, before the
						// instrument reports the pump as running.
						setStateOfPumpControls(true);
						cycleButton.setText(CYCLE_BUTTON_STOP);
					}
				}
				catch (RBRInstrumentException exception)
				{
					// On an instrument error the exception is only logged, and the controls and
					// button label keep their previous state.
					debugLogger.error(exception.getMessage());
				}
			}

		});
		cycleButton.setToolTipText(CYCLE_START_STOP_TOOLTIP);

		Group fillFlushGroup = new Group(pumpGroup, SWT.NONE);
		fillFlushGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));

		GridLayout fillFlushGroupLayout = new GridLayout();
		fillFlushGroupLayout.numColumns = 2;
		fillFlushGroupLayout.makeColumnsEqualWidth = false;
		fillFlushGroup.setLayout(fillFlushGroupLayout);
		fillFlushGroup.setText(TIMED_GROUP_LABEL);
		fillFlushGroup.setBackground(WHITE);

		fillButton = new Button(fillFlushGroup, SWT.PUSH);
		fillButton.setText(FILL_BUTTON_LABEL);
		GridData fillButtonLayout = new GridData(SWT.FILL, SWT.FILL, false, false);
		fillButton.setLayoutData(fillButtonLayout);
		fillButton.setBackground(WHITE);

		fillButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent selectionEvent)
			{

				try
				{
					// Timed fill starts with sampleFillTime and the fill flag true (the flush
					// handler passes false and sampleFlushTime); if anything is running, it is
					// stopped instead.
					if(salInstrument.isPumpRunning())
					{
						salInstrument.stopPump(false);
						setStateOfPumpControls(false);
						fillButton.setText(FILL_BUTTON_LABEL);
					}
					else
					{
						salInstrument.startPump(false, true, sampleFillTime);
						setStateOfPumpControls(true);
						fillButton.setText(STOP_BUTTON_LABEL);
					}
				}
				catch (RBRInstrumentException exception)
				{
					debugLogger.error(exception.getMessage());
				}
			}
		});
		fillButton.setToolTipText(AUTO_FILL_BUTTON_TOOLTIP);

		// The text gets its value in updatePumpControlWidgets and its listeners only at the end of
		// this method.
		fillTimerLengthText = new Text(fillFlushGroup, SWT.BORDER);
		GridData fillTimerLengthTextLayout = new GridData();
		fillTimerLengthTextLayout.widthHint = 25;
		fillTimerLengthText.setLayoutData(fillTimerLengthTextLayout);
		fillTimerLengthText.setBackground(WHITE);
		fillTimerLengthText.setToolTipText(AUTO_FILL_TIME_SELECTION_TOOLTIP);

		flushButton = new Button(fillFlushGroup, SWT.PUSH);
		flushButton.setText(FLUSH_BUTTON_LABEL);
		GridData flushButtonLayout = new GridData(SWT.FILL, SWT.FILL, false, false);
		flushButton.setLayoutData(flushButtonLayout);
		flushButton.setBackground(WHITE);
		flushButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent selectionEvent)
			{

				try
				{
					if(salInstrument.isPumpRunning())
					{
						salInstrument.stopPump(false);
						setStateOfPumpControls(false);
						flushButton.setText(FLUSH_BUTTON_LABEL);
					}
					else
					{
						salInstrument.startPump(false, false, sampleFlushTime);
						setStateOfPumpControls(true);
						flushButton.setText(STOP_BUTTON_LABEL);
					}
				}
				catch (RBRInstrumentException exception)
				{
					debugLogger.error(exception.getMessage());
				}
			}

		});
		flushButton.setToolTipText(AUTO_FLUSH_BUTTON_TOOLTIP);

		flushTimerLengthText = new Text(fillFlushGroup, SWT.BORDER);
		GridData flushTimerLengthTextLayout = new GridData();
		flushTimerLengthTextLayout.widthHint = 25;
		flushTimerLengthText.setLayoutData(flushTimerLengthTextLayout);
		flushTimerLengthText.setBackground(WHITE);
		flushTimerLengthText.setToolTipText(AUTO_FLUSH_TIME_SELECTION_TOOLTIP);

		Group manualGroup = new Group(pumpGroup, SWT.NONE);
		manualGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));

		GridLayout manualGroupLayout = new GridLayout();
		manualGroupLayout.numColumns = 1;
		manualGroup.setLayout(manualGroupLayout);
		manualGroup.setText(MANUAL_GROUP_LABEL);
		manualGroup.setBackground(WHITE);

		manualFillButton = new Button(manualGroup, SWT.PUSH);
		manualFillButton.setText(FILL_BUTTON_LABEL);
		GridData manualButtonLayout = new GridData(SWT.FILL, SWT.FILL, false, false);
		manualFillButton.setLayoutData(manualButtonLayout);
		manualFillButton.setBackground(WHITE);
		manualFillButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent selectionEvent)
			{

				try
				{
					// Manual fill runs until stopped; while it runs, the manual flush button is
					// disabled, and stopping re-enables it.
					if(salInstrument.isPumpRunning())
					{
						salInstrument.stopPump(false);
						setStateOfPumpControls(false);
						manualFlushButton.setEnabled(true);
						manualFillButton.setText(FILL_BUTTON_LABEL);
					}
					else
					{
						salInstrument.startFillingChamber(false);
						setStateOfPumpControls(true);
						manualFlushButton.setEnabled(false);
						manualFillButton.setText(STOP_BUTTON_LABEL);
					}
				}
				catch (RBRInstrumentException e)
				{
					debugLogger.error(e.getMessage());
				}

			}

		});
		manualFillButton.setToolTipText(MANUAL_FILL_BUTTON_TOOLTIP);

		manualFlushButton = new Button(manualGroup, SWT.PUSH);
		manualFlushButton.setText(FLUSH_BUTTON_LABEL);
		GridData manualFlushButtonLayout = new GridData(SWT.FILL, SWT.FILL, false, false);
		manualFlushButton.setLayoutData(manualFlushButtonLayout);
		manualFlushButton.setBackground(WHITE);
		manualFlushButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent selectionEvent)
			{
				try
				{
					// Mirror of manual fill: starting disables the manual fill button and stopping
					// re-enables it.
					if(salInstrument.isPumpRunning())
					{
						salInstrument.stopPump(false);
						setStateOfPumpControls(false);
						manualFillButton.setEnabled(true);
						manualFlushButton.setText(FLUSH_BUTTON_LABEL);
					}
					else
					{
						salInstrument.startFlushingChamber(false);
						setStateOfPumpControls(true);
						manualFillButton.setEnabled(false);
						manualFlushButton.setText(STOP_BUTTON_LABEL);
					}
				}
				catch (RBRInstrumentException e)
				{
					debugLogger.error(e.getMessage());
				}
			}

		});
		manualFlushButton.setToolTipText(MANUAL_FLUSH_BUTTON_TOOLTIP);

		pumpStateLabel = new Label(pumpGroup, SWT.NONE);
		GridData pumpStateData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3);
		pumpStateData.widthHint = 50;

		pumpStateLabel.setLayoutData(pumpStateData);
		pumpStateLabel.setBackground(WHITE);

		Button manualDisconnectButton = new Button(pumpGroup, SWT.PUSH);
		manualDisconnectButton.setText(MANUAL_DISCONNECT);
		manualDisconnectButton.setToolTipText(MANUAL_DISCONNECT_TOOLTIP);
		manualDisconnectButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent selectionEvent)
			{
				debugLogger.info("Manual disconnect button pressed.");

				try
				{
					// A disconnect error is logged at info level and otherwise ignored.
					instrument.manualDisconnect();
				}
				catch (RBRInstrumentException exception)
				{
					debugLogger.info(exception.getMessage());
				}

			}

		});

		// set both the button label and the enabled/disabled state
		updatePumpControlWidgets();
		// The initial pass with false lets setStateOfPumpControls choose enabled states from the
		// software-control preference and the pump state the model reports.
		setStateOfPumpControls(false);

		// Add the listeners to the text widgets that change the fill/flush length
		flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
		flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
		fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
		fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
	}

	/**
	 * Copies the in-memory fill and flush lengths into the text fields; it is called only while
	 * the text listeners are not attached.
	 */
	private void updatePumpControlWidgets()
	{
		fillTimerLengthText.setText(sampleFillTime.toString());
		flushTimerLengthText.setText(sampleFlushTime.toString());
	}

	@Override
	protected void populate()
	{
		if(flushTimerLengthText == null || fillTimerLengthText == null)
		{
			// the page hasn't been created yet.
			return;
		}

		// Note, we must detach the listener while the value is being updated
		flushTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
		flushTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);
		fillTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
		fillTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);

		// grab the defaults from the preferences
		getPumpDefaultsFromPreferences();

		updatePumpControlWidgets();

		// reattach the listeners
		flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
		flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
		fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
		fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
	}

	@Override
	protected void update()
	{

		// Run the UI update on the display thread
		if((display == null) || (display.isDisposed()))
		{
			return;
		}
		display.asyncExec(new Runnable()
		{
			public void run()
			{
				updateUI();
			}
		});
	}

	/**
	 * Runs on the display thread. It swaps between the progress and readout sections as progress
	 * crosses 100, advances the bar, syncs the save-file label and, for network instruments, the
	 * pump controls. An SWTException, for instance from a widget disposed mid-pass, ends the pass
	 * silently.
	 */
	protected void updateUI()
	{
		// all of updateUI is wrapped in a try/catch SWTException rather than protecting each access in its own try/catch.
		try
		{
			if(!isActive() || main.isDisposed())
			{
				return;
			}

			progress = salInstrument.getInitializationProgress();

			// check if the initialization is complete, if it is then
			// create the readout section, otherwise just update the progress bar.
			// If there's no progress section, then create it
			if(progress >= 100)
			{
				// Only the first pass after progress reaches 100 finds a live progress section, so
				// the readout is built once.
				if(progressComp != null && !progressComp.isDisposed())
				{
					// dispose of the progress section
					progressComp.dispose();
					createReadOutSection();
				}

			}
			else
			{
				// If progress drops below 100 while the readout is shown, the readout, file and
				// pump sections are disposed and the progress section is rebuilt.
				if(progressComp == null || progressComp.isDisposed())
				{
					// the progresscomp hasn't been created yet.
					// dispose of the old page:
					readOut.dispose();
					fileComposite.dispose();
					if(pumpGroup != null)
					{
						pumpGroup.dispose();
					}
					// and create the new progress section:
					createProgressSection();
				}

				if(progress < 100)
				{
					initializeprogressbar.setSelection(progress);
				}

			}

			// ----------------------------check if a sample file store is running
			if(salInstrument.isFileStoreStarted())
			{
				// Re-synced every pass so the label matches the model's current store state.
				if(saveFileButton != null && !saveFileButton.isDisposed())
				{
					saveFileButton.setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SAVE_FILE_STOP_LABEL);
				}
			}
			else
			{
				if(saveFileButton != null && !saveFileButton.isDisposed())
				{
					saveFileButton.setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SAVE_FILE_START_LABEL);
				}
			}

			// ----------------------------check if it's an network attached instrument
			if(connectedViaNetwork)
			{
				// A change in the stored software-control setting since the last pass refreshes
				// the controls.
				Boolean softwarePumpControl = store.getBoolean(instrument.getSerialID() + "PUMP_SOFTWARE_CONTROL");

				// Check if the stored pump control setting has differed from the instrument panel.
				if(isPumpSoftwareControlled != softwarePumpControl)
				{
					isPumpSoftwareControlled = softwarePumpControl;
					setStateOfPumpControls(false);
				}

				// Trace: when the pump is idle and the flag is false, the controls are refreshed
				// and the flag is set; later idle passes do nothing; the first running pass finds
				// the flag set, refreshes and clears it. Controls are also refreshed on every
				// running pass while calibration controls the pumps.
				if(salInstrument.isPumpRunning() == false)
				{
					if(!lastSateWasRunning)
					{
						setStateOfPumpControls(false);
						lastSateWasRunning = true;
					}
					if(pumpStateLabel != null && !pumpStateLabel.isDisposed())
					{
						pumpStateLabel.setText("");
					}

				}
				else
				{
					// Shows the model's description of the current pump operation.
					pumpStateLabel.setText(salInstrument.getPumpStateString());
					pumpStateLabel.redraw();

					if(salInstrument.isCalibrationControllingPumps() || lastSateWasRunning)
					{
						setStateOfPumpControls(false);
					}
					lastSateWasRunning = false;

				}
			}
		}
		catch (SWTException swtEx)
		{
			// widgets were disposed while updating; nothing to do.
		}
	}

	/**
	 * Empty, so property-change events delivered to this page have no effect.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
	}

	@Override
	public final void dispose()
	{
		// Clearing runthreads makes the update thread leave its loop after its current one-second
		// sleep; AMBER is the only colour this page allocated.
		super.dispose();
		runthreads = false;
		AMBER.dispose();
	}

	/*
	 * Enables or disables the pump control widgets depending on whether the pump is software controlled, whether the calibration is
	 * controlling the pumps, and which pump operation is currently running.
	 */
	private void setStateOfPumpControls(Boolean pumpIsRunning)
	{
		// Check if the stored pump control setting has differed from the instrument panel.
		isPumpSoftwareControlled = store.getBoolean(instrument.getSerialID() + "PUMP_SOFTWARE_CONTROL");
		pumpControlSwitchToManualButton.setSelection(isPumpSoftwareControlled);

		// Three outcomes: without software control, or while calibration drives the pumps, every
		// pump widget is disabled; while an operation runs, only its stop button stays enabled;
		// otherwise every control is enabled with start labels.
		if(!isPumpSoftwareControlled || salInstrument.isCalibrationControllingPumps())
		{
			// disable these controls if the pump isn't software controlled or the calibration controls the pumps.
			fillTimerLengthText.setEnabled(false);
			flushTimerLengthText.setEnabled(false);
			fillButton.setEnabled(false);
			flushButton.setEnabled(false);
			cycleButton.setEnabled(false);
			numOfFillFlushCyclesSpinner.setEnabled(false);
			intervalButton.setEnabled(false);
			repeatIntervalDateTime.setEnabled(false);
			manualFlushButton.setEnabled(false);
			manualFillButton.setEnabled(false);
		}
		else if(pumpIsRunning || salInstrument.isPumpRunning())
		{
			// disable the pump controls fill/flush lengths, the num cycles, and set change the button labels..
			fillTimerLengthText.setEnabled(false);
			flushTimerLengthText.setEnabled(false);
			numOfFillFlushCyclesSpinner.setEnabled(false);
			intervalButton.setEnabled(false);
			repeatIntervalDateTime.setEnabled(false);

			// The model's flags are checked in the order manual fill, manual flush, timed fill,
			// timed flush; when none is set, the final branch treats the operation as a cycle.
			if(salInstrument.isManualFillRunning())
			{ // manual fill is running
				manualFlushButton.setEnabled(false);

				manualFillButton.setEnabled(true);
				manualFillButton.setText(STOP_BUTTON_LABEL);

				flushButton.setEnabled(false);
				fillButton.setEnabled(false);

				cycleButton.setEnabled(false);

			}
			else if(salInstrument.isManualFlushRunning())
			{ // manual flush is running
				manualFillButton.setEnabled(false);

				manualFlushButton.setEnabled(true);
				manualFlushButton.setText(STOP_BUTTON_LABEL);

				flushButton.setEnabled(false);
				fillButton.setEnabled(false);

				cycleButton.setEnabled(false);
			}
			else if(salInstrument.isTimedFillRunning())
			{ // timed fill is running
				manualFillButton.setEnabled(false);
				manualFlushButton.setEnabled(false);
				cycleButton.setEnabled(false);

				fillButton.setEnabled(true);
				fillButton.setText(STOP_BUTTON_LABEL);
				flushButton.setEnabled(false);

			}
			else if(salInstrument.isTimedFlushRunning())
			{ // timed flush is running
				manualFillButton.setEnabled(false);
				manualFlushButton.setEnabled(false);

				cycleButton.setEnabled(false);
				fillButton.setEnabled(false);

				flushButton.setEnabled(true);
				flushButton.setText(STOP_BUTTON_LABEL);

			}
			else
			{ // a cycle is running.
				manualFillButton.setEnabled(false);
				manualFlushButton.setEnabled(false);

				flushButton.setEnabled(false);
				fillButton.setEnabled(false);

				cycleButton.setEnabled(true);
				cycleButton.setText(CYCLE_BUTTON_STOP);
			}
		}
		else
		{
			// nothing is running, set up all the buttons for starting
			// the different cycles.
			fillTimerLengthText.setEnabled(true);
			flushTimerLengthText.setEnabled(true);

			fillButton.setEnabled(true);
			flushButton.setEnabled(true);
			cycleButton.setEnabled(true);

			numOfFillFlushCyclesSpinner.setEnabled(true);
			intervalButton.setEnabled(true);
			// The interval picker follows the interval checkbox rather than being enabled
			// outright.
			repeatIntervalDateTime.setEnabled(intervalButton.getSelection());

			manualFlushButton.setEnabled(true);
			manualFillButton.setEnabled(true);

			cycleButton.setText(CYCLE_BUTTON_START);
			fillButton.setText(FILL_BUTTON_LABEL);
			flushButton.setText(FLUSH_BUTTON_LABEL);

			manualFillButton.setText(FILL_BUTTON_LABEL);
			manualFlushButton.setText(FLUSH_BUTTON_LABEL);
		}
	}

	/**
	 * Shared by both timer fields: verifyText lets through only digit, backspace and delete
	 * keystrokes, and modifyText parses the resulting text into the matching length and saves it
	 * under the instrument's preference key.
	 */
	protected class MS310FillFlushTextListener implements ModifyListener, VerifyListener
	{
		Text textwidget;

		/**
		 * Monitor the fill and flush text boxes, when they change, update the length sent to the pump.
		 */
		@Override
		public void modifyText(ModifyEvent event)
		{
			Integer time;

			// The event source picks which length is updated; any widget other than the fill field
			// is treated as the flush field.
			Boolean isFillWidget = ((Text) event.widget).equals(fillTimerLengthText);
			if(isFillWidget)
			{
				String fillTime = fillTimerLengthText.getText();
				// An empty field, e.g. after deleting every digit, keeps the previous length and
				// leaves the preference unchanged.
				if(fillTime == null || fillTime.length() == 0)
					return;

				// Since only digits get through, parsing gives the typed number, e.g. "45" gives
				// 45.
				time = Integer.parseInt(fillTime);
				sampleFillTime = time;

				// Set the default:
				store.setValue(instrument.getSerialID() + "PUMP_FILL_TIME", sampleFillTime);
			}
			else
			{
				String flushTime = flushTimerLengthText.getText();
				if(flushTime == null || flushTime.length() == 0)
					return;

				time = Integer.parseInt(flushTime);
				sampleFlushTime = time;

				// Set the default:
				store.setValue(instrument.getSerialID() + "PUMP_FLUSH_TIME", sampleFlushTime);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.VerifyListener#verifyText(org.eclipse.swt.events.VerifyEvent)
		 */
		@Override
		public void verifyText(VerifyEvent event)
		{
			// get rid of the listener:
			((Text) event.widget).removeModifyListener(this);

			// default is not to do it
			event.doit = false;

			// Parse the event:
			char newChar = event.character;
			((Text) event.widget).getText();
			// Each check can only allow the change: digits, backspace (0x08, the same character as
			// SWT.BS) and delete pass, while anything else, including '.', stays rejected. The
			// modify listener is removed at the start of this method and added back at the end.
			if(Character.isDigit(newChar))
			{
				event.doit = true;
			}
			if(newChar == 0x08)
			{
				event.doit = true;
			}
			if(newChar == SWT.BS || newChar == SWT.DEL)
			{
				event.doit = true;
			}

			if(newChar == '.')
			{
				event.doit = false;
			}

			// Add the listener back to the widget.
			((Text) event.widget).addModifyListener(this);
		}
	}

	private class HeapMonitorThread extends Thread
	{
		@Override
		public void run()
		{
			while(runthreads)
			{
				long heapsize = Runtime.getRuntime().totalMemory();
				long heapmaxsize = Runtime.getRuntime().maxMemory();
				long heapfreesize = Runtime.getRuntime().freeMemory();
				long heapused = heapsize - heapfreesize;
				debugLogger.warn("############################");
				debugLogger.warn("heapUsed:     " + heapused);
				debugLogger.warn("heapSize:     " + heapsize);
				debugLogger.warn("heapFreeSize: " + heapfreesize);
				debugLogger.warn("heapMaxSize:  " + heapmaxsize);
				debugLogger.warn("############################");

				try
				{
					Process p = Runtime.getRuntime().exec("netstat -n");
					BufferedInputStream er = (BufferedInputStream) p.getInputStream();
					StringBuffer buf = new StringBuffer();

					while(er.available() > 0)
					{
						buf.append((char) er.read());
					}
					debugLogger.warn(buf.toString());
				}
				catch (Exception e)
				{
					// failures of the netstat output are ignored.
				}
				try
				{
					Thread.sleep(1000 * 60 * 5);
				}
				catch (InterruptedException e)
				{
					debugLogger.error("Interrupted HeapMonitorThread");
				}
			}
		}
	}

	/**************************************************************************************
	 * Inner class which handles the updating of the readout values.
	 **************************************************************************************/
	class InformationUpdateThread extends Thread
	{
		Double salinityValue = null;
		Integer timeAverage = null;
		Double standardDeviation = null;
		Double temperatureValue = null;
		Double ratioValue = null;

		public InformationUpdateThread()
		{

		}

		@Override
		public void run()
		{
			// Stops once dispose clears runthreads or the display is disposed.
			while(runthreads && !display.isDisposed())
			{
				// Model reads happen on this background thread; only the widget updates are posted
				// to the display.
				salinityValue = salInstrument.getSalinityValue();
				timeAverage = salInstrument.getAveragingTime();
				standardDeviation = salInstrument.getStandardDeviationOfSalinity();
				temperatureValue = salInstrument.getTemperatureValue();
				ratioValue = salInstrument.computeCondRatio();

				display.asyncExec(new Runnable()
				{
					public void run()
					{
						// The tick is skipped while the readout does not exist (progress section
						// shown) or has been disposed.
						if(main == null || main.isDisposed() || salinity == null || readOut == null || readOut.isDisposed())
						{
							return;
						}
						// Update the salinity information:
						if(salinityValue != null)
						{
							// Four decimals, e.g. 34.99876 is shown as 34.9988; a null salinity
							// shows the dash placeholder.
							salinity.setText(String.format(Locale.ENGLISH, VALUEFORMAT4, salinityValue));
						}
						else
						{
							salinity.setText(DASH);
						}

						// Check if the standard deviation we've been looking at is less than a threshold.
						// if it is, then we've got valid data.
						if(standardDeviation != null && !standardDeviation.isNaN())
						{
							// Colour rule: red at or above the MS310_VALID_DATA_THRESHOLD
							// preference; below it, amber while getNStat divided by 6 is below the
							// averaging time, otherwise green. With an averaging time of 10, a
							// count of 30 gives 5 and shows amber, while 60 gives 10 and shows
							// green.
							if(Math.abs(standardDeviation) < store.getDouble("MS310_VALID_DATA_THRESHOLD"))
							{

								// Set the colour for the std text depending on if there are enough readings in the average.
								if((instrument.getNStat() / 6) < salInstrument.getAveragingTime())
								{
									std.setForeground(AMBER);
								}
								else
								{
									std.setForeground(GREEN);
								}
							}
							else
							{
								std.setForeground(RED);
							}
							std.setText(String.format(Locale.ENGLISH, VALUEFORMAT5, standardDeviation));
						}
						else
						{
							// standardDeviation is null or NaN.
							std.setText(DASH);
						}

						// Temperature and ratio show the dash for both null and NaN.
						if(temperatureValue != null && !temperatureValue.isNaN())
						{
							temperature.setText(String.format(Locale.ENGLISH, VALUEFORMAT4, temperatureValue));
						}
						else
						{
							temperature.setText(DASH);
						}

						if(ratioValue != null && !ratioValue.isNaN())
						{
							ratio.setText(String.format(Locale.ENGLISH, VALUEFORMAT5, ratioValue));
						}
						else
						{
							ratio.setText(DASH);
						}
					}
				});

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					debugLogger.error("Interrupted InformationUpdateThread");
				}
			}
		}
	}

	/*****************************************************
	 * Listens for changes on the "Save File" button.
	 *****************************************************/
	private class SaveFileListener extends SelectionAdapter
	{
		/**
		 * Toggles sample storing. While a store is running, a click stops it, clears the file name
		 * and disables the comment and manual-store buttons. Otherwise it opens a save dialog with
		 * a name suggested from the serial ID and the last used directory; a cancelled dialog
		 * returns null and nothing changes.
		 */
		public void widgetSelected(SelectionEvent selectionEvent)
		{

			// If we are already saving, then stop
			// the sample store and reset the fields.
			if(salInstrument.isFileStoreStarted())
			{
				salInstrument.stopSampleStore();

				// reset the fields:
				filePathText.setText("");
				saveFileButton.setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SAVE_FILE_START_LABEL);

				saveButton.setEnabled(false);
				manualStoreButton.setEnabled(false);
				commentText.setTextLimit(1000);
			}
			else
			{
				String suggestedFilename = MiscUtils.getSuggestedFilename(instrument.getSerialID());
				String previousDir = store.getString("LAST_DIR_USED_KEY");
				String file = FileUtilities.saveWithDialog(display, RBRFileTypeID.SAL, suggestedFilename, previousDir);

				if(file != null)
				{
					// set the text:
					File path = new File(file);
					// The file name is shown and repainted before the model starts the store.
					filePathText.setText(path.getName());
					filePathText.update();
					fileComposite.update();
					salInstrument.startSampleStore(file);

					saveFileButton.setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SAVE_FILE_STOP_LABEL);

					saveButton.setEnabled(true);
					manualStoreButton.setEnabled(true);

					commentText.setTextLimit(1000);
				}
			}
		}
	}

	/**
	 * Handles the software-control checkbox. The preference is saved before setStateOfPumpControls
	 * runs, because that method reloads the checkbox from the preference and would otherwise undo
	 * the click. Afterwards any running pump operation is stopped and the instrument is told to
	 * switch control mode; failures there are only logged, leaving the preference and widgets
	 * already switched.
	 */
	public class PumpSoftwareControlListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent selectionEvent)
		{
			// grab the value
			isPumpSoftwareControlled = pumpControlSwitchToManualButton.getSelection();

			// and store it:
			store.setValue(instrument.getSerialID() + "PUMP_SOFTWARE_CONTROL", isPumpSoftwareControlled);

			// update the state of the pump controls:
			setStateOfPumpControls(false);
			// then have the instrument enable/disable software control:
			try
			{
				salInstrument.stopPump(false);
				salInstrument.enableSoftwarePumpControl(isPumpSoftwareControlled);
			}
			catch (RBRInstrumentException e)
			{
				debugLogger.error(e.getMessage());
			}
		}
	}

	public class FlushSameLengthAsFillButtonListener extends SelectionAdapter
	{

		@Override
		public void widgetSelected(SelectionEvent selectionEvent)
		{
			// Detach the modify and verify listeners from the text while updating it,
			// then reattach them.
			flushTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
			flushTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);

			flushTimerLengthText.setEnabled(!flushSameLengthAsFillButton.getSelection());
			flushTimeLabel.setEnabled(!flushSameLengthAsFillButton.getSelection());

			isFillAndFlushLengthsTheSame = flushSameLengthAsFillButton.getSelection();

			// Set the default:
			store.setValue(instrument.getSerialID() + "PUMP_FLUSH_SAME_TIME_AS_FILL", (boolean) isFillAndFlushLengthsTheSame);

			if(isFillAndFlushLengthsTheSame == true)
			{
				// Set the default flush time to be the same as fill.
				flushTimerLengthText.setText(fillTimerLengthText.getText());
				sampleFlushTime = Integer.parseInt(flushTimerLengthText.getText());
				store.setValue(instrument.getSerialID() + "PUMP_FLUSH_TIME", sampleFlushTime);
			}

			flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
			flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
		}
	}
}

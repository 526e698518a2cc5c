/*
 * Builds an Eclipse form page where the user stages and accepts new calibration values on the
 * salInstrument model and, when the instrument is reached over the network, drives its fill and
 * flush pump. createFormContent builds the temperature coefficient boxes, the standardisation grid
 * and, optionally, the pump section. populate copies model values into the boxes, and the text and
 * capture listeners stage edits and fresh readings back into the model, enabling Accept while the
 * model reports isDirty. AcceptConfigurationListener commits what is staged. Pump settings persist
 * in the preference store under keys prefixed by the instrument serial ID, and
 * setStateOfPumpControls rereads that store to decide which pump controls are enabled.
 */
package com.jalrivio.ruskin.ui.editors.pages.microsalinometer;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.editors.CalibrationUtil;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.Duration;

public class MS310CalibrationPage extends RBRInstrumentFormPage implements IPropertyChangeListener {

    private Logger debugLogger = Log4JLogger.getClientLogger();
    /**
     * Preference store for the pump settings. Each key is the instrument serial ID followed by a
     * fixed suffix such as PUMP_FILL_TIME, so each instrument keeps its own values. The bare
     * suffix holds the store default that getPumpDefaultsFromPreferences falls back to.
     */
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    /**
     * CDateTime pattern for the repeat-interval picker, which is set from the stored interval as a
     * Duration.
     */
    static final String simpletimeformat = "hh:mm:ss";
    /**
     * Seven-decimal format, always used with Locale.ENGLISH for voltages, alpha and drift values.
     * The boxes therefore hold a dot separator and parse back with Double.parseDouble; for
     * example, 1.23456789 is shown as 1.2345679.
     */
    private String valueFormat = "%.7f";
    /**
     * Width hint for the bottle, K value and standardisation boxes. The constructor raises it to
     * 80 on macOS, and it is read as each box is built, so it must be settled before
     * createFormContent runs.
     */
    private Integer TEXT_BOX_WIDTH_HINT = 60;
    private final String MANUAL_STORE_BUTTON_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_MANUAL_STORE_BUTTON_LABEL;
    private final String SAMPLE_PUMP_CONTROL_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SAMPLE_PUMP_CONTROL_LABEL;
    private final String PUMP_CONTROL_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_PUMP_CONTROL_LABEL;
    private final String SOFTWARE_CONTROL_CHECK_BOX = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SOFTWARE_CONTROL_CHECK_BOX;
    private final String AUTOMATIC_PUMP_CONTROL_GROUP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_AUTOMATIC_PUMP_CONTROL_GROUP_LABEL;
    private final String CYCLE_BUTTON_START = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_CYCLE_BUTTON_START;
    private final String CYCLE_BUTTON_STOP = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_CYCLE_BUTTON_STOP;
    private final String TIMED_GROUP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_TIMED_GROUP_LABEL;
    private final String FILL_BUTTON_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_FILL_BUTTON_LABEL;
    private final String FLUSH_BUTTON_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_FLUSH_BUTTON_LABEL;
    private final String STOP_BUTTON_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_STOP_BUTTON_LABEL;
    private final String MANUAL_GROUP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_MANUAL_GROUP_LABEL;
    private final String SAMPLE_CELL_BUTTON = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_SAMPLE_CELL_BUTTON;
    private final String STANDARD_CELL_BUTTON = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_STANDARD_CELL_BUTTON;
    private final String CELL_GROUP_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_CELL_GROUP_LABEL;
    private final String INTERVAL_LABEL = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_INTERVAL_LABEL;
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
    private final String TEMPERATURE_CALIBRATION_TITLE = com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_TEMPERATURE_CALIBRATION_TITLE;
    private Composite pumpGroup;
    /**
     * Set in createFormContent. While it is false the pump widgets are never created and stay
     * null, so populate and updateUI touch them only when it is true.
     */
    private Boolean connectedViaNetwork = false;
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
    Text fillTimerLengthText;
    Text flushTimerLengthText;
    Button intervalButton;
    CDateTime repeatIntervalDateTime;
    Label flushTimeLabel;
    Label fillFlushCyclesLabel;
    Label fillTimeLabel;
    /**
     * Pump timings for the sample and standard cells. getPumpDefaultsFromPreferences loads them
     * and MS310FillFlushTextListener updates them; the timer boxes show whichever pair belongs to
     * the selected cell radio button.
     */
    private Integer sampleFlushTime;
    private Integer sampleFillTime;
    private Integer standardFlushTime;
    private Integer standardFillTime;
    /**
     * Number of automatic fill/flush cycles and the repeat interval in seconds, both mirrored in
     * the preference store under the serial-prefixed keys.
     */
    private Integer cycles;
    private Integer interval;
    private Boolean isIntervalEnabled = false;
    /**
     * Cached copy of the PUMP_SOFTWARE_CONTROL preference. setStateOfPumpControls overwrites it
     * from the store on every call, so the store value is the one that decides.
     */
    private Boolean isPumpSoftwareControlled = false;
    private Boolean isFillAndFlushLengthsTheSame = true;
    /**
     * updateUI sets this true after refreshing the controls for an idle pump, and false on every
     * tick while the pump runs. That way the idle refresh happens once per transition rather than
     * on every tick.
     */
    private Boolean lastSateWasRunning = false;
    /**
     * Listener instances are created once and shared because the remove calls in populate, the
     * capture listener and the radio handlers only detach a listener when given the very instance
     * that was added.
     */
    MS310FillFlushTextListener ms310FillFlushTextListener = new MS310FillFlushTextListener();
    PumpSoftwareControlListener pumpSoftwareControlListener = new PumpSoftwareControlListener();
    Spinner numOfFillFlushCyclesSpinner;
    /**
     * Taken from Display.getCurrent when the class is initialised, so the class must first load on
     * a thread that has a current Display. Elsewhere getCurrent returns null and class
     * initialisation fails.
     */
    private static Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
    public static String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;
    private Composite parent;
    private Composite standardisation;
    private Label salinity;
    private Spinner numSamplesToAverage;
    private Label std;
    private Label temperature;
    private Label ratio;
    private Text bottle;
    private Text kvalue;
    private Text slopeDriftConstant;
    /**
     * Created only when the model reports isMS315 and otherwise left null. Every use is either
     * guarded by isMS315 or goes through parsesAsNumbers, which skips null boxes.
     */
    private Text zeroDriftConstant;
    private Text currentstandard0;
    private Text newstandard0;
    private Text currentsample0;
    private Text newsample0;
    private Text currentstandard1;
    private Text newstandard1;
    private Text currentsample1;
    private Text newsample1;
    private Text currentAlpha;
    /**
     * newAlpha is never made editable. It is only refilled from the model's getNewAlpha after
     * staged changes and captures.
     */
    private Text newAlpha;
    private Text tempAtCalibration;
    /**
     * One box per coefficient of the temperature calibration. The array is sized in
     * createTemperatureCalibrationSection and TextChangeListener rereads all of it on every edit.
     */
    private Text temperatureTextBox[];
    private Button standard0button;
    private Button sample0button;
    private Button standardSample1button;
    private Button acceptButton;
    /**
     * Replaced in createFormContent from the os.name property. It decides whether labels and radio
     * buttons get a white background or the platform default (null).
     */
    private Boolean isWindows = true;
    private ClientMSModel salInstrument;
    AcceptConfigurationListener acceptConfigurationListener = new AcceptConfigurationListener();
    TextChangeListener textChangeListener = new TextChangeListener();
    BottleChangeListener bottleChangeListener = new BottleChangeListener();
    CaptureListener captureListener = new CaptureListener();

    /**
     * Takes the salinometer model from the logger model before any widget exists. When
     * Platform.getOS contains "mac" the box width hint becomes 80 instead of 60; this only takes
     * effect because every box reads the hint when it is created later.
     */
    public MS310CalibrationPage(FormEditor editor, String id, String title, ClientLoggerModel model) {
        super(editor, id, title, model);
        salInstrument = model.getMicroSalinometer();
        String operatingSystem = Platform.getOS();
        if (operatingSystem.toLowerCase().contains("mac")) {
            TEXT_BOX_WIDTH_HINT = 80;
        }
    }

    /**
     * Lays out the page body as one filling cell holding parent, a two-column grid. The
     * temperature group spans both columns on the first row, the standby column and the
     * standardisation grid sit side by side below it, and the pump section, if built, spans both
     * columns at the bottom.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        final ScrolledForm form = managedForm.getForm();
        FormToolkit toolkit = managedForm.getToolkit();
        // ---The following layout data lets the section fill the screen
        // vertically---
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(
                new GridData(GridData.FILL_BOTH));
        parent = toolkit.createComposite(form.getBody());
        GridLayout templayout = new GridLayout();
        templayout.makeColumnsEqualWidth = false;
        templayout.numColumns = 2;
        templayout.verticalSpacing = 5;
        templayout.marginHeight = 0;
        parent.setLayout(templayout);
        // isWindows must be known before the sections are built, since each label and radio button
        // picks its background from it.
        String windowsCheck = System.getProperty("os.name");
        isWindows = windowsCheck.contains("Windows");
        // Built first so that the temperature group takes the whole top row of the two-column
        // grid.
        createTemperatureCalibrationSection();
        createStandardisationSection();
        // A failed network query is only logged. connectedViaNetwork then stays false and no pump
        // section is built.
        try {
            connectedViaNetwork = instrument.isConnectedViaNetwork();
        } catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
        }
        if (connectedViaNetwork) {
            createEthernetPumpControlSection(parent);
        }
    }

    /**
     * Builds the standby column, holding the seawater group with bottle number and K value and the
     * temperature drift group, plus the four-column standardisation grid with its current and new
     * values, capture buttons and Accept. Numeric boxes share textChangeListener, the bottle box
     * uses bottleChangeListener, and all capture buttons share captureListener, which tells them
     * apart by event.widget.
     */
    private void createStandardisationSection() {
        Composite standby = new Composite(parent, SWT.NONE);
        GridLayout templayout = new GridLayout();
        templayout.numColumns = 1;
        templayout.makeColumnsEqualWidth = false;
        templayout.verticalSpacing = 10;
        standby.setLayout(templayout);
        standby.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false, 1, 2));
        standby.setBackground(WHITE);

        // The seawater group asks for four columns of span although its parent grid has one
        // column; its own two-column layout pairs each label with its box.
        Group bottleGroup = new Group(standby, SWT.NONE);
        GridLayout bottlelayout = new GridLayout();
        bottlelayout.numColumns = 2;
        bottlelayout.makeColumnsEqualWidth = false;
        bottleGroup.setLayout(bottlelayout);
        bottleGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false, 4, 1));
        bottleGroup.setBackground(WHITE);
        bottleGroup.setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_SEAWATER);
        Label bottleLabel = new Label(bottleGroup, SWT.NONE);
        bottleLabel
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_BOTTLE_LABEL);
        if (isWindows) {
            bottleLabel.setBackground(WHITE);
        } else {
            bottleLabel.setBackground(null);
        }
        bottle = new Text(bottleGroup, SWT.BORDER);
        GridData gridData0 = new GridData();
        gridData0.widthHint = TEXT_BOX_WIDTH_HINT;
        bottle.setLayoutData(gridData0);
        // The bottle number gets its own listener: it is free text capped at five characters, not
        // a number.
        bottle.addModifyListener(bottleChangeListener);
        bottle.addVerifyListener(bottleChangeListener);

        Label kvalueLabel = new Label(bottleGroup, SWT.NONE);
        kvalueLabel
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_KVALUE_LABEL);
        if (isWindows) {
            kvalueLabel.setBackground(WHITE);
        } else {
            kvalueLabel.setBackground(null);
        }
        kvalue = new Text(bottleGroup, SWT.BORDER);
        GridData gridData1 = new GridData();
        gridData1.widthHint = TEXT_BOX_WIDTH_HINT;
        kvalue.setLayoutData(gridData1);
        kvalue.addModifyListener(textChangeListener);
        kvalue.addVerifyListener(textChangeListener);

        // Each grid row is label, current value (disabled, display only), new value (editable),
        // then a capture button or filler. The header row starts and ends with blank labels to
        // keep that alignment.
        standardisation = new Composite(parent, SWT.NONE);
        GridLayout templayout3 = new GridLayout();
        templayout3.numColumns = 4;
        templayout3.makeColumnsEqualWidth = false;
        templayout3.verticalSpacing = 10;
        standardisation.setLayout(templayout3);
        GridData gridData1b = new GridData(SWT.FILL, SWT.FILL, false,
                false, 1, 2);
        standardisation.setLayoutData(gridData1b);
        standardisation.setBackground(WHITE);

        new Label(standardisation, SWT.NONE);
        Label currentValues = new Label(standardisation, SWT.NONE);
        currentValues
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_CURRENTVALUES_LABEL);
        currentValues.setBackground(WHITE);
        Label newValues = new Label(standardisation, SWT.NONE);
        newValues
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_NEWVALUES_LABEL);
        newValues.setBackground(WHITE);
        new Label(standardisation, SWT.NONE);
        Label standardLabel = new Label(standardisation, SWT.NONE);
        standardLabel
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_VSTANDARD);
        standardLabel.setBackground(WHITE);
        currentstandard0 = new Text(standardisation, SWT.BORDER);
        GridData gridData11 = new GridData();
        gridData11.widthHint = TEXT_BOX_WIDTH_HINT;
        currentstandard0.setLayoutData(gridData11);
        // Current values are disabled boxes that only populate fills; they are never staged.
        currentstandard0.setEnabled(false);
        newstandard0 = new Text(standardisation, SWT.BORDER);
        GridData gridData12 = new GridData();
        gridData12.widthHint = TEXT_BOX_WIDTH_HINT;
        newstandard0.setLayoutData(gridData12);
        newstandard0.setEnabled(true);
        newstandard0.setEditable(true);
        newstandard0.addModifyListener(textChangeListener);
        newstandard0.addVerifyListener(textChangeListener);
        // Captures a fresh standard reading into newstandard0. The same captureListener serves
        // every capture button.
        standard0button = new Button(standardisation, SWT.PUSH);
        GridData gridData13 = new GridData(SWT.FILL, SWT.CENTER, false,
                false);
        standard0button.setLayoutData(gridData13);
        standard0button
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_CAPTURE_LABEL);
        standard0button.addSelectionListener(captureListener);

        Label sample0label = new Label(standardisation, SWT.NONE);
        sample0label
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_VSAMPLE0);
        sample0label.setBackground(WHITE);
        currentsample0 = new Text(standardisation, SWT.BORDER);
        GridData gridData14 = new GridData();
        gridData14.widthHint = TEXT_BOX_WIDTH_HINT;
        currentsample0.setLayoutData(gridData14);
        currentsample0.setEnabled(false);
        newsample0 = new Text(standardisation, SWT.BORDER);
        GridData gridData15 = new GridData();
        gridData15.widthHint = TEXT_BOX_WIDTH_HINT;
        newsample0.setLayoutData(gridData15);
        newsample0.setEnabled(true);
        newsample0.setEditable(true);
        newsample0.addModifyListener(textChangeListener);
        newsample0.addVerifyListener(textChangeListener);
        sample0button = new Button(standardisation, SWT.PUSH);
        GridData gridData16 = new GridData(SWT.FILL, SWT.CENTER, false,
                false);
        sample0button.setLayoutData(gridData16);
        sample0button
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_CAPTURE_LABEL);
        sample0button.addSelectionListener(captureListener);

        Label standard1label = new Label(standardisation, SWT.NONE);
        standard1label
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_VSTANDARD1);
        standard1label.setBackground(WHITE);
        currentstandard1 = new Text(standardisation, SWT.BORDER);
        GridData gridData17 = new GridData();
        gridData17.widthHint = TEXT_BOX_WIDTH_HINT;
        currentstandard1.setLayoutData(gridData17);
        currentstandard1.setEnabled(false);
        newstandard1 = new Text(standardisation, SWT.BORDER);
        GridData gridData18 = new GridData();
        gridData18.widthHint = TEXT_BOX_WIDTH_HINT;
        newstandard1.setLayoutData(gridData18);
        newstandard1.setEnabled(true);
        newstandard1.setEditable(true);
        newstandard1.addModifyListener(textChangeListener);
        newstandard1.addVerifyListener(textChangeListener);
        // Spans two rows, so one click captures the standard-1 and sample-1 readings together and
        // also takes the reference temperature.
        standardSample1button = new Button(standardisation, SWT.PUSH);
        GridData gridData19 = new GridData(SWT.FILL, SWT.CENTER, false,
                false, 1, 2);
        standardSample1button.setLayoutData(gridData19);
        standardSample1button
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_CAPTURE_LABEL);
        standardSample1button.addSelectionListener(captureListener);

        Label sample1label = new Label(standardisation, SWT.NONE);
        sample1label
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_VSAMPLE1);
        sample1label.setBackground(WHITE);
        currentsample1 = new Text(standardisation, SWT.BORDER);
        GridData gridData20 = new GridData();
        gridData20.widthHint = TEXT_BOX_WIDTH_HINT;
        currentsample1.setLayoutData(gridData20);
        currentsample1.setEnabled(false);
        newsample1 = new Text(standardisation, SWT.BORDER);
        GridData gridData21 = new GridData();
        gridData21.widthHint = TEXT_BOX_WIDTH_HINT;
        newsample1.setLayoutData(gridData21);
        newsample1.setEnabled(true);
        newsample1.setEditable(true);
        newsample1.addModifyListener(textChangeListener);
        newsample1.addVerifyListener(textChangeListener);

        Label alphaLabel = new Label(standardisation, SWT.NONE);
        alphaLabel
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_ALPHA);
        alphaLabel.setBackground(WHITE);
        currentAlpha = new Text(standardisation, SWT.BORDER);
        GridData gridData22 = new GridData();
        gridData22.widthHint = TEXT_BOX_WIDTH_HINT;
        currentAlpha.setLayoutData(gridData22);
        currentAlpha.setEnabled(false);
        newAlpha = new Text(standardisation, SWT.BORDER);
        GridData gridData23 = new GridData();
        gridData23.widthHint = TEXT_BOX_WIDTH_HINT;
        newAlpha.setLayoutData(gridData23);
        newAlpha.setEnabled(false);
        // These three blanks fill the last cell of the alpha row and the first two cells of the
        // next row. Accept, spanning two columns, therefore lands under the new-value and capture
        // columns.
        new Label(standardisation, SWT.NONE);
        new Label(standardisation, SWT.NONE);
        new Label(standardisation, SWT.NONE);
        acceptButton = new Button(standardisation, SWT.PUSH);
        GridData gridData24 = new GridData(SWT.FILL, SWT.FILL, false,
                false, 2, 1);
        acceptButton.setLayoutData(gridData24);
        acceptButton
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_ACCEPT_LABEL);
        acceptButton.addSelectionListener(acceptConfigurationListener);

        // Drift fields are locked unless the command line sets DEVELOPER or MASTERMODE. When
        // locked, the calibration temperature is read-only and disabled, and the slope and zero
        // drift boxes are read-only and hidden together with their labels.
        Boolean fieldsLocked = !(CommandLine.getSingleton().isSet(CommandLine.DEVELOPER) ||
                CommandLine.getSingleton().isSet(CommandLine.MASTERMODE));
        Group tempDriftGroup = new Group(standby, SWT.NONE);
        GridLayout tempDriftGroupLayout = new GridLayout();
        tempDriftGroupLayout.numColumns = 2;
        tempDriftGroupLayout.makeColumnsEqualWidth = false;
        tempDriftGroup.setLayout(tempDriftGroupLayout);
        tempDriftGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false, 4, 1));
        tempDriftGroup.setBackground(WHITE);
        tempDriftGroup
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_TEMP_DRIFT_GROUP);

        Label temperatureLabel = new Label(tempDriftGroup, SWT.NONE);
        temperatureLabel
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_CALIBRATION_TEMPERATURE);
        if (isWindows) {
            temperatureLabel.setBackground(WHITE);
        } else {
            temperatureLabel.setBackground(null);
        }
        // SWT.READ_ONLY is added only when locked. The box still carries textChangeListener, which
        // populate and the capture listener detach around their own setText calls.
        tempAtCalibration = new Text(tempDriftGroup, SWT.BORDER |
                (fieldsLocked ? SWT.READ_ONLY : 0));
        tempAtCalibration.setLayoutData(gridData1);
        tempAtCalibration.setEnabled(!fieldsLocked);
        tempAtCalibration.addModifyListener(textChangeListener);
        tempAtCalibration.addVerifyListener(textChangeListener);

        Label slopeDriftConstantLabel = new Label(tempDriftGroup, SWT.NONE);
        slopeDriftConstantLabel
                .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_SLOPE_DRIFT_CONSTANT);
        if (isWindows) {
            slopeDriftConstantLabel.setBackground(WHITE);
        } else {
            slopeDriftConstantLabel.setBackground(null);
        }
        // Hiding both label and box keeps the drift constant out of sight. Its text is still
        // filled by populate and still checked on Accept.
        slopeDriftConstantLabel.setVisible(!fieldsLocked);
        slopeDriftConstant = new Text(tempDriftGroup, SWT.BORDER |
                (fieldsLocked ? SWT.READ_ONLY : 0));
        slopeDriftConstant.setLayoutData(gridData1);
        slopeDriftConstant.setVisible(!fieldsLocked);
        slopeDriftConstant.addModifyListener(textChangeListener);
        slopeDriftConstant.addVerifyListener(textChangeListener);

        // The zero drift row exists only on instruments reporting isMS315.
        if (salInstrument.isMS315()) {
            Label zeroDriftConstantLabel = new Label(tempDriftGroup, SWT.NONE);
            zeroDriftConstantLabel
                    .setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310CalibrationPage_ZERO_DRIFT_CONSTANT);
            if (isWindows) {
                zeroDriftConstantLabel.setBackground(WHITE);
            } else {
                zeroDriftConstantLabel.setBackground(null);
            }
            zeroDriftConstantLabel.setVisible(!fieldsLocked);
            zeroDriftConstant = new Text(tempDriftGroup, SWT.BORDER |
                    (fieldsLocked ? SWT.READ_ONLY : 0));
            zeroDriftConstant.setLayoutData(gridData1);
            zeroDriftConstant.setVisible(!fieldsLocked);
            zeroDriftConstant.addModifyListener(textChangeListener);
            zeroDriftConstant.addVerifyListener(textChangeListener);
        }

        // Packs the drift group to its preferred size after its rows are known, including the
        // optional zero drift row.
        tempDriftGroup.pack();
    }

    /**
     * Builds one text box per coefficient of the second calibration in the model's coefficient
     * array, each showing its coefficient in CalibrationUtil's engineering format. With five
     * columns, a sixth coefficient wraps onto a new row. The boxes share textChangeListener, which
     * rereads all of them and replaces the model's temperature calibration on each edit.
     */
    private void createTemperatureCalibrationSection() {
        Group temperatureGroup = new Group(parent, SWT.NONE);
        GridLayout templayout = new GridLayout();
        templayout.numColumns = 5;
        templayout.makeColumnsEqualWidth = false;
        temperatureGroup.setLayout(templayout);
        temperatureGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                false, false, 2, 1));
        temperatureGroup.setBackground(WHITE);
        temperatureGroup.setText(TEMPERATURE_CALIBRATION_TITLE);
        // Index 1 of the coefficient array is taken as the temperature calibration; its
        // coefficient count fixes how many boxes appear.
        ICalibration temp_cal = salInstrument.getCalibrationCoefficients()[1];
        temperatureTextBox = new Text[temp_cal.getCoefficients().length];
        for (int i = 0; i < temp_cal.getCoefficients().length; i++) {
            Text textBox = new Text(temperatureGroup, SWT.BORDER);
            textBox.setText(CalibrationUtil.getCalibrationCoefficentEngineeringFormat(temp_cal.getCoef(i)));
            temperatureTextBox[i] = textBox;
            textBox.addModifyListener(textChangeListener);
            textBox.addVerifyListener(textChangeListener);
        }
    }

    /**
     * Cuts value down to the given number of decimals by scaling, flooring and scaling back. For
     * example, 23.47 with 1 decimal gives floor(234.7) = 234, then 23.4. Because floor rounds
     * toward negative infinity, -1.25 gives floor(-12.5) = -13, then -1.3. The division also
     * carries the usual binary rounding of doubles.
     */
    private Double truncate(double value, int decimal) {
        double multiplier = java.lang.Math.pow(10, decimal);
        return java.lang.Math.floor(value * multiplier) / multiplier;
    }

    /**
     * True when every given box holds a number. A null box, such as zeroDriftConstant on a
     * non-MS315, is skipped.
     */
    private boolean parsesAsNumbers(Text... boxes) {
        for (Text box : boxes) {
            if (box == null) {
                continue;
            }
            try {
                // Double.parseDouble throws NumberFormatException for text such as "", "-", "." or
                // "-.", and the first box that fails ends the check with false.
                Double.parseDouble(box.getText());
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the model's current and new values into every box on the UI thread via asyncExec,
     * doing nothing if the page is already disposed. The box listeners are detached first because
     * SWT fires Verify and Modify events for setText. The verify listeners would refuse that
     * change, since it carries no typed character, and the modify listeners would stage the text
     * straight back into the model. Accept then follows isDirty.
     */
    @Override
    protected void populate() {
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (parent.isDisposed()) {
                    return;
                }
                // First remove the listeners on the text boxes
                kvalue.removeModifyListener(textChangeListener);
                kvalue.removeVerifyListener(textChangeListener);
                slopeDriftConstant.removeModifyListener(textChangeListener);
                slopeDriftConstant.removeVerifyListener(textChangeListener);
                if (salInstrument.isMS315()) {
                    zeroDriftConstant.removeModifyListener(textChangeListener);
                    zeroDriftConstant.removeVerifyListener(textChangeListener);
                }
                tempAtCalibration.removeModifyListener(textChangeListener);
                tempAtCalibration.removeVerifyListener(textChangeListener);
                bottle.removeModifyListener(bottleChangeListener);
                bottle.removeVerifyListener(bottleChangeListener);
                newstandard0.removeModifyListener(textChangeListener);
                newstandard0.removeVerifyListener(textChangeListener);
                newsample0.removeModifyListener(textChangeListener);
                newsample0.removeVerifyListener(textChangeListener);
                newstandard1.removeModifyListener(textChangeListener);
                newstandard1.removeVerifyListener(textChangeListener);
                newsample1.removeModifyListener(textChangeListener);
                newsample1.removeVerifyListener(textChangeListener);
                // The bottle number and K value are shown as the model returns them; the K value
                // uses toString rather than the seven-decimal format.
                bottle.setText(salInstrument
                        .getNewBottleNumber());
                kvalue.setText(salInstrument
                        .getNewKValue().toString());
                // The reference temperature is shown with one decimal, matching the one-decimal
                // truncation applied whenever it is staged.
                tempAtCalibration.setText(String.format(Locale.ENGLISH,
                        "%.1f", salInstrument.getNewReferenceTemperature()));
                slopeDriftConstant.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getNewTemperatureSlopeDriftCoefficient()));
                if (salInstrument.isMS315()) {
                    zeroDriftConstant.setText(String.format(Locale.ENGLISH,
                            valueFormat, salInstrument.getNewTemperatureZeroDriftCoefficient()));
                }
                currentstandard0.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getCurrentVStandard0()));
                newstandard0.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getNewVStandard0()));
                currentsample0.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getCurrentVSample0()));
                newsample0.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getNewVSample0()));
                currentstandard1.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getCurrentVStandard1()));
                newstandard1.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getNewVStandard1()));
                currentsample1.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getCurrentVSample1()));
                newsample1.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getNewVSample1()));
                currentAlpha.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getAlpha()));
                newAlpha.setText(String.format(Locale.ENGLISH,
                        valueFormat, salInstrument.getNewAlpha()));
                // Accept follows the model's isDirty flag. None of the values written above were
                // staged, because the listeners are detached.
                acceptButton.setEnabled(salInstrument.isDirty());
                /**
                 * Now re-add the listeners
                 */
                newstandard0.addModifyListener(textChangeListener);
                newstandard0.addVerifyListener(textChangeListener);
                newsample0.addModifyListener(textChangeListener);
                newsample0.addVerifyListener(textChangeListener);
                newstandard1.addModifyListener(textChangeListener);
                newstandard1.addVerifyListener(textChangeListener);
                newsample1.addModifyListener(textChangeListener);
                newsample1.addVerifyListener(textChangeListener);
                bottle.addModifyListener(bottleChangeListener);
                bottle.addVerifyListener(bottleChangeListener);
                kvalue.addModifyListener(textChangeListener);
                kvalue.addVerifyListener(textChangeListener);
                slopeDriftConstant.addModifyListener(textChangeListener);
                slopeDriftConstant.addVerifyListener(textChangeListener);
                if (salInstrument.isMS315()) {
                    zeroDriftConstant.addModifyListener(textChangeListener);
                    zeroDriftConstant.addVerifyListener(textChangeListener);
                }
                tempAtCalibration.addModifyListener(textChangeListener);
                tempAtCalibration.addVerifyListener(textChangeListener);
                // Pump widgets exist only when connected over the network. Their listeners are
                // detached while preferences are reloaded, so the refreshed timings are neither
                // refused nor written back as edits.
                if (connectedViaNetwork) {
                    fillTimerLengthText
                            .removeModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText
                            .removeVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .removeModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .removeVerifyListener(ms310FillFlushTextListener);
                    getPumpDefaultsFromPreferences();
                    updatePumpControlWidgets();
                    fillTimerLengthText
                            .addModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText
                            .addVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .addModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .addVerifyListener(ms310FillFlushTextListener);
                }
            }
        });
    }

    /**
     * Clearing runthreads after the base dispose lets any InformationUpdateThread loop end at its
     * next condition check.
     */
    @Override
    public final void dispose() {
        super.dispose();
        runthreads = false;
    }

    /**
     * Runs updateUI on the UI thread through asyncExec, and returns silently when there is no
     * display or it is disposed.
     */
    @Override
    protected void update() {
        if ((display == null) || display.isDisposed()) {
            return;
        }
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Refreshes the pump section each time update runs; without a network connection it does
     * nothing, since the pump widgets do not exist. A change in the stored software-control flag
     * refreshes the controls. With the pump idle, the state label is cleared and the controls are
     * refreshed once. With the pump running, the label shows getPumpStateString and the controls
     * are refreshed on the first running tick after idle, and on every tick while
     * isCalibrationControllingPumps is false.
     */
    protected void updateUI() {
        if (parent.isDisposed()) {
            return;
        }
        if (connectedViaNetwork) {
            // The flag is read fresh from the store so that a change made through the check box is
            // noticed here.
            Boolean softwareControlled = store
                    .getBoolean(instrument
                            .getSerialID()
                            + "PUMP_SOFTWARE_CONTROL");
            if (isPumpSoftwareControlled != softwareControlled) {
                isPumpSoftwareControlled = softwareControlled;
                setStateOfPumpControls(false);
            }
            if (!salInstrument.isPumpRunning()) {
                if (!lastSateWasRunning) {
                    setStateOfPumpControls(false);
                    lastSateWasRunning = true;
                }
                if (pumpStateLabel != null) {
                    pumpStateLabel.setText("");
                }
            } else {
                pumpStateLabel.setText(salInstrument
                        .getPumpStateString());
                pumpStateLabel.redraw();
                // Example: after idle ticks lastSateWasRunning is true, so the first running tick
                // refreshes the controls. Later running ticks refresh only if
                // isCalibrationControllingPumps is false.
                if (!salInstrument.isCalibrationControllingPumps() || lastSateWasRunning) {
                    setStateOfPumpControls(false);
                }
                lastSateWasRunning = false;
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }

    /**
     * Loads every pump setting for this instrument from the store. A stored 0 counts as unset,
     * which is what getInt yields for a key with no value. The value then comes from the default
     * under the bare suffix and is written back under the serial-prefixed key, so later reads find
     * it directly. Boolean settings are read as stored, with no fallback.
     */
    private void getPumpDefaultsFromPreferences() {
        String serialID = instrument.getSerialID();
        sampleFillTime = store.getInt(serialID + "PUMP_FILL_TIME");
        if (sampleFillTime == 0) {
            sampleFillTime = store.getDefaultInt("PUMP_FILL_TIME");
            store.setValue(serialID + "PUMP_FILL_TIME", sampleFillTime);
        }
        isFillAndFlushLengthsTheSame = store.getBoolean(serialID
                + "PUMP_FLUSH_SAME_TIME_AS_FILL");
        sampleFlushTime = store.getInt(serialID + "PUMP_FLUSH_TIME");
        if (sampleFlushTime == 0) {
            // For a flush time of 0 with PUMP_FLUSH_SAME_TIME_AS_FILL set, the fill time is
            // copied. For example, a stored fill of 30 and flush of 0 give a flush of 30, which is
            // then saved.
            if (isFillAndFlushLengthsTheSame) {
                sampleFlushTime = sampleFillTime;
            } else {
                sampleFlushTime = store.getDefaultInt("PUMP_FLUSH_TIME");
            }
            store.setValue(serialID + "PUMP_FLUSH_TIME",
                    sampleFlushTime);
        }
        standardFillTime = store.getInt(serialID + "PUMP_STANDARD_FILL_TIME");
        if (standardFillTime == 0) {
            standardFillTime = store.getDefaultInt("PUMP_STANDARD_FILL_TIME");
            store.setValue(serialID + "PUMP_STANDARD_FILL_TIME",
                    standardFillTime);
        }
        isFillAndFlushLengthsTheSame = store.getBoolean(serialID
                + "PUMP_FLUSH_SAME_TIME_AS_FILL");
        standardFlushTime = store.getInt(serialID + "PUMP_STANDARD_FLUSH_TIME");
        if (standardFlushTime == 0) {
            if (isFillAndFlushLengthsTheSame) {
                standardFlushTime = standardFillTime;
            } else {
                standardFlushTime = store.getDefaultInt("PUMP_STANDARD_FLUSH_TIME");
            }
            store.setValue(serialID + "PUMP_STANDARD_FLUSH_TIME",
                    standardFlushTime);
        }
        // Cycle count and interval follow the same zero-means-unset rule, so a cycle count of 0
        // can never be kept in the store.
        cycles = store.getInt(serialID + "PUMP_AUTO_CYCLE_COUNT");
        if (cycles == 0) {
            cycles = store.getDefaultInt("PUMP_AUTO_CYCLE_COUNT");
            store.setValue(serialID + "PUMP_AUTO_CYCLE_COUNT", cycles);
        }
        isPumpSoftwareControlled = store.getBoolean(serialID
                + "PUMP_SOFTWARE_CONTROL");
        interval = store.getInt(serialID + "PUMP_CYCLE_INTERVAL");
        if (interval == 0) {
            interval = store.getDefaultInt("PUMP_CYCLE_INTERVAL");
            store.setValue(serialID + "PUMP_CYCLE_INTERVAL", interval);
        }
        isIntervalEnabled = store.getBoolean(serialID
                + "PUMP_CYCLE_INTERVAL_ENABLE");
    }

    /**
     * Builds the pump row: a software-control check box, the cell radio group, the automatic cycle
     * group, the timed group, the manual group and a state label. Settings are loaded from
     * preferences first so every widget starts from stored values. Each start button toggles: if
     * any pump action is running it stops it, otherwise it calls setCalibrationControllingPumps
     * and starts its own action. Instrument failures are only logged.
     */
    private void createEthernetPumpControlSection(Composite parent2) {
        getPumpDefaultsFromPreferences();
        pumpGroup = new Composite(parent2, SWT.NONE);
        pumpGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false, 2, 1));
        GridLayout pumpLayout = new GridLayout();
        pumpLayout.numColumns = 5;
        pumpGroup.setLayout(pumpLayout);
        pumpGroup.setBackground(WHITE);
        pumpControlSwitchToManualButton = new Button(pumpGroup, SWT.CHECK);
        pumpControlSwitchToManualButton.setText(SOFTWARE_CONTROL_CHECK_BOX);
        // The check box starts from the stored flag; setStateOfPumpControls later overwrites its
        // selection from the store again.
        pumpControlSwitchToManualButton.setSelection(isPumpSoftwareControlled);
        pumpControlSwitchToManualButton
                .addSelectionListener(pumpSoftwareControlListener);
        pumpControlSwitchToManualButton.setBackground(WHITE);
        pumpControlSwitchToManualButton
                .setToolTipText(MANUAL_SOFTWARE_BUTTON_TOOLTIP);
        Group autoGroup = new Group(pumpGroup, SWT.NONE);
        autoGroup
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                        false, 1, 3));
        GridLayout gl_autoGroup = new GridLayout();
        gl_autoGroup.numColumns = 1;
        autoGroup.setLayout(gl_autoGroup);
        autoGroup.setText(CELL_GROUP_LABEL);
        autoGroup.setBackground(WHITE);
        standardButton = new Button(autoGroup, SWT.RADIO);
        standardButton.setText(STANDARD_CELL_BUTTON);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        standardButton.setLayoutData(gridData);
        if (isWindows) {
            standardButton.setBackground(WHITE);
        } else {
            standardButton.setBackground(null);
        }
        // SWT radio buttons fire selection for both the button being cleared and the one being
        // set, so the handler acts only when its button is now selected.
        standardButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                if (standardButton.getSelection()) {
                    fillTimerLengthText
                            .removeModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText
                            .removeVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .removeModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .removeVerifyListener(ms310FillFlushTextListener);
                    // The timer boxes switch to the standard cell's timings with their listeners
                    // detached, so the swap is neither refused by verifyText nor saved as an edit.
                    // The valve is then switched with true for the standard cell; a failure is
                    // only logged.
                    fillTimerLengthText.setText(standardFillTime.toString());
                    flushTimerLengthText.setText(standardFlushTime.toString());
                    fillTimerLengthText
                            .addModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText
                            .addVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .addModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .addVerifyListener(ms310FillFlushTextListener);
                    try {
                        salInstrument.enableMS310StandardSampleValve(true);
                    } catch (RBRInstrumentException e) {
                        debugLogger.error(e.getMessage());
                    }
                }
            }
        });
        sampleButton = new Button(autoGroup, SWT.RADIO);
        sampleButton.setText(SAMPLE_CELL_BUTTON);
        // The sample cell is selected by default, so the timer boxes and pump starts use the
        // sample timings until the user picks the standard cell.
        sampleButton.setSelection(true);
        GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        sampleButton.setLayoutData(gridData2);
        if (isWindows) {
            sampleButton.setBackground(WHITE);
        } else {
            sampleButton.setBackground(null);
        }
        sampleButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                if (sampleButton.getSelection()) {
                    fillTimerLengthText
                            .removeModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText
                            .removeVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .removeModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .removeVerifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText.setText(sampleFillTime.toString());
                    flushTimerLengthText.setText(sampleFlushTime.toString());
                    fillTimerLengthText
                            .addModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText
                            .addVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .addModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText
                            .addVerifyListener(ms310FillFlushTextListener);
                    try {
                        // The sample cell switches the valve with false, the reverse of the
                        // standard button.
                        salInstrument.enableMS310StandardSampleValve(false);
                    } catch (RBRInstrumentException e) {
                        debugLogger.error(e.getMessage());
                    }
                }
            }
        });
        // Automatic group: interval check box, cycle-count spinner, interval picker and the
        // start/stop cycle button, in two columns.
        Group automaticGroup = new Group(pumpGroup, SWT.NONE);
        automaticGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false, 1, 3));
        GridLayout gl_automaticGroup = new GridLayout();
        gl_automaticGroup.numColumns = 2;
        automaticGroup.setLayout(gl_automaticGroup);
        automaticGroup.setText(AUTOMATIC_PUMP_CONTROL_GROUP_LABEL);
        automaticGroup.setBackground(WHITE);
        intervalButton = new Button(automaticGroup, SWT.CHECK);
        intervalButton.setText(INTERVAL_LABEL);
        GridData gridDataInterval = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        intervalButton.setLayoutData(gridDataInterval);
        if (isWindows) {
            intervalButton.setBackground(WHITE);
        } else {
            intervalButton.setBackground(null);
        }
        // The interval flag is saved straight away and also decides whether the interval picker
        // can be used.
        intervalButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                store.setValue(instrument.getSerialID()
                        + "PUMP_CYCLE_INTERVAL_ENABLE",
                        intervalButton.getSelection());
                repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
            }
        });
        intervalButton.setSelection(isIntervalEnabled);
        intervalButton.setToolTipText(CYCLE_INTERVAL_BUTTON_TOOLTIP);
        // The spinner allows at least one cycle. Each change updates cycles and is saved under
        // PUMP_AUTO_CYCLE_COUNT at once.
        numOfFillFlushCyclesSpinner = new Spinner(automaticGroup, SWT.BORDER);
        numOfFillFlushCyclesSpinner.setMinimum(1);
        numOfFillFlushCyclesSpinner.setSelection(cycles);
        numOfFillFlushCyclesSpinner.setBackground(WHITE);
        numOfFillFlushCyclesSpinner.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                cycles = numOfFillFlushCyclesSpinner.getSelection();
                store.setValue(instrument.getSerialID()
                        + "PUMP_AUTO_CYCLE_COUNT", cycles);
            }
        });
        numOfFillFlushCyclesSpinner.setToolTipText(NUMBER_OF_CYCLES_SPINNER_TOOLTIP);
        repeatIntervalDateTime = new CDateTime(automaticGroup, 67108865);
        GridData gridDataRepeatInterval = new GridData(SWT.FILL, SWT.CENTER,
                true, true);
        repeatIntervalDateTime.setLayoutData(gridDataRepeatInterval);
        repeatIntervalDateTime.setPattern(simpletimeformat);
        repeatIntervalDateTime.setBackground(WHITE);
        // The stored interval is in seconds
        repeatIntervalDateTime.setSelection(new Duration(interval * 1000));
        repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
        // Converts the chosen Duration back to whole seconds for storage; for example, 90500 ms
        // gives 90500 / 1000 = 90, with the fraction dropped by long division.
        repeatIntervalDateTime.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                Long intervalSeconds = repeatIntervalDateTime.getSelection()
                        .getMillis() / 1000L;
                store.setValue(instrument.getSerialID()
                        + "PUMP_CYCLE_INTERVAL", intervalSeconds.intValue());
            }
        });
        repeatIntervalDateTime.setToolTipText(INTERVAL_SELECTION_WIDGET_TOOLTIP);
        cycleButton = new Button(automaticGroup, SWT.PUSH);
        cycleButton.setText(CYCLE_BUTTON_START);
        GridData gridDataCycle = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        gridDataCycle.widthHint = 80;
        cycleButton.setLayoutData(gridDataCycle);
        cycleButton.setBackground(WHITE);
        cycleButton.setToolTipText(CYCLE_START_STOP_TOOLTIP);
        cycleButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Starts the automatic cycle for the selected cell. The first argument is true for
                // the standard cell, followed by that cell's fill and flush times, the cycle
                // count, the interval flag and the picker's time in milliseconds. If any pump
                // action is already running, the click stops it instead and restores the idle
                // controls.
                try {
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        cycleButton.setText(CYCLE_BUTTON_START);
                    } else {
                        // Marking the pump as driven by calibration before starting lets
                        // setStateOfPumpControls keep this page's stop button enabled instead of
                        // disabling every control.
                        salInstrument.setCalibrationControllingPumps();
                        Long repeatInterval = repeatIntervalDateTime.getTimeInMillis();
                        if (sampleButton.getSelection()) {
                            salInstrument.startPumpCycle(false,
                                    sampleFillTime, sampleFlushTime, cycles,
                                    intervalButton.getSelection(), repeatInterval);
                        } else {
                            salInstrument.startPumpCycle(true,
                                    standardFillTime, standardFlushTime, cycles,
                                    intervalButton.getSelection(), repeatInterval);
                        }
                        setStateOfPumpControls(true);
                        cycleButton.setText(CYCLE_BUTTON_STOP);
                    }
                } catch (RBRInstrumentException e) {
                    debugLogger.error(e.getMessage());
                }
            }
        });
        // Timed group: a fill button and a flush button, each followed by the box holding its
        // duration for the selected cell.
        Group timedGroup = new Group(pumpGroup, SWT.NONE);
        timedGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false, 1, 3));
        GridLayout gl_timedGroup = new GridLayout();
        gl_timedGroup.numColumns = 2;
        gl_timedGroup.makeColumnsEqualWidth = false;
        timedGroup.setLayout(gl_timedGroup);
        timedGroup.setText(TIMED_GROUP_LABEL);
        timedGroup.setBackground(WHITE);
        fillButton = new Button(timedGroup, SWT.PUSH);
        fillButton.setText(FILL_BUTTON_LABEL);
        GridData gridData3 = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        fillButton.setLayoutData(gridData3);
        fillButton.setBackground(WHITE);
        fillButton.setToolTipText(AUTO_FILL_BUTTON_TOOLTIP);
        fillButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        fillButton.setText(FILL_BUTTON_LABEL);
                    } else {
                        salInstrument.setCalibrationControllingPumps();
                        // Timed fill passes the standard-cell selection, true for fill mode, and
                        // the fill time of whichever cell is selected.
                        if (sampleButton.getSelection()) {
                            salInstrument
                                    .startPump(standardButton.getSelection(),
                                            true, sampleFillTime);
                        } else {
                            salInstrument
                                    .startPump(standardButton.getSelection(),
                                            true, standardFillTime);
                        }
                        setStateOfPumpControls(true);
                        fillButton.setText(STOP_BUTTON_LABEL);
                    }
                } catch (RBRInstrumentException e) {
                    debugLogger.error(e.getMessage());
                }
            }
        });
        // Narrow box for the fill time. MS310FillFlushTextListener lets only digits in and saves
        // the value for the selected cell.
        fillTimerLengthText = new Text(timedGroup, SWT.BORDER);
        GridData gridData7 = new GridData();
        gridData7.widthHint = 25;
        fillTimerLengthText.setLayoutData(gridData7);
        fillTimerLengthText.setBackground(WHITE);
        fillTimerLengthText.setToolTipText(AUTO_FILL_TIME_SELECTION_TOOLTIP);
        flushButton = new Button(timedGroup, SWT.PUSH);
        flushButton.setText(FLUSH_BUTTON_LABEL);
        GridData gridData4 = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        flushButton.setLayoutData(gridData4);
        flushButton.setBackground(WHITE);
        flushButton.setToolTipText(AUTO_FLUSH_BUTTON_TOOLTIP);
        // Same toggle as the fill button, but with false for flush mode and the selected cell's
        // flush time.
        flushButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        flushButton.setText(FLUSH_BUTTON_LABEL);
                    } else {
                        salInstrument.setCalibrationControllingPumps();
                        if (sampleButton.getSelection()) {
                            salInstrument.startPump(standardButton.getSelection(), false,
                                    sampleFlushTime);
                        } else {
                            salInstrument.startPump(standardButton.getSelection(), false,
                                    standardFlushTime);
                        }
                        setStateOfPumpControls(true);
                        flushButton.setText(STOP_BUTTON_LABEL);
                    }
                } catch (RBRInstrumentException e) {
                    debugLogger.error(e.getMessage());
                }
            }
        });
        flushTimerLengthText = new Text(timedGroup, SWT.BORDER);
        GridData gridData8 = new GridData();
        gridData8.widthHint = 25;
        flushTimerLengthText.setLayoutData(gridData8);
        flushTimerLengthText.setBackground(WHITE);
        flushTimerLengthText.setToolTipText(AUTO_FLUSH_TIME_SELECTION_TOOLTIP);
        // Manual group: fill and flush buttons that run until clicked again, with no duration.
        Group manualGroup = new Group(pumpGroup, SWT.NONE);
        manualGroup
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                        false, 1, 3));
        GridLayout manualLayout = new GridLayout();
        manualLayout.numColumns = 1;
        manualGroup.setLayout(manualLayout);
        manualGroup.setText(MANUAL_GROUP_LABEL);
        manualGroup.setBackground(WHITE);
        manualFillButton = new Button(manualGroup, SWT.PUSH);
        manualFillButton.setText(FILL_BUTTON_LABEL);
        GridData gridData5 = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        manualFillButton.setLayoutData(gridData5);
        manualFillButton.setBackground(WHITE);
        manualFillButton.setToolTipText(MANUAL_FILL_BUTTON_TOOLTIP);
        manualFillButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        manualFlushButton.setEnabled(true);
                        manualFillButton.setText(FILL_BUTTON_LABEL);
                    } else {
                        // While a manual fill runs the manual flush button is disabled, and
                        // stopping re-enables it, so this group starts only one manual action at a
                        // time.
                        salInstrument.setCalibrationControllingPumps();
                        salInstrument
                                .startFillingChamber(standardButton.getSelection());
                        setStateOfPumpControls(true);
                        manualFlushButton.setEnabled(false);
                        manualFillButton.setText(STOP_BUTTON_LABEL);
                    }
                } catch (RBRInstrumentException e) {
                    debugLogger.error(e.getMessage());
                }
            }
        });
        manualFlushButton = new Button(manualGroup, SWT.PUSH);
        manualFlushButton.setText(FLUSH_BUTTON_LABEL);
        GridData gridData6 = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        manualFlushButton.setLayoutData(gridData6);
        manualFlushButton.setBackground(WHITE);
        manualFlushButton.setToolTipText(MANUAL_FLUSH_BUTTON_TOOLTIP);
        // Mirror of manual fill for flushing, disabling and re-enabling the manual fill button.
        manualFlushButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        manualFillButton.setEnabled(true);
                        manualFlushButton.setText(FLUSH_BUTTON_LABEL);
                    } else {
                        salInstrument.setCalibrationControllingPumps();
                        salInstrument
                                .startFlushingChamber(standardButton.getSelection());
                        setStateOfPumpControls(true);
                        manualFillButton.setEnabled(false);
                        manualFlushButton.setText(STOP_BUTTON_LABEL);
                    }
                } catch (RBRInstrumentException e) {
                    debugLogger.error(e.getMessage());
                }
            }
        });
        // Label showing the pump state string; updateUI sets it while the pump runs and clears it
        // when idle.
        pumpStateLabel = new Label(pumpGroup, SWT.NONE);
        final GridData gridData_pumpStateLabel = new GridData(SWT.FILL,
                SWT.FILL, false, false, 1, 3);
        gridData_pumpStateLabel.widthHint = 50;
        pumpStateLabel.setLayoutData(gridData_pumpStateLabel);
        pumpStateLabel.setBackground(WHITE);
        // The timer boxes are filled and the initial enable state set before the timer listeners
        // are attached, so the initial text is neither refused nor saved.
        updatePumpControlWidgets();
        setStateOfPumpControls(false);
        fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
        fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
        flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
        flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
    }

    /**
     * Shows the timings of whichever cell is selected. Callers detach the timer listeners first
     * whenever the boxes already carry them.
     */
    private void updatePumpControlWidgets() {
        if (standardButton.getSelection()) {
            fillTimerLengthText.setText(standardFillTime.toString());
            flushTimerLengthText.setText(standardFlushTime.toString());
        } else {
            fillTimerLengthText.setText(sampleFillTime.toString());
            flushTimerLengthText.setText(sampleFlushTime.toString());
        }
    }

    /**
     * Decides which pump controls are enabled and what the toggle buttons read. The stored
     * PUMP_SOFTWARE_CONTROL flag is reread every time and shown in the check box; without software
     * control every pump control is disabled. An idle pump enables everything and resets every
     * label. A starting or running pump disables all settings. The buttons are disabled too when
     * isCalibrationControllingPumps is false; otherwise only the running action's button stays
     * enabled, reading Stop.
     */
    private void setStateOfPumpControls(Boolean starting) {
        isPumpSoftwareControlled = store
                .getBoolean(instrument
                        .getSerialID()
                        + "PUMP_SOFTWARE_CONTROL");
        pumpControlSwitchToManualButton.setSelection(isPumpSoftwareControlled);
        if (isPumpSoftwareControlled) {
            // A starting value of true selects the running layout even if isPumpRunning still
            // returns false.
            if (starting || salInstrument.isPumpRunning()) {
                if (!salInstrument.isCalibrationControllingPumps()) {
                    fillTimerLengthText.setEnabled(false);
                    flushTimerLengthText.setEnabled(false);
                    fillButton.setEnabled(false);
                    flushButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    numOfFillFlushCyclesSpinner.setEnabled(false);
                    manualFlushButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    standardButton.setEnabled(false);
                    sampleButton.setEnabled(false);
                    intervalButton.setEnabled(false);
                    repeatIntervalDateTime.setEnabled(false);
                } else {
                    fillTimerLengthText.setEnabled(false);
                    flushTimerLengthText.setEnabled(false);
                    numOfFillFlushCyclesSpinner.setEnabled(false);
                    standardButton.setEnabled(false);
                    sampleButton.setEnabled(false);
                    intervalButton.setEnabled(false);
                    repeatIntervalDateTime.setEnabled(false);
                    // The running action is tested in the order manual fill, manual flush, timed
                    // fill, timed flush. When none of them reports running, the automatic cycle is
                    // taken to be the running action and its button becomes the stop button.
                    if (salInstrument.isManualFillRunning()) {
                        flushButton.setEnabled(false);
                        fillButton.setEnabled(false);
                        manualFlushButton.setEnabled(false);
                        cycleButton.setEnabled(false);
                        manualFillButton.setEnabled(true);
                        manualFillButton.setText(STOP_BUTTON_LABEL);
                    } else if (salInstrument.isManualFlushRunning()) {
                        flushButton.setEnabled(false);
                        fillButton.setEnabled(false);
                        cycleButton.setEnabled(false);
                        manualFillButton.setEnabled(false);
                        manualFlushButton.setEnabled(true);
                        manualFlushButton.setText(STOP_BUTTON_LABEL);
                    } else if (salInstrument.isTimedFillRunning()) {
                        manualFlushButton.setEnabled(false);
                        manualFillButton.setEnabled(false);
                        cycleButton.setEnabled(false);
                        flushButton.setEnabled(false);
                        fillButton.setEnabled(true);
                        fillButton.setText(STOP_BUTTON_LABEL);
                    } else if (salInstrument.isTimedFlushRunning()) {
                        manualFlushButton.setEnabled(false);
                        manualFillButton.setEnabled(false);
                        cycleButton.setEnabled(false);
                        fillButton.setEnabled(false);
                        flushButton.setEnabled(true);
                        flushButton.setText(STOP_BUTTON_LABEL);
                    } else {
                        manualFlushButton.setEnabled(false);
                        manualFillButton.setEnabled(false);
                        flushButton.setEnabled(false);
                        fillButton.setEnabled(false);
                        cycleButton.setEnabled(true);
                        cycleButton.setText(CYCLE_BUTTON_STOP);
                    }
                }
            } else {
                fillTimerLengthText.setEnabled(true);
                flushTimerLengthText.setEnabled(true);
                fillButton.setEnabled(true);
                flushButton.setEnabled(true);
                cycleButton.setEnabled(true);
                numOfFillFlushCyclesSpinner.setEnabled(true);
                intervalButton.setEnabled(true);
                // The picker is re-enabled only when the interval check box is ticked.
                repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
                manualFlushButton.setEnabled(true);
                manualFillButton.setEnabled(true);
                standardButton.setEnabled(true);
                sampleButton.setEnabled(true);
                cycleButton.setText(CYCLE_BUTTON_START);
                fillButton.setText(FILL_BUTTON_LABEL);
                flushButton.setText(FLUSH_BUTTON_LABEL);
                manualFillButton.setText(FILL_BUTTON_LABEL);
                manualFlushButton.setText(FLUSH_BUTTON_LABEL);
            }
        } else {
            fillTimerLengthText.setEnabled(false);
            flushTimerLengthText.setEnabled(false);
            fillButton.setEnabled(false);
            flushButton.setEnabled(false);
            cycleButton.setEnabled(false);
            numOfFillFlushCyclesSpinner.setEnabled(false);
            manualFlushButton.setEnabled(false);
            manualFillButton.setEnabled(false);
            standardButton.setEnabled(false);
            sampleButton.setEnabled(false);
            intervalButton.setEnabled(false);
            repeatIntervalDateTime.setEnabled(false);
        }
    }

    /**
     * Polls the model about once a second until runthreads is cleared or the display or page is
     * disposed. Each poll posts the readings to the salinity, std, temperature and ratio labels on
     * the UI thread, showing a dash for any null reading and the seven-decimal format otherwise.
     */
    class InformationUpdateThread extends Thread {

        Double salinityValue = null;
        Integer timeAverage = null;
        Double standardDeviation = null;
        Double temperatureValue = null;
        Double ratioValue = null;

        @Override
        public void run() {
            while (runthreads && (!display.isDisposed()) && (!parent.isDisposed())) {
                salinityValue = salInstrument.getSalinityValue();
                timeAverage = salInstrument.getAveragingTime();
                standardDeviation = salInstrument
                        .getStandardDeviationOfSalinity();
                temperatureValue = salInstrument.getTemperatureValue();
                ratioValue = salInstrument.computeCondRatio();
                // The posted Runnable reads the thread's fields when it runs, not when it is
                // posted. If the UI thread falls behind, it may show readings from a later poll.
                display.asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        if (parent.isDisposed()) {
                            return;
                        }
                        if (salinityValue != null) {
                            salinity.setText(String.format(Locale.ENGLISH,
                                    valueFormat, salinityValue));
                        } else {
                            salinity.setText("-"); //$NON-NLS-1$
                        }
                        if (standardDeviation != null) {
                            std.setText(String.format(Locale.ENGLISH,
                                    valueFormat, standardDeviation));
                        } else {
                            std.setText("-"); //$NON-NLS-1$
                        }
                        if (temperatureValue != null) {
                            temperature.setText(String.format(Locale.ENGLISH,
                                    valueFormat, temperatureValue));
                        } else {
                            temperature.setText("-"); //$NON-NLS-1$
                        }
                        if (ratioValue != null) {
                            ratio.setText(String.format(Locale.ENGLISH,
                                    valueFormat, ratioValue));
                        } else {
                            ratio.setText("-"); //$NON-NLS-1$
                        }
                    }
                });
                try {
                    sleep(1000);
                } catch (InterruptedException e1) {
                    // An interrupt is only logged; the loop continues unless its condition has
                    // become false.
                    debugLogger
                            .error("Interrupted InformationUpdateThread"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Copies a fresh reading from the instrument into the new-value box of the clicked capture
     * button and stages it in the model. The listeners are detached during the update, so the
     * setText calls get past verifyText and modifyText does not stage the values a second time.
     */
    private class CaptureListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent event) {
            // First remove the listeners on the text boxes
            newstandard0.removeModifyListener(textChangeListener);
            newstandard0.removeVerifyListener(textChangeListener);
            newsample0.removeModifyListener(textChangeListener);
            newsample0.removeVerifyListener(textChangeListener);
            newstandard1.removeModifyListener(textChangeListener);
            newstandard1.removeVerifyListener(textChangeListener);
            newsample1.removeModifyListener(textChangeListener);
            newsample1.removeVerifyListener(textChangeListener);
            tempAtCalibration.removeModifyListener(textChangeListener);
            tempAtCalibration.removeVerifyListener(textChangeListener);
            // The button is matched by identity through event.widget, so one listener instance
            // serves all three capture buttons.
            if (event.widget.equals(sample0button)) {
                Double sampleCond = salInstrument
                        .getRawSampleConductivity();
                newsample0.setText(String.format(Locale.ENGLISH,
                        valueFormat, sampleCond));
                salInstrument.setNewVSample0(sampleCond);
            } else if (event.widget.equals(standard0button)) {
                Double standardCond = salInstrument
                        .getRawStandardConductivity();
                newstandard0.setText(String.format(Locale.ENGLISH,
                        valueFormat, standardCond));
                salInstrument.setNewVStandard0(standardCond);
            } else if (event.widget.equals(standardSample1button)) {
                Double sampleCond = salInstrument
                        .getRawSampleConductivity();
                newsample1.setText(String.format(Locale.ENGLISH,
                        valueFormat, sampleCond));
                salInstrument.setNewVSample1(sampleCond);
                Double standardCond = salInstrument
                        .getRawStandardConductivity();
                newstandard1.setText(String.format(Locale.ENGLISH,
                        valueFormat, standardCond));
                salInstrument.setNewVStandard1(standardCond);
                // The combined capture also takes the current temperature as the reference,
                // truncated to one decimal. For example, 23.47 is staged as 23.4 and shown through
                // Double.toString as "23.4".
                Double temperatureValue = salInstrument.getTemperatureValue();
                salInstrument.setNewReferenceTemperature(truncate(temperatureValue, 1));
                tempAtCalibration.setText(salInstrument.getNewReferenceTemperature().toString());
            }
            // After any capture the new alpha is refreshed from the model, and Accept follows
            // isDirty.
            newAlpha.setText(String.format(Locale.ENGLISH,
                    valueFormat, salInstrument.getNewAlpha()));
            acceptButton.setEnabled(salInstrument.isDirty());
            /**
             * Now re-add the listeners
             */
            newstandard0.addModifyListener(textChangeListener);
            newstandard0.addVerifyListener(textChangeListener);
            newsample0.addModifyListener(textChangeListener);
            newsample0.addVerifyListener(textChangeListener);
            newstandard1.addModifyListener(textChangeListener);
            newstandard1.addVerifyListener(textChangeListener);
            newsample1.addModifyListener(textChangeListener);
            newsample1.addVerifyListener(textChangeListener);
            tempAtCalibration.addModifyListener(textChangeListener);
            tempAtCalibration.addVerifyListener(textChangeListener);
        }
    }

    /**
     * Stages the current temperature, truncated to one decimal, as the reference temperature and
     * shows it, with tempAtCalibration's listeners detached for the update.
     */
    class RefTempButtonListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            // First remove the listeners on the text box
            tempAtCalibration.removeModifyListener(textChangeListener);
            tempAtCalibration.removeVerifyListener(textChangeListener);
            Double temperatureValue = salInstrument.getTemperatureValue();
            salInstrument.setNewReferenceTemperature(truncate(temperatureValue, 1));
            tempAtCalibration.setText(salInstrument.getNewReferenceTemperature().toString());
            /**
             * Now re-add the listeners
             */
            tempAtCalibration.addModifyListener(textChangeListener);
            tempAtCalibration.addVerifyListener(textChangeListener);
        }
    }

    /**
     * Commits the staged calibration when Accept is pressed. The numeric values are written to the
     * model, the live readings are cleared, logging restarts, the calibration is stored if the
     * model has a file path, and the editor returns to its Information page.
     */
    private class AcceptConfigurationListener extends
            SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            // Every numeric box must parse, newAlpha included; zeroDriftConstant is skipped when
            // null. On failure Accept is disabled and nothing is written.
            if (!parsesAsNumbers(newstandard1, newsample1, newsample0, newstandard0, kvalue,
                    newAlpha, tempAtCalibration, slopeDriftConstant, zeroDriftConstant)) {
                acceptButton.setEnabled(false);
                return;
            }
            // The bottle number is not checked here; BottleChangeListener has already disabled
            // Accept for an empty box.
            salInstrument.setNewBottleNumber(bottle.getText());
            salInstrument.setNewVStandard1(Double.parseDouble(newstandard1
                    .getText()));
            salInstrument.setNewVSample1(Double.parseDouble(newsample1
                    .getText()));
            salInstrument.setNewVSample0(Double.parseDouble(newsample0
                    .getText()));
            salInstrument.setNewVStandard0(Double.parseDouble(newstandard0
                    .getText()));
            // On accept the K value goes through setK15Value, while edits stage it through
            // setNewKvalue.
            salInstrument.setK15Value(Double.parseDouble(kvalue
                    .getText()));
            salInstrument
                    .setAlpha(Double.parseDouble(newAlpha.getText()));
            // The reference temperature is truncated to one decimal again, so a typed 21.56 is
            // committed as 21.5.
            salInstrument.setNewReferenceTemperature(truncate(Double.parseDouble(tempAtCalibration.getText()), 1));
            salInstrument.setNewTemperatureSlopeDriftCoefficient(Double.parseDouble(slopeDriftConstant.getText()));
            if (salInstrument.isMS315()) {
                salInstrument.setNewTemperatureZeroDriftCoefficient(Double.parseDouble(zeroDriftConstant.getText()));
            }
            // Readings taken under the old calibration are cleared to null before logging
            // restarts.
            salInstrument.setSalinityValue(null);
            salInstrument.setTemperatureValue(null);
            salInstrument.setSampleConductivity(null);
            salInstrument.setStandardConductivity(null);
            salInstrument.setStandardDeviationOfSalinity(null);
            salInstrument.startMS310Logging();
            // Without a file path the new calibration stays only in the model.
            if (salInstrument.getFilePath() != null) {
                salInstrument.storeNewMS310Calibration();
            }
            // Change the PropertiesEditor back to the information Page
            IPartService service = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getService(
                            IPartService.class);
            // The cast expects the active workbench part to be the PropertiesEditor hosting this
            // page. setActivePage then selects the page whose id is "Information".
            PropertiesEditor page = (PropertiesEditor) service
                    .getActivePart();
            page.setActivePage("Information"); //$NON-NLS-1$
        }
    }

    /**
     * Shared by every numeric calibration box. verifyText limits typing to the characters of a
     * number, and modifyText checks every box and, when all parse, stages all of them. Each
     * handler detaches this listener from the edited box while it works, so its own setText calls
     * do not re-enter it.
     */
    private class TextChangeListener implements ModifyListener,
            VerifyListener {

        @Override
        public void modifyText(ModifyEvent event) {
            ((Text) event.widget).removeVerifyListener(this);
            ((Text) event.widget).removeModifyListener(this);
            boolean acceptButtonEnabled = true;
            // A lone decimal point is completed to "0."
            if (((Text) event.widget).getText().equals(".")) {
                ((Text) event.widget).setText("0.");
            }

            // Every box must hold a number, the edited one included; otherwise nothing is staged.
            // An empty box, or a value such as "-" or "-.", does not parse: Accept is disabled and
            // the model keeps its previous values. Every staged value is re-read from its box on
            // each edit, not just the edited one.
            if (!parsesAsNumbers(kvalue, newsample0, newsample1, newstandard0, newstandard1,
                    slopeDriftConstant, zeroDriftConstant, tempAtCalibration)
                    || !parsesAsNumbers(temperatureTextBox)) {
                // Accept is disabled while the box keeps its text, so the user can finish typing a
                // value such as "-".
                acceptButtonEnabled = false;
                acceptButton.setEnabled(acceptButtonEnabled);
                ((Text) event.widget).addVerifyListener(this);
                ((Text) event.widget).addModifyListener(this);
                return;
            }
            // All values are staged before newAlpha is refreshed from getNewAlpha.
            salInstrument.setNewKvalue(Double.parseDouble(kvalue
                    .getText()));
            salInstrument.setNewVSample0(Double.parseDouble(newsample0
                    .getText()));
            salInstrument.setNewVSample1(Double.parseDouble(newsample1
                    .getText()));
            salInstrument.setNewVStandard0(Double.parseDouble(newstandard0
                    .getText()));
            salInstrument.setNewVStandard1(Double.parseDouble(newstandard1
                    .getText()));
            salInstrument.setNewTemperatureSlopeDriftCoefficient(Double
                    .parseDouble(slopeDriftConstant.getText()));
            if (salInstrument.isMS315()) {
                salInstrument.setNewTemperatureZeroDriftCoefficient(Double.parseDouble(zeroDriftConstant.getText()));
            }
            Double newRefTemperature = Double.parseDouble(tempAtCalibration.getText());
            // The reference temperature is staged truncated to one decimal while the box keeps
            // what was typed; for example, 21.59 in the box stages 21.5.
            Double truncatedTemperature = truncate(newRefTemperature, 1);
            salInstrument.setNewReferenceTemperature(truncatedTemperature);
            newAlpha.setText(String.format(Locale.ENGLISH,
                    valueFormat, salInstrument.getNewAlpha()));
            // A new TemperatureCalibration is built from all coefficient boxes in order. It
            // replaces the model's temperature coefficients on every edit, even one to an
            // unrelated box.
            Double temperatures[] = new Double[temperatureTextBox.length];
            for (int i = 0; i < temperatureTextBox.length; i++) {
                temperatures[i] = Double.parseDouble(temperatureTextBox[i].getText());
            }
            TemperatureCalibration temperatureCal = new TemperatureCalibration(temperatures);
            salInstrument.setTemperatureCoefficients(temperatureCal);
            // After staging, Accept follows the model's isDirty flag.
            acceptButtonEnabled = salInstrument.isDirty();
            acceptButton.setEnabled(acceptButtonEnabled);
            ((Text) event.widget).addVerifyListener(this);
            ((Text) event.widget).addModifyListener(this);
        }

        /**
         * Starts from refusal and allows a change only by its typed character: digits, Backspace
         * and Delete. A '.' is allowed when the box has none or its whole text is selected, and a
         * '-' at position 0 under the same condition. For example, '.' typed into "12.5" is
         * refused, but replaces it when "12.5" is fully selected. A change with no typed
         * character, such as one from setText, is refused.
         */
        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            event.doit = false;
            char keyPressed = event.character;
            Integer position = event.start;
            String textFieldContent = ((Text) event.widget).getText();
            String selectedText = ((Text) event.widget).getSelectionText();

            /**
             * Only digits, one decimal point and a leading minus sign are allowed
             */
            if (Character.isDigit(keyPressed)) {
                event.doit = true;
            }
            if (keyPressed == SWT.BS) {
                event.doit = true;
            }
            if (keyPressed == SWT.BS || keyPressed == SWT.DEL) {
                event.doit = true;
            }
            if ((!textFieldContent.contains(".") || (textFieldContent.equals(selectedText)))
                    && keyPressed == '.') {
                event.doit = true;
            }
            if ((!textFieldContent.contains("-") || (textFieldContent.equals(selectedText))) &&
                    keyPressed == '-' && position == 0) {
                event.doit = true;
            }
            ((Text) event.widget).addModifyListener(this);
        }
    }

    /**
     * Handles the free-text bottle box. An empty box disables Accept and stages nothing; any other
     * text is staged through setNewBottleNumber and Accept follows isDirty. verifyText caps the
     * length but does not restrict which characters are used.
     */
    private class BottleChangeListener implements ModifyListener,
            VerifyListener {

        @Override
        public void modifyText(ModifyEvent event) {
            ((Text) event.widget).removeVerifyListener(this);
            ((Text) event.widget).removeModifyListener(this);
            boolean acceptButtonEnabled = true;
            // Unlike the numeric boxes, an empty bottle number is the only text rejected here.
            if (((Text) event.widget).getText().length() == 0) {
                acceptButtonEnabled = false;
                acceptButton.setEnabled(acceptButtonEnabled);
                ((Text) event.widget).addVerifyListener(this);
                ((Text) event.widget).addModifyListener(this);
                return;
            }
            salInstrument.setNewBottleNumber(bottle.getText());
            acceptButtonEnabled = salInstrument.isDirty();
            acceptButton.setEnabled(acceptButtonEnabled);
            ((Text) event.widget).addVerifyListener(this);
            ((Text) event.widget).addModifyListener(this);
        }

        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            event.doit = false;
            char keyPressed = event.character;
            String textFieldContent = ((Text) event.widget).getText();
            String selectedText = ((Text) event.widget).getSelectionText();
            // The cap counts the text after the change, so pasted or replaced text is measured as
            // it would end up.
            int maxBottleNumberCharacters = 5;
            // Counts what results after the selection is replaced by the inserted text. "1234"
            // with nothing selected plus one typed character gives 5 and is allowed. "12345" plus
            // one gives 6 and is refused unless part of it is selected, or the key is Backspace or
            // Delete.
            if ((textFieldContent.length() - selectedText.length() + event.text.length()) <= maxBottleNumberCharacters) {
                event.doit = true;
            }
            // Backspace and Delete are always allowed, so an over-long value can still be
            // shortened.
            if (keyPressed == SWT.BS || keyPressed == SWT.DEL) {
                event.doit = true;
            }
            ((Text) event.widget).addModifyListener(this);
        }
    }

    /**
     * Keeps the fill and flush timer boxes in step with the stored timings. Each change is parsed
     * as an integer and saved for the selected cell. With the sample cell selected, the fill box
     * writes PUMP_FILL_TIME and sampleFillTime, otherwise PUMP_STANDARD_FILL_TIME and
     * standardFillTime; the flush box maps the same way. An empty box is ignored, keeping the
     * previous timing.
     */
    protected class MS310FillFlushTextListener implements ModifyListener,
            VerifyListener {

        Text textwidget;

        @Override
        public void modifyText(ModifyEvent event) {
            // Any widget other than the fill box is treated as the flush box.
            if (event.widget.equals(fillTimerLengthText)) {
                String textContent = fillTimerLengthText.getText();
                if ((textContent == null) || (textContent.length() == 0)) {
                    return;
                }
                // verifyText lets only digits be typed. A saved 0 is read back as unset by
                // getPumpDefaultsFromPreferences and replaced by the default.
                int timeSetting = Integer.parseInt(textContent);
                if (sampleButton.getSelection()) {
                    store.setValue(instrument.getSerialID()
                                    + "PUMP_FILL_TIME", timeSetting);
                    sampleFillTime = timeSetting;
                } else {
                    store.setValue(instrument.getSerialID()
                                    + "PUMP_STANDARD_FILL_TIME",
                            timeSetting);
                    standardFillTime = timeSetting;
                }
            } else {
                String textContent = flushTimerLengthText.getText();
                if ((textContent == null) || (textContent.length() == 0)) {
                    return;
                }
                int timeSetting = Integer.parseInt(textContent);
                if (sampleButton.getSelection()) {
                    store.setValue(instrument.getSerialID()
                                    + "PUMP_FLUSH_TIME", timeSetting);
                    sampleFlushTime = timeSetting;
                } else {
                    store.setValue(instrument.getSerialID()
                                    + "PUMP_STANDARD_FLUSH_TIME",
                            timeSetting);
                    standardFlushTime = timeSetting;
                }
            }
        }

        /**
         * Starts from refusal and lets through only digits, Backspace and Delete, so the timings
         * stay non-negative whole numbers.
         */
        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            event.doit = false;
            char keyPressed = event.character;
            ((Text) event.widget).getText();
            if (Character.isDigit(keyPressed)) {
                event.doit = true;
            }
            if (keyPressed == SWT.BS) {
                event.doit = true;
            }
            if (keyPressed == SWT.BS || keyPressed == SWT.DEL) {
                event.doit = true;
            }
            // We don't allow the decimal point here
            if (keyPressed == '.') {
                event.doit = false;
            }
            ((Text) event.widget).addModifyListener(this);
        }
    }

    /**
     * Saves the software-control choice before refreshing the controls, because
     * setStateOfPumpControls rereads the flag from the store. It then stops any pump action and
     * tells the instrument whether software control is on.
     */
    public class PumpSoftwareControlListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent event) {
            isPumpSoftwareControlled = pumpControlSwitchToManualButton.getSelection();
            store.setValue(instrument.getSerialID() + "PUMP_SOFTWARE_CONTROL", isPumpSoftwareControlled);
            setStateOfPumpControls(false);
            try {
                // These run after the controls are already updated, so a failure here is only
                // logged and the controls keep the new state.
                salInstrument.stopPump(false);
                salInstrument.enableSoftwarePumpControl(isPumpSoftwareControlled);
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

}

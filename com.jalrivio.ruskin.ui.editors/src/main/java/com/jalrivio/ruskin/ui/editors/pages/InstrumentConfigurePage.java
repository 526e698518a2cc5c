/*
 * Shows one instrument's configuration in an SWT form page and writes each edit straight to the
 * ClientLoggerModel through one selection listener per control. createFormContent builds the
 * widget tree once, registers the page for the model's property events and runs a first enablement
 * pass. populate refills every value on the UI thread while the period and value listeners are
 * detached. update, reached through USER_CHANGE events, recomputes enablement through controlSWT.
 * Combo positions map to instrument channel indices through parallel lists that populate rebuilds
 * and the listeners read; revert copies hardware settings back into the model and repopulates.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.Schedule;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.instrument.listeners.ThresholdingValueListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.joda.time.Duration;

/**
 * The page listens to the instrument model for property changes, and a USER_CHANGE event leads to
 * update(), which recomputes which controls may be edited. Widget fields are created once in
 * createFormContent and later refilled by populate. ORANGE and GRAY are created and owned here and
 * are freed in dispose.
 */
public class InstrumentConfigurePage extends RBRInstrumentFormPage implements IPropertyChangeListener {

    private Logger debugLogger = Log4JLogger.getClientLogger();

    // the ID of this page
    public static final String ID = "com.jalrivio.ruskin.views.properties.instrument.properties.dataset.InstrumentConfigureTab";

    /**
     * Display strings read once from the localized Messages class when this class loads; the
     * labels, tool tips and section texts below use them.
     */
    public static String AVERAGING_DURATION_LABEL = Messages.InstrumentConfigurePage_AVERAGING_DURATION_LABEL;
    public static String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
    public static String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
    public static String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
    public static String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;
    public static String ENABLE_6HZ = Messages.InstrumentConfigurePage_ENABLE_6HZ;
    public static String ENABLE_6HZ_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;
    public static String ENABLE_AVERAGING = Messages.InstrumentConfigurePage_ENABLE_AVERAGING;
    public static String ENABLE_AVERAGING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_AVERAGING_TOOL_TIP;
    public static String ENABLE_DATA_STORAGE = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;
    public static String ENABLE_DATA_STORAGE_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
    public static String ENABLE_ENG_UNITS = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;
    public static String ENABLE_ENG_UNITS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
    public static String ENABLE_HYSTERESIS = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS;
    public static String ENABLE_HYSTERESIS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS_TOOL_TIP;
    public static String ENABLE_LED = Messages.InstrumentConfigurePage_ENABLE_LED;
    public static String ENABLE_LED_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
    public static String ENABLE_LOGONPOWERUP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP;
    public static String ENABLE_LOGONPOWERUP_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP_TOOL_TIP;
    public static String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
    public static String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
    public static String ENABLE_THRESHOLDING = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING;
    public static String ENABLE_THRESHOLDING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING_TOOL_TIP;
    public static String REVERT_BUTTON = Messages.InstrumentConfigurePage_REVERT_BUTTON;
    public static String THRESHOLDING_CHECK_INTERVAL = Messages.InstrumentConfigurePage_THRESHOLDING_CHECK_INTERVAL;
    //Tools tips which are a bit longer.
    public static String THRESHOLDING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_THRESHOLDING_COMP_TOOLTIP;
    public static String AVERAGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AVERAGING_COMP_TOOLTIP;
    public static String HYSTERESIS_COMP_TOOLTIP = Messages.InstrumentConfigurePage_HYSTERESIS_COMP_TOOLTIP;
    public static String PROFILING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_PROFILING_COMP_TOOLTIP;
    public static String AUTORANGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AUTORANGING_COMP_TOOLTIP;

    /**
     * ORANGE and GRAY are new Color resources, so dispose() frees them. WHITE is a display system
     * color, which SWT owns and which must not be disposed, so dispose() leaves it alone.
     */
    private Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
    private Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
    private Color GRAY = new Color(Display.getCurrent(), RGBConstants.CUSTOM_GRAY);

    public ISelectionListener listener;
    /**
     * Kept as fields so populate can remove and later re-add these exact listener instances around
     * its refill.
     */
    private SelectionListener averagingPeriodListener, thresholdingPeriodListener;
    /**
     * Built in createFormContent with the instrument and the threshold text box. populate calls
     * disable() on it before writing the formatted threshold and enable() afterwards.
     */
    private ThresholdingValueListener thresholdingValueListener;
    private Composite parent, settingsComposite, buttonComposite;
    private Label loggerStatusLabel;
    private Button streamingEnableButton, engineeringUnitsEnableButton, samplingLedEnableButton;
    private Combo baudRateDropDown;
    private Label baudRateLabel;
    private Button logOnPowerUpButton;
    //These are at the current level for setting enabling.
    private Button storeDataEnableButton, profilingEnableButton, averagingEnableButton;
    private Composite thresholdingSubComposite, averagingSubComposite, profilingSubComposite, autorangingSubComposite;
    private Button thresholdingEnableButton;
    /**
     * channelCombo lists thresholding channels in the order of thresholdingChannelIndices.
     * autorangingCombo lists auto-ranging channels in the order of the autoRanging lists. In
     * autorangingModeCombo item 0 is auto-ranging and item 1 is fixed gain.
     */
    private Combo channelCombo, relativeCombo, autorangingCombo, autorangingModeCombo, autorangingGainCombo;
    private Text thresholdingValueText;
    private Label thresholdingPeriodLabel;
    //These are at one level below for setting the hysteresis options
    private Composite hysteresisSubComposite;
    private Button hysteresisEnableButton;
    private CDateTime hysteresisDurationCDateTime;
    private Label hysteresisDurationLabel;
    private Button revertSettingsButton;
    private Section configureSection;
    private Label avrDurationLabel;
    /**
     * Both are duration pickers. The thresholding one holds the check interval and the averaging
     * one the averaging duration; their listeners convert the picked milliseconds to whole
     * seconds.
     */
    private CDateTime thresholdingPeriodControl, averagingPeriodControl;
    // Minimum averaging duration in seconds
    private int minAveragingDurationInSeconds = 1;

    /**
     * thresholdingChannelNames and thresholdingChannelIndices are parallel: position i in
     * channelCombo shows name i and stands for instrument channel index i of the second list. For
     * example, if channels 0 to 3 exist and channel 2 is excluded, the names are for 0, 1 and 3,
     * the indices are [0, 1, 3], and instrument channel 3 sits at combo position 2.
     */
    private ArrayList<String> thresholdingChannelNames = new ArrayList<String>();
    private ArrayList<Integer> thresholdingChannelIndices = new ArrayList<Integer>();
    /**
     * The three autoRanging lists are parallel as well, with one entry per auto-ranging channel:
     * display name, instrument channel index, and the gain table that turns combo positions into
     * gain values and back. populate adds to all three in the same loop pass, so their sizes stay
     * equal.
     */
    private ArrayList<String> autoRangingChannelNames = new ArrayList<String>();
    private ArrayList<Integer> autoRangingChannelIndices = new ArrayList<Integer>();
    private ArrayList<AutoRangingInfo.RangeGainInfo> autoRangingGainInfo = new ArrayList<AutoRangingInfo.RangeGainInfo>();
    /**
     * Holds the last channel array read from the instrument. populate and AutorangingModeListener
     * each reload it before walking it.
     */
    private MeasuredChannel[] measuredchannels = null;
    /**
     * Position in autorangingCombo of the channel being edited, set by populate and
     * AutorangingChannelListener. The gain and mode listeners use it to pick both the instrument
     * channel index and the gain table. It stays null until populate finds at least one
     * auto-ranging channel.
     */
    private Integer autorangingSelection;
    /**
     * Set to true by setHasGenericCard when a channel with the GENERIC key exists; controlSWT then
     * keeps the engineering units box disabled whatever the instrument reports.
     */
    private boolean hasGenericCard = false;

    /**
     * @param editor
     * @param id
     * @param title
     */
    public InstrumentConfigurePage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
        // setHasGenericCard runs here once, right after the superclass has taken the instrument.
        // The generic-card flag therefore reflects the channels known at construction; populate
        // does not recompute it.
        super(editor, id, title, instrument);
        this.setHasGenericCard();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        // The body holds a title-less section whose client, parent, has two rows. The first is
        // settingsComposite, with a bordered options box and a bordered box for averaging,
        // profiling, thresholding, hysteresis and auto-ranging. The second is buttonComposite,
        // with the revert button and the status label. Controls are only built here; their values
        // come from populate.
        ScrolledForm form = managedForm.getForm();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        final FormToolkit toolkit = managedForm.getToolkit();
        // This default Unicode font is applied to the thresholding and auto-ranging combos built
        // below, whose channel entries include unit names.
        Font font = FontConstants.getDefaultUnicodeFont();

        configureSection = toolkit.createSection(form.getBody(), Section.NO_TITLE);

        // This text is replaced by the instrument name at the end of this method.
        configureSection.setText(CONFIGURATION);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = 632;
        configureSection.setLayoutData(gd);

        parent = toolkit.createComposite(configureSection);
        configureSection.setClient(parent);
        GridLayout parentLayout = new GridLayout();
        parentLayout.makeColumnsEqualWidth = true;
        parentLayout.numColumns = 1;
        parentLayout.verticalSpacing = 5;
        parent.setLayout(parentLayout);

        settingsComposite = new Composite(parent, SWT.NONE);
        GridLayout settingsLayout = new GridLayout();
        settingsLayout.numColumns = 1;
        settingsComposite.setLayout(settingsLayout);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        settingsComposite.setLayoutData(gd);
        settingsComposite.setBackground(WHITE);

        //Adding in a related set of buttons which should go together.
        Composite optionsComposite = new Composite(settingsComposite, SWT.BORDER);
        optionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout optionsLayout = new GridLayout();
        optionsLayout.makeColumnsEqualWidth = true;
        optionsLayout.verticalSpacing = 2;
        // Two equal columns, filled row by row: streaming beside engineering units, storage beside
        // LED, then the baud rate block in the first column spanning two rows, with power-up
        // logging beside it.
        optionsLayout.numColumns = 2;
        optionsComposite.setLayout(optionsLayout);
        optionsComposite.setBackground(WHITE);

        streamingEnableButton = new Button(optionsComposite, SWT.CHECK);
        streamingEnableButton.setText(ENABLE_STREAMING_DATA);
        streamingEnableButton.setToolTipText(ENABLE_STREAMING_DATA_TOOL_TIP);
        // Each check box in this block has its own listener that writes the box's new state to the
        // instrument as soon as it is toggled. The page buffers nothing.
        streamingEnableButton.addSelectionListener(new StreamingListener());
        streamingEnableButton.setBackground(WHITE);

        engineeringUnitsEnableButton = new Button(optionsComposite, SWT.CHECK);
        engineeringUnitsEnableButton.setText(ENABLE_ENG_UNITS);
        engineeringUnitsEnableButton.setToolTipText(ENABLE_ENG_UNITS_TOOL_TIP);
        engineeringUnitsEnableButton.addSelectionListener(new EngineeringUnitsListener());
        engineeringUnitsEnableButton.setBackground(WHITE);

        // The storage box shows the inverse of the instrument's inhibit data storage flag.
        // StoreDataListener and populate both apply that inversion.
        storeDataEnableButton = new Button(optionsComposite, SWT.CHECK);
        storeDataEnableButton.setText(ENABLE_DATA_STORAGE);
        storeDataEnableButton.setToolTipText(ENABLE_DATA_STORAGE_TOOL_TIP);
        storeDataEnableButton.addSelectionListener(new StoreDataListener());
        storeDataEnableButton.setBackground(WHITE);

        samplingLedEnableButton = new Button(optionsComposite, SWT.CHECK);
        samplingLedEnableButton.setText(ENABLE_LED);
        samplingLedEnableButton.setToolTipText(ENABLE_LED_TOOL_TIP);
        samplingLedEnableButton.addSelectionListener(new SamplingLedListener());
        samplingLedEnableButton.setBackground(WHITE);

        Composite baudRateComposite = new Composite(optionsComposite, SWT.NONE);
        GridLayout baudRateLayout = new GridLayout();
        baudRateLayout.numColumns = 2;
        baudRateComposite.setLayout(baudRateLayout);
        // Spans two rows of the options grid, so the power-up check box sits to its right in the
        // second column.
        baudRateComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 2));
        baudRateComposite.setBackground(WHITE);
        // Adding a combo box for the baud rate. The rates are hard coded.
        baudRateDropDown = new Combo(baudRateComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The items are plain decimal strings so BaudRateListener can parse the selected one with
        // Integer.parseInt. populate sets the combo text from the saved connection speed.
        baudRateDropDown.setItems(new String[] { "1200", "2400", "4800", "9600", "19200" });
        baudRateDropDown.pack();
        baudRateDropDown.setToolTipText(BAUD_RATE_COMBO_TOOL_TIP);
        baudRateDropDown.addSelectionListener(new BaudRateListener());
        baudRateDropDown.setBackground(WHITE);

        baudRateLabel = new Label(baudRateComposite, SWT.NONE);
        baudRateLabel.setText(BAUD_RATE_LABEL);
        baudRateLabel.setToolTipText(BAUD_RATE_LABEL_TOOL_TIP);
        baudRateLabel.setBackground(WHITE);

        // Adding in the power up trigger
        logOnPowerUpButton = new Button(optionsComposite, SWT.CHECK);
        logOnPowerUpButton.setText(ENABLE_LOGONPOWERUP);
        logOnPowerUpButton.setToolTipText(ENABLE_LOGONPOWERUP_TOOL_TIP);
        // PowerOnLogListener writes the auto-run flag. populate disables this box for instruments
        // without an external power connector.
        logOnPowerUpButton.addSelectionListener(new PowerOnLogListener());
        logOnPowerUpButton.setBackground(WHITE);

        Composite subComposite = new Composite(settingsComposite, SWT.BORDER);
        subComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout subLayout = new GridLayout();
        subLayout.makeColumnsEqualWidth = false;
        subLayout.verticalSpacing = 2;
        subComposite.setLayout(subLayout);
        subComposite.setBackground(WHITE);

        averagingSubComposite = new Composite(subComposite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.heightHint = 30;
        gridData.grabExcessHorizontalSpace = true;
        averagingSubComposite.setLayoutData(gridData);
        GridLayout averagingLayout = new GridLayout();
        // Three columns: enable box, duration picker and its label.
        averagingLayout.numColumns = 3;
        averagingSubComposite.setLayout(averagingLayout);
        averagingSubComposite.setBackground(WHITE);

        averagingEnableButton = new Button(averagingSubComposite, SWT.CHECK);
        averagingEnableButton.setText(ENABLE_AVERAGING);
        averagingEnableButton.setToolTipText(ENABLE_AVERAGING_TOOL_TIP);
        averagingEnableButton.addSelectionListener(new AveragingListener());
        averagingEnableButton.setBackground(WHITE);

        averagingPeriodControl = new CDateTime(averagingSubComposite, 67108865);
        gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gridData.widthHint = 75;
        averagingPeriodControl.setLayoutData(gridData);
        // The floor is minAveragingDurationInSeconds in milliseconds, 1 * 1000 = 1000 ms, so the
        // picker cannot go below one second and AveragingPeriodListener always writes at least 1.
        averagingPeriodControl.setMinimumDuration(new Duration(minAveragingDurationInSeconds * 1000));
        averagingPeriodControl.setBackground(WHITE);
        // Stored in a field so populate can remove and re-add this same instance.
        averagingPeriodListener = new AveragingPeriodListener();
        averagingPeriodControl.addSelectionListener(averagingPeriodListener);
        averagingPeriodControl.pack();

        avrDurationLabel = new Label(averagingSubComposite, SWT.NONE);
        avrDurationLabel.setText(AVERAGING_DURATION_LABEL);
        avrDurationLabel.setBackground(WHITE);

        Label s1 = toolkit.createSeparator(subComposite, SWT.HORIZONTAL);
        s1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        //The 6Hz profiling on / off button.

        profilingSubComposite = new Composite(subComposite, SWT.NONE);
        profilingSubComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        profilingSubComposite.setLayout(new GridLayout());
        toolkit.adapt(profilingSubComposite);
        // adapt applies the form toolkit's look first; the white background set afterwards takes
        // effect because it comes later.
        profilingSubComposite.setBackground(WHITE);

        profilingEnableButton = new Button(profilingSubComposite, SWT.CHECK);
        profilingEnableButton.setText(ENABLE_6HZ);
        profilingEnableButton.setToolTipText(ENABLE_6HZ_TOOL_TIP);
        profilingEnableButton.addSelectionListener(new ProfilingListener());
        profilingEnableButton.setBackground(WHITE);

        thresholdingSubComposite = new Composite(subComposite, SWT.NONE);
        GridLayout thresholdingLayout = new GridLayout();
        thresholdingLayout.numColumns = 3;
        // Three columns. The first row holds the enable box, interval label and interval picker;
        // the second holds the channel combo, the greater/less combo and the value text.
        thresholdingSubComposite.setLayout(thresholdingLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        thresholdingSubComposite.setLayoutData(gridData);
        thresholdingSubComposite.setBackground(WHITE);

        thresholdingEnableButton = new Button(thresholdingSubComposite, SWT.CHECK);
        thresholdingEnableButton.setText(ENABLE_THRESHOLDING);
        thresholdingEnableButton.setToolTipText(ENABLE_THRESHOLDING_TOOL_TIP);
        thresholdingEnableButton.addSelectionListener(new ThresholdingListener());
        thresholdingEnableButton.setBackground(WHITE);

        thresholdingPeriodLabel = toolkit.createLabel(thresholdingSubComposite, THRESHOLDING_CHECK_INTERVAL, SWT.NONE);
        thresholdingPeriodLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        thresholdingPeriodLabel.setBackground(WHITE);

        thresholdingPeriodControl = new CDateTime(thresholdingSubComposite, 67108865);
        gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gridData.widthHint = 75;
        thresholdingPeriodControl.setLayoutData(gridData);
        // The interval shows as hours, minutes and seconds. ThresholdingPeriodListener converts
        // the picked duration to whole seconds.
        thresholdingPeriodControl.setPattern("hh:mm:ss");

        // A zero floor lets a stored zero interval be shown. ThresholdingListener raises the floor
        // to one second when thresholding is switched on with a zero interval.
        thresholdingPeriodControl.setMinimumDuration(new Duration(0));
        thresholdingPeriodListener = new ThresholdingPeriodListener();
        thresholdingPeriodControl.addSelectionListener(thresholdingPeriodListener);
        thresholdingPeriodControl.setBackground(WHITE);

        channelCombo = new Combo(thresholdingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gridData.widthHint = 200;
        channelCombo.setLayoutData(gridData);
        // Placeholder entry only; populate replaces the items with thresholdingChannelNames.
        channelCombo.setItems(new String[] { "           " });
        channelCombo.addSelectionListener(new ChannelListener());
        channelCombo.setFont(font);
        channelCombo.setBackground(WHITE);

        // Adding a combo box to set whether it is greater or less than
        relativeCombo = new Combo(thresholdingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Item 0 means greater than and item 1 means less than. RelativeListener and populate both
        // rely on this order.
        relativeCombo.setItems(new String[] { ">", "<" });
        relativeCombo.addSelectionListener(new RelativeListener());
        relativeCombo.setFont(font);
        relativeCombo.setBackground(WHITE);
        relativeCombo.pack();

        // Adding a text box to set value threshold must be exceeded for this to work.
        thresholdingValueText = new Text(thresholdingSubComposite, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
        gridData.widthHint = 100;
        thresholdingValueText.setLayoutData(gridData);
        // Placeholder content only; populate overwrites it with the formatted threshold or an
        // empty string.
        thresholdingValueText.setText("                 ");
        thresholdingValueText.setBackground(WHITE);
        thresholdingValueText.pack();
        // This listener is not attached through addSelectionListener as the other controls are. It
        // is given the instrument and the text box, and populate switches it off and on around its
        // refill.
        this.thresholdingValueListener = new ThresholdingValueListener(this.instrument, thresholdingValueText);

        Label fillerLabel = new Label(averagingSubComposite, SWT.NONE); // Filler

        // The hysteresis if it exists
        hysteresisSubComposite = new Composite(subComposite, SWT.NONE);
        GridLayout hysteresisLayout = new GridLayout();
        // Five columns; only the enable box and the duration picker are added, so both sit on one
        // row.
        hysteresisLayout.numColumns = 5;
        hysteresisSubComposite.setLayout(hysteresisLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.grabExcessHorizontalSpace = true;
        hysteresisSubComposite.setLayoutData(gridData);
        hysteresisSubComposite.setBackground(WHITE);

        hysteresisEnableButton = new Button(hysteresisSubComposite, SWT.CHECK);
        hysteresisEnableButton.setText(ENABLE_HYSTERESIS);
        hysteresisEnableButton.setToolTipText(ENABLE_HYSTERESIS_TOOL_TIP);
        hysteresisEnableButton.addSelectionListener(new HysteresisListener());
        hysteresisEnableButton.setBackground(WHITE);

        hysteresisDurationCDateTime = new CDateTime(hysteresisSubComposite, 67117057);
        hysteresisDurationCDateTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // Starts at one second. populate replaces the value, floor, ceiling and step using the
        // instrument's hysteresis sample count and sampling mode.
        hysteresisDurationCDateTime.setSelection(new Duration(1000));
        // Every change in the picker recomputes the hysteresis sample count through
        // setHyteresisValue.
        hysteresisDurationCDateTime.addSelectionListener(new HysteresisDurationListener());

        //Seperating the two
        Label s2 = toolkit.createSeparator(subComposite, SWT.HORIZONTAL);
        s2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // The auto-ranging gains if instrument has them
        autorangingSubComposite = new Composite(subComposite, SWT.NONE);
        GridLayout autorangingLayout = new GridLayout();
        // Five columns, of which the channel, mode and fixed-gain combos use three, all on one
        // row.
        autorangingLayout.numColumns = 5;
        autorangingSubComposite.setLayout(autorangingLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.grabExcessHorizontalSpace = true;
        autorangingSubComposite.setLayoutData(gridData);
        autorangingSubComposite.setBackground(WHITE);

        // Combo box for the channel
        autorangingCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gridData.widthHint = 200;
        autorangingCombo.setLayoutData(gridData);
        autorangingCombo.setItems(new String[] { "           " });
        autorangingCombo.addSelectionListener(new AutorangingChannelListener());
        autorangingCombo.setFont(font);
        autorangingCombo.setBackground(WHITE);

        // Adding a dropdown to set autoranging gain to be adjusted in an automated fashion or fixed value.
        autorangingModeCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        autorangingModeCombo.setLayoutData(gridData);
        // Item 0 stands for auto-ranging, which is switching mode 3, and item 1 for fixed gain,
        // which covers modes 0 to 2. populate, AutorangingChannelListener and
        // AutorangingModeListener all use these positions.
        autorangingModeCombo.setItems(new String[] { "Auto-ranging", "Fixed gain" });
        autorangingModeCombo.addSelectionListener(new AutorangingModeListener());
        autorangingModeCombo.setFont(font);
        autorangingModeCombo.setBackground(WHITE);
        autorangingModeCombo.pack();

        // Adding a dropdown to select the fixed gain.
        autorangingGainCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gridData.widthHint = 100;
        autorangingGainCombo.setLayoutData(gridData);
        // Placeholder entry only; populate and AutorangingChannelListener fill it from the
        // selected channel's gain table.
        autorangingGainCombo.setItems(new String[] { "          " });
        autorangingGainCombo.addSelectionListener(new AutorangingGainListener());
        autorangingGainCombo.setFont(font);
        autorangingGainCombo.setBackground(WHITE);

        // Now adding in the bottom for the buttons
        GridLayout dateTimeLayout = new GridLayout();
        dateTimeLayout.numColumns = 3;
        dateTimeLayout.verticalSpacing = 5;
        buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayout(dateTimeLayout);
        gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        buttonComposite.setLayoutData(gd);
        buttonComposite.setBackground(WHITE);

        // Adding in a revert button which reverts back to the previous statement
        revertSettingsButton = new Button(buttonComposite, SWT.NONE);
        revertSettingsButton.setText(REVERT_BUTTON);
        revertSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        revertSettingsButton.addSelectionListener(new SetupRevertListener());
        // The revert button starts deactivated. controlSWT activates it while the instrument
        // reports dirty settings, and several listeners activate it directly after an edit.
        WidgetUtilities.deactivate(revertSettingsButton);

        // Label showing the result of the schedule check
        loggerStatusLabel = new Label(buttonComposite, SWT.BORDER | SWT.WRAP);
        loggerStatusLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        loggerStatusLabel.setText("");
        loggerStatusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Overwrites the CONFIGURATION text set on the section above with the instrument name.
        this.configureSection.setText(this.instrument.getInstrumentName());

        // Registered only after every widget exists, because a USER_CHANGE event leads to update,
        // which touches the controls. controlSWT then runs once with the current state to set the
        // starting enablement; if the state cannot be read, the error is logged and that first
        // pass is skipped.
        this.instrument.addPropertyChangeListener(this);
        try {
            controlSWT(this.instrument.getInstrumentState());
        } catch (RBRInstrumentException e) {
            this.debugLogger.error(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage#update()
     */
    @Override
    protected void update() {
        // Returns at once if the page's widgets are gone, and does nothing while the page is
        // inactive. The state is read on the calling thread and captured in a final local. It is
        // then passed to the UI thread through asyncExec, because controlSWT changes widgets. The
        // disposed check is repeated inside the runnable, since the page can be closed between
        // posting and running.
        if (parent.isDisposed()) return;
        try {
            if (isActive()) {
                instrument.isHardwareConnected();
                final RBRInstrumentState state = instrument.getInstrumentState();
                display.asyncExec(new Runnable() {
                    public void run() {
                        if (InstrumentConfigurePage.this.parent.isDisposed()) return;
                        controlSWT(state);
                    }
                });
            }
        } catch (RBRInstrumentException e) {
            this.debugLogger.error(e.getSeverity() + ":" + e.getMessage());
            debugLogger.error("Should this close down something???");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage#populate()
     */
    @Override
    protected void populate() {
        // The page is detached from the model's property events for the length of this call. It is
        // re-attached at the end of the method, right after the runnable is posted rather than
        // after it has run.
        instrument.removePropertyChangeListener(this);
        display.asyncExec(new Runnable() {
            public void run() {
                if (InstrumentConfigurePage.this.parent.isDisposed()) return;
                // asyncExec does not allow a thread to be stopped. Hence this need not
                // all go within if(refreshvalues){
                /** Need to empty the arraylist and repopulate it with the new list */
                thresholdingChannelNames = new ArrayList<String>();
                // Fresh lists, so the loops below start empty on every refill. Otherwise each
                // populate would append another copy of every channel, and combo positions would
                // stop matching the index lists.
                thresholdingChannelIndices = new ArrayList<Integer>();
                autoRangingChannelNames = new ArrayList<String>();
                autoRangingChannelIndices = new ArrayList<Integer>();
                autoRangingGainInfo = new ArrayList<AutoRangingInfo.RangeGainInfo>();
                // Reset all our current listeners
                averagingPeriodControl.removeSelectionListener(averagingPeriodListener);
                // The two period listeners and the value listener are detached while values are
                // pushed into the controls, so any selection event raised by this fill is not
                // written back to the instrument. All three are restored after the try block, so
                // they come back even when a read fails.
                thresholdingPeriodControl.removeSelectionListener(thresholdingPeriodListener);
                thresholdingValueListener.disable();

                // Accessing the information from the ViewModel

                try {
                    // The schedule status is refreshed only outside the logging, waiting-to-log,
                    // erasing and profile-logging states. controlSWT locks the controls in those
                    // same four states and clears the status label.
                    RBRInstrumentState instrumentState = instrument.getInstrumentState();
                    if (instrumentState != RBRInstrumentState.STATE_LOGGING && instrumentState != RBRInstrumentState.STATE_NOT_YET_LOGGING && instrumentState != RBRInstrumentState.STATE_ERASING_MEMORY && instrumentState != RBRInstrumentState.STATE_LOGGING_PROFILE) {
                        DisplayDirtyStatus();
                    }

                    instrument.isHardwareConnected();
                    // The saved connection speed's string form goes into the read-only baud rate
                    // combo, which then shows the matching rate.
                    String savedBaudRate = instrument.getConnectionSpeed().toString();
                    baudRateDropDown.setText(savedBaudRate);

                    // The storage box has three cases. If the instrument supports inhibiting
                    // storage, the box shows the inhibit flag inverted, whether or not it streams.
                    // If it supports neither streaming nor inhibiting, the box is ticked. If it
                    // streams but cannot inhibit, the box is left unchanged.
                    if (instrument.hasStreaming()) {
                        streamingEnableButton.setSelection(instrument.isStreamingEnabled());
                        if (instrument.hasInhibitDataStorage()) {
                            storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
                        }
                    } else {
                        if (instrument.hasInhibitDataStorage()) {
                            storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
                        } else {
                            // if instrument with neither of these features sampled and store thus always true
                            storeDataEnableButton.setSelection(true);
                        }
                    }
                    if (instrument.hasEngineeringUnitsOutput()) {
                        engineeringUnitsEnableButton.setSelection(instrument.isEngineeringUnitsOutputEnabled());
                    }
                    if (instrument.hasSamplingLED()) {
                        samplingLedEnableButton.setSelection(instrument.isSamplingLEDEnabled());
                    }
                    // Power-up logging is offered only with an external power connector; otherwise
                    // the box is disabled and keeps its current tick.
                    if (instrument.hasExternalPowerConnector()) {
                        logOnPowerUpButton.setEnabled(true);
                        logOnPowerUpButton.setSelection(instrument.isAutoRunEnabled());
                    } else {
                        logOnPowerUpButton.setEnabled(false);
                    }
                    // An unsupported feature's widgets stay in place; its block turns gray and
                    // gets an explanatory tool tip. The same pattern is used for averaging,
                    // hysteresis, thresholding and auto-ranging below.
                    if (instrument.has6HzProfiling()) {
                        profilingEnableButton.setSelection(instrument.is6HzProfilingEnabled());
                    } else {
                        profilingSubComposite.setBackground(GRAY);
                        profilingSubComposite.setToolTipText(PROFILING_COMP_TOOLTIP);
                        profilingEnableButton.setBackground(GRAY);
                    }

                    if (instrument.hasAveraging()) {
                        averagingEnableButton.setSelection(instrument.isAveragingEnabled());
                        // The instrument reports whole seconds and the picker takes milliseconds,
                        // so 30 s becomes a 30000 ms duration.
                        averagingPeriodControl.setSelection(new Duration(instrument.getAveragingDurationInSeconds() * 1000));
                    } else {
                        averagingSubComposite.setBackground(GRAY);
                        averagingSubComposite.setToolTipText(AVERAGING_COMP_TOOLTIP);
                        averagingEnableButton.setBackground(GRAY);
                        averagingPeriodControl.setBackground(GRAY);
                        avrDurationLabel.setBackground(GRAY);
                    }

                    /**
                     * find out what channels are in the dropdown.
                     */
                    try {
                        // Each auto-ranging channel adds one name, its instrument channel index
                        // and one gain table, which keeps the three lists parallel. The table is
                        // chosen by the channel type key, and any key not matched falls back to
                        // the generic fluorometry table, so every such channel gets an entry.
                        // Channels that do not auto-range add nothing.
                        measuredchannels = instrument.getInstrumentChannels();
                        for (int item = 0; item < measuredchannels.length; item++) {
                            if (measuredchannels[item].getType().isAutoRanging()) {
                                IChannelType type = measuredchannels[item].getType();
                                autoRangingChannelNames.add(type.getCalibrationName() + " (" + type.getUnit() + ")");
                                autoRangingChannelIndices.add(item);

                                if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_TURBIDITY_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURBIDITY.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.SEAPOINT_TURBIDITY_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_UV_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_CHLOROPHYLL_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey()) || measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_PHYCO_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_CRUDE_OIL_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_BTEX_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_CDOM_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_CYANOBATERIA_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_FLUORESCEIN_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_OPTICAL_BRIGHTENERS_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_REFINED_FUELS_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_RHODAMINE_RANGES);
                                } else if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.TURNER_GENERIC.getKey())) {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_GENERIC_RANGES);
                                } else {
                                    autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_GENERIC_RANGES);
                                }

                                debugLogger.debug("Using channel for thresholding combo: " + type.getCalibrationName());
                            } else {
                                debugLogger.debug("Not using channel for autoranging combo: " + measuredchannels[item].getType().getCalibrationName());
                            }
                        }
                        // With no auto-ranging channel, each of the three combos gets an
                        // explanatory entry and is disabled, and the block turns gray.
                        if (autoRangingChannelNames.size() == 0) {
                            autorangingSubComposite.setBackground(GRAY);
                            autorangingCombo.add("No Auto-ranging instrument");
                            autorangingCombo.setText("No Auto-ranging instrument");
                            autorangingCombo.setEnabled(false);
                            autorangingModeCombo.add("n/a");
                            autorangingModeCombo.setText("n/a");
                            autorangingModeCombo.setEnabled(false);
                            autorangingGainCombo.add("n/a");
                            autorangingGainCombo.setText("n/a");
                            autorangingGainCombo.setEnabled(false);
                            autorangingSubComposite.setToolTipText(AUTORANGING_COMP_TOOLTIP);
                        } else {
                            autorangingCombo.setItems(autoRangingChannelNames.toArray(new String[autoRangingChannelNames.size()]));
                            autorangingCombo.select(autoRangingChannelNames.indexOf(0)); // default to the first channel.
                            // setText on this read-only combo selects the first item with that
                            // text, so autorangingSelection below reads back 0, the first
                            // auto-ranging channel.
                            autorangingCombo.setText(autoRangingChannelNames.get(0));
                            autorangingSelection = autorangingCombo.getSelectionIndex();
                            instrument.getAutoRangingSensorType(autoRangingChannelIndices.get(autorangingSelection));
                            // The gain combo is refilled from the selected channel's table before
                            // the gain index is looked up, so the index refers to this list.
                            autorangingGainCombo.setItems(autoRangingGainInfo.get(autorangingSelection).getRangesForDisplay());

                            Integer autoRangingGainSwitchingMode = instrument.getAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection));
                            Integer autoRangingFixedGains = instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection));
                            // The instrument reports a gain value, which the channel's gain
                            // table turns into a position in the gain combo.
                            Integer gainIndex = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(autoRangingFixedGains);

                            // Switching modes below 3 show as Fixed gain (item 1), and mode 3
                            // shows as Auto-ranging (item 0). Mode 0 locks both the mode and gain
                            // combos, mode 1 allows only the gain to change, and mode 2 allows
                            // both. In mode 3 the gain combo shows the stored fixed gain but is
                            // disabled. Any other mode leaves the combos as they were.
                            if (autoRangingGainSwitchingMode.intValue() < 3) {
                                autorangingModeCombo.select(1);
                                autorangingModeCombo.setText(autorangingModeCombo.getItem(1));
                                if (autoRangingGainSwitchingMode.intValue() == 0) {
                                    autorangingModeCombo.setEnabled(false);
                                    autorangingGainCombo.setEnabled(false);
                                    autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
                                } else if (autoRangingGainSwitchingMode.intValue() == 1) {
                                    autorangingModeCombo.setEnabled(false);
                                    autorangingGainCombo.setEnabled(true);

                                    autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
                                } else if (autoRangingGainSwitchingMode.intValue() == 2) {
                                    autorangingModeCombo.setEnabled(true);
                                    autorangingGainCombo.setEnabled(true);

                                    autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
                                }
                                autorangingSubComposite.update();

                            } else if (autoRangingGainSwitchingMode.intValue() == 3) {
                                autorangingModeCombo.select(0);
                                autorangingModeCombo.setText(autorangingModeCombo.getItem(autorangingSelection));
                                autorangingModeCombo.setEnabled(true);

                                // In auto-ranging mode the stored fixed gain is shown through the
                                // same gain-to-position mapping as in fixed gain mode.
                                autorangingGainCombo.select(gainIndex);
                                autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
                                autorangingGainCombo.setEnabled(false);

                            }
                        }
                    } catch (RBRInstrumentException e) {
                        debugLogger.error(e.getMessage());
                    }

                    // Thresholding channels are all channels except auto-ranging channels in
                    // switching mode 3 and channels with the RINKO_DISOLVED_O2 key.
                    // AutorangingModeListener rebuilds this list with the same rule, so combo
                    // positions keep matching thresholdingChannelIndices.
                    if (instrument.hasThresholding()) {
                        thresholdingEnableButton.setSelection(instrument.isThresholdingEnabled());
                        // Testing we have to find if the channel has a autoranging feature with fixed gain selected.

                        try {
                            measuredchannels = instrument.getInstrumentChannels();
                            for (int item = 0; item < measuredchannels.length; item++) {
                                if (measuredchannels[item].getType().isAutoRanging() && instrument.getAutoRangingGainSwitchingMode(item) == 3) {
                                    debugLogger.debug("Not using autoranging channel for thresholding combo: " + measuredchannels[item].getType().getCalibrationName());
                                } else {
                                    IChannelType type = measuredchannels[item].getType();
                                    if (!type.getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
                                        thresholdingChannelNames.add(type.getCalibrationName() + " (" + type.getUnit() + ")");
                                        thresholdingChannelIndices.add(item);
                                        debugLogger.debug("Using channel for thresholding combo: " + type.getCalibrationName());
                                    }
                                }
                            }
                        } catch (RBRInstrumentException e) {
                            debugLogger.error(e.getMessage());
                        }
                        channelCombo.setItems(thresholdingChannelNames.toArray(new String[thresholdingChannelNames.size()]));
                        // The instrument stores a channel index, which the index list turns into a
                        // combo position. For example, with indices [0, 1, 3] a stored index 3
                        // selects position 2. An index not in the list gives -1, which
                        // Combo.select ignores, leaving no selection.
                        Integer thresholdingChannelIndex = instrument.getThresholdingChannelIndex();
                        channelCombo.select(thresholdingChannelIndices.indexOf(thresholdingChannelIndex));
                        // true selects item 0 (greater than), false selects item 1 (less than).
                        relativeCombo.select(instrument.getThresholdingWhenGreaterThan() ? 0 : 1);

                        // Just making sure nothing funny is happening when the value is empty
                        if (instrument.getThresholdingValue() == null || instrument.getThresholdingValue().isNaN()) {
                            thresholdingValueText.setText("");
                        } else {
                            // Formatted with the application locale and exactly four decimals, so
                            // 12.5 shows as 12.5000, or as 12,5000 where the locale uses a decimal
                            // comma.
                            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(RuskinApplicationManager.getApplicationManager().getLocale());
                            df.applyPattern("0.0000");
                            thresholdingValueText.setText(df.format(instrument.getThresholdingValue()));
                        }
                        // The period is held in whole seconds, so 90 s becomes a 90000 ms duration
                        // shown through the hh:mm:ss pattern.
                        Duration duration = new Duration(instrument.getThresholdingSamplingPeriod() * 1000);
                        thresholdingPeriodControl.setSelection(duration);

                        if (instrument.hasThresholdingHysteresis()) {
                            hysteresisEnableButton.setSelection(instrument.isThresholdingHysteresisEnabled());

                            // The instrument stores hysteresis as a sample count, and the picker
                            // shows it as a duration. At 6 Hz profiling the count is divided by
                            // six with integer division before scaling to milliseconds, so 13
                            // samples show as 13 / 6 * 1000 = 2000 ms. In that mode the picker
                            // steps in whole seconds from a one-second floor.
                            Long samples = instrument.getThresholdingHysteresisDurationInSamples().longValue();
                            if (instrument.is6HzProfilingEnabled()) {
                                hysteresisDurationCDateTime.setMinimumDuration(new Duration(1000));
                                hysteresisDurationCDateTime.setSelection(new Duration(samples / 6 * 1000));
                                hysteresisDurationCDateTime.setIncrement(new Duration(1000));

                            } else {
                                // At the logging rate the range runs from one sampling period up
                                // to the largest whole number of periods that fits in a day of
                                // 86400000 ms. A 1500 ms period gives 57600 samples and an
                                // 86400000 ms ceiling; 7000 ms gives 12342 samples and 86394000
                                // ms. A period longer than a day gives 0, which is raised to 1, so
                                // the ceiling is one period. The value shown is samples times
                                // period, for example 4 * 1500 = 6000 ms.
                                Long samplePeriod = instrument.getLoggingSamplingPeriod().getMillis();
                                // Have to deal with the range of times available rather simply here.
                                // Getting the number of whole samples in one day.
                                int durationSamples = (int) (86400000 / samplePeriod);
                                if (durationSamples <= 0) {
                                    durationSamples = 1;
                                }
                                // durationSamples is multiplied by a Long, so the product is
                                // computed in long arithmetic and a full day in milliseconds fits.
                                long durationLast = (durationSamples * samplePeriod);
                                hysteresisDurationCDateTime.setMinimumDuration(instrument.getLoggingSamplingPeriod());
                                hysteresisDurationCDateTime.setMaximumDuration(new Duration(durationLast));
                                hysteresisDurationCDateTime.setSelection(new Duration(samples * samplePeriod));
                                hysteresisDurationCDateTime.setIncrement(instrument.getLoggingSamplingPeriod());
                            }
                        } else {
                            hysteresisSubComposite.setBackground(GRAY);
                            hysteresisSubComposite.setToolTipText(HYSTERESIS_COMP_TOOLTIP);
                            hysteresisDurationCDateTime.setBackground(GRAY);
                            hysteresisEnableButton.setBackground(GRAY);
                        }
                    } else {
                        // The hysteresis block is grayed too, because its settings are filled in
                        // only inside the hasThresholding branch above.
                        thresholdingSubComposite.setBackground(GRAY);
                        thresholdingSubComposite.setToolTipText(THRESHOLDING_COMP_TOOLTIP);
                        thresholdingEnableButton.setBackground(GRAY);
                        thresholdingPeriodLabel.setBackground(GRAY);
                        thresholdingPeriodControl.setBackground(GRAY);
                        hysteresisSubComposite.setBackground(GRAY);
                        hysteresisSubComposite.setToolTipText(HYSTERESIS_COMP_TOOLTIP);
                        hysteresisDurationCDateTime.setBackground(GRAY);
                        hysteresisEnableButton.setBackground(GRAY);
                    }

                } catch (RBRInstrumentException e) {
                    debugLogger.error(e.getMessage());
                }

                // Restore the listeners
                averagingPeriodControl.addSelectionListener(averagingPeriodListener);
                // These re-attachments sit outside the try block, so they run even when reading
                // the instrument failed part way.
                thresholdingPeriodControl.addSelectionListener(thresholdingPeriodListener);
                thresholdingValueListener.enable();
            }
        });
        // Runs on the calling thread right after posting, so the page may be listening again
        // before the runnable has filled the controls.
        instrument.addPropertyChangeListener(this);
    }

    // Shows the result of the schedule check in the status label.
    private void DisplayDirtyStatus() {
        // Asks the instrument to check its schedule, then shows the resulting text colored by the
        // result: red for ERROR and FORBIDDEN, orange for WARNING, green for OKAY. A failed check
        // is only logged, and the text and value the instrument then reports are still shown. Any
        // other value leaves color null, and setForeground(null) restores the label's default
        // color. It calls Display.getCurrent(), so it must run on the UI thread.
        Schedule scheduleValue = null;
        Color color = null;
        try {
            instrument.checkSchedule();
        } catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
        }
        String string = instrument.getScheduleCheckText();
        scheduleValue = instrument.getScheduleCheckValue();
        switch (scheduleValue) {
        case ERROR:
        case FORBIDDEN:
            color = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
            break;
        case WARNING:
            color = ORANGE;
            break;
        case OKAY:
            color = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
            break;
        default:
            break;
        }
        loggerStatusLabel.setText(string);
        loggerStatusLabel.setForeground(color);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.editor.FormPage#dispose()
     */
    @Override
    public void dispose() {
        // Clearing refreshvalues stops propertyChange from calling update, and removing the
        // listener stops the model from calling this page at all. Only the two colors this page
        // created are disposed; WHITE belongs to the display. The isDisposed checks let dispose
        // run more than once without error.
        super.dispose();
        runthreads = false;
        refreshvalues = false;
        instrument.removePropertyChangeListener(this);
        if (ORANGE != null && !ORANGE.isDisposed()) {
            ORANGE.dispose();
        }
        if (GRAY != null && !GRAY.isDisposed()) {
            GRAY.dispose();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface. util.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Acts only on USER_CHANGE events and only while refreshvalues is set; update then
        // re-reads the state and recomputes enablement on the UI thread. Other property names are
        // ignored.
        if (AbstractLoggerModel.InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())) {
            if (refreshvalues) {
                update();
            }
        }
    }

    /**
     * Sets which controls may be edited from the instrument state and from its capabilities and
     * current settings. In the logging, waiting-to-log, erasing and profile-logging states, the
     * option, averaging, thresholding, hysteresis, baud rate and auto-ranging controls are
     * deactivated and the status label is cleared. Otherwise the rules below apply and the
     * schedule status is refreshed. The revert button then follows isDirty. A model read that
     * throws is logged and skips the rest of the pass.
     */
    private void controlSWT(RBRInstrumentState state) {
        try {
            if (state != RBRInstrumentState.STATE_LOGGING && state != RBRInstrumentState.STATE_NOT_YET_LOGGING && state != RBRInstrumentState.STATE_ERASING_MEMORY && state != RBRInstrumentState.STATE_LOGGING_PROFILE) {
                WidgetUtilities.activate(baudRateDropDown);
                WidgetUtilities.activate(baudRateLabel);
                // If the instrument can stream it can lock out the store data button.
                if (instrument.hasStreaming()) {
                    streamingEnableButton.setEnabled(true);

                    // Only enable the stream data store data interactions if the streaming button is selected.
                    if (instrument.isStreamingEnabled()) {
                        // Storage can be toggled only while streaming is on and the instrument
                        // supports inhibiting storage. When streaming is switched off,
                        // StreamingListener has already turned storage back on.
                        storeDataEnableButton.setEnabled(instrument.hasInhibitDataStorage());
                    } else {
                        storeDataEnableButton.setEnabled(false);
                    }

                } else {
                    streamingEnableButton.setEnabled(false);
                    storeDataEnableButton.setEnabled(false);
                }

                // A generic-card channel keeps the engineering units box off even when the
                // instrument supports engineering units output.
                if (hasGenericCard) {
                    engineeringUnitsEnableButton.setEnabled(false);
                } else {
                    engineeringUnitsEnableButton.setEnabled((instrument.hasEngineeringUnitsOutput()));
                }

                samplingLedEnableButton.setEnabled(instrument.hasSamplingLED());

                // When both features exist, profiling and averaging exclude each other. With 6 Hz
                // profiling on, averaging cannot be switched on. With averaging on, profiling and
                // all thresholding and hysteresis controls are deactivated. With both off, both
                // boxes are offered but the averaging duration stays locked. When only one feature
                // exists, only its box is offered, and the averaging duration is editable only
                // while averaging is on.
                if (!instrument.has6HzProfiling() && !instrument.hasAveraging()) {
                    WidgetUtilities.deactivate(profilingEnableButton);
                    WidgetUtilities.deactivate(averagingEnableButton);
                    WidgetUtilities.deactivate(averagingPeriodControl);
                    WidgetUtilities.deactivate(avrDurationLabel);

                } else if (instrument.has6HzProfiling() && instrument.hasAveraging()) {
                    if (instrument.is6HzProfilingEnabled()) {
                        profilingEnableButton.setEnabled(true);
                        averagingEnableButton.setEnabled(false);
                        WidgetUtilities.deactivate(averagingPeriodControl);
                        WidgetUtilities.deactivate(avrDurationLabel);
                    } else if (instrument.isAveragingEnabled()) {
                        WidgetUtilities.activate(averagingEnableButton);
                        WidgetUtilities.activate(averagingPeriodControl);
                        WidgetUtilities.activate(avrDurationLabel);
                        WidgetUtilities.deactivate(profilingEnableButton);
                        WidgetUtilities.deactivate(thresholdingEnableButton);
                        WidgetUtilities.deactivate(channelCombo);
                        WidgetUtilities.deactivate(relativeCombo);
                        WidgetUtilities.deactivate(thresholdingValueText);
                        WidgetUtilities.deactivate(thresholdingPeriodControl);
                        WidgetUtilities.deactivate(thresholdingPeriodLabel);
                        WidgetUtilities.deactivate(hysteresisEnableButton);
                        WidgetUtilities.deactivate(hysteresisDurationCDateTime);
                        WidgetUtilities.deactivate(hysteresisDurationLabel);
                    } else if (!instrument.is6HzProfilingEnabled() && !instrument.isAveragingEnabled()) {
                        WidgetUtilities.activate(profilingEnableButton);
                        WidgetUtilities.activate(averagingEnableButton);
                        WidgetUtilities.deactivate(averagingPeriodControl);
                        WidgetUtilities.deactivate(avrDurationLabel);
                    }
                } else if (instrument.has6HzProfiling() && !instrument.hasAveraging()) {
                    WidgetUtilities.activate(profilingEnableButton);
                    WidgetUtilities.deactivate(averagingPeriodControl);
                    WidgetUtilities.deactivate(averagingEnableButton);
                    WidgetUtilities.deactivate(avrDurationLabel);
                } else if (!instrument.has6HzProfiling() && instrument.hasAveraging()) {
                    WidgetUtilities.deactivate(profilingEnableButton);
                    WidgetUtilities.activate(averagingEnableButton);
                    if (instrument.isAveragingEnabled()) {
                        WidgetUtilities.activate(averagingPeriodControl);
                        WidgetUtilities.activate(avrDurationLabel);
                    } else {
                        WidgetUtilities.deactivate(averagingPeriodControl);
                        WidgetUtilities.deactivate(avrDurationLabel);
                    }
                }
                // Thresholding is offered only when supported and averaging is off. With
                // thresholding on, the channel, direction, value and interval controls open, and
                // the averaging controls are deactivated, overriding what the block above
                // activated. The hysteresis duration opens only when hysteresis is both supported
                // and enabled. With thresholding off, only the enable box remains usable.
                if (instrument.hasThresholding() && !instrument.isAveragingEnabled()) {
                    WidgetUtilities.activate(thresholdingEnableButton);
                    if (instrument.isThresholdingEnabled()) {
                        WidgetUtilities.activate(channelCombo);
                        WidgetUtilities.activate(relativeCombo);
                        WidgetUtilities.activate(thresholdingValueText);
                        WidgetUtilities.activate(thresholdingPeriodControl);
                        WidgetUtilities.activate(thresholdingPeriodLabel);
                        WidgetUtilities.deactivate(averagingEnableButton);
                        WidgetUtilities.deactivate(averagingPeriodControl);
                        WidgetUtilities.deactivate(avrDurationLabel);

                        if (instrument.hasThresholdingHysteresis()) {
                            WidgetUtilities.activate(hysteresisEnableButton);
                            if (instrument.isThresholdingHysteresisEnabled()) {
                                WidgetUtilities.activate(hysteresisDurationLabel);
                                WidgetUtilities.activate(hysteresisDurationCDateTime);
                            } else {
                                WidgetUtilities.deactivate(hysteresisDurationCDateTime);
                                WidgetUtilities.deactivate(hysteresisDurationLabel);
                            }
                        } else {
                            WidgetUtilities.deactivate(hysteresisEnableButton);
                            WidgetUtilities.deactivate(hysteresisDurationCDateTime);
                            WidgetUtilities.deactivate(hysteresisDurationLabel);
                        }
                    } else {
                        WidgetUtilities.deactivate(channelCombo);
                        WidgetUtilities.deactivate(relativeCombo);
                        WidgetUtilities.deactivate(thresholdingValueText);
                        WidgetUtilities.deactivate(thresholdingPeriodControl);
                        WidgetUtilities.deactivate(thresholdingPeriodLabel);
                        WidgetUtilities.deactivate(hysteresisEnableButton);
                        WidgetUtilities.deactivate(hysteresisDurationCDateTime);
                        WidgetUtilities.deactivate(hysteresisDurationLabel);
                    }
                } else {
                    WidgetUtilities.deactivate(thresholdingEnableButton);
                    WidgetUtilities.deactivate(channelCombo);
                    WidgetUtilities.deactivate(relativeCombo);
                    WidgetUtilities.deactivate(thresholdingValueText);
                    WidgetUtilities.deactivate(thresholdingPeriodControl);
                    WidgetUtilities.deactivate(thresholdingPeriodLabel);
                    WidgetUtilities.deactivate(hysteresisEnableButton);
                    WidgetUtilities.deactivate(hysteresisDurationCDateTime);
                    WidgetUtilities.deactivate(hysteresisDurationLabel);
                }
                // The channel combo reopens when auto-ranging channels exist, and the gain combo
                // only while Fixed gain (item 1) is selected. This pass does not touch the mode
                // combo's enablement; populate and the auto-ranging listeners set it.
                if (autoRangingChannelNames.size() != 0) {
                    WidgetUtilities.activate(autorangingCombo);
                    if (autorangingModeCombo.getSelectionIndex() == 1) {
                        WidgetUtilities.activate(autorangingGainCombo);
                    }
                }
                // Start displaying instructions as to if the schedule is ready for download.
                DisplayDirtyStatus();
            } else {
                WidgetUtilities.deactivate(streamingEnableButton);
                WidgetUtilities.deactivate(storeDataEnableButton);
                WidgetUtilities.deactivate(engineeringUnitsEnableButton);
                WidgetUtilities.deactivate(profilingEnableButton);
                WidgetUtilities.deactivate(samplingLedEnableButton);
                WidgetUtilities.deactivate(thresholdingEnableButton);
                WidgetUtilities.deactivate(channelCombo);
                WidgetUtilities.deactivate(relativeCombo);
                WidgetUtilities.deactivate(thresholdingValueText);
                WidgetUtilities.deactivate(thresholdingPeriodControl);
                WidgetUtilities.deactivate(thresholdingPeriodLabel);
                WidgetUtilities.deactivate(hysteresisEnableButton);
                WidgetUtilities.deactivate(hysteresisDurationLabel);
                WidgetUtilities.deactivate(hysteresisDurationCDateTime);
                WidgetUtilities.deactivate(profilingEnableButton);

                WidgetUtilities.deactivate(averagingEnableButton);
                WidgetUtilities.deactivate(averagingPeriodControl);
                WidgetUtilities.deactivate(avrDurationLabel);

                WidgetUtilities.deactivate(baudRateDropDown);
                WidgetUtilities.deactivate(baudRateLabel);

                WidgetUtilities.deactivate(autorangingCombo);
                WidgetUtilities.deactivate(autorangingModeCombo);
                WidgetUtilities.deactivate(autorangingGainCombo);

                loggerStatusLabel.setText("");
            }

            // This runs in every state, so the revert button tracks the model's dirty flag even
            // while editing is locked.
            if (instrument.isDirty()) {
                WidgetUtilities.activate(revertSettingsButton);
            } else {
                WidgetUtilities.deactivate(revertSettingsButton);
            }
        } catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
        }
    }

    /**
     * Converts the picked hysteresis duration into a sample count and writes it to the instrument.
     * The duration is cut to whole seconds, and only values from 1 to 86400 seconds are written;
     * anything outside that range leaves the stored count unchanged. A failed read or write is
     * only logged.
     */
    private void setHyteresisValue() {
        try {
            // Setting the appropriate calculations based on 6Hz vs low freq
            Long durationSeconds = hysteresisDurationCDateTime.getSelection().getMillis() / 1000;
            debugLogger.info("got duration: " + durationSeconds);
            Boolean profilingEnabled = instrument.is6HzProfilingEnabled();
            // Different alternatives to set the number of samples.

            if (durationSeconds >= 1 && durationSeconds <= 86400) {
                Integer samples;
                // At 6 Hz each second is six samples, so 5 s gives 30. In the other branch integer
                // division truncates, so 2 s at a 1500 ms period gives 1 sample.
                if (profilingEnabled) {
                    samples = (int) (durationSeconds * 6);
                } else {
                    // The non-profiling sample count is the duration divided by the logging
                    // period, both in milliseconds. For example, 60 s at a 10000 ms period gives
                    // 6 samples, and 60 s at a 1500 ms period gives 40 samples.
                    samples = (int) (durationSeconds * 1000 / instrument.getLoggingSamplingPeriod().getMillis());
                }
                debugLogger.info("Number of threholing sapmples: " + samples);
                instrument.setThresholdingHysteresisDurationInSamples(samples);
            }
        } catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
        }
    }

    /**
     * Any exception while reading the channels leaves hasGenericCard false. Otherwise the loop
     * stops at the first channel with the GENERIC key. The flag is only ever set to true here, and
     * the local array leaves the measuredchannels field untouched.
     */
    protected void setHasGenericCard() {
        MeasuredChannel[] measuredchannels = null;
        try {
            measuredchannels = instrument.getInstrumentChannels();
        } catch (Exception e1) {
            return;
        }
        for (int item = 0; item < measuredchannels.length; item++) {
            if (measuredchannels[item].getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
                hasGenericCard = true;
                break;
            }
        }
    }

    /***********************************************************************************************
     * Listener classes
     * 
     */
    class AutorangingChannelListener extends SelectionAdapter {
        /**
         * Switching the auto-ranging channel repeats populate's steps for the new position: refill
         * the gain combo from that channel's table, read its switching mode and fixed gain, and
         * show them with the same mode mapping. It calls no instrument setter, yet it activates
         * the revert button even when a read fails.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {

                autorangingSelection = autorangingCombo.getSelectionIndex();

                instrument.getAutoRangingSensorType(autoRangingChannelIndices.get(autorangingSelection));

                autorangingGainCombo.setItems(autoRangingGainInfo.get(autorangingSelection).getRangesForDisplay());
                Integer autoRangingGainSwitchingMode = instrument.getAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection));
                Integer autoRangingFixedGains = instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection));
                Integer gainIndex = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(autoRangingFixedGains);
                if (autoRangingGainSwitchingMode.intValue() < 3) {
                    autorangingModeCombo.select(1);
                    autorangingModeCombo.setText(autorangingModeCombo.getItem(1));
                    if (autoRangingGainSwitchingMode.intValue() == 0) {
                        autorangingModeCombo.setEnabled(false);
                        autorangingGainCombo.setEnabled(false);
                        autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
                    } else if (autoRangingGainSwitchingMode.intValue() == 1) {
                        autorangingModeCombo.setEnabled(false);
                        autorangingGainCombo.setEnabled(true);

                        autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
                    } else if (autoRangingGainSwitchingMode.intValue() == 2) {
                        autorangingModeCombo.setEnabled(true);
                        autorangingGainCombo.setEnabled(true);

                        autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
                    }
                } else if (autoRangingGainSwitchingMode.intValue() == 3) {
                    autorangingModeCombo.select(0);
                    autorangingModeCombo.setText(autorangingModeCombo.getItem(0));
                    autorangingModeCombo.setEnabled(true);

                    autorangingGainCombo.select(gainIndex);
                    autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
                    autorangingGainCombo.setEnabled(false);

                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
            WidgetUtilities.activate(revertSettingsButton);
        }
    }

    class AutorangingGainListener extends SelectionAdapter {
        /**
         * Converts the chosen gain combo position into a gain value through the current channel's
         * table. It writes that value as the channel's fixed gain only while the gain combo is
         * enabled, which populate allows in modes 1 and 2. The revert button is activated either
         * way.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                // get the current index
                Integer index = autorangingGainCombo.getSelectionIndex();
                // get the gain value associated with the index
                Integer gain = autoRangingGainInfo.get(autorangingCombo.getSelectionIndex()).getGainValueFromGainsIndex(index);
                if (autorangingGainCombo.isEnabled()) {
                    instrument.setAutoRangingFixedGain(autoRangingChannelIndices.get(autorangingSelection), gain);
                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
            WidgetUtilities.activate(revertSettingsButton);
        }
    }

    /**
     * Choosing Fixed gain writes switching mode 2 and shows the channel's stored fixed gain;
     * choosing Auto-ranging writes mode 3 and locks the gain combo. Nothing is written while the
     * mode combo is disabled. Mode 3 channels are dropped from thresholding, so the thresholding
     * list is then rebuilt with populate's rule. The previous choice is kept by name when it is
     * still listed; otherwise the first entry is selected.
     */
    class AutorangingModeListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                if (autorangingModeCombo.getEnabled()) {
                    Integer modeIndex = autorangingModeCombo.getSelectionIndex();

                    if (modeIndex == 1) {
                        autorangingGainCombo.setEnabled(true);
                        instrument.setAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection), 2);
                        autorangingGainCombo.setText(autorangingGainCombo.getItem(autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection)))));
                    } else if (modeIndex == 0) {
                        autorangingGainCombo.setEnabled(false);
                        instrument.setAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection), 3);
                    }
                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }

            // Handle the thresholding channel dropdown
            try {
                // Both lists are emptied in place before the rebuild so names and indices stay
                // parallel.
                while (!thresholdingChannelNames.isEmpty()) {
                    thresholdingChannelNames.remove(0);
                }
                thresholdingChannelIndices.clear();
                measuredchannels = instrument.getInstrumentChannels();
                for (int item = 0; item < measuredchannels.length; item++) {
                    if (measuredchannels[item].getType().isAutoRanging() && instrument.getAutoRangingGainSwitchingMode(item) == 3) {
                        debugLogger.debug("Not using autoranging channel for thresholding combo: " + measuredchannels[item].getType().getCalibrationName());
                    } else {
                        IChannelType type = measuredchannels[item].getType();
                        if (!type.getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
                            thresholdingChannelNames.add(type.getCalibrationName() + " (" + type.getUnit() + ")");
                            thresholdingChannelIndices.add(item);
                            debugLogger.debug("Using channel for thresholding combo: " + type.getCalibrationName());
                        }
                    }
                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
            // getItem(-1) throws IllegalArgumentException, so with no current selection no
            // name is kept.
            int selectedIndex = channelCombo.getSelectionIndex();
            String itemSelected = selectedIndex >= 0 ? channelCombo.getItem(selectedIndex) : null;
            channelCombo.setItems(thresholdingChannelNames.toArray(new String[thresholdingChannelNames.size()]));
            for (int x = 0; x < channelCombo.getItemCount(); x++) {
                if (channelCombo.getItem(x).equals(itemSelected)) {
                    channelCombo.select(x);
                }
            }
            // If the old name is gone or nothing was selected, the first channel is chosen; on an
            // empty combo select(0) is ignored.
            if (channelCombo.getSelectionIndex() == -1) {
                channelCombo.select(0);
            }

            WidgetUtilities.activate(revertSettingsButton);
        }
    }

    class AveragingListener extends SelectionAdapter {
        /**
         * Writes the box state to the instrument. It does not activate the revert button itself;
         * the button follows isDirty at the next controlSWT pass.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                instrument.setAveragingEnabled(averagingEnableButton.getSelection());
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class AveragingPeriodListener extends SelectionAdapter {
        /**
         * Writes the picked duration in whole seconds, so 90000 ms becomes 90, then activates the
         * revert button. The picker's one-second floor keeps the value at 1 or more.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                debugLogger.info("averaging: " + (int) averagingPeriodControl.getSelection().getMillis() / 1000);

                instrument.setAveragingDurationInSeconds((int) averagingPeriodControl.getSelection().getMillis() / 1000);
                WidgetUtilities.activate(revertSettingsButton);
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getSeverity() + ":" + e.getMessage());
            }
        }
    }

    class BaudRateListener extends SelectionAdapter {
        /**
         * Parses the selected item, for example "9600", and writes it as the connection speed. A
         * rejected speed is logged, and the combo keeps showing the new choice.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            Integer baudRate = Integer.parseInt(baudRateDropDown.getItem(baudRateDropDown.getSelectionIndex()));

            try {
                instrument.setConnectionSpeed(baudRate);
            } catch (RBRInstrumentException e) {
                debugLogger.info(e.getMessage());
            }
        }
    }

    class ChannelListener extends SelectionAdapter {
        /**
         * Maps the combo position back to an instrument channel index through
         * thresholdingChannelIndices, for example position 2 to channel 3 when the list is [0, 1,
         * 3], and writes that index.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                Integer index = channelCombo.getSelectionIndex();
                Integer channelIndex = thresholdingChannelIndices.get(index);
                instrument.setThresholdingChannelIndex(channelIndex);
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class EngineeringUnitsListener extends SelectionAdapter {
        /**
         * Writes the box state as the engineering units output flag.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                instrument.setEngineeringUnitsOutputEnabled(engineeringUnitsEnableButton.getSelection());
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class HysteresisDurationListener extends SelectionAdapter {
        /**
         * Every change of the duration picker recomputes and writes the sample count.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            setHyteresisValue();
        }
    }

    class HysteresisListener extends SelectionAdapter {
        /**
         * Turning hysteresis on also writes the sample count for the duration currently shown, so
         * the instrument gets a count along with the flag. Turning it off writes only the flag and
         * keeps the stored count.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                if (hysteresisEnableButton.getSelection()) {
                    instrument.setThresholdingHysteresisEnabled(true);
                    setHyteresisValue();
                } else {
                    instrument.setThresholdingHysteresisEnabled(false);

                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class PowerOnLogListener extends SelectionAdapter {
        /**
         * Writes the box state as the instrument's auto-run flag.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                instrument.setAutoRun(logOnPowerUpButton.getSelection());
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class ProfilingListener extends SelectionAdapter {
        /**
         * Toggling 6 Hz profiling resets hysteresis to its shortest value for the new rate and
         * rescales the picker. On: 6 samples, which at six per second is 6 / 6 * 1000 = 1000 ms,
         * with a one-second floor and step. Off: 1 sample, shown as one logging period, for
         * example 1500 ms, with that period as floor and step. In both branches the sample count
         * is written before the profiling flag.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            Long samples;
            try {
                if (profilingEnableButton.getSelection()) {
                    debugLogger.info("Profiling enabled");
                    samples = (long) 6;
                    instrument.setThresholdingHysteresisDurationInSamples((int) samples.longValue());

                    hysteresisDurationCDateTime.setMinimumDuration(new Duration(1000));
                    instrument.set6HzProfilingEnabled(true);
                    hysteresisDurationCDateTime.setSelection(new Duration(samples / 6 * 1000));
                    debugLogger.warn("Adjusting hysteresis for profiling");
                    hysteresisDurationCDateTime.setIncrement(new Duration(1000));
                } else {
                    debugLogger.info("Profiling disabled");
                    samples = (long) 1;
                    instrument.setThresholdingHysteresisDurationInSamples((int) samples.longValue());

                    instrument.set6HzProfilingEnabled(false);
                    hysteresisDurationCDateTime.setIncrement(instrument.getLoggingSamplingPeriod());
                    Long samplePeriod = instrument.getLoggingSamplingPeriod().getMillis();
                    hysteresisDurationCDateTime.setSelection(new Duration(samples * samplePeriod));
                    hysteresisDurationCDateTime.setMinimumDuration(instrument.getLoggingSamplingPeriod());
                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class RelativeListener extends SelectionAdapter {
        /**
         * Position 0 (">") writes greater than; any other position writes less than.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                if (relativeCombo.getSelectionIndex() == 0) {
                    instrument.setThresholdingWhenGreaterThan(true);
                } else {
                    instrument.setThresholdingWhenGreaterThan(false);
                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class SamplingLedListener extends SelectionAdapter {
        /**
         * Writes the box state as the sampling LED flag.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                instrument.setSamplingLEDEnabled(samplingLedEnableButton.getSelection());
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    /**
     * Copies the hardware settings back into the model through mirrorHWToUI. When thresholding is
     * on, it sets the interval picker from the reverted period. It then passes null as each
     * auto-ranging channel's fixed gain and switching mode. populate refills all controls and the
     * schedule is checked again. The button is deactivated even if one of these steps fails.
     */
    private class SetupRevertListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent se) {
            debugLogger.info("Reverting HW to UI");
            instrument.mirrorHWToUI();
            try {
                if (instrument.isThresholdingEnabled() && thresholdingPeriodControl != null) {
                    thresholdingPeriodControl.setSelection(new Duration(instrument.getThresholdingSamplingPeriod() * 1000));
                }

                for (int x = 0; x < autoRangingChannelNames.size(); x++) {
                    instrument.setAutoRangingFixedGain(autoRangingChannelIndices.get(x), null);
                    instrument.setAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(x), null);
                }

                populate();
                instrument.checkSchedule();
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
            WidgetUtilities.deactivate(revertSettingsButton);
        }
    }

    class StoreDataListener extends SelectionAdapter {
        /**
         * The box means store data while the model flag means inhibit storage, so the state is
         * inverted: a ticked box writes false.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                instrument.setInhibitDataStorageEnabled(!storeDataEnableButton.getSelection());
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class StreamingListener extends SelectionAdapter {
        /**
         * Turning streaming off also clears the inhibit flag, so data is stored, and re-ticks the
         * storage box from the model's value to match.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                instrument.setStreamingEnabled(streamingEnableButton.getSelection());
                if (!streamingEnableButton.getSelection()) {
                    instrument.setInhibitDataStorageEnabled(false);
                    storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class ThresholdingListener extends SelectionAdapter {
        /**
         * Before thresholding is enabled, a stored interval of 0 is replaced by one second: the
         * picker floor is raised to 1000 ms, the picker is set to 1000 ms, and 1000 / 1000 = 1 s
         * is written. The enable flag is written only after that, so the interval is in place
         * first.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                if (thresholdingEnableButton.getSelection()) {
                    if (instrument.getThresholdingSamplingPeriod() == 0) {
                        thresholdingPeriodControl.setMinimumDuration(new Duration(1000));
                        thresholdingPeriodControl.setSelection(new Duration(1000));
                        instrument.setThresholdingSamplingPeriod((int) (thresholdingPeriodControl.getSelection().getMillis() / 1000));
                    }

                    instrument.setThresholdingEnabled(true);
                } else {
                    instrument.setThresholdingEnabled(false);
                }
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }

    class ThresholdingPeriodListener extends SelectionAdapter {
        /**
         * Writes the picked interval in whole seconds, for example 00:01:30, which is 90000 ms, as
         * 90, and activates the revert button.
         */
        @Override
        public void widgetSelected(SelectionEvent se) {
            try {
                instrument.setThresholdingSamplingPeriod((int) (thresholdingPeriodControl.getSelection().getMillis() / 1000));
                WidgetUtilities.activate(revertSettingsButton);
            } catch (RBRInstrumentException e) {
                debugLogger.error(e.getSeverity() + ":" + e.getMessage());
            }
        }
    }
}

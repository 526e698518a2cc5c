/*
 * Builds and drives a form-editor page that configures a logger instrument's serial, storage, tide
 * and wave sampling settings. Each widget writes its value straight into the shared
 * ClientLoggerModel through a small listener class. createFormContent lays out the widgets,
 * registers the page as a property-change listener on the model and calls populate, which copies
 * model values back into the widgets on the UI thread. On USER_CHANGE events, update reads the
 * instrument state and queues controlSWT. controlSWT enables or disables controls and refreshes
 * the wave bandwidth readout and schedule status. That readout swaps between result labels and a
 * warning label by disposing and recreating widgets.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.Schedule;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.instrument.listeners.InstrumentAltitudeListener;
import com.jalrivio.ruskin.views.properties.instrument.listeners.MeanDepthListener;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.joda.time.Duration;

/**
 * The page also listens to the model for property changes. It registers in createFormContent,
 * drops and restores the registration in populate, and removes it in dispose.
 */
public class TWRConfigurationPage extends RBRInstrumentFormPage implements IPropertyChangeListener {
	/**
	 * Most RBRInstrumentException failures caught on this page are only written to this logger;
	 * populate's catch also forwards them to the model.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * These localised strings are copied from Messages when the class initialises. They are public
	 * and non-final, so they keep whatever Messages held at that moment unless reassigned.
	 */
	public static String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;

	public static String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
	public static String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
	public static String ENABLE_DATA_STORAGE = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;

	public static String ENABLE_DATA_STORAGE_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
	public static String ENABLE_ENG_UNITS = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;
	public static String ENABLE_ENG_UNITS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
	public static String ENABLE_LED = Messages.InstrumentConfigurePage_ENABLE_LED;
	public static String ENABLE_LED_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
	public static String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
	public static String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static String REVERT_BUTTON = Messages.InstrumentConfigurePage_REVERT_BUTTON;

	public static String BANDWIDTH_LABEL = Messages.TWRConfigurationPage_BANDWIDTH_LABEL;
	public static String BURST_LENGTH = Messages.TWRConfigurationPage_BURST_LENGTH;
	public static String BURST_RATE_LABEL = Messages.TWRConfigurationPage_BURST_RATE_LABEL;
	public static String ENABLE_TIDE_AVERAGING = Messages.TWRConfigurationPage_ENABLE_TIDE_AVERAGING;

	public static String ENABLE_TIDE_AVERAGING_TOOL_TIP = Messages.TWRConfigurationPage_ENABLE_TIDE_AVERAGING_TOOL_TIP;
	public static String ENABLE_WAVES = Messages.TWRConfigurationPage_ENABLE_WAVES;
	public static String EXPECTED_WATER_DEPTH = Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH;
	public static String EXPECTED_WATER_DEPTH_TOOL_TIP = Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP;
	public static String INSTRUMENT_HEIGHT = Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT;
	public static String INSTRUMENT_HEIGHT_TOOL_TIP = Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP;
	public static String TIDE_AVERAGING_DURATION = Messages.TWRConfigurationPage_TIDE_AVERAGING_DURATION;
	public static String TIDE_SAMPLING_PERIOD = Messages.TWRConfigurationPage_TIDE_SAMPLING_PERIOD;
	public static String WAVE_PERIODS_LABEL = Messages.TWRConfigurationPage_WAVE_PERIODS_LABEL;
	public static String WAVE_SAMPLING_PERIOD = Messages.TWRConfigurationPage_WAVE_SAMPLING_PERIOD;
	
	/**
	 * MISSING_ALTITUDE_OR_MEANDEPTH is shown when a height or depth field is empty, when the model
	 * has waves disabled, or as the fallback for a null message. ALTITUDE_LARGERTHAN_MEANDEPTH is
	 * shown when the parsed depth is below the parsed height.
	 */
	public static String MISSING_ALTITUDE_OR_MEANDEPTH = Messages.TWRConfigurePage_MISSING_ALTITUDE_OR_MEANDEPTH;
	public static String ALTITUDE_LARGERTHAN_MEANDEPTH = Messages.TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH;

	public static String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;

	/**
	 * ORANGE is allocated by this page and released in dispose, while WHITE is a system colour and
	 * is not disposed. Both initialisers call Display.getCurrent(), which returns null off the UI
	 * thread, so the page must be constructed on the UI thread.
	 */
	private final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
	private Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	public ISelectionListener listener;

	protected Composite mainComposite;
	protected Composite buttonComposite;
	/**
	 * parent is the section's client and holds mainComposite, buttonComposite and errorLabel.
	 * Runnables queued by update and populate check whether it is disposed before touching any
	 * widget.
	 */
	protected Composite parent;

	private Button revertSettingsButton;

	private Section configureSection;

	private Button streamingEnableButton;

	private Button engineeringUnitsEnableButton;

	private Button storeDataEnableButton;

	private Button samplingLedEnableButton;

	private Combo baudRateDropDown;

	private Label baudRateLabel;

	private Text instrumentAltitudeText;

	private Text meanDepthText;

	private Label loggerStatusLabel;

	private Button waveEnableButton;

	private Label meanDepthLabel;

	private Label instrumentAltitudeLabel;

	private Label bandwidthDescriptionLabel;

	private Label bandwidthLabel;

	private Label periodDescriptionLabel;

	private Label periodLabel;

	private Label errorLabel;

	private Label warningMessage;

	/**
	 * Picker for the logging (tide) sampling period. Its listener also rescales the wave sampling
	 * period to keep the same multiple of this period.
	 */
	private CDateTime tideSamplingPeriodCDateTime;

	private Combo burstRateCombo;

	private Label burstRateLabel;

	private Label tideSamplingPeriodLabel;

	private Label spinnerLabel;

	private Button tidalAveragingButton;

	private CDateTime tidalAveragingCDateTime;

	private Label tidalAveragingLabel;

	private Combo burstLengthCombo;

	private Spinner spinner;

	/**
	 * The wave period picker's increment is set to the tide sampling period, so stepping it moves
	 * in whole tide periods.
	 */
	private CDateTime waveSamplingPeriod;

	private Label waveSamplingLabel;

	private Label burstLengthLabel;

	private WaveEnableListener waveEnableButtonListener;

	private AveragingListener tidalAveragingButtonListener;

	/**
	 * This field is typed as a plain SelectionListener but holds a TideSamplingTimeChangeListener.
	 */
	private SelectionListener tideSamplingPeriodCDateTimeChangeListener;

	private TideAveragingTimeChangeListener tidalAveragingCDateTimeChangeListener;

	/**
	 * The height and depth listeners serve as both modify and verify listeners on their text
	 * fields. They are kept in fields so populate can detach and reattach the same instances.
	 */
	private MeanDepthListener meanDepthListener;

	private InstrumentAltitudeListener instrumentAltitudeListener;

	/**
	 * Created lazily at the end of waveGroup. It holds either the two bandwidth/period label pairs
	 * or the single warning label, never built twice while it is undisposed.
	 */
	private Composite bandwidthComposite;

	private Composite waveGroup;

	/**
	 * Same pattern as the literal passed to setPattern on the three period pickers.
	 */
	final static String simpletimeformat = "hh:mm:ss"; //$NON-NLS-1$
	final static String simpledateformat = "dd MMM yyyy HH:mm:ss"; //$NON-NLS-1$

	private int minTideAveragingDurationInSeconds = 1;

	/**
	 * Only hands the model to the superclass; no widgets exist until createFormContent runs.
	 */
	public TWRConfigurationPage(FormEditor editor, String id, String title, ClientLoggerModel model) {
		super(editor, id, title, model);
	}

	/**
	 * Widget tree: section, then parent (one column), then mainComposite (two columns). In
	 * mainComposite, a full-width row holds the check boxes and baud rate, and the next row holds
	 * sampleGroup beside waveGroup. Below mainComposite come buttonComposite (revert button and
	 * status label) and a hidden errorLabel. Widget listeners are attached while building. Only at
	 * the end is the page registered with the model and populate called, so no model event reaches
	 * half-built widgets.
	 */
	@Override
	protected void createFormContent(IManagedForm mform) {
		final ScrolledForm form = mform.getForm();
		FormToolkit toolkit = mform.getToolkit();

		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		/*
		 * Create configure section.
		 */
		this.configureSection = toolkit.createSection(form.getBody(), Section.NO_TITLE);
		this.configureSection.setText(CONFIGURATION);
		GridData configureSectionLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		configureSectionLayoutData.widthHint = 539;
		this.configureSection.setLayoutData(configureSectionLayoutData);

		/*
		 * Create parent composite for section.
		 */
		this.parent = toolkit.createComposite(this.configureSection);
		// setClient makes the composite the section's content; children built on parent appear
		// inside the section.
		this.configureSection.setClient(this.parent);

		GridLayout parentLayout = new GridLayout();
		parentLayout.makeColumnsEqualWidth = true;
		parentLayout.numColumns = 1;
		parentLayout.verticalSpacing = 5;
		parentLayout.marginHeight = 2;
		parentLayout.marginWidth = 2;
		this.parent.setLayout(parentLayout);

		this.mainComposite = new Composite(this.parent, SWT.NONE);
		GridLayout mainCompositeLayout = new GridLayout();
		mainCompositeLayout.numColumns = 2;
		this.mainComposite.setLayout(mainCompositeLayout);
		this.mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		this.mainComposite.setBackground(this.WHITE);

		/*
		 * Populate the button group with widgets.
		 */
		Composite buttonGroup = new Composite(this.mainComposite, SWT.BORDER);
		// Spanning both columns of mainComposite puts this group on its own row, so sampleGroup
		// and waveGroup share the next row side by side.
		buttonGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		GridLayout buttonGroupLayout = new GridLayout();
		buttonGroupLayout.makeColumnsEqualWidth = true;
		buttonGroupLayout.verticalSpacing = 2;
		buttonGroupLayout.numColumns = 2;
		buttonGroup.setLayout(buttonGroupLayout);
		buttonGroup.setBackground(this.WHITE);

		// Streaming enable checkbox.
		this.streamingEnableButton = new Button(buttonGroup, SWT.CHECK);
		this.streamingEnableButton.setText(ENABLE_STREAMING_DATA);
		this.streamingEnableButton.setToolTipText(ENABLE_STREAMING_DATA_TOOL_TIP);
		this.streamingEnableButton.addSelectionListener(new StreamingListener());
		this.streamingEnableButton.setBackground(this.WHITE);

		this.engineeringUnitsEnableButton = new Button(buttonGroup, SWT.CHECK);
		this.engineeringUnitsEnableButton.setText(ENABLE_ENG_UNITS);
		this.engineeringUnitsEnableButton.setToolTipText(ENABLE_ENG_UNITS_TOOL_TIP);
		this.engineeringUnitsEnableButton.addSelectionListener(new EngineeringUnitsListener());
		this.engineeringUnitsEnableButton.setBackground(this.WHITE);

		this.storeDataEnableButton = new Button(buttonGroup, SWT.CHECK);
		this.storeDataEnableButton.setText(ENABLE_DATA_STORAGE);
		this.storeDataEnableButton.setToolTipText(ENABLE_DATA_STORAGE_TOOL_TIP);
		this.storeDataEnableButton.addSelectionListener(new StoreDataListener());
		this.storeDataEnableButton.setBackground(this.WHITE);

		this.samplingLedEnableButton = new Button(buttonGroup, SWT.CHECK);
		this.samplingLedEnableButton.setText(ENABLE_LED);
		this.samplingLedEnableButton.setToolTipText(ENABLE_LED_TOOL_TIP);
		this.samplingLedEnableButton.addSelectionListener(new SamplingLedListener());
		this.samplingLedEnableButton.setBackground(this.WHITE);

		/*
		 * Baud rates belong to the button group.
		 */
		Composite baudRatesGroup = new Composite(buttonGroup, SWT.NONE);
		GridLayout baudRatesGroupLayout = new GridLayout();
		baudRatesGroupLayout.numColumns = 2;
		baudRatesGroup.setLayout(baudRatesGroupLayout);
		// The four check boxes fill two rows of two, and this nested group then spans both columns
		// and two rows beneath them.
		baudRatesGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 2));
		baudRatesGroup.setBackground(this.WHITE);

		/*
		 * Populate the baud rates group composite.
		 */
		this.baudRateDropDown = new Combo(baudRatesGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Items are bare numbers. BaudRateListener parses the selected item with Integer.parseInt,
		// and populate selects an item by the model speed's toString().
		this.baudRateDropDown.setItems(new String[] { "1200", "2400", "4800", "9600", "19200" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		this.baudRateDropDown.pack();
		this.baudRateDropDown.setToolTipText(BAUD_RATE_COMBO_TOOL_TIP);
		this.baudRateDropDown.addSelectionListener(new BaudRateListener());
		this.baudRateDropDown.setBackground(this.WHITE);

		this.baudRateLabel = new Label(baudRatesGroup, SWT.NONE);
		this.baudRateLabel.setText(BAUD_RATE_LABEL);
		this.baudRateLabel.setToolTipText(BAUD_RATE_LABEL_TOOL_TIP);
		this.baudRateLabel.setBackground(this.WHITE);

		/*
		 * Create a composite to hold the tide sampling and burst rate controls.
		 */
		Composite sampleGroup = new Composite(this.mainComposite, SWT.BORDER);
		sampleGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		GridLayout sampleGroupLayout = new GridLayout();
		sampleGroupLayout.numColumns = 2;
		sampleGroupLayout.makeColumnsEqualWidth = false;
		sampleGroupLayout.verticalSpacing = 0;
		sampleGroup.setLayout(sampleGroupLayout);
		sampleGroup.setBackground(this.WHITE);

		/*
		 * Create button group.
		 */
		Composite buttonsGroup = new Composite(sampleGroup, SWT.NONE);
		buttonsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		GridLayout buttonsGroupLayout = new GridLayout();
		buttonsGroupLayout.numColumns = 1;
		buttonsGroupLayout.makeColumnsEqualWidth = true;
		buttonsGroupLayout.verticalSpacing = 0;
		buttonsGroup.setLayout(buttonsGroupLayout);
		buttonsGroup.setBackground(this.WHITE);

		/*
		 * Populate the buttons group with widgets.
		 */
		Composite configurePeriodSpecification = new Composite(buttonsGroup, SWT.NONE);
		configurePeriodSpecification.setLayout(new GridLayout(2, false));
		configurePeriodSpecification.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		configurePeriodSpecification.setBackground(this.WHITE);

		this.tideSamplingPeriodCDateTime = new CDateTime(configurePeriodSpecification, 67108865);
		GridData tideSamplingPeriodCDateTimeLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		tideSamplingPeriodCDateTimeLayoutData.minimumWidth = 60;
		this.tideSamplingPeriodCDateTime.setLayoutData(tideSamplingPeriodCDateTimeLayoutData);
		// The pattern shows the duration as hours, minutes and seconds; the minimum set next is
		// one second (1000 ms).
		this.tideSamplingPeriodCDateTime.setPattern("hh:mm:ss"); //$NON-NLS-1$
		this.tideSamplingPeriodCDateTime.setMinimumDuration(new Duration(1000));
		this.tideSamplingPeriodCDateTime.setBackground(this.WHITE);
		// Kept in a field rather than as an anonymous instance so the same listener object stays
		// reachable from the page.
		this.tideSamplingPeriodCDateTimeChangeListener = new TideSamplingTimeChangeListener();
		this.tideSamplingPeriodCDateTime.addSelectionListener(this.tideSamplingPeriodCDateTimeChangeListener);
		this.tideSamplingPeriodCDateTime.pack();
		this.tideSamplingPeriodCDateTime.setBackground(this.WHITE);

		this.tideSamplingPeriodLabel = new Label(configurePeriodSpecification, SWT.NONE);
		GridData tidalSamplingLabelLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		this.tideSamplingPeriodLabel.setLayoutData(tidalSamplingLabelLayoutData);
		this.tideSamplingPeriodLabel.setText(TIDE_SAMPLING_PERIOD);
		this.tideSamplingPeriodLabel.setBackground(this.WHITE);

		this.tidalAveragingButton = new Button(buttonsGroup, SWT.CHECK);
		this.tidalAveragingButton.setText(ENABLE_TIDE_AVERAGING);
		this.tidalAveragingButton.setToolTipText(ENABLE_TIDE_AVERAGING_TOOL_TIP);
		this.tidalAveragingButton.setBackground(this.WHITE);
		this.tidalAveragingButtonListener = new AveragingListener();
		this.tidalAveragingButton.addSelectionListener(this.tidalAveragingButtonListener);

		Composite tidalPeriodAverage = new Composite(buttonsGroup, SWT.NONE);
		tidalPeriodAverage.setLayout(new GridLayout(2, false));
		tidalPeriodAverage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tidalPeriodAverage.setBackground(this.WHITE);

		this.tidalAveragingCDateTime = new CDateTime(tidalPeriodAverage, 67108865);
		GridData tidalAveragingCDateTimeLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		tidalAveragingCDateTimeLayoutData.minimumWidth = 80;
		this.tidalAveragingCDateTime.setLayoutData(tidalAveragingCDateTimeLayoutData);
		this.tidalAveragingCDateTime.setPattern("hh:mm:ss"); //$NON-NLS-1$
		// Starts disabled. controlSWT and AveragingListener enable it only while the averaging
		// check box is selected.
		this.tidalAveragingCDateTime.setEnabled(false);
		this.tidalAveragingCDateTime.setMinimumDuration(new Duration(1000));
		this.tidalAveragingCDateTime.setBackground(this.WHITE);
		this.tidalAveragingCDateTimeChangeListener = new TideAveragingTimeChangeListener();
		this.tidalAveragingCDateTime.addSelectionListener(this.tidalAveragingCDateTimeChangeListener);
		this.tidalAveragingCDateTime.pack();

		this.tidalAveragingLabel = new Label(tidalPeriodAverage, SWT.NONE);
		GridData tidalAveragingLabelLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		this.tidalAveragingLabel.setLayoutData(tidalAveragingLabelLayoutData);
		this.tidalAveragingLabel.setText(TIDE_AVERAGING_DURATION);
		this.tidalAveragingLabel.setBackground(this.WHITE);

		Label separator = toolkit.createSeparator(sampleGroup, SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		separator.setBackground(this.WHITE);

		this.burstRateCombo = new Combo(sampleGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.burstRateCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		// Item order matters: populate picks item burstRate / 2, so 1 Hz → index 0, 2 Hz → index 1
		// and 4 Hz → index 2. BurstRateListener strips the trailing "Hz" to get the number back.
		this.burstRateCombo.setItems(new String[] { "1Hz", "2Hz", "4Hz" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.burstRateCombo.pack();
		this.burstRateCombo.addSelectionListener(new BurstRateListener());
		this.burstRateCombo.setBackground(this.WHITE);

		this.burstRateLabel = new Label(sampleGroup, SWT.NONE);
		this.burstRateLabel.setLayoutData(new GridData());
		this.burstRateLabel.setText(BURST_RATE_LABEL);
		this.burstRateLabel.setBackground(this.WHITE);

		/*
		 * Setup wave group composite control
		 */
		this.waveGroup = new Composite(this.mainComposite, SWT.BORDER);
		// Single-column group. The bandwidth composite is appended after the burst and
		// height/depth rows by createWaveBandwidthSection.
		this.waveGroup.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		GridLayout waveGroupLayout = new GridLayout();
		waveGroupLayout.numColumns = 1;
		waveGroupLayout.makeColumnsEqualWidth = false;
		waveGroupLayout.verticalSpacing = 0;
		this.waveGroup.setLayout(waveGroupLayout);
		this.waveGroup.setBackground(this.WHITE);

		this.waveEnableButton = new Button(this.waveGroup, SWT.CHECK);
		this.waveEnableButton.setText(ENABLE_WAVES);
		this.waveEnableButton.setBackground(this.WHITE);
		this.waveEnableButtonListener = new WaveEnableListener();
		this.waveEnableButton.addSelectionListener(this.waveEnableButtonListener);

		Composite wavePeriod = new Composite(this.waveGroup, SWT.NONE);
		wavePeriod.setLayout(new GridLayout(2, false));
		wavePeriod.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		wavePeriod.setBackground(this.WHITE);

		this.waveSamplingPeriod = new CDateTime(wavePeriod, 67117057);
		GridData waveSamplingPeriodLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		waveSamplingPeriodLayoutData.widthHint = 40;
		this.waveSamplingPeriod.setLayoutData(waveSamplingPeriodLayoutData);
		this.waveSamplingPeriod.setPattern("hh:mm:ss"); //$NON-NLS-1$
		this.waveSamplingPeriod.addSelectionListener(new WaveSamplingPeriodListener());
		this.waveSamplingPeriod.setBackground(this.WHITE);

		this.waveSamplingLabel = new Label(wavePeriod, SWT.NONE);
		GridData waveSamplingLabelLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		this.waveSamplingLabel.setLayoutData(waveSamplingLabelLayoutData);
		this.waveSamplingLabel.setText(WAVE_SAMPLING_PERIOD);
		this.waveSamplingLabel.setBackground(this.WHITE);

		Composite waveBurst = new Composite(this.waveGroup, SWT.NONE);
		waveBurst.setLayout(new GridLayout(2, false));
		waveBurst.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		waveBurst.setBackground(this.WHITE);

		this.burstLengthCombo = new Combo(waveBurst, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.burstLengthCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		// Starts disabled until waves are selected. When the model has no positive burst length,
		// populate falls back to item 0 ("512") and writes that back to the model.
		this.burstLengthCombo.setItems(new String[] { "512", "1024", "2048", "4096" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		this.burstLengthCombo.setEnabled(false);

		this.burstLengthCombo.pack();
		this.burstLengthCombo.addSelectionListener(new BurstLengthListener());
		this.burstLengthCombo.setBackground(this.WHITE);

		this.burstLengthLabel = new Label(waveBurst, SWT.NONE); 
		this.burstLengthLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		this.burstLengthLabel.setText(BURST_LENGTH);
		this.burstLengthLabel.setBackground(this.WHITE);

		// instrument altitude and expected water depth inputs

		this.instrumentAltitudeText = new Text(waveBurst, SWT.BORDER);
		toolkit.adapt(this.instrumentAltitudeText, true, true);
		GridData instrumentAltitudeTextLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		instrumentAltitudeTextLayoutData.widthHint = 65;
		this.instrumentAltitudeText.setLayoutData(instrumentAltitudeTextLayoutData);
		this.instrumentAltitudeText.setBackground(this.WHITE);
		// Caps the typed height at seven characters; the depth field gets the same cap.
		this.instrumentAltitudeText.setTextLimit(7);
		this.instrumentAltitudeText.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);
		// The listener is given the page's model and is registered as both modify and verify
		// listener on the same field.
		this.instrumentAltitudeListener = new InstrumentAltitudeListener(this.instrument);
		this.instrumentAltitudeText.addModifyListener(this.instrumentAltitudeListener);
		this.instrumentAltitudeText.addVerifyListener(this.instrumentAltitudeListener);
		
		this.instrumentAltitudeLabel = new Label(waveBurst, SWT.SHADOW_NONE);
		GridData instrumentAltitudeLabelLayoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		this.instrumentAltitudeLabel.setLayoutData(instrumentAltitudeLabelLayoutData);
		this.instrumentAltitudeLabel.setText(INSTRUMENT_HEIGHT);
		this.instrumentAltitudeLabel.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);
		this.instrumentAltitudeLabel.setBackground(this.WHITE);

		this.meanDepthText = new Text(waveBurst, SWT.BORDER);
		toolkit.adapt(this.meanDepthText, true, true);
		GridData meanDepthTextLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// The widthHint is set after setLayoutData, but on the same GridData object, so it still
		// applies at the next layout.
		this.meanDepthText.setLayoutData(meanDepthTextLayoutData);
		meanDepthTextLayoutData.widthHint = 65;
		this.meanDepthText.setTextLimit(7);
		this.meanDepthText.setToolTipText(EXPECTED_WATER_DEPTH_TOOL_TIP);
		this.meanDepthText.setBackground(this.WHITE);
		this.meanDepthListener = new MeanDepthListener(this.instrument);
		this.meanDepthText.addModifyListener(this.meanDepthListener);
		this.meanDepthText.addVerifyListener(this.meanDepthListener);

		this.meanDepthLabel = new Label(waveBurst, SWT.SHADOW_NONE);
		GridData meanDepthLabelLayoutData = new GridData();
		this.meanDepthLabel.setLayoutData(meanDepthLabelLayoutData);
		this.meanDepthLabel.setText(EXPECTED_WATER_DEPTH);
		this.meanDepthLabel.setToolTipText(EXPECTED_WATER_DEPTH_TOOL_TIP);
		this.meanDepthLabel.setBackground(this.WHITE);

		// Built once here with hidden value labels, so controlSWT and setbandwidth find the
		// bandwidth widgets already present on the first refresh.
		this.createWaveBandwidthSection();

		GridLayout buttonParentLayout = new GridLayout();
		buttonParentLayout.numColumns = 3;
		buttonParentLayout.verticalSpacing = 5;
		// Three-column row under mainComposite holding the revert button and the schedule status
		// label.
		this.buttonComposite = new Composite(this.parent, SWT.NONE);
		this.buttonComposite.setLayout(buttonParentLayout);
		this.buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		this.buttonComposite.setBackground(this.WHITE);

		this.revertSettingsButton = new Button(this.buttonComposite, SWT.NONE);
		this.revertSettingsButton.setText(REVERT_BUTTON);
		this.revertSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		// Starts disabled. controlSWT enables it when the model reports dirty, and the two
		// time-picker listeners enable it directly after a change.
		this.revertSettingsButton.setEnabled(false);

		this.errorLabel = new Label(this.parent, SWT.NONE);
		GridData errorLabelGridData = new GridData();
		errorLabelGridData.widthHint = 600;
		this.errorLabel.setLayoutData(errorLabelGridData);
		this.errorLabel.setText(" "); //$NON-NLS-1$
		this.errorLabel.setVisible(false);
		this.errorLabel.setBackground(this.WHITE);

		// Shows the model's schedule-check text, coloured by DisplayDirtyStatus according to the
		// check result.
		this.loggerStatusLabel = new Label(this.buttonComposite, SWT.BORDER | SWT.WRAP);
		this.loggerStatusLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		this.loggerStatusLabel.setText(""); //$NON-NLS-1$
		this.loggerStatusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The revert listener holds its own reference to the model rather than reading the page
		// field.
		this.revertSettingsButton.addSelectionListener(new SetupTWRRevertListener(this.instrument));

		// Registration comes before populate, which itself removes and re-adds this registration
		// around loading.
		this.instrument.addPropertyChangeListener(this);
		populate();

	}

	/**
	 * May be called from propertyChange on any thread. It returns early if the display is gone or
	 * the page is not active. The instrument calls run on the calling thread. Widget work is
	 * queued with asyncExec onto the display thread, and the queued runnable exits if parent was
	 * disposed before it ran.
	 */
	@Override
	protected void update() {
		if (this.display == null || this.display.isDisposed()) {
			// We have been disposed of, we need to stop updating and just get
			// out of here quickly
			return;
		}
		if (!isActive()) {
			return;
		}
		try {
			// Called ahead of reading the state. An RBRInstrumentException from either call ends
			// update with a logged error and no widget change.
			this.instrument.isHardwareConnected();

			final RBRInstrumentState state = this.instrument.getInstrumentState();

			this.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (TWRConfigurationPage.this.parent.isDisposed()) {
						return;
					}
					controlSWT(state);
				}
			});
		} catch (RBRInstrumentException ex) {
			this.debugLogger.error(ex.getSeverity() + ":" + ex.getMessage()); //$NON-NLS-1$
			return;

		}

	}

	/**
	 * Applies one instrument state to every control, then refreshes the status label. While
	 * logging, waiting to log or erasing memory, every control is handed to
	 * WidgetUtilities.deactivate. Otherwise activation depends on the instrument's capabilities
	 * and on the current check-box selections. DisplayDirtyStatus runs after the try block, so the
	 * status label updates even when a model call throws.
	 */
	private void controlSWT(RBRInstrumentState state) {
		try {
			if ((state == RBRInstrumentState.STATE_LOGGING) || (state == RBRInstrumentState.STATE_NOT_YET_LOGGING)
					|| (state == RBRInstrumentState.STATE_ERASING_MEMORY)) {
				// If in the process of logging data or erasing memory disable
				// the controls
				WidgetUtilities.deactivate(this.meanDepthText);
				WidgetUtilities.deactivate(this.instrumentAltitudeText);
				WidgetUtilities.deactivate(this.instrumentAltitudeLabel);
				WidgetUtilities.deactivate(this.burstRateCombo);
				WidgetUtilities.deactivate(this.tideSamplingPeriodCDateTime);
				WidgetUtilities.deactivate(this.spinnerLabel);
				WidgetUtilities.deactivate(this.tideSamplingPeriodLabel);
				WidgetUtilities.deactivate(this.tidalAveragingButton);
				WidgetUtilities.deactivate(this.tidalAveragingCDateTime);
				WidgetUtilities.deactivate(this.tidalAveragingLabel);
				WidgetUtilities.deactivate(this.waveEnableButton);
				WidgetUtilities.deactivate(this.waveSamplingPeriod);
				WidgetUtilities.deactivate(this.spinner);
				WidgetUtilities.deactivate(this.waveSamplingLabel);
				WidgetUtilities.deactivate(this.burstLengthCombo);
				WidgetUtilities.deactivate(this.meanDepthLabel);
				WidgetUtilities.deactivate(this.burstLengthLabel);
				WidgetUtilities.deactivate(this.revertSettingsButton);
				// The bandwidth labels can be null or disposed after the warning section has
				// replaced them, so they are guarded before use.
				if ((this.bandwidthDescriptionLabel != null) && (!this.bandwidthDescriptionLabel.isDisposed())) {
					WidgetUtilities.deactivate(this.bandwidthDescriptionLabel);
				}
				if ((this.periodDescriptionLabel != null) && (!this.periodDescriptionLabel.isDisposed())) {
					WidgetUtilities.deactivate(this.periodDescriptionLabel);
				}
				WidgetUtilities.deactivate(this.burstRateLabel);
				WidgetUtilities.deactivate(this.streamingEnableButton);
				WidgetUtilities.deactivate(this.storeDataEnableButton);
				WidgetUtilities.deactivate(this.engineeringUnitsEnableButton);
				WidgetUtilities.deactivate(this.samplingLedEnableButton);
				WidgetUtilities.deactivate(this.baudRateDropDown);
				WidgetUtilities.deactivate(this.baudRateLabel);

			} else {

				// If idle then enable the controls
				WidgetUtilities.activate(this.baudRateDropDown);
				WidgetUtilities.activate(this.baudRateLabel);
				// The streaming box is offered only on instruments with streaming. The store-data
				// box is active only when streaming is on and the instrument has the
				// inhibit-storage feature; every other case deactivates it.
				if (this.instrument.hasStreaming()) {

					// Should we activate the streaming box?
					WidgetUtilities.activate(this.streamingEnableButton);

					// should we enable the Storage box?
					if (this.instrument.isStreamingEnabled()) {
						if (this.instrument.hasInhibitDataStorage()) {
							// this instrument type contains an inhibit data
							// storage feature
							WidgetUtilities.activate(this.storeDataEnableButton);
						} else {
							WidgetUtilities.deactivate(this.storeDataEnableButton);
						}
					} else {
						WidgetUtilities.deactivate(this.storeDataEnableButton);
					}

				} else {
					// disable streaming and store data enable buttons
					WidgetUtilities.deactivate(this.streamingEnableButton);
					WidgetUtilities.deactivate(this.storeDataEnableButton);
				}

				if (this.instrument.hasEngineeringUnitsOutput()) {
					WidgetUtilities.activate(this.engineeringUnitsEnableButton);
				} else {
					WidgetUtilities.deactivate(this.engineeringUnitsEnableButton);
				}

				if (this.instrument.hasSamplingLED()) {
					WidgetUtilities.activate(this.samplingLedEnableButton);
				} else {
					WidgetUtilities.deactivate(this.samplingLedEnableButton);
				}

				WidgetUtilities.activate(this.burstRateCombo);

				WidgetUtilities.activate(this.tideSamplingPeriodCDateTime);
				WidgetUtilities.activate(this.tidalAveragingButton);

				// The averaging duration picker and its label follow the averaging check box as it
				// stands in the widget, not the model.
				if (this.tidalAveragingButton.getSelection()) {
					WidgetUtilities.activate(this.tidalAveragingCDateTime);
					WidgetUtilities.activate(this.tidalAveragingLabel);
				} else {
					WidgetUtilities.deactivate(this.tidalAveragingCDateTime);
					WidgetUtilities.deactivate(this.tidalAveragingLabel);
				}

				WidgetUtilities.activate(this.waveEnableButton);
				// This overrides the unconditional activation above. For example, with waves and
				// averaging both unchecked, the burst rate combo ends up deactivated.
				if (this.waveEnableButton.getSelection() || this.tidalAveragingButton.getSelection()) {
					WidgetUtilities.activate(this.burstRateCombo);
					WidgetUtilities.activate(this.burstRateLabel);
				} else {
					WidgetUtilities.deactivate(this.burstRateCombo);
					WidgetUtilities.deactivate(this.burstRateLabel);
				}

				// All wave-only controls, including the height and depth inputs and the bandwidth
				// labels, follow the wave check box.
				if (this.waveEnableButton.getSelection()) {
					WidgetUtilities.activate(this.spinnerLabel);
					WidgetUtilities.activate(this.waveSamplingPeriod);
					WidgetUtilities.activate(this.spinner);
					WidgetUtilities.activate(this.waveSamplingLabel);
					WidgetUtilities.activate(this.burstLengthCombo);
					WidgetUtilities.activate(this.burstLengthLabel);
					if ((this.bandwidthDescriptionLabel != null) && (!this.bandwidthDescriptionLabel.isDisposed())) {
						WidgetUtilities.activate(this.bandwidthDescriptionLabel);
					}
					if ((this.periodDescriptionLabel != null) && (!this.periodDescriptionLabel.isDisposed())) {
						WidgetUtilities.activate(this.periodDescriptionLabel);
					}
					WidgetUtilities.activate(this.meanDepthText);
					WidgetUtilities.activate(this.instrumentAltitudeText);
					WidgetUtilities.activate(this.instrumentAltitudeLabel);
					WidgetUtilities.activate(this.meanDepthLabel);
				} else {
					WidgetUtilities.deactivate(this.spinnerLabel);
					WidgetUtilities.deactivate(this.waveSamplingPeriod);
					WidgetUtilities.deactivate(this.spinner);
					WidgetUtilities.deactivate(this.waveSamplingLabel);
					WidgetUtilities.deactivate(this.burstLengthCombo);
					WidgetUtilities.deactivate(this.burstLengthLabel);
					if ((this.bandwidthDescriptionLabel != null) && (!this.bandwidthDescriptionLabel.isDisposed())) {
						WidgetUtilities.deactivate(this.bandwidthDescriptionLabel);
					}
					if ((this.periodDescriptionLabel != null) && (!this.periodDescriptionLabel.isDisposed())) {
						WidgetUtilities.deactivate(this.periodDescriptionLabel);
					}
					WidgetUtilities.deactivate(this.meanDepthText);
					WidgetUtilities.deactivate(this.instrumentAltitudeText);
					WidgetUtilities.deactivate(this.instrumentAltitudeLabel);
					WidgetUtilities.deactivate(this.meanDepthLabel);
				}

				// Revert is offered only while the model reports unsaved differences.
				if (this.instrument.isDirty()) {
					WidgetUtilities.activate(this.revertSettingsButton);
				} else {
					WidgetUtilities.deactivate(this.revertSettingsButton);
				}

				// The bandwidth area is chosen from the wave check box and the two text fields. If
				// either field is empty, the warning is shown. If both are filled, setbandwidth
				// computes the readout. With waves unchecked, the result labels are rebuilt if
				// needed and hidden.
				if (this.waveEnableButton.getSelection()) {
					if (this.meanDepthText.getText().equalsIgnoreCase("") ||
							this.instrumentAltitudeText.getText().equalsIgnoreCase("")) {
						this.createWaveBandwidthWarningSection(MISSING_ALTITUDE_OR_MEANDEPTH);					
					}
					else
					{
						this.setbandwidth();
						
					}
				} else {
					this.createWaveBandwidthSection();
					this.bandwidthLabel.setVisible(false);
					this.periodLabel.setVisible(false);
				}
			}

		} catch (RBRInstrumentException ex) {
			this.debugLogger.error(ex.getMessage());
		}

		DisplayDirtyStatus();
		
	}

	/**
	 * Copies model values into the widgets. The model listener and the height verify listener are
	 * removed, the copy is queued with asyncExec, and both are restored straight away, usually
	 * before the queued copy runs. Programmatic setSelection on SWT buttons does not fire
	 * selection events, so the check-box listeners do not write back during the copy.
	 */
	@Override
	public void populate() {
		this.debugLogger.info("TWRconfig page active");
		this.instrument.removePropertyChangeListener(this);
		// while loading the properties out of the Instrument data object,
		// disable the listeners
		this.instrumentAltitudeText.removeVerifyListener(this.instrumentAltitudeListener);
		this.display.asyncExec(new Runnable() {

			@Override
			public void run() {
				if (TWRConfigurationPage.this.parent.isDisposed()) {
					return;
				}
				try {
					// A read-only combo's setText selects only a matching item, so a speed not
					// among the five listed leaves the selection as it was.
					TWRConfigurationPage.this.baudRateDropDown
							.setText(TWRConfigurationPage.this.instrument.getConnectionSpeed().toString());
					// streaming box
					if (TWRConfigurationPage.this.instrument.hasStreaming()) {
						TWRConfigurationPage.this.streamingEnableButton
								.setSelection(TWRConfigurationPage.this.instrument.isStreamingEnabled());
						// The store-data box is the inverse of the model's inhibit flag: inhibit
						// on → box unchecked.
						if (TWRConfigurationPage.this.instrument.hasInhibitDataStorage()) {
							TWRConfigurationPage.this.storeDataEnableButton
									.setSelection(!TWRConfigurationPage.this.instrument.isInhibitDataStorageEnabled());
						}

					} else {
						if (TWRConfigurationPage.this.instrument.hasInhibitDataStorage()) {
							// this is not streaming instrument
							// then store enable flag depends on the inhibitFlag
							TWRConfigurationPage.this.storeDataEnableButton.setSelection(
									!TWRConfigurationPage.this.instrument.isInhibitDataStorageEnabled());
						} else {
							// Instruments without streaming or the inhibit feature always show
							// storage as enabled.
							TWRConfigurationPage.this.storeDataEnableButton.setSelection(true);
						}
					}

					// Engineering units
					if (TWRConfigurationPage.this.instrument.hasEngineeringUnitsOutput()) {
						TWRConfigurationPage.this.engineeringUnitsEnableButton
								.setSelection(TWRConfigurationPage.this.instrument.isEngineeringUnitsOutputEnabled());
					}
					// Sampling LED
					if (TWRConfigurationPage.this.instrument.hasSamplingLED()) {
						TWRConfigurationPage.this.samplingLedEnableButton
								.setSelection(TWRConfigurationPage.this.instrument.isSamplingLEDEnabled());
					}
					
					// The runnable runs later on the UI thread, after populate has already
					// restored the listeners. The altitude and depth listeners are therefore
					// detached again just around each setText, so loading the stored height and
					// depth is not treated as a user edit.
					TWRConfigurationPage.this.instrumentAltitudeText.removeVerifyListener(TWRConfigurationPage.this.instrumentAltitudeListener);
					TWRConfigurationPage.this.instrumentAltitudeText.removeModifyListener(TWRConfigurationPage.this.instrumentAltitudeListener);
					TWRConfigurationPage.this.instrumentAltitudeText
							.setText(TWRConfigurationPage.this.instrument.getWavesInstrumentHeight().toString());
					TWRConfigurationPage.this.instrumentAltitudeText.addModifyListener(TWRConfigurationPage.this.instrumentAltitudeListener);
					TWRConfigurationPage.this.instrumentAltitudeText.addVerifyListener(TWRConfigurationPage.this.instrumentAltitudeListener);
					TWRConfigurationPage.this.meanDepthText.removeVerifyListener(TWRConfigurationPage.this.meanDepthListener);
					TWRConfigurationPage.this.meanDepthText.removeModifyListener(TWRConfigurationPage.this.meanDepthListener);
					TWRConfigurationPage.this.meanDepthText
							.setText(TWRConfigurationPage.this.instrument.getWavesMeanDepth().toString());
					TWRConfigurationPage.this.meanDepthText.addModifyListener(TWRConfigurationPage.this.meanDepthListener);
					TWRConfigurationPage.this.meanDepthText.addVerifyListener(TWRConfigurationPage.this.meanDepthListener);
					
					// The index is the frequency divided by two, matching the item order: 4 / 2 =
					// 2 → "4Hz", 1 / 2 = 0 → "1Hz".
					int burstRate = TWRConfigurationPage.this.instrument.getWavesTideWaveSamplingFrequency();
					TWRConfigurationPage.this.burstRateCombo
							.setText(TWRConfigurationPage.this.burstRateCombo.getItem(burstRate / 2));
					TWRConfigurationPage.this.waveSamplingPeriod
							.setSelection(TWRConfigurationPage.this.instrument.getWavesWaveSamplingPeriod());
					
					// The increment is set to the tide sampling period so the wave picker steps in
					// whole tide periods, as TideSamplingTimeChangeListener also assumes.
					TWRConfigurationPage.this.waveSamplingPeriod
							.setIncrement(TWRConfigurationPage.this.instrument.getLoggingSamplingPeriod());
					TWRConfigurationPage.this.tideSamplingPeriodCDateTime
							.setSelection(TWRConfigurationPage.this.instrument.getLoggingSamplingPeriod());
					TWRConfigurationPage.this.tidalAveragingButton
							.setSelection(TWRConfigurationPage.this.instrument.isAveragingEnabled());
					// The model stores seconds and the picker takes a Duration in milliseconds;
					// for example, 30 s becomes 30000 ms.
					TWRConfigurationPage.this.tidalAveragingCDateTime.setSelection(new Duration(
							TWRConfigurationPage.this.instrument.getAveragingDurationInSeconds() * 1000));
					TWRConfigurationPage.this.waveEnableButton
							.setSelection(TWRConfigurationPage.this.instrument.isWavesEnabled());
					
					// A null or non-positive burst length falls back to the first item.
					// getSelectionIndex then reads 0, so 512 is written back to the model, making
					// populate itself a source of a model change.
					if (TWRConfigurationPage.this.instrument.getWavesWaveBurstLength() != null
							&& TWRConfigurationPage.this.instrument.getWavesWaveBurstLength().intValue() > 0) {
						TWRConfigurationPage.this.burstLengthCombo
								.setText(TWRConfigurationPage.this.instrument.getWavesWaveBurstLength().toString());
					} else {
						TWRConfigurationPage.this.burstLengthCombo
								.setText(TWRConfigurationPage.this.burstLengthCombo.getItem(0));
						TWRConfigurationPage.this.instrument
								.setWavesWaveBurstLength(Integer.parseInt(TWRConfigurationPage.this.burstLengthCombo
										.getItem(TWRConfigurationPage.this.burstLengthCombo.getSelectionIndex())));
					}
					
				} catch (RBRInstrumentException e) {
					// Failures here are both logged and forwarded to the model's handler with
					// their severity.
					TWRConfigurationPage.this.debugLogger.error(e.getSeverity() + ":" + e.getMessage()); //$NON-NLS-1$
					TWRConfigurationPage.this.instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
				}

			}

		});

		// restore the listeners
		this.instrument.addPropertyChangeListener(this);
		this.instrumentAltitudeText.addVerifyListener(this.instrumentAltitudeListener);
	}

	/**
	 * Asks the model to re-check its schedule; a failure is logged, but the last text and value
	 * are still shown. OKAY maps to green, WARNING to the page's orange, and ERROR and FORBIDDEN
	 * to red. Any other value leaves the colour null, which SWT takes as the default foreground.
	 * Display.getCurrent() is used, so this must run on the UI thread.
	 */
	private void DisplayDirtyStatus() {
		String scheduleCheckText = null;
		Color scheduleCheckTextColour = null;
		try {
			this.instrument.checkSchedule();
		} catch (RBRInstrumentException e) {
			this.debugLogger.error(e.getMessage());
		}
		scheduleCheckText = this.instrument.getScheduleCheckText();
		switch (this.instrument.getScheduleCheckValue()) {
		case OKAY:
			scheduleCheckTextColour = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
			break;
		case WARNING:
			scheduleCheckTextColour = this.ORANGE;
			break;
		case ERROR:
			scheduleCheckTextColour = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
			break;
		case FORBIDDEN:
			scheduleCheckTextColour = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
			break;
		default:
			break;
		}
		this.loggerStatusLabel.setText(scheduleCheckText);
		this.loggerStatusLabel.setForeground(scheduleCheckTextColour);
	}

	/**
	 * After the superclass disposes, clearing refreshvalues stops propertyChange from calling
	 * update. The model listener is removed, and the page-owned ORANGE colour is released.
	 */
	@Override
	public void dispose() {
		super.dispose();
		this.runthreads = false;
		this.refreshvalues = false;
		this.instrument.removePropertyChangeListener(this);
		this.ORANGE.dispose();
	}

	/**
	 * Notifies the page that an item of instrument data has been changed.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (AbstractLoggerModel.InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())
				&& this.refreshvalues) {
			this.update();
		}

	}

	/**
	 * Computes the wave bandwidth readout when the model has waves on and the parsed depth is at
	 * least the parsed height. Frequencies come back as a low/high pair and are shown to four
	 * decimals. The periods are their reciprocals in swapped order, so the range still ascends.
	 * For example, 0.0500 to 0.5000 Hz gives 2.00 to 20.00 secs. controlSWT calls this only when
	 * both text fields are non-empty.
	 */
	protected void setbandwidth() {
		try {

			if (this.instrument.isWavesEnabled()) {
				if (Double.parseDouble(meanDepthText.getText()) >= Double
						.parseDouble(instrumentAltitudeText.getText())) {
					Double[] frequencies = instrument.getWavesEstimatedBandwidthFrequencies();

					DecimalFormat flowFormat = new DecimalFormat("0.0000"); //$NON-NLS-1$
					String scheduleFrequency = flowFormat.format(frequencies[0]) + " to " + //$NON-NLS-1$
							flowFormat.format(frequencies[1]) + " Hz"; //$NON-NLS-1$
					Double[] periods = { 0d, 0d };
					periods[0] = 1 / (frequencies[1]);
					periods[1] = 1 / (frequencies[0]);
					DecimalFormat periodFormat = new DecimalFormat("0.00"); //$NON-NLS-1$
					String schedulePeriod = periodFormat.format(periods[0]) + " to " + //$NON-NLS-1$
							periodFormat.format(periods[1]) + " secs";

					// Disposes any warning label and recreates disposed result labels before their
					// text is set; otherwise setText could hit disposed widgets.
					this.createWaveBandwidthSection();
					this.bandwidthLabel.setText(scheduleFrequency);
					this.periodLabel.setText(schedulePeriod);

					this.bandwidthDescriptionLabel.setEnabled(true);
					this.bandwidthLabel.setVisible(true);
					this.periodDescriptionLabel.setEnabled(true);
					this.periodLabel.setVisible(true);

				} else {
					// Depth below height: for example, height 5 and depth 3 show the
					// height-larger-than-depth warning instead of a readout.
					this.createWaveBandwidthWarningSection(ALTITUDE_LARGERTHAN_MEANDEPTH);
				}

			} else {
				// Checks the model's waves flag, which can differ from the check box that led
				// controlSWT here.
				this.createWaveBandwidthWarningSection(MISSING_ALTITUDE_OR_MEANDEPTH);
			}
		} catch (RBRInstrumentException ex) {
			this.debugLogger.error(ex.getMessage());
		}
	}

	/**
	 * Idempotent: each widget is created only when null or disposed, and existing ones keep their
	 * text and visibility. Any warning label is disposed first. Creation order in the two-column
	 * grid gives rows of description|value. New value labels start hidden until setbandwidth fills
	 * and shows them. layout(true) on waveGroup makes added or removed children take effect.
	 */
	private void createWaveBandwidthSection() {
		if ((this.warningMessage != null) && (!this.warningMessage.isDisposed())) {
			this.warningMessage.dispose();
		}

		if ((this.bandwidthComposite == null) || (this.bandwidthComposite.isDisposed())) {
			this.bandwidthComposite = new Composite(this.waveGroup, SWT.NONE);
			this.bandwidthComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			GridLayout bandwidthCompositeLayout = new GridLayout();
			bandwidthCompositeLayout.numColumns = 2;
			bandwidthCompositeLayout.makeColumnsEqualWidth = false;
			bandwidthCompositeLayout.verticalSpacing = 2;
			this.bandwidthComposite.setLayout(bandwidthCompositeLayout);
			this.bandwidthComposite.setBackground(this.WHITE);
		}

		if ((this.bandwidthDescriptionLabel == null) || (this.bandwidthDescriptionLabel.isDisposed())) {
			this.bandwidthDescriptionLabel = new Label(this.bandwidthComposite, SWT.NONE);
			this.bandwidthDescriptionLabel.setLayoutData(new GridData());
			this.bandwidthDescriptionLabel.setText(BANDWIDTH_LABEL);
		}

		if ((this.bandwidthLabel == null) || (this.bandwidthLabel.isDisposed())) {
			this.bandwidthLabel = new Label(this.bandwidthComposite, SWT.NONE);
			GridData bandwidthLabelLayoutData = new GridData();
			bandwidthLabelLayoutData.widthHint = 150;
			this.bandwidthLabel.setLayoutData(bandwidthLabelLayoutData);
			this.bandwidthLabel.setVisible(false);
		}

		if ((this.periodDescriptionLabel == null) || (this.periodDescriptionLabel.isDisposed())) {
			this.periodDescriptionLabel = new Label(this.bandwidthComposite, SWT.NONE);
			this.periodDescriptionLabel.setLayoutData(new GridData());
			this.periodDescriptionLabel.setText(WAVE_PERIODS_LABEL);
		}
		if ((this.periodLabel == null) || (this.periodLabel.isDisposed())) {
			this.periodLabel = new Label(this.bandwidthComposite, SWT.NONE);
			GridData periodLabelLayoutData = new GridData();
			periodLabelLayoutData.widthHint = 150;
			this.periodLabel.setLayoutData(periodLabelLayoutData);
			this.periodLabel.setVisible(false);
		}

		this.waveGroup.layout(true);
	}

	/**
	 * The counterpart of createWaveBandwidthSection. It disposes the four bandwidth labels but
	 * keeps or creates the composite, then creates one orange warning label spanning both columns.
	 * An existing warning label is reused and only its text changes. A null message shows
	 * MISSING_ALTITUDE_OR_MEANDEPTH.
	 */
	private void createWaveBandwidthWarningSection(String message) {
		if ((this.periodLabel != null) && (!this.periodLabel.isDisposed())) {
			this.periodLabel.dispose();
		}
		if ((this.periodDescriptionLabel != null) && (!this.periodDescriptionLabel.isDisposed())) {
			this.periodDescriptionLabel.dispose();
		}
		if ((this.bandwidthLabel != null) && (!this.bandwidthLabel.isDisposed())) {
			this.bandwidthLabel.dispose();
		}
		if ((this.bandwidthDescriptionLabel != null) && (!this.bandwidthDescriptionLabel.isDisposed())) {
			this.bandwidthDescriptionLabel.dispose();
		}
		if ((this.bandwidthComposite == null) || (this.bandwidthComposite.isDisposed())) {
			this.bandwidthComposite = new Composite(this.waveGroup, SWT.NONE);
			this.bandwidthComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			GridLayout bandwidthCompositeLayout = new GridLayout();
			bandwidthCompositeLayout.numColumns = 2;
			bandwidthCompositeLayout.makeColumnsEqualWidth = false;
			bandwidthCompositeLayout.verticalSpacing = 2;
			this.bandwidthComposite.setLayout(bandwidthCompositeLayout);
			this.bandwidthComposite.setBackground(this.WHITE);
		}
		if ((this.warningMessage == null) || (this.warningMessage.isDisposed())) {
			this.warningMessage = new Label(this.bandwidthComposite, SWT.NONE);
			GridData warningMessageLayoutData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 2);
			warningMessageLayoutData.widthHint = 300;
			this.warningMessage.setLayoutData(warningMessageLayoutData);
			this.warningMessage.setForeground(this.ORANGE);
			this.warningMessage.setBackground(this.WHITE);
		}

		if (message == null) {
			this.warningMessage.setText(MISSING_ALTITUDE_OR_MEANDEPTH);
		} else {
			this.warningMessage.setText(message);
		}

		this.waveGroup.layout(true);
	}

	/**
	 * Writes the averaging check box to the model. When it is checked, the picker is activated and
	 * its current duration is pushed as whole seconds; the division truncates, so 90500 ms becomes
	 * 90 s. The burst rate controls then follow the same waves-or-averaging rule used in
	 * controlSWT.
	 */
	class AveragingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				TWRConfigurationPage.this.instrument
						.setAveragingEnabled(TWRConfigurationPage.this.tidalAveragingButton.getSelection());
				if (TWRConfigurationPage.this.tidalAveragingButton.getSelection()) {
					WidgetUtilities.activate(TWRConfigurationPage.this.tidalAveragingCDateTime);
					Long averagingDurationInSeconds = (TWRConfigurationPage.this.tidalAveragingCDateTime.getSelection()
							.getMillis() / 1000);
					TWRConfigurationPage.this.instrument.setAveragingDurationInSeconds(averagingDurationInSeconds.intValue());
				} else {
					WidgetUtilities.deactivate(TWRConfigurationPage.this.tidalAveragingCDateTime);
				}
				if (TWRConfigurationPage.this.waveEnableButton.getSelection()
						|| TWRConfigurationPage.this.tidalAveragingButton.getSelection()) {
					WidgetUtilities.activate(TWRConfigurationPage.this.burstRateCombo);
					WidgetUtilities.activate(TWRConfigurationPage.this.burstRateLabel);
				} else {
					WidgetUtilities.deactivate(TWRConfigurationPage.this.burstRateCombo);
					WidgetUtilities.deactivate(TWRConfigurationPage.this.burstRateLabel);
				}
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}

		}
	}

	/**
	 * Parses the selected item as the connection speed. A rejection by the model is logged at info
	 * level, and the combo keeps showing the chosen value.
	 */
	class BaudRateListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			Integer connectionSpeed = Integer.parseInt(TWRConfigurationPage.this.baudRateDropDown
					.getItem(TWRConfigurationPage.this.baudRateDropDown.getSelectionIndex()));
			try {
				TWRConfigurationPage.this.instrument.setConnectionSpeed(connectionSpeed);
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.info(ex.getMessage());
			}
		}
	}

	/**
	 * Writes the selected burst length, for example "2048" → 2048, to the model.
	 */
	class BurstLengthListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				String item = TWRConfigurationPage.this.burstLengthCombo
						.getItem(TWRConfigurationPage.this.burstLengthCombo.getSelectionIndex());
				TWRConfigurationPage.this.instrument.setWavesWaveBurstLength(Integer.parseInt(item));
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}
		}
	}

	/**
	 * Strips the last two characters of the selected item before parsing, so "2Hz" becomes "2" and
	 * then 2.
	 */
	class BurstRateListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				String item = TWRConfigurationPage.this.burstRateCombo
						.getItem(TWRConfigurationPage.this.burstRateCombo.getSelectionIndex());
				TWRConfigurationPage.this.instrument
						.setWavesTideWaveSamplingFrequency(Integer.parseInt(item.substring(0, item.length() - 2)));
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}
		}
	}

	/**
	 * Mirrors the engineering-units check box into the model.
	 */
	class EngineeringUnitsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				TWRConfigurationPage.this.instrument.setEngineeringUnitsOutputEnabled(
						TWRConfigurationPage.this.engineeringUnitsEnableButton.getSelection());
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}
		}
	}

	/**
	 * Mirrors the sampling-LED check box into the model.
	 */
	class SamplingLedListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				TWRConfigurationPage.this.instrument
						.setSamplingLEDEnabled(TWRConfigurationPage.this.samplingLedEnableButton.getSelection());
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}
		}
	}

	/**
	 * Its own instrument field shadows the page's, so it acts on the model passed at construction.
	 */
	public class SetupTWRRevertListener extends SelectionAdapter {
		private ClientLoggerModel instrument;

		public SetupTWRRevertListener(ClientLoggerModel instrument) {
			this.instrument = instrument;
		}

		/**
		 * Asks the model to mirror the hardware settings into its UI-side values, reloads the
		 * widgets through populate, then deactivates the clicked widget. The cast to Button means
		 * this listener must only be attached to buttons.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			TWRConfigurationPage.this.debugLogger.info("Reverting HW to UI");
			this.instrument.mirrorHWToUI();
			populate();
			WidgetUtilities.deactivate((Button) e.widget);
		}
	}

	/**
	 * Inverted mapping: a checked box clears the inhibit flag, and an unchecked box sets it.
	 */
	class StoreDataListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				TWRConfigurationPage.this.instrument
						.setInhibitDataStorageEnabled(!TWRConfigurationPage.this.storeDataEnableButton.getSelection());
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}
		}
	}

	/**
	 * Turning streaming off also clears the inhibit flag, then re-reads it to set the store box.
	 * If the model accepts the change, the box ends up checked.
	 */
	class StreamingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				TWRConfigurationPage.this.instrument
						.setStreamingEnabled(TWRConfigurationPage.this.streamingEnableButton.getSelection());
				if (!TWRConfigurationPage.this.streamingEnableButton.getSelection()) {
					TWRConfigurationPage.this.instrument.setInhibitDataStorageEnabled(false);
					TWRConfigurationPage.this.storeDataEnableButton
							.setSelection(!TWRConfigurationPage.this.instrument.isInhibitDataStorageEnabled());
				}
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}
		}
	}

	/**
	 * Pushes the picker's duration to the model as whole seconds; the division truncates, so 1999
	 * ms becomes 1 s. Revert is enabled directly, without consulting the model's dirty flag.
	 */
	private class TideAveragingTimeChangeListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {

			try {
				Long averagingDurationInSeconds = (TWRConfigurationPage.this.tidalAveragingCDateTime.getSelection()
						.getMillis() / 1000);
				TWRConfigurationPage.this.instrument.setAveragingDurationInSeconds(averagingDurationInSeconds.intValue());

				WidgetUtilities.activate(TWRConfigurationPage.this.revertSettingsButton);

			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger
						.error("Failed to alter the Tide averaging period: " + ex.getMessage());
			}
		}
	}

	class TideSamplingTimeChangeListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// express the wave sampling period as a count of tide sampling
				// periods, capped below one day
				Long tideSamplingMillis = TWRConfigurationPage.this.instrument.getLoggingSamplingPeriod().getMillis();
				Double minselection = (double) TWRConfigurationPage.this.instrument.getWavesWaveSamplingPeriod().getMillis()
						/ (double) tideSamplingMillis;
				// Rounding up keeps a fractional ratio at or above the old wave period; for
				// example, 5000 ms over 2000 ms gives 2.5 → 3.
				long longminselection = new Double(Math.ceil(minselection)).longValue();

				// proceed to set the value
				TWRConfigurationPage.this.instrument.setLoggingSamplingPeriod(TWRConfigurationPage.this.tideSamplingPeriodCDateTime.getSelection());

				tideSamplingMillis = TWRConfigurationPage.this.instrument.getLoggingSamplingPeriod().getMillis();
				// With a new tide period of 3000 ms, the cap is floor(86399000 / 3000) = 28799
				// multiples.
				long longmaxselection = new Double(Math.floor(8.6399E07 / (double) tideSamplingMillis)).longValue();
				// The wave sampling period keeps the same multiple of the tide sampling period.
				// The multiple is measured against the old tide period, which is why minselection
				// is computed before setLoggingSamplingPeriod. It is rounded up and capped at the
				// largest multiple of the new period that stays under 86,399,000 ms. For example, an
				// old tide period of 1000 ms and a wave period of 60000 ms give a multiple of 60. If
				// the new tide period is 2000 ms (cap 43199), the wave period becomes 120000 ms.
				Duration duration = new Duration(tideSamplingMillis * Math.min(longminselection, longmaxselection));
				// The increment is updated before the selection so the picker steps in the new
				// tide period.
				TWRConfigurationPage.this.waveSamplingPeriod
						.setIncrement(TWRConfigurationPage.this.instrument.getLoggingSamplingPeriod());
				TWRConfigurationPage.this.waveSamplingPeriod.setSelection(duration);
				// The rescaled wave period is written to the model as well as shown, keeping both
				// in step.
				TWRConfigurationPage.this.instrument.setWavesWaveSamplingPeriod(duration);

				WidgetUtilities.activate(TWRConfigurationPage.this.revertSettingsButton);

			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getSeverity() + ":" + ex.getMessage()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Writes the wave flag to the model, then reruns controlSWT on the current thread with the
	 * model's state. The wave controls and bandwidth area change immediately, without waiting for
	 * a USER_CHANGE event.
	 */
	class WaveEnableListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				TWRConfigurationPage.this.instrument.setWavesEnabled(TWRConfigurationPage.this.waveEnableButton.getSelection());
				TWRConfigurationPage.this.controlSWT(TWRConfigurationPage.this.instrument.getInstrumentState());
				TWRConfigurationPage.this.DisplayDirtyStatus();

			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}
		}
	}

	/**
	 * Writes the picked wave period to the model as is; unlike a tide period change, no rescaling
	 * is applied here.
	 */
	class WaveSamplingPeriodListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				TWRConfigurationPage.this.instrument
						.setWavesWaveSamplingPeriod(TWRConfigurationPage.this.waveSamplingPeriod.getSelection());
			} catch (RBRInstrumentException ex) {
				TWRConfigurationPage.this.debugLogger.error(ex.getMessage());
			}
		}
	}
}

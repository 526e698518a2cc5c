package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.factory.L2FactoryModel;
import com.jalrivio.ruskin.L2.factory.L2StandardConfigurations;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.log4j.Logger;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Manages the display of the Instrument configuration in the Factory page
 */

public class L2FactoryInstrumentTab {

	/**
	 * Client logger; in this class it only records the message of an interrupted sleep while
	 * waiting for the model.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Variables for this class.
	 */
	protected Display display = Display.getCurrent();

	private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	/**
	 * Model shared with the channel table and the page; every selection and text listener below
	 * writes its changes into it, and populate reads it back.
	 */
	private L2FactoryModel factoryInstrument;
	private TabFolder folder;
	/**
	 * SWT style bits given to both the TabItem and the top Composite in fillTab.
	 */
	private Integer style;
	/**
	 * Owning page; supplies the populating flag, the virgin state, the loadGenericCapabilites
	 * flag, the ORANGE colour and checkDirtyStatus, which nearly every listener calls after an
	 * edit.
	 */
	private L2FactoryPage factoryPage;
	/**
	 * Client view of the instrument; its simulated flag decides whether the sensor configuration
	 * group is built and filled, and it supplies the firmware version shown.
	 */
	private ClientL2Model clientInstrument;
	

	/**
	 * Texts for settings display.
	 */
	private static final String SETTINGS_GROUP_HEADING_LABEL = "Model details";
	private static final String LATENCY_LABEL = "Latency (ms):";
	private static final String CONVERSION_LABEL = "Read time (ms):";
	private static final String AQUISITION_LABEL = "Acquisition (ms):";
	private static final String MEMORY_LABEL = "Memory type:";
	private static final String FEATURES_GROUP_LABEL = "Features";
	private static final String EXTERNAL_SERIAL_CHECK_LABEL = "Stream serial";
	private static final String EXTERNAL_USB_CHECK_LABEL = "Stream USB";
	private static final String DEFAULTS_GROUP_LABEL = "Default settings";
	private static final String SERIAL_STREAMING_CHECK_LABEL = "Enable serial streaming";
	private static final String USB_STREAMING_CHECK_LABEL = "Enable USB streaming";
	private static final String BAUD_RATE_LABEL = "Serial connection speed:";
	private static final String AVERAGING_CHECK_LABEL = "Averaging";
	private static final String BURSTING_CHECK_LABEL = "Bursting";
	private static final String TIDE_CHECK_LABEL = "Tides";
	private static final String WAVE_CHECK_LABEL = "Waves";
	private static final String FASTSAMPLING_CHECK_LABEL = "Fast sampling";
	private static final String FASTAVERAGING_CHECK_LABEL = "Fast averaging";
	private static final String FASTBURST_CHECK_LABEL = "Fast bursting";
	private static final String FASTTIDE_CHECK_LABEL = "Fast tides";
	private static final String FASTWAVE_CHECK_LABEL = "Fast waves";
	

	/**
	 * Widgets used for the settings display.
	 */
	private Group settingsComp;

	private Label loggerLabel;
	private Combo loggerDropDown;
	private Label serialNumberLabel;

	/**
	 * Created disabled, so its value normally comes from finishPopulate; its listeners zero-pad
	 * the text to six digits and store it as the serial ID.
	 */
	private Text serialNumberTextBox;
	private Label firmwareLabel;
	private Label firmwareTextBox;

	private Label latencyLabel;
	private Label latencyTextBox;

	private Label conversionLabel;
	private Label conversionTextBox;

	private Label aquisitionLabel;
	private Label aquisitionTextBox;

	private Label memoryTypeLabel;
	private Label memoryTypeTextBox;
	private Label feBaudLabel;

	private Label powerCapacityLabel;
	private Combo powerCapacityCombo;
	
	private Group featureGroup;
	private Button externalSerialFeatureButton;
	private Button externalUSBFeatureButton;
	private Button averagingFeatureButton;
	private Button burstingFeatureButton;
	private Button tideFeatureButton;
	private Button waveFeatureButton;
	private Button fastSamplingFeatureButton;
	private Button fastAveragingFeatureButton;
	private Button fastBurstFeatureButton;
	private Button fastTideFeatureButton;
	private Button fastWaveFeatureButton;
	/**
	 * Holds the three fixed FE baud rates when the model has an FE baud, otherwise a single
	 * disabled "NA" entry.
	 */
	private Combo feBaudCombo;
	
	// calibration settings
	private Group sensorConfigurationGroup;
	/**
	 * The first three sensor fields take values up to 0xFFFF (16 bits), the average field 0 to 8,
	 * and the pot field up to 0xFF; ParosConfigurationListener enforces these limits.
	 */
	private Text sensorSettlingTimeText;
	private Text crystalSettlingTimeText;
	private Text measurementPeriodText;
	private Text measurementAverageText;
	private Text potSettingText;
	/**
	 * Pot setting text is only editable while this check box is ticked; its caption also shows the
	 * stored value in hex.
	 */
	private Button potSettingCheckButton;
	
	// User curtomisation settings
	private Group defaultsGroup;
	private Label baudRateLabel;
	private Combo baudRateDropDown;
	private Button serialStreamingButton;
	private Button usbStreamingButton;

	private Composite baudComp;

	private Composite channelComp;

	/**
	 * Table built in createChannelDisplay; populate and the logger model listener call updateTable
	 * after channel data changes.
	 */
	private L2FactoryInstrumentChannelTable channelTable;

	/**
	 * Largest channel read time found by the last updateSystemReadTime call; starts at 0.
	 */
	private Integer longestReadTime = 0;
	/**
	 * Largest channel latency found by the last updateSystemLatency call; starts at 0.
	 */
	private Integer longestLatency = 0;


	/**
	 * Listeners for this class.
	 */
	private LoggerModelDropDownListener loggerModelDropDownListener = new LoggerModelDropDownListener();
	/**
	 * Not initialised here because it needs the page, which is only assigned in the constructor
	 * body.
	 */
	private InstrumentFactoryPageTextBoxListener instrumentFactoryPageTextBoxListener;
	private ExternalSerialFeatureButtonListener externalSerialFeatureButtonListener = new ExternalSerialFeatureButtonListener();
	private ExternalUSBFeatureButtonListener externalUSBFeatureButtonListener = new ExternalUSBFeatureButtonListener();
	private FeatureListener featureListener = new FeatureListener();
	private EnableUSBStreamingListener enableUSBStreamingListener = new EnableUSBStreamingListener();
	private EnableSerialStreamingListener enableSerialStreamingListener = new EnableSerialStreamingListener();
	private BaudDropDownListener baudDropDownListener = new BaudDropDownListener();
	private ParosConfigurationListener parosConfigurationListener = new ParosConfigurationListener();
	private FEBaudComboListener feBaudComboListener = new FEBaudComboListener();
	private PowerCapacityListener powerCapacityListener = new PowerCapacityListener();
	
	
	/**
	 * English-locale format so the decimal separator is always a period; the constructor gives it
	 * a three-decimal pattern for the firmware version.
	 */
	DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH); 



	/**
	 * Stores the collaborators only; no widget exists until fillTab or createTabContent runs.
	 */
	public L2FactoryInstrumentTab(L2FactoryPage factoryPage, L2FactoryModel factoryInstrument, ClientL2Model clientInstrument, TabFolder folder, int style) {
		this.factoryInstrument = factoryInstrument;
		this.folder = folder;
		this.style = style;
		this.factoryPage = factoryPage;
		this.clientInstrument = clientInstrument;
		// Field initialisers run before the constructor body, so this listener is created here,
		// after factoryPage has been assigned.
		this.instrumentFactoryPageTextBoxListener = new InstrumentFactoryPageTextBoxListener(factoryPage);
		// Pattern "0.000" always prints three decimals, e.g. 1.2 becomes "1.200" and 10 becomes
		// "10.000".
		threeDec.applyLocalizedPattern("0.000");

	}

	/**
	 * Entry point for tab creation, sets up the container and data.
	 */
	public void fillTab() {

		/*
		 * The tab sets up a top composite (tabComposite) which is then divided up into three groups (one each for Instrument Details, Logger Configuration and Channel Table)
		 */
		TabItem tabItem = new TabItem(this.folder, this.style);
		// The tab item and its composite share the folder; setControl links them so selecting the
		// tab shows the composite.
		tabItem.setText("Logger");

		Composite tabComposite = new Composite(this.folder, this.style);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 1;
		gridLayout.marginTop = 5;
		gridLayout.verticalSpacing = 2;
		// Four columns let the details, features, defaults and sensor groups sit side by side in
		// one row; the channel composite spans two of them.
		gridLayout.numColumns = 4;
		tabComposite.setLayoutData(gridData);
		tabComposite.setLayout(gridLayout);
		tabItem.setControl(tabComposite);

		// Content is created before pack so that pack can size the composite from its children.
		createTabContent(tabComposite);
		tabComposite.pack();
	}

	/**
	 * Creates the content of the Instrument tab (including the logger settings and channel table).
	 */
	public void createTabContent(Composite tabComposite) {

		/*
		 * Create logger display and settings - divide into settings and features (hidden from extra view)
		 */
		createLoggerDetailsDisplay(tabComposite);
		// Groups are added to the four-column grid in this order, which fixes their positions in
		// the layout.
		createConfigurationDisplay(tabComposite);
		createDefaultsDisplay(tabComposite);
		// Simulated instruments get no sensor configuration group, so sensorConfigurationGroup and
		// its text fields stay null; every later use is guarded by the same check.
		if(!clientInstrument.isSimulated())
		{
			createSensorConfigurationDisplay(tabComposite);
		}
		/*
		 * Creates the channel display table.
		 */
		createChannelDisplay(tabComposite);

		/*
		 * Populates the data on the tab.
		 */
		factoryPage.populating = true;
		// Runs once all widgets exist, since populate sets values on every one of them and on the
		// channel table.
		populate();
	}

	/**
	 * Updates the display for this tab.
	 */
	public void populate() {
		// Set before filling so updateSystemLatency and updateSystemReadTime skip checkDirtyStatus
		// while values come from the model rather than the user.
		factoryPage.populating = true;
		// finishPopulate may reset the model's channel types, addresses, latencies and read times,
		// so the table is refreshed only afterwards.
		finishPopulate();		
		channelTable.updateTable();

	}

	/**
	 * This method creates, adds and populates the channel table
	 */
	private void createChannelDisplay(Composite tabComposite) {
		this.channelComp = new Composite(tabComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		this.channelComp.setLayout(gridLayout);
		// Horizontal span of 2 in the parent's four-column grid.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		this.channelComp.setLayoutData(gridData);
		/*
		 * ADD THE CHANNEL DISPLAY
		 */
		this.channelTable = new L2FactoryInstrumentChannelTable(this.channelComp, this.factoryInstrument, this);
	}

	/**
	 * Builds the "Model details" group as label and value pairs in a two-column grid; values other
	 * than memory type are filled later by finishPopulate.
	 */
	private void createLoggerDetailsDisplay(Composite tabComposite) {
		settingsComp = new Group(tabComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.verticalSpacing = 1;
		gridLayout.marginHeight = 2;
		settingsComp.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		settingsComp.setLayoutData(gridData);
		settingsComp.setText(SETTINGS_GROUP_HEADING_LABEL);

		/*
		 * Add the logger type (model) display
		 */
		this.loggerLabel = new Label(settingsComp, SWT.NONE);
		loggerLabel.setText("Logger Type:");
		this.loggerDropDown = new Combo(settingsComp, SWT.READ_ONLY);
		this.loggerDropDown.addSelectionListener(this.loggerModelDropDownListener);
		// Items are added in enum order, so index i of the drop-down is the configuration
		// values()[i]; finishPopulate relies on this when it selects index 0 together with
		// values()[0].
		for (L2StandardConfigurations lc : L2StandardConfigurations.values())
		{
			this.loggerDropDown.add(lc.getName());
		}

		/*
		 * Add the logger serial number display
		 */
		this.serialNumberLabel = new Label(settingsComp, SWT.NONE);
		serialNumberLabel.setText("Serial:");
		this.serialNumberTextBox = new Text(settingsComp, SWT.BORDER);
		GridData data = new GridData();
		data.widthHint = 50;
		this.serialNumberTextBox.setLayoutData(data);
		// The box is not user editable when created; its listeners are still attached so any
		// change made to it is stored.
		this.serialNumberTextBox.setEnabled(false);
		// One object serves as both modify and verify listener: verify filters keys, modify stores
		// the padded serial.
		this.serialNumberTextBox.addModifyListener(this.instrumentFactoryPageTextBoxListener);
		this.serialNumberTextBox.addVerifyListener(this.instrumentFactoryPageTextBoxListener);


		this.firmwareLabel = new Label(settingsComp, SWT.NONE);
		this.firmwareLabel.setText("Firmware:");
		// A Label rather than a Text, so the firmware version is display only.
		this.firmwareTextBox = new Label(settingsComp, SWT.READ_ONLY);
		GridData data3 = new GridData();
		data3.widthHint = 50;
		this.firmwareTextBox.setLayoutData(data3);

		/*
		 * Add the logger system latency display
		 */
		this.latencyLabel = new Label(settingsComp, SWT.NONE);
		this.latencyLabel.setText(LATENCY_LABEL);
		this.latencyTextBox = new Label(settingsComp, SWT.READ_ONLY);
		GridData data5 = new GridData();
		data5.widthHint = 50;
		this.latencyTextBox.setLayoutData(data5);
		this.latencyTextBox.setEnabled(true);

		/*
		 * Add logger system conversion time display
		 */
		this.conversionLabel = new Label(settingsComp, SWT.NONE);
		this.conversionLabel.setText(CONVERSION_LABEL);
		this.conversionTextBox = new Label(settingsComp, SWT.READ_ONLY);
		GridData data4 = new GridData();
		data4.widthHint = 50;
		this.conversionTextBox.setLayoutData(data4);
		this.conversionTextBox.setEnabled(true);

		/*
		 * Add logger system aquisition time display
		 */
		this.aquisitionLabel = new Label(settingsComp, SWT.NONE);
		this.aquisitionLabel.setText(AQUISITION_LABEL);
		this.aquisitionTextBox = new Label(settingsComp, SWT.READ_ONLY);
		GridData data6 = new GridData();
		data6.widthHint = 50;
		this.aquisitionTextBox.setLayoutData(data6);
		this.aquisitionTextBox.setEnabled(true);
		
		/*
		 * Add logger memory type display
		 */
		this.memoryTypeLabel = new Label(settingsComp, SWT.READ_ONLY);
		this.memoryTypeLabel.setText(MEMORY_LABEL);
		// Memory type is read once here and never refreshed by populate.
		String memType = this.factoryInstrument.getMemoryType();
		this.memoryTypeTextBox = new Label(settingsComp, SWT.NONE);
		this.memoryTypeTextBox.setText(memType);
		GridData data7 = new GridData();
		this.memoryTypeTextBox.setLayoutData(data7);
		this.memoryTypeTextBox.setEnabled(true);
		
		// power capacity
		this.powerCapacityLabel = new Label(settingsComp, SWT.NONE);
		this.powerCapacityLabel.setText("Supply capacity:");
		this.powerCapacityCombo = new Combo(settingsComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.powerCapacityCombo.addSelectionListener(this.powerCapacityListener);
		
		// Capacities are added in enum order, so a combo index equals the capacity's ordinal;
		// PowerCapacityListener and finishPopulate convert between the two with that rule.
		for (L2Power.Capacity capacity : L2Power.Capacity.values())
		{
			this.powerCapacityCombo.add(capacity.getName());
		}

	}

	/**
	 * Two-column grid pairs each feature with its fast variant on one row (averaging/fast
	 * averaging, bursting/fast bursting, tides/fast tides, waves/fast waves).
	 */
	private void createConfigurationDisplay(Composite tabComposite) {

		/*
		 * Create the container to group the features display
		 */
		this.featureGroup = new Group(tabComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.verticalSpacing = 1;
		gridLayout.marginHeight = 0;
		this.featureGroup.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		this.featureGroup.setLayoutData(gridData);
		this.featureGroup.setText(FEATURES_GROUP_LABEL);

		this.averagingFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.averagingFeatureButton.setText(AVERAGING_CHECK_LABEL);
		this.averagingFeatureButton.addSelectionListener(this.featureListener);
		
		
		this.fastAveragingFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.fastAveragingFeatureButton.setText(FASTAVERAGING_CHECK_LABEL);
		this.fastAveragingFeatureButton.addSelectionListener(this.featureListener);
		
		this.burstingFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.burstingFeatureButton.setText(BURSTING_CHECK_LABEL);
		this.burstingFeatureButton.addSelectionListener(this.featureListener);
		
		this.fastBurstFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.fastBurstFeatureButton.setText(FASTBURST_CHECK_LABEL);
		this.fastBurstFeatureButton.addSelectionListener(this.featureListener);

		this.tideFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.tideFeatureButton.setText(TIDE_CHECK_LABEL);
		this.tideFeatureButton.addSelectionListener(this.featureListener);
		
		this.fastTideFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.fastTideFeatureButton.setText(FASTTIDE_CHECK_LABEL);
		this.fastTideFeatureButton.addSelectionListener(this.featureListener);
		
		this.waveFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.waveFeatureButton.setText(WAVE_CHECK_LABEL);
		this.waveFeatureButton.addSelectionListener(this.featureListener);
		
		this.fastWaveFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.fastWaveFeatureButton.setText(FASTWAVE_CHECK_LABEL);
		this.fastWaveFeatureButton.addSelectionListener(this.featureListener);
		
		this.fastSamplingFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.fastSamplingFeatureButton.setText(FASTSAMPLING_CHECK_LABEL);
		this.fastSamplingFeatureButton.addSelectionListener(this.featureListener);

		// empty cell to keep the grid aligned
		new Label( this.featureGroup, SWT.NONE);
		
		// After the empty cell, the two streaming options share the last row.
		this.externalSerialFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.externalSerialFeatureButton.setText(EXTERNAL_SERIAL_CHECK_LABEL);
		this.externalSerialFeatureButton.addSelectionListener(this.externalSerialFeatureButtonListener);

		this.externalUSBFeatureButton = new Button(this.featureGroup, SWT.CHECK);
		this.externalUSBFeatureButton.setText(EXTERNAL_USB_CHECK_LABEL);
		this.externalUSBFeatureButton.addSelectionListener(this.externalUSBFeatureButtonListener);

		
		

	}

	/**
	 * Only called for non-simulated instruments; visibility is decided later by
	 * populateConfiguration and the logger model listener.
	 */
	private void createSensorConfigurationDisplay(Composite tabComposite) {

		this.sensorConfigurationGroup = new Group(tabComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.verticalSpacing = 2;
		this.sensorConfigurationGroup.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		this.sensorConfigurationGroup.setLayoutData(gridData);
		this.sensorConfigurationGroup.setText("Paros configuration");
		
		Label label = new Label( this.sensorConfigurationGroup, SWT.NONE);
		label.setText("Sensor settling time (ms)");
		this.sensorSettlingTimeText = new Text(this.sensorConfigurationGroup, SWT.BORDER);
		GridData textGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Only the first field gets a width hint; the others fill the same grabbed column width.
		textGridData.minimumWidth = 40;
		textGridData.widthHint = 40;
		this.sensorSettlingTimeText.setLayoutData(textGridData);
		
		label = new Label( this.sensorConfigurationGroup, SWT.NONE);
		label.setText("Crystal settling time (ms)");
		this.crystalSettlingTimeText = new Text(this.sensorConfigurationGroup, SWT.BORDER);
		textGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		this.crystalSettlingTimeText.setLayoutData(textGridData);
		
		label = new Label( this.sensorConfigurationGroup, SWT.NONE);
		label.setText("Measurement period (ms)");
		this.measurementPeriodText = new Text(this.sensorConfigurationGroup, SWT.BORDER);
		textGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		this.measurementPeriodText.setLayoutData(textGridData);
		
		label = new Label( this.sensorConfigurationGroup, SWT.NONE);
		label.setText("Measurement average");
		this.measurementAverageText = new Text(this.sensorConfigurationGroup, SWT.BORDER);
		textGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		this.measurementAverageText.setLayoutData(textGridData);
		
		this.potSettingCheckButton = new Button( this.sensorConfigurationGroup, SWT.CHECK);
		this.potSettingCheckButton.setText("Pot setting");
		// Ticking the box both records in the model that the pot setting is editable and enables
		// its text field; unticking disables it.
		this.potSettingCheckButton.addSelectionListener(new SelectionAdapter(){

				@Override
				public void widgetSelected(SelectionEvent arg0) {
					
					factoryInstrument.setisPotSettingEditable(potSettingCheckButton.getSelection());
					potSettingText.setEnabled(potSettingCheckButton.getSelection());
		
				}
				
			});
		
		this.potSettingText = new Text(this.sensorConfigurationGroup, SWT.BORDER);
		textGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		this.potSettingText.setLayoutData(textGridData);
		// Starts disabled; populateConfiguration later sets it from the model's editable flag.
		this.potSettingText.setEnabled(false);
		
		
		// these should always be set
		this.sensorSettlingTimeText.addModifyListener(this.parosConfigurationListener);
		// Listeners are attached here and then detached and reattached around every programmatic
		// fill in populateConfiguration.
		this.sensorSettlingTimeText.addVerifyListener(this.parosConfigurationListener);
		this.crystalSettlingTimeText.addModifyListener(this.parosConfigurationListener);
		this.crystalSettlingTimeText.addVerifyListener(this.parosConfigurationListener);
		this.measurementPeriodText.addModifyListener(this.parosConfigurationListener);
		this.measurementPeriodText.addVerifyListener(this.parosConfigurationListener);
		this.measurementAverageText.addModifyListener(this.parosConfigurationListener);
		this.measurementAverageText.addVerifyListener(this.parosConfigurationListener);
		this.potSettingText.addModifyListener(this.parosConfigurationListener);
		this.potSettingText.addVerifyListener(this.parosConfigurationListener);


	}
	
	/**
	 * Builds the "Default settings" group: the serial speed list comes from the Baudrates enum and
	 * the FE baud list depends on the model.
	 */
	private void createDefaultsDisplay(Composite tabComposite) {

		/* Create the container to group the user customisation */
		this.defaultsGroup = new Group(tabComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		this.defaultsGroup.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		this.defaultsGroup.setLayoutData(gridData);
		this.defaultsGroup.setText(DEFAULTS_GROUP_LABEL);

		// Container for the baud rate selections
		this.baudComp = new Composite(this.defaultsGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		this.baudComp.setLayout(gridLayout);

		/* Set up the drop down box for baud rates default. */
		this.baudRateLabel = new Label(this.baudComp, SWT.NONE);
		this.baudRateLabel.setText(BAUD_RATE_LABEL);
		this.baudRateDropDown = new Combo(this.baudComp, SWT.DROP_DOWN | SWT.READ_ONLY);

		// Create an empty list for the baud rates.
		ArrayList<Integer> baudRatesList = new ArrayList<Integer>();
		// Set when the baud rate being looked at should be skipped.
		Boolean shouldAdd = false;

		// Go through all the possible baud rates to make sure data is not doubled up.
		for (Baudrates baudRate : Baudrates.values()) {
			// Assume it is not skipped to start.
			shouldAdd = false;
			// A rate is skipped if it equals one already collected or is below the BAUD_1200 rate;
			// the test runs once per collected entry.
			for (int i = 0; i < baudRatesList.size(); i++) {
				// If a baud of this value has already been added or it's less than 1200 bps then,
				//  break out of for loop and don't add.
				if ((baudRatesList.get(i).equals(baudRate.getBaud()) || baudRate.getBaud()
					< Baudrates.BAUD_1200.getBaud())) {
					shouldAdd = true;
					break;
				}

			}
			// Duplicates are dropped so each speed appears once in the list.
			if (!shouldAdd) {
				baudRatesList.add(baudRate.getBaud());
			}
		}
		Object[] baudArray = baudRatesList.toArray();
		Integer temp;
		// Sort descending
		for (int i = 0; i < baudArray.length; i++) {
			// Bubble sort into descending order, e.g. [9600, 115200, 19200] becomes [115200,
			// 19200, 9600], so the fastest speed is first.
			for (int j = 0; j < baudArray.length - 1; j++) {
				if ((Integer)baudArray[j] < (Integer)baudArray[j + 1]) {
					temp = (Integer)baudArray[j];
					baudArray[j] = baudArray[j + 1];
					baudArray[j + 1] = temp;
				}
			}
		}
		// Items are the plain decimal strings, which BaudDropDownListener parses back with
		// Integer.parseInt and finishPopulate compares to the model's speed.
		for (int i = 0; i < baudArray.length; i++) {
			this.baudRateDropDown.add(((Integer)baudArray[i]).toString());
		}
		this.baudRateDropDown.pack();
		this.baudRateDropDown.addSelectionListener(this.baudDropDownListener);
		
		
		this.feBaudLabel = new Label(this.baudComp, SWT.NONE);
		this.feBaudLabel.setText("FE baud:");
		this.feBaudCombo = new Combo(this.baudComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The fixed FE rates are numeric strings so finishPopulate and FEBaudComboListener can
		// parse them; without FE baud the single "NA" item is selected and the combo disabled.
		if (factoryInstrument.hasFEBaud()) {
			this.feBaudCombo.setItems(new String[]{"115200","76800","19200"});	
		}
		else {
			
			this.feBaudCombo.add("NA");
			this.feBaudCombo.select(0);
			this.feBaudCombo.setEnabled(false);
		}
		this.feBaudCombo.addSelectionListener(this.feBaudComboListener);
	}


	/**
	 * Updates the data for the Instrument tab
	 */
	protected void finishPopulate() {
		// For non-simulated instruments, blocks with 1 ms sleeps until the model clears
		// isObtainingSFInfo, so the widgets are filled only from completed model data.
		if(!clientInstrument.isSimulated())
		{
			// Interruptions are only logged; the loop keeps waiting until the flag is cleared.
			while (factoryInstrument.isObtainingSFInfo)
			{
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					debugLogger.info(e.getMessage());
				}
			}
		}
		
		/*
		 * We don't want to register events triggered from initialised serial fields.
		 */
		this.serialNumberTextBox.removeModifyListener(this.instrumentFactoryPageTextBoxListener);
		// setText raises verify and modify events, and the verify handler would refuse text not
		// typed as digit keys, so both listeners are removed until the serial has been set.
		this.serialNumberTextBox.removeVerifyListener(this.instrumentFactoryPageTextBoxListener);

		/*
		 * Set the drop down information as necessary
		 */
		if (!factoryPage.isVirgin() || factoryInstrument.isDirty()) {

			// The saved or edited state is shown by finding the standard configuration whose
			// default channel list equals the model's current channel types.
			String channelTypesArray[] = this.factoryInstrument.getChannelTypes();
			String loggerType = null;

			// Each channel match records its name; a match whose nine default feature selections
			// also equal the model's allowed features ends the search, otherwise the search
			// continues, so with no full match the last channel match is used.
			for (L2StandardConfigurations configuration : L2StandardConfigurations.values()) {

				if (Arrays.equals(configuration.getDefaultChannels(), channelTypesArray)) {
					loggerType = configuration.getName();
					// Each default is compared with equals against the model's allowed flag, so
					// all nine feature defaults must agree for the configuration to be taken as
					// exact.
					if(configuration.getDefaultFastSamplingSelection().equals(factoryInstrument.isFastSamplingAllowed()) &&
					configuration.getDefaultBurstingSelection().equals(factoryInstrument.isBurstingAllowed()) &&
					configuration.getDefaultFastBurstingSelection().equals(factoryInstrument.isFastBurstingAllowed()) &&
					configuration.getDefaultAveragingSelection().equals(factoryInstrument.isAveragingAllowed()) &&
					configuration.getDefaultFastAveragingSelection().equals(factoryInstrument.isFastAveragingAllowed()) &&
					configuration.getDefaultTideSelection().equals(factoryInstrument.isTideAllowed()) &&
					configuration.getDefaultFastTideSelection().equals(factoryInstrument.isFastTideAllowed()) &&
					configuration.getDefaultWaveSelection().equals(factoryInstrument.isWaveAllowed()) &&
					configuration.getDefaultFastWaveSelection().equals(factoryInstrument.isFastWaveAllowed())) {
								
						loggerType = configuration.getName();
						
						break;
					}
				
					else {
						// keep looking incase there is a more specific match
						continue;
					}
				}
			}
			
			/*
			 * If we found the logger type in the list, then set this to be the logger type
			 */
			if (loggerType != null)
			{
				// Selects the drop-down item with the same name; items carry configuration names,
				// so a found type is always present.
				for (int i = 0; i < this.loggerDropDown.getItemCount(); i++)
				{
					if (this.loggerDropDown.getItem(i).equals(loggerType))
					{
						this.loggerDropDown.select(i);
						break;
					}
				}
			}
			/*
			 * If no logger type found, then default to the first type available.
			 */
			else
			{
				// With no channel match, the first configuration's channels, addresses, latencies
				// and read times replace the model's, matching the selected index 0.
				this.loggerDropDown.select(0);
				this.factoryInstrument.setChannelTypes(L2StandardConfigurations.values()[0].getDefaultChannels());
				this.factoryInstrument.setChannelAddresses(L2StandardConfigurations.values()[0].getDefaultChannelAddresses());
				this.factoryInstrument.setChannelLatencies(L2StandardConfigurations.values()[0].getChannelLatencies());
				this.factoryInstrument.setChannelReadTimes(L2StandardConfigurations.values()[0].getChannelReadTimes());
			}
			
			// System latency and read time are the maxima over the channels just chosen;
			// acquisition shows the same value as read time.
			updateSystemLatency();
			updateSystemReadTime();
			this.aquisitionTextBox.setText(this.conversionTextBox.getText());
			
			// The drop-down holds only deduplicated speeds; if the model's speed is not among them
			// the previous selection is kept.
			String baudRate = this.factoryInstrument.getSerialConnectionSpeed().toString();
			Boolean found = false;
			for (int i = 0; i < this.baudRateDropDown.getItemCount(); i++)
			{
				if (this.baudRateDropDown.getItem(i).equals(baudRate))
				{
					this.baudRateDropDown.select(i);
					found = true;
				}
				
				if (found)
				{
					break;
				}
			}
			
			// Works because the combo was filled in enum order, so an ordinal is a valid index.
			this.powerCapacityCombo.select(this.factoryInstrument.getPowerCapacity().ordinal());
		}


		/*
		 * If not, default to the first type available.
		 */
		else {
			// A virgin page with a clean model is reset to the first configuration and first
			// supply capacity, including the model type, so the model matches what is shown.
			this.loggerDropDown.select(0);
			this.powerCapacityCombo.select(0);
			this.factoryInstrument.setPowerCapacity(L2Power.Capacity.values()[0]);
			this.factoryInstrument.setChannelTypes(L2StandardConfigurations.values()[0].getDefaultChannels());
			this.factoryInstrument.setChannelAddresses(L2StandardConfigurations.values()[0].getDefaultChannelAddresses());
			this.factoryInstrument.setModel(L2StandardConfigurations.values()[0].getModel());
			this.factoryInstrument.setChannelLatencies(L2StandardConfigurations.values()[0].getChannelLatencies());
			this.factoryInstrument.setChannelReadTimes(L2StandardConfigurations.values()[0].getChannelReadTimes());
			updateSystemLatency();
			updateSystemReadTime();
			this.aquisitionTextBox.setText(this.conversionTextBox.getText());
		}


		/*
		 * Set serial number details, no need to do this if it's virgin - put default in serial box anyway, so it's not empty !
		 */
		this.serialNumberTextBox.setText(this.factoryInstrument.getSerialID());
		
		// Formats the version with three decimals, e.g. 1.2 shows as "1.200".
		String FWV = this.threeDec.format(this.clientInstrument.getFirmwareVersion());
		
		if (this.clientInstrument.isDeveloperVersion())
		{
			// Developer builds show each period as "X", e.g. "1.200" becomes "1X200", in the
			// page's orange colour.
			FWV = FWV.replace(".", "X");
			this.firmwareTextBox.setForeground(factoryPage.ORANGE);
		}
		
		this.firmwareTextBox.setText(FWV);
		
		/*
		 * We are done setting fields, so add listeners again.
		 */
		this.serialNumberTextBox.addModifyListener(this.instrumentFactoryPageTextBoxListener);
		this.serialNumberTextBox.addVerifyListener(this.instrumentFactoryPageTextBoxListener);

		/*
		 * Update available options based upon features in this logger model (as set)
		 */
		this.averagingFeatureButton.setEnabled(this.factoryInstrument.isCapableAveraging());
		this.burstingFeatureButton.setEnabled(this.factoryInstrument.isCapableBursting());
		this.tideFeatureButton.setEnabled(this.factoryInstrument.isCapableTide());
		this.waveFeatureButton.setEnabled(this.factoryInstrument.isCapableWave());
		this.fastSamplingFeatureButton.setEnabled(this.factoryInstrument.isCapableFastSampling());
		// A fast variant is enabled only when the model supports it and its base feature box is
		// ticked, e.g. fast averaging stays disabled while averaging is unticked.
		this.fastAveragingFeatureButton.setEnabled(this.factoryInstrument.isCapableFastAveraging() && this.averagingFeatureButton.getSelection());
		this.fastBurstFeatureButton.setEnabled(this.factoryInstrument.isCapableFastBursting() && this.burstingFeatureButton.getSelection());
		this.fastTideFeatureButton.setEnabled(this.factoryInstrument.isCapableFastTide() && this.tideFeatureButton.getSelection());
		this.fastWaveFeatureButton.setEnabled(this.factoryInstrument.isCapableFastWave() && this.waveFeatureButton.getSelection());
		this.externalSerialFeatureButton.setEnabled(this.factoryInstrument.isCapableSerialStreaming());
		// Enablement is set before retreiveLoggerFeatures runs, because that method only restores
		// saved choices into enabled buttons.
		this.externalUSBFeatureButton.setEnabled(this.factoryInstrument.isCapableUSBStreaming());

		/*
		 * Set feature options for this logger type, but keep currently defined options if the factory is not currently virgin
		 */
		retreiveLoggerFeatures(this.loggerDropDown.getItem(this.loggerDropDown.getSelectionIndex()));
		
		/*
		 * Set paros configuration
		 */
		if(!clientInstrument.isSimulated())
		{
			// The sensor fields exist only when not simulated, so they are filled under the same
			// condition that created them.
			populateConfiguration();
		}
		
		/*
		 * Set the FE baud
		 */
		if (factoryInstrument.hasFEBaud()) {
			// The model's FE baud selects the matching numeric item; if none matches, the
			// selection is left unchanged.
			Integer feBaud = this.factoryInstrument.getFEBaud();
			for (int i=0; i<this.feBaudCombo.getItemCount(); i++) {
				if (feBaud.equals(Integer.parseInt(this.feBaudCombo.getItem(i)))) {
					this.feBaudCombo.select(i);
				}
			}
			this.feBaudCombo.setEnabled(true);
		}
		else {
			this.feBaudCombo.setEnabled(false);
		}
	}


	/**
	 * Methods for controlling feature sets
	 */
	public void retrieveLoggerDefaults() {
		this.serialStreamingButton.setEnabled(this.externalSerialFeatureButton.isEnabled() && this.externalSerialFeatureButton.getSelection());
		if (this.serialStreamingButton.isEnabled()) {
			this.serialStreamingButton.setSelection(this.factoryInstrument.isSerialStreamingEnabled());
		}
		this.usbStreamingButton.setEnabled(this.externalUSBFeatureButton.isEnabled() && this.externalUSBFeatureButton.getSelection());
		if (this.usbStreamingButton.isEnabled()) {
			this.usbStreamingButton.setSelection(this.factoryInstrument.isUSBStreamingEnabled());
		}
	}

	/**
	 * Sets the feature check boxes either from the saved model or from the standard configuration
	 * named loggerType; the name must match one configuration, which holds for names taken from
	 * loggerDropDown.
	 */
	private void retreiveLoggerFeatures(String loggerType) {
		L2StandardConfigurations standardConfiguration = null;

		/*
		 * Find the configuration matching the Logger type name.
		 */
		for (L2StandardConfigurations configuration : L2StandardConfigurations.values()) {
			// Names come from the same enum that filled the drop-down, so the first equal name is
			// the selected configuration.
			if (configuration.getName().equals(loggerType)) {
				standardConfiguration = configuration;
				break;
			}
		}

		/*
		 * If not a virgin page and generic capabilities were not requested, then set from the saved factory.
		 */
		if (!factoryPage.isVirgin() && !factoryPage.loadGenericCapabilites) {

			// Each saved choice is copied only into enabled buttons, so a feature the model cannot
			// support keeps its current unticked or disabled state.
			if (this.averagingFeatureButton.isEnabled())
			{
				this.averagingFeatureButton.setSelection(this.factoryInstrument.isAveragingAllowed());
			}
			
			if (this.burstingFeatureButton.isEnabled())
			{
				this.burstingFeatureButton.setSelection(this.factoryInstrument.isBurstingAllowed());
			}
			
			if (this.tideFeatureButton.isEnabled())
			{
				this.tideFeatureButton.setSelection(this.factoryInstrument.isTideAllowed());
			}
			
			if (this.waveFeatureButton.isEnabled())
			{
				this.waveFeatureButton.setSelection(this.factoryInstrument.isWaveAllowed());
			}
			
			if (this.fastAveragingFeatureButton.isEnabled())
			{
				this.fastAveragingFeatureButton.setSelection(this.factoryInstrument.isFastAveragingAllowed());
			}
			
			if (this.fastBurstFeatureButton.isEnabled())
			{
				this.fastBurstFeatureButton.setSelection(this.factoryInstrument.isFastBurstingAllowed());
			}
			
			if (this.fastTideFeatureButton.isEnabled())
			{
				this.fastTideFeatureButton.setSelection(this.factoryInstrument.isFastTideAllowed());
			}
			
			if (this.fastWaveFeatureButton.isEnabled())
			{
				this.fastWaveFeatureButton.setSelection(this.factoryInstrument.isFastWaveAllowed());
			}
			
			// Fast sampling and serial streaming exclude each other
			if (this.fastSamplingFeatureButton.isEnabled())
			{
				// When serial streaming is allowed, fast sampling is cleared and disabled;
				// otherwise it shows the saved choice.
				if (this.factoryInstrument.isSerialStreamingAllowed())
				{
					this.fastSamplingFeatureButton.setSelection(false);
					this.fastSamplingFeatureButton.setEnabled(false);
				}
				else
				{
					this.fastSamplingFeatureButton.setSelection(this.factoryInstrument.isFastSamplingAllowed());
				}
			}
			
			if (this.externalSerialFeatureButton.isEnabled())
			{
				// The mirror rule: allowed fast sampling clears and disables the serial streaming
				// option.
				if (this.factoryInstrument.isFastSamplingAllowed())
				{
					this.externalSerialFeatureButton.setSelection(false);
					this.externalSerialFeatureButton.setEnabled(false);
				}
				else
				{
					this.externalSerialFeatureButton.setSelection(this.factoryInstrument.isSerialStreamingAllowed());
				}
			}
			
			if (this.externalUSBFeatureButton.isEnabled())
			{
				this.externalUSBFeatureButton.setSelection(this.factoryInstrument.isUSBStreamingAllowed());
			}
		
		}

		/*
		 * Otherwise (virgin, or generic capabilities requested), set to the default options of the configuration
		 */
		else
		{
			// Default branch also writes each selection into the model through the allow methods,
			// so the model and the boxes hold the same feature set.
			this.factoryInstrument.setChannelTypes(standardConfiguration.getDefaultChannels());

			if (factoryInstrument.isCapableSerialStreaming()) {
				// Serial streaming is ticked only if the configuration defaults it on and does not
				// default fast sampling on; e.g. defaults serial true and fast sampling true give
				// an unticked, disabled box and allowSerialStreaming(false).
				this.externalSerialFeatureButton.setSelection(standardConfiguration.getDefaultSerialstreamingSelection() 
						&& !(standardConfiguration.getDefaultFastSamplingSelection()));
				this.externalSerialFeatureButton.setEnabled(!(standardConfiguration.getDefaultFastSamplingSelection()));
				factoryInstrument.allowSerialStreaming(this.externalSerialFeatureButton.getSelection());
			}
			
			
			// Base features are set only for enabled buttons, so features the model cannot support
			// keep their model values.
			if (this.externalUSBFeatureButton.isEnabled()) {
				this.externalUSBFeatureButton.setSelection(standardConfiguration.getDefaultUSBstreamingSelection());
				this.factoryInstrument.allowUSBStreaming(standardConfiguration.getDefaultUSBstreamingSelection());
			}
			
			
			if (this.averagingFeatureButton.isEnabled()) {
				this.averagingFeatureButton.setSelection(standardConfiguration.getDefaultAveragingSelection());
				this.factoryInstrument.allowAveraging(standardConfiguration.getDefaultAveragingSelection());
			}
				
			
			if (this.burstingFeatureButton.isEnabled()) {
				this.burstingFeatureButton.setSelection(standardConfiguration.getDefaultBurstingSelection());
				this.factoryInstrument.allowBursting(standardConfiguration.getDefaultBurstingSelection());
			}				
			
			if (this.tideFeatureButton.isEnabled()) {
				this.tideFeatureButton.setSelection(standardConfiguration.getDefaultTideSelection());
				this.factoryInstrument.allowTide(standardConfiguration.getDefaultTideSelection());
			}				
			
			
			if (this.waveFeatureButton.isEnabled()) {
				this.waveFeatureButton.setSelection(standardConfiguration.getDefaultWaveSelection());
				this.factoryInstrument.allowWave(standardConfiguration.getDefaultWaveSelection());
			}				
			
			
			if (this.fastSamplingFeatureButton.isEnabled()) {
				this.fastSamplingFeatureButton.setSelection(standardConfiguration.getDefaultFastSamplingSelection());
				this.factoryInstrument.allowFastSampling(standardConfiguration.getDefaultFastSamplingSelection());
			}
			
			
			// Fast variants are enabled from the base selection just set, while their value is the
			// capability ANDed with the configuration default, written to both the box and the
			// model.
			this.fastAveragingFeatureButton.setEnabled(factoryInstrument.isCapableFastAveraging() && this.averagingFeatureButton.getSelection());
			this.fastAveragingFeatureButton.setSelection(
					factoryInstrument.isCapableFastAveraging()
					&& standardConfiguration.getDefaultFastAveragingSelection());
			this.factoryInstrument.allowFastAveraging(
					factoryInstrument.isCapableFastAveraging()
					&& standardConfiguration.getDefaultFastAveragingSelection());

			this.fastBurstFeatureButton.setEnabled(factoryInstrument.isCapableFastBursting() && this.burstingFeatureButton.getSelection());
			this.fastBurstFeatureButton.setSelection(
					factoryInstrument.isCapableFastBursting()
					&& standardConfiguration.getDefaultFastBurstingSelection());
			this.factoryInstrument.allowFastBursting(
					factoryInstrument.isCapableFastBursting()
					&& standardConfiguration.getDefaultFastBurstingSelection());

			this.fastTideFeatureButton.setEnabled(factoryInstrument.isCapableFastTide() && this.tideFeatureButton.getSelection());
			this.fastTideFeatureButton.setSelection(
					factoryInstrument.isCapableFastTide()
					&& standardConfiguration.getDefaultFastTideSelection());
			this.factoryInstrument.allowFastTide(
					factoryInstrument.isCapableFastTide()
					&& standardConfiguration.getDefaultFastTideSelection());

			this.fastWaveFeatureButton.setEnabled(factoryInstrument.isCapableFastWave() && this.waveFeatureButton.getSelection());
			this.fastWaveFeatureButton.setSelection(
					factoryInstrument.isCapableFastWave()
					&& standardConfiguration.getDefaultFastWaveSelection());
			this.factoryInstrument.allowFastWave(
					factoryInstrument.isCapableFastWave()
					&& standardConfiguration.getDefaultFastWaveSelection());
		}
	}
	/*
	 * Listener methods
	 */
	/**
	 * Listener to handle when the logger model drop down is activated.
	 */
	public class LoggerModelDropDownListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

            // Reads the newly chosen configuration name from the drop-down.
            String mappedLoggerName = loggerDropDown.getItem(loggerDropDown.getSelectionIndex());
			
			
			// Forces retreiveLoggerFeatures into its default branch, so choosing a model applies
			// that model's standard feature set instead of the saved one.
			factoryPage.loadGenericCapabilites = true; 
			retreiveLoggerFeatures(mappedLoggerName); 

			// Copies the chosen configuration's channel addresses, types, latencies, read times
			// and model type into the model and refreshes the system times from them.
			for (L2StandardConfigurations config : L2StandardConfigurations.values()) 
			{
				if (config.getName().equals(mappedLoggerName)) 
				{
					factoryInstrument.setChannelAddresses(config.getDefaultChannelAddresses());
					factoryInstrument.setChannelTypes(config.getDefaultChannels());
					factoryInstrument.setChannelLatencies(config.getChannelLatencies());
					factoryInstrument.setChannelReadTimes(config.getChannelReadTimes());

					updateSystemLatency();
					updateSystemReadTime();

					aquisitionTextBox.setText(conversionTextBox.getText());
					factoryInstrument.setModel(config.getModel());
					break;
				}
			}
			

			
			// The dirty check runs after the model has been fully updated, then the table is
			// redrawn from the new channel data.
			factoryPage.checkDirtyStatus();

			channelTable.updateTable();
			
			// The sensor group is shown only if one of the new channel types equals the
			// PRESSURE_PARO key.
			Boolean hasParos = false;
			for (String channel: factoryInstrument.getChannelTypes())
			{
				if (channel.equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey()))
				{
					hasParos = true;
					break;
				}
			}
			
			if(!clientInstrument.isSimulated())
			{
				// Guarded because the group was never created for simulated instruments.
				sensorConfigurationGroup.setVisible(hasParos);
			}
		}
	}

	public class BaudDropDownListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Parses the chosen item back to an integer; items are numeric strings built in
			// createDefaultsDisplay.
			String speed = baudRateDropDown.getItem(baudRateDropDown.getSelectionIndex());
			factoryInstrument.setSerialConnectionSpeed(Integer.parseInt(speed));
			factoryPage.checkDirtyStatus();
		}

	}
	
	public class FEBaudComboListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Reached only when FE baud items exist; parses the chosen rate and stores it in the
			// model.
			String speed = feBaudCombo.getItem(feBaudCombo.getSelectionIndex());
			factoryInstrument.setFEBaud(Integer.parseInt(speed));
			factoryPage.checkDirtyStatus();
		}

	}
	
	public class PowerCapacityListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			// The combo index maps to the capacity of the same ordinal because the items were
			// added in enum order.
			factoryInstrument.setPowerCapacity(L2Power.Capacity.values()[powerCapacityCombo.getSelectionIndex()]);
			factoryPage.checkDirtyStatus();
		}

	}

	/**
	 * Specialised listener for external serial feature button.
	 */
	public class ExternalSerialFeatureButtonListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			// Records the new serial streaming choice before adjusting fast sampling, which it
			// excludes.
			factoryInstrument.allowSerialStreaming(externalSerialFeatureButton.getSelection());

			// Ticking serial streaming disables fast sampling; unticking re-enables it only if the
			// model supports it.
			fastSamplingFeatureButton.setEnabled(factoryInstrument.isCapableFastSampling() && !externalSerialFeatureButton.getSelection());
			// A disabled fast sampling box is also unticked, but re-enabling it does not tick it
			// again, e.g. tick then untick serial leaves fast sampling off.
			fastSamplingFeatureButton.setSelection(fastSamplingFeatureButton.getSelection() && fastSamplingFeatureButton.isEnabled());

			factoryInstrument.allowFastSampling(fastSamplingFeatureButton.getSelection());
			factoryPage.checkDirtyStatus();
		}
	}

	public class EnableSerialStreamingListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			factoryInstrument.enableSerialStreaming(serialStreamingButton.getSelection());
			factoryPage.checkDirtyStatus();
		}
	}

	public class ExternalUSBFeatureButtonListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			// Only records the choice; USB streaming has no dependent options here.
			factoryInstrument.allowUSBStreaming(externalUSBFeatureButton.getSelection());
			factoryPage.checkDirtyStatus();
		}

	}

	public class EnableUSBStreamingListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			factoryInstrument.enableUSBStreaming(usbStreamingButton.getSelection());
			factoryPage.checkDirtyStatus();
		}
	}
	
	/**
	 * Change values of input specific to the sensor
	 */
	private class ParosConfigurationListener implements ModifyListener, VerifyListener {

		public void modifyText(ModifyEvent e)
		{
			// An empty field is ignored, since Integer.parseInt would throw on an empty string,
			// and the model keeps its last value.
			if (((Text)e.widget).getText().length() == 0)
			{
				return;
			}
			if (e.widget.equals(sensorSettlingTimeText))
			{
				// The verify listener limits this value to 0xFFFF, so the short cast keeps its 16
				// bits; e.g. 65535 is stored as -1 and populateConfiguration masks it back to
				// 65535.
				Short settlingTime = (short) Integer.parseInt(sensorSettlingTimeText.getText());
				factoryInstrument.getParosFactoryDescription().setSensorSettlingTime(settlingTime);
			}
			else if (e.widget.equals(crystalSettlingTimeText))
			{
				Short settlingTime = (short) Integer.parseInt(crystalSettlingTimeText.getText());
				factoryInstrument.getParosFactoryDescription().setCrystalSettlingTime(settlingTime);
			}
			
			else if (e.widget.equals(measurementPeriodText)) {
				Short measurementPeriod = (short) Integer.parseInt(measurementPeriodText.getText());
				factoryInstrument.getParosFactoryDescription().setMeasurementPeriod(measurementPeriod);
			}
			else if (e.widget.equals(measurementAverageText))
			{
				Integer average = Integer.parseInt(measurementAverageText.getText());
				// The average, limited to 0 to 8 by verifyText, is stored as a char of that
				// numeric value.
				factoryInstrument.getParosFactoryDescription().setMeasurementAverage((char)average.byteValue());
			}
			
			
			else if (e.widget.equals(potSettingText))
			{
				Integer potSetting = Integer.parseInt(potSettingText.getText());
				// Only the low 8 bits are stored, e.g. 200 stays 200 and the hex caption shows C8.
				factoryInstrument.getParosFactoryDescription().setPotSetting((char)(potSetting & 0xFF));
				
				// Hex caption is upper case and at least two digits, e.g. 10 gives "A", padded to
				// "0A", shown as "Pot setting (0x0A)".
				String potSettingHex = Integer.toHexString(potSetting).toUpperCase();
				if(potSettingHex.length()<2)
				{
					potSettingHex = "0" + potSettingHex;
				}
				potSettingCheckButton.setText("Pot setting (0x" + potSettingHex + ")");

			}

			
			// Runs for every handled field so the page's dirty state follows each accepted edit.
			factoryPage.checkDirtyStatus();
		}

		/**
		 * Rejects by default and accepts digits that keep the field within its range, plus
		 * backspace and delete; any other character, including a period, is refused.
		 */
		public void verifyText(VerifyEvent e)	{
			((Text)e.widget).removeModifyListener(this);
			// Default refusal; only the checks below can set doit back to true.
			e.doit = false;
			
			char myChar = e.character;
			String text = ((Text)e.widget).getText();
			String selectionText = ((Text)e.widget).getSelectionText();
			
			if(Character.isDigit(myChar))
			{
				// The digit is appended to the end of the current text, regardless of caret
				// position, to estimate the new value; e.g. "6553" plus '6' gives 65536.
				Integer val = Integer.parseInt(text + myChar);
				
				if(e.widget.equals(sensorSettlingTimeText) || e.widget.equals(crystalSettlingTimeText)|| e.widget.equals(measurementPeriodText))
				{	
					// Above 0xFFFF is refused unless text is selected, because a selection is
					// replaced and the appended estimate would not hold; e.g. "6553" then '6' is
					// refused.
					if(val  > 0xFFFF && selectionText.length() == 0)
					{
						e.doit = false;
					}
					else
					{
						e.doit = true;
					}				
				}
				else if(e.widget.equals(measurementAverageText))
				{
					// The typed digit alone must not exceed 8, so '9' is always refused, and the
					// appended value must not exceed 8 unless text is selected; e.g. "1" then '2'
					// gives 12 and is refused.
					Integer val2 = Integer.parseInt(myChar + "");
					
					if(val2 > 8 || (val > 8 && selectionText.length() == 0))
					{
						e.doit = false;
					}
					else
					{
						e.doit = true;
					}
				}
				else	//8 bit text field
				{	
					// Pot setting is limited to 0xFF, e.g. "25" then '6' gives 256 and is refused.
					if(val  > 0xFF && selectionText.length() == 0)
					{
						e.doit = false;
					}
					else
					{
						e.doit = true;
					}				
				}
			}
			
			// At six or more characters, new input is refused unless some text is selected to be
			// replaced.
			if (text.length() >= 6 && selectionText.length() == 0)
			{
				e.doit = false;
			}
			
			
			// Allow backspace key etc.
			if (myChar == SWT.BS)
			{
				// Backspace is accepted after all the checks above, so it works even on a full
				// field.
				e.doit = true;
			}
			if (myChar == SWT.BS || myChar == SWT.DEL)
			{
				e.doit = true;
			}
			if (!text.contains(".") && myChar == '.')
			{
				e.doit = false;
			}
			((Text)e.widget).addModifyListener(this);
		} 

	}
	/**
	 * Listener for text boxes in the factory page, handles the serial number.
	 */
	public class InstrumentFactoryPageTextBoxListener implements ModifyListener, VerifyListener {

		/**
		 * Shadows the outer class's factoryPage with the page passed to the constructor.
		 */
		L2FactoryPage factoryPage = null;

		public InstrumentFactoryPageTextBoxListener(L2FactoryPage fp) {
			this.factoryPage = fp;
		}

		/**
		 * Handle data change notification.
		 */
		public void modifyText(ModifyEvent e) {
			// Leading zeros pad the stored serial to six characters, e.g. "42" is stored as
			// "000042", while the box keeps "42".
			if (e.widget.equals(serialNumberTextBox)) {

				String serialValue = serialNumberTextBox.getText();
				// Text of six or more characters is stored unchanged.
				while (serialValue.length() < 6) {
					serialValue = "0" + serialValue;
				}
				factoryInstrument.setSerialID(serialValue);
			}

			factoryPage.checkDirtyStatus();
		}

		/**
		 * Handles limiting user input to only valid character types.
		 *
		 * Note this uses event verification, as this takes place before the data is altered.
		 * modifyText actions take place after the data has already been changed,  which means it will be much more difficult to programatically change the text
		 * back to a valid state.
		 */
		public void verifyText(VerifyEvent e) {


			/*
			 * Remove the listener here, so the methods we call here do not listen to it
			 */
			((Text)e.widget).removeModifyListener(this);

			/*
			 * By default we do not add the key.
			 */
			e.doit = false;

			/*
			 * Determine key pressed, and the text of the field without the new character.
			 */
			char keyPressed = e.character;
			// Text before the key is applied, used for the length limit.
			String fieldText = ((Text)e.widget).getText();

			/*
			 * Digits may be added.
			 */
			if (Character.isDigit(keyPressed)) {
				// Digits are the only keys accepted, subject to the length limit below.
				e.doit = true;
			}


			/*
			 * Limit the field to six characters unless some text is selected.
			 */
			if (fieldText.length() >= 6 && ((Text)e.widget).getSelectionText().length() == 0) {
				// Six characters is the limit; with text selected the key replaces it, so it is
				// still accepted.
				e.doit = false;
			}

			/*
			 * Always allow backspace and delete.
			 */
			if (keyPressed == SWT.BS) {
				e.doit = true;
			}
			if (keyPressed == SWT.BS || keyPressed == SWT.DEL) {
				e.doit = true;
			}
			if (!fieldText.contains(".") && keyPressed == '.') {
				e.doit = false;
			}

			/*
			 * Add the listener again!
			 */
			((Text)e.widget).addModifyListener(this);
		}
	}

	/**
	 * System read time is the largest channel read time, e.g. {10, 250, 40} gives 250; an empty
	 * array leaves 0. It is shown in both the read time and acquisition labels and stored in the
	 * model.
	 */
	public void updateSystemReadTime()
	{
		this.longestReadTime = 0;
		Integer[] channelReadTime = factoryInstrument.getChannelReadTimes();
		for (int i = 0; i < channelReadTime.length; i++)
		{
			// Unboxes each element, so every channel read time must be non-null.
			this.longestReadTime = Math.max(longestReadTime, channelReadTime[i]);
		}
		this.conversionTextBox.setText(longestReadTime.toString());
		this.aquisitionTextBox.setText(longestReadTime.toString());
		this.factoryInstrument.setSystemReadTime(longestReadTime);
		// While the page is populating, values come from the model and are not user edits, so the
		// dirty check is skipped.
		if (!factoryPage.populating)
		{
			factoryPage.checkDirtyStatus();
		}
	}

	/**
	 * System latency is the largest channel latency, e.g. {5, 20, 12} gives 20, shown in the
	 * latency label and stored in the model; skipping the dirty check while populating works as
	 * for read time.
	 */
	public void updateSystemLatency()
	{
		this.longestLatency = 0;
		Integer[] channelLatency = factoryInstrument.getChannelLatencies();
		for (int i = 0; i < channelLatency.length; i++)
		{
			this.longestLatency = Math.max(longestLatency, channelLatency[i]);
		}
		// Only the latency label changes; acquisition is updated by updateSystemReadTime alone.
		this.latencyTextBox.setText(longestLatency.toString());
		this.factoryInstrument.setSystemLatency(longestLatency);

		if (!factoryPage.populating)
		{
			factoryPage.checkDirtyStatus();
		}
	}
	
	
	/**
	 * Copies the model's sensor settings into the fields with their listeners detached, since
	 * setText raises verify events the handler would refuse and modify events that would write
	 * back to the model.
	 */
	private void populateConfiguration()
	{
		this.sensorSettlingTimeText.removeModifyListener(this.parosConfigurationListener);
		this.sensorSettlingTimeText.removeVerifyListener(this.parosConfigurationListener);
		this.crystalSettlingTimeText.removeModifyListener(this.parosConfigurationListener);
		this.crystalSettlingTimeText.removeVerifyListener(this.parosConfigurationListener);
		this.measurementPeriodText.removeModifyListener(this.parosConfigurationListener);
		this.measurementPeriodText.removeVerifyListener(this.parosConfigurationListener);
		this.measurementAverageText.removeModifyListener(this.parosConfigurationListener);
		this.measurementAverageText.removeVerifyListener(this.parosConfigurationListener);
		this.potSettingText.removeModifyListener(this.parosConfigurationListener);
		this.potSettingText.removeVerifyListener(this.parosConfigurationListener);
		
		
		//input the value to UI box
		this.sensorSettlingTimeText.setText(factoryInstrument.getParosFactoryDescription().getSensorSettlingTime() == null? "" : String.valueOf(factoryInstrument.getParosFactoryDescription().getSensorSettlingTime() & 0xFFFF));
		// Null values leave the field empty; masking with 0xFFFF shows a stored negative 16-bit
		// value as unsigned, e.g. -1 shows as 65535.
		this.crystalSettlingTimeText.setText(factoryInstrument.getParosFactoryDescription().getCrystalSettlingTime() == null? "" : String.valueOf(factoryInstrument.getParosFactoryDescription().getCrystalSettlingTime() & 0xFFFF));
		this.measurementPeriodText.setText(factoryInstrument.getParosFactoryDescription().getMeasurementPeriod() == null? "" : String.valueOf(factoryInstrument.getParosFactoryDescription().getMeasurementPeriod() & 0xFFFF));
		// The average is stored as a char, so its numeric code is shown, e.g. char 8 shows "8".
		Integer avg = factoryInstrument.getParosFactoryDescription().getMeasurementAverage() == null? null : Integer.valueOf(factoryInstrument.getParosFactoryDescription().getMeasurementAverage().charValue());
		this.measurementAverageText.setText(avg == null? "" : avg.toString());
		
		
		// The pot setting is shown as its numeric char code, and the caption gets the same
		// zero-padded hex form that modifyText uses.
		Integer potSetting = factoryInstrument.getParosFactoryDescription().getPotSetting() == null? null : Integer.valueOf(factoryInstrument.getParosFactoryDescription().getPotSetting().charValue());
		this.potSettingText.setText(potSetting == null? "" : potSetting.toString());
		
		
		
		if(potSetting == null)
		{
			// Without a stored pot setting, the caption shows no hex value.
			this.potSettingCheckButton.setText("Pot setting           ");
		}
		else
		{
			String potSettingHex = Integer.toHexString(potSetting).toUpperCase();
			if(potSettingHex.length()<2)
			{
				potSettingHex = "0" + potSettingHex;
			}
			this.potSettingCheckButton.setText("Pot setting (0x" + potSettingHex + ")");
		}
		
		// The pot field is enabled to match the model's editable flag, the same state the check
		// box listener keeps.
		this.potSettingCheckButton.setSelection(factoryInstrument.isPotSettingEditable());
		this.potSettingText.setEnabled(this.potSettingCheckButton.getSelection());
		
		// Visibility comes from the model's hasParos here, while the logger model listener decides
		// it from the channel types.
		this.sensorConfigurationGroup.setVisible(this.factoryInstrument.hasParos());
		

		this.sensorSettlingTimeText.addModifyListener(this.parosConfigurationListener);
		this.sensorSettlingTimeText.addVerifyListener(this.parosConfigurationListener);
		this.crystalSettlingTimeText.addModifyListener(this.parosConfigurationListener);
		this.crystalSettlingTimeText.addVerifyListener(this.parosConfigurationListener);
		this.measurementPeriodText.addModifyListener(this.parosConfigurationListener);
		this.measurementPeriodText.addVerifyListener(this.parosConfigurationListener);
		this.measurementAverageText.addModifyListener(this.parosConfigurationListener);
		this.measurementAverageText.addVerifyListener(this.parosConfigurationListener);
		this.potSettingText.addModifyListener(this.parosConfigurationListener);
		this.potSettingText.addVerifyListener(this.parosConfigurationListener);
	}
	
	/**
	 * Response to Feature changes
	 */
	public class FeatureListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			// One listener serves all nine feature boxes; the widget in the event selects the
			// branch, and each base feature disables and unticks its fast variant when unticked or
			// unsupported.
			if (e.widget.equals(burstingFeatureButton)) {
				
				factoryInstrument.allowBursting(burstingFeatureButton.getSelection());
				
				fastBurstFeatureButton.setEnabled(factoryInstrument.isCapableFastBursting() && burstingFeatureButton.getSelection());
			
				if(!fastBurstFeatureButton.isEnabled()){
					fastBurstFeatureButton.setSelection(false);
				}
			}
			else if (e.widget.equals(averagingFeatureButton)) {
				
				factoryInstrument.allowAveraging(averagingFeatureButton.getSelection());
				fastAveragingFeatureButton.setEnabled(factoryInstrument.isCapableFastAveraging() && averagingFeatureButton.getSelection());
				
				if(!fastAveragingFeatureButton.isEnabled()){
					fastAveragingFeatureButton.setSelection(false);
				}

			}
			else if (e.widget.equals(waveFeatureButton)) {
				
				factoryInstrument.allowWave(waveFeatureButton.getSelection());
				fastWaveFeatureButton.setEnabled(factoryInstrument.isCapableFastWave() && waveFeatureButton.getSelection());
				
				if(!fastWaveFeatureButton.isEnabled()){
					fastWaveFeatureButton.setSelection(false);
				}
			}
			else if (e.widget.equals(tideFeatureButton)) {
				
				factoryInstrument.allowTide(tideFeatureButton.getSelection());	
				
				fastTideFeatureButton.setEnabled(factoryInstrument.isCapableFastTide() && tideFeatureButton.getSelection());
				
				if(!fastTideFeatureButton.isEnabled()){
					fastTideFeatureButton.setSelection(false);
				}
			}
			else if (e.widget.equals(fastSamplingFeatureButton)) {
				
				// Fast sampling is recorded first, then serial streaming is disabled and unticked
				// while fast sampling is on, and the model follows the box.
				factoryInstrument.allowFastSampling(fastSamplingFeatureButton.getSelection());
				
				// Unticking fast sampling re-enables serial streaming only if supported, without
				// ticking it again.
				externalSerialFeatureButton.setEnabled(factoryInstrument.isCapableSerialStreaming() && !fastSamplingFeatureButton.getSelection());
				externalSerialFeatureButton.setSelection((externalSerialFeatureButton.getSelection()) && (externalSerialFeatureButton.isEnabled()));
				factoryInstrument.allowSerialStreaming(externalSerialFeatureButton.getSelection());
				
			}
			else if (e.widget.equals(fastAveragingFeatureButton)) {
				
				// Fast variants need no follow-up; they can only be changed while enabled, which
				// requires their base feature.
				factoryInstrument.allowFastAveraging(fastAveragingFeatureButton.getSelection());
			}
			else if (e.widget.equals(fastBurstFeatureButton)) {

				factoryInstrument.allowFastBursting(fastBurstFeatureButton.getSelection());
			}
			else if (e.widget.equals(fastTideFeatureButton)) {

				factoryInstrument.allowFastTide(fastTideFeatureButton.getSelection());
			}
			else if (e.widget.equals(fastWaveFeatureButton)) {

				factoryInstrument.allowFastWave(fastWaveFeatureButton.getSelection());
			}
			// Every branch ends with the dirty check, after the model has been updated.
			factoryPage.checkDirtyStatus();
		}

	}

}

package com.jalrivio.ruskin.ui.factory.pages;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.filewriters.FactoryCapabilitiesCertificate;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instruments.FactoryDescription;
import com.jalrivio.ruskin.ui.factory.listeners.FactoryChannelTableContentProvider;
import com.jalrivio.ruskin.ui.factory.listeners.InstrumentFactoryPageTextBoxListener;
import com.jalrivio.ruskin.ui.factory.model.LoggerModels;
import com.jalrivio.ruskin.ui.factory.model.VoltageChannels;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.osgi.framework.Version;

/**
 * 
 * This is the main class for the basic Instrument Factory Page
 * 
 */
public class InstrumentFactoryPage extends FormPage
{
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/** Instance of the client's data store */
	private final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

	/**
	 * Color Constants
	 * These are used in the text boxes to indicate configuration problems
	 */
	private final Color RED 		= Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	private final Color WHITE 		= Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private final Color YELLOW 		= Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);

	protected Display display 	= Display.getCurrent();

	/** The serial number of a virgin logger */
	private final String DEFAULT_SERIAL 					= "999999";
	/** Label for the profiling capability check box */
	private static final String PROFILING_CHECK_LABEL 		= "6Hz profiling";
	/** Label for the hysteresis capability check box */
	private static final String HYSTERESIS_CHECK_LABEL 		= "Hysteresis";
	/** Label for the thresholding capability check box */
	private static final String THRESHOLDING_CHECK_LABEL 	= "Thresholding";
	/** Label for the averaging capability check box */
	private static final String AVERAGING_CHECK_LABEL 		= "Averaging";
	/** Label for the sub second capability check box */
	private static final String HIGHRATE_SAMPLING_CHECK_LABEL = "Subsecond sampling";
	/** Label for the waves capable capability check box */
	private static final String WAVES_CHECK_LABEL 			= "Waves";
	/** Label for the engineering units capable capability check box */
	private static final String ENG_UNITS_CHECK_LABEL 		= "Engineering units";
	/** Engineering units label capability, append this to the engineering unit label */
	private static final String ENG_UNITS_CHECK_CAPABILITY_LABEL 		= " (capability)";
	/** Engineering units label default, append this to the engineering unit label */
	private static final String ENG_UNITS_CHECK_DEFAULT_LABEL 		= " (default)";
	/** Label for the capability to provide extended data range check box */
	private static final String EXTENDED_DATA_CHECK_LABEL 	= "Extended data range";
	/** Label for the capability to have a modem side car check box */
	private static final String MODEM_CHECK_LABEL 			= "Modem";
	/** Label for the MBARI PUCK capability check box */
	private static final String PUCK_CHECK_LABEL 			= "MBARI PUCK";
	/** Label for the capability to have multi drop on the RS-485 comm channels check box */
	private static final String MULTIDROP485_CHECK_LABEL 	= "Multidrop RS-485";
	/** Label for the capability to stream battery voltage check box */
	private static final String BATTERY_VOLTAGE_STREAMING_CHECK_LABEL 	= "Stream battery voltage";
	/** Label for the capability to stream logger serial number check box */
	private static final String SERIAL_NUM_STREAMING_CHECK_LABEL = "Stream serial number";
	/** Label for the capability to have extern power */
	private static final String EXTERNAL_POWER_CHECK_LABEL = "External power connector";
	/** Label for the capability to have RS-485 comms external connectors (realtime) */
	private static final String EXTERNAL_SERIAL_CHECK_LABEL = "External serial connector";
	/** Label for the presents of the sampling LED check box */
	private static final String SAMPLING_LED_CHECK_LABEL = "Sampling LED";
	/** Label for the power always on check box */
	private static final String POWER_ALWAYS_ON_CHECK_LABEL = "Power always on";
	/** Label for the autorun check box */
	private static final String AUTORUN_CHECK_LABEL 		= "Autorun";
	/** Label for the inhibit data storage check box */
	private static final String INHIBIT_DATA_STORAGE_CHECK_LABEL 	= "Inhibit data storage";
	/** Label for the profiling start characteristic check box */
	private static final String PROFILING_DEFAULT_CHECK_LABEL = "Profiling";
	/** Label for the modem front porch specification */
	private static final String FRONTPORCH_LABEL = "Front porch (ms)";
	/** Label for the modem back porch specification */
	private static final String BACKPORCH_LABEL = "Back porch (ms)";
	/** Label for the modem active level specification */
	private static final String ACTIVELEVEL_LABEL = "Active level";
	/** Label for the modem inactive level specification */
	@SuppressWarnings("unused")
	private static final String INACTIVELEVEL_LABEL = "Inactive level";
	/** Label for the latency */
	private static final String LATENCY_LABEL = "Latency (ms):";
	/** Label for the reading specification */
	private static final String CONVERSION_LABEL = "Conversion (ms):";
	/** Label for the acquisition time specification */
	private static final String AQUISITION_LABEL = "Acquisition (ms):";
	/** Label for the type of memory installed into the logger */
	private static final String MEMORY_LABEL = "Memory type:";
	/** Label for the front end card section */
	private static final String CHANNEL_GROUP_HEADING_LABEL = "Front end cards";
	/** Label for the group heading */
	private static final String SETTINGS_GROUP_HEADING_LABEL = "Model details";
	/** Label for the desired coms speed drop down */
	private static final String BAUD_RATE_LABEL = "Baud:";
	/** Label for the reset calibration memory check box */
	private static final String RESET_CALIBRATION_LABEL = "Reset calibration flash memory";
	/** Label for the advanced features group */
	private static final String ADVANCED_FEATURES_GROUP_LABEL = "Default settings";
	/** Label for the capabilities group */
	private static final String CAPABILITIES_GROUP_LABEL = "Capabilities";
	/** Tool tip text for the address button of each table row */
	private static final String SLOWEST_CHANNEL_SELECTOR_TOOLTIP = "Push to set this channel as channel 1";
	/** Selection entry for the ranging combo box on the front end table */
	private static final String RANGING_SELECTION_NON_SWITCHING = "Non switching";
	/** Selection entry for the ranging combo box on the front end table */
	private static final String RANGING_SELECTION_FULL_AUTO = "Full autoranging";
	/** Selection entry for the ranging combo box on the front end table */
	private static final String RANGING_SELECTION_FIXED = "Fixed gain";
	
	/** Store all the settings on the page */
	private Button storeButton;
	
	/** Button to switch the instrument to normal mode */
	private Button switchToNormalMode;
	/** Button representing the 6Hz profiling capability */
	private Button profilingFeatureButton;
	/** Button representing the averaging capability */
	private Button averagingFeatureButton;
	/** Button representing the thresholding capability */
	private Button thresholdingFeatureButton;
	/** Button representing the hysteresis capability */
	private Button hysteresisFeatureButton;
	/** Button representing the high rate sampling frequency capability */
	private Button highRateSamplingFeatureButton;
	/** Button representing the waves capability */
	private Button wavesFeatureButton;
	/** Button representing the engineering units capability */
	private Button engUnitsFeatureButton;
	/** Button representing the extended data range capability */
	private Button extendedDataRangeFeatureButton;
	/** Button representing the modem capability */
	private Button modemFeatureButton;
	/** Button representing the MBARI PUCK capability */
	private Button puckFeatureButton;
	/** Button representing the capability to multi drop on the RS-485 comm channels */
	private Button multidrop485FeatureButton;
	/** Button representing the capability to have external communication channels (realtime) */
	private Button externalSerialFeatureButton;
	/** Button representing the capability to have external power connectors */
	private Button externalPowerFeatureButton;
	/** Button representing the capability to stream the battery voltage on the real time output */
	private Button realTimeOutputBatteryVoltageStartCharacteristicsButton;
	/** Button representing the capability to stream the logger's serial number on the real time output */
	private Button realTimeOutputSerialNumberStartCharacteristicsButton;
	/** Button representing the start characteristic of streaming engineering units */
	private Button engUnitsStartCharacteristicsButton;
	/** Button representing the start characteristic of illuminating the LED while sampling data */
	private Button samplingLEDStartCharacteristicsButton;
	/** Button representing the autorun start characteristic */
	private Button autorunStartCharacteristicsButton;
	/** Button representing the start characteristic of profiling at 6 Hz */
	private Button profilingStartCharacteristicsButton;
	/** Button representing the start characteristic of stopping the recording of data */
	private Button inhibitDataStorageStartCharacteristicsButton;
	/** Array of buttons associated with each channel in the table */
	private Button[] slowestChannelSelectionButtons;
	/** Button representing the capability to reset calibration memory */
	private Button resetCalibrationButton;

	/** The parent composite for this page */
	private Composite main;
	/** The composite for the logging section of this page */
	private Composite loggerComp;
	/** The composite for the front end card section of this page */
	private Composite tableComp;
	/** Hold the text box holding error/warning messages and the store button */
	private Composite buttonComp;
	/** The group for the configuration section of this page */
	private Group settingsComp;
	/** The group for the features section of this page */
	private Group featureGroup;
	/** The group for the defaults section of this page */
	private Group defaultsGroup;
	/** The group for the modem section of this page */
	private Group modemGroup;

	/** The logger drop down list */
	private Combo loggerDropDown;
	/** Desired download baud drop down list */
	private Combo baudRateDropDown;
	/** Active level combo box */
	private Combo activeLevelCombo;

	/** Text box holding errors and warning messages */
	private Label details;
	/** Latency on the logger label*/
	private Label latencyLabel;
	/** Reading time on the logger label*/
	private Label conversionLabel;
	/** Acquisition time on the logger label*/
	private Label aquisitionLabel ;
	/** Memory type label*/
	private Label memoryTypeLabel;
	/** Firmware label */
	private Label firmwareLabel;
	/** Serial number on the logger label*/
	private Label serialNumberLabel;
	/** The drop down menu label */
	private Label loggerLabel;
	/** Front porch label */
	private Label frontporchLabel;
	/** Back porch label */
	private Label backporchLabel;
	/** Active level label */
	private Label activeLevelLabel;
	/** Label for the baud rate drop down */
	private Label baudRateLabel;

	/** Sample latency text box */
	private Text latencyTextBox;
	/** Conversion time text box */
	private Text conversionTextBox;
	/** Acquisition time */
	private Label aquisitionTextBox ;
	/** Memory type textbox */
	private Label memoryTypeTextBox;
	/** Firmware textbox */
	private Text firmwareTextBox;
	/** Serial number of the logger */
	private Text serialNumberTextBox;
	/** Front porch of the modem */
	private Text frontporchTextBox;
	/** Back porch of the modem */
	private Text backporchTextBox;

	/**
	 * The store listener listens for clicks to the store button and updates the logger.
	 * It starts a write thread so the UI does not freeze while the logger configuration is updated.
	 */
	private StoreListener storeListener = new StoreListener();
	/** The listener on the logger model drop down menu */
	private LoggerModelDropDownListener loggerModelDropDownListener = new LoggerModelDropDownListener();
	/** Button listener for the modem options */
	private ModemButtonListener modemButtonListener = new ModemButtonListener();
	/** Button listener for the engineering units */
	private EngUnitsButtonListener engUnitsButtonListener = new EngUnitsButtonListener();
	/** External serial button feature listener, we need to update the special case for battery/serial streaming */
	private ExternalSerialFeatureButtonListener externalSerialFeatureButtonListener = new ExternalSerialFeatureButtonListener();
	/** External power button feature listener, special case for auto run */
	private ExternalPowerFeatureButtonListener externalPowerFeatureButtonListener = new ExternalPowerFeatureButtonListener();
	/** Profiling feature button listener to update the start characteristics */
	private ProfilingFeatureButtonListener profilingFeatureButtonListener = new ProfilingFeatureButtonListener();
	/** Channel combo box listener */
	private ChannelSelectListener channelSelectListener = new ChannelSelectListener();
	/** Text box listener on serial, latency, conversion and modem porch text boxes */
	private InstrumentFactoryPageTextBoxListener instrumentFactoryPageTextBoxListener;
	/** Selection listener for the ranging combo box on the front end table */
	private RangingSelectListener rangingSelectListener = new RangingSelectListener();
	/** Slowest channel table button listener */
	private SlowestChannelTableListener slowestChannelTableListener = new SlowestChannelTableListener();
	/** Update the dirty bit of the instrument with basic dirty checking */
	private GeneralDirtyChecker generalDirtyChecker = new GeneralDirtyChecker();

	/** Thread to interrogate the add new PIC's installed into the logger. */
	private FrontEndCommsInterrogation frontEndCommsInterrogation;
	/** Write components of the factory page. This can be several seconds so it is run in a thread */
	private FactoryWriteThread factoryWriteThread;
	/** A thread to switch the instrument to normal mode once front end communications have closed */
	private SwitchToNormalModeThread switchToNormalModeThread;
	
	/** Array of channel names */
	private String [] channels;
	/** Array of channel addresses */
	private Integer [] addresses;
	/** Sample latency */
	private Integer latency;
	/** Time to do a single reading */
	private Integer readingTime;
	/** Modem enable flag */
	private Boolean modemEnabled;
	/** Modem front porch */
	private Integer modemFrontPorch;
	/** Modem back porch */
	private Integer modemBackPorch;
	/** Modem active level */
	private Integer modemActiveLevel;
	/** Modem inactive level */
	private Integer modemInactiveLevel 		= 0;
	/** Default connection speed on next boot */
	private Integer defaultBaud;
	/** Whether the calibration memory is reset on write */
	private Boolean resetCalibrationMemory;
	/** Serial id of the attached instrument */
	private String serialID;
	/** Model type of the attached instrument */
	private String model;
	/** We move the channels around, does the order change from that read from the instrument */
	private Boolean didChannelsMove								= false;
	/** Hold the mappings for the individual channels to the type of channels they are */
	private Integer [] channelChangeMapByType;
	/** Whether the page needs to reflow the table and other setting to find the slowest sample latency setting based on the previous settings */
	private Boolean previousSetup 								= false;
	/** Default the capabilities of the logger from the generic state */
	private Boolean loadGenericCapabilites 				= false;
	
	/** Client model */
	private ClientFactoryModel instrument;
	
	/** Description used for the capabilities certificate and salesforce */
	private FactoryDescription description;

	/** Channel table */
	private Table table;
	/** Content provider for the table */
	private TableViewer tableViewer;
	/** Data for the table */
	private Object [][] tableData 								= new Object[24][5];
	/** Editors associated with the table */
	private TableEditor [][] editors;
	/** Widgets in the table */
	private Widget [][] channelSelectionWidgets;
	/** The required ranging type in List locations */
	private Integer [] rangingType;
	/** The required sensor type in List locations */
	private Integer [] sensorType;
	/** Channels stored in the logger before user modification */
	private Object [] channelsFromInstrument;
	/** Channel addresses stored in the logger before Basic User modification */
	private Integer [] channelAddresses;
	/** Channel with the longest latency, channel name */
	private String longestLatencyChannel;
	/** Channel latency */
	private Integer longestLatency							= 120;
	/** Channel with the longest conversion time, channel name */
	private String longestConversionTimeChannel;
	/** Channel conversion time */
	private Integer longestConversionTime					= 200;
	/** Flag to determine whether it is a virgin logger */
	private Boolean isVirginLogger 							= false;
	/** Flag for whether the logger supports front end comms */
	private Boolean supportsFronEndComms  					= false;
	/** The current PIC being interrogated for information */
	private String picAddress								= null;
	/** Tab holding item */
	private TabFolder folder;
	/** Lets us know we are in windows */
	private Boolean isWindows								= true;
	/** Tab with sales force related information */
	private InstrumentFactorySalesforceTab salesForceTab;
	/** Push changes to salesforce */
	private SalesforceThread salesforceThread;
	
	/** Basic user inteface indicates an error has occurred. Configuration information will trigger this state. */
	Boolean inErrorState 			= false;
	/** Basic user inteface indicates a warning is present. 	Configuration information will trigger this state. */
	Boolean inWarningState 			= false;
	/** Error message are place here for display in the details text field. */
	String errorMessage;
	/** Warning message are place here for display in the details text field */ 
	String warningMessage;

	/**
	 * Constructor.
	 * @param editor 	the parent editor
	 * @param id 		the page id
	 * @param title 	the page title
	 * @param instr 	the instrument model
	 */
	public InstrumentFactoryPage( FormEditor editor, String id, String title, ClientFactoryModel instr )
	{
		super( editor, id, title );
		instrument = instr;
		instrumentFactoryPageTextBoxListener = new InstrumentFactoryPageTextBoxListener( this, instrument );
		// On any platform other than Windows, the tabs are created with SWT.NO_BACKGROUND.
		isWindows							= System.getProperty("os.name").contains("Windows");
	}

	@Override
	public final void dispose()
	{
		super.dispose();
	}
	
	/**
	 * Create the contents of the page.
	 */
	@Override
	protected void createFormContent( IManagedForm managedForm )
	{
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		
		form.getBody().setLayout(new GridLayout());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		form.getBody().setLayoutData(gridData);
		
		main = toolkit.createComposite( form.getBody(), SWT.NONE );

		main.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		main.setLayout(layout);		
		
		// The page starts clean, and the listeners mark it dirty on the first user change.
		instrument.setDirty(false);

		if (instrument.getSerialID().equals(DEFAULT_SERIAL)){
			isVirginLogger 	= true;
		} else {
			isVirginLogger = false;
		}

		folder = new TabFolder(main, SWT.NONE);

    	GridData gridDat = new GridData(GridData.FILL, GridData.FILL, true, false);
    	folder.setBackground(null);
		folder.setLayoutData(gridDat);
		// createTabs sets supportsFronEndComms as a side effect, so the interrogation check must
		// follow it.
		createTabs(isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		folder.pack(); 
		folder.setSelection(0);
		if (supportsFronEndComms){
			frontEndCommsInterrogation = new FrontEndCommsInterrogation();
			frontEndCommsInterrogation.start();
		}
	}

	protected void createTabs(int style){
		TabItem tabItem = new TabItem(folder, style);
		tabItem.setText("Logger");

		Composite tabItemComposite = new Composite( folder, style );

		GridData tabItemCompositeData = new GridData(GridData.FILL, GridData.FILL, false, false);
		
		GridLayout tabItemCompositeLayout = new GridLayout();
		tabItemCompositeLayout.marginHeight = 0;
		tabItemCompositeLayout.marginTop = 5;
		tabItemCompositeLayout.verticalSpacing = 0;
		tabItemCompositeLayout.numColumns = 1;
		tabItemComposite.setLayoutData( tabItemCompositeData );
		tabItemComposite.setLayout( tabItemCompositeLayout );
		tabItem.setControl(tabItemComposite);
		createMainTabContent(tabItemComposite);
		tabItemComposite.pack();
		salesForceTab = new InstrumentFactorySalesforceTab(instrument, folder, style);
		salesForceTab.fillTab();
	}
	
	/**
	 * Create all the contents for the first tab on the front end page
	 * @param tabItemComposite Main component of the first tab
	 */
	private void createMainTabContent(Composite tabItemComposite){
		// Composite to hold all the configuration information being presented on this page.
		loggerComp = new Composite( tabItemComposite, SWT.NONE );
		GridLayout loggerCompLayout = new GridLayout();
		loggerCompLayout.numColumns = 4;
		loggerCompLayout.makeColumnsEqualWidth = false;
		loggerComp.setLayout( loggerCompLayout );
		GridData loggerCompLayoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		loggerComp.setLayoutData( loggerCompLayoutData );
		try {
			// Must be known before the detail and capability groups are built, because they pick
			// the model list and the default timings from it.
			supportsFronEndComms = instrument.factoryIsCapableFrontEndComms();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		// Create display groups on the logger page
		createLoggerDetailsDisplay( loggerComp );
		createConfigurationDisplay( loggerComp );	
		createAdvancedFeaturesDisplay( loggerComp );
		
		if (supportsFronEndComms){
			tableComp = new Composite( loggerComp, SWT.NONE );
	
			GridLayout tableCompLayout = new GridLayout();
			tableCompLayout.numColumns = 1;
			tableCompLayout.makeColumnsEqualWidth = false;
			tableComp.setLayout( tableCompLayout );
			GridData tableCompLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false, 4, 1);
			tableComp.setLayoutData( tableCompLayoutData );
			// The only one that is not always made on the UI
			createChannelDisplayTable(tableComp);
		}
		
		buttonComp = new Composite( loggerComp, SWT.NONE );
		GridLayout buttonCompLayout = new GridLayout();
		buttonCompLayout.numColumns = 4;
		buttonCompLayout.makeColumnsEqualWidth = false;
		buttonComp.setLayout( buttonCompLayout );
		GridData buttonCompLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false, 4, 1);
		buttonComp.setLayoutData( buttonCompLayoutData );
		
		details = new Label(buttonComp, SWT.BORDER);
		GridData detailsGridData = new GridData(GridData.FILL, SWT.CENTER, true, false, 4, 1);
		detailsGridData.widthHint = 400;

		details.setLayoutData(detailsGridData);
		details.setText( "                                      " );
		
		storeButton = new Button(buttonComp, SWT.PUSH);
		GridData storeButtonGridData = new GridData();
		storeButtonGridData.horizontalAlignment = SWT.LEFT;
		storeButton.setLayoutData(storeButtonGridData);
		storeButton.setText( "Save to logger" );
		storeButton.addSelectionListener( storeListener );
		storeButton.setEnabled( true );
		
		resetCalibrationButton = new Button(buttonComp, SWT.CHECK);
		resetCalibrationButton.setText(RESET_CALIBRATION_LABEL);
		
		switchToNormalMode = new Button(buttonComp, SWT.PUSH);
		switchToNormalMode.setText( "Switch to normal mode" );
		switchToNormalMode.addSelectionListener(new SelectionAdapter(){
			// Both buttons are disabled here and are not re-enabled by this handler. With front
			// end comms, a running interrogation is stopped and the mode switch waits on a thread
			// for the blanking period to end.
			public void widgetSelected (final SelectionEvent e) {
				debugLogger.info("Manual disconnect button pressed.");
				switchToNormalMode.setEnabled(false);
				storeButton.setEnabled(false);
				try {
					if (instrument.factoryIsCapableFrontEndComms()){
						if (frontEndCommsInterrogation != null && frontEndCommsInterrogation.isAlive()){
							frontEndCommsInterrogation.stopInterrogating();
							frontEndCommsInterrogation = null;
						}
						instrument.factoryStopInterrogationOfFrontEndCards();
						switchToNormalModeThread = new SwitchToNormalModeThread();
						switchToNormalModeThread.start();
					} else {
						instrument.switchToNormalMode();
					}
				} catch (RBRInstrumentException e1) {
					debugLogger.error(e1.getMessage());
				}
			}
		});
	}
	
	/**
	 * Create the logger display details section of the page.
	 * @param partParent where the display is placed on the page.
	 */
	private void createLoggerDetailsDisplay( final Composite partParent )
	{
		settingsComp = new Group( partParent, SWT.NONE );
		GridLayout settingsCompLayout = new GridLayout();
		settingsCompLayout.numColumns = 2;

		settingsComp.setLayout( settingsCompLayout );
		GridData gridDat = new GridData(GridData.FILL, GridData.FILL, false, false);
		settingsComp.setLayoutData(gridDat);
		settingsComp.setText(SETTINGS_GROUP_HEADING_LABEL);
		loggerLabel = new Label(settingsComp, SWT.NONE);
		loggerLabel.setText("Logger Type:");
		
		loggerDropDown = new Combo(settingsComp, SWT.READ_ONLY);
		loggerDropDown.addSelectionListener(loggerModelDropDownListener);

		// Front end comms loggers are offered only XR-series models, and all other loggers only
		// the non-XR models.
		if (supportsFronEndComms){
			for (LoggerModels models : LoggerModels.values()){
				if (models.isXRSeries()){
					loggerDropDown.add(models.getName());	
				}
			}	
		} else {
			for (LoggerModels models : LoggerModels.values()){
				if (!models.isXRSeries()){
					loggerDropDown.add(models.getName());	
				}
			}
		}
		// Blocks the calling (UI) thread in 1 ms polls until the salesforce lookup flag clears,
		// before the model is read below.
		while(instrument.isObtainingSFInfo){
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				debugLogger.info(e.getMessage());
			}
		}
		if (!isVirginLogger){
			// There is no break, so the last matching entry is selected. With no match the first
			// entry is selected.
			for (int index=0; index < loggerDropDown.getItemCount(); index++){
				if ( loggerDropDown.getItem(index).equals(instrument.getModel())) {
					loggerDropDown.select(index);
				}
			}	
			if (loggerDropDown.getSelectionIndex() < 0){
				loggerDropDown.select(0);
			}
		} else {
			loggerDropDown.select(0);
		}

		serialNumberLabel = new Label(settingsComp, SWT.NONE);
		serialNumberLabel.setText("Serial:");
		serialNumberTextBox = new Text(settingsComp, SWT.BORDER);
		GridData serialGridData = new GridData();
		serialGridData.widthHint = 50;
		serialNumberTextBox.setLayoutData(serialGridData);
		serialNumberTextBox.setEnabled(true);
		serialNumberTextBox.setText(instrument.getSerialID());
		serialNumberTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
		serialNumberTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
		
		firmwareLabel = new Label(settingsComp, SWT.NONE);
		firmwareLabel.setText("Firmware:");

		firmwareTextBox = new Text(settingsComp, SWT.READ_ONLY | SWT.BORDER);
		firmwareTextBox.setText(instrument.getFirmwareString());
	

		latencyLabel = new Label(settingsComp, SWT.NONE);
		latencyLabel.setText(LATENCY_LABEL);
		latencyTextBox = new Text(settingsComp, SWT.BORDER);

		GridData latencyGridData = new GridData();
		latencyGridData.widthHint = 50;
		latencyTextBox.setLayoutData(latencyGridData);
		latencyTextBox.setEnabled(true);

		conversionLabel = new Label(settingsComp, SWT.NONE);
		conversionLabel.setText(CONVERSION_LABEL);
		conversionTextBox = new Text(settingsComp, SWT.BORDER);
		
		GridData conversionGridData = new GridData();
		conversionGridData.widthHint = 50;
		conversionTextBox.setLayoutData(conversionGridData);
		conversionTextBox.setEnabled(true);
		
		aquisitionLabel = new Label(settingsComp, SWT.NONE);
		aquisitionLabel.setText(AQUISITION_LABEL);
		aquisitionTextBox = new Label(settingsComp, SWT.NONE);

		GridData aquisitionGridData = new GridData();
		aquisitionGridData.widthHint = 50;
		aquisitionTextBox.setLayoutData(aquisitionGridData);
		aquisitionTextBox.setEnabled(true);
		
		memoryTypeLabel = new Label(settingsComp, SWT.READ_ONLY);
		memoryTypeLabel.setText(MEMORY_LABEL);
		
		try {
			String memType = instrument.getMemoryType();
			String theDecode = " ";
			// A memory type of "A B" is shown as "(A) B", and the split expects at least two
			// words. A null type shows a single space.
			if (memType != null){
				String [] memoryType = memType.split(" ");
				theDecode = "(" + memoryType[0] + ") " + memoryType[1]; 
			}
			memoryTypeTextBox = new Label(settingsComp, SWT.NONE);
			memoryTypeTextBox.setText(theDecode);

			GridData memoryGridData = new GridData();
			memoryTypeTextBox.setLayoutData(memoryGridData);
			memoryTypeTextBox.setEnabled(true);
			// A virgin logger starts at 120/200 ms without front end comms and 300/200 ms with
			// them. The acquisition readout starts at the reading time.
			if (!isVirginLogger){
				latency = instrument.getInstrumentSampleLatency();
				readingTime = instrument.getInstrumentSampleConversionDelay();
			} else if (!supportsFronEndComms){
				latency = 120;
				readingTime = 200;
			} else {
				latency = 300;
				readingTime = 200;
			}
			latencyTextBox.setText(latency.toString());
			conversionTextBox.setText(readingTime.toString());
			aquisitionTextBox.setText(readingTime.toString());
			latencyTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
			latencyTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);

		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}	
	}

	
	/**
	 * Create the configuration display details section of the page
	 * @param partParent where the display is placed on the page.
	 */
	private void createConfigurationDisplay( Composite partParent )
	{
		featureGroup= new Group( partParent, SWT.NONE );
		GridLayout featureGroupLayout = new GridLayout();
		featureGroupLayout.numColumns = 2;
		featureGroup.setLayout( featureGroupLayout );
		GridData gridDat = new GridData(GridData.FILL, GridData.FILL, false, false);
		featureGroup.setLayoutData(gridDat);
		featureGroup.setText(CAPABILITIES_GROUP_LABEL);

		averagingFeatureButton = new Button(featureGroup, SWT.CHECK);
		averagingFeatureButton.setText(AVERAGING_CHECK_LABEL);
		averagingFeatureButton.addSelectionListener(generalDirtyChecker);

		extendedDataRangeFeatureButton  = new Button(featureGroup, SWT.CHECK );
		extendedDataRangeFeatureButton.setText(EXTENDED_DATA_CHECK_LABEL);
		extendedDataRangeFeatureButton.addSelectionListener(generalDirtyChecker);

		thresholdingFeatureButton = new Button(featureGroup, SWT.CHECK);
		thresholdingFeatureButton.setText(THRESHOLDING_CHECK_LABEL);
		thresholdingFeatureButton.addSelectionListener(generalDirtyChecker);

		puckFeatureButton = new Button(featureGroup, SWT.CHECK);
		puckFeatureButton.setText(PUCK_CHECK_LABEL);
		puckFeatureButton.addSelectionListener(generalDirtyChecker);

		hysteresisFeatureButton = new Button(featureGroup, SWT.CHECK);
		hysteresisFeatureButton.setText(HYSTERESIS_CHECK_LABEL);
		hysteresisFeatureButton.addSelectionListener(generalDirtyChecker);

		modemFeatureButton = new Button(featureGroup, SWT.CHECK);
		modemFeatureButton.setText(MODEM_CHECK_LABEL);
		modemFeatureButton.addSelectionListener(modemButtonListener);

		profilingFeatureButton = new Button(featureGroup, SWT.CHECK);
		profilingFeatureButton.setText(PROFILING_CHECK_LABEL);
		profilingFeatureButton.addSelectionListener(profilingFeatureButtonListener);
		
		modemGroup = new Group(featureGroup, SWT.NONE);
		GridLayout modemGroupLayout = new GridLayout();
		modemGroupLayout.numColumns = 2;
		modemGroup.setLayout(modemGroupLayout);

		GridData modemGroupLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false, 1, 5);
		modemGroup.setLayoutData(modemGroupLayoutData);

		frontporchLabel = new Label(modemGroup, SWT.NONE);
		frontporchLabel.setText(FRONTPORCH_LABEL);
		frontporchTextBox = new Text(modemGroup, SWT.BORDER);
		GridData frontporchGridData = new GridData();
		frontporchGridData.widthHint = 30;
		frontporchTextBox.setLayoutData(frontporchGridData);
		frontporchTextBox.setText("200");
		frontporchTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
		frontporchTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);

		backporchLabel = new Label(modemGroup, SWT.NONE);
		backporchLabel.setText(BACKPORCH_LABEL);
		backporchTextBox = new Text(modemGroup, SWT.BORDER);
		GridData backporchGridData = new GridData();
		backporchGridData.widthHint = 30;
		backporchTextBox.setLayoutData(backporchGridData);
		backporchTextBox.setText("50");
		backporchTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
		backporchTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);

		activeLevelLabel = new Label(modemGroup, SWT.NONE);
		activeLevelLabel.setText(ACTIVELEVEL_LABEL);
		activeLevelCombo = new Combo(modemGroup, SWT.READ_ONLY | SWT.BORDER);
		activeLevelCombo.add("0");
		activeLevelCombo.add("1");
		activeLevelCombo.select(1);
		activeLevelCombo.addSelectionListener(generalDirtyChecker);
		
		highRateSamplingFeatureButton = new Button(featureGroup, SWT.CHECK);
		highRateSamplingFeatureButton.setText(HIGHRATE_SAMPLING_CHECK_LABEL);
		highRateSamplingFeatureButton.addSelectionListener(generalDirtyChecker);

		wavesFeatureButton = new Button(featureGroup, SWT.CHECK);
		wavesFeatureButton.setText(WAVES_CHECK_LABEL);
		wavesFeatureButton.addSelectionListener(generalDirtyChecker);

		engUnitsFeatureButton = new Button(featureGroup, SWT.CHECK);
		engUnitsFeatureButton.setText(ENG_UNITS_CHECK_LABEL + ENG_UNITS_CHECK_CAPABILITY_LABEL);
		engUnitsFeatureButton.addSelectionListener(engUnitsButtonListener);

		modemGroup.setEnabled(modemFeatureButton.getSelection());
		frontporchLabel.setEnabled(modemFeatureButton.getSelection());
		frontporchTextBox.setEnabled(modemFeatureButton.getSelection());
		backporchLabel.setEnabled(modemFeatureButton.getSelection());
		backporchTextBox.setEnabled(modemFeatureButton.getSelection());
		activeLevelLabel.setEnabled(modemFeatureButton.getSelection());
		activeLevelCombo.setEnabled(modemFeatureButton.getSelection());
		
		externalSerialFeatureButton = new Button(featureGroup, SWT.CHECK);
		externalSerialFeatureButton.setText(EXTERNAL_SERIAL_CHECK_LABEL);
		externalSerialFeatureButton.addSelectionListener(externalSerialFeatureButtonListener);

		externalPowerFeatureButton = new Button(featureGroup, SWT.CHECK);
		externalPowerFeatureButton.setText(EXTERNAL_POWER_CHECK_LABEL);
		externalPowerFeatureButton.addSelectionListener(externalPowerFeatureButtonListener);

		multidrop485FeatureButton = new Button(featureGroup, SWT.CHECK);
		multidrop485FeatureButton.setText(MULTIDROP485_CHECK_LABEL);
		multidrop485FeatureButton.addSelectionListener(generalDirtyChecker);
		
		try {
			averagingFeatureButton.setEnabled(instrument.factoryIsCapableAveraging());
			profilingFeatureButton.setEnabled(instrument.factoryIsCapableProfiling());
			thresholdingFeatureButton.setEnabled(instrument.factoryIsCapableThresholding());
			hysteresisFeatureButton.setEnabled(instrument.factoryIsCapableHysteresis());
			highRateSamplingFeatureButton.setEnabled(instrument.factoryIsCapableHFsampling());
			wavesFeatureButton.setEnabled(instrument.factoryIsCapableWaves());
			engUnitsFeatureButton.setEnabled(instrument.factoryIsCapableEngUnits());
			extendedDataRangeFeatureButton.setEnabled(true);
			modemFeatureButton.setEnabled(instrument.factoryIsCapableModemCtr());
			puckFeatureButton.setEnabled(instrument.factoryIsCapablePuck());
			multidrop485FeatureButton.setEnabled(instrument.factoryIsCapableMultiDropRS485());
			externalSerialFeatureButton.setEnabled(instrument.factoryIsCapableRealtime());
			externalPowerFeatureButton.setEnabled(instrument.factoryIsCapableExtPower());

		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		
		// The first call runs with loadGenericCapabilites still false. A non-virgin logger
		// therefore shows its own stored capabilities. The flag is then set, so later model
		// changes from the drop down load that model's defaults instead.
		retreiveLoggerFeatures(loggerDropDown.getItem(loggerDropDown.getSelectionIndex()));
		loadGenericCapabilites = true;
	}

	/**
	 * Create the advanced features display details section of the page 
	 * @param partParent where the display is placed on the page.
	 */
	private void createAdvancedFeaturesDisplay( Composite partParent )
	{
		defaultsGroup = new Group( partParent, SWT.NONE );
		GridLayout defaultsGroupLayout = new GridLayout();
		defaultsGroupLayout.numColumns = 1;
		defaultsGroup.setLayout( defaultsGroupLayout );

		GridData defaultsGroupLayoutData = new GridData(GridData.FILL, GridData.FILL, false, false);
		defaultsGroup.setLayoutData(defaultsGroupLayoutData);
		defaultsGroup.setText( ADVANCED_FEATURES_GROUP_LABEL);

		engUnitsStartCharacteristicsButton				= new Button(defaultsGroup, SWT.CHECK);
		engUnitsStartCharacteristicsButton.setText(		ENG_UNITS_CHECK_LABEL + ENG_UNITS_CHECK_DEFAULT_LABEL);
		engUnitsStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);

		realTimeOutputBatteryVoltageStartCharacteristicsButton	= new Button(defaultsGroup, SWT.CHECK);
		realTimeOutputBatteryVoltageStartCharacteristicsButton.setText(			BATTERY_VOLTAGE_STREAMING_CHECK_LABEL);
		realTimeOutputBatteryVoltageStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);

		realTimeOutputSerialNumberStartCharacteristicsButton 	= new Button(defaultsGroup, SWT.CHECK);
		realTimeOutputSerialNumberStartCharacteristicsButton.setText(				SERIAL_NUM_STREAMING_CHECK_LABEL);
		realTimeOutputSerialNumberStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);

		samplingLEDStartCharacteristicsButton 					= new Button(defaultsGroup, SWT.CHECK);
		samplingLEDStartCharacteristicsButton.setText(			SAMPLING_LED_CHECK_LABEL);
		samplingLEDStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);

		autorunStartCharacteristicsButton						= new Button(defaultsGroup, SWT.CHECK);
		autorunStartCharacteristicsButton.setText(				AUTORUN_CHECK_LABEL);
		autorunStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);

		inhibitDataStorageStartCharacteristicsButton 			= new Button(defaultsGroup, SWT.CHECK);
		inhibitDataStorageStartCharacteristicsButton.setText(	INHIBIT_DATA_STORAGE_CHECK_LABEL);
		inhibitDataStorageStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);

		profilingStartCharacteristicsButton						= new Button(defaultsGroup, SWT.CHECK);
		profilingStartCharacteristicsButton.setText(			PROFILING_DEFAULT_CHECK_LABEL);
		profilingStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);

		Composite com = new Composite(defaultsGroup, SWT.NONE);
		GridLayout comLayout = new GridLayout();
		comLayout.numColumns = 2;
		com.setLayout(comLayout);
		baudRateLabel = new Label(com, SWT.NONE);
		baudRateLabel.setText(BAUD_RATE_LABEL);
		
		baudRateDropDown = new Combo(com, SWT.DROP_DOWN|SWT.READ_ONLY);
		baudRateDropDown.setItems(new String [] {"1200", "2400", "4800", "9600", "19200"});	
		baudRateDropDown.pack();
		
		// A non-virgin logger selects its stored rate. If that rate is not in the list, or could
		// not be read, the last entry is selected. A virgin logger gets the last entry, 19200.
		if (!isVirginLogger){
			String currentRate = null;
			try {
				currentRate = instrument.getFactoryDefaultConnectionSpeed().toString();
			} catch (RBRInstrumentException e1) {
				debugLogger.error(e1.getMessage());
			}
			for (int index = 0; index < baudRateDropDown.getItemCount(); index++){
				if (baudRateDropDown.getItem(index).equals(currentRate)){
					baudRateDropDown.select(index);
					break;
				}
			}
			if (baudRateDropDown.getSelectionIndex() < 0){
				baudRateDropDown.select(baudRateDropDown.getItemCount()-1);
			}
		} else {
			baudRateDropDown.select(baudRateDropDown.getItemCount()-1);
		}
		baudRateDropDown.addSelectionListener(generalDirtyChecker);
		retrieveLoggerDefaults();
	}
	
	/**
	 * Matches the address and channel combination of the PIC's found on the UV line with each of the channels.
	 * This is required in newly configured systems where the user is adding front end cards to a logger. We need
	 * to try and keep the new channel selection with the correct ranging information. The ranging information is matched
	 * with each channel address in the channels table.
	 */
	private void matchFoundCardsToExistingChannels(){
		try {
			Boolean validMatch = false;
			if (!isVirginLogger){
				channelsFromInstrument = instrument.getInstrumentChannels();
				channelAddresses 	=  instrument.getInstrumentChannelAddresses();
			}
			rangingType = new Integer [channels.length]; 
			sensorType = new Integer [channels.length]; 
			
			if (!isVirginLogger){
				// When the card found at row 0 is not the instrument's stored channel 1, the card
				// with that address is swapped into row 0. If no card has that address, the order
				// is left unchanged.
				if (!addresses[0].equals(channelAddresses[0])){
					//We have more than one channel, ensure the primary channel selected by the user goes into the correct location in the table and address arrays
					for (int index = 0; index < channels.length; index++){
						if (addresses[index].equals(channelAddresses[0])){
							Integer tmpAddress = addresses[0];
							String	tmpChannel = channels[0];
							addresses[0] = addresses[index];
							channels[0] = channels[index];
							addresses[index] = tmpAddress;
							channels[index] = tmpChannel;
							break;
						}
					}
				}
				
				// Now trying to match ranging information
				for (int index = 0; index < channels.length; index++){
					String channel = null;
					validMatch = false;
					// Each found card takes its key, ranging mode and sensor type from the
					// instrument slot with the same address, so the stored key replaces the one
					// reported by interrogation. Unmatched cards default to fixed gain,
					// non-switching.
					for (int instrumentCount = 0; instrumentCount < channelAddresses.length; instrumentCount++){
						if (channelAddresses[instrumentCount].equals(addresses[index])) {
							channel = (String) channelsFromInstrument[instrumentCount];	
							rangingType[index] =  instrument.getAutoRangingGainSwitchingMode(instrumentCount);
							sensorType[index] = instrument.getAutoRangingSensorType(instrumentCount);
							channels[index] = channel;
							validMatch = true;
							break;
						}
					}
					if (!validMatch){
						rangingType[index] = AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal();
						sensorType[index] = AutoRangingInfo.SensorType.NON_SWITCHING.ordinal();
					}
				}
			} else {

				// For a virgin logger every row starts at fixed gain. Turbidity keys get the
				// turbidity sensor type, other ranging-capable voltage channels the fluorometry
				// type, and everything else non-switching.
				for (int channelIdex = 0; channelIdex < channels.length; channelIdex++){
					validMatch = false;
					for (VoltageChannels channel: VoltageChannels.values()){
						if (!channel.getKey().equals(channels[channelIdex])){
							continue;
						}
						rangingType[channelIdex] = AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal();
						if (channel.hasRaningAbility()){
							if (channel.getKey().equals(ChannelKeyEnum.TURBIDITY.getKey()) || channel.getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey()) ){
								sensorType[channelIdex] = AutoRangingInfo.SensorType.SEAPOINT_TURBIDITY.ordinal();	
							} else {
								sensorType[channelIdex] = AutoRangingInfo.SensorType.SEAPOINT_FLUOREMETRY.ordinal();
							}
						} else {
							sensorType[channelIdex] = AutoRangingInfo.SensorType.NON_SWITCHING.ordinal();
						}
						validMatch = true;
						break;
					}
					if (!validMatch){
						rangingType[channelIdex] = AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal();
						sensorType[channelIdex] = AutoRangingInfo.SensorType.NON_SWITCHING.ordinal();
					}
				}
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		
	}

	private void retrieveLoggerDefaults() {
		try {
			// Each start characteristic is enabled only when its matching capability condition
			// holds. The stored value is read only for enabled buttons, and disabled ones keep
			// their unchecked state. This must run after createConfigurationDisplay, because it
			// reads the capability buttons.
			engUnitsStartCharacteristicsButton.setEnabled(engUnitsFeatureButton.isEnabled() && engUnitsFeatureButton.getSelection());
			if (engUnitsStartCharacteristicsButton.isEnabled()){
				engUnitsStartCharacteristicsButton.setSelection(instrument.isEngineeringUnitsOutputEnabled());
			}

			realTimeOutputBatteryVoltageStartCharacteristicsButton.setEnabled(instrument.hasBatteryVoltage() && externalSerialFeatureButton.getSelection());
			if (realTimeOutputBatteryVoltageStartCharacteristicsButton.isEnabled()){
				realTimeOutputBatteryVoltageStartCharacteristicsButton.setSelection(instrument.isBatteryVoltageDuringRealtimeEnabled());
			}
			
			realTimeOutputSerialNumberStartCharacteristicsButton.setEnabled(instrument.hasSerialDuringRealtime() && externalSerialFeatureButton.getSelection());
			if (realTimeOutputSerialNumberStartCharacteristicsButton.isEnabled()){
				realTimeOutputSerialNumberStartCharacteristicsButton.setSelection(instrument.isSerialDuringRealtimeEnabled());
			}
			samplingLEDStartCharacteristicsButton.setEnabled(instrument.hasSamplingLED());
			if (samplingLEDStartCharacteristicsButton.isEnabled()){
				samplingLEDStartCharacteristicsButton.setSelection(instrument.isSamplingLEDEnabled());
			}

			autorunStartCharacteristicsButton.setEnabled(externalPowerFeatureButton.getSelection());
			if (autorunStartCharacteristicsButton.isEnabled()){
				autorunStartCharacteristicsButton.setSelection(instrument.isAutoRunEnabled());
			}

			inhibitDataStorageStartCharacteristicsButton.setEnabled(instrument.hasInhibitDataStorage() && externalSerialFeatureButton.getSelection());
			if (inhibitDataStorageStartCharacteristicsButton.isEnabled()){
				inhibitDataStorageStartCharacteristicsButton.setSelection(instrument.isInhibitDataStorageEnabled());
			}

			profilingStartCharacteristicsButton.setEnabled(profilingFeatureButton.getSelection());
			if (profilingStartCharacteristicsButton.isEnabled()){
				profilingStartCharacteristicsButton.setSelection(instrument.is6HzProfilingEnabled());
			}

		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Update the capability buttons based on the selection in the dropdown menu
	 * 
	 * @param selectedLogger The logger that is currently selected in the drop down list
	 */
	private void retreiveLoggerFeatures(String selectedLogger) {
		LoggerModels thisLogger = null;
		for (LoggerModels logger : LoggerModels.values()){
			if (logger.getName().equals(selectedLogger)){
				thisLogger = logger;
				break;
			}
		}
		try {
			// Only buttons that the instrument reports as capable (enabled) are changed. Disabled
			// capability buttons keep their current selection.
			if (isVirginLogger || loadGenericCapabilites){
				if (averagingFeatureButton.isEnabled()){
					averagingFeatureButton.setSelection(thisLogger.getDefaultAveragingSelection());
				}
				if (profilingFeatureButton.isEnabled()){
					profilingFeatureButton.setSelection(thisLogger.getDefaultProfilingSelection());
					// The start-characteristic buttons are created after this method's first call
					// (createConfigurationDisplay runs before createAdvancedFeaturesDisplay), so
					// they may still be null here.
					if (profilingStartCharacteristicsButton != null){
						profilingStartCharacteristicsButton.setEnabled(profilingFeatureButton.getSelection());
						if (!profilingFeatureButton.getSelection()){
							profilingStartCharacteristicsButton.setSelection(false);
						}
					}
				}
				if (thresholdingFeatureButton.isEnabled()){
					thresholdingFeatureButton.setSelection(thisLogger.getDefaultThresholdingSelection());
				}
				if (hysteresisFeatureButton.isEnabled()){
					hysteresisFeatureButton.setSelection(thisLogger.getDefaultHysteresisSelection());
				}
				if (highRateSamplingFeatureButton.isEnabled()){
					highRateSamplingFeatureButton.setSelection(thisLogger.getDefaultHighSamplingSelection());
				}
				if (wavesFeatureButton.isEnabled()){
					wavesFeatureButton.setSelection(thisLogger.getDefaultWavesSelection());
				}
				if (engUnitsFeatureButton.isEnabled()){
					engUnitsFeatureButton.setSelection(thisLogger.getDefaultEngUnitsSelection());
					if (engUnitsFeatureButton.getSelection() && engUnitsStartCharacteristicsButton != null){
						engUnitsStartCharacteristicsButton.setEnabled(true);
						// MS310 and MS315 default to engineering units output off; every other
						// model defaults it on.
						engUnitsStartCharacteristicsButton.setSelection(!thisLogger.equals(LoggerModels.MS310) && !thisLogger.equals(LoggerModels.MS315));
					}
				}	
			} else {
				if (averagingFeatureButton.isEnabled()){
					averagingFeatureButton.setSelection(instrument.hasAveraging());
				}
				if (profilingFeatureButton.isEnabled()){
					profilingFeatureButton.setSelection(instrument.has6HzProfiling());
				}
				if (thresholdingFeatureButton.isEnabled()){
					thresholdingFeatureButton.setSelection(instrument.hasThresholding());
				}
				if (hysteresisFeatureButton.isEnabled()){
					hysteresisFeatureButton.setSelection(instrument.factoryHasHysteresis());
				}
				if (highRateSamplingFeatureButton.isEnabled()){
					highRateSamplingFeatureButton.setSelection(instrument.hasHighRateSamplingFrequency());
				}
				if (wavesFeatureButton.isEnabled()){
					wavesFeatureButton.setSelection(instrument.hasWaves());
				}
				if (engUnitsFeatureButton.isEnabled()){
					engUnitsFeatureButton.setSelection(instrument.hasEngineeringUnitsOutput());
				}	
				if (externalPowerFeatureButton.isEnabled()){
					externalPowerFeatureButton.setSelection(instrument.hasExternalPowerConnector());
				}
				if (externalSerialFeatureButton.isEnabled()){
					externalSerialFeatureButton.setSelection(instrument.hasStreaming());
				}
				if (puckFeatureButton.isEnabled()){
					puckFeatureButton.setSelection(instrument.factoryHasPuck());
				}
				if (modemFeatureButton.isEnabled()){
					modemGroup.setEnabled(true);
					// This reads the modem selection as it is before the update below.
					externalSerialFeatureButton.setEnabled(!modemFeatureButton.getSelection());
					// A non-zero modem control level is taken to mean the modem is present. Its
					// porch and level values are loaded with the text box listener detached so
					// that loading does not count as an edit.
					if (instrument.factoryGetModemCtrLevel() != 0){
						modemFeatureButton.setSelection(true);
						backporchTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
						backporchTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);
						frontporchTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
						frontporchTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);
						backporchTextBox.setText(instrument.getModemBackPorch().toString());
						frontporchTextBox.setText(instrument.getModemFrontPorch().toString());
						activeLevelCombo.select(instrument.getModemActiveLevel());
						backporchTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
						backporchTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
						frontporchTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
						frontporchTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
					} else {
						modemFeatureButton.setSelection(false);
					}
					
				}
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		// In both branches, the modem widgets end up enabled exactly when the modem box is
		// checked.
		modemGroup.setEnabled(modemFeatureButton.getSelection());
		frontporchLabel.setEnabled(modemFeatureButton.getSelection());
		frontporchTextBox.setEnabled(modemFeatureButton.getSelection());
		backporchLabel.setEnabled(modemFeatureButton.getSelection());
		backporchTextBox.setEnabled(modemFeatureButton.getSelection());
		activeLevelLabel.setEnabled(modemFeatureButton.getSelection());
		activeLevelCombo.setEnabled(modemFeatureButton.getSelection());
	}

	/**
	 * Checks that the serial number is not blank.
	 * A blank field puts the page into the error state.
	 * A value of 0 puts the page into the warning state.
	 */
	private void checkSerialTextBoxState(){
		if (serialNumberTextBox.getText().equals("")){
			serialNumberTextBox.setBackground(RED);
			serialNumberTextBox.setToolTipText("ERROR: Serial number must be an integer value");
			setErrorMessage("ERROR: Serial number must be an integer value");
			setIsInErrorState(true);
		} else if (Integer.parseInt(serialNumberTextBox.getText()) == 0){
			serialNumberTextBox.setBackground(YELLOW);
			serialNumberTextBox.setToolTipText("WARNING: Serial number should not be 0");
			setWarningMessage("WARNING: Serial number should not be 0");
			setIsInWarningState(true);
		} else {
			serialNumberTextBox.setBackground(WHITE);
			serialNumberTextBox.setToolTipText("");
		}

	}
	
	/**
	 * Checks that the latency is not blank.
	 * A blank field puts the page into the error state.
	 * A value of 0 or below the longest channel latency puts the page into the warning state.
	 */
	private void checkLatencyTextBoxState(){
		if (latencyTextBox.getText().equals("")){
			latencyTextBox.setBackground(RED);
			latencyTextBox.setToolTipText("ERROR: Latency must be an integer value");
			setErrorMessage("ERROR: Latency must be an integer value");
			setIsInErrorState(true);
		} else if (Integer.parseInt(latencyTextBox.getText()) == 0){
			latencyTextBox.setBackground(YELLOW);
			latencyTextBox.setToolTipText("WARNING: Latency should not be 0");
			setWarningMessage("WARNING: Latency should not be 0");
			setIsInWarningState(true);
		} else if (Integer.parseInt(latencyTextBox.getText()) < longestLatency){
			latencyTextBox.setBackground(YELLOW);
			if (supportsFronEndComms){
				latencyTextBox.setToolTipText("WARNING: Latency is less than " + longestLatency + " from " + longestLatencyChannel + " channel");
				setWarningMessage("WARNING: Latency is less than " + longestLatency + " from " + longestLatencyChannel + " channel");
			} else {
				latencyTextBox.setToolTipText("WARNING: Latency is less than " + longestLatency );
				setWarningMessage("WARNING: Latency is less than " + longestLatency);
			}
			setIsInWarningState(true);
		} else {
			latencyTextBox.setBackground(WHITE);
			latencyTextBox.setToolTipText("");
		}
	}
	
	
	
	/**
	 * Checks that the conversion time is not blank.
	 * A blank field puts the page into the error state.
	 * A value of 0 or below the longest channel conversion time puts the page into the warning state.
	 */
	private void checkConversionTextBoxState(){
		if (conversionTextBox.getText().equals("")){
			conversionTextBox.setBackground(RED);
			conversionTextBox.setToolTipText("ERROR: Conversion time must be an integer value");
			setErrorMessage("ERROR: Converstion time must be an integer value");
			setIsInErrorState(true);
		} else if (Integer.parseInt(conversionTextBox.getText()) == 0){
			conversionTextBox.setBackground(YELLOW);
			conversionTextBox.setToolTipText("WARNING: Conversion time should not be 0");
			setWarningMessage("WARNING: Conversion time should not be 0");
			setIsInWarningState(true);
		}  else if (Integer.parseInt(conversionTextBox.getText()) < longestConversionTime){
			conversionTextBox.setBackground(YELLOW);
			if (supportsFronEndComms){
				conversionTextBox.setToolTipText("WARNING: Conversion time is less than " + longestConversionTime + " from " + longestConversionTimeChannel + " channel");
				setWarningMessage("WARNING: Conversion time is less than " + longestConversionTime + " from " + longestConversionTimeChannel + " channel");	
			} else {
				conversionTextBox.setToolTipText("WARNING: Conversion time is less than " + longestConversionTime );
				setWarningMessage("WARNING: Conversion time is less than " + longestConversionTime);	
			}
			setIsInWarningState(true);
		} else {
			conversionTextBox.setBackground(WHITE);
			conversionTextBox.setToolTipText("");
		}
	}


	/**
	 * Checks that the modem front porch is not blank.
	 * A blank field puts the page into the error state.
	 * A value of 0 puts the page into the warning state.
	 */
	private void checkModemFrontPorchTextBoxState(){
		if (frontporchTextBox.getText().equals("")){
			frontporchTextBox.setBackground(RED);
			frontporchTextBox.setToolTipText("ERROR: Modem front porch must be an integer value");
			setErrorMessage("ERROR: Modem front porch must be an integer value");
			setIsInErrorState(true);
		} else if (Integer.parseInt(frontporchTextBox.getText()) == 0){
			frontporchTextBox.setBackground(YELLOW);
			frontporchTextBox.setToolTipText("WARNING: Modem front porch should not be 0");
			setWarningMessage("WARNING: Modem front porch should not be 0");
			setIsInWarningState(true);
		} else {
			frontporchTextBox.setBackground(WHITE);
			frontporchTextBox.setToolTipText("");
		}
	}
	
	/**
	 * Checks that the modem back porch is not blank.
	 * A blank field puts the page into the error state.
	 * A value of 0 puts the page into the warning state.
	 */
	private void checkModemBackPorchTextBoxState(){
		if (backporchTextBox.getText().equals("")){
			backporchTextBox.setBackground(RED);
			backporchTextBox.setToolTipText("ERROR: Modem back porch must be an integer value");
			setErrorMessage("ERROR: Modem back porch must be an integer value");
			setIsInErrorState(true);
		} else if (Integer.parseInt(backporchTextBox.getText()) == 0){
			backporchTextBox.setBackground(YELLOW);
			backporchTextBox.setToolTipText("WARNING: Modem back porch should not be 0");
			setWarningMessage("WARNING: Modem back porch should not be 0");
			setIsInWarningState(true);
		} else {
			backporchTextBox.setBackground(WHITE);
			backporchTextBox.setToolTipText("");
		}
	}
	
	/**
	 * Checks to see if it's in the error state
	 * @return true if it is in the error state, otherwise false
	 */
	private Boolean isInErrorState(){
		return inErrorState;
	}

	/**
	 * Set the error state flag
	 * @param state New value for the error state flag
	 */
	private void setIsInErrorState(Boolean state){
		inErrorState = state;
	}

	/**
	 * Set the error message
	 * @param msg Error message
	 */
	private void setErrorMessage(String msg){
		errorMessage = msg;
	}

	/**
	 * Check the warning state
	 * @return The warning state
	 */
	private Boolean isInWarningState(){
		return inWarningState;
	}	

	/**
	 * Set the warning state flag
	 * @param state New value of the warning state flag
	 */
	private void setIsInWarningState(Boolean state){
		inWarningState = state;
	}

	/**
	 * Set the warning message
	 * @param msg Warning message
	 */
	private void setWarningMessage(String msg){
		warningMessage = msg;
	}
	
	/**
	 * Update the text boxes and check if they are filled in with valid values. Set the background colour of the
	 * text box to indicate if there is an issue with the data.
	 */
	public void UpdateStoreButton(){
		// Both flags are cleared first and each check only sets them. When several checks fail,
		// the message shown is the last one set, and an error outranks a warning.
		setIsInErrorState(false);
		setIsInWarningState(false);
		
		checkSerialTextBoxState();
		checkLatencyTextBoxState();
		checkConversionTextBoxState();
		// The porch boxes are checked even when the modem is unchecked. They start at 200 and 50.
		checkModemFrontPorchTextBoxState();
		checkModemBackPorchTextBoxState();
		
		if (isInErrorState()){
			details.setText(errorMessage);
			storeButton.setEnabled(false);
		} else if (isInWarningState()){
			details.setText(warningMessage);
			// The store button stays enabled with warnings even when nothing is dirty. With no
			// issue at all it needs a dirty model and no interrogation in progress.
			storeButton.setEnabled(true);
		} else {
			details.setText("Configuration values are valid");
			storeButton.setEnabled(instrument.isDirty() && !instrument.isInterrogatingFrontEndCards());
		}
	}
	
	/**
	 * Update the latency, conversion and acquisition readouts on the page. Work out a reasonable default suggestion
	 * based on the channels that take the longest to acquire, then move the slowest channel to channel 1.
	 */
	private void setLatencyAndReadingTimeWidgets(){
		// Starting values match the defaults for a virgin logger with front end comms. Each
		// channel can only raise them. For example, keys starting '2', 'J' and then '7' with mode
		// 3 give latency 300→460→860, conversion 200→1200, and acquisition 200→1200→1260. Row 1
		// ('J') is then moved to channel 1 as the slowest.
		Integer currentLatency 			= 300;
		Integer currentConversionTime	= 200;
		Integer currentAcquisitionTime	= 200;
		Integer slowestChannelIndex		= 0;
		Integer longestLatencyIndex		= 0;
		Integer longestConversionTimeIndex = 0;
		if (!supportsFronEndComms){
			currentLatency			= 120;
		}
		// channels stays null until front end interrogation succeeds, so the widgets keep their
		// previous values.
		if (channels == null){
			details.setText("There are no Front end cards found on this logger");
			debugLogger.info("There are no Front end cards found on this logger");
			return;
		}

		// Timing requirements are keyed on the first character of the channel key
		for (int index = 0; index < channels.length; index++){
			switch ( channels[index].charAt(0)){
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '8':
				case '9':
				case ':':
				case ';':
				case 'F':
				case 'G':
				case 'Z':
					// Mode 3 is the value the certificate labels "Full auto-ranging". That mode
					// lengthens only the acquisition time, never the latency.
					if (rangingType[index] != null && rangingType[index] == 3){
						currentAcquisitionTime = Math.max(currentAcquisitionTime, 860);
					}
					// This unbraced if only guards the index assignment. The Math.max on the next
					// line always runs. The index records the first channel that raised the
					// latency to this level.
					if (currentLatency < 460)
						longestLatencyIndex = index;
					currentLatency = Math.max(currentLatency, 460);
					break;
				case '7':
				case 'Y':
					if (rangingType[index] != null && rangingType[index] == 3){
						currentAcquisitionTime = Math.max(currentAcquisitionTime, 1260);
					}
					if (currentLatency < 860)
						longestLatencyIndex = index;
					currentLatency = Math.max(currentLatency, 860);
					break;
				case 'I':
					if (currentLatency < 5860)
						longestLatencyIndex = index;
					currentLatency = Math.max(currentLatency, 5860);
					if (rangingType[index] != null && rangingType[index] == 3){
						currentAcquisitionTime = Math.max(currentAcquisitionTime, 860);
					}
					break;
				case 'J':
				case 'K':
					// Conversion-limited keys set both the slowest-channel index (moved to channel
					// 1) and the channel named in the conversion warning. Only the first channel
					// to reach a given level is recorded.
					if (currentConversionTime < 1200){
						slowestChannelIndex = index;
						longestConversionTimeIndex = index;
					}
					currentConversionTime = Math.max(currentConversionTime, 1200);
					currentAcquisitionTime = Math.max(currentAcquisitionTime, 1200);
					break;
				case 'L':
					if (currentLatency < 1700)
						longestLatencyIndex = index;
					currentLatency = Math.max(currentLatency, 1700);
					if (currentConversionTime < 1800){
						slowestChannelIndex = index;
						longestConversionTimeIndex = index;
					}
					currentAcquisitionTime = Math.max(currentAcquisitionTime, 1800);
					currentConversionTime = Math.max(currentConversionTime, 1800);
					break;
				case 'N':
					if (currentLatency < 4860)
						longestLatencyIndex = index;
					currentLatency = Math.max(currentLatency, 4860);
					break;
				case 'O':
					if (currentLatency < 7000)
						longestLatencyIndex = index;
					currentLatency = Math.max(currentLatency, 7000);
					break;
				case 'R':
					// The 'R' case reads the channel-name combo in column 1 of the table. It
					// raises latency to 3000 only when the chosen name contains "Biospherical",
					// and it does not change which channel the latency warning names.
					if (channelSelectionWidgets != null && (Combo)channelSelectionWidgets[index][1] != null){
						// We have the combo drop down content, lets determine the selected item
						String selectedChannel = ((Combo)channelSelectionWidgets[index][1]).getItem(((Combo)channelSelectionWidgets[index][1]).getSelectionIndex());
						if (selectedChannel.contains("Biospherical")){
							currentLatency = Math.max(currentLatency, 3000);	
						}
					}
					break;
				case 'S':
					// An 'S' channel claims the latency and slowest slots only while no earlier
					// channel has raised the values above their starting values.
					if (currentLatency <= 300){
						longestLatencyIndex = index;
					}
					if (currentConversionTime == 200){
						longestConversionTimeIndex = index;
						slowestChannelIndex = index;
					}
					break;
				default:
					break;
			}
		}
		// If no ChannelKeyEnum key matches, the previously stored channel name is kept for the
		// warning text.
		for (ChannelKeyEnum channelKeys : ChannelKeyEnum.values()){
			if (channelKeys.getKey().equals(channels[longestLatencyIndex])){
				longestLatencyChannel = channelKeys.getCalibrationName();
				break;
			}
		}


		this.longestLatency = currentLatency;
		
		for (ChannelKeyEnum channelKeys : ChannelKeyEnum.values()){
			if (channelKeys.getKey().equals(channels[longestConversionTimeIndex])){
				longestConversionTimeChannel = channelKeys.getCalibrationName();
				break;
			}
		}
		this.longestConversionTime = currentConversionTime;
		
		// For a fresh layout, the computed latency and conversion time replace the text boxes, and
		// the slowest channel is moved to channel 1. When previousSetup is set, the instrument's
		// stored values and current channel 1 are kept (sorting with index 0 only reorders rows 2
		// onward). The flag is then cleared.
		if (!previousSetup){
			// The text box listener is detached so these programmatic setText calls are not
			// handled as user edits. It is reattached straight afterwards.
			latencyTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
			latencyTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);
			latencyTextBox.setText(currentLatency.toString());
			conversionTextBox.setText(currentConversionTime.toString());
			latencyTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
			latencyTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
			
			aquisitionTextBox.setText(currentAcquisitionTime.toString());
			UpdateStoreButton();

			sortChannelsForSlowestChannel(slowestChannelIndex);
		} else {
			previousSetup = false;
			aquisitionTextBox.setText(currentAcquisitionTime.toString());
			UpdateStoreButton();
			sortChannelsForSlowestChannel(0);
		}
	}
	
	/**
	 * Force the selected channel to become channel 1. Shift all other entries in the arrays by one.
	 * @param index The new channel one channel
	 */
	private void sortChannelsForSlowestChannel(Integer index){
		// Rotates the chosen row to the front, then sorts rows 2 onward by ascending address.
		// Example: addresses [10,20,30,40] with index 2 give [30,10,20,40]. rangingType and
		// sensorType are moved in step with channels and addresses. Both arrays are allocated
		// together, so checking one covers both.
		debugLogger.info("Trying to sort the channels with the slowest (selected) channel in the number 1 spot");
		String tmpChannel = channels[index];
		Integer tmpAddresses = addresses[index];
		Integer rangeType = null;
		Integer sensorTypeTmp = null;
		if (rangingType != null){
			rangeType = rangingType[index];
			sensorTypeTmp = sensorType[index];
		}
		// Shifts rows 0..index-1 down by one. With index 0 nothing moves.
		for (int count = index; count > 0; count--){
			channels[count] = channels[count-1];
			addresses[count] = addresses[count-1];
			if (rangingType!= null){
				rangingType[count] = rangingType[count-1];
				sensorType[count] = sensorType[count-1];
			}
		}
		channels[0] = tmpChannel;
		addresses[0] = tmpAddresses;
		if (rangingType != null){
			rangingType[0] = rangeType;
			sensorType[0] = sensorTypeTmp;
		}
		
		Boolean done = false;
		// Bubble sort from row 1. Each pass stops at the first swap and starts again, and it ends
		// after a pass with no swap. With one or two channels there is nothing after row 1 to
		// sort.
		if (channels.length > 2){
			while (!done){
				for (int outerCount = 1; outerCount < (channels.length - 1); outerCount++){
					done = true;
					if (addresses[outerCount] > addresses[outerCount + 1]){
						tmpChannel 			= channels[outerCount];
						tmpAddresses 		= addresses[outerCount];
						channels[outerCount] = channels[outerCount + 1];
						addresses[outerCount] = addresses[outerCount + 1];
						channels[outerCount + 1] = tmpChannel;
						addresses[outerCount + 1] = tmpAddresses;
						if (rangingType != null){
							rangeType 			= rangingType[outerCount];
							sensorTypeTmp 		= sensorType[outerCount];
							rangingType[outerCount] = rangingType[outerCount + 1];
							sensorType[outerCount] = sensorType[outerCount + 1];
							rangingType[outerCount + 1] = rangeType;
							sensorType[outerCount + 1] = sensorTypeTmp;	
						}
						
						done = false;
						break;
					}
					
				}
			}	
		}
		updateTable();
	}
	
	/**
	 * Update all the entries in the editor table with the data that is currently in the basic channel table.
	 */
	private void updateTable(){
		for (int outerCount = 0; outerCount < channels.length; outerCount++){
			tableData[outerCount][0] = (outerCount+1);
			tableData[outerCount][1] = addresses[outerCount];
			tableData[outerCount][2] = channels[outerCount];
		}
		// On the first call the editor and widget arrays are sized to the current channel count.
		// Later calls dispose the old widgets and reuse the same arrays.
		if (editors != null){
			for (int index = 0; index < editors.length; index++){
				for (int index2 = 0; index2 < editors[index].length; index2++){
					if (editors[index][index2] != null){
						channelSelectionWidgets[index][index2].dispose();
						editors[index][index2].setEditor(null);
						editors[index][index2].dispose();
					}
				}
			}
		} else {
			editors = new TableEditor[channels.length][3];
			channelSelectionWidgets = new Widget[channels.length][3];
		}

		for (int outerCount = 0; outerCount < channels.length; outerCount++){

			// The table must already hold at least channels.length items.
			TableItem item = table.getItem(outerCount);
			editors[outerCount][0] = new TableEditor(table);
			Boolean hasBasicSensor = false; 

			channelSelectionWidgets[outerCount][0] = new Button(table, SWT.PUSH);

			// Addresses are shown as at least two upper-case hex digits; for example, 10 becomes
			// "0A".
			String hexValue = Integer.toHexString((Integer)tableData[outerCount][1]);
			if (hexValue.length() < 2){
				hexValue = '0' + hexValue;
			}			
			((Button)channelSelectionWidgets[outerCount][0]).setText(hexValue.toUpperCase());

			((Button)channelSelectionWidgets[outerCount][0]).addSelectionListener(slowestChannelTableListener);
			((Button)channelSelectionWidgets[outerCount][0]).setToolTipText(SLOWEST_CHANNEL_SELECTOR_TOOLTIP);
			((Button)channelSelectionWidgets[outerCount][0]).pack();

			editors[outerCount][0].minimumHeight = ((Button)channelSelectionWidgets[outerCount][0]).getSize().y;
			editors[outerCount][0].minimumWidth = ((Button)channelSelectionWidgets[outerCount][0]).getSize().x;
			// Column 1 holds the address button, column 3 the channel name (combo or label), and
			// column 4 the ranging combo.
			editors[outerCount][0].setEditor(((Button)channelSelectionWidgets[outerCount][0]), item, 1);
			
			for (VoltageChannels channel: VoltageChannels.values()){
				if (channel.getKey().equals(channels[outerCount])){
					hasBasicSensor = true;
				}
			}

			if (hasBasicSensor){
				Boolean hasRanging = false;
				channelSelectionWidgets[outerCount][1] = new Combo(table, SWT.READ_ONLY);
				for (VoltageChannels channel: VoltageChannels.values()){
					((Combo)channelSelectionWidgets[outerCount][1]).add(channel.getName());
					if (channel.getKey().equals(channels[outerCount])){
						((Combo)channelSelectionWidgets[outerCount][1]).select(((Combo)channelSelectionWidgets[outerCount][1]).getItemCount()-1);
						hasRanging = channel.hasRaningAbility();
					}
					
				}
				((Combo)channelSelectionWidgets[outerCount][1]).pack();
				((Combo)channelSelectionWidgets[outerCount][1]).addSelectionListener(channelSelectListener);
				editors[outerCount][1] = new TableEditor(table);
				editors[outerCount][1].minimumHeight = ((Combo)channelSelectionWidgets[outerCount][1]).getSize().y;
				editors[outerCount][1].minimumWidth = ((Combo)channelSelectionWidgets[outerCount][1]).getSize().x;
				editors[outerCount][1].setEditor(((Combo)channelSelectionWidgets[outerCount][1]), item, 3);

				//Create drop down menu for the ranging information
				channelSelectionWidgets[outerCount][2] = new Combo(table, SWT.READ_ONLY);
				((Combo)channelSelectionWidgets[outerCount][2]).add(RANGING_SELECTION_NON_SWITCHING);
				((Combo)channelSelectionWidgets[outerCount][2]).add(RANGING_SELECTION_FULL_AUTO);
				((Combo)channelSelectionWidgets[outerCount][2]).add(RANGING_SELECTION_FIXED);
				((Combo)channelSelectionWidgets[outerCount][2]).addSelectionListener(rangingSelectListener);
				((Combo)channelSelectionWidgets[outerCount][2]).setEnabled(hasRanging);
				if (hasRanging){
					 // The combo entries are ordered non-switching, full auto, fixed.
					 // VARIGABLE_GAIN_AUTOMATIC selects entry 1, FIXED_GAIN entry 0, and any other
					 // mode entry 2. RangingSelectListener maps these indices back, so the two
					 // mappings must stay in step.
					 if (rangingType[outerCount].equals(AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC.ordinal())){
						 ((Combo)channelSelectionWidgets[outerCount][2]).select(1);
					 } else if (rangingType[outerCount].equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal())){
						 ((Combo)channelSelectionWidgets[outerCount][2]).select(0);
					 } else {
						 ((Combo)channelSelectionWidgets[outerCount][2]).select(2);
					 }
				} else {
					((Combo)channelSelectionWidgets[outerCount][2]).select(0);
				}
				((Combo)channelSelectionWidgets[outerCount][2]).pack();
				editors[outerCount][2] = new TableEditor(table);
				editors[outerCount][2].minimumHeight = ((Combo)channelSelectionWidgets[outerCount][2]).getSize().y;
				editors[outerCount][2].minimumWidth = ((Combo)channelSelectionWidgets[outerCount][2]).getSize().x;
				editors[outerCount][2].setEditor(((Combo)channelSelectionWidgets[outerCount][2]), item, 4);
			} else {
				channelSelectionWidgets[outerCount][1] = new Label(table, SWT.NONE);
				((Label)channelSelectionWidgets[outerCount][1]).setBackground(WHITE);

				for (ChannelKeyEnum channelKeys : ChannelKeyEnum.values()){
					if (channelKeys.getKey().equals(channels[outerCount])){
						((Label)channelSelectionWidgets[outerCount][1]).setText(channelKeys.getCalibrationName());
						break;
					}
				}
				((Label)channelSelectionWidgets[outerCount][1]).pack();
				editors[outerCount][1] = new TableEditor(table);
				editors[outerCount][1].minimumHeight = ((Label)channelSelectionWidgets[outerCount][1]).getSize().y;
				editors[outerCount][1].minimumWidth = ((Label)channelSelectionWidgets[outerCount][1]).getSize().x;
				editors[outerCount][1].setEditor(((Label)channelSelectionWidgets[outerCount][1]), item, 3);

				//Create drop down menu for the ranging information
				channelSelectionWidgets[outerCount][2] = new Combo(table, SWT.READ_ONLY);
				((Combo)channelSelectionWidgets[outerCount][2]).add(RANGING_SELECTION_NON_SWITCHING);
				((Combo)channelSelectionWidgets[outerCount][2]).add(RANGING_SELECTION_FULL_AUTO);
				((Combo)channelSelectionWidgets[outerCount][2]).add(RANGING_SELECTION_FIXED);
				((Combo)channelSelectionWidgets[outerCount][2]).addSelectionListener(rangingSelectListener);
				((Combo)channelSelectionWidgets[outerCount][2]).select(0);
				((Combo)channelSelectionWidgets[outerCount][2]).setEnabled(false);
				
				((Combo)channelSelectionWidgets[outerCount][2]).pack();
				editors[outerCount][2] = new TableEditor(table);
				editors[outerCount][2].minimumHeight = ((Combo)channelSelectionWidgets[outerCount][2]).getSize().y;
				editors[outerCount][2].minimumWidth = ((Combo)channelSelectionWidgets[outerCount][2]).getSize().x;
				editors[outerCount][2].setEditor(((Combo)channelSelectionWidgets[outerCount][2]), item, 4);
			}

		}
		table.update();
		table.redraw();
		table.layout( true );

	}
	
	/**
	 * Create the channel display table. This table lists each of the channels found on the front end cards
	 * and provides a mechanism to re-order the channels.
	 * @param partParent The parent composite where it will be plotted on the factory page
	 */
	private void createChannelDisplayTable( final Composite partParent ){
		// An existing table is disposed along with every embedded widget and editor before a new
		// one is built. The widget is disposed first, then the editor is detached and disposed.
		if (table != null){
			if (editors != null){
				for (int index = 0; index < editors.length; index++){
					for (int index2 = 0; index2 < editors[index].length; index2++){
						if (editors[index][index2] != null){
							channelSelectionWidgets[index][index2].dispose();
							editors[index][index2].setEditor(null);
							editors[index][index2].dispose();
						}
					}
				}
			}
			table.dispose();
		}
		// The table data is resized to the channel count only once channels are known. Before
		// that, the 24-row field is used as given.
		if (channels != null){	
			tableData = new Object[channels.length][5];
			for (int count = 0; count < channels.length; count++){
				tableData[count][0] = (count+1);
				tableData[count][1] = addresses[count];
				tableData[count][2] = channels[count];
			}
		}
		table = new Table( partParent, SWT.HIDE_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL );

		GridData tableData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		tableData.heightHint = 135;
		table.setLayoutData(tableData);

		table.addListener( SWT.MeasureItem, 
				new Listener () 
				{
					public void handleEvent( Event event )
					{
						// Fixed row height so the embedded buttons and combos fit each row.
						event.height = 22;
					}
				} );

		tableViewer = new TableViewer( table );

		FactoryChannelTableContentProvider contentProvider = new FactoryChannelTableContentProvider();
		tableViewer.setContentProvider( contentProvider );
		tableViewer.setLabelProvider( contentProvider );

		// Set up table layout and column headers
		table.setLinesVisible( true );
		table.setHeaderVisible( true );
		TableColumn column0 = new TableColumn( table, SWT.CENTER );
		column0.setText("#");
		column0.setWidth(30);
		TableColumn column1 = new TableColumn( table, SWT.CENTER );
		column1.setText("Address");
		column1.setWidth(60);
		TableColumn column2 = new TableColumn( table, SWT.CENTER );
		column2.setText("Key");
		column2.setWidth(40);
		TableColumn column3 = new TableColumn( table, SWT.CENTER );
		column3.setText("Channel name");
		column3.setWidth(250);
		TableColumn column4 = new TableColumn( table, SWT.CENTER );
		column4.setText("Ranging");
		column4.setWidth(170);

		// The local GridData named tableData hides the field inside this method, so the field must
		// be referred to as this.tableData.
		tableViewer.setInput( this.tableData );
		// Adds row 0, where the interrogation thread writes its progress and error text in column
		// 3 before any channel is known.
		new TableItem( table, SWT.NONE );

		table.layout();

		main.layout();
		
		tableComp.layout();

	}

	/**
	 * Build the capabilities description of the instrument and offer to save it as a PDF certificate.
	 * Afterwards salesforce is updated if that preference is set.
	 */
	private void createCertificate() {
		try {
			description = new FactoryDescription();
			description.setOperator(System.getProperty("user.name"));
			description.setFirmwareVersion(instrument.getFirmwareVersion());
			description.setModel(instrument.getModel());
			description.setSerialNumber(instrument.getSerialID());

			description.setCPUType("MicroChip");
			description.setAveragingLevel(instrument.factoryGetAveragingLevel());
			description.setThresholdingLevel(instrument.factoryGetThresholdingLevel());
			description.setHasHysteresis(instrument.factoryHasHysteresis());
			description.setHasProfiling(instrument.has6HzProfiling());

			description.setHiRateSamplingSupported(instrument.hasHighRateSamplingFrequency());
			description.setWavesSupported(instrument.hasWaves());
			description.setHasRealtimeOutput(instrument.hasStreaming());
			description.setExternalPowerConnector(instrument.hasExternalPowerConnector());
			description.setHasBatteryReadout(instrument.hasBatteryVoltage());
			description.setHasUVComm(instrument.fatcoryHasUVComms());
			description.setStartCharLevel(instrument.factoryGetStartCharLevel());
			description.setOEMCommsEnabled(true);
			description.setEngUnitsLevel(instrument.factoryGetEngUnitsLevel());
			description.setEngUnitsEnabled(instrument.isEngineeringUnitsOutputEnabled());
			description.setHasFrontEndComms(supportsFronEndComms);
			description.setModemLevel(instrument.factoryGetModemCtrLevel());

			if (instrument.factoryGetModemCtrLevel() > 0){
				instrument.readModemConfigurationTable();
				description.setModemFrontPorch(instrument.getModemFrontPorch());
				description.setModemBackPorch(instrument.getModemBackPorch());
				description.setModemActiveLevel(instrument.getModemActiveLevel());
				description.setModemInactiveLevel(0);
			} else {
				description.setModemFrontPorch(0);
				description.setModemBackPorch(0);
				description.setModemActiveLevel(0);
				description.setModemInactiveLevel(0);	
			}
			description.setMemoryTestSupported(instrument.factoryGHasTestingCapability());
			description.setMinWindowsVersion(instrument.getMinimumWinVersionRequired());
			description.setMemoryType(instrument.getMemoryType());
			description.setMemorySize(instrument.getMemoryCapacity());

			description.setDefaultBaud(instrument.getFactoryDefaultConnectionSpeed());
			description.setTempBaudRates(instrument.factoryGetMaxDownloadBaud());

			description.setRSCommLevel(instrument.factoryGetRSCommLevel());
			// Without front end interrogation, channels is still null here, so the channel list
			// and addresses are read from the instrument.
			if (channels == null){
				channelsFromInstrument 	=  instrument.getInstrumentChannels();
				channels = new String[channelsFromInstrument.length];
				for (int index = 0; index < channelsFromInstrument.length; index++){
					channels[index] = (String) channelsFromInstrument[index]; 	
				}
				addresses = instrument.getInstrumentChannelAddresses();
			}
			description.setChannels(channels);
			description.setChannelAddresses(addresses);

			description.setLatency(instrument.getInstrumentSampleLatency());
			description.setReadingTime(instrument.getInstrumentSampleConversionDelay());
			description.setMBARIPuckSupported(instrument.factoryHasPuck());
			Version version = com.jalrivio.ruskin.ui.editors.Activator.getDefault().getBundle().getVersion();
			description.setRuskinVersion(version.toString());
			description.setMultiDrop485(instrument.factoryHasMultiDrop());

			Object [] channelRangeData = (Object [])null;
			ArrayList<Integer> rangingAbilityList = new ArrayList<Integer>();
			if (supportsFronEndComms){
				for (int index = 0; index < channels.length; index++){
					if (instrument.getAutoRangingGainSwitchingMode(index).equals(AutoRangingInfo.SensorType.NON_SWITCHING.ordinal())){
						continue;
					}
					rangingAbilityList.add(index);
				}
				channelRangeData = new Object [rangingAbilityList.size()]; 

				for (int index = 0; index < channelRangeData.length; index++){
					Object []objects = new Object[4];
					// Certificate rows are numbered from 1, while rangingAbilityList holds
					// zero-based channel indices.
					objects[0] = rangingAbilityList.get(index) + 1;
					String [] displayableRangeData = (String [])null;
					for (VoltageChannels channel: VoltageChannels.values()){
						if (!channel.getKey().equals(channels[rangingAbilityList.get(index)])){
							continue;
						}
						objects[1] = channel.getName();
						
						if (channel.getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_TURBIDITY_RANGES.getRangesForDisplay();
						} else if (channel.getKey().equals(ChannelKeyEnum.TURBIDITY.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.SEAPOINT_TURBIDITY_RANGES.getRangesForDisplay();
						} else if (channel.getKey().equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_UV_RANGES.getRangesForDisplay();
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_CHLOROPHYLL_RANGES.getRangesForDisplay();
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey()) || channel.getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_PHYCO_RANGES.getRangesForDisplay();	
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_CRUDE_OIL_RANGES.getRangesForDisplay();	
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_BTEX_RANGES.getRangesForDisplay();	
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_CDOM_RANGES.getRangesForDisplay();	
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_CYANOBATERIA_RANGES.getRangesForDisplay();
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_FLUORESCEIN_RANGES.getRangesForDisplay();	
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_OPTICAL_BRIGHTENERS_RANGES.getRangesForDisplay();
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_REFINED_FUELS_RANGES.getRangesForDisplay();
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_RHODAMINE_RANGES.getRangesForDisplay();
						} else if (channel.getKey().equals(ChannelKeyEnum.TURNER_GENERIC.getKey())){
							displayableRangeData = AutoRangingInfo.RangeGainInfo.TURNER_GENERIC_RANGES.getRangesForDisplay();
						} else { 
							displayableRangeData = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_GENERIC_RANGES.getRangesForDisplay();
						}
						break;
					}
	
		
					// Only modes 1 and 3 get a text label. Any other mode leaves objects[2] null
					// in the certificate row.
					switch(instrument.getAutoRangingGainSwitchingMode(rangingAbilityList.get(index))){
					case 1:
						objects[2]= "Fixed gain";
						break;
					case 3:
						objects[2]= "Full auto-ranging";
						break;
					default:
						break;
					}
					Object [] rangingData = new Object[2];
					rangingData[0] = instrument.getAutoRangingFixedGain(rangingAbilityList.get(index));
					// The stored fixed gain is turned into a display index by subtracting 4.
					// Three-entry range lists run in reverse order. For example, gain 4 maps to
					// index 2 of a three-entry list and index 0 of a longer one, and gain 6 maps
					// to index 0 of a three-entry list.
					if (displayableRangeData.length == 3){
						// Three entry range lists are indexed in reverse order
						rangingData[1] = displayableRangeData[2 - (instrument.getAutoRangingFixedGain(rangingAbilityList.get(index)).intValue() - 4)];
					} else {
						rangingData[1] = displayableRangeData[instrument.getAutoRangingFixedGain(rangingAbilityList.get(index)).intValue() - 4];	
					}
					
					
					objects[3] = rangingData;
					channelRangeData[index] = objects;
				}
			} else {
				channelRangeData = new Object [0]; 
			}
			description.setRangeChannelDetails(channelRangeData);
		
			
			display.asyncExec(
					new Runnable()
					{
						public void run()
						{
							
							String suggestedFilename = MiscUtils.getSuggestedFilename( description.getSerialNumber()) + ".pdf";
							String filename = FileUtilities.saveWithDialog( Display.getCurrent(), RBRFileTypeID.PDF, suggestedFilename, System.getProperty("user.home") );
							if ( filename != null )
							{
								// Create the capabilities certificate in the file
								FactoryCapabilitiesCertificate factoryCaps = new FactoryCapabilitiesCertificate();
								if( factoryCaps.create( filename, description ) ) {
									instrument.sfDescription.setCertificatePath(filename);
								}
							} 

							// When salesforce updates are on, the salesforce thread re-enables the
							// page. Otherwise the page is re-enabled here.
							if(dataStore.getBoolean("SF_INSTRUMENT_CREATION")) { // SETTINGS FOR SALES FORCE
								salesforceThread = new SalesforceThread();
								salesforceThread.start();
							} else {
								UpdateStoreButton();
								main.setEnabled(true);
							} 
						}
					});

		}  catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}	
	}

	/**
	 * Thread that updates the instrument configuration with the user requests. 
	 *
	 */
	public class FactoryWriteThread extends Thread {

		@Override
		public void run() {
			
			
			// Polls once a second until the instrument reports no remaining blanking time. Each
			// pass posts the countdown to the details label.
			while(instrument.getFrontEndCommsBlankingPeriodRemaining() != 0){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}				
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								details.setText("Waiting for frontend transparent communications to close: " + instrument.getFrontEndCommsBlankingPeriodRemaining() + " seconds remaining");
							}
						});
			}
			
			LoggerModels thisLogger = null;
			for (LoggerModels logger : LoggerModels.values()){
				if (logger.getName().equals(model)){
					thisLogger = logger;
					break;
				}
			}
			
			try {
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								details.setText("Writing start characteristics");
								debugLogger.info("Writing start characteristics");
							}
						});
				
				instrument.setNewStartCharacteristics();
				
				// Built from the model chosen at store time and the zero-padded serial. For serial
				// "000042" the result ends in "%f 000042".
				String serialModelID = "RBR " + thisLogger.getName() + " %f " + serialID;

				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								details.setText("Writing new logger id string");
								debugLogger.info("Writing new logger id string");
							}
						});
				instrument.configInstrumentIDString(serialModelID);
				instrument.setSerialID(serialID);

				if (supportsFronEndComms){
					for (int index = 0; index < channels.length; index++){
							// Both of the first two branches write the same values. Any channel
							// whose ranging type is FIXED_GAIN is stored as non-switching with
							// fixed gain 7.
							if (sensorType[index].equals(AutoRangingInfo.SensorType.NON_SWITCHING.ordinal()) && (sensorType[index].equals(AutoRangingInfo.SensorType.NON_SWITCHING.ordinal()) && rangingType[index].equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal()))){
								instrument.setAutoRangingFixedGain(index, 7);
								instrument.setAutoRangingGainSwitchingMode(index, AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal());
								instrument.setAutoRangingSensorType(index, AutoRangingInfo.SensorType.NON_SWITCHING.ordinal());
							} else if (rangingType[index].equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal())){
								instrument.setAutoRangingFixedGain(index, 7);
								instrument.setAutoRangingGainSwitchingMode(index, AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal());
								instrument.setAutoRangingSensorType(index, AutoRangingInfo.SensorType.NON_SWITCHING.ordinal());
							} else {
								// Ranging channels get a sensor type chosen by key (turbidity keys
								// vs. all others). The mode is automatic only for the automatic
								// choice, and other choices become manual fixed.
								if ((channels[index].equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey()) || channels[index].equals(ChannelKeyEnum.TURBIDITY.getKey()))){
									instrument.setAutoRangingSensorType(index, AutoRangingInfo.SensorType.SEAPOINT_TURBIDITY.ordinal());
								} else {
									instrument.setAutoRangingSensorType(index, AutoRangingInfo.SensorType.SEAPOINT_FLUOREMETRY.ordinal());
								}
								if (rangingType[index].equals(AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC.ordinal())){
									instrument.setAutoRangingGainSwitchingMode(index, AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC.ordinal());
								} else {
									instrument.setAutoRangingGainSwitchingMode(index, AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED.ordinal());
								}
								// The listed keys start at fixed gain 7, and all other ranging
								// channels start at gain 4.
								if ((channels[index].equals(ChannelKeyEnum.TURBIDITY.getKey()) 			|| 
										channels[index].equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()) ||
										channels[index].equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey()) ||
										channels[index].equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey()) ||
										channels[index].equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())	
									)){
									instrument.setAutoRangingFixedGain(index, 7);
								} else {
									instrument.setAutoRangingFixedGain(index, 4);	
								}
							}
					}
					// Populate all other channels in the table with non switching
					for (int index = channels.length; index < 24; index++){
						instrument.setAutoRangingFixedGain(index, 7);
						instrument.setAutoRangingGainSwitchingMode(index, AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal());
						instrument.setAutoRangingSensorType(index, AutoRangingInfo.SensorType.NON_SWITCHING.ordinal());
					}

					// Layout of the table sent to factorySetBasicConfigurationTable: index 0 holds
					// the channel count, indices 1 to 4 and the final slot stay zero, and channel
					// i takes indices 5+2i (first character of its key) and 5+2i+1 (its address
					// through byteValue()). For example, 3 channels give a 12-char array with
					// channel entries at 5/6, 7/8 and 9/10. The same layout is read back from
					// getConfigurationTable() in the branch below.
					char [] berttyChannels = new char[5 + (channels.length * 2) + 1];
					berttyChannels[0] = (char) channels.length;

					for (int index = 0; index < channels.length; index++){
						berttyChannels[5 + (2* index)] 			= channels[index].charAt(0);
						// For addresses 0x00 to 0x7F this char equals the address; byteValue()
						// keeps only the low eight bits, sign included.
						berttyChannels[5 + (2* index) + 1] 		= (char) addresses[index].byteValue();
					}
					instrument.factorySetBasicConfigurationTable(berttyChannels);
				} else {
					// configTable[0] is read as the channel count and each address is taken from
					// offset 5+2i+1 of that table. For example, a count of 3 reads addresses from
					// indices 6, 8 and 10.
					char [] configTable = thisLogger.getConfigurationTable();
					addresses = new Integer[configTable[0]];
					
					for (int index = 0; index < addresses.length; index++){
						addresses[index] = (int) configTable[5 +(2* index) + 1]; 	
					}
					instrument.factorySetBasicConfigurationTable(thisLogger.getConfigurationTable());
					
					for (int index = 0; index < 24; index++){
						instrument.setAutoRangingFixedGain(index, 7);
						instrument.setAutoRangingGainSwitchingMode(index, AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal());
						instrument.setAutoRangingSensorType(index, AutoRangingInfo.SensorType.NON_SWITCHING.ordinal());
						
					}	
				}

				
				instrument.factorySetLoggerLatency(latency );
				instrument.factorySetLoggerConversionTime (readingTime);
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								details.setText("Writing channel configuration table");
								debugLogger.info("Writing channel configuration table");
							}
						});
				instrument.factoryWriteConfigurationTable();

				// The generic serial flag is true only when some channel key equals the GENERIC
				// key. Without front end comms it is always written as false.
				Boolean hasGenericSerial = false;
				if (supportsFronEndComms){
					for (int index = 0; index < channels.length; index++){
						if (channels[index].equals(ChannelKeyEnum.GENERIC.getKey())){
							instrument.factorySetHasGenericSerial(true);
							hasGenericSerial = true;
							break;
						}	
					}
				}
				if (!hasGenericSerial){
					instrument.factorySetHasGenericSerial(false);
				}
				instrument.factoryWriteAdvancedFeatureConfigTable();
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								details.setText("Writing capabilities mask");
								debugLogger.info("Writing capabilities mask");
							}
						});
				instrument.factoryWriteSuppresstionMask();
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								details.setText("Writing extended configuration");
								debugLogger.info("Writing extended configuration");
							}
						});
				instrument.factoryWriteExtendedConfigurationTable();
				
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								details.setText("Writing ranging information");
								debugLogger.info("Writing ranging information");
							}
						});
				instrument.writeAutorangingInformation();				
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{

								details.setText("Writing default baud rate");
								debugLogger.info("Writing default baud rate");
							}
						});
				instrument.setFactoryDefaultConnectionSpeed(defaultBaud);
				// Porch and level fields are captured only when the modem was checked at store
				// time, and this flag guards their use. The inactive level is always 0.
				if (modemEnabled) {
					instrument.factorySetLoggerModemFrontPorch (modemFrontPorch);
					instrument.factorySetLoggerModemBackPorch (modemBackPorch);
					instrument.factorySetModemDTRLevels (modemActiveLevel, modemInactiveLevel);
					display.asyncExec(
							new Runnable()
							{
								public void run()
								{
									if (details == null ||details.isDisposed()){
										return;
									}
									details.setText("Writing modem control characteristics");
									debugLogger.info("Writing modem control characteristics");
								}
							});
					instrument.factoryWriteFactoryModemCtrl();
				}

				if (resetCalibrationMemory){
					display.asyncExec(
							new Runnable()
							{
								public void run()
								{
									if (details == null ||details.isDisposed()){
										return;
									}
									details.setText("Clearing calibration memory");
									debugLogger.info("Clearing calibration memory");
								}
							});
					instrument.factoryResetCalibrationCoefficients(serialID);
				}

				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								details.setText("Checking for calibrations");
								debugLogger.info("Checking for calibrations");
							}
						});
				// Calibrations are rewritten when the instrument reports none, when a reset was
				// requested, or when the channel order changed against the instrument.
				if (!instrument.isCalibrated() || resetCalibrationMemory || didChannelsMove)
				{
					display.asyncExec(
							new Runnable()
							{
								public void run()
								{
									if (details == null ||details.isDisposed()){
										return;
									}
									details.setText("Writing calibrations");
									debugLogger.info("Writing calibrations");
								}
							});

					ICalibration [] coefficients = instrument.getCalibrationCoefficients();
					ICalibration [] defaultCoefficients = (ICalibration [])null;

					// Reorder the coefficients to follow the moved channels, using defaults for new channels
					if (didChannelsMove && channelChangeMapByType != null){
						ICalibration [] moddedCoefficients = new ICalibration[channelChangeMapByType.length];
						for (int coefficientCount = 0; coefficientCount < channelChangeMapByType.length; coefficientCount++){
							if (channelChangeMapByType[coefficientCount] == coefficients.length){
								if (defaultCoefficients == null){
									debugLogger.info("Generating default coefficients");
									defaultCoefficients = instrument.getDefaultCalibrationCoefficients();
								}
								moddedCoefficients[coefficientCount] = defaultCoefficients[coefficientCount];
							} else {
								moddedCoefficients[coefficientCount] = coefficients[channelChangeMapByType[coefficientCount]];	
							}
						}
						coefficients = moddedCoefficients;
					}
					instrument.setCalibrationCoefficients(coefficients);
				}

				// After a successful write the model is marked dirty again and the page is
				// re-enabled. With no error and no interrogation running, this re-enables the
				// store button.
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (main == null ||main.isDisposed()){
									return;
								}
								instrument.setDirty(true);
								UpdateStoreButton();
								main.setEnabled(true);
								details.setText("Finished: Write successful");
								
								main.redraw();
								
								main.layout(true);
								main.getParent().update();
							}
						});
				// Runs on this worker thread after the success runnable has been queued. The
				// certificate reads back from the instrument the values just written.
				createCertificate();

			} catch (RBRInstrumentException e) {
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (main == null ||main.isDisposed()){
									return;
								}
								details.setText("Writing Failed: " + e.getMessage());
								instrument.setDirty(true);
								UpdateStoreButton();
								main.setEnabled(true);
							}
						});
					
				debugLogger.error("Writing Failed:  " + e.getMessage());
			}		
		}		
	}

	/**
	 * Waits for the front end communications to close and then switches the instrument to normal mode.
	 */
	public class SwitchToNormalModeThread extends Thread {

		@Override
		public void run() {
			// Unlike the write thread, this loop stops on any remaining time that is not positive.
			while(instrument.getFrontEndCommsBlankingPeriodRemaining() > 0){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}				
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (main == null ||main.isDisposed()){
									return;
								}
								details.setText("Waiting for frontend transparent communications to close: " + instrument.getFrontEndCommsBlankingPeriodRemaining() + " seconds remaining");
							}
						});
			}
			
			try {
				instrument.switchToNormalMode();
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		
		}
	}
	
	/**
	 * Thread to update salesforce. This is run in a thread so the UI is responsive.
	 */
	public class SalesforceThread extends Thread {
		String message;
		
		@Override
		public void run() {
			try {
				if(instrument.sfManager.instrumentExists(instrument.getSerialID())) {
					display.asyncExec(
							new Runnable()
							{
								public void run()
								{
									if (details == null ||details.isDisposed()){
										return;
									}
									// asyncExec runnables run on the UI thread in the order they
									// were posted, so message is set here before the later
									// runnable appends to it.
									message = details.getText();
									details.setText(message + " - Updating instrument record in salesforce");
								}
							});
					instrument.sfManager.updateInstrument(description, instrument.sfDescription);
					display.asyncExec(
							new Runnable()
							{
								public void run()
								{
									if (details == null ||details.isDisposed()){
										return;
									}
									UpdateStoreButton();
									details.setText(message + " - The SF record for instrument " + instrument.getSerialID() + " has been updated");
									main.setEnabled(true);
								}
							});
				} else {
					display.asyncExec(
							new Runnable()
							{
								public void run()
								{
									if (details == null ||details.isDisposed()){
										return;
									}
									message = details.getText();
									details.setText(message + " - Adding instrument to salesforce");
								}
							});
					instrument.sfManager.createInstrument(description, instrument.sfDescription);
					display.asyncExec(
							new Runnable()
							{
								public void run()
								{
									if (details == null ||details.isDisposed()){
										return;
									}
									UpdateStoreButton();
									details.setText(message + " - Instrument " + instrument.getSerialID() + " has been added to SF");
									main.setEnabled(true);
								}
							});
				}
			} catch (SalesForceException e) {
				debugLogger.error(e.getMessage());
				final String errorMessage = e.getMessage();
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (details == null ||details.isDisposed()){
									return;
								}
								UpdateStoreButton();
								details.setText(message + " - " + errorMessage);
								main.setEnabled(true);
							}
						});
			}
		}
	}
	
	/**
	 * This contains all of the functionality required to scan the front end comms for any hardware
	 * like sensors that may be on the front end of the instrument.
	 *
	 */
	private class FrontEndCommsInterrogation extends Thread {
		
		Boolean stop = false;
		
		@Override
		public void run() {
			// Waits in one-second steps for initialisation, then polls every 200 ms while
			// interrogation runs. The stop flag is checked only in the second loop.
			while (instrument.isInitialising()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
			}
			while (instrument.isInterrogatingFrontEndCards()) {
				if (stop) return;
				picAddress = instrument.getCurrentInterrogationAddress();
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
									if (main == null ||main.isDisposed()){
										return;
									}
									details.setText("Interrogating PIC...." + picAddress);
									table.getItem(0).setText(3, "Interrogating PIC...." + picAddress);
									table.layout(true);
									UpdateStoreButton();
							}
						});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
			}
			if (instrument.didInterrogatingFrontEndCardsFail()){
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (main == null ||main.isDisposed()){
									return;
								}
								details.setText(instrument.getInterrogatingFrontEndCardsErrorMessage());
								table.getItem(0).setText(3, instrument.getInterrogatingFrontEndCardsErrorMessage());
								table.layout(true);
								UpdateStoreButton();
							}
						});
			} else {
				debugLogger.info("Front end card interrogation has completed");
				// These are assigned on this worker thread and read by the UI runnable queued
				// below.
				addresses = instrument.getChannelAddressesFoundFromFrontEndCardInterrogation();
				channels = instrument.getChannelsFoundFromFrontEndCardInterrogation();
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								if (main == null ||main.isDisposed()){
						
									return;
								}								
								
								details.setText("Front end interrogation complete");
								debugLogger.error("Trying to fill the channel section");
								matchFoundCardsToExistingChannels();
								createChannelDisplayTable(tableComp);
								main.redraw();
								
								main.layout(true);
				
								main.getParent().update();
								debugLogger.error("Updated channel section");
								main.setEnabled(true);

								UpdateStoreButton();

								// For a non-virgin logger, previousSetup keeps the instrument's
								// timings and channel 1 while the limits and table are recomputed.
								if (isVirginLogger){
									setLatencyAndReadingTimeWidgets();
								} else {
									previousSetup = true;
									setLatencyAndReadingTimeWidgets();
									previousSetup = false;
								}
								debugLogger.error("Updated setLatencyAndReadingTimeWidgets");
							}
						});
				debugLogger.error("Leaving FrontEndInterrogationThread");
			}
		}

		/**
		 * Stop interrogating the front end comms
		 */
		public void stopInterrogating() {
			stop = true;
		}
	}
	
	/**
	 * Update the dirty bit of the instrument when the user uses this pages (Basic User) functions.
	 *
	 */
	public class GeneralDirtyChecker extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			instrument.setDirty(true);
			UpdateStoreButton();
		}
	}

	/**
	 * Store all the settings on the page. Updates the instrument, when records are updated in 
	 * the instrument flash memory.
	 *
	 */
	public class StoreListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			if (supportsFronEndComms && channels == null){
				details.setText("There are no Front end cards found on this logger");
				return;
			}
			// Clears dirty first. With no error or warning, this disables the store button until
			// the write thread finishes.
			instrument.setDirty(false);
			UpdateStoreButton();
			try {
				// Capabilities are copied to the model only from enabled buttons. Disabled ones
				// leave the model's value unchanged.
				if (averagingFeatureButton.isEnabled()){
					instrument.factorySetCapableAveraging( averagingFeatureButton.getSelection() );
				}

				if (profilingFeatureButton.isEnabled()){
					instrument.factorySetCapableProfiling( profilingFeatureButton.getSelection() );
				}

				if (thresholdingFeatureButton.isEnabled()){
					instrument.factorySetCapableThresholding( thresholdingFeatureButton.getSelection() );
				}

				if (hysteresisFeatureButton.isEnabled()){
					instrument.factorySetCapableHysteresis( hysteresisFeatureButton.getSelection() );
				}

				if (highRateSamplingFeatureButton.isEnabled()){
					instrument.factorySetCapableHFsampling( highRateSamplingFeatureButton.getSelection() );
				}

				if (wavesFeatureButton.isEnabled()){
					instrument.factorySetCapableWaves( wavesFeatureButton.getSelection() );
				}

				if (engUnitsFeatureButton.isEnabled()){
					instrument.factorySetCapableEngUnits( engUnitsFeatureButton.getSelection() );
				}
				
				if (extendedDataRangeFeatureButton.isEnabled()){
					instrument.factorySetCapableExtendedDataRange( extendedDataRangeFeatureButton.getSelection() );
				}
				
				if (modemFeatureButton.isEnabled()){
					instrument.factorySetCapableModemCtr( modemFeatureButton.getSelection() );
					// A checked modem always sets the realtime capability, whatever the external
					// serial box shows.
					if (modemFeatureButton.getSelection()){
						instrument.factorySetCapableRealtime( true );
					}else if (externalSerialFeatureButton.isEnabled()){
						instrument.factorySetCapableRealtime( externalSerialFeatureButton.getSelection() );
					}
				} else{
					if (externalSerialFeatureButton.isEnabled()){
						instrument.factorySetCapableRealtime( externalSerialFeatureButton.getSelection() );
					}
				}

				if (puckFeatureButton.isEnabled()){
					instrument.factorySetCapablePuck( puckFeatureButton.getSelection() );
				}
				
				if (multidrop485FeatureButton.isEnabled()){
					instrument.factorySetCapableMultiDropRS485( multidrop485FeatureButton.getSelection() );
				}
				if (externalPowerFeatureButton.isEnabled()){
				instrument.factorySetCapableExtPower( externalPowerFeatureButton.getSelection() );
				}
				
				// Because we are starting from scratch, any unchecked boxes on the UI need to be set to off
				instrument.resetStartCharacteristics();
				// After the reset above, only enabled start characteristics are turned back on, so
				// disabled ones stay off.
				if (realTimeOutputBatteryVoltageStartCharacteristicsButton.isEnabled()){
					instrument.setBatteryVoltageDuringRealtimeEnabled( realTimeOutputBatteryVoltageStartCharacteristicsButton.getSelection() );
				}
				if (realTimeOutputSerialNumberStartCharacteristicsButton.isEnabled()){
					instrument.setSerialDuringRealtimeEnabled( realTimeOutputSerialNumberStartCharacteristicsButton.getSelection() );
				}
				
				if (engUnitsStartCharacteristicsButton.isEnabled()){
					instrument.factorySetEngineeringUnitsOutputEnabled( engUnitsStartCharacteristicsButton.getSelection());
				}

				if (samplingLEDStartCharacteristicsButton.isEnabled()){
					instrument.setSamplingLEDEnabled( samplingLEDStartCharacteristicsButton.getSelection());
				}
				
				if (autorunStartCharacteristicsButton.isEnabled()){
					instrument.setAutoRun( autorunStartCharacteristicsButton.getSelection());
				}
				
				if (inhibitDataStorageStartCharacteristicsButton.isEnabled()){
					instrument.setInhibitDataStorageEnabled( inhibitDataStorageStartCharacteristicsButton.getSelection());
				}

				if (profilingStartCharacteristicsButton.isEnabled()){
					instrument.set6HzProfilingEnabled( profilingStartCharacteristicsButton.getSelection());
				}

				resetCalibrationMemory = resetCalibrationButton.getSelection();
				
				// Needs a baud entry to be selected; getItem(-1) throws.
				defaultBaud = Integer.parseInt(baudRateDropDown.getItem(baudRateDropDown.getSelectionIndex()));

				// channelChangeMapByType[i] gives the index in channelsFromInstrument of the first
				// entry whose key matches channels[i]. When no key matches, the entry is set to
				// channelsFromInstrument.length, which the write thread treats as "new channel,
				// use default coefficients".
				if (supportsFronEndComms){
					if (channelsFromInstrument != null){
						didChannelsMove 			= false;
						channelChangeMapByType 	= new Integer[channels.length];
						for (int channelCount = 0; channelCount < channels.length; channelCount++){
							// The sentinel assignment after the if runs on every failed comparison
							// and is overwritten on a match, so only a key that never matches
							// keeps the sentinel. With duplicate keys, the first instrument slot
							// wins.
							for (int channelTypeCount = 0; channelTypeCount < channelsFromInstrument.length; channelTypeCount++){
								if (channels[channelCount].equals((String)channelsFromInstrument[channelTypeCount])){
									channelChangeMapByType[channelCount] = channelTypeCount;
									// A channel counts as moved only when the key now at its row
									// differs from the key the instrument had there. Example:
									// instrument [A,B] and page [B,A,C] give map [1,0,2] and set
									// didChannelsMove. Appending C alone to [A,B] leaves the flag
									// false.
									if	(channelCount != channelTypeCount){
										// The length test comes first so a row beyond the
										// instrument's old channel count is not used to index
										// channelsFromInstrument.
										if (channelsFromInstrument.length <= channelCount || !channels[channelCount].equals((String)channelsFromInstrument[channelCount])){
											didChannelsMove = true;
										}
									}
									break;
								} 
								channelChangeMapByType[channelCount] = channelsFromInstrument.length;
							}
						}
					}
				}

			} catch (RBRInstrumentException e1) {
				debugLogger.error(e1.getMessage());
			}
			
			
			// These values are captured on the UI thread before the write thread starts, and the
			// thread reads them from the fields.
			latency 			= Integer.parseInt(latencyTextBox.getText());
			readingTime			= Integer.parseInt(conversionTextBox.getText());
			modemEnabled 		= modemFeatureButton.getSelection();
			if (modemFeatureButton.getSelection()){
				modemFrontPorch		= Integer.parseInt(frontporchTextBox.getText());
				modemBackPorch		= Integer.parseInt(backporchTextBox.getText());
				modemActiveLevel	= activeLevelCombo.getSelectionIndex();
			}
			serialID 			= serialNumberTextBox.getText();
			// Left-pads the serial to six characters; "42" becomes "000042". Longer serials are
			// kept as they are.
			while (serialID.length() < 6){
				serialID = "0" + serialID;
			}

			model 				= loggerDropDown.getItem(loggerDropDown.getSelectionIndex());

			instrument.setModel(model);
			// The page stays disabled until a runnable from the write or salesforce path
			// re-enables it.
			main.setEnabled(false);

			factoryWriteThread = new FactoryWriteThread();
			factoryWriteThread.start();

		}			
	}
	
	/**
	 * Update the capabilities when the model in the drop down list changes. The internal default settings are updated.
	 *
	 */
	public class LoggerModelDropDownListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			retreiveLoggerFeatures(loggerDropDown.getItem(loggerDropDown.getSelectionIndex()));
			instrument.setDirty(true);
			UpdateStoreButton();
		}
	}

	/**
	 * Update the main GUI based on the status of the modem button, including the external serial capability
	 * and the streaming start characteristics.
	 *
	 */
	public class ModemButtonListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			try {
				modemGroup.setEnabled(modemFeatureButton.getSelection());
				frontporchLabel.setEnabled(modemFeatureButton.getSelection());
				frontporchTextBox.setEnabled(modemFeatureButton.getSelection());
				backporchLabel.setEnabled(modemFeatureButton.getSelection());
				backporchTextBox.setEnabled(modemFeatureButton.getSelection());
				activeLevelLabel.setEnabled(modemFeatureButton.getSelection());
				activeLevelCombo.setEnabled(modemFeatureButton.getSelection());
				// A checked modem forces the external serial capability on and locks it.
				if (modemFeatureButton.getSelection()){
					externalSerialFeatureButton.setSelection(true);
					externalSerialFeatureButton.setEnabled(false);
					if (instrument.factoryIsCapableBatteryReadout()){
						realTimeOutputBatteryVoltageStartCharacteristicsButton.setEnabled(externalSerialFeatureButton.getSelection());	
					}
					
					realTimeOutputSerialNumberStartCharacteristicsButton.setEnabled(externalSerialFeatureButton.getSelection());

				} else {
					externalSerialFeatureButton.setEnabled(true);
				}
			} catch (RBRInstrumentException e1) {
				debugLogger.error(e1.getMessage());
			}
			instrument.setDirty(true);
			UpdateStoreButton();
		}
	}	

	/**
	 * Update the engineering units start characteristic when the engineering units capability changes.
	 *
	 */
	public class EngUnitsButtonListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			// Unlike the model defaults, toggling the capability sets the default to the same
			// state.
			engUnitsStartCharacteristicsButton.setEnabled(engUnitsFeatureButton.getSelection());
			engUnitsStartCharacteristicsButton.setSelection(engUnitsFeatureButton.getSelection());
			instrument.setDirty(true);
			UpdateStoreButton();
		}
	}
	
	/**
	 * Update the streaming and inhibit data storage start characteristics. This sets the dirty bit as something has changed on 
	 * the page.
	 *
	 */
	public class ExternalSerialFeatureButtonListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			try {
				if (instrument.factoryIsCapableBatteryReadout()){
					realTimeOutputBatteryVoltageStartCharacteristicsButton.setSelection(false);
					realTimeOutputBatteryVoltageStartCharacteristicsButton.setEnabled(externalSerialFeatureButton.getSelection());
				}
				if (instrument.hasSerialDuringRealtime()){
					realTimeOutputSerialNumberStartCharacteristicsButton.setSelection(false);
					realTimeOutputSerialNumberStartCharacteristicsButton.setEnabled(externalSerialFeatureButton.getSelection());
				}
				// Inhibit data storage needs the external serial capability, and it is cleared
				// when that capability is unchecked.
				if (!externalSerialFeatureButton.getSelection()){
					inhibitDataStorageStartCharacteristicsButton.setEnabled(false);
					inhibitDataStorageStartCharacteristicsButton.setSelection(false);
				} else {
					inhibitDataStorageStartCharacteristicsButton.setEnabled(true);
				}
			} catch (RBRInstrumentException e1) {
				debugLogger.error(e1.getMessage());
			}
			instrument.setDirty(true);
			UpdateStoreButton();
		}
	}		

	/**
	 * Update the autorun start characteristic. This sets the dirty bit as something has changed on 
	 * the page.
	 *
	 */
	public class ExternalPowerFeatureButtonListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			// Autorun is available only with external power, and it is cleared when that
			// capability is unchecked.
			autorunStartCharacteristicsButton.setEnabled(externalPowerFeatureButton.getSelection());
			if (!externalPowerFeatureButton.getSelection()){
				autorunStartCharacteristicsButton.setSelection(false);
			}
			instrument.setDirty(true);
			UpdateStoreButton();
		}
	}		

	/**
	 * Update the profiling start characteristic when the 6Hz profiling capability changes. 
	 *
	 */
	public class ProfilingFeatureButtonListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			profilingStartCharacteristicsButton.setEnabled(profilingFeatureButton.getSelection());
			profilingStartCharacteristicsButton.setSelection(profilingFeatureButton.getSelection());
			instrument.setDirty(true);
			UpdateStoreButton();
		}
	}		

	/**
	 * Update the psudo channel pool in the event the user chooses to change a channel configuration.
	 *
	 */
	public class ChannelSelectListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			instrument.setDirty(true);
			UpdateStoreButton();
			for (int channelCount = 0; channelCount < channelSelectionWidgets.length; channelCount++){
				// The first voltage channel whose name appears in the selected text is taken, so
				// enum order decides between names that contain one another.
				if (e.widget.equals(channelSelectionWidgets[channelCount][1])){
					String channelname = ((Combo)channelSelectionWidgets[channelCount][1]).getItem(((Combo)channelSelectionWidgets[channelCount][1]).getSelectionIndex());
					for (VoltageChannels channel: VoltageChannels.values()){
						if (channelname.contains(channel.getName())){
							((Combo)channelSelectionWidgets[channelCount][2]).setEnabled(channel.hasRaningAbility());

							((Combo)channelSelectionWidgets[channelCount][2]).select(0);
							channels[channelCount] 	= channel.getKey();	
							rangingType[channelCount] = 0;
							tableData[channelCount][2] = channel.getKey();
							channels[channelCount] 	= channel.getKey();
							// This rebuilds every table widget, so the handler returns straight
							// away.
							setLatencyAndReadingTimeWidgets();
							return;
						}
					}
				}
			}
			
			
		}
	}	

	/**
	 * Update the slowest channel array based on the actions of the user from within the table.
	 */
	public class SlowestChannelTableListener extends SelectionAdapter {
		
		public void widgetSelected(final SelectionEvent e){
			// Pressing the button already in row 0 does nothing; any other row is rotated to
			// channel 1.
			if (!channelSelectionWidgets[0][0].equals(e.widget)){
				for (int channelCount = 1; channelCount < channelSelectionWidgets.length; channelCount++){
					if (channelSelectionWidgets[channelCount][0].equals(e.widget)){
						instrument.setDirty(true);
						UpdateStoreButton();
						sortChannelsForSlowestChannel(channelCount);
						break;
					}	
				}
			}
		}
	}	

	/**
	 * Update the ranging information from the table. The GUIs perspective of the slowest channel is also adjusted in response to the range settings
	 */
	public class RangingSelectListener extends SelectionAdapter {

		public void widgetSelected(final SelectionEvent e){
			instrument.setDirty(true);
			UpdateStoreButton();
			for (int channelCount = 0; channelCount < channelSelectionWidgets.length; channelCount++){
				if (e.widget.equals(channelSelectionWidgets[channelCount][2])){
					// Entry 0 stores FIXED_GAIN, entry 1 VARIGABLE_GAIN_AUTOMATIC, and entry 2
					// VARIABLE_GAIN_MANUAL_FIXED. This is the reverse of the selection mapping
					// used in updateTable.
					if(((Combo)channelSelectionWidgets[channelCount][2]).getSelectionIndex() == 0){
						rangingType[channelCount] = AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal();
					}  else if(((Combo)channelSelectionWidgets[channelCount][2]).getSelectionIndex() == 1){
						rangingType[channelCount] = AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC.ordinal();
					} else {
						rangingType[channelCount] = AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED.ordinal();
					}
					break;
				}	
			}
			// Recomputed because ranging mode 3 changes the acquisition time. The recomputation
			// also re-sorts and rebuilds the table.
			setLatencyAndReadingTimeWidgets();
		}
	}	
}

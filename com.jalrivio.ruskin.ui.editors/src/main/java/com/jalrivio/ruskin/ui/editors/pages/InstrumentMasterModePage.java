/*
 * Builds and fills an editor page that shows an instrument's configuration: front-end sensor
 * cards, feature flags, baud rate, memory type, model, firmware, serial number and external
 * connectors. createFormContent must run first to lay out the widgets in a two-column grid.
 * populate then reads the instrument model, sets the widget values and, on XR and DBC loggers,
 * creates the per-channel card widgets. Both methods decide whether the logger is XR-class by
 * searching the instrument name for "XR" or "DBC". The shared channels array tells populate
 * whether the card widgets already exist.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class InstrumentMasterModePage extends RBRInstrumentFormPage implements IPropertyChangeListener {
	// Labels
	private static final String INTERNAL_SENSOR_CARDS = "Front-end cards found";
	private static final String NO_FRONTEND_CARDS = "There are no front-end cards on this logger";
	private static final String FEATURES = "Features";
	private static final String AVERAGING_LABEL = "Averaging";
	private static final String THRESHOLDING_LABEL = "Thresholding";
	private static final String HYSTERESIS_LABEL = "Hysteresis";
	private static final String PROFILING_LABEL = "6Hz profiling";
	private static final String HIGHRATE_SAMPLING_LABEL = "High rate sampling (2Hz etc)";
	private static final String WAVES_LABEL = "Waves";
	private static final String ENG_UNITS_LABEL = "Engineering Units";
	private static final String EXTENDED_DATA_RANGE_LABEL = "Extended data range";
	private static final String MODEM_LABEL = "Modem - level 3";
	private static final String BAUD_RATE_LABEL = "Default baud rate:";
	private static final String MEMORY_TYPE_LABEL = "Memory type:";
	private static final String SERIAL = "SERIAL";
	private static final String EXTERNAL_SERIAL_LABEL = "External serial connector";
	private static final String EXTERNAL_POWER_LABEL = "External power connector";
	
	/**
	 * Each label is the decimal rate; populate parses the labels back with Integer.parseInt, so
	 * they must stay plain numbers.
	 */
	private enum Bauds{
		BAUD_1200(1200),
		BAUD_2400(2400),
		BAUD_4800(4800),
		BAUD_9600(9600),
		BAUD_19200(19200);

		private Integer baud;
		Bauds(Integer baud) {this.baud = baud;}
		public String getBaudLabel(){return baud.toString();}
	}
		
	/**
	 * The flag splits the list: XR-class loggers are offered only the entries marked true and
	 * other loggers only those marked false, so a model must be flagged correctly to appear.
	 */
	private enum Models{
		DO1050("DO-1050", false),
		DR1050("DR-1050", false),
		TGR1050("TGR-1050", false),
		TGR1050HT("TGR-1050-HT", false),
		TGR1050P("TGR-1050-P", false),
		TR1050("TR-1050", false),
		TR1060("TR-1060", false),
		TDO2050("TDO-2050", false),
		TDR2050("TDR-2050", false),
		TGR2050("TGR-2050", false),
		TWR2050("TWR-2050", false),
		TWR2050HT("TWR-2050-HT", false),
		XR420("XR-420", true),
		XRX420("XRX-420", true),
		XR620("XR-620", true), 
		XRX620("XRX-620", true),
		DBC100("DBC-100", true);
		
		private String name;
		private Boolean isXRLogger;
		Models(String name, Boolean isXRLogger) {this.name = name; this.isXRLogger = isXRLogger;}
		public String getName(){return name;}
		public Boolean isXRLogger(){return isXRLogger;}
	}
	
	
	/**
	 * These are the choices in each voltage card combo, in this order; populate selects the first
	 * entry by default.
	 */
	private enum VoltageCards{
		VoltageRoll("Voltage (Rollover)"),
		VoltageMono("Voltage (Monotonic)"),
		DissolvedO2("Dissolved Oxygen"),
		FluoroCAuto("Fluorometry-C Autoranging"),
		FluoroRAuto("Fluorometry-R Autoranging"),
		FluoroPAuto("Fluorometry-P Autoranging"),
		FluoroUVAuto("Fluorometry-UV Autoranging"),
		FluoroC("Fluorometry-C"),
		FluoroR("Fluorometry-R"),
		FlouroP("Fluorometry-P"),
		FlouroUV("Fluorometry-UV"),
		PARBio("PAR - Biospherical"),
		PARLicor("PAR - Licor"),
		PH("pH"),
		Trans("Transmissometer"),
		TurbAuto("Turbidity - Autoranging"),
		Turb("Turbidity");
		
		private String label;
		VoltageCards(String label) {this.label = label;}
		public String getLabel(){return label;}
	}
	
 	private Logger debugLogger = Log4JLogger.getClientLogger();
	private Composite parent;
	private Section masterMainSection;
	private Composite loggerFWSerial;
	private Group internalSensorCards;
	private Group features;
	private Composite externalConnectors;

	private ClientLoggerModel instrument;
	/**
	 * Filled from the instrument in populate, in the same order as channels, so index i of both
	 * arrays refers to the same channel.
	 */
	private MeasuredChannel measuredchannels[] = null;

	/**
	 * Set in createFormContent before the model combo is filled, and set again in populate.
	 */
	private Boolean isXRLogger = false;
	
	// FeaturesGroup Widgets
	private Button Averaging;
	private Button Thresholding;
	private Button Hysteresis;
	private Button Profiling6Hz;
	private Button HighRateSampling;
	private Button Waves;
	private Button EngineeringUnits;
	private Button ExtendedDataRange;
	private Button Modem;
	/**
	 * Holds the widget for each card row, either a Combo or a Label; null means populate still has
	 * to build the card widgets.
	 */
	private Object[] channels;
	
	// BaudRate
	private Label baudRate;
	private Combo bauds;
	
	// LoggerFirmwareSerial
	private Text serialNumber;
	private Combo loggerModels;
	private Text firmware;
	
	// ExternalConnectors
	private Button externalSerial;
	private Button externalPower;
	
	// MemoryType
	private Label memoryTypeLabel;
	private Text memoryType;

	public InstrumentMasterModePage(final FormEditor editor, final String id, final String title,
			final ClientLoggerModel instrument) {
		super(editor, id, title, instrument);

		this.instrument = instrument;
	}

	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		// Create page content
		final ScrolledForm form = managedForm.getForm();
		final FormToolkit toolkit = managedForm.getToolkit();

		// Create the body
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		// Create the main section
		masterMainSection = toolkit.createSection(form.getBody(), Section.NO_TITLE);
		GridData g = new GridData(SWT.FILL, SWT.CENTER, true, false);
		g.widthHint = 632; 
		masterMainSection.setLayoutData(g);
		
		parent = toolkit.createComposite(masterMainSection);
		
		masterMainSection.setClient(parent);

		this.display = Display.getCurrent();
		
		// Two equal columns: the cards group, the firmware and serial row, and the connectors sit
		// in the left column, while the features group fills the right.
		GridLayout gridLayout = new GridLayout();
		
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.numColumns = 2;
		gridLayout.verticalSpacing = 2;		
		parent.setLayout(gridLayout);
		
		//add internal sensors cards widget here
		internalSensorCards = new Group(parent, SWT.NORMAL);
		
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.verticalSpacing = 10;
		internalSensorCards.setLayout(gridLayout);
		internalSensorCards.setEnabled(true);
		internalSensorCards.setText(INTERNAL_SENSOR_CARDS);
		
		g = new GridData(SWT.LEFT, SWT.NULL, false, false);
		g.minimumWidth = 200;
		g.heightHint = 100;
		internalSensorCards.setLayoutData(g);
		
		// XR and DBC loggers leave channels null so populate can build one widget per measured
		// channel; any other logger gets a single "no cards" label now, and populate then skips
		// the card step.
		if (instrument.getInstrumentName().contains("XR") || instrument.getInstrumentName().contains("DBC")) {
			this.isXRLogger = true;
		} else {
			channels = new Object[1];
			channels[0] = new Label(internalSensorCards, SWT.NONE);
			((Label) channels[0]).setText(NO_FRONTEND_CARDS);
		}
		
		//add features group
		features = new Group(parent, SWT.NORMAL);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.verticalSpacing = 1;
		features.setLayout(gridLayout);
		features.setEnabled(true);
		features.setText(FEATURES);
		
		// Spans one column and three rows: with the cards group in row 0, the features group fills
		// column 1 of rows 0 to 2, beside the cards, serial and connector rows.
		g = new GridData(SWT.LEFT, SWT.NULL, false, false, 1, 3);
		features.setLayoutData(g);
		//add button averaging
		Averaging = new Button(features, SWT.CHECK);
		Averaging.setText(AVERAGING_LABEL);
		//add button thresholding
		Thresholding = new Button(features, SWT.CHECK);
		Thresholding.setText(THRESHOLDING_LABEL);
		//add button hysteresis
		Hysteresis = new Button(features, SWT.CHECK);
		Hysteresis.setText(HYSTERESIS_LABEL);
		//add button profiling6hz
		Profiling6Hz = new Button(features, SWT.CHECK);
		Profiling6Hz.setText(PROFILING_LABEL);
		//add button highratesampling
		HighRateSampling = new Button(features, SWT.CHECK);
		HighRateSampling.setText(HIGHRATE_SAMPLING_LABEL);
		//add button waves
		Waves = new Button(features, SWT.CHECK);
		Waves.setText(WAVES_LABEL);
		//add button engineering units
		EngineeringUnits = new Button(features, SWT.CHECK);
		EngineeringUnits.setText(ENG_UNITS_LABEL);
		//add button extended data range
		ExtendedDataRange = new Button(features, SWT.CHECK);
		ExtendedDataRange.setText(EXTENDED_DATA_RANGE_LABEL);
		//add button modem
		Modem = new Button(features, SWT.CHECK);
		Modem.setText(MODEM_LABEL);
		
		// add baudRate widget		
		Composite baud = new Composite(features, SWT.NORMAL);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		baud.setLayout(gridLayout);
		baud.setEnabled(true);
		
		g = new GridData(SWT.LEFT, SWT.NULL, false, false);
		baud.setLayoutData(g);
		
		baudRate = new Label(baud, SWT.NONE);
		baudRate.setText(BAUD_RATE_LABEL);
		bauds = new Combo(baud, SWT.READ_ONLY);
		// Items follow enum order, so item i is the i-th Bauds value; for example, item 3 is
		// "9600".
		for(Bauds bauds : Bauds.values())
			this.bauds.add(bauds.getBaudLabel());
		//add memoryType widget		

		memoryTypeLabel = new Label(baud, SWT.NONE);
		memoryTypeLabel.setText(MEMORY_TYPE_LABEL);		
		memoryType = new Text(baud, SWT.READ_ONLY | SWT.BORDER);
		g = new GridData(SWT.LEFT, SWT.NULL, false, false);
		memoryType.setLayoutData(g);
		// Read-only and disabled: populate fills it from the instrument, and the user cannot
		// change it.
		memoryType.setEnabled(false);
		
		//add logger serial number widget
		loggerFWSerial = new Composite(parent, SWT.NORMAL);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.verticalSpacing = 10;
		loggerFWSerial.setLayout(gridLayout);
		loggerFWSerial.setEnabled(true);
		
		g = new GridData(SWT.LEFT, SWT.NULL, false, false);
		g.minimumWidth = 200;
		g.minimumHeight = 100;
		loggerFWSerial.setLayoutData(g);

		loggerModels = new Combo(loggerFWSerial, SWT.READ_ONLY);

		// Depends on isXRLogger being set above; for example, a name containing "XR" offers only
		// the five entries marked true, DBC-100 among them, and any other name offers the twelve
		// marked false.
		for(Models models : Models.values()){
			if ((models.isXRLogger() && isXRLogger) || (!models.isXRLogger() && !isXRLogger))
			this.loggerModels.add(models.getName());}
		
		//add firmware text
		firmware = new Text(loggerFWSerial, SWT.BORDER);
		g = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		g.widthHint = 40;
		firmware.setLayoutData(g);
		// Shows the firmware version as its toString text in a field that is disabled and not
		// editable.
		firmware.setText(instrument.getFirmwareVersion().toString());
		firmware.setEnabled(false);
		firmware.setEditable(false);
		
		//add logger serial number text
		serialNumber = new Text(loggerFWSerial, SWT.BORDER);
		serialNumber.setText(instrument.getSerialID());
		serialNumber.setEditable(true);
		serialNumber.setMessage(SERIAL);
		// Editable but limited to six characters; SERIAL is a hint shown while the field is empty.
		serialNumber.setTextLimit(6);
		
		//add external connectors widget
		externalConnectors = new Composite(parent, SWT.NORMAL);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.verticalSpacing = 2;
		externalConnectors.setLayout(gridLayout);
		externalConnectors.setEnabled(true);
		g = new GridData(SWT.LEFT, SWT.NULL, false, false);
		g.minimumWidth = 200;
		externalConnectors.setLayoutData(g);
		this.externalSerial = new Button(externalConnectors, SWT.CHECK);
		this.externalSerial.setText(EXTERNAL_SERIAL_LABEL);
		this.externalPower = new Button(externalConnectors, SWT.CHECK);
		this.externalPower.setText(EXTERNAL_POWER_LABEL);

	}
	@Override
	protected void populate(){
		try {
			// The channels == null test builds the card widgets only once, even if populate is
			// called again; the else branch runs only while channels is still null for a non-XR
			// name.
			if (channels == null && (instrument.getInstrumentName().contains("XR") || instrument.getInstrumentName().contains("DBC"))) {
				this.isXRLogger = true;
				measuredchannels = instrument.getInstrumentChannels();
				channels = new Object[measuredchannels.length];
				for (int i =0; i< measuredchannels.length; i++) {
					// Voltage-type channels get a read-only combo preset to "Voltage (Rollover)";
					// the others get a label with a fixed prefix followed by the channel's
					// calibration name.
					if (this.isVoltageCard(measuredchannels[i])) {						
						channels[i] = new Combo(internalSensorCards, SWT.READ_ONLY);
						for (VoltageCards cards: VoltageCards.values()) 
							((Combo) channels[i]).add(cards.getLabel());
						((Combo) channels[i]).select(0);
					} else {
						channels[i] = new Label(internalSensorCards, SWT.NONE);
						((Label) channels[i]).setText("0F FFFFFD " + measuredchannels[i].getType().getCalibrationName());					}
				}
			} else if (channels == null) {
				channels = new Object[1];
				channels[0] = new Label(internalSensorCards, SWT.NONE);
				((Label) channels[0]).setText("There are no front-end cards on this logger");		
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		// Selects the item whose parsed value equals the instrument's connection speed, so 9600
		// selects index 3; a speed not in Bauds leaves the combo with no selection.
		for (int i =0; i<bauds.getItemCount(); i++)
			if (instrument.getConnectionSpeed().equals(Integer.parseInt(bauds.getItem(i))))
				bauds.select(i);			
		
		// The match ignores case, so a model reported as "xr-620" selects "XR-620"; a model
		// missing from the filtered list selects nothing.
		for (int i =0; i<loggerModels.getItemCount(); i++)
			if (instrument.getModel().equalsIgnoreCase(loggerModels.getItem(i)))
				loggerModels.select(i);

		// All the setters share one try block: if one getter throws, the error is logged and the
		// setters after it are skipped, so those widgets keep their defaults.
		try {		
				this.externalSerial.setSelection(instrument.hasStreaming());
				this.externalPower.setSelection(instrument.hasExternalPowerConnector());
				this.Averaging.setSelection(instrument.hasAveraging());
				this.Waves.setSelection(instrument.hasWaves());
				this.Thresholding.setSelection(instrument.hasThresholding());
				this.Hysteresis.setSelection(instrument.hasThresholdingHysteresis());
				this.Profiling6Hz.setSelection(instrument.has6HzProfiling());
				this.EngineeringUnits.setSelection(instrument.hasEngineeringUnitsOutput());
				this.memoryType.setText(instrument.getMemoryType());
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}		
	}

	/**
	 * Nothing is refreshed here; widget values change only in populate.
	 */
	@Override
	protected void update() {
		
	}

	/**
	 * Property change events are received but ignored.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
	}

	//here store all cards which need a voltage combo
	public Boolean isVoltageCard (MeasuredChannel calibration) {
		// A case-sensitive substring test on the calibration name, which is why both "ph" and "pH"
		// and both spellings of dissolved are listed; for example, "Turbidity" matches "Turb" and
		// returns true, while "Temperature" matches nothing and returns false.
		String ch = calibration.getType().getCalibrationName();
		if (ch.contains("ph") || ch.contains("Turb") || ch.contains("Trans") || ch.contains("Disolved") || ch.contains("Dissolved") || 
			ch.contains("pH") || ch.contains("Voltage") || ch.contains("PAR")) 
			return true;
		else return false;
	}
	
}

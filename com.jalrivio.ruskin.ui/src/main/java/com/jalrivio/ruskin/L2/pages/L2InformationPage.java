/*
 * Shows an instrument's information page as a form tab: details, power, logging status, a
 * memory-usage bar, a channel table, an optional developer section and an optional firmware-update
 * notice. createFormContent builds the widgets once, then calls populate, which fills them from
 * the ClientL2Model and calls update for the values that change (memory, clock, state,
 * calibration). update reads the model on the calling thread and posts widget changes through
 * display.asyncExec, and the memory canvas's paint listener draws from the memoryEstimate and
 * memoryText fields that update sets. The battery button and the firmware-update button start work
 * that reports back through the same model and display.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.L2.tables.ChannelNameProvider;
import com.jalrivio.ruskin.L2.tables.InfoPageTableContentProvider;
import com.jalrivio.ruskin.actions.AutomaticUpdateFirmwareDialog;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.LoggerCommands;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TableViewer;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class L2InformationPage extends L2FormPage {

	protected IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private Logger debugLogger = Log4JLogger.getClientLogger();

	private static final String FW_UNSUPPORTED = Messages.InstrumentInformationPage_FW_UNSUPPORTED;

	/**
	 * Display.getCurrent() returns null off the UI thread, so the page must be constructed on the
	 * UI thread. ORANGE is made with new Color and is owned by the page, so dispose frees it; the
	 * system colours below belong to the display and must not be disposed.
	 */
	private final Color ORANGE = new Color(Display.getCurrent(),RGBConstants.ORANGE);
	private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private final Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	protected final Color GREEN = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
	/**
	 * Joda pattern used by datetimeformatter for the logger clock label in both the status section
	 * and update.
	 */
	protected static final String simpledateformat = "dd/MMM/yyyy   HH:mm:ss";
	protected final DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern(simpledateformat);

	// GUI
	private Text nameText;
	private Text serialText;
	private Text firmwareVersionText;
	private Text linkText;
	private Text baudText;
	private Text powerSourceText;
	private Text intPowerText;
	private Text svnText;
	private Label connectionSpeedLabel;
	private Table channelTable;
	private TableViewer channelTableViewer;
	private ClientL2Model instrument;
	private FormToolkit ftk;
	private Composite parent;
	private Composite loggerSectionComposite;
	private Composite updateComposite;
	private Label updateRuskinLabel;
	private Label isNotCalibratedLabel;
	private Label svnLabel;
	private Button updateButton;

	protected Button internalVoltageButton;
	private Group detailsGroup;
	private Group powerGroup;
	private Group statusGroup;
	private Group developerGroup;
	private Label loggerTime;
	private Label loggerStatus;
	private Canvas memoryCanvas;
	/**
	 * Text drawn over the memory bar; update sets it and drawBar paints it.
	 */
	private String memoryText="";
	/**
	 * Percentage of memory used, set by update; while null the paint listener draws nothing.
	 */
	private Integer memoryEstimate;
	private Integer memoryCapacity;
	private Double firmwareVersion;
	protected IRuskinChannel[] measuredChannels = null;
	private String firmwarePath;
	/**
	 * Locale.ENGLISH keeps a '.' as the decimal separator; createFormContent applies the "0.000"
	 * pattern before populate formats the firmware version with it.
	 */
	DecimalFormat threeDec =(DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);
	/**
	 * Repaint counter for the non-Windows tooltip in drawBar; it only takes the values 0 and 1.
	 */
	private Integer callTimes = 0;
	private Integer memInUse;
	/**
	 * Latches to true the first time update sees a calibrated instrument and is never set back to
	 * false.
	 */
	private boolean isCalibrated;

	/**
	 * Creates an instance of the L2InformationPage.
	 * 
	 * @param h
	 *            The editor containing this page.
	 * @param id
	 *            The id of the page's tab.
	 * @param title
	 *            The title to give the page.
	 * @param l2
	 *            The instrument that has data to present on this page.
	 */
	public L2InformationPage(FormEditor h, String id, String title,	final ClientL2Model l2) {
		super(h, id, title, l2);
		// Every section builder, populate, update and the background thread read the instrument
		// through this field.
		instrument = l2;
	}

	public void dispose() {
		super.dispose();
		// Only ORANGE is released here, as it is the one colour this page created.
		if (ORANGE != null && !ORANGE.isDisposed()) {
			ORANGE.dispose();
		}
	}


	@Override
	protected void createFormContent(IManagedForm managedForm) {

		super.createFormContent(managedForm);
		// The same zero-margin GridLayout is set on the form body and its parent so the page
		// content fills the tab without a border.
		ScrolledForm form = managedForm.getForm();
		ftk = managedForm.getToolkit();
		GridLayout gl = new GridLayout();
		gl.marginWidth=0;
		gl.verticalSpacing = 0;
		gl.marginHeight=0;
		form.getBody().setLayout(gl);
		form.getParent().setLayout(gl);
		form.getBody().setLayoutData(new GridData());

		parent = ftk.createComposite(form.getBody());
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		layout.marginTop=0;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData());
		// Read before the sections are built because the update-notice test below,
		// createUpdateMessageSection and populate all compare this value.
		firmwareVersion = instrument.getFirmwareVersion();
		// Must run before populate, which formats firmwareVersion with threeDec.
		threeDec.applyLocalizedPattern("0.000");
		
		// Sections fill the three-column grid in call order: logger properties, channel table,
		// then the developer group when it is created; the update notice spans all three columns
		// on a row of its own.
		createLoggerPopertySection(parent);
		createChannelSection(parent);
		createDeveloperSection(parent);
		// create Button/label for update availability too
		if ((instrument.containsParos() && (firmwareVersion > Version.MAX_L2_MANLY_SUPPORTED_FIRMWARE_VERSION||
				firmwareVersion<Version.MAX_L2_MANLY_SUPPORTED_FIRMWARE_VERSION)) ||
				(!instrument.containsParos() && (firmwareVersion > Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION||
						firmwareVersion<Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION))){

			// Reached only when the version differs from the maximum for the instrument type
			// (Paros instruments use the MANLY maximum); a version equal to the maximum shows no
			// notice.
			createUpdateMessageSection(parent);
		}
		// Fills the widgets just made; it does nothing if the page is not active.
		populate();

	}

	private void createLoggerPopertySection(Composite parent) {

		// information section
		loggerSectionComposite = new Composite(parent, SWT.NONE);
		loggerSectionComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		loggerSectionComposite.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false));
		// Two columns: the details and power groups sit side by side and the status group below
		// spans both.
		GridLayout layout = new GridLayout(2,false);
		layout.marginWidth=0;
		layout.marginHeight=0;
		loggerSectionComposite.setLayout(layout);
		
		// details section
		detailsGroup = new Group(loggerSectionComposite, SWT.NONE);
		detailsGroup.setText(Messages.L2InformationPage_DETAILS_GROUP);
		detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3));
		detailsGroup.setLayout(new GridLayout( 2,false));
		detailsGroup.setBackground(WHITE);
		
		// name
		Label nameLabel = new Label(detailsGroup, SWT.NONE);
		nameLabel.setText(Messages.L2InformationPage_MODEL+":");
		nameText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// serial
		Label serialLabel = new Label(detailsGroup, SWT.NONE);
		serialLabel.setText(Messages.L2InformationPage_SERIAL+":");
		serialText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		serialText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// firmware
		Label firmwareVersionLabel = new Label(detailsGroup, SWT.NONE);
		firmwareVersionLabel.setText(Messages.L2InformationPage_FIRMWARE+": ");
		firmwareVersionText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		// powerGroup section
		powerGroup = new Group(loggerSectionComposite, SWT.NONE);
		powerGroup.setText(Messages.L2InformationPage_POWER_GROUP);
		powerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3));
		powerGroup.setLayout(new GridLayout( 3,false));
		powerGroup.setBackground(WHITE);

		// power source
		Label powerSourceLabel = new Label(powerGroup, SWT.NONE);
		powerSourceLabel.setText(Messages.L2InformationPage_POWER+":");
		powerSourceText = ftk.createText(powerGroup, "", SWT.READ_ONLY);
		powerSourceText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,1,1));

		// internal power
		new Label(powerGroup, SWT.NONE);
		Label intPowerLabel = new Label(powerGroup, SWT.NONE);
		intPowerLabel.setText(Messages.L2InformationPage_INTERNAL+":");

		intPowerText = ftk.createText(powerGroup, "", SWT.READ_ONLY);
		GridData gdpowertext = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gdpowertext.widthHint = 50;
		gdpowertext.minimumWidth = 50;
		intPowerText.setLayoutData(gdpowertext);
		
		// power image button
		internalVoltageButton = new Button(powerGroup,SWT.PUSH);
		internalVoltageButton.setImage(com.jalrivio.ruskin.ui.Activator.getDefault().getImageRegistry().get("icons/duracell.png"));
		GridData gdbutton = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		internalVoltageButton.setLayoutData(gdbutton);
		
		// connection
		Label connectionLabel = new Label(detailsGroup, SWT.NONE);
		connectionLabel.setText(Messages.L2InformationPage_CONNECTION+":");
		
		linkText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		linkText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The baud row exists only for serial links; populate writes baudText and shows
		// connectionSpeedLabel under the same test, so the link must not change between building
		// and populating.
		if (instrument.getLink().equals(Link.SERIAL)) {
			connectionSpeedLabel = ftk.createLabel(detailsGroup, Messages.L2InformationPage_BAUD+":");
			baudText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
			baudText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			// Placeholder; populate replaces it with the instrument's actual connection speed.
			baudText.setText("115200");
		}
		
		// status section
		statusGroup = new Group(loggerSectionComposite, SWT.NONE);
		statusGroup.setText(Messages.L2InformationPage_STATUS_GROUP);
		statusGroup.setLayoutData(new GridData(SWT.FILL,SWT.FILL, false ,true,2,3));
		statusGroup.setLayout(new GridLayout( 1,false));
		statusGroup.setBackground(WHITE);

		// state and time
		try {
			loggerStatus = new Label(statusGroup, SWT.BORDER);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			loggerStatus.setLayoutData(gd);
			loggerTime = new Label(statusGroup, SWT.NULL);
			loggerTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			loggerStatus.setText(" "+instrument.getInstrumentState().getMessage());
			loggerStatus.setBackground(stateColor(instrument.getInstrumentState()));
			loggerTime.setText(datetimeformatter.print(instrument.getTime()));
		} catch (RBRInstrumentException e1) {
			debugLogger.error(e1.getMessage());
		}

		// memory estimate
		memoryCanvas = new Canvas(statusGroup, SWT.NONE);
		GridData g2 = new GridData(SWT.FILL,SWT.FILL,true,false);
		g2.heightHint=20;
		memoryCanvas.setLayoutData(g2);
		// The listener paints nothing until update has computed memoryEstimate.
		memoryCanvas.addPaintListener(new MemoryPaintListener());
		memoryCanvas.setBackground(WHITE);

		// calibrated
		isNotCalibratedLabel = new Label(statusGroup, SWT.NONE);
		isNotCalibratedLabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,2,1));
		isNotCalibratedLabel.setText(" ");
		isNotCalibratedLabel.setForeground(RED);

		// On Windows each label gets an explicit white background to match the white groups.
		if(isWindows()){
			detailsGroup.setBackground(WHITE);
			nameLabel.setBackground(WHITE);
			serialLabel.setBackground(WHITE);
			firmwareVersionLabel.setBackground(WHITE);
			powerSourceLabel.setBackground(WHITE);
			intPowerLabel.setBackground(WHITE);
			connectionLabel.setBackground(WHITE);
			if (connectionSpeedLabel != null) connectionSpeedLabel.setBackground(WHITE);
			statusGroup.setBackground(WHITE);
			loggerTime.setBackground(WHITE);
			isNotCalibratedLabel.setBackground(WHITE);
			isNotCalibratedLabel.setForeground(RED);

		}

		// The voltage query runs on its own thread (BatteryVoltageUpdateThread) so the UI is not
		// held while the instrument answers.
		internalVoltageButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event) {
				batteryVoltageUpdateButtonSelected(LoggerCommands.Key.INT);
			}
		});
	}

	
/**
 * Builds the channel table; layoutChannelDescriptionTable must add the columns before setInput so
 * the label provider has columns to fill.
 */
private void createChannelSection(Composite parent) {
		
		Composite channelComposite = new Composite(parent, SWT.NONE);
		GridData layoutdata = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = false;
		gl.marginWidth = 0;
		gl.marginBottom=0;
		gl.marginHeight=0;
		channelComposite.setLayout(gl);
		channelComposite.setLayoutData(layoutdata);
		channelComposite.setBackground(WHITE);
		
		// channel section
		channelTable = new Table(channelComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		channelTable.setLayoutData(gd);
		channelTable.setFont(FontConstants.getDefaultUnicodeFont());

		channelTableViewer = new TableViewer(channelTable);
		channelTableViewer.setContentProvider(new ChannelNameProvider());
		channelTableViewer.setLabelProvider(new InfoPageTableContentProvider());
		layoutChannelDescriptionTable(channelTable);
		channelTableViewer.setInput(instrument);
	
		channelTableViewer.getTable().getColumn(0).pack();
		channelTableViewer.getTable().getColumn(1).pack();
		
		// The Sensor column starts at 55 px and is packed only if some non-null channel's sensor
		// model string is longer than its header; for example a 7-character model beats the
		// 6-character "Sensor" and triggers pack.
		TableColumn tcol = channelTableViewer.getTable().getColumn(2);
		measuredChannels = (IRuskinChannel[]) instrument.getInstrumentChannels();
		for(int i=0;i<measuredChannels.length;i++){
			if(!(measuredChannels[i]==null)){
				if(measuredChannels[i].getType().getSensorModel().length() > tcol.getText().length()){
					tcol.pack();
				}
			}
		}
		
	}

	/**
	 * Adds the developer group only for a non-simulated instrument started with the MASTERMODE or
	 * DEVELOPER command-line flag; populate uses the same test before writing svnText.
	 */
	private void createDeveloperSection(Composite parent) {
		
		if (!instrument.isSimulated()) {
			if ( (CommandLine.getSingleton().isSet(CommandLine.MASTERMODE) || CommandLine.getSingleton().isSet(CommandLine.DEVELOPER))) {
				// developer section
				developerGroup = new Group(parent, SWT.NONE);
				developerGroup.setText(Messages.L2InformationPage_DEVELOPER_GROUP);
				developerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
				developerGroup.setLayout(new GridLayout( 2,false));
				developerGroup.setBackground(WHITE);
				// svn
				svnLabel = new Label(developerGroup, SWT.NONE);
				svnLabel.setText(Messages.L2InformationPage_SVN+":");
				svnText = ftk.createText(developerGroup, "", SWT.READ_ONLY);
				svnText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				if(isWindows()){
					svnLabel.setBackground(WHITE);
				}
			}
		}
	}
	
	/**
	 * Firmware above the maximum for the instrument type gets a single unsupported-firmware label
	 * across all three columns; firmware below it gets an outdated-firmware row.
	 */
	private void createUpdateMessageSection(Composite parent) {
		
		if (instrument.containsParos() ? (firmwareVersion
				.doubleValue() > Version.MAX_L2_MANLY_SUPPORTED_FIRMWARE_VERSION
				.doubleValue()) : (firmwareVersion.doubleValue() > Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION
				.doubleValue())) {

			updateRuskinLabel = ftk.createLabel(parent, FW_UNSUPPORTED);
			updateRuskinLabel.setLayoutData(new GridData(SWT.FILL,
					SWT.CENTER, false, false, 3, 1));
			updateRuskinLabel.setForeground(WHITE);
			updateRuskinLabel.setBackground(WHITE);
			// The later ORANGE call decides the text colour.
			updateRuskinLabel.setForeground(ORANGE);
			updateRuskinLabel.setText(Messages.InstrumentInformationPage_FW_UNSUPPORTED);
		} else {
			// Outdated firmware: the row is a two-column composite holding the message and, on
			// Windows with a USB link, an update button.
			if (instrument.containsParos() ? (firmwareVersion
					.doubleValue() < Version.MAX_L2_MANLY_SUPPORTED_FIRMWARE_VERSION
					.doubleValue()) : (firmwareVersion.doubleValue() < Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION
					.doubleValue())) {

				// update available
				updateComposite = new Composite(parent, SWT.NONE);
				updateComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
				updateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				GridLayout gl = new GridLayout(2,false);
				gl.marginWidth=0;
				gl.marginHeight=0;
				updateComposite.setLayout(gl);
				updateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,3,1));
				updateRuskinLabel = ftk.createLabel(updateComposite, FW_UNSUPPORTED);
				updateRuskinLabel.setLayoutData(new GridData(SWT.FILL,
						SWT.CENTER, false, false));
				updateRuskinLabel.setForeground(WHITE);
				updateRuskinLabel.setBackground(WHITE);
				updateRuskinLabel.setForeground(ORANGE);
				// Initial text; the Windows non-USB and non-Windows branches below replace it with
				// their own message.
				updateRuskinLabel.setText(Messages.L2InformationPage_OUTDATED_FW);

				if (isWindows() && instrument.getLink().equals(Link.USB)) {
					updateButton = new Button(updateComposite, SWT.PUSH);
					updateButton
							.setText("Update firmware");
					// UpdateListener resolves the firmware file and opens the automatic update
					// dialog.
					updateButton.addSelectionListener(new UpdateListener());
					updateButton.setBackground(WHITE);
					updateButton
							.setToolTipText(Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP);
				} else if (isWindows() && !instrument.getLink().equals(Link.USB)) {
					updateRuskinLabel
							.setText(Messages.L2InformationPage_WIN_OUTDATED_FW);
				} else {
					updateRuskinLabel
							.setText(Messages.L2InformationPage_MAC_OUTDATED_FW);
				}
			}

		}
	}

	/**
	 * Sets the three columns (#, Parameter, Sensor); only the Sensor column gets a fixed width,
	 * and createChannelSection packs the first two after input is set.
	 */
	private void layoutChannelDescriptionTable(Table table) {
		table.setFont(FontConstants.getDefaultUnicodeFont());

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText("#");
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Parameter");
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Sensor");
		column.setWidth(55);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

	}

	/**
	 * Copies the instrument's static properties into the widgets and then calls update for the
	 * changing ones.
	 */
	public void populate() 	{

		// The page may already be torn down when this runs, so disposed widgets are never touched.
		if (parent.isDisposed()) {
			return;
		}
		if (isActive()) {

			// Re-read so measuredChannels reflects the instrument's current channel list.
			measuredChannels = (IRuskinChannel[]) instrument.getInstrumentChannels();

			String name = instrument.getModel();
			nameText.setText(name);

			serialText.setText(instrument.getSerialID());
			if(instrument.isCalibrated()){
				isNotCalibratedLabel.setText(" ");
			}else{
				isNotCalibratedLabel.setText(Messages.L2InformationPage_INSTRUMENT_UNCALIBRATED);
			}

			// With the "0.000" pattern a version of 1.1 shows as "1.100".
			firmwareVersionText.setText(threeDec.format(firmwareVersion));
			// An orange background marks firmware newer than the maximum for the instrument type;
			// a developer build also gets orange text.
			if (instrument.containsParos()) {
				if (firmwareVersion > Version.MAX_L2_MANLY_SUPPORTED_FIRMWARE_VERSION){
					firmwareVersionText.setBackground(ORANGE);
				}
			} else  {
				if (firmwareVersion > Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION){
					firmwareVersionText.setBackground(ORANGE);
				}
			}
			if (instrument.isDeveloperVersion()) {
				firmwareVersionText.setForeground(ORANGE);
			}

			linkText.setText(instrument.getLink().toString());
			if (instrument.getLink().equals(Link.SERIAL)){
				baudText.setText(instrument.getSerialConnectionSpeed().toString());
				baudText.setVisible(true);
				connectionSpeedLabel.setVisible(true);
			}

			if (!instrument.isSimulated()) {
				if ( (CommandLine.getSingleton().isSet(CommandLine.MASTERMODE) || CommandLine.getSingleton().isSet(CommandLine.DEVELOPER)) ) {
					svnText.setText(instrument.getSVNVersion().toString());
				}
			}
			powerSourceText.setText(instrument.getPowerSource().getName());

			intPowerText.setText(instrument.getInternalPower().toString()+"V");
			// Must be set before update, which divides by memoryCapacity; unboxing it while still
			// null would throw.
			memoryCapacity = instrument.getMemoryCapacity();
			update();
		}


	}



	/**
	 * Decides from the os.name system property whether platform-specific backgrounds, messages and
	 * tooltip handling apply.
	 */
	public static boolean isWindows() {
		if(System.getProperty("os.name").contains("Windows")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Reads memory, clock and state from the instrument, computes the bar text and percentage,
	 * then posts the widget changes to the UI thread.
	 */
	@Override
	protected void update() {
		try {

			memInUse = instrument.getMemoryUsed();
			final LocalDateTime time = instrument.getTime();
			final L2State state = instrument.getInstrumentState();
			// Example: 5,000,000 bytes used of 20,000,000 gives 25. With a capacity of 0 the
			// double division gives Infinity (or NaN when nothing is used), which intValue turns
			// into Integer.MAX_VALUE (or 0).
			memoryEstimate =  Double.valueOf(((double)memInUse/(double)memoryCapacity)*100.0).intValue();
			
			// Above 10 MiB (10,485,760 bytes) the text is in MB, above 10 KiB (10,240 bytes) in
			// KB, otherwise in bytes; for example 20,971,520 bytes shows as 20.00 MB and 5,000
			// bytes as "5000 bytes".
			if (memInUse > (1024*1024*10)){
				Double dm = (double)memInUse/(1024*1024);
				memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f MB", dm);
			}else if(memInUse > (10*1024)){
				Double dm = (double)memInUse/(1024);
				memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f KB", dm);
			}else{
				memoryText ="Memory used: "+memInUse + " bytes";
			}
			if(isCalibrated==false && instrument.isCalibrated()){
				isCalibrated=true;
			}
			// state and time are final locals so the runnable sees the values read on this thread.
			display.asyncExec(new Runnable() {
				public void run() {

					// The runnable runs later, when the page may have been closed.
					if (parent.isDisposed()) {
						return;
					}
					if(isCalibrated==false){
						isNotCalibratedLabel.setText(Messages.L2InformationPage_INSTRUMENT_UNCALIBRATED	);
					}else{
						isNotCalibratedLabel.setText(" ");
					}
						
						loggerStatus.setText(" "+state.getMessage());
						loggerStatus.setBackground(stateColor(state));
						loggerTime.setText(datetimeformatter.print(time));
						// Triggers MemoryPaintListener to draw from the memoryEstimate and
						// memoryText just set.
						memoryCanvas.redraw();
					
				}

			});

		} catch (RBRInstrumentException rxe) {
			// On failure nothing is posted, so the widgets keep their previous values.
			debugLogger.error(rxe.getMessage());
		}

	}

	
	
	/**
	 * Returns the background colour of the status label for the given state.
	 */
	protected Color stateColor(L2State state)
	{
		// Yellow for DISABLED, PENDING, FINISHED, STOPPED and ERASING; green only for LOGGING; red
		// for MEMFULL, ERROR and any other state. System colours come from the current display, so
		// this runs on the UI thread.
		Color sc;
		if (state==L2State.DISABLED)
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		else if (state==L2State.PENDING)
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		else if (state==L2State.LOGGING)
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
		else if (state==L2State.FINISHED)
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		else if (state==L2State.STOPPED)
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		else if (state==L2State.MEMFULL)
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		else if (state==L2State.ERASING)
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		else if (state==L2State.ERROR)
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		else
			sc=Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		
		return sc;
	}

	/**
	 * Draws the bar in red once usage is over 100 percent, in green otherwise.
	 */
	class MemoryPaintListener implements PaintListener {
		public void paintControl(PaintEvent e) {
			if(memoryEstimate!=null){
			drawBar(e, memoryEstimate, (memoryEstimate > 100 ? RED : GREEN));
			}
		}   
	}
	
	/**
	 * Draws an outlined rounded bar, fills it in proportion to percent, then writes memoryText
	 * over it.
	 */
	private void drawBar(PaintEvent e, Integer percent, Color color) {

		Canvas widget = (Canvas)e.widget;

		// The outline spans 0..w, so w is one less than the canvas width.
		int w = widget.getSize().x-1;
		int h = widget.getSize().y-1;

		int width = 0;
		// Zero or negative percent leaves width 0; over 100 fills the whole canvas. Example: a 201
		// px canvas gives w = 200, so 25 percent fills 200 * 25 / 100 = 50 px.
		if (percent > 0) {
			if (percent > 100.0) {
				width = w+1;
			} else {
				width = (w * percent) / 100;
			}
		}

		e.gc.setForeground(color);

		e.gc.setLineWidth(1);
		e.gc.drawRoundRectangle(0,0,w,h,10,10);
		e.gc.setBackground(color);
		// Fills of 10 px or less are skipped, as they are not wider than the 10 px corner arcs.
		if (width>10) {
			e.gc.fillRoundRectangle(0,0,width,h,10,10); 
		}
		e.gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		// The text is drawn 3 px lower when the OS name contains "win", otherwise at the top.
		if (Platform.getOS().contains("win")) {
			e.gc.drawString(memoryText , 10, 3, true);
		} else {
			e.gc.drawString(memoryText , 10, 0, true);
		}
        if(isWindows()){
        	memoryCanvas.setToolTipText(memInUse+" bytes");
        }else{
        	// only set the tooltip on every other repaint
        	if(callTimes ==0){
        		memoryCanvas.setToolTipText(memInUse+" bytes");
        	}else if(callTimes ==1){
        		callTimes=-1;
        	}
        	callTimes++;
        }
	}

	/**
	 * Each press starts a new thread, so overlapping presses can query the instrument at the same
	 * time.
	 */
	private void batteryVoltageUpdateButtonSelected(LoggerCommands.Key key) {
		(new BatteryVoltageUpdateThread(key)).start();
	}

	/**
	 * Asks the instrument for a fresh reading of the given power value, stores it in the model,
	 * and shows it in intPowerText.
	 */
	private class BatteryVoltageUpdateThread extends Thread {
		LoggerCommands.Key key;
		public BatteryVoltageUpdateThread(LoggerCommands.Key key) {
			this.key = key;
		}
		@Override
		public void run() {
			try {
				// Blocking instrument call made off the UI thread; the widget is then updated
				// through asyncExec.
				Double val = instrument.getUpdatedPowerValue(key);
				instrument.setInternalPower(val);
				final String batteryVoltage = val.toString();
				final Text textBox = intPowerText;
				display.asyncExec(new Runnable() {
					public void run() {
						// Abandon if widget disposed(editor page is closing down).
						if(textBox.isDisposed())
							return;
						textBox.setText(batteryVoltage+"V");
					}
				});

			} catch (RBRInstrumentException e) {
				// On failure the model and text box keep their earlier voltage.
				debugLogger.error("Failed to read voltage: " + e.getMessage());
			}
		}
	}

	/**
	 * Finds the firmware file in the update bundle (manly.rbrfw for Paros instruments,
	 * firmware.rbrfw otherwise) and stores its local file path in firmwarePath.
	 */
	private void initialize(Boolean manly) {
		URL url = FileLocator.find(com.jalrivio.ruskin.update.Activator.getDefault().getBundle(), 
				manly ? new Path("/L2Firmware/manly.rbrfw"):new Path("/L2Firmware/firmware.rbrfw"), Collections.EMPTY_MAP);
		try {
			// toFileURL gives a URL on the local file system so the path can be handed to the
			// update dialog.
			URL fileURL = FileLocator.toFileURL(url);
			this.firmwarePath  = fileURL.getPath();

			if (isWindows()) {
				// On Windows the URL path has a leading slash before the drive, so
				// "/C:/x/firmware.rbrfw" becomes "C:/x/firmware.rbrfw".
				if (this.firmwarePath.substring(0, 1).equals("/"))
					this.firmwarePath = this.firmwarePath.substring(1);
			}
		} catch (IOException e1) {	
			// firmwarePath then keeps its previous value, which is null on first use.
			debugLogger.info("Can't find the file ");
		}
	}
	
	/**
	 * Button handler for outdated firmware: resolves the file for the instrument type, then opens
	 * the update dialog with the instrument's port and that path.
	 */
	private class UpdateListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			initialize(instrument.containsParos());

			new AutomaticUpdateFirmwareDialog(instrument.getPort(), firmwarePath);
		}
	}

}

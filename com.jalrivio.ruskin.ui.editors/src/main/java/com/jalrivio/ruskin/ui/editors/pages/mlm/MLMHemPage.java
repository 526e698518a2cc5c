/*
 * Builds an Eclipse form page that shows the device description held in the dirty copy of a
 * ClientMLMModel, and writes the user's edits back into that description. createFormContent lays
 * out three columns of SWT groups, fills them with populate and only then attaches the listeners,
 * so the first fill does not mark the model dirty. Each listener converts a widget value into the
 * description's units, stores it and calls setDirty, which flags the dirty model and enables Save
 * and Revert. Discover and save run on background threads; until they finish, the groups are
 * disabled and canLeavePage is false. A separate thread refreshes the time label once a second
 * until dispose stops it.
 */
package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.ui.editors.Activator;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import java.util.ArrayList;

import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Editor page for the HEM settings of a ClientMLMModel. Widgets are fields so that the listeners,
 * populate, disableWidgets and the inner threads can all reach them after createFormContent has
 * built them.
 */
public class MLMHemPage extends FormPage {
	/**
	 * Page id passed to FormPage in the constructor.
	 */
	public static String ID = "HEM"; //$NON-NLS-1$
	
	/**
	 * "hh" is a 12-hour clock and "aa" adds the half-day marker, so the label shows both the date
	 * and an am/pm time.
	 */
	private static final String DATEFORMAT = "dd/MM/yyyy   hh:mm:ss aa"; //$NON-NLS-1$
	/**
	 * Shared by every place that prints model.getHEMTime() into timeLabel, including the
	 * background refresh.
	 */
	private static final DateTimeFormatter DATEFORMATTER = DateTimeFormat.forPattern(DATEFORMAT);
	
	/**
	 * Display strings for the trigger combo, parallel by index to SEND_CHAR_HEX_VALUES. The
	 * listener maps a combo index to a hex code and populate maps a hex code back to an index, so
	 * both lists must keep the same order and length.
	 */
	private static String SEND_CHAR_VALUES[] = { "CR x0D", "LF x0A" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static ArrayList<String> SEND_CHAR_HEX_VALUES = new ArrayList<String>();
	static {
		SEND_CHAR_HEX_VALUES.add("0D"); //$NON-NLS-1$
		SEND_CHAR_HEX_VALUES.add("0A"); //$NON-NLS-1$
	}
	
	/**
	 * Display strings for the escape combo, parallel by index to ESCAPE_CHAR_HEX_VALUES in the
	 * same way as the trigger lists.
	 */
	private static String ESCAPE_CHAR_VALUES[] = { "(Ctrl-A) x01", "(Ctrl-B) x02", "(Ctrl-C) x03" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static ArrayList<String> ESCAPE_CHAR_HEX_VALUES = new ArrayList<String>();
	static {
		ESCAPE_CHAR_HEX_VALUES.add("01"); //$NON-NLS-1$
		ESCAPE_CHAR_HEX_VALUES.add("02"); //$NON-NLS-1$
		ESCAPE_CHAR_HEX_VALUES.add("03"); //$NON-NLS-1$
	}

	
	/**
	 * Baud choices for the read-only combo; the listener parses the selected entry into an
	 * Integer, and populate selects an entry by matching the description's baud as text.
	 */
	private static String BAUD_VALUES[] = {
		"1200", "2400", "4800", "9600", "19200", "115200" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$  //$NON-NLS-6$
	/**
	 * Display.getCurrent() is read while the instance fields are initialized, so the page must be
	 * constructed on the UI thread. The white colour is a system colour and is not disposed here.
	 * The orange colour is created by this page and released in dispose.
	 */
	private Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private Color colourOrange = new Color(Display.getCurrent(), RGBConstants.ORANGE);

	/**
	 * Set false while a discover or save is running, and true again in their completion code;
	 * canLeaveThePage consults it so the editor cannot switch pages mid-operation.
	 */
	private boolean canLeavePage = true;
	
	/**
	 * Started at the end of createFormContent and stopped in dispose.
	 */
	private UpdateTimeThread timeThread = null;
	
	private ClientMLMModel model;
	/**
	 * The description object that every listener writes into. It is re-read from the dirty model
	 * after a revert, so edits always go to the object the dirty model currently holds.
	 */
	private HEMDescription hemDesc;

	protected Button saveButton;
	protected Button revertButton;
	protected Button discoverButton;
	
	protected Label timeLabel;
	protected Label retryLabel;
	protected Label charTimeoutLabel;
	protected Label pollLabel;
	protected Label latencyLabel;
	protected Label triggerLabel;
	
	protected Text serialNumberText;
	protected Text batteryVoltageText;
	protected Text firmwareText;
	protected Text hwVersionText;
	protected CDateTime pollIntervalTime;
	
	protected List ssmList;
	protected Combo baudRateCombo;
	protected Combo sendCharCombo;
	protected Combo escCharCombo;
	
	protected Button pollButton;
	protected Button sendCharButton;
	protected Button sendCharTooButton;
	protected Button characterTimeoutButton;
	protected Button requestACKButton;
	protected Button displayACKButton;
	protected Button displayNAKButton;
	protected Button voltageButton;
	
	protected Spinner sleepTimeoutSpinner;
	protected Spinner charTimeoutSpinner;
	protected Spinner openChannelTimeoutSpinner;
	protected Spinner retrySpinner;
	protected Spinner escapeCharCountSpinner;
	protected Spinner maxCharSpinner;
	protected Spinner latencySpinner;
	
	protected ProgressBar progressBar;
	
	protected Group uneditableGroup;
	protected Group generalGroup;
	protected Group modemGroup;
	protected Group transparentGroup;
	protected Group pollingGroup;
	protected Group timeGroup;

	
	/**
	 * Takes the description from the model's dirty copy, so edits on this page change that copy
	 * rather than the saved state.
	 */
	public MLMHemPage(FormEditor editor, ClientMLMModel model) {
		super(editor, ID, Messages.MLMHemPageTitle);
		this.model = model;
		hemDesc = model.getDirtyModel().getHEMDescription();
	}
	
	public ClientMLMModel getModel(){
		return model;
	}
	
	public ProgressBar getProgressBar(){
		return progressBar;
	}
	
	public List getSSMList(){
		return ssmList;
	}
	
	/**
	 * Called by every listener after it stores a value. It marks the HEM part of the dirty model
	 * and enables both Save and Revert.
	 */
	private void setDirty(){
		model.getDirtyModel().setIsHEMDirty(true);
		saveButton.setEnabled(true);
		revertButton.setEnabled(true);
	}
	
    /**
     * Builds the widgets first, then fills them, then wires listeners, then starts the clock
     * thread. populate and addListeners both dereference widget fields, so they must follow the
     * create calls.
     */
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        
        Composite payloadComposite = new Composite(form.getBody(), SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        payloadComposite.setLayout(layout);
        payloadComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        payloadComposite.setBackground(colorWhite);
        
        // The payload composite, not the form body, becomes the scrolled content.
        form.setContent(payloadComposite);

        createUneditableInfoGroup(payloadComposite);
        createColumnTwo(payloadComposite);
        createColumnThree(payloadComposite);
        // Created after the three column composites, and it spans three columns, so it takes its
        // own full-width row below them.
        createProgressBar(payloadComposite);
        
        createButtonGroup(payloadComposite);
        // Fills widgets before listeners exist, so setting initial values does not call setDirty.
        populate();
        addListeners();
        
        // Each page gets one clock thread; it is stopped again in dispose.
        timeThread = new UpdateTimeThread();
        timeThread.start();
    }

    /**
     * Occupies one grid cell so the next widget starts on the next row in the 2- and 3-column
     * layouts.
     */
    private void createBlankLabel(Composite parent){
    	new Label(parent, SWT.NONE);
	}
    
    /**
     * Enables or disables the six groups as a unit. Save, Revert and Discover are toggled
     * separately by their callers.
     */
    private void enableAll(boolean value){
    	uneditableGroup.setEnabled(value);
		generalGroup.setEnabled(value);
		modemGroup.setEnabled(value);
		transparentGroup.setEnabled(value);
		pollingGroup.setEnabled(value);
		timeGroup.setEnabled(value);
    }

	/**
	 * Read-only device information in a 3-column grid: a label, a non-editable text field and a
	 * third cell per row. The SSM list and Discover button sit below it.
	 */
	private void createUneditableInfoGroup(Composite parent) {
		uneditableGroup = new Group(parent, SWT.NULL);
        uneditableGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        uneditableGroup.setLayout(new GridLayout(1, false));
        uneditableGroup.setBackground(colorWhite);
        
        Composite infoComposite = new Composite(uneditableGroup, SWT.NONE);
        infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        infoComposite.setLayout(new GridLayout(3, false));
        infoComposite.setBackground(colorWhite);
        
        Label label = new Label(infoComposite, SWT.NONE);
        label.setText(Messages.MLMSerialNumberLabel);
        label.setBackground(colorWhite);
        
        serialNumberText = new Text(infoComposite, SWT.BORDER);
        serialNumberText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        serialNumberText.setEditable(false);
        // Blank third cell, because only the battery row uses that column for its refresh button.
        createBlankLabel(infoComposite);
        
        Label hwLabel = new Label(infoComposite, SWT.NONE);
        hwLabel.setText(Messages.MLMHWVersionLabel);
        hwLabel.setBackground(colorWhite);
        
        hwVersionText = new Text(infoComposite, SWT.BORDER);
        hwVersionText.setEditable(false);
        hwVersionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createBlankLabel(infoComposite);
        
        Label fwLabel = new Label(infoComposite, SWT.NONE);
        fwLabel.setText(Messages.MLMFirwareVersionLabel);
        fwLabel.setBackground(colorWhite);
        
        firmwareText = new Text(infoComposite, SWT.BORDER);
        firmwareText.setEditable(false);
        firmwareText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createBlankLabel(infoComposite);
        
        Label voltageLabel = new Label(infoComposite, SWT.NONE);
        voltageLabel.setText(Messages.MLMBatteryVoltageLabel);
        voltageLabel.setBackground(colorWhite);
        
        batteryVoltageText = new Text(infoComposite, SWT.BORDER);
        batteryVoltageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        batteryVoltageText.setEditable(false);
        
        // Sits in the third column of the battery row; its listener is attached in addListeners,
        // not here.
        voltageButton = new Button(infoComposite, SWT.PUSH);
        voltageButton.setImage(Activator.getDefault().getImageRegistry().get("icons/duracell.png")); //$NON-NLS-1$
        voltageButton.setToolTipText(Messages.MLMBatteryVoltageRefresh);
        
        Group ssmGroup = new Group(uneditableGroup, SWT.NULL);
        ssmGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ssmGroup.setLayout(new GridLayout(1, false));
        ssmGroup.setText(Messages.MLMSSMSerialListLabel);
        ssmGroup.setBackground(colorWhite);
        
        ssmList = new List(ssmGroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.grabExcessVerticalSpace = false;
        data.grabExcessHorizontalSpace = true;
        // Fixed 75-pixel height, so a long SSM list scrolls instead of growing the group.
        data.heightHint = 75;
        ssmList.setLayoutData(data);
        
        discoverButton = new Button(ssmGroup, SWT.PUSH);
        // Spaces around the text widen the button.
        discoverButton.setText("      "+Messages.MLMDiscoverLabel+"      "); //$NON-NLS-1$ //$NON-NLS-2$
        discoverButton.setToolTipText(Messages.MLMTooltipDiscover);
        discoverButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				discoverButtonSelected();
			}
        });
	}
	
	/**
	 * Disables the groups and Discover, shows the progress bar at 10 and blocks leaving the page
	 * before starting DiscoverThread with this page. discoverFinished reverses each of these
	 * steps.
	 */
	private void discoverButtonSelected(){
		enableAll(false);
        discoverButton.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setSelection(10);
        canLeavePage = false;
		new DiscoverThread(this).start();
	}

	/**
	 * Refreshes the SSM list and undoes what discoverButtonSelected set. It touches widgets, so it
	 * has to run on the UI thread.
	 */
	public void discoverFinished(){
		populateSSMList();
    	
    	progressBar.setVisible(false);
        discoverButton.setEnabled(true);
        enableAll(true);
        canLeavePage = true;
	}
	
	/**
	 * Baud rate and sleep timeout in a 2-column label/widget grid.
	 */
	private void createGeneralParametersGroup(Composite parent){
		generalGroup = new Group(parent, SWT.NULL);
        generalGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        generalGroup.setLayout(new GridLayout(2, false));
        generalGroup.setText(Messages.MLMGeneralParameters);
        generalGroup.setBackground(colorWhite);

        Label baudLabel = new Label(generalGroup, SWT.NONE);
        baudLabel.setText(Messages.MLMBaudRateLabel);
        baudLabel.setBackground(colorWhite);
        
        baudRateCombo = new Combo(generalGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        baudRateCombo.setItems(BAUD_VALUES);
        baudRateCombo.setBackground(colorWhite);
        baudRateCombo.setToolTipText(Messages.MLMTooltipBaud);
        
        Label sleepTimeoutLabel = new Label(generalGroup, SWT.NONE);
        sleepTimeoutLabel.setText(Messages.MLMSleepTimeoutLabel);
        sleepTimeoutLabel.setBackground(colorWhite);
        
        sleepTimeoutSpinner = new Spinner(generalGroup, SWT.BORDER);
		sleepTimeoutSpinner.setBackground(colorWhite);
		// With one digit, the spinner stores tenths and displays them as decimals: the range
		// 10..6000 shows as 1.0..600.0, and the listener divides by 10 to get the value stored in
		// the description.
		sleepTimeoutSpinner.setDigits(1);
		sleepTimeoutSpinner.setMinimum(10);
		sleepTimeoutSpinner.setMaximum(6000);
		sleepTimeoutSpinner.setLayoutData(new GridData(0, SWT.CENTER, true, false));
		sleepTimeoutSpinner.setToolTipText(Messages.MLMTooltipSleepTimeout);
	}
	
	private void createModemParametersGroup(Composite parent){
		modemGroup = new Group(parent, SWT.NULL);
        modemGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        modemGroup.setLayout(new GridLayout(2, false));
        modemGroup.setText(Messages.MLMModemParameters);
        modemGroup.setBackground(colorWhite);
        
        Label label = new Label(modemGroup, SWT.NONE);
        label.setText(Messages.MLMOpenChannelTOLabel);
        label.setBackground(colorWhite);
        
        openChannelTimeoutSpinner = new Spinner(modemGroup, SWT.BORDER);
        openChannelTimeoutSpinner.setBackground(colorWhite);
        openChannelTimeoutSpinner.setDigits(1);
        // Same tenths scheme as the sleep timeout: 10..6000 shows as 1.0..600.0.
        openChannelTimeoutSpinner.setMinimum(10);
        openChannelTimeoutSpinner.setMaximum(6000);
        openChannelTimeoutSpinner.setToolTipText(Messages.MLMTooltipOpenChannelTO);
	}
	
	/**
	 * Shows the HEM time and a button that sets it from the PC clock.
	 */
	private void createCurrentTimeGroup(Composite parent){
		timeGroup = new Group(parent, SWT.NULL);
        timeGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        timeGroup.setLayout(new GridLayout(2, false));
        timeGroup.setText(Messages.MLMCurrentTimeLabel);
        timeGroup.setBackground(colorWhite);
        
        timeLabel = new Label(timeGroup, SWT.NONE);
        timeLabel.setBackground(colorWhite);
        // Initial text; UpdateTimeThread overwrites it every second afterwards.
        timeLabel.setText(DATEFORMATTER.print(model.getHEMTime()));
        
        Button button = new Button(timeGroup, SWT.NONE);
        button.setText(Messages.MLMSynchToPC);
        button.setBackground(colorWhite);
        button.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				synchToPCButtonSelected();
			}
        });
	}

	/**
	 * Sets the HEM time and then re-reads it for the label. If setHEMCurrentTime throws, the
	 * exception is printed and the label keeps its previous text until the next background
	 * refresh.
	 */
	private void synchToPCButtonSelected(){
		try {
			model.setHEMCurrentTime();
			timeLabel.setText(DATEFORMATTER.print(model.getHEMTime()));
		} catch (RBRFatalException e) {
			e.printStackTrace();
		} catch (RBRWarningException e) {
			e.printStackTrace();
		} catch (RBRErrorException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Poll enable checkbox with its dependent interval and latency controls; disableWidgets and
	 * the checkbox listener enable the dependents only while the box is ticked.
	 */
	private void createPollingParametersGroup(Composite parent){
		pollingGroup = new Group(parent, SWT.NULL);
        pollingGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        pollingGroup.setLayout(new GridLayout(2, false));
        pollingGroup.setText(Messages.MLMHEMPollingParameters);
        pollingGroup.setBackground(colorWhite);
        
        pollButton = new Button(pollingGroup, SWT.CHECK);
        pollButton.setText(Messages.MLMPollLabel);
        pollButton.setBackground(colorWhite);
        pollButton.setSelection(false);
        pollButton.setToolTipText(Messages.MLMTooltipPollEnable);
        createBlankLabel(pollingGroup);
        
        pollLabel = new Label(pollingGroup, SWT.NONE);
        pollLabel.setText(Messages.MLMPollIntervalTimeLabel);
        pollLabel.setBackground(colorWhite);
        
        pollIntervalTime = new CDateTime(pollingGroup, 67108865);
        // An hours:minutes pattern, used here to pick a duration, not a time of day.
        pollIntervalTime.setPattern("hh:mm"); //$NON-NLS-1$
        pollIntervalTime.setNullText("--:--"); //$NON-NLS-1$
        // Starts at zero; populate later replaces it with the description's poll interval.
        Duration pollInterval = new Duration(0L);
        pollIntervalTime.setSelection(pollInterval);
        // Minimum 5 minutes (5*60*1000 = 300000 ms), maximum 24 hours (24*60*60*1000 = 86400000
        // ms).
        pollIntervalTime.setMinimumDuration(new Duration(5L*60L*1000L));
        pollIntervalTime.setMaximumDuration(new Duration(24L*60L*60L*1000L));
        
        latencyLabel = new Label(pollingGroup, SWT.NONE);
        latencyLabel.setText(Messages.MLMPollLatencyLabel);
        latencyLabel.setBackground(colorWhite);
        
        latencySpinner = new Spinner(pollingGroup, SWT.BORDER);
		latencySpinner.setBackground(colorWhite);
		// Range 1..30; no digits are set, so the spinner value is stored unchanged.
		latencySpinner.setMinimum(1);
		latencySpinner.setMaximum(30);
		latencySpinner.setToolTipText(Messages.MLMTooltipLatency);
	}
	
	/**
	 * Middle column, which stacks the general, modem and polling groups vertically.
	 */
	private void createColumnTwo(Composite parent){
		Composite columnTwo = new Composite(parent, SWT.NONE);
		GridData data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
        columnTwo.setLayoutData(data);
        columnTwo.setLayout(new GridLayout(1, false));
        columnTwo.setBackground(colorWhite);
        
        createGeneralParametersGroup(columnTwo);
        createModemParametersGroup(columnTwo);
        createPollingParametersGroup(columnTwo);
	}
	
	/**
	 * Right column, which holds the transparent group above the clock group.
	 */
	private void createColumnThree(Composite parent){
		Composite columnThree = new Composite(parent, SWT.NONE);
		GridData data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		columnThree.setLayoutData(data);
		columnThree.setLayout(new GridLayout(1, false));
		columnThree.setBackground(colorWhite);
		
		createTransparentParametersGroup(columnThree);
		createCurrentTimeGroup(columnThree);
	}
	
	/**
	 * Two columns: on the left a composite with the trigger and character-timeout subgroups, on
	 * the right the ACK group.
	 */
	private void createTransparentParametersGroup(Composite parent){
		transparentGroup = new Group(parent, SWT.NULL);
        transparentGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        transparentGroup.setLayout(new GridLayout(2, false));
        transparentGroup.setText(Messages.MLMTransparentParameters);
        transparentGroup.setBackground(colorWhite);
        
        Composite groupsComposite = new Composite(transparentGroup, SWT.NONE);
        groupsComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        groupsComposite.setLayout(new GridLayout(1, false));
        groupsComposite.setBackground(colorWhite);
        
        Group triggerGroup = new Group(groupsComposite, SWT.NULL);
        triggerGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        triggerGroup.setLayout(new GridLayout(2, false));
        triggerGroup.setText(Messages.MLMTriggerCharacter);
        triggerGroup.setBackground(colorWhite);
        
        sendCharButton = new Button(triggerGroup, SWT.CHECK);
        sendCharButton.setText(Messages.MLMTriggerChar);
        sendCharButton.setBackground(colorWhite);
        sendCharButton.setSelection(false);
        sendCharButton.setToolTipText(Messages.MLMTooltipTriggerChar);
        createBlankLabel(triggerGroup);
        
        sendCharTooButton = new Button(triggerGroup, SWT.CHECK);
        sendCharTooButton.setText(Messages.MLMIncludeTrigger);
        sendCharTooButton.setBackground(colorWhite);
        sendCharTooButton.setSelection(false);
        sendCharTooButton.setToolTipText(Messages.MLMTooltipIncludeTrigger);
        createBlankLabel(triggerGroup);
        
        triggerLabel = new Label(triggerGroup, SWT.NONE);
        // Same message text as the checkbox, with a colon added to label the combo.
        triggerLabel.setText(Messages.MLMTriggerChar+":");  //$NON-NLS-1$
        triggerLabel.setBackground(colorWhite);
        sendCharCombo = new Combo(triggerGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        sendCharCombo.setItems(SEND_CHAR_VALUES);
        sendCharCombo.setBackground(colorWhite);
        sendCharCombo.setToolTipText(Messages.MLMTooltipTrigger);
        
        
        Group charTimeoutGroup = new Group(groupsComposite, SWT.NULL);
        charTimeoutGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        charTimeoutGroup.setLayout(new GridLayout(2, false));
        charTimeoutGroup.setText(Messages.MLMCharacterTimeout);
        charTimeoutGroup.setBackground(colorWhite);
        
        characterTimeoutButton = new Button(charTimeoutGroup, SWT.CHECK);
        characterTimeoutButton.setText(Messages.MLMCharTimeout);
        characterTimeoutButton.setBackground(colorWhite);
        characterTimeoutButton.setSelection(false);
        characterTimeoutButton.setToolTipText(Messages.MLMTooltipCharTOEnable);
        createBlankLabel(charTimeoutGroup);
        
        charTimeoutLabel = new Label(charTimeoutGroup, SWT.NONE);
        charTimeoutLabel.setText(Messages.MLMCharTimeout+" "+Messages.MLMSeconds); //$NON-NLS-1$
        charTimeoutLabel.setBackground(colorWhite);
        charTimeoutSpinner = new Spinner(charTimeoutGroup, SWT.BORDER);
        charTimeoutSpinner.setBackground(colorWhite);
        // Tenths again: 2..25 shows as 0.2..2.5.
        charTimeoutSpinner.setDigits(1);
        charTimeoutSpinner.setMinimum(2);
        charTimeoutSpinner.setMaximum(25);
        charTimeoutSpinner.setToolTipText(Messages.MLMTooltipCharTO);
        
        Group ackGroup = new Group(transparentGroup, SWT.NULL);
        ackGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ackGroup.setLayout(new GridLayout(2, false));
        ackGroup.setBackground(colorWhite);
        
        requestACKButton = new Button(ackGroup, SWT.CHECK);
        requestACKButton.setText(Messages.MLMRequestACKLabel);
        requestACKButton.setBackground(colorWhite);
        requestACKButton.setSelection(false);
        requestACKButton.setToolTipText(Messages.MLMTooltipRequestACK);
        createBlankLabel(ackGroup);
        
        retryLabel = new Label(ackGroup, SWT.NONE);
        retryLabel.setText(Messages.MLMTransmissionRetryLabel);
        retryLabel.setBackground(colorWhite);
        retrySpinner = new Spinner(ackGroup, SWT.BORDER);
        retrySpinner.setBackground(colorWhite);
        // Range 0..5, so zero retries can be selected.
        retrySpinner.setMinimum(0);
        retrySpinner.setMaximum(5);
        retrySpinner.setToolTipText(Messages.MLMTooltipTransmissionRetries);
        
        displayACKButton = new Button(ackGroup, SWT.CHECK);
        displayACKButton.setText(Messages.MLMDisplayACKLabel);
        displayACKButton.setBackground(colorWhite);
        displayACKButton.setSelection(false);
        displayACKButton.setToolTipText(Messages.MLMTooltipDisplayACK);
        // Follows the ACK checkbox directly, so the two checkboxes share one row of the 2-column
        // grid.
        displayNAKButton = new Button(ackGroup, SWT.CHECK);
        displayNAKButton.setText(Messages.MLMDisplayNAKLabel);
        displayNAKButton.setBackground(colorWhite);
        displayNAKButton.setSelection(false);
        displayNAKButton.setToolTipText(Messages.MLMTooltipDisplayNAK);
        
        
        Label escCharLabel = new Label(ackGroup, SWT.NONE);
        escCharLabel.setText(Messages.MLMEscapeCharLabel);
        escCharLabel.setBackground(colorWhite);
        escCharCombo = new Combo(ackGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        escCharCombo.setItems(ESCAPE_CHAR_VALUES);
        escCharCombo.setToolTipText(Messages.MLMTooltipEscapeChar);
        escCharCombo.setBackground(colorWhite);
        
        Label escCharCountLabel = new Label(ackGroup, SWT.NONE);
        escCharCountLabel.setText(Messages.MLMEscapeCharCountLabel);
        escCharCountLabel.setBackground(colorWhite);
        
        escapeCharCountSpinner = new Spinner(ackGroup, SWT.BORDER);
        escapeCharCountSpinner.setBackground(colorWhite);
        // Range 1..5; at least one escape character is always configured.
        escapeCharCountSpinner.setMinimum(1);
        escapeCharCountSpinner.setMaximum(5);
        escapeCharCountSpinner.setToolTipText(Messages.MLMTooltipEscapeCharCount);
        
        Label maxCharLabel = new Label(ackGroup, SWT.NONE);
        maxCharLabel.setText(Messages.MLMMaxCharsLabel);
        maxCharLabel.setBackground(colorWhite);
        
        maxCharSpinner = new Spinner(ackGroup, SWT.BORDER);
        maxCharSpinner.setBackground(colorWhite);
        maxCharSpinner.setMinimum(8);
        maxCharSpinner.setMaximum(1024);
        // Page Up and Page Down move by 100 within 8..1024.
        maxCharSpinner.setPageIncrement(100);
        maxCharSpinner.setToolTipText(Messages.MLMTooltipMaxChars);
	}
	

	
	/**
	 * Hidden until discover or save shows it; spans all three columns of the payload grid.
	 */
	private void createProgressBar(Composite parent){
		progressBar = new ProgressBar(parent, 196608);
		// Maximum of 95 instead of SWT's default.
		progressBar.setMaximum(95);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.grabExcessHorizontalSpace = true;
		data.heightHint = 10;
		progressBar.setLayoutData(data);
		progressBar.setVisible(false);
	}
	
	/**
	 * Blocks leaving the page and disables the buttons and groups before the save thread starts.
	 * The thread's final UI runnable re-enables the groups and page leaving.
	 */
	private void saveButtonSelected(){
		canLeavePage = false;
		
		saveButton.setEnabled(false);
		revertButton.setEnabled(false);
		progressBar.setVisible(true);
        progressBar.setSelection(10);
		enableAll(false);
		new SaveThread().start();
	}
	
	/**
	 * Reading the voltage is handed to a background thread, given the model and the text field it
	 * should update.
	 */
	private void batteryVoltageButtonSelected(){
		new BatteryVoltageUpdateThread(model, batteryVoltageText).start();
	}

	/**
	 * If reverting throws, returns at once and leaves the description, widgets and buttons as they
	 * were.
	 */
	private void revertButtonSelected(){
		try{
			model.revertDirtyHEMDescription();
		}
		catch(Exception e){
			return;
		}
		// Re-reads the description, since the dirty model may hold a different object after the
		// revert.
		hemDesc = model.getDirtyModel().getHEMDescription();
		populate();
		
		// Cleared after populate, so any setDirty calls made by listeners reacting to populate's
		// setters are overridden and both buttons end up disabled.
		model.getDirtyModel().setIsHEMDirty(false);
        revertButton.setEnabled(false);
        saveButton.setEnabled(false);
	}
	
	/**
	 * Attaches one listener per editable widget. Each one stores the converted value in hemDesc
	 * and calls setDirty; checkbox listeners also toggle their dependent widgets.
	 */
	private void addListeners(){
		baudRateCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				int selection = baudRateCombo.getSelectionIndex();
				// The combo index selects the matching string in BAUD_VALUES; for example index 3
				// gives "9600", stored as 9600.
				Integer value = new Integer(BAUD_VALUES[selection]);
				hemDesc.setBaud(value);
				setDirty();
			}
		});
		
		// Converts tenths back to the stored value: a selection of 125 becomes 12.5. If
		// getSelection throws, the event is ignored and nothing is marked dirty.
		sleepTimeoutSpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Double val = null;
				Integer value;
				try{
					value = sleepTimeoutSpinner.getSelection();
				}
				catch(Exception ex){
					return;
				}
				val = new Double(value.intValue());
				val = val / 10.0;
				hemDesc.setSleepTimeout(val.doubleValue());
				setDirty();
			}
		});
		
		// Same tenths conversion as the sleep timeout, stored as the channel timeout.
		openChannelTimeoutSpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Double val = null;
				Integer value;
				try{
					value = openChannelTimeoutSpinner.getSelection();
				}
				catch(Exception ex){
					return;
				}
				val = new Double(value.intValue());
				val = val / 10.0;
				hemDesc.setChannelTimeout(val.doubleValue());
				setDirty();
			}
		});
		
		// Tenths again: a selection of 7 is stored as 0.7.
		charTimeoutSpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Double val = null;
				Integer value;
				try{
					value = charTimeoutSpinner.getSelection();
				}
				catch(Exception ex){
					return;
				}
				val = new Double(value.intValue());
				val = val / 10.0;
				hemDesc.setCharacterTimeout(val.doubleValue());
				setDirty();
			}
		});
		
		// Stores the flag and enables the interval and latency widgets only while it is ticked,
		// matching what disableWidgets does after a populate.
		pollButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
			public void widgetSelected(SelectionEvent e) {
				boolean state = pollButton.getSelection();
				hemDesc.setPollEnable(state);
				pollLabel.setEnabled(state);
				pollIntervalTime.setEnabled(state);
				latencyLabel.setEnabled(state);
				latencySpinner.setEnabled(state);
				setDirty();
			}
		});
		
		pollIntervalTime.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Duration duration = pollIntervalTime.getSelection();
				// Milliseconds to whole minutes: 5400000 ms / 1000 / 60 = 90. Any leftover seconds
				// are dropped by integer division.
				Integer value = new Integer((int)(duration.getMillis()/1000l/60l));
				hemDesc.setPollInterval(value);
				setDirty();
			}
		});
		
		latencySpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Integer value = new Integer(latencySpinner.getSelection());
				hemDesc.setPollLatency(value);
				setDirty();
			}
		});
		
		// Enables the include-trigger checkbox, label and combo only while trigger sending is
		// ticked.
		sendCharButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
				

			}
			public void widgetSelected(SelectionEvent e) {
				Boolean state = sendCharButton.getSelection();
				hemDesc.setSendCharacterEnable(state);
				sendCharTooButton.setEnabled(state);
				triggerLabel.setEnabled(state);
				sendCharCombo.setEnabled(state);
				setDirty();
			}
		});

		sendCharTooButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
				

			}
			public void widgetSelected(SelectionEvent e) {
				hemDesc.setSendCharAndEnable(sendCharTooButton.getSelection());
				setDirty();
			}
		});
		
		sendCharCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				int selection = sendCharCombo.getSelectionIndex();
				// The combo index selects the hex code; for example index 1 stores "0A".
				String value = SEND_CHAR_HEX_VALUES.get(selection);
				hemDesc.setSendCharacter(value);
				setDirty();
			}
		});
		
		// The character-timeout label and spinner follow this checkbox.
		characterTimeoutButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
				

			}
			public void widgetSelected(SelectionEvent e) {
				boolean state = characterTimeoutButton.getSelection();
				hemDesc.setCharacterTimeoutEnable(state);
				charTimeoutLabel.setEnabled(state);
				charTimeoutSpinner.setEnabled(state);
				setDirty();
			}
		});
		
		// The retry label and spinner are enabled only while ACK requests are ticked.
		requestACKButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
				

			}
			public void widgetSelected(SelectionEvent e) {
				boolean state = requestACKButton.getSelection();
				hemDesc.setRequestACKEnable(state);
				retrySpinner.setEnabled(state);
				retryLabel.setEnabled(state);
				setDirty();
			}
		});
		
		retrySpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Integer value = new Integer(retrySpinner.getSelection());
				hemDesc.setMaxRetryCount(value);
				setDirty();
			}
		});
		
		displayACKButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
				

			}
			public void widgetSelected(SelectionEvent e) {
				hemDesc.setDisplayACKEnable(displayACKButton.getSelection());
				setDirty();
			}
		});
		
		displayNAKButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
				

			}
			public void widgetSelected(SelectionEvent e) {
				hemDesc.setDisplayNACKEnable(displayNAKButton.getSelection());
				setDirty();
			}
		});
		
		escCharCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				int selection = escCharCombo.getSelectionIndex();
				// The combo index selects the escape code; for example index 2 stores "03".
				String value = ESCAPE_CHAR_HEX_VALUES.get(selection);
				hemDesc.setEscapeCharacter(value);
				setDirty();
			}
		});
		
		escapeCharCountSpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Integer value = new Integer(escapeCharCountSpinner.getSelection());
				hemDesc.setEscapeCharacterCount(value);
				setDirty();
			}
		});
		
		maxCharSpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				Integer value = new Integer(maxCharSpinner.getSelection());
				hemDesc.setMaxCharacters(value);
				setDirty();
			}
		});
		
		voltageButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				batteryVoltageButtonSelected();
			}
		});
	}
	
	/**
	 * Copies the current description and model values into every widget, then sets the buttons
	 * from the dirty flag and enables dependent widgets from the checkboxes. It is called before
	 * listeners exist and again after a revert.
	 */
	private void populate(){
		populateSSMList();
		
		// The battery voltage comes from the model itself, not from the description.
		batteryVoltageText.setText(model.getHEMBatteryVoltage().toString());
		
		String serialNumber = hemDesc.getSerialNumber();
		serialNumberText.setText(serialNumber);
		firmwareText.setText(hemDesc.getFirmwareVersion().toString());
		// A developer firmware version is shown in orange text.
		if(hemDesc.getDeveloperVersion()){
			firmwareText.setForeground(colourOrange);
		}
		hwVersionText.setText(hemDesc.getHWVersion().toString());
		
		Integer pollInterval = hemDesc.getPollInterval();
		// Minutes to milliseconds: an interval of 90 gives 90*60*1000 = 5400000 ms.
		Duration duration = new Duration(((pollInterval.intValue()) * 60 * 1000));
		pollIntervalTime.setSelection(duration);

		pollButton.setSelection(hemDesc.getPollEnable());
		sendCharButton.setSelection(hemDesc.getSendCharacterEnable());
		sendCharTooButton.setSelection(hemDesc.getSendCharAndEnable());
		characterTimeoutButton.setSelection(hemDesc.getCharacterTimeoutEnable());
		requestACKButton.setSelection(hemDesc.getRequestACKEnable());
		displayACKButton.setSelection(hemDesc.getDisplayACKEnable());
		displayNAKButton.setSelection(hemDesc.getDisplayNACKEnable());
		
		String baud = hemDesc.getBaud().toString();
		// Selects the combo entry whose text equals the baud value.
		baudRateCombo.setText(baud);
		
		String sendCharacter = hemDesc.getSendCharacter();
		// If the stored code is not in the list, indexOf gives -1 and the combo keeps its current
		// selection.
		int indexOfSendChar = SEND_CHAR_HEX_VALUES.indexOf(sendCharacter);
		if(indexOfSendChar!=-1){
			sendCharCombo.select(indexOfSendChar);
		}
		
		String escCharacter = hemDesc.getEscapeCharacter();
		int indexOfEscChar = ESCAPE_CHAR_HEX_VALUES.indexOf(escCharacter);
		if(indexOfEscChar!=-1){
			escCharCombo.select(indexOfEscChar);
		}
		
		int retryCount = hemDesc.getMaxRetryCount();
		retrySpinner.setSelection(retryCount);
		
		int escapeCharCount = hemDesc.getEscapeCharacterCount();
		escapeCharCountSpinner.setSelection(escapeCharCount);
		
		int maxCharacters = hemDesc.getMaxCharacters();
		maxCharSpinner.setSelection(maxCharacters);
		
		// Stored value to tenths, truncated by intValue: 12.5 gives 125, and 12.57 gives 125.7,
		// which becomes 125.
		Double sleepTimeout = new Double(hemDesc.getSleepTimeout()*10.0);
		sleepTimeoutSpinner.setSelection(sleepTimeout.intValue());
		
		Double channelTimeout = new Double(hemDesc.getChannelTimeout()*10.0);
		openChannelTimeoutSpinner.setSelection(channelTimeout.intValue());
		
		Double charTimeout = new Double(hemDesc.getCharacterTimeout()*10.0);
		charTimeoutSpinner.setSelection(charTimeout.intValue());
		
		int pollLatency = hemDesc.getPollLatency();
		latencySpinner.setSelection(pollLatency);
		
		boolean dirty = model.getDirtyModel().isHEMDirty();
		
		// Save and Revert mirror the dirty flag: both are enabled only when there are unsaved HEM
		// edits.
		saveButton.setEnabled(dirty);
		revertButton.setEnabled(dirty);
		
		// Runs last because it reads the checkbox states set just above.
		disableWidgets();
	}
	
	/**
	 * Each dependent widget is enabled only while its checkbox is ticked, as the checkbox
	 * listeners do.
	 */
	private void disableWidgets(){
		// Reads each checkbox after populate has set it, then enables or disables its dependent
		// widgets to match.
		boolean poll = pollButton.getSelection();
		pollIntervalTime.setEnabled(poll);
		pollLabel.setEnabled(poll);
		latencyLabel.setEnabled(poll);
		latencySpinner.setEnabled(poll);
		
		boolean sendChar = sendCharButton.getSelection();
		sendCharCombo.setEnabled(sendChar);
		sendCharTooButton.setEnabled(sendChar);
		triggerLabel.setEnabled(sendChar);
		
		boolean charTimeout = characterTimeoutButton.getSelection();
		charTimeoutLabel.setEnabled(charTimeout);
		charTimeoutSpinner.setEnabled(charTimeout);
		
		boolean requestACK = requestACKButton.getSelection();
		retryLabel.setEnabled(requestACK);
		retrySpinner.setEnabled(requestACK);
	}
	
	/**
	 * Refreshes the SSM list from the model. If getSSMChannels throws, it returns before
	 * removeAll, so the old entries stay; a null or empty result leaves the list empty.
	 */
	private void populateSSMList() {
        String ssmSerials[] = null;
        
        try{
	        ssmSerials = model.getSSMChannels();
        }
        catch(Exception e){
        	return;
        }
        
        ssmList.removeAll();
        
        if (ssmSerials == null || ssmSerials.length == 0) {
            return;
        }
            
        for (int i = 0; i < ssmSerials.length; ++i) {
            // Each serial is shown with a trailing space.
            String item = ssmSerials[i] + " "; //$NON-NLS-1$
            ssmList.add(item);
        }
    }
	
	/**
	 * Save and Revert side by side, anchored at the bottom of their cell.
	 */
	private void createButtonGroup(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData data = new GridData(SWT.BEGINNING, SWT.END, true, true);
        composite.setLayoutData(data);
        composite.setBackground(colorWhite);

		saveButton = new Button(composite, SWT.PUSH);
		saveButton.setText("        "+Messages.MLMSaveButton+"        "); //$NON-NLS-1$ //$NON-NLS-2$
		saveButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				saveButtonSelected();
			}
		});
				
		revertButton = new Button(composite, SWT.PUSH);
		revertButton.setText("      "+Messages.MLMRevertButton+"       "); //$NON-NLS-1$ //$NON-NLS-2$
		revertButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				revertButtonSelected();
			}
		});
	}
	
    /**
     * Refuses page changes while discover or save is running; otherwise it defers to FormPage.
     */
    public boolean canLeaveThePage(){
		if(canLeavePage)
			return super.canLeaveThePage();
		return false;
    }
    
    /**
     * Asks the clock thread to stop; it exits at its next loop check, up to one second later. The
     * orange colour is disposed because this page created it.
     */
    public void dispose(){
    	if(timeThread!=null && timeThread.isAlive()){
    		timeThread.stopUpdate();
    	}
    	if(colourOrange!=null && !colourOrange.isDisposed()){
    		colourOrange.dispose();
    	}
    	super.dispose();
    }
    
    /**
     * Runs saveHEMChanges off the UI thread while UpdateProgressBarThread advances the bar. All
     * widget updates go through asyncExec, which runs them on the UI thread.
     */
    protected class SaveThread extends Thread{
    	public SaveThread(){
    		super("Save"); //$NON-NLS-1$
    	}
    	
    	public void run(){
    		// Started before the save so the bar moves while the call blocks.
    		UpdateProgressBarThread updateThread = new UpdateProgressBarThread(progressBar, 5, 100L);
    		updateThread.start();
    		
    		try{
    			//call save
    			model.saveHEMChanges();
    			//stop progress bar
    			updateThread.stopUpdate();
    		}
    		catch(Exception e){
    			// On failure, queues a UI runnable that re-enables Save and Revert so the user can
    			// retry or revert. It returns early if the page has already been disposed.
    			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
    				public void run(){
    					if(saveButton.isDisposed())
    						return;
    					//don't know what the dirty bits are - hope for the best
    					saveButton.setEnabled(true);
    					revertButton.setEnabled(true);
    				}
    			});
    		}
    		
    		// Runs whether the save succeeded or failed: it hides the bar, re-enables the groups
    		// and allows leaving the page. The disposal check covers a page closed while saving.
    		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
    			public void run(){
    				if(progressBar.isDisposed()){
    					return;
    				}
    				
    				progressBar.setVisible(false);
    				enableAll(true);
    				canLeavePage = true;
    			}
    		});
    	}
    }
    
    /**
     * Once a second, queues a UI runnable that prints the model's HEM time into timeLabel. It
     * stops when stopUpdate is called or the label is disposed.
     */
    protected class UpdateTimeThread extends Thread {
		/**
		 * Volatile so that the flag set from the UI thread in dispose is seen by this thread's
		 * loop.
		 */
		private volatile boolean continueUpdate = true;
		public UpdateTimeThread() {
			super("Update time"); //$NON-NLS-1$
		}
		public synchronized void stopUpdate(){
			continueUpdate = false;
		}
		public void run() {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// Also ends once the label is disposed, so the thread stops even if stopUpdate is
			// never called.
			while(continueUpdate && !timeLabel.isDisposed()){
				display.asyncExec(new Runnable(){
					public void run() {
						// Checked again because the label may be disposed between posting and
						// running the runnable.
						if(!timeLabel.isDisposed()){
							timeLabel.setText(DATEFORMATTER.print(model.getHEMTime()));
						}
					}
				});
				
				try{
					// An interrupt only cuts the current wait short; the loop still runs until the
					// flag is cleared or the label is gone.
					Thread.sleep(1000);
				}
				catch(InterruptedException e){
					
				}
			}
		}
	}
}

package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.instruments.SSMDescription;
import com.jalrivio.ruskin.ui.editors.Activator;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import java.util.ArrayList;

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

/**
 * Form page for editing the SSM settings held in the model's dirty copy. Widget changes are
 * written straight into the selected SSMDescription and mark that SSM dirty. Save writes every
 * dirty SSM, and revert drops all unsaved changes. Reading, discovering and saving run on worker
 * threads while the page is disabled.
 */
public class SSMPage extends FormPage {

	public static String ID = "SSM"; //$NON-NLS-1$

	/** Baud rate values. */
	public static String[] BAUD_VALUES = { "1200", "2400", "4800", "9600", "19200" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/** Character send trigger values. */
	public static String[] SEND_CHAR_VALUES = { "CR x0D", "LF x0A" }; //$NON-NLS-1$ //$NON-NLS-2$
	/** Character send trigger values in Hex. */
	private static ArrayList<String> SEND_CHAR_HEX_VALUES;

	static {
		// Entries must stay in the same order as SEND_CHAR_VALUES: a combo index is turned into a
		// hex code through this list, and a hex code back into a combo index with indexOf.
		SEND_CHAR_HEX_VALUES = new ArrayList<String>();
		SEND_CHAR_HEX_VALUES.add("0D"); //$NON-NLS-1$
		SEND_CHAR_HEX_VALUES.add("0A"); //$NON-NLS-1$
	}

	/** Escape character values. */
	public static String[] ESCAPE_CHAR_VALUES = { "(Ctrl-A) x01", "(Ctrl-B) x02", "(Ctrl-C) x03" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** Escape character values in Hex. */
	private static ArrayList<String> ESCAPE_CHAR_HEX_VALUES;

	static {
		// Entries must stay in the same order as ESCAPE_CHAR_VALUES, for the same index mapping
		// used with the send-character list.
		ESCAPE_CHAR_HEX_VALUES = new ArrayList<String>();
		ESCAPE_CHAR_HEX_VALUES.add("01"); //$NON-NLS-1$
		ESCAPE_CHAR_HEX_VALUES.add("02"); //$NON-NLS-1$
		ESCAPE_CHAR_HEX_VALUES.add("03"); //$NON-NLS-1$
	}

	/** Colors. */
	private Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	/**
	 * Allocated here, so it must be released in dispose(). Display.getCurrent() is only non-null
	 * on the UI thread, so the page must be built there.
	 */
	private Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);

	/** Reference to model. */
	private ClientMLMModel model;

	/** Reference to the SSM currently displayed. */
	private SSMDescription selectedSSMDesc;

	/** Page can be left. */
	private boolean canLeavePage = true;

	/** Group widgets occurring on multiple columns. */
	protected Group generalGroup;
	protected Group uneditableGroup;
	protected Group modemGroup;
	protected Group transparentGroup;
	protected Group pollingGroup;

	/** List of SSM serial numbers. */
	protected List ssmList;

	/** Labels. */
	protected Label baudLabel;
	protected Label triggerLabel;
	protected Label charTimeoutLabel;
	protected Label retryLabel;
	protected Label sleepTimeoutLabel;
	protected Label gid1Label;
	protected Label gid2Label;
	protected Label gid3Label;
	protected Label escapeLabel;
	protected Label escapeCountLabel;
	protected Label maxLabel;
	protected Label hwVersionLabel;
	protected Label firmwareLabel;
	protected Label voltageLabel;
	protected Label warningLabel;

	/** Text widgets. */
	protected Text ssmIDText;
	protected Text voltageText;
	protected Text hwVersionText;
	protected Text firmwareText;

	/** Combo boxes. */
	protected Combo baudRateCombo;
	protected Combo sendCharCombo;
	protected Combo escCharCombo;

	/** Checkboxes. */
	protected Button sendCharButton;
	protected Button sendCharTooButton;
	protected Button characterTimeoutButton;
	protected Button requestACKButton;
	protected Button displayACKButton;
	protected Button displayNAKButton;

	/** Options buttons. */
	protected Button saveButton;
	protected Button revertButton;
	protected Button configurePollButton;
	protected Button voltageButton;
	protected Button discoverButton;

	/** Spinners. */
	protected Spinner sleepTimeoutSpinner;
	protected Spinner charTimeoutSpinner;
	protected Spinner retrySpinner;
	protected Spinner escapeCharCountSpinner;
	protected Spinner maxCharSpinner;
	protected Spinner gid1Spinner;
	protected Spinner gid2Spinner;
	protected Spinner gid3Spinner;

	/** Progress bar. */
	protected ProgressBar progressBar;

	/**
	 * Creates a new <code>SSMPage</code> with the given editor. The title of
	 * this page is set to <code>Messages.MLMSSMPageTitle</code>.
	 * @param editor - its parent
	 * @param model - a reference to the model
	 */
	public SSMPage(FormEditor editor, ClientMLMModel model) {
		super(editor, ID, Messages.MLMSSMPageTitle);
		this.model = model;
	}

	/**
	 * @return - reference to the model
	 */
	public ClientMLMModel getModel() {
		return model;
	}

	/**
	 * @return - a reference to the ProgressBar
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * @return - a reference to the SSM list
	 */
	public List getSSMList() {
		return ssmList;
	}

	/**
	 * Creates the form content.
	 * @param managedForm
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {

		ScrolledForm form = managedForm.getForm();
		Composite mainComp = form.getBody();
		mainComp.setLayout(new GridLayout());
		mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create the main composite.
		Composite comp = new Composite(mainComp, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 3;
		comp.setLayout(mainLayout);
		comp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		comp.setBackground(WHITE);
		form.setContent(comp);

		createUneditableInfoGroup(comp);
		createColumnTwo(comp);
		createColumnThree(comp);
		// Spans all three columns of the main grid, so it takes a full row below the three column
		// composites. The buttons follow on the next row.
		createProgressBar(comp);
		createButtonGroup(comp);

		// Listeners are attached only after the first fill, so blanking the widgets here cannot
		// reach them.
		initialPopulate();

		addListeners();
	}

	/**
	 * Creates a blank label.
	 * @param parent the parent composite
	 */
	private void createBlankLabel(Composite parent) {
		// Fills the second cell of a two-column grid so that the next widget starts a new row.
		new Label(parent, SWT.NONE); // blank space :(
	}

	/**
	 * Creates the second column of the page.
	 * @param parent the parent composite
	 */
	private void createColumnTwo(Composite parent) {

		// Create the composite within the main composite.
		Composite col = new Composite(parent, SWT.NONE);
		col.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		GridLayout mainLayout = new GridLayout(1, false);
		col.setLayout(mainLayout);
		col.setBackground(WHITE);

		createGeneralParametersGroup(col);
		createModemParametersGroup(col);
		createPollingParametersGroup(col);
	}

	/**
	 * Creates the general parameters group.
	 * @param parent the parent composite
	 */
	private void createGeneralParametersGroup(Composite parent) {

		// Create the baud group within the main composite.
		generalGroup = new Group(parent, SWT.NONE);
		generalGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		GridLayout layout = new GridLayout(2, false);
		generalGroup.setLayout(layout);
		generalGroup.setText(Messages.MLMGeneralParameters);
		generalGroup.setBackground(WHITE);

		// Create the baud line drop-down.
		baudLabel = new Label(generalGroup, SWT.NONE);
		baudLabel.setText(Messages.MLMBaudRateLabel);
		baudLabel.setBackground(WHITE);
		baudRateCombo = new Combo(generalGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		baudRateCombo.setItems(BAUD_VALUES);
		baudRateCombo.setBackground(WHITE);
		baudRateCombo.setToolTipText(Messages.MLMTooltipBaud);

		// Create the sleep timeout line text.
		sleepTimeoutLabel = new Label(generalGroup, SWT.NONE);
		sleepTimeoutLabel.setText(Messages.MLMSleepTimeoutLabel);
		sleepTimeoutLabel.setBackground(WHITE);
		sleepTimeoutSpinner = new Spinner(generalGroup, SWT.BORDER);
		sleepTimeoutSpinner.setBackground(WHITE);
		// The spinner holds tenths of a second, so its range 10 to 6000 is 1.0 to 600.0 seconds.
		// populateForSSM multiplies the model value by 10, and the listener divides by 10.
		sleepTimeoutSpinner.setDigits(1); // one digit precision
		sleepTimeoutSpinner.setMinimum(10);
		sleepTimeoutSpinner.setMaximum(6000);
		sleepTimeoutSpinner.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		sleepTimeoutSpinner.setToolTipText(Messages.MLMTooltipSleepTimeout);
	}

	/**
	 * Creates the modem parameters group.
	 * @param parent the parent composite
	 */
	private void createModemParametersGroup(Composite parent) {

		// Create the modem group within the main composite.
		modemGroup = new Group(parent, SWT.NONE);
		modemGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout layout = new GridLayout(2, false);
		modemGroup.setLayout(layout);
		modemGroup.setText(Messages.MLMModemParameters);
		modemGroup.setBackground(WHITE);

		// Create the GID1 line.
		gid1Label = new Label(modemGroup, SWT.NONE);
		gid1Label.setText(Messages.MLMSSMGID1Label);
		gid1Label.setBackground(WHITE);
		gid1Spinner = new Spinner(modemGroup, SWT.BORDER);
		gid1Spinner.setBackground(WHITE);
		gid1Spinner.setMinimum(0);
		// 0x20 is 32, so each GID ranges from 0 to 32.
		gid1Spinner.setMaximum(0x20);
		gid1Spinner.setToolTipText(Messages.MLMTooltipGID);

		// Create the GID2 line.
		gid2Label = new Label(modemGroup, SWT.NONE);
		gid2Label.setText(Messages.MLMSSMGID2Label);
		gid2Label.setBackground(WHITE);
		gid2Spinner = new Spinner(modemGroup, SWT.BORDER);
		gid2Spinner.setBackground(WHITE);
		gid2Spinner.setMinimum(0);
		gid2Spinner.setMaximum(0x20);
		gid2Spinner.setToolTipText(Messages.MLMTooltipGID);

		// Create the GID3 line.
		gid3Label = new Label(modemGroup, SWT.NONE);
		gid3Label.setText(Messages.MLMSSMGID3Label);
		gid3Label.setBackground(WHITE);
		gid3Spinner = new Spinner(modemGroup, SWT.BORDER);
		gid3Spinner.setBackground(WHITE);
		gid3Spinner.setMinimum(0);
		gid3Spinner.setMaximum(0x20);
		gid3Spinner.setToolTipText(Messages.MLMTooltipGID);
	}

	/**
	 * Creates the polling parameters group.
	 * @param parent the parent composite
	 */
	private void createPollingParametersGroup(Composite parent) {

		// Create the polling group within the main composite.
		pollingGroup = new Group(parent, SWT.NONE);
		pollingGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		GridLayout layout = new GridLayout(2, false);
		pollingGroup.setLayout(layout);
		pollingGroup.setText(Messages.MLMSSMPollingParameters);
		pollingGroup.setBackground(WHITE);

		// Create configure to poll.
		configurePollButton = new Button(pollingGroup, SWT.PUSH);
		configurePollButton.setText(Messages.MLMSSMConfigurePollLabel);
		configurePollButton.setBackground(WHITE);
		// Stays disabled until an SSM is loaded and enableEditable turns it on.
		configurePollButton.setEnabled(false);
		configurePollButton.setToolTipText(Messages.MLMConfigureToPollToolTip);
		configurePollButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				configurePollButtonSelected();
			}
		});
	}

	/**
	 * Method to implement configure to poll. When it is clicked, values are written as follows:
	 * <pre>
	 *	SendChar= 0A (LF)
	 *	SendCharOn= 1 (Include character in message)
	 *	DisplayACK= 0
	 *	DisplayNACK= 0
	 *	RequestACK= 0
	 *	CharTimeoutOn= 0
	 *	Escape count = 2 (if less)
	 * </pre>
	 */
	private void configurePollButtonSelected() {

		// Every step below writes into the selected description, so nothing is done without one.
		if (selectedSSMDesc == null)
			return; // stop now if there is no SSM selected

		// Update settings.
		selectedSSMDesc.setSendCharacter(SEND_CHAR_HEX_VALUES.get(1));
		// Index 1 is LF in SEND_CHAR_VALUES, matching the hex value set on the line above.
		sendCharCombo.select(1); // LF
		sendCharTooButton.setSelection(true);
		selectedSSMDesc.setSendCharAndEnable(true);
		sendCharButton.setSelection(true);
		selectedSSMDesc.setSendCharacterEnable(true);
		displayACKButton.setSelection(false);
		selectedSSMDesc.setDisplayACKEnable(false);
		displayNAKButton.setSelection(false);
		selectedSSMDesc.setDisplayNACKEnable(false);
		requestACKButton.setSelection(false);
		selectedSSMDesc.setRequestACKEnable(false);
		characterTimeoutButton.setSelection(false);
		selectedSSMDesc.setCharacterTimeoutEnable(false);
		// Only raises the escape count to 2. A count already at 2 or more is left as it is.
		if (escapeCharCountSpinner.getSelection() < 2) {
			escapeCharCountSpinner.setSelection(2);
			selectedSSMDesc.setEscapeCharacterCount(2);
		}

		// Needed because the checkbox changes above were made in code and sent no selection
		// events, so the dependent widgets would otherwise keep their old enabled state.
		disableWidgets();
		setDirty();
	}

	/**
	 * Creates the third column of the page.
	 * @param parent the parent composite
	 */
	private void createColumnThree(Composite parent) {

		// Create the composite within the main composite.
		Composite col = new Composite(parent, SWT.NONE);
		col.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		GridLayout mainLayout = new GridLayout(1, false);
		col.setLayout(mainLayout);
		col.setBackground(WHITE);

		createTransparentParametersGroup(col);
	}

	/**
	 * Creates the transparent parameters group.
	 * @param parent the parent composite
	 */
	private void createTransparentParametersGroup(Composite parent) {

		// Create the transparent group within the main composite.
		transparentGroup = new Group(parent, SWT.NONE);
		transparentGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		GridLayout layout = new GridLayout(2, false);
		transparentGroup.setLayout(layout);
		transparentGroup.setText(Messages.MLMTransparentParameters);
		transparentGroup.setBackground(WHITE);

		// Create the first column of the group.
		Composite col1 = new Composite(transparentGroup, SWT.NONE);
		col1.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		GridLayout mainLayout = new GridLayout(1, false);
		col1.setLayout(mainLayout);
		col1.setBackground(WHITE);

		// Create transparent group 1.
		Group tmp = new Group(col1, SWT.NONE);
		tmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout subTmpLayout = new GridLayout(2, false);
		tmp.setLayout(subTmpLayout);
		tmp.setText(Messages.MLMTriggerCharacter);
		tmp.setBackground(WHITE);

		// Create the send character line checkbox.
		sendCharButton = new Button(tmp, SWT.CHECK);
		sendCharButton.setText(Messages.MLMTriggerChar);
		sendCharButton.setBackground(WHITE);
		sendCharButton.setSelection(false);
		sendCharButton.setToolTipText(Messages.MLMTooltipTriggerChar);
		createBlankLabel(tmp);

		// Create the send character line checkbox.
		sendCharTooButton = new Button(tmp, SWT.CHECK);
		sendCharTooButton.setText(Messages.MLMIncludeTrigger);
		sendCharTooButton.setBackground(WHITE);
		sendCharTooButton.setSelection(false);
		sendCharTooButton.setToolTipText(Messages.MLMTooltipIncludeTrigger);
		createBlankLabel(tmp);

		// Create the send character line text.
		triggerLabel = new Label(tmp, SWT.NONE);
		triggerLabel.setText(Messages.MLMTriggerChar + ":"); //$NON-NLS-1$
		triggerLabel.setBackground(WHITE);
		sendCharCombo = new Combo(tmp, SWT.DROP_DOWN | SWT.READ_ONLY);
		sendCharCombo.setItems(SEND_CHAR_VALUES);
		sendCharCombo.setBackground(WHITE);

		// Create transparent group 2.
		tmp = new Group(col1, SWT.NONE);
		tmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout subTmp2Layout = new GridLayout(2, false);
		tmp.setLayout(subTmp2Layout);
		tmp.setText(Messages.MLMCharacterTimeout);
		tmp.setBackground(WHITE);

		// Create the character timeout line check box.
		characterTimeoutButton = new Button(tmp, SWT.CHECK);
		characterTimeoutButton.setText(Messages.MLMCharTimeout);
		characterTimeoutButton.setBackground(WHITE);
		characterTimeoutButton.setSelection(false);
		characterTimeoutButton.setToolTipText(Messages.MLMTooltipCharTOEnable);
		createBlankLabel(tmp);

		// Create the character timeout line text.
		charTimeoutLabel = new Label(tmp, SWT.NONE);
		charTimeoutLabel.setText(Messages.MLMCharTimeout + " " + Messages.MLMSeconds);
		charTimeoutLabel.setBackground(WHITE);
		charTimeoutSpinner = new Spinner(tmp, SWT.BORDER);
		charTimeoutSpinner.setBackground(WHITE);
		// Tenths of a second, so the range 2 to 25 is 0.2 to 2.5 seconds. The model value is
		// converted the same way as the sleep timeout.
		charTimeoutSpinner.setDigits(1); // one digit precision
		charTimeoutSpinner.setMinimum(2);
		charTimeoutSpinner.setMaximum(25);
		charTimeoutSpinner.setToolTipText(Messages.MLMTooltipCharTO);

		// Create transparent group 3.
		tmp = new Group(transparentGroup, SWT.NONE);
		tmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout subTmp3Layout = new GridLayout(2, false);
		tmp.setLayout(subTmp3Layout);
		tmp.setBackground(WHITE);

		// Create the request ack line checkbox.
		requestACKButton = new Button(tmp, SWT.CHECK);
		requestACKButton.setText(Messages.MLMRequestACKLabel);
		requestACKButton.setBackground(WHITE);
		requestACKButton.setSelection(false);
		requestACKButton.setToolTipText(Messages.MLMTooltipRequestACK);
		createBlankLabel(tmp);

		// Create transmission retry.
		retryLabel = new Label(tmp, SWT.NONE);
		retryLabel.setText(Messages.MLMTransmissionRetryLabel);
		retryLabel.setBackground(WHITE);
		retrySpinner = new Spinner(tmp, SWT.BORDER);
		retrySpinner.setBackground(WHITE);
		// Range 0 to 5 retries. The spinner is only enabled while request ACK is on.
		retrySpinner.setMinimum(0);
		retrySpinner.setMaximum(5);
		retrySpinner.setToolTipText(Messages.MLMTooltipTransmissionRetries);

		// Create the display ack line checkbox.
		displayACKButton = new Button(tmp, SWT.CHECK);
		displayACKButton.setText(Messages.MLMDisplayACKLabel);
		displayACKButton.setBackground(WHITE);
		displayACKButton.setSelection(false);
		displayACKButton.setToolTipText(Messages.MLMTooltipDisplayACK);

		// Create the display nak line checkbox.
		displayNAKButton = new Button(tmp, SWT.CHECK);
		displayNAKButton.setText(Messages.MLMDisplayNAKLabel);
		displayNAKButton.setBackground(WHITE);
		displayNAKButton.setSelection(false);
		displayNAKButton.setToolTipText(Messages.MLMTooltipDisplayNAK);

		// Create the escape character line.
		escapeLabel = new Label(tmp, SWT.NONE);
		escapeLabel.setText(Messages.MLMEscapeCharLabel);
		escapeLabel.setBackground(WHITE);
		escCharCombo = new Combo(tmp, SWT.DROP_DOWN | SWT.READ_ONLY);
		escCharCombo.setItems(ESCAPE_CHAR_VALUES);
		escCharCombo.setBackground(WHITE);
		escCharCombo.setToolTipText(Messages.MLMTooltipEscapeChar);

		// Create the escape character count line text.
		escapeCountLabel = new Label(tmp, SWT.NONE);
		escapeCountLabel.setText(Messages.MLMEscapeCharCountLabel);
		escapeCountLabel.setBackground(WHITE);
		escapeCharCountSpinner = new Spinner(tmp, SWT.BORDER);
		escapeCharCountSpinner.setBackground(WHITE);
		// Range 1 to 5. Configure to poll raises the count to at least 2.
		escapeCharCountSpinner.setMinimum(1);
		escapeCharCountSpinner.setMaximum(5);
		escapeCharCountSpinner.setToolTipText(Messages.MLMTooltipEscapeCharCount);

		// Create the max chars line text.
		maxLabel = new Label(tmp, SWT.NONE);
		maxLabel.setText(Messages.MLMMaxCharsLabel);
		maxLabel.setBackground(WHITE);
		maxCharSpinner = new Spinner(tmp, SWT.BORDER);
		maxCharSpinner.setBackground(WHITE);
		// Range 8 to 1024 characters. Page Up and Page Down step by 100.
		maxCharSpinner.setMinimum(8);
		maxCharSpinner.setMaximum(1024);
		maxCharSpinner.setPageIncrement(100);
		maxCharSpinner.setToolTipText(Messages.MLMTooltipMaxChars);
	}

	/**
	 * Creates the SSM list group.
	 * @param parent the parent composite
	 */
	private void createUneditableInfoGroup(Composite parent) {

		// Create the main composite containing the uneditable info group.
		uneditableGroup = new Group(parent, SWT.NONE);
		uneditableGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		GridLayout mainLayout = new GridLayout(1, false);
		uneditableGroup.setLayout(mainLayout);
		uneditableGroup.setBackground(WHITE);

		// Create the SSM Serials number group.
		Group tmp = new Group(uneditableGroup, SWT.NONE);
		tmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout subTmpLayout = new GridLayout(2, false);
		tmp.setLayout(subTmpLayout);
		tmp.setText(Messages.MLMSSMSerialListLabel);
		tmp.setBackground(WHITE);

		// Create the SSM Serial Number list.
		ssmList = new List(tmp, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData listLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		listLayoutData.grabExcessVerticalSpace = false;
		listLayoutData.grabExcessHorizontalSpace = true;
		listLayoutData.heightHint = 75;
		listLayoutData.horizontalSpan = 2;
		ssmList.setLayoutData(listLayoutData);

		// Create the Discover button.
		discoverButton = new Button(tmp, SWT.PUSH);
		// The padding spaces widen the button.
		discoverButton.setText("      " + Messages.MLMDiscoverLabel + "      "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		discoverButton.setToolTipText(Messages.MLMTooltipDiscover);
		discoverButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				discoverButtonSelected();
			}
		});

		// Create the warning label.
		warningLabel = new Label(tmp, SWT.NONE);
		// Foreground and background are both white, which hides the warning. populateForSSM turns
		// it red when no description could be loaded for the chosen SSM.
		warningLabel.setForeground(WHITE);
		warningLabel.setBackground(WHITE);
		warningLabel.setText(Messages.MLMWarningLabel);

		// Create the SSM info group.
		tmp = new Group(uneditableGroup, SWT.NONE);
		tmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout subTmp2Layout = new GridLayout(3, false);
		tmp.setLayout(subTmp2Layout);
		tmp.setText(""); //$NON-NLS-1$
		tmp.setBackground(WHITE);
		listLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		listLayoutData.grabExcessVerticalSpace = true;
		listLayoutData.grabExcessHorizontalSpace = true;
		listLayoutData.horizontalSpan = 2;
		tmp.setLayoutData(listLayoutData);

		// Create the SSM hardware version line.
		hwVersionLabel = new Label(tmp, SWT.NONE);
		hwVersionLabel.setText(Messages.MLMHWVersionLabel);
		hwVersionLabel.setBackground(WHITE);
		hwVersionText = new Text(tmp, SWT.BORDER);
		hwVersionText.setEditable(false);
		// Ten spaces give the field a starting width before a version is shown.
		hwVersionText.setText("          "); //$NON-NLS-1$
		final GridData hwData = new GridData(GridData.FILL_HORIZONTAL);
		hwData.minimumWidth = 50;
		hwVersionText.setLayoutData(hwData);
		createBlankLabel(tmp);

		// Create the SSM firmware version line.
		firmwareLabel = new Label(tmp, SWT.NONE);
		firmwareLabel.setText(Messages.MLMFirwareVersionLabel);
		firmwareLabel.setBackground(WHITE);
		firmwareText = new Text(tmp, SWT.BORDER);
		firmwareText.setEditable(false);
		firmwareText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createBlankLabel(tmp);

		// Create the SSM battery voltage line.
		voltageLabel = new Label(tmp, SWT.NONE);
		voltageLabel.setText(Messages.MLMBatteryVoltageLabel);
		voltageLabel.setBackground(WHITE);
		voltageText = new Text(tmp, SWT.BORDER);
		voltageText.setEditable(false);
		voltageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Create the voltage button.
		voltageButton = new Button(tmp, SWT.PUSH);
		voltageButton.setImage(Activator.getDefault().getImageRegistry().get("icons/duracell.png")); //$NON-NLS-1$
		voltageButton.setToolTipText(Messages.MLMBatteryVoltageRefresh);
	}

	/**
	 * Performs a search for SSM channels and updates the SSM list.
	 */
	private void discoverButtonSelected() {

		// Disable rest of interface until discover is complete.
		enableAll(false);
		discoverButton.setEnabled(false);
		progressBar.setVisible(true);
		// Starts at 10 out of the bar maximum of 100 so some progress shows at once.
		progressBar.setSelection(10);
		// Blocks switching away from this page until discoverFinished sets the flag back.
		canLeavePage = false;

		// Start the thread.
		new DiscoverThread(this).start();
	}

	/**
	 * Updates the ssm list, channel descriptions and enables interface.
	 */
	public void discoverFinished() {

		// Check for ssm previously selected and reselect if it still exists.
		int index = ssmList.getSelectionIndex();
		String currentSelection = null;
		if (index != -1)
			currentSelection = ssmList.getItem(index);
		populateSSMList();
		String[] options = ssmList.getItems();
		int newIndex = -1;
		if (currentSelection != null) {
			for (int i = 0; i < options.length; i++) {
				if (options[i].equals(currentSelection)) {
					newIndex = i;
					ssmList.select(i);
					break;
				}
			}
		}

		// If still not selected, blank out lower portion.
		if (newIndex == -1) {
			populateEmpty();
		}

		// Enable all and hide progress bar.
		progressBar.setVisible(false);
		discoverButton.setEnabled(true);
		enableAll(true);
		canLeavePage = true;
	}

	/**
	 *  Populates the SSM list from what is saved in the model.
	 */
	private void populateSSMList() {

		String[] channels = null;
		try {
			channels = model.getSSMChannels();
		} catch (Exception e) {
			e.printStackTrace();
			channels = new String[0];
		}
		ssmList.removeAll();
		for (int i = 0; i < channels.length; i++) {
			// Every list item gets a trailing space. The list listener trims it before using the
			// item as a channel, and discoverFinished compares items that carry the same padding.
			String name = channels[i] + " ";
			ssmList.add(name);
		}
	}

	/**
	 * Creates the button group which includes the save and revert buttons.
	 * @param parent the parent composite
	 */
	private void createButtonGroup(Composite parent) {

		// Create the composite for the buttons.
		Composite col = new Composite(parent, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 2;
		col.setLayout(mainLayout);
		col.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, true, true));
		col.setBackground(WHITE);

		// Create the save button within the main composite.
		saveButton = new Button(col, SWT.PUSH);
		saveButton.setText("        " + Messages.MLMSaveButton + "        "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Disabled until setDirty marks a change. populateForSSM sets it from the model's dirty
		// state.
		saveButton.setEnabled(false);
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveButtonSelected();
			}
		});

		// Create the revert button within the main composite.
		revertButton = new Button(col, SWT.PUSH);
		revertButton.setText("      " + Messages.MLMRevertButton + "       "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		revertButton.setEnabled(false);
		revertButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				revertButtonSelected();
			}
		});
	}

	/**
	 * Creates the progress bar.
	 * @param parent the parent composite
	 */
	private void createProgressBar(Composite parent) {

		// Create the progress bar.
		progressBar = new ProgressBar(parent, SWT.SMOOTH | SWT.RIGHT);
		progressBar.setMaximum(100);
		GridData pbData = new GridData(GridData.FILL_HORIZONTAL);
		// Equal to the three columns of the main layout, so the bar fills its own row.
		pbData.horizontalSpan = 3;
		pbData.grabExcessHorizontalSpace = true;
		pbData.heightHint = 10;
		progressBar.setLayoutData(pbData);
		progressBar.setVisible(false);
	}

	/**
	 * Called when the read SSM battery voltage button is pressed.
	 */
	private void batteryVoltageButtonSelected() {

		if (selectedSSMDesc == null)
			return; // stop now if there is no SSM selected
		new BatteryVoltageUpdateThread(model, voltageText, selectedSSMDesc.getSerialNumber())
				.start();
	}

	/**
	 * Called when the revert button is pressed.
	 */
	private void revertButtonSelected() {

		// Discard the dirty copy of the SSMs and revert.
		model.revertDirtySSMDescriptions();

		// Update the view.
		int index = ssmList.getSelectionIndex();
		if (index == -1) {
			populateEmpty();
		} else {
			String currentSelection = ssmList.getItem(index).trim();
			selectedSSMDesc = model.getDirtyModel().getSSMDescription(currentSelection);
			populateForSSM(selectedSSMDesc);
		}
		saveButton.setEnabled(false);
		revertButton.setEnabled(false);
	}

	/**
	 * Called when the save button is pressed.
	 */
	private void saveButtonSelected() {

		// The page is locked until SaveAllSSMThread finishes. Save and revert stay off while the
		// save runs.
		canLeavePage = false;
		saveButton.setEnabled(false);
		revertButton.setEnabled(false);
		progressBar.setVisible(true);
		progressBar.setSelection(10);
		enableAll(false);
		new SaveAllSSMThread().start();
	}

	/**
	 * Initially populates the SSM list and lower portion with blanks.
	 */
	private void initialPopulate() {

		// Initially populate the list.
		String[] channels = null;
		try {
			channels = model.getSSMChannels();
		} catch (Exception e) {
			e.printStackTrace();
			channels = new String[0];
		}
		ssmList.removeAll();
		for (int i = 0; i < channels.length; i++) {
			ssmList.add(channels[i].toString() + " ");
		}

		// Now, populate the lower portion of the page with all blanks.
		populateEmpty();
	}

	/**
	 * Populates the bottom part of the page with the SSM object.
	 * @param ssmDesc the SSM object
	 */
	private void populateForSSM(SSMDescription ssmDesc) {
		if (ssmDesc == null) {
			populateEmpty();
			warningLabel.setForeground(RED);
			return;
		} else {
			enableEditable(true);
			warningLabel.setForeground(WHITE);
		}
		String ssmSN = ssmDesc.getSerialNumber();
		// Captured before any widget is filled in, because filling the combos and spinners can run
		// their modify listeners, and those call setDirty for this SSM. The flags are put back at
		// the end of this method.
		boolean anySSMDirty = model.getDirtyModel().hasDirtySSM();
		boolean thisSSMDirty = model.getDirtyModel().isSSMDirty(ssmSN);
		voltageText.setText(model.getSSMBatteryVoltage(ssmDesc.getSerialNumber()).toString());
		firmwareText.setText(ssmDesc.getFirmwareVersion().toString());
		if (ssmDesc.getDeveloperVersion())
			firmwareText.setForeground(ORANGE);
		else
			firmwareText.setForeground(null);
		hwVersionText.setText(ssmDesc.getHWVersion().toString());
		sendCharButton.setSelection(ssmDesc.getSendCharacterEnable());
		sendCharTooButton.setSelection(ssmDesc.getSendCharAndEnable());
		characterTimeoutButton.setSelection(ssmDesc.getCharacterTimeoutEnable());
		requestACKButton.setSelection(ssmDesc.getRequestACKEnable());
		displayACKButton.setSelection(ssmDesc.getDisplayACKEnable());
		displayNAKButton.setSelection(ssmDesc.getDisplayNACKEnable());
		String baud = ssmDesc.getBaud().toString();
		baudRateCombo.setText(baud);
		String sendChar = ssmDesc.getSendCharacter();
		int index = SEND_CHAR_HEX_VALUES.indexOf(sendChar);
		if (index != -1)
			sendCharCombo.select(index);
		String escapeChar = ssmDesc.getEscapeCharacter();
		index = ESCAPE_CHAR_HEX_VALUES.indexOf(escapeChar);
		if (index != -1)
			escCharCombo.select(index);
		// Turns seconds into spinner tenths. For example, 12.5 s becomes 125. intValue truncates,
		// so any digit beyond the first decimal is dropped, and the spinner then clamps the result
		// to its range.
		Double timeDbl = ssmDesc.getSleepTimeout() * 10.0;
		int time = timeDbl.intValue();
		sleepTimeoutSpinner.setSelection(time);
		timeDbl = ssmDesc.getCharacterTimeout() * 10.0;
		time = timeDbl.intValue();
		charTimeoutSpinner.setSelection(time);
		int tmp = ssmDesc.getMaxRetryCount();
		retrySpinner.setSelection(tmp);
		tmp = ssmDesc.getEscapeCharacterCount();
		escapeCharCountSpinner.setSelection(tmp);
		tmp = ssmDesc.getMaxCharacters();
		maxCharSpinner.setSelection(tmp);
		Integer tmpJ = ssmDesc.getGID1();
		gid1Spinner.setSelection(tmpJ);
		tmpJ = ssmDesc.getGID2();
		gid2Spinner.setSelection(tmpJ);
		tmpJ = ssmDesc.getGID3();
		gid3Spinner.setSelection(tmpJ);

		// Restores the dirty state captured above, undoing any marks made by the listeners while
		// the widgets were being filled. Save and revert follow whether any SSM was dirty before
		// this view was loaded.
		setIsSSMDirty(ssmSN, thisSSMDirty);
		saveButton.setEnabled(anySSMDirty);
		revertButton.setEnabled(anySSMDirty);
		// Setting a checkbox in code does not send a selection event, so the enabled state of the
		// widgets that depend on each checkbox has to be refreshed here.
		disableWidgets();

	}

	/**
	 * Enables or disables the dependent widgets according to their checkboxes.
	 */
	private void disableWidgets() {

		// Disable dependent widgets.
		boolean on = sendCharButton.getSelection();
		// Each group of dependent widgets is enabled only while its checkbox is ticked.
		sendCharCombo.setEnabled(on);
		sendCharTooButton.setEnabled(on);
		triggerLabel.setEnabled(on);
		on = characterTimeoutButton.getSelection();
		charTimeoutLabel.setEnabled(on);
		charTimeoutSpinner.setEnabled(on);
		on = requestACKButton.getSelection();
		retryLabel.setEnabled(on);
		retrySpinner.setEnabled(on);
	}

	/**
	 * Initially populates the bottom part of the page with blanks.
	 */
	private void populateEmpty() {

		// A blank page shows no SSM. Cleared first, so the widget listeners that fire below write
		// into no description.
		selectedSSMDesc = null;
		String emptyStr = ""; //$NON-NLS-1$
		warningLabel.setForeground(WHITE);
		voltageText.setText(emptyStr);
		firmwareText.setText(emptyStr);
		hwVersionText.setText(emptyStr);
		sendCharButton.setSelection(false);
		sendCharTooButton.setSelection(false);
		characterTimeoutButton.setSelection(false);
		requestACKButton.setSelection(false);
		displayACKButton.setSelection(false);
		displayNAKButton.setSelection(false);
		baudRateCombo.setText(emptyStr);
		sendCharCombo.select(0);
		escCharCombo.select(0);
		// A Spinner clamps out-of-range values, so a zero here shows each spinner's minimum. That
		// is 1.0 for sleep timeout, 0.2 for character timeout, 1 for escape count and 8 for max
		// characters.
		sleepTimeoutSpinner.setSelection(0);
		charTimeoutSpinner.setSelection(0);
		retrySpinner.setSelection(0);
		escapeCharCountSpinner.setSelection(0);
		maxCharSpinner.setSelection(0);
		gid1Spinner.setSelection(0);
		gid2Spinner.setSelection(0);
		gid3Spinner.setSelection(0);
		enableEditable(false);
	}

	/**
	 * Triggers a thread to connect to an SSM.
	 * @param channel the channel of the SSM to connect
	 */
	private void connectSSM(String channel) {
		// Both calls are made so that the groups and the individual editable widgets are disabled
		// while the SSM is read. GetSSMThread re-enables them.
		enableAll(false);
		enableEditable(false);
		progressBar.setVisible(true);
		progressBar.setSelection(5);
		new GetSSMThread(channel).start();
	}

	/**
	 * Adds listeners to the widgets on the page to pick up changes in the various options.
	 */
	private void addListeners() {

		// Add the listener to the list of SSMs.
		ssmList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = ssmList.getSelectionIndex();
				if (index == -1)
					return;
				// Removes the space padding added when the list was filled, giving back the
				// channel name.
				String channel = ssmList.getItem(index).trim();
				connectSSM(channel);
			}
		});

		// Add the listener to the baud rate combo box.
		baudRateCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The combo was filled from BAUD_VALUES, so its selection index points straight
				// into that array.
				int index = baudRateCombo.getSelectionIndex();
				Integer baud = new Integer(BAUD_VALUES[index]);
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setBaud(baud);
					setDirty();
				}
			}
		});

		// Add the listener to the sleep timeout spinner.
		sleepTimeoutSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Integer time = null;
				try {
					time = sleepTimeoutSpinner.getSelection();
				} catch (Exception ex) {
					return;
				}
				if (selectedSSMDesc != null) {
					// Turns spinner tenths back into seconds. For example, 125 becomes 12.5.
					Double d = new Double(time.intValue());
					selectedSSMDesc.setSleepTimeout(d / 10.0);
					setDirty();
				}
			}
		});

		// Add the listener to the send character line check boxes.
		sendCharButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Unboxed by setEnabled. The same value is stored in the description.
				Boolean on = sendCharButton.getSelection();
				sendCharTooButton.setEnabled(on);
				triggerLabel.setEnabled(on);
				sendCharCombo.setEnabled(on);
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setSendCharacterEnable(on);
					setDirty();
				}
			}
		});
		sendCharTooButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setSendCharAndEnable(sendCharTooButton.getSelection());
					setDirty();
				}
			}
		});

		// Add the listener to the send character line combo box.
		sendCharCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				int index = sendCharCombo.getSelectionIndex();
				// The combo index picks the matching hex code, which relies on both lists being in
				// the same order.
				String hex = SEND_CHAR_HEX_VALUES.get(index);
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setSendCharacter(hex);
					setDirty();
				}
			}
		});

		// Add the listener to the character timeout line check box.
		characterTimeoutButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				boolean on = characterTimeoutButton.getSelection();
				charTimeoutLabel.setEnabled(on);
				charTimeoutSpinner.setEnabled(on);
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setCharacterTimeoutEnable(on);
					setDirty();
				}
			}
		});

		// Add the listener to the character timeout line spinner.
		charTimeoutSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Integer time = null;
				try {
					time = charTimeoutSpinner.getSelection();
				} catch (Exception ex) {
					return;
				}
				if (selectedSSMDesc != null) {
					Double d = new Double(time.intValue());
					selectedSSMDesc.setCharacterTimeout(d / 10.0);
					setDirty();
				}
			}
		});

		// Add the listener to the request ack line check box.
		requestACKButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				boolean on = requestACKButton.getSelection();
				retrySpinner.setEnabled(on);
				retryLabel.setEnabled(on);
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setRequestACKEnable(on);
					setDirty();
				}
			}
		});

		// Add the listener to the retry spinner.
		retrySpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Integer retries = new Integer(retrySpinner.getSelection());
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setMaxRetryCount(retries);
					setDirty();
				}
			}
		});

		// Add the listener to the display ack line check box.
		displayACKButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setDisplayACKEnable(displayACKButton.getSelection());
					setDirty();
				}
			}
		});

		// Add the listener to the display nak line check box.
		displayNAKButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setDisplayNACKEnable(displayNAKButton.getSelection());
					setDirty();
				}
			}
		});

		// Add the listener to the escape character line combo box.
		escCharCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				int index = escCharCombo.getSelectionIndex();
				// The combo index picks the matching hex code, which relies on both lists being in
				// the same order.
				String hex = ESCAPE_CHAR_HEX_VALUES.get(index);
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setEscapeCharacter(hex);
					setDirty();
				}
			}
		});

		// Add the listener to the escape character count line spinner.
		escapeCharCountSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Integer count = new Integer(escapeCharCountSpinner.getSelection());
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setEscapeCharacterCount(count);
					setDirty();
				}
			}
		});

		// Add the listener to the max characters line spinner.
		maxCharSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Integer count = new Integer(maxCharSpinner.getSelection());
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setMaxCharacters(count);
					setDirty();
				}
			}
		});

		// Add the listeners to the GIDs lines spinners.
		gid1Spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Integer count = new Integer(gid1Spinner.getSelection());
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setGID1(count);
					setDirty();
				}
			}
		});
		gid2Spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Integer count = new Integer(gid2Spinner.getSelection());
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setGID2(count);
					setDirty();
				}
			}
		});
		gid3Spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Integer count = new Integer(gid3Spinner.getSelection());
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setGID3(count);
					setDirty();
				}
			}
		});

		// Add the listener to the battery voltage button.
		voltageButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batteryVoltageButtonSelected();
			}
		});
	}

	/**
	 * Sets the selected SSM to dirty and ungreys the save and revert buttons.
	 * Only called if something has changed in the selected SSM.
	 */
	private void setDirty() {

		// Set this SSM specifically to dirty.
		String serialNumber = selectedSSMDesc.getSerialNumber();
		model.getDirtyModel().setIsSSMDirty(serialNumber, true);

		// Now, ungrey the save and revert buttons as changes have taken place.
		saveButton.setEnabled(true);
		revertButton.setEnabled(true);
	}

	/**
	 * Sets the specified SSM to be either clean or dirty and as a result, updates the model.
	 * @param serialNumber the serialNumber of the SSM to set
	 * @param setTo set to clean or dirty
	 */
	private void setIsSSMDirty(String serialNumber, boolean setTo) {

		model.getDirtyModel().setIsSSMDirty(serialNumber, setTo);
	}

	/**
	 * Enables or disables all widgets on the page as needed.
	 * @param enable enable if true, disable if false
	 */
	private void enableAll(boolean enable) {

		// Only the group containers are toggled. A disabled parent blocks input to its children
		// without changing their own enabled flags, so re-enabling the groups brings back each
		// widget's earlier state.
		uneditableGroup.setEnabled(enable);
		generalGroup.setEnabled(enable);
		modemGroup.setEnabled(enable);
		transparentGroup.setEnabled(enable);
		pollingGroup.setEnabled(enable);
	}

	/**
	 * Enables or disables all editable widgets on the page as needed.
	 * @param enable enable if true, disable if false
	 */
	private void enableEditable(boolean enable) {

		// Unlike enableAll, this sets every widget individually so that each one looks greyed. It
		// leaves the SSM list and the Discover button usable. Enabling turns dependent widgets on
		// whatever their checkboxes say, so callers run disableWidgets afterwards.
		generalGroup.setEnabled(enable);
		modemGroup.setEnabled(enable);
		transparentGroup.setEnabled(enable);
		pollingGroup.setEnabled(enable);
		voltageButton.setEnabled(enable);
		configurePollButton.setEnabled(enable);
		baudRateCombo.setEnabled(enable);
		sleepTimeoutSpinner.setEnabled(enable);
		gid1Spinner.setEnabled(enable);
		gid2Spinner.setEnabled(enable);
		gid3Spinner.setEnabled(enable);
		sendCharButton.setEnabled(enable);
		sendCharCombo.setEnabled(enable);
		sendCharTooButton.setEnabled(enable);
		characterTimeoutButton.setEnabled(enable);
		charTimeoutSpinner.setEnabled(enable);
		requestACKButton.setEnabled(enable);
		displayACKButton.setEnabled(enable);
		displayNAKButton.setEnabled(enable);
		escapeCharCountSpinner.setEnabled(enable);
		escCharCombo.setEnabled(enable);
		maxCharSpinner.setEnabled(enable);
		retrySpinner.setEnabled(enable);
		baudLabel.setEnabled(enable);
		triggerLabel.setEnabled(enable);
		charTimeoutLabel.setEnabled(enable);
		retryLabel.setEnabled(enable);
		sleepTimeoutLabel.setEnabled(enable);
		gid1Label.setEnabled(enable);
		gid2Label.setEnabled(enable);
		gid3Label.setEnabled(enable);
		escapeLabel.setEnabled(enable);
		escapeCountLabel.setEnabled(enable);
		maxLabel.setEnabled(enable);
		hwVersionLabel.setEnabled(enable);
		hwVersionText.setEnabled(enable);
		firmwareLabel.setEnabled(enable);
		firmwareText.setEnabled(enable);
		voltageLabel.setEnabled(enable);
		voltageText.setEnabled(enable);
	}

	/**
	 * Return if the page can be left. Either handled by super class or by
	 * this class depending on value of canLeavePage.
	 */
	@Override
	public boolean canLeaveThePage() {

		// While a discover or save is running, leaving is always refused. Otherwise the FormPage
		// default decides.
		if (canLeavePage)
			return super.canLeaveThePage();
		return false;
	}

	/**
	 * Disposes of any needed heavy resources.
	 */
	@Override
	public void dispose() {

		// Only ORANGE was allocated by this page. WHITE and RED are system colors and must not be
		// disposed.
		if (ORANGE != null && !ORANGE.isDisposed())
			ORANGE.dispose();

		super.dispose();
	}

	/**
	 * Protected <code>Thread</code> to connect to an SSM.
	 */
	protected class GetSSMThread extends Thread {

		String channel;

		/**
		 * Creates a new instance of <code>GetSSMThread</code> with the given channel.
		 * @param channel the channel of the SSM to connect to
		 */
		protected GetSSMThread(String channel) {
			super("GetSSMThread"); //$NON-NLS-1$
			this.channel = channel;
		}

		/**
		 * Runs the thread.
		 */
		@Override
		public void run() {

			// Start the updating of the progress bar.
			UpdateProgressBarThread t = new UpdateProgressBarThread(progressBar, 1, 350L);
			t.start();

			// Read the SSM.
			SSMDescription ssmDesc = model.getDirtyModel().getSSMDescription(channel);
			if (ssmDesc == null) {
				try {
					model.readSSMDetails(channel);
					t.stopUpdate();
				} catch (Exception e) {
					// ignored; a missing description shows the warning label
				}
				ssmDesc = model.getDirtyModel().getSSMDescription(channel);
			}
			// Assigned on this worker thread before the UI update is queued. The listeners that
			// fire while populateForSSM fills the widgets therefore write into this description.
			selectedSSMDesc = ssmDesc;

			// Update the UI.
			final SSMDescription finalDesc = ssmDesc;
			// Widgets may only be touched on the UI thread, so the view update is queued there.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					// The page may have been disposed while the SSM was being read.
					if (ssmList.isDisposed())
						return;

					populateForSSM(finalDesc);
					enableAll(true);
					progressBar.setVisible(false);
				}
			});
		}
	}

	/**
	 * Saves all dirty SSMs to the MLMs.
	 */
	protected class SaveAllSSMThread extends Thread {

		/**
		 * Creates a new instance of <code>SaveAllSSMThread</code>.
		 */
		public SaveAllSSMThread() {
			super("SaveSSMs"); //$NON-NLS-1$
		}

		/**
		 * Runs the thread which saves the SSM data on the MLMs.
		 */
		@Override
		public void run() {

			UpdateProgressBarThread t = new UpdateProgressBarThread(progressBar);
			t.start();
			try {
				model.saveAllSSMChanges();
				t.stopUpdate();
			} catch (Exception e) {
				// If the save fails, save and revert are turned back on so the user can retry or
				// discard. On success they stay off.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (saveButton.isDisposed())
							return;

						saveButton.setEnabled(true);
						revertButton.setEnabled(true);
					}
				});
			}
			// Runs whether or not the save failed, so the page is always unlocked and can be left
			// again.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					// The editor may have closed while the save was running.
					if (progressBar.isDisposed())
						return;

					progressBar.setVisible(false);
					enableAll(true);
					canLeavePage = true;
				}
			});
		}
	}
}

/*
 * Modal JFace dialog where the user picks a simulated logger model, its channels and its options,
 * then builds a matching instrument description and registers it with the manager singleton as a
 * simulated transport. The radio listener for each model sets the shared choice field, presets and
 * enables or disables the channel and option checkboxes, and ends with verifyChannels, which gates
 * the OK button on how many channel entries getSelectedChannels produces. When OK is pressed,
 * okPressed switches on choice. L1 models become a LoggerDescription tagged with the option
 * checkboxes, the MLM model becomes a HEMDescription, and the L2 models become an L2Description
 * with fixed settings. Each path closes the dialog and passes the result to a helper that assigns
 * a time-seeded random serial number between 900000 and 909999.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Duo;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Virtuoso;
import com.jalrivio.ruskin.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.ID_DO1050;
import com.jalrivio.ruskin.instruments.ID_DO1060;
import com.jalrivio.ruskin.instruments.ID_DR1050;
import com.jalrivio.ruskin.instruments.ID_DR1060;
import com.jalrivio.ruskin.instruments.ID_TDO2050;
import com.jalrivio.ruskin.instruments.ID_TDR2050;
import com.jalrivio.ruskin.instruments.ID_TGR1050;
import com.jalrivio.ruskin.instruments.ID_TGR1050HT;
import com.jalrivio.ruskin.instruments.ID_TGR1050P;
import com.jalrivio.ruskin.instruments.ID_TGR2050;
import com.jalrivio.ruskin.instruments.ID_TR1050;
import com.jalrivio.ruskin.instruments.ID_TR1060;
import com.jalrivio.ruskin.instruments.ID_TWR2050;
import com.jalrivio.ruskin.instruments.ID_TWR2050HT;
import com.jalrivio.ruskin.instruments.ID_XR420;
import com.jalrivio.ruskin.instruments.ID_XR620;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.instruments.SimulateMLM;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.simulator.L2SimulationOptions;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * State is spread over the widget fields plus choice, hasAutoranging and rangingChannel. Listeners
 * write this state while the dialog is open, and okPressed reads it once before closing, so any
 * new control must be read before close() disposes the widgets.
 */
public class SimulateInstrumentDialog extends TitleAreaDialog
{

	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Localized labels are resolved once when the class loads. Because they are static, every
	 * dialog instance shares the same strings.
	 */
	private static String COND_INDUCTIVE = Messages.ConfigureSimulatedInstrumentAction_COND_INDUCTIVE;
	private static String CONFIGURE_INSTRUMENT_TITLE = Messages.ConfigureSimulatedInstrumentAction_CONFIGURE_INSTRUMENT_TITLE;
	private static String DATA_STORAGE = Messages.ConfigureSimulatedInstrumentAction_DATA_STORAGE;
	private static String DISOLVEDO2_OPTODE = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OPTODE;
	private static String DISOLVEDO2_OXYGUARD = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	private static String DISOLVEDO2_RINKO = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_RINKO;
	private static String ENG_UNITS = Messages.ConfigureSimulatedInstrumentAction_ENG_UNITS;
	private static String EXTERNAL_POWER = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_POWER;
	private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
	private static String FLUORO_CHLORO_AUTORANGING = Messages.ConfigureSimulatedInstrumentAction_FLUORO_CHLORO_AUTORANGING;
	private static String FLUORO_CHLOROPHYLL = Messages.ConfigureSimulatedInstrumentAction_FLUORO_CHLOROPHYLL;
	private static String FLUORO_RHODA_AUTORANGING = Messages.ConfigureSimulatedInstrumentAction_FLUORO_RHODA_AUTORANGING;
	private static String FLUORO_RHODAMINE = Messages.ConfigureSimulatedInstrumentAction_FLUORO_RHODAMINE;
	private static String FLUORO_UV = Messages.ConfigureSimulatedInstrumentAction_FLUORO_UV;
	private static String FLUORO_UV_AUTORANGING = Messages.ConfigureSimulatedInstrumentAction_FLUORO_UV_AUTORANGING;
	private static String KEEP_AWAKE = Messages.ConfigureSimulatedInstrumentAction_KEEP_AWAKE;
	private static String LOGGER_CHANNELS = Messages.ConfigureSimulatedInstrumentAction_LOGGER_CHANNELS;
	private static String LOGGER_TYPE = Messages.ConfigureSimulatedInstrumentAction_LOGGER_TYPE;
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String PAR_BIOSPHERICAL = Messages.ConfigureSimulatedInstrumentAction_PAR_BIOSPHERICAL;
	private static String PAR_LICOR = Messages.ConfigureSimulatedInstrumentAction_PAR_LICOR;
	private static String PH = Messages.ConfigureSimulatedInstrumentAction_PH;
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String PRESS_PARO = Messages.ConfigureSimulatedInstrumentAction_PRESS_PARO;
	private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;
	private static String SELECT_ONE_CHANNEL_MSG = Messages.ConfigureSimulatedInstrumentAction_SELECT_ONE_CHANNEL_MSG;
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String TRANSMISSOMETER = Messages.ConfigureSimulatedInstrumentAction_TRANSMISSOMETER;
	private static String TURB_AUTORANGING = Messages.ConfigureSimulatedInstrumentAction_TURB_AUTORANGING;
	private static String TURBIDITY = Messages.ConfigureSimulatedInstrumentAction_TURBIDITY;

	/** Determines what channels are auto range channels */
	ArrayList<Boolean>					rangingChannel;

	/**
	 * One shared instance is attached to most channel checkboxes. Each toggle re-runs
	 * verifyChannels, so the OK button and the error message follow the current selection.
	 */
	VerifyChannelsListener verifyChannelsListener = new VerifyChannelsListener();

	/**
	 * Read once per dialog from the command line. When it is false, the keep-awake, data-storage
	 * and engineering-units checkboxes are never created and their fields stay null, which is why
	 * every access to them is wrapped in a check of this flag.
	 */
	private Boolean developerBuild = CommandLine.getSingleton().isSet(CommandLine.DEVELOPER);

	/**
	 * The model okPressed will build. The default matches TR1050Button being checked in
	 * createTabContent. Each model radio's listener overwrites it only when that radio becomes
	 * selected.
	 */
	private ModelChoice choice = ModelChoice.TR1050;

	/**
	 * Kept so verifyChannels can enable or disable OK. It is assigned in
	 * createButtonsForButtonBar, which JFace runs after the dialog area exists, so it is set by
	 * the time a user click reaches a channel listener.
	 */
	private Button okButton;
	private Button cancelButton;
	// L1 instrument options
	private Button TR1050Button;
	private Button DR1050Button;
	private Button TR1060Button;
	private Button DR1060Button;
	private Button DO1060Button;
	private Button TGR1050HTButton;
	private Button TDR2050Button;
	private Button TGR2050Button;
	private Button TWR2050Button;
	private Button XR420Button;
	private Button XR620Button;
	private Button MLM1000Button;
	// L2 instrument options
	private Button DUOTDButton;
	private Button DUOTDOButton;
	private Button DUOTDTIDEButton;
	private Button DUOTDWAVEButton;
	private Button VIRTUOSOPAROSButton;

	// Logger channels options
	private Button	conductivityInductiveButton;
	private Button	temperatureButton;
	private Button	pressureGeneralButton;
	private Button	pressureParoscientificButton;
	private Button	dissolvedO2OxyguardButton;
	private Button	dissolvedO2OptodeButton;
	private Button	turbidityButton;
	private Button	fluorometryChlorophilButton;
	private Button	fluorometryRhodamineButton;
	private Button	fluorometryUVButton;
	private Button	PARLicorButton;
	private Button	PARBiosphericalButton;
	private Button	PHButton;
	private Button	transmissometerButton;
	/**
	 * These three boxes replace the single temperature entry with 8, 16 or 24 entries in
	 * getSelectedChannels. Their listeners keep at most one of them checked, and the code enables
	 * them only while XR420Button and the temperature box are both selected.
	 */
	private Button  tString8Button,tString16Button,tString24Button;

	// Rinko sim
	private Button rinkoDOButton;
	/**
	 * Each autoranging checkbox sits next to its channel checkbox and is enabled by that channel's
	 * own listener. Its selection matters only while the channel itself is checked, because
	 * getSelectedChannels reads it only then.
	 */
	private Button fluorometryChlorophilAutorangingButton;
	private Button fluorometryRhodamineAutorangingButton;
	private Button fluorometryUVAutorangingButton;
	private Button turbidityAutorangingButton;

	/**
	 * Option checkboxes whose selections okPressed stores into the LoggerDescription of L1 models.
	 * The MLM and L2 paths never read them.
	 */
	private Button keepAwakeButton;
	private Button externalPowerButton;
	private Button samplingLEDButton;
	private Button dataStorageButton;
	private Button engineeringUnitsButton;
	private Button externalDataButton;

	/**
	 * Written to LDKey.HASAUTORANGING for L1 loggers. Only getSelectedChannels sets it: false on
	 * each call, then true when a selected channel has its autoranging box checked.
	 */
	Boolean hasAutoranging = false;

	/**
	 * Must already hold a TabFolder before createTabs runs, since both tab items and their
	 * composites are created as children of it.
	 */
	protected TabFolder folder;

	/**
	 * Created and filled by createTabs on the second tab's composite.
	 */
	private L2SimulationOptions l2SimulationOptions;


	public SimulateInstrumentDialog(Shell shell)
	{
		super(shell);
		// JFace applies the shell style when the shell is created, so it must be set here in the
		// constructor. The result is a resizable, application-modal window with the normal trim.
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
	}


	@Override
	protected Control createContents(Composite parent)
	{
		// The title area exists only after super.createContents has built it, so the window text
		// and title are set afterward.
		Control control = super.createContents(parent);
		getShell().setText(CONFIGURE_INSTRUMENT_TITLE);
		setTitle(Messages.SimulateInstrumentDialog_TITLE);
		return control;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Both references are kept. OK is created as the default button, so pressing Enter
		// triggers okPressed whenever OK is enabled.
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	/**
	 * Builds two tabs in folder with the same one-column layout. The first holds the model,
	 * channel and option groups from createTabContent; the second holds an L2SimulationOptions
	 * panel that populate fills. pack runs after the children exist so each composite is sized to
	 * its content.
	 */
	private void createTabs()
	{
		TabItem l1_tab = new TabItem(folder, SWT.NONE);
		l1_tab.setText("Logger 1");
		Composite l1_tabCompo = new Composite(folder, SWT.NONE);
		GridData l1_data = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout l1_layout = new GridLayout();
		l1_layout.marginHeight = 0;
		l1_layout.marginTop = 5;
		l1_layout.verticalSpacing = 0;
		l1_layout.numColumns = 1;
		l1_tabCompo.setLayoutData(l1_data);
		l1_tabCompo.setLayout(l1_layout);
		l1_tab.setControl(l1_tabCompo);
		
		createTabContent(l1_tabCompo);
		l1_tabCompo.pack();
		
		
		
		TabItem l2_tab = new TabItem(folder, SWT.NONE);
		l2_tab.setText("Logger 2");
		Composite l2_tabCompo = new Composite(folder, SWT.NONE);
		GridData l2_data = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout l2_layout = new GridLayout();
		l2_layout.marginHeight = 0;
		l2_layout.marginTop = 5;
		l2_layout.verticalSpacing = 0;
		l2_layout.numColumns = 1;
		l2_tabCompo.setLayoutData(l2_data);
		l2_tabCompo.setLayout(l2_layout);
		l2_tab.setControl(l2_tabCompo);
		
		l2SimulationOptions = new L2SimulationOptions(l2_tabCompo);
		l2SimulationOptions.populate();
		l2_tabCompo.pack();

	}
	
	/**
	 * Builds the three groups and all their checkboxes, then attaches the listeners. Listeners are
	 * added after every widget exists because each one touches buttons in other groups. The radio
	 * listeners are what keep choice, the enabled state and the preset channels consistent with
	 * each other.
	 */
	private void createTabContent(final Composite dialogArea)
	{
		// Two columns: the model group and the options group stack in the left column, while the
		// channels group fills the right column across two rows.
		Composite container = new Composite(dialogArea, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		container.setLayout(layout);

		// Instrument type group
		final Group instrumentTypeGroup = new Group(container, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		instrumentTypeGroup.setLayout(gridLayout);
		instrumentTypeGroup.setEnabled(true);
		instrumentTypeGroup.setText(LOGGER_TYPE);
		instrumentTypeGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		// Logger channels group
		final Group loggerChannelsg = new Group(container, SWT.NONE);
		GridLayout layoutLoggerChannelsg = new GridLayout();
		layoutLoggerChannelsg.numColumns = 2;
		loggerChannelsg.setLayout(layoutLoggerChannelsg);
		// Starts disabled because TR1050 is the default model, whose channels are fixed. In SWT a
		// disabled composite also blocks input to its children.
		loggerChannelsg.setEnabled(false);
		loggerChannelsg.setText(LOGGER_CHANNELS);
		GridData data = new GridData(SWT.LEFT, SWT.FILL, true, true);
		loggerChannelsg.setLayoutData(data);
		// verticalSpan is set after setLayoutData on the same GridData object. This still works
		// because the layout reads that object each time it lays out.
		data.verticalSpan = 2;
		
		// Logger options group
		final Group optionsGroup = new Group(container, SWT.NONE);
		GridLayout layoutOptionsGroup = new GridLayout();
		layoutOptionsGroup.numColumns = 1;
		optionsGroup.setLayout(layoutOptionsGroup);
		optionsGroup.setEnabled(true);
		optionsGroup.setText(OPTIONS);
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Instrument type group
		Composite composite = new Composite(instrumentTypeGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));


		TR1050Button = new Button(composite, SWT.RADIO);
		TR1050Button.setText("TR-1050");
		// Matches the default value of choice. A programmatic setSelection fires no event, so no
		// listener runs for this initial state.
		TR1050Button.setSelection(true);

		DR1050Button = new Button(composite, SWT.RADIO);
		DR1050Button.setText("DR-1050");

		TR1060Button = new Button(composite, SWT.RADIO);
		TR1060Button.setText("TR-1060");

		DR1060Button = new Button(composite, SWT.RADIO);
		DR1060Button.setText("DR-1060");
		
		DO1060Button = new Button(composite, SWT.RADIO);
		DO1060Button.setText("DO-1060");

		TGR1050HTButton = new Button(composite, SWT.RADIO);
		TGR1050HTButton.setText("TGR-1050-HT");

		TDR2050Button = new Button(composite, SWT.RADIO);
		TDR2050Button.setText("TDR-2050");

		TGR2050Button = new Button(composite, SWT.RADIO);
		TGR2050Button.setText("TGR-2050");

		TWR2050Button = new Button(composite, SWT.RADIO);
		TWR2050Button.setText("TWR-2050");
		
		XR420Button = new Button(composite, SWT.RADIO);
		XR420Button.setText("XR(X)-420");
		
		XR620Button = new Button(composite, SWT.RADIO);
		XR620Button.setText("XR(X)-620");
		
		MLM1000Button = new Button(composite, SWT.RADIO);
		MLM1000Button.setText("MLM-1000");

		// The second sub-column holds the L2 radios. Because it is a separate parent, SWT does not
		// uncheck an L2 radio when an L1 radio is chosen, so every model listener calls
		// deselectL1choices or deselectL2choices to keep a single model selected overall.
		composite = new Composite(instrumentTypeGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		DUOTDButton = new Button(composite, SWT.RADIO);
		DUOTDButton.setText("RBRduo T.D");
		DUOTDOButton = new Button(composite, SWT.RADIO);
		DUOTDOButton.setText("RBRduo T.DO");
		DUOTDTIDEButton = new Button(composite, SWT.RADIO);
		DUOTDTIDEButton.setText("RBRduo T.tide");
		DUOTDWAVEButton = new Button(composite, SWT.RADIO);
		DUOTDWAVEButton.setText("RBRduo T.wave");
		VIRTUOSOPAROSButton = new Button(composite, SWT.RADIO);
		VIRTUOSOPAROSButton.setText("RBRvirtuoso paros");
		
		
		
		instrumentTypeGroup.pack();

		// Logger channels group
		conductivityInductiveButton = new Button(loggerChannelsg, SWT.CHECK);
		conductivityInductiveButton.setText(COND_INDUCTIVE);
		conductivityInductiveButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer
		
		temperatureButton = new Button(loggerChannelsg, SWT.CHECK);
		temperatureButton.setText(TEMP);
		// Checked to match the TR1050 default, whose listener presets exactly this one channel.
		temperatureButton.setSelection(true);
		temperatureButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer
		// The row for the temperature-string boxes spans both columns and uses four of its own: a
		// spacer, then T8, T16 and T24.
		composite = new Composite(loggerChannelsg, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		composite.setLayout(gridLayout);
		data = new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1);
		composite.setLayoutData(data);
		data.verticalSpan = 2;
		
		new Label(composite, SWT.NONE); // spacer
		tString8Button = new Button(composite, SWT.CHECK);
		tString8Button.setText("T8");

		tString16Button = new Button(composite, SWT.CHECK);
		tString16Button.setText("T16");
		
		tString24Button = new Button(composite, SWT.CHECK);
		tString24Button.setText("T24");

		pressureGeneralButton = new Button(loggerChannelsg, SWT.CHECK);
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.addSelectionListener(verifyChannelsListener);
		
		new Label(loggerChannelsg, SWT.NONE); // spacer

		pressureParoscientificButton = new Button(loggerChannelsg, SWT.CHECK);
		pressureParoscientificButton.setText(PRESS_PARO);
		pressureParoscientificButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer

		dissolvedO2OxyguardButton = new Button(loggerChannelsg, SWT.CHECK);
		dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
		dissolvedO2OxyguardButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer

		dissolvedO2OptodeButton = new Button(loggerChannelsg, SWT.CHECK);
		dissolvedO2OptodeButton.setText(DISOLVEDO2_OPTODE);
		dissolvedO2OptodeButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer

		rinkoDOButton = new Button(loggerChannelsg, SWT.CHECK);
		rinkoDOButton.setText(DISOLVEDO2_RINKO);
		rinkoDOButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer

		turbidityButton = new Button(loggerChannelsg, SWT.CHECK);
		turbidityButton.setText(TURBIDITY);
		// This checkbox has two listeners, and SWT calls them in the order they were added. This
		// one enables the autoranging box only while turbidity is checked; the shared listener
		// then re-runs verifyChannels. The three fluorometer checkboxes below use the same pair.
		turbidityButton.addSelectionListener(new SelectionAdapter()
		{
			// FIXME: 2 SelectionListeners for the same widget
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				turbidityAutorangingButton.setEnabled(turbidityButton.getSelection());
			}
		});
		turbidityButton.addSelectionListener(verifyChannelsListener);

		turbidityAutorangingButton = new Button(loggerChannelsg, SWT.CHECK);
		turbidityAutorangingButton.setText(TURB_AUTORANGING);
		// Starts disabled because turbidity starts unchecked. The same holds for each autoranging
		// box below.
		turbidityAutorangingButton.setEnabled(false);

		fluorometryChlorophilButton = new Button(loggerChannelsg, SWT.CHECK);
		fluorometryChlorophilButton.setText(FLUORO_CHLOROPHYLL);
		fluorometryChlorophilButton.addSelectionListener(new SelectionAdapter()
		{
			// FIXME: 2 SelectionListeners for the same widget
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				fluorometryChlorophilAutorangingButton.setEnabled(fluorometryChlorophilButton.getSelection());
			}
		});
		fluorometryChlorophilButton.addSelectionListener(verifyChannelsListener);

		fluorometryChlorophilAutorangingButton = new Button(loggerChannelsg, SWT.CHECK);
		fluorometryChlorophilAutorangingButton.setText(FLUORO_CHLORO_AUTORANGING);
		fluorometryChlorophilAutorangingButton.setEnabled(false);

		fluorometryRhodamineButton = new Button(loggerChannelsg, SWT.CHECK);
		fluorometryRhodamineButton.setText(FLUORO_RHODAMINE);
		fluorometryRhodamineButton.addSelectionListener(new SelectionAdapter()
		{
			// FIXME: 2 SelectionListeners for the same widget
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				fluorometryRhodamineAutorangingButton.setEnabled(fluorometryRhodamineButton.getSelection());
			}
		});
		fluorometryRhodamineButton.addSelectionListener(verifyChannelsListener);

		fluorometryRhodamineAutorangingButton = new Button(loggerChannelsg, SWT.CHECK);
		fluorometryRhodamineAutorangingButton.setText(FLUORO_RHODA_AUTORANGING);
		fluorometryRhodamineAutorangingButton.setEnabled(false);

		fluorometryUVButton = new Button(loggerChannelsg, SWT.CHECK);
		fluorometryUVButton.setText(FLUORO_UV);
		fluorometryUVButton.addSelectionListener(new SelectionAdapter()
		{
			// FIXME: 2 SelectionListeners for the same widget
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				fluorometryUVAutorangingButton.setEnabled(fluorometryUVButton.getSelection());
			}
		});
		fluorometryUVButton.addSelectionListener(verifyChannelsListener);

		fluorometryUVAutorangingButton = new Button(loggerChannelsg, SWT.CHECK);
		fluorometryUVAutorangingButton.setText(FLUORO_UV_AUTORANGING);
		fluorometryUVAutorangingButton.setEnabled(false);

		PARLicorButton = new Button(loggerChannelsg, SWT.CHECK);
		PARLicorButton.setText(PAR_LICOR);
		PARLicorButton.addSelectionListener(verifyChannelsListener);
		
		new Label(loggerChannelsg, SWT.NONE); // spacer

		PARBiosphericalButton = new Button(loggerChannelsg, SWT.CHECK);
		PARBiosphericalButton.setText(PAR_BIOSPHERICAL);
		PARBiosphericalButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer

		PHButton = new Button(loggerChannelsg, SWT.CHECK);
		PHButton.setText(PH);
		PHButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer

		transmissometerButton = new Button(loggerChannelsg, SWT.CHECK);
		transmissometerButton.setText(TRANSMISSOMETER);
		transmissometerButton.addSelectionListener(verifyChannelsListener);

		new Label(loggerChannelsg, SWT.NONE); // spacer
		
		loggerChannelsg.pack();
		
		// Options group
		if (developerBuild)
		{
			keepAwakeButton = new Button(optionsGroup, SWT.CHECK);
			// Checked by default. okPressed stores its selection as ISKEPTAWAKE.
			keepAwakeButton.setSelection(true);
			keepAwakeButton.setText(KEEP_AWAKE);
		}

		// External power button
		externalPowerButton = new Button(optionsGroup, SWT.CHECK);
		externalPowerButton.setSelection(false);
		externalPowerButton.setText(EXTERNAL_POWER);

		// External data button
		externalDataButton = new Button(optionsGroup, SWT.CHECK);
		externalDataButton.setSelection(false);
		externalDataButton.setText(EXTERNAL_DATA);

		// Sampling LED button
		samplingLEDButton = new Button(optionsGroup, SWT.CHECK);
		samplingLEDButton.setSelection(false);
		samplingLEDButton.setText(SAMPLING_LED);

		if (developerBuild)
		{
			dataStorageButton = new Button(optionsGroup, SWT.CHECK);
			// Checked means storage is on. okPressed stores the inverse as
			// ISINHIBITDATASTORAGEENABLED, so checked gives false.
			dataStorageButton.setSelection(true);
			dataStorageButton.setText(DATA_STORAGE);

			engineeringUnitsButton = new Button(optionsGroup, SWT.CHECK);
			engineeringUnitsButton.setSelection(false);
			engineeringUnitsButton.setText(ENG_UNITS);
		}
		
		optionsGroup.pack();

		// Add Listeners
		temperatureButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (temperatureButton.getSelection())
				{
					if (XR420Button.getSelection())
					{
						tString8Button.setEnabled(true);
						tString16Button.setEnabled(true);
						tString24Button.setEnabled(true);
					}
				}
				else
				{
					tString8Button.setEnabled(false);
					tString16Button.setEnabled(false);
					tString24Button.setEnabled(false);
					tString8Button.setSelection(false);
					tString16Button.setSelection(false);
					tString24Button.setSelection(false);
				}
			}
		});

		// The three string listeners make the boxes act like radios that also allow none: checking
		// one clears the other two, and unchecking leaves all three clear. setSelection fires no
		// events, so these listeners never trigger each other.
		tString8Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (tString8Button.getSelection())
				{
					tString16Button.setSelection(false);
					tString24Button.setSelection(false);
				}
				// The string boxes do not carry the shared listener, so each calls verifyChannels
				// itself to recount the entries against the 24 limit.
				verifyChannels();
			}
		});

		tString16Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (tString16Button.getSelection())
				{
					tString8Button.setSelection(false);
					tString24Button.setSelection(false);
				}
				verifyChannels();
			}
		});

		tString24Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (tString24Button.getSelection())
				{
					tString16Button.setSelection(false);
					tString8Button.setSelection(false);
				}
				verifyChannels();
			}
		});

		// SWT sends a selection event both to the radio being checked and to the one being
		// unchecked in the same parent. That is why each model listener acts only when its own
		// radio is now selected.
		TR1050Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (TR1050Button.getSelection())
				{
					// Clears the L2 column, which SWT leaves alone because it has a different
					// parent.
					deselectL2choices();
					
					// Order matters in every model listener: disable and clear all channels first,
					// then check the model's preset channels, then set choice. verifyChannels
					// comes last because it reads the final selections.
					disableAllChannels();
					loggerChannelsg.setEnabled(false);

					deselectAllChannels();
					// TR1050 presets one temperature channel. With the group disabled the user
					// cannot change it, so getSelectedChannels returns a single entry.
					temperatureButton.setSelection(true);
					
					// Re-enables the options that the MLM and L2 listeners may have disabled.
					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.TR1050;
					verifyChannels();
				}
			}
		});

		DR1050Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (DR1050Button.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();

					deselectAllChannels();
					// DR1050 presets a single generic pressure channel.
					pressureGeneralButton.setSelection(true);
					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.DR1050;
					verifyChannels();
				}
			}
		});
		TR1060Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (TR1060Button.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();

					temperatureButton.setSelection(true);
					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.TR1060;
					verifyChannels();
				}
			}
		});
		DR1060Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (DR1060Button.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					pressureGeneralButton.setSelection(true);

					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.DR1060;
					verifyChannels();
				}
			}
		});

		DO1060Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (DO1060Button.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					// DO1060 presets the oxyguard dissolved-oxygen channel only.
					dissolvedO2OxyguardButton.setSelection(true);

					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.DO1060;
					verifyChannels();
				}
			}
		});
		TGR1050HTButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (TGR1050HTButton.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					pressureGeneralButton.setSelection(true);

					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.TGR1050HT;
					verifyChannels();
				}
			}
		});

		TDR2050Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (TDR2050Button.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					// TDR2050, like TGR2050 and TWR2050 below, presets pressure and temperature,
					// which gives two entries.
					pressureGeneralButton.setSelection(true);
					temperatureButton.setSelection(true);

					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.TDR2050;
					verifyChannels();
				}
			}
		});
		
		TGR2050Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (TGR2050Button.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					pressureGeneralButton.setSelection(true);
					temperatureButton.setSelection(true);

					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.TGR2050;
					verifyChannels();
				}
			}
		});
		TWR2050Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (TWR2050Button.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					pressureGeneralButton.setSelection(true);
					temperatureButton.setSelection(true);

					optionsGroup.setEnabled(true);

					enableAllOptions();
					choice = ModelChoice.TWR2050;
					verifyChannels();
				}
			}
		});
		
		XR420Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (XR420Button.getSelection())
				{
					deselectL2choices();
					
					// Clearing before enableAllChannels means the temperature box is unchecked
					// when enableAllChannels tests temperature together with XR420Button, so its
					// string branch does nothing. The string boxes are enabled explicitly below
					// and stay unchecked.
					deselectAllChannels();
					enableAllChannels();
					
					// Only the XR420 and XR620 listeners leave the channel group enabled, so only
					// those models let the user change the preset channels.
					loggerChannelsg.setEnabled(true);
					optionsGroup.setEnabled(true);

					// The preset is conductivity, one temperature and pressure, three entries in
					// all, which passes verifyChannels.
					conductivityInductiveButton.setSelection(true);
					temperatureButton.setSelection(true);
					
					tString8Button.setEnabled(true);
					tString16Button.setEnabled(true);
					tString24Button.setEnabled(true);
					
					pressureGeneralButton.setSelection(true);

					enableAllOptions();
					choice = ModelChoice.XR420;
					verifyChannels();
				}
			}
		});
		
		XR620Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (XR620Button.getSelection())
				{
					deselectL2choices();
					
					deselectAllChannels();
					enableAllChannels();
					
					loggerChannelsg.setEnabled(true);
					optionsGroup.setEnabled(true);

					conductivityInductiveButton.setSelection(true);
					temperatureButton.setSelection(true);
					
					// XR620 keeps the temperature strings disabled and cleared, so
					// getSelectedChannels gives it a single temperature entry.
					tString8Button.setEnabled(false);
					tString16Button.setEnabled(false);
					tString24Button.setEnabled(false);
					
					tString8Button.setSelection(false);
					tString16Button.setSelection(false);
					tString24Button.setSelection(false);


					
					pressureGeneralButton.setSelection(true);

					enableAllOptions();
					choice = ModelChoice.XR620;
					verifyChannels();
				}
			}
		});
		
		// Unlike the other listeners, this one also acts on deselection. When another radio in the
		// same parent takes over, the else branch re-enables the options disabled below.
		MLM1000Button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (MLM1000Button.getSelection())
				{
					deselectL2choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					// The MLM path ignores both channels and options, so both groups are disabled.
					// verifyChannels then enables OK without counting channels.
					optionsGroup.setEnabled(false);
					disableAllOptions();

					choice = ModelChoice.MLM1000;
					verifyChannels();
				}
				else
				{
					enableAllOptions();
				}
			}
		});
		
		// Each L2 listener clears the L1 column and checks the channels matching the fixed channel
		// set okPressed builds for that model. It disables the options because the L2 path stores
		// none of them.
		DUOTDButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (DUOTDButton.getSelection())
				{
					deselectL1choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					pressureGeneralButton.setSelection(true);
					temperatureButton.setSelection(true);
					optionsGroup.setEnabled(false);
					disableAllOptions();

					choice = ModelChoice.DUOTD;
					verifyChannels();
				}
			}
		});
		
		DUOTDOButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (DUOTDOButton.getSelection())
				{
					deselectL1choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					dissolvedO2OxyguardButton.setSelection(true);
					temperatureButton.setSelection(true);
					optionsGroup.setEnabled(false);
					disableAllOptions();

					choice = ModelChoice.DUOTDO;
					verifyChannels();
				}
			}
		});
		DUOTDTIDEButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (DUOTDTIDEButton.getSelection())
				{
					deselectL1choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					pressureGeneralButton.setSelection(true);
					temperatureButton.setSelection(true);
					optionsGroup.setEnabled(false);
					disableAllOptions();

					choice = ModelChoice.DUOTTIDE;
					verifyChannels();
				}
			}
		});
		DUOTDWAVEButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (DUOTDWAVEButton.getSelection())
				{
					deselectL1choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					pressureGeneralButton.setSelection(true);
					temperatureButton.setSelection(true);
					optionsGroup.setEnabled(false);
					disableAllOptions();

					choice = ModelChoice.DUOTWAVE;
					verifyChannels();
				}
			}
		});
		VIRTUOSOPAROSButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (VIRTUOSOPAROSButton.getSelection())
				{
					deselectL1choices();
					
					loggerChannelsg.setEnabled(false);

					disableAllChannels();
					deselectAllChannels();
					// The virtuoso radio presets only the Paroscientific pressure box, matching
					// the single PRESSURE_PARO key okPressed uses.
					pressureParoscientificButton.setSelection(true);
					optionsGroup.setEnabled(false);
					disableAllOptions();

					choice = ModelChoice.VIRTUOSO_PAROS;
					verifyChannels();
				}
			}
		});
	}

	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The dialog area holds the groups built by createTabContent directly, with no tab folder
		// around them.
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 1;
		dialogArea.setLayout(layout1);

		createTabContent(dialogArea);
		
		// Channels start disabled to match the TR1050 default, whose listener would do the same.
		// That listener does not run for the initial programmatic selection.
		disableAllChannels();

		return dialogArea;
	}


	/**
	 * Decides whether OK may be pressed and sets or clears the error message. It also locks
	 * temperature when Rinko is checked. It runs from every channel listener and at the end of
	 * each model listener.
	 */
	private void verifyChannels()
	{
		// MLM has no channels to verify
		if (MLM1000Button.getSelection())
		{
			okButton.setEnabled(true);
			setErrorMessage(null);
		}
		else
		{
			// A Rinko channel forces temperature on, locks it and removes the temperature strings.
			// With Rinko checked, getSelectedChannels therefore always yields exactly one
			// temperature entry.
			if (rinkoDOButton.getSelection())
			{
				temperatureButton.setSelection(true);
				temperatureButton.setEnabled(false);
				tString8Button.setEnabled(false);
				tString16Button.setEnabled(false);
				tString24Button.setEnabled(false);
				tString8Button.setSelection(false);
				tString16Button.setSelection(false);
				tString24Button.setSelection(false);
			}
			else if (XR420Button.getSelection() || XR620Button.getSelection())
			{
				// Without Rinko, the XR models get the temperature box back, undoing a lock from
				// an earlier Rinko choice. The strings reopen only for XR420Button with
				// temperature checked.
				temperatureButton.setEnabled(true);
				if (XR420Button.getSelection())
				{
					if (temperatureButton.getSelection())
					{
						tString8Button.setEnabled(true);
						tString16Button.setEnabled(true);
						tString24Button.setEnabled(true);
					}
				}
			}

			// getSelectedChannels also rebuilds rangingChannel and hasAutoranging, so each non-MLM
			// check leaves them matching the boxes. Example: XR420Button with conductivity, T24
			// and pressure gives 1 + 24 + 1 = 26 entries, which is over 24, so OK is disabled with
			// the MAX24 message. Switching to T16 gives 18 entries and re-enables OK.
			if (getSelectedChannels().size() > 24)
			{
				okButton.setEnabled(false);
				setErrorMessage(Messages.SimulatedInstrumentDialog_MAX24);
			}
			else if (!(conductivityInductiveButton.getSelection() || temperatureButton.getSelection()
					|| pressureGeneralButton.getSelection() || pressureParoscientificButton.getSelection()
					|| dissolvedO2OxyguardButton.getSelection() || dissolvedO2OptodeButton.getSelection()
					|| rinkoDOButton.getSelection() || turbidityButton.getSelection()
					|| fluorometryChlorophilButton.getSelection() || fluorometryRhodamineButton.getSelection()
					|| fluorometryUVButton.getSelection() || PARBiosphericalButton.getSelection()
					|| PARLicorButton.getSelection() || PHButton.getSelection() || transmissometerButton.getSelection()))
			{
				// must select at least one channel
				okButton.setEnabled(false);
				setErrorMessage(SELECT_ONE_CHANNEL_MSG);
			}
			else
			{
				// Both checks passed: the selection yields between 1 and 24 entries.
				okButton.setEnabled(true);
				setErrorMessage(null);
			}
		}
	}


	/**
	 * Builds the description for choice, then registers it. L1 and default cases fall through to
	 * the shared option-storing code. The L2 cases close, register and return inside the switch.
	 * The MLM case leaves logger null so the final else branch registers its HEMDescription.
	 */
	@Override
	public void okPressed()
	{
		debugLogger.debug("Simulate Instrument pressed. Starting to create the simulated instrument");
		// logger and hem stay null unless a case assigns them. After the switch, a non-null logger
		// takes the LoggerDescription path; otherwise hem is passed to the HEMDescription
		// overload.
		Object logger = null;
		HEMDescription hem = null;
		LoggerDescription simLogger;
		L2Description simL2description;


		switch (choice)
		{
		case TR1050:
			logger = new ID_TR1050(false);
			if (null == logger)
				debugLogger.debug("Simulate TR-1050 - Failed to create the id");
			break;

		case DO1050:
			logger = new ID_DO1050();
			if (null == logger)
				debugLogger.debug("Simulate DO-1050 - Failed to create the id");
			break;

		case DR1050:
			logger = new ID_DR1050(false);
			if (null == logger)
				debugLogger.debug("Simulate DR-1050 - Failed to create the id");
			break;

		case TR1060:
			logger = new ID_TR1060(false);
			if (null == logger)
				debugLogger.debug("Simulate TR-1060 - Failed to create the id");
			break;

		case DO1060:
			logger = new ID_DO1060(false);
			if (null == logger)
				debugLogger.debug("Simulate DO-1060 - Failed to create the id");
			break;

		case DR1060:
			logger = new ID_DR1060(false);
			if (null == logger)
				debugLogger.debug("Simulate DR-1060 - Failed to create the id");
			break;

		case TGR1050:
			logger = new ID_TGR1050();
			if (null == logger)
				debugLogger.debug("Simulate TGR-1050 - Failed to create the id");
			break;

		case TGR1050P:
			logger = new ID_TGR1050P();
			if (null == logger)
				debugLogger.debug("Simulate TGR-1050-P - Failed to create the id");
			break;

		case TGR1050HT:
			logger = new ID_TGR1050HT(false);
			if (null == logger)
				debugLogger.debug("Simulate TGR-1050-HT - Failed to create the id");
			break;

		case TDO2050:
			logger = new ID_TDO2050();
			if (null == logger)
				debugLogger.debug("Simulate TDO-2050 - Failed to create the id");
			break;

		case TDR2050:
			logger = new ID_TDR2050(false);
			if (null == logger)
				debugLogger.debug("Simulate TDR-2050 - Failed to create the id");
			break;
			
		case TGR2050:
			logger = new ID_TGR2050(false);
			if (null == logger)
				debugLogger.debug("Simulate TGR-2050 - Failed to create the id");
			break;
			
		case TWR2050:
			logger = new ID_TWR2050(false);
			if (null == logger)
				debugLogger.debug("Simulate TWR-2050 - Failed to create the id");
			break;
			
		case TWR2050HT:
			logger = new ID_TWR2050HT();
			if (null == logger)
				debugLogger.debug("Simulate TWR-2050-HT - Failed to create the id");
			break;
		case XR420:
			// For the XR models, getSelectedChannels must run before rangingChannel and
			// hasAutoranging are read in the constructor call below, because it rebuilds both from
			// the current checkboxes.
			final ArrayList<String> selectedChannels = this.getSelectedChannels();
			this.generateCalibrations(selectedChannels);

			// getSelectedChannels sets hasAutoranging when any selected channel is an autoranging
			// channel.
			// Channel keys and rangingChannel are parallel: element i of the Boolean array is the
			// autoranging flag of channel key i.
			logger = new ID_XR420(selectedChannels.toArray(new String[selectedChannels.size()]), hasAutoranging, false,
					rangingChannel.toArray(new Boolean[rangingChannel.size()]));
			if (null == logger)
				debugLogger.debug("Simulate XR-420 - Failed to create the id");
			break;
		case XR620:
			final ArrayList<String> selectedChannels620 = this.getSelectedChannels();
			this.generateCalibrations(selectedChannels620);

			// getSelectedChannels sets hasAutoranging when any selected channel is an autoranging
			// channel.
			logger = new ID_XR620(selectedChannels620.toArray(new String[selectedChannels620.size()]), hasAutoranging, false,
					rangingChannel.toArray(new Boolean[rangingChannel.size()]));
			if (null == logger)
				debugLogger.debug("Simulate XR-620 - Failed to create the id");
			break;

		case MLM1000:
			// The MLM model produces a HEMDescription instead. logger stays null, so the else
			// branch after the switch registers it.
			hem = SimulateMLM.simulateMLMD_MLM1000();
			break;
		case DUOTD:
			// L2 cases close the dialog first and return early. None of the option checkboxes or
			// shared LoggerDescription settings after the switch apply to them, and no widget is
			// read after close.
			this.close();
			simL2description = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
			if (null == simL2description)
				debugLogger.debug("Simulate RBRduo T.D - Failed to create the description");
			// Each L2 simulation gets its link as the string form of Link.USB.
			simL2description.setLink(Link.USB.toString());
			this.createSimulatedL2Instrument(simL2description);
			return;
		case DUOTDO:
			this.close();
			simL2description = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(),
					L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey() });
			if (null == simL2description)
				debugLogger.debug("Simulate RBRduo T.DO - Failed to create the description");
			simL2description.setLink(Link.USB.toString());
			this.createSimulatedL2Instrument(simL2description);
			return;
		case DUOTTIDE:
			this.close();
			simL2description = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
			if (null == simL2description)
				debugLogger.debug("Simulate RBRduo T.D - Failed to create the description");
			simL2description.setLink(Link.USB.toString());
			// The tide variant uses the same two channels as DUOTD, adds the tide and fast-average
			// flags, and sets a burst count of 20. The sampling period and burst interval values
			// are passed to the description unchanged.
			simL2description.setHasTides(true);
			simL2description.setBurstingCount(20);
			simL2description.setLoggingSamplingPeriod(2000);
			simL2description.setBurstingInterval(300000);
			simL2description.setHasFastAverage(true);
			simL2description.setHasFastTide(true);
			this.createSimulatedL2Instrument(simL2description);
			return;
		case DUOTWAVE:
			this.close();
			simL2description = new L2D_Duo(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
			if (null == simL2description)
				debugLogger.debug("Simulate RBRduo T.D - Failed to create the description");
			simL2description.setLink(Link.USB.toString());
			// The wave variant adds wave, averaging, fast-mode and altitude settings on top of the
			// tide flag, with a burst count of 1024 and an instrument altitude of 1.0.
			simL2description.setHasWaves(true);
			simL2description.setHasTides(true);
			simL2description.setBurstingCount(1024);
			simL2description.setBurstingInterval(1800000);
			simL2description.setLoggingSamplingPeriod(250);
			simL2description.setHasFastConinuous(true);
			simL2description.setHasFastAverage(true);
			simL2description.setHasFastBurst(true);
			simL2description.setHasFastTide(true);
			simL2description.setHasFastWave(true);
			simL2description.setHasAveraging(true);
			simL2description.setHasInstrumentAltitude(true);
			simL2description.setInstrumentAltitude(1.0);
			this.createSimulatedL2Instrument(simL2description);
			return;
		case VIRTUOSO_PAROS:
			this.close();
			// A single PRESSURE_PARO channel with averaging and a burst count of 20.
			simL2description = new L2D_Virtuoso(new String[] { L2ChannelKeyEnum.PRESSURE_PARO.getKey() });
			if (null == simL2description)
				debugLogger.debug("Simulate RBRvirtuoso paros - Failed to create the description");
			simL2description.setLink(Link.USB.toString());
			simL2description.setHasAveraging(true);
			simL2description.setBurstingCount(20);
			simL2description.setBurstingInterval(2000);
			this.createSimulatedL2Instrument(simL2description);
			return;
		default:
			// Reached only when a ModelChoice constant has no case above. Every current constant
			// has one.
			logger = new CreateGenericInstrument();
			break;
		}

		if (logger != null)
		{
			// Options are read before close() because close disposes the dialog's widgets, and
			// getSelection on a disposed SWT widget throws.
			simLogger = (LoggerDescription) logger;
			simLogger.store(LDKey.HASEXTERNALPOWER, externalPowerButton.getSelection());
			simLogger.store(LDKey.HASSTREAMING, externalDataButton.getSelection());
			simLogger.store(LDKey.ISSAMPLINGLEDENABLED, samplingLEDButton.getSelection());
			// Streaming capability follows the external-data box, but streaming itself always
			// starts disabled.
			simLogger.store(LDKey.ISSTREAMINGENABLED, false);
			// For models other than the XR pair, this holds what the last getSelectedChannels call
			// inside verifyChannels left. Those listeners clear the autoranging channels first, so
			// the value is false.
			simLogger.store(LDKey.HASAUTORANGING, hasAutoranging);
			if (developerBuild)
			{
				// These three fields are null outside developer builds, hence the guard.
				simLogger.store(LDKey.ISKEPTAWAKE, keepAwakeButton.getSelection());
				simLogger.store(LDKey.ISINHIBITDATASTORAGEENABLED, !(dataStorageButton.getSelection()));
				simLogger.store(LDKey.ISENGINEERINGUNITSENABLED, engineeringUnitsButton.getSelection());
			}
			close();
			createSimulatedInstrument((LoggerDescription) logger);
		}
		else
		{
			close();
			this.createSimulatedInstrument(hem);
		}
	}


	/**
	 * Null input returns false and registers nothing. Otherwise the serial number is 900000 plus a
	 * value from 0 to 9999, drawn from a Random seeded with the current time in milliseconds; for
	 * example, a draw of 42 gives 900042. The description is then handed to the manager singleton
	 * as a simulated transport.
	 */
	private boolean createSimulatedInstrument(LoggerDescription ld)
	{
		if (null == ld)
		{
			return false;
		}
		else
		{
			ld.store(LDKey.SERIALNUMBER, 900000 + (new Random(new java.util.Date().getTime())).nextInt(10000));
			RBRManager.getInstance().addSimulatedTransport(ld);
		}

		return true;
	}


	private boolean createSimulatedInstrument(HEMDescription hem)
	{
		if (null == hem)
		{
			return false;
		}
		else
		{
			// Uses the same serial range as the other helpers but stores it as a decimal string,
			// so a draw of 42 becomes "900042".
			hem.setSerialNumber(Integer.valueOf(900000 + (new Random(new java.util.Date().getTime())).nextInt(10000)).toString());
			RBRManager.getInstance().addSimulatedMLMTransport(hem);
		}
		return true;
	}


	private boolean createSimulatedL2Instrument(L2Description description)
	{
		if (null == description)
		{
			return false;
		}
		else
		{
			// Same serial range, stored as the serial ID string, then registered through the
			// addSimulatedTransport call that takes the L2 description.
			description.setSerialID(Integer.valueOf(900000 + (new Random(new java.util.Date().getTime())).nextInt(10000)).toString());
			RBRManager.getInstance().addSimulatedTransport(description);
		}
		return true;
	}


	/**
	 * Generates one placeholder calibration per channel label sent in
	 * parameter, each built from the coefficients 1, 2, 3 and 4.
	 * 
	 * @param list the channel labels
	 * @return the generated calibrations
	 */
	GenericCalibration[] generateCalibrations(final ArrayList<String> list)
	{
		// An empty list yields a zero-length array. Each element is a separate object built from
		// identical coefficients.
		final GenericCalibration[] cals = new GenericCalibration[list.size()];

		for (int index = 0; index < list.size(); ++index)
		{
			cals[index] = new GenericCalibration(1.0, 2.0, 3.0, 4.0);
		}
		return cals;
	}


	/**
	 * This method populates and returns an ArrayList representing the list of
	 * selected channels. It also rebuilds the autoranging flags of those channels.
	 * 
	 * @return the keys of the selected channels
	 */
	ArrayList<String> getSelectedChannels()
	{
		// Entries are appended in a fixed order: conductivity, temperature, pressure, the
		// PAROSCIENTIFIC key, the three oxygen channels, turbidity, the three fluorometers, both
		// PAR boxes, pH, then transmittance. Each add to list is paired with one add to
		// rangingChannel, so index i of both refers to the same entry.
		ArrayList<String> list = new ArrayList<String>();

		// Both are rebuilt from scratch on every call, so they never keep entries from an earlier
		// selection.
		rangingChannel = new ArrayList<Boolean>();
		hasAutoranging = false;

		if (conductivityInductiveButton.getSelection())
		{
			list.add(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
			rangingChannel.add(false);
		}

		if (temperatureButton.getSelection())
		{
			// A string box replaces the single temperature entry with 8, 16 or 24 identical
			// TEMPERATURE keys. The else-if chain takes the first checked box. Example: T16 plus
			// conductivity gives 17 entries, with indices 1 to 16 holding TEMPERATURE.
			if (tString8Button.getSelection())
			{
				for (int i=0;i<8;i++)
				{
					list.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			else if (tString16Button.getSelection())
			{
				for (int i=0;i<16;i++)
				{
					list.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			else if (tString24Button.getSelection())
			{
				for (int i=0;i<24;i++)
				{
					list.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			else
			{
				list.add(ChannelKeyEnum.TEMPERATURE.getKey());
				rangingChannel.add(false);
			}
		}

		if (pressureGeneralButton.getSelection())
		{
			list.add(ChannelKeyEnum.PRESSURE.getKey());
			rangingChannel.add(false);
		}
		if (pressureParoscientificButton.getSelection())
		{
			list.add(ChannelKeyEnum.PAROSCIENTIFIC.getKey());
			rangingChannel.add(false);
		}
		if (dissolvedO2OxyguardButton.getSelection())
		{
			list.add(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
			rangingChannel.add(false);
		}
		if (dissolvedO2OptodeButton.getSelection())
		{
			list.add(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey());
			rangingChannel.add(false);
		}

		if (rinkoDOButton.getSelection())
		{
			list.add(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
			rangingChannel.add(false);
		}

		if (turbidityButton.getSelection())
		{
			// The autoranging box counts only when its channel is checked; it then marks this
			// entry true and sets hasAutoranging. Example: conductivity, temperature and
			// autoranging turbidity give 3 entries, with rangingChannel false, false, true.
			if (turbidityAutorangingButton.getSelection())
			{
				list.add(ChannelKeyEnum.TURBIDITY.getKey());
				hasAutoranging = true;
				rangingChannel.add(true);
			}
			else
			{
				list.add(ChannelKeyEnum.TURBIDITY.getKey());
				rangingChannel.add(false);
			}
		}
		if (fluorometryChlorophilButton.getSelection())
		{
			if (fluorometryChlorophilAutorangingButton.getSelection())
			{
				list.add(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey());
				hasAutoranging = true;
				rangingChannel.add(true);
			}
			else
			{
				list.add(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey());
				rangingChannel.add(false);
			}
		}
		if (fluorometryRhodamineButton.getSelection())
		{
			if (fluorometryRhodamineAutorangingButton.getSelection())
			{
				list.add(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey());
				hasAutoranging = true;
				rangingChannel.add(true);
			}
			else
			{
				list.add(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey());
				rangingChannel.add(false);
			}
		}
		if (fluorometryUVButton.getSelection())
		{
			if (fluorometryUVAutorangingButton.getSelection())
			{
				list.add(ChannelKeyEnum.FLUOROMETRY_UV.getKey());
				hasAutoranging = true;
				rangingChannel.add(true);
			}
			else
			{
				list.add(ChannelKeyEnum.FLUOROMETRY_UV.getKey());
				rangingChannel.add(false);
			}
		}
		if (PARLicorButton.getSelection())
		{
			// Both PAR checkboxes add the same PAR key, so checking both yields two identical
			// entries.
			list.add(ChannelKeyEnum.PAR.getKey());
			rangingChannel.add(false);
		}
		if (PARBiosphericalButton.getSelection())
		{
			list.add(ChannelKeyEnum.PAR.getKey());
			rangingChannel.add(false);
		}
		if (PHButton.getSelection())
		{
			list.add(ChannelKeyEnum.PH.getKey());
			rangingChannel.add(false);
		}
		if (transmissometerButton.getSelection())
		{
			list.add(ChannelKeyEnum.TRANSMITTANCE.getKey());
			rangingChannel.add(false);
		}

		// This method sets no upper bound on the list's length. verifyChannels rejects any list
		// with more than 24 entries.
		return list;
	}


	/**
	 * Every model okPressed can build, each with a display string returned by getLabel. okPressed
	 * switches on the constant, not on the label.
	 */
	enum ModelChoice
	{
		TR1050("TR-1050"), 
		DO1050("DO-1050"),
		DR1050("DR-1050"),
		TR1060("TR-1060"), 
		DO1060("DO-1060"),
		DR1060("DR-1060"), 
		TGR1050("TGR-1050"), 
		TGR1050P("TGR-1050-P"), 
		TGR1050HT("TGR-1050-HT"),
		TDO2050("TDO-2050"),
		TDR2050("TDR-2050"),
		TGR2050("TGR-2050"),
		TWR2050("TWR-2050"),
		TWR2050HT("TWR-2050-HT"),
		XR420("XR-420"),
		XR620("XR-620"),
		MLM1000("MLM-1000"),
		DUOTD("RBRduo T.D"),
		DUOTDO("RBRduo T.DO"),
		DUOTTIDE("RBRduo T.tide"),
		DUOTWAVE("RBRduo T.wave"),
		VIRTUOSO_PAROS("RBRvirtuoso paros");

		private ModelChoice(String text)
		{
			label = text;
		}
		private String label;

		
		String getLabel()
		{
			return label;
		}
	}


	/**
	 * A named inner class, so one instance can be shared by all channel checkboxes while still
	 * calling the enclosing dialog's verifyChannels.
	 */
	class VerifyChannelsListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			verifyChannels();
		}
	}


	/**
	 * The developer-only boxes are touched only in developer builds because their fields are null
	 * otherwise. The MLM and L2 listeners call this because their build paths ignore the options.
	 */
	public void disableAllOptions()
	{
		if (developerBuild)
		{
			this.keepAwakeButton.setEnabled(false);
			this.dataStorageButton.setEnabled(false);
			this.engineeringUnitsButton.setEnabled(false);
		}
		this.samplingLEDButton.setEnabled(false);
		this.externalPowerButton.setEnabled(false);
		this.externalDataButton.setEnabled(false);
	}


	/**
	 * The counterpart of disableAllOptions, called by the L1 model listeners and when the MLM
	 * radio loses its selection.
	 */
	public void enableAllOptions()
	{
		if (developerBuild)
		{
			this.keepAwakeButton.setEnabled(true);
			this.dataStorageButton.setEnabled(true);
			this.engineeringUnitsButton.setEnabled(true);
		}
		this.samplingLEDButton.setEnabled(true);
		this.externalPowerButton.setEnabled(true);
		this.externalDataButton.setEnabled(true);
	}


	/**
	 * Disables every channel checkbox and the three string boxes, but not the autoranging boxes,
	 * which follow their own channel listeners. Selections stay as they are, so the model
	 * listeners pair this with deselectAllChannels.
	 */
	public void disableAllChannels()
	{
		this.conductivityInductiveButton.setEnabled(false);
		this.temperatureButton.setEnabled(false);
		this.tString8Button.setEnabled(false);
		this.tString16Button.setEnabled(false);
		this.tString24Button.setEnabled(false);
		this.pressureGeneralButton.setEnabled(false);
		this.pressureParoscientificButton.setEnabled(false);
		this.dissolvedO2OxyguardButton.setEnabled(false);
		this.dissolvedO2OptodeButton.setEnabled(false);
		this.rinkoDOButton.setEnabled(false);
		this.turbidityButton.setEnabled(false);
		this.fluorometryChlorophilButton.setEnabled(false);
		this.fluorometryRhodamineButton.setEnabled(false);
		this.fluorometryUVButton.setEnabled(false);
		this.PARLicorButton.setEnabled(false);
		this.PARBiosphericalButton.setEnabled(false);
		this.PHButton.setEnabled(false);
		this.transmissometerButton.setEnabled(false);
	}
	
	/**
	 * Needed because L1 and L2 radios have different parents, so SWT does not make them exclude
	 * each other. setSelection(false) fires no event, so the MLM listener's deselection branch
	 * does not run from here.
	 */
	public void deselectL1choices()
	{
		this.TR1050Button.setSelection(false);
		this.DR1050Button.setSelection(false);
		this.TR1060Button.setSelection(false);
		this.DR1060Button.setSelection(false);
		this.DO1060Button.setSelection(false);
		this.TGR1050HTButton.setSelection(false);
		this.TDR2050Button.setSelection(false);
		this.TGR2050Button.setSelection(false);
		this.TWR2050Button.setSelection(false);
		this.XR420Button.setSelection(false);
		this.XR620Button.setSelection(false);
		this.MLM1000Button.setSelection(false);
	}
	
	/**
	 * The counterpart called by every L1 model listener to clear the L2 column.
	 */
	public void deselectL2choices()
	{
		this.DUOTDButton.setSelection(false);
		this.DUOTDOButton.setSelection(false);
		this.DUOTDTIDEButton.setSelection(false);
		this.DUOTDWAVEButton.setSelection(false);
		this.VIRTUOSOPAROSButton.setSelection(false);
	}


	/**
	 * Clears the channel and string boxes but leaves the autoranging boxes as they are. Their old
	 * selection is read again once their channel is checked.
	 */
	public void deselectAllChannels()
	{
		this.conductivityInductiveButton.setSelection(false);
		this.temperatureButton.setSelection(false);
		this.tString8Button.setSelection(false);
		this.tString16Button.setSelection(false);
		this.tString24Button.setSelection(false);
		this.pressureGeneralButton.setSelection(false);
		this.pressureParoscientificButton.setSelection(false);
		this.dissolvedO2OxyguardButton.setSelection(false);
		this.dissolvedO2OptodeButton.setSelection(false);
		this.rinkoDOButton.setSelection(false);
		this.turbidityButton.setSelection(false);
		this.fluorometryChlorophilButton.setSelection(false);
		this.fluorometryRhodamineButton.setSelection(false);
		this.fluorometryUVButton.setSelection(false);
		this.PARLicorButton.setSelection(false);
		this.PARBiosphericalButton.setSelection(false);
		this.PHButton.setSelection(false);
		this.transmissometerButton.setSelection(false);
		
	}
	
	/**
	 * Enables every channel checkbox for the XR models and leaves the enabled state of the string
	 * and autoranging boxes to other code. The selection branch runs only when temperature is
	 * already checked and XR420Button is selected; the XR420 listener calls this after
	 * deselectAllChannels, so there the branch is skipped.
	 */
	public void enableAllChannels()
	{
		this.conductivityInductiveButton.setEnabled(true);
		this.temperatureButton.setEnabled(true);
		if(temperatureButton.getSelection() && XR420Button.getSelection())
		{
			this.tString8Button.setSelection(true);
			this.tString16Button.setSelection(true);
			this.tString24Button.setSelection(true);
		}		
		this.pressureGeneralButton.setEnabled(true);
		this.pressureParoscientificButton.setEnabled(true);
		this.dissolvedO2OxyguardButton.setEnabled(true);
		this.dissolvedO2OptodeButton.setEnabled(true);
		this.rinkoDOButton.setEnabled(true);
		this.turbidityButton.setEnabled(true);
		this.fluorometryChlorophilButton.setEnabled(true);
		this.fluorometryRhodamineButton.setEnabled(true);
		this.fluorometryUVButton.setEnabled(true);
		this.PARLicorButton.setEnabled(true);
		this.PARBiosphericalButton.setEnabled(true);
		this.PHButton.setEnabled(true);
		this.transmissometerButton.setEnabled(true);
		
	}
}

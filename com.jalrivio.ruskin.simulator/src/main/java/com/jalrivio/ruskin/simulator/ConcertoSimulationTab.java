/*
 * Builds an SWT tab for configuring a simulated Concerto logger and turns the state of its widgets
 * into an L2Description. fillTab creates the tab item and its composite, and createTabContent lays
 * out the model radio, the channel, housing and option groups, then applies defaults through
 * initialize. ModelSelectionListener keeps the selection field and the channel boxes in step with
 * the model radio. getDescription reads that field plus the tide, wave, fast and carriage widgets.
 * The widget fields are null until fillTab has run, so fillTab must come before getDescription,
 * deselectAllChannels or isSelected.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.data.logger2.simulation.L2D_Concerto;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.DefaultCalibrationCoefficients;
import com.jalrivio.ruskin.simulator.l10n.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.joda.time.LocalDateTime;

public class ConcertoSimulationTab
	implements IL2SimulationTab
{
	private TabFolder folder;
	/**
	 * The same style bits are passed to both the TabItem and its Composite in fillTab.
	 */
	private Integer   style;

	private TabItem   tab;
	private Composite tabComp;

	private Button    CTDButton;
	private Button    conductivityInductiveButton;
	private Button    temperatureButton;
	private Button    pressureGeneralButton;
	private Button    dualCarriageButton;
	private Button    singleCarriageButton;
	private Button    tideButton;
	private Button    waveButton;
	private Button    fastButton;

	private static String CONCERTO             = Messages.ConfigureSimulatedInstrumentAction_CONCERTO;
	private static String COND_INDUCTIVE       = Messages.ConfigureSimulatedInstrumentAction_COND_INDUCTIVE;
	private static String TEMP                 = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String PRESS_GENERIC        = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String OPTIONS              = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String DUAL_CARRIAGE        = Messages.ConfigureSimulatedInstrumentAction_DUAL_CARRIAGE;
	private static String SINGLE_CARRIAGE      = Messages.ConfigureSimulatedInstrumentAction_SINGLE_CARRIAGE;
	private static String HOUSING              = Messages.ConfigureSimulatedInstrumentAction_HOUSING;
	private static String TIDE                 = Messages.ConfigureSimulatedInstrumentAction_TIDE;
	private static String WAVE                 = Messages.ConfigureSimulatedInstrumentAction_WAVE;
	private static String FAST                 = Messages.ConfigureSimulatedInstrumentAction_FAST;

	private ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

	/**
	 * Model currently chosen; set by initialize and by the listener, and read by getDescription to
	 * pick the instrument class.
	 */
	private Model selection;

	public ConcertoSimulationTab(TabFolder folder, int style)
	{
		this.folder = folder;
		this.style = style;
	}

	public void fillTab()
	{
		// Create a new tab and fill it
		tab = new TabItem(folder, style);
		tab.setText(CONCERTO);

		tabComp = new Composite(folder, style);

		GridData data = new GridData();
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginBottom = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;
		tabComp.setLayoutData(data);
		tabComp.setLayout(gridLayout);

		// Binding the composite to the tab makes it the content shown when this tab is selected in
		// the folder.
		tab.setControl(tabComp);

		// Groups are parented on tabComp, so it must exist first; pack then sizes it to the
		// finished content.
		createTabContent();
		tabComp.pack();
	}

	/******************************
	 * Creates the main part of the Concerto tab.
	 */
	private void createTabContent()
	{
		Composite content1 = new Composite(tabComp, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		gridLayout2.makeColumnsEqualWidth = false;
		// content1 has two columns, so the model and channel groups sit side by side, while the
		// housing and options groups span both columns (horizontal span 2).
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		content1.setLayout(gridLayout2);
		content1.setLayoutData(layoutData);

		Group modelGroup = new Group(content1, SWT.NONE);
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 1;
		gridLayout3.makeColumnsEqualWidth = false;
		GridData layoutData3 = new GridData(SWT.FILL, SWT.FILL, false, false);
		modelGroup.setLayout(gridLayout3);
		modelGroup.setLayoutData(layoutData3);
		modelGroup.setText("Model");

		CTDButton = new Button(modelGroup, SWT.RADIO);
		CTDButton.setEnabled(true);
		CTDButton.addSelectionListener(modelSelectionListener);
		CTDButton.setText(Model.CTD.getLabel()); 
	
		Group channelGroup = new Group(content1, SWT.NONE);
		GridLayout gridLayout6 = new GridLayout();
		gridLayout6.numColumns = 1;
		gridLayout6.makeColumnsEqualWidth = false;
		GridData layoutData6 = new GridData(SWT.FILL, SWT.FILL, false, false);
		channelGroup.setLayout(gridLayout6);
		channelGroup.setLayoutData(layoutData6);
		channelGroup.setText("Channels");

		conductivityInductiveButton = new Button(channelGroup, SWT.CHECK);
		conductivityInductiveButton.setText(COND_INDUCTIVE);
		// The channel boxes are disabled and only show which channels the chosen model has;
		// getDescription never reads them, since L2D_Concerto receives a fixed channel list.
		conductivityInductiveButton.setEnabled(false);

		temperatureButton = new Button(channelGroup, SWT.CHECK);
		temperatureButton.setText(TEMP);
		temperatureButton.setEnabled(false);

		pressureGeneralButton = new Button(channelGroup, SWT.CHECK);
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.setEnabled(false);

		Group enclosureChoiceGroup = new Group(content1, SWT.NONE);
		GridLayout gridLayoutEnclosure = new GridLayout();
		gridLayoutEnclosure.numColumns = 2;
		enclosureChoiceGroup.setLayout(gridLayoutEnclosure);
		enclosureChoiceGroup.setText(HOUSING);
		enclosureChoiceGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		singleCarriageButton = new Button(enclosureChoiceGroup, SWT.RADIO);
		singleCarriageButton.setSelection(false);
		singleCarriageButton.setText(SINGLE_CARRIAGE);
		// Single carriage is the default housing; getDescription only asks whether dual carriage
		// is selected, so this choice yields the 24 Wh, 12.0 power setting.
		singleCarriageButton.setSelection(true); // Make this choice the default one

		dualCarriageButton = new Button(enclosureChoiceGroup, SWT.RADIO);
		dualCarriageButton.setSelection(false);
		dualCarriageButton.setText(DUAL_CARRIAGE);

		Group optionsGroup = new Group(content1, SWT.NONE);
		GridLayout gridLayoutOptions = new GridLayout();
		gridLayoutOptions.numColumns = 3;
		optionsGroup.setLayout(gridLayoutOptions);
		optionsGroup.setText(OPTIONS);
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		fastButton = new Button(optionsGroup, SWT.CHECK);
		fastButton.setText(FAST);
		fastButton.setSelection(false);

		tideButton = new Button(optionsGroup, SWT.CHECK);
		tideButton.setText(TIDE);
		tideButton.setSelection(false);

		waveButton = new Button(optionsGroup, SWT.CHECK);
		waveButton.setText(WAVE);
		waveButton.setSelection(false);

		initialize();
	}

	private void initialize()
	{
		// Calling setSelection from code does not fire SWT selection events, so the listener never
		// runs here and the model field has to be set directly.
		selection = Model.CTD; // By default instrument is CTD
		temperatureButton.setSelection(true);
		pressureGeneralButton.setSelection(true);
		conductivityInductiveButton.setSelection(true);
		tideButton.setSelection(false);
		tideButton.setEnabled(true);
		waveButton.setSelection(false);
		waveButton.setEnabled(true);
		CTDButton.setSelection(true);
	}

	/**
	 * Clears only the three channel boxes; housing and option choices keep their state.
	 */
	public void deselectAllChannels()
	{
		conductivityInductiveButton.setSelection(false);
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
	}

	public L2Description getDescription()
	{
		L2Description instr = null;
		// With no model chosen, or a model the switch has no case for, a generic instrument is
		// built instead.
		if (selection == null) {
			instr = new CreateGenericL2Instrument();
		} else {
			switch (selection) {
			case CTD:
				instr = new L2D_Concerto(
							new String[]{
										L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey(),
										L2ChannelKeyEnum.TEMPERATURE.getKey(),
										L2ChannelKeyEnum.PRESSURE.getKey()
										});
				// The simulated CTD reports a USB link.
				instr.setLink(Link.USB.toString());
				break;
			default:
				instr = new CreateGenericL2Instrument();
				break;
			}
		}
		// Tide is checked first, so when tide and wave are both ticked only the tide settings
		// apply. Using the millisecond units noted for the wave interval, a burst is 20 samples at
		// 2000 ms, i.e. 40 s of data, repeated every 300000 ms (5 min).
		if (tideButton.getSelection()) {
			instr.setHasTides(true);
			instr.setBurstingCount(20); 
			instr.setLoggingSamplingPeriod(2000); 
			instr.setBurstingInterval(300000); 
			instr.setHasFastTide(true);
			instr.setSamplingMode(L2SamplingMode.TIDE);
		} else if (waveButton.getSelection()) {
			instr.setHasWaves(true);
			instr.setHasTides(true);
			instr.setBurstingCount(1024);
			instr.setBurstingInterval(1800000); // 30' = 60000*30 Millisec 
			instr.setLoggingSamplingPeriod(250);
			instr.setHasFastTide(true);
			instr.setHasFastWave(true);
			instr.setHasAveraging(true);
			instr.setHasInstrumentAltitude(true);
			instr.setInstrumentAltitude(1.0d);
			instr.setSamplingMode(L2SamplingMode.WAVE);
		}
		// The fast flag is independent of the tide/wave choice and is added on top of either mode.
		if (fastButton.getSelection()) {
			instr.setHasFastConinuous(true);
		}
		
		// Channels are taken from the built description, not from the disabled checkboxes, and
		// each entry is cast to String below.
		Object[]   channels      = instr.getChannels();
		ICalibration[] calibrations = new ICalibration[channels.length];
		Boolean[] channelsCalibrated = new Boolean[channels.length];
		
		// One calibration per channel is built, tied to that channel by its index i.
		for (int i = 0; i < channels.length; i++) {
			try	{
				// Coefficients are looked up from the channel string; if the lookup throws for any
				// reason, the OTHERS defaults are used instead. Either way the channel is marked
				// calibrated with the current local time.
				calibrations[i] = new L2GenericCalibration(DefaultCalibrationCoefficients.coeffsOfSuffix((String)channels[i]), new LocalDateTime(), i);
			} catch (Exception e) {
				calibrations[i] = new L2GenericCalibration(DefaultCalibrationCoefficients.OTHERS.Coefficients(), new LocalDateTime(), i);
			}
			channelsCalibrated[i] = true;
		}
		instr.setAreChannelsCalibrated(channelsCalibrated);
		instr.setCalibrations(calibrations);

		// Dual carriage doubles both values: 48 Wh and 24.0 instead of 24 Wh and 12.0.
		instr.setPowerCapacity(dualCarriageButton.getSelection() ? L2Power.Capacity.cap48WH : L2Power.Capacity.cap24WH);
		instr.setInternalPower(dualCarriageButton.getSelection() ? 24.0 : 12.0);

		return instr;
	}

	/**
	 * Each constant supplies a radio-button label and a switch case in getDescription; a new model
	 * needs its own button, listener branch and case there.
	 */
	enum Model
	{
		CTD ("RBRconcerto C.T.D");

		private String label;

		Model(String label)
		{
			this.label = label;
		}

		String getLabel()
		{
			return this.label;
		}
	}

	public class ModelSelectionListener
		extends SelectionAdapter
	{
		/**
		 * Runs for the radio being selected or deselected; channels are cleared first, then set
		 * again only if the CTD radio ends up checked, so the selection field keeps its previous
		 * value otherwise.
		 */
		public void widgetSelected(SelectionEvent evt)
		{
			deselectAllChannels();
			if (CTDButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				conductivityInductiveButton.setSelection(true);
				selection = Model.CTD;
			}
		}
	}

	/**
	 * Compares this tab's item with the folder item at the current selection index.
	 */
	public Boolean isSelected()
	{
		// Returns true if this tab is the one selected in the folder
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}
}

/*
 * Builds and maintains SWT controls that set up wave burst sampling on a ClientL2Model: the sample
 * period or rate within a burst, the samples per burst and the interval between bursts. It also
 * has depth and altitude fields that drive a computed wave bandwidth readout. A preference chooses
 * between a simple layout of combos and an advanced layout with a period/rate radio switch, time
 * pickers and two auto-size buttons. populate builds one layout, and a rebuild disposes the
 * container and calls populate again. Each listener writes its value into the model, recomputes
 * the bandwidth and asks the setup page to refresh resource estimates, while a polling thread
 * rebuilds or re-enables controls on the UI thread.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2BurstLengthOptions;
import com.jalrivio.ruskin.L2.common.L2MeasurementPeriodOptions;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.L2TidalMeasurementPeriodOptions;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * Callers place getMainComposite in their own layout and must call dispose, which ends the polling
 * thread and releases the colour this object owns.
 */
public class WaveSamplingComposite implements ISamplingControl {
	private Logger debugLogger = Log4JLogger.getClientLogger();

	private String simpletimeformat = "hh:mm:ss";
	/**
	 * Captured on the constructing thread. Display.getCurrent returns null off the UI thread, so
	 * the poll loop and its asyncExec calls need this object to be built on the UI thread.
	 */
	private Display display = Display.getCurrent();

	/**
	 * The ADVANCED_SAMPLING_CONTROLS_ENABLED key in this store picks the layout. It is read at
	 * build time and again on every poll.
	 */
	IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	private Composite parent;

	private Composite mainComposite;

	private Composite typeSelectionComposite;

	/**
	 * Created here, so this object owns it and dispose releases it. BLACK below is a system colour
	 * and is never disposed.
	 */
	private final Color ORANGE = new Color(Display.getCurrent(),
			RGBConstants.ORANGE);
	private Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);

	private String MEASUREMENT_SPEED_LABEL = Messages.WaveSamplingComposite_MEASUREMENT_SPEED_LABEL;
	private String WAVE_BURST_LENGTH_LABEL = Messages.WaveSamplingComposite_WAVE_BURST_LENGTH_LABEL;
	private String WAVE_MEASUREMENT_PERIOD_LABEL = Messages.WaveSamplingComposite_WAVE_MEASUREMENT_PERIOD_LABEL;

	private String ALTITUDE_LABEL = Messages.WaveSamplingComposite_ALTITUDE_LABEL;
	private String MEAN_DEPTH_LABEL = Messages.WaveSamplingComposite_MEAN_DEPTH_LABEL;
	private String PERIOD_RADIO_LABEL = Messages.WaveSamplingComposite_PERIOD_RADIO_LABEL;
	private String RATE_RADIO_LABEL = Messages.WaveSamplingComposite_RATE_RADIO_LABEL;
	private String WAVE_BANDWIDTH_LABEL = Messages.WaveSamplingComposite_WAVE_BANDWIDTH_LABEL;
	private String INSTRUMENT_HEIGHT_TOOL_TIP = Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP;
	private String EXPECTED_WATER_DEPTH_TOOLTIP = Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP;

	private String MISSING_ALTITUDE_OR_MEANDEPTH = Messages.TWRConfigurePage_MISSING_ALTITUDE_OR_MEANDEPTH;
	private String ALTITUDE_LARGERTHAN_MEANDEPTH = Messages.TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH;

	private String SET_MAXIMUM_SAMPLING_SPEED = Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;
	private String TIDE_ON_WAVE = Messages.WaveSamplingComposite_TIDE_ON_WAVE_MESSAGE;
	/**
	 * Also the label's initial text at build time; setBandwidth replaces it with the text plus a
	 * computed range.
	 */
	public static String WAVE_PERIODS_LABEL = Messages.TWRConfigurationPage_WAVE_PERIODS_LABEL;

	private ClientL2Model instrument;
	private L2SetupPage setupPage;
	private L2SamplingTab samplingTab;
	/**
	 * Style bits passed to every composite and group this class creates.
	 */
	private Integer style;

	/**
	 * Root of all mode-specific widgets. Disposing it removes everything populate added, which is
	 * how each rebuild discards the old layout.
	 */
	private Control waveControlContainer;

	/**
	 * Holds a Combo in the simple layout and in advanced rate mode, and a CDateTime in advanced
	 * period mode. Listeners test its type at run time before casting.
	 */
	private Control measurementSpeedControl;
	private Control waveBurstLengthControl;
	/**
	 * A Combo in the simple layout and a CDateTime in the advanced one. The battery and memory
	 * handlers cast it to CDateTime, and their buttons exist only in the advanced layout.
	 */
	private Control waveMeasurementPeriodControl;
	private Label measurementPeriodLabel;
	private Label waveBurstLengthLabel;

	private Label waveMeasurementPeriodLabel;

	private Text instrumentAltitudeText;
	private Label instrumentAltitudeLabel;

	private Label bandwidthLabel;
	private Label periodLabel;
	private Composite bandwidthComposite;
	private Button samplingPeriodSelectionButton;
	private Button samplingRateSelectionButton;
	private Text waterMeanDepthText;
	private Label waterMeanDepthLabel;
	protected CDateTime samplingPeriodControl;
	private Group samplingSpeedGroup;
	private Composite samplingPeriodComposite;
	private Group waveMeasurementPeriodGroup;

	private Button batterySamplingButton;

	private Button samplingMinButton;
	private Composite waveMeasurementPeriodComp;

	private MainUpdateThread mainUpdateThread;
	/**
	 * Negation of the preference as of the last populate. The poll thread compares it with the
	 * live preference to notice a layout switch.
	 */
	private boolean simpleUI = true;
	/**
	 * Set by dispose. The poll loop and the state-change runnable check it so they stop touching
	 * widgets once disposal has begun.
	 */
	private boolean isDisposed = false;

	public WaveSamplingComposite(Composite parent, int style,
			ClientL2Model instrument, L2SetupPage parentPage,
			L2SamplingTab samplingTab) {
		this.parent = parent;
		this.style = style;
		this.instrument = instrument;
		this.setupPage = parentPage;
		this.samplingTab = samplingTab;

		// Widgets are built before the thread starts because updateState and the rebuild paths
		// read the widget fields. The listener fields declared below are already set here, since
		// Java runs field initialisers before the constructor body.
		buildControls();

		simpleUI = !store
				.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");

		// Polls once a second until the setup page stops its threads, the display is disposed or
		// dispose is called.
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();

	}

	/**
	 * One instance of each listener serves both layouts; every rebuild attaches them to the newly
	 * created controls.
	 */
	private PeriodChangeListener periodChangeListener = new PeriodChangeListener();
	private WaveBurstLengthListener waveBurstLengthListener = new WaveBurstLengthListener();
	private WaveMeasurementPeriodListener waveMeasurementPeriodListener = new WaveMeasurementPeriodListener();
	private MeanDepthListener meanDepthListener = new MeanDepthListener();
	private InstrumentAltitudeListener instrumentAltitudeListener = new InstrumentAltitudeListener();
	private SubSecondComboListener subSecondComboListener = new SubSecondComboListener();
	private SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
	private SamplingPeriodSelectionListener samplingPeriodSelectionListener = new SamplingPeriodSelectionListener();

	public Composite getMainComposite() {
		return mainComposite;
	}

	private void buildControls() {

		mainComposite = new Composite(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		mainComposite.setLayout(gridLayout);
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		mainComposite.setLayoutData(layoutData);
		// A null background resets each composite to the default colour instead of a fixed one.
		mainComposite.setBackground(null);

		populate();
	}

	/**
	 * Note shown under the simple controls only.
	 */
	private static final String PREFERENCE_LABEL = Messages.TideSamplingComposite_PREFERENCE_LABEL;

	private void populate() {

		// The preference is re-read on every build, so a rebuild picks up a layout switch and
		// simpleUI matches what was actually built.
		simpleUI = !store
				.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");

		if (simpleUI)
			createSimpleWaveControls();
		else
			createAdvancedWaveControls();

		// Must follow the layout builder, which assigns waveControlContainer, the label's parent.
		createTideMessageSection();

		// Applies the enabled or disabled state from the instrument's logging flag to the freshly
		// built widgets.
		updateState();
	}

	private void createTideMessageSection() {

		// Spans both grid columns so the message sits on its own row below the controls.
		Label tideLabel = new Label((Composite) waveControlContainer, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		tideLabel.setLayoutData(data);
		tideLabel.setText(TIDE_ON_WAVE);
	}

	private void createSimpleWaveControls() {

		// The local shadows the field and is copied into it below so rebuilds and the tide label
		// can find it.
		Composite waveControlContainer = new Composite(mainComposite, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		waveControlContainer.setLayout(gridLayout);
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		waveControlContainer.setLayoutData(layoutData);
		waveControlContainer.setBackground(null);
		this.waveControlContainer = waveControlContainer;

		Composite controlsComposite = new Composite(waveControlContainer, style);
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 2;
		groupLayout.makeColumnsEqualWidth = false;
		groupLayout.marginHeight = 0;
		groupLayout.marginWidth = 0;
		controlsComposite.setLayout(groupLayout);
		GridData groupLayoutData = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		controlsComposite.setLayoutData(groupLayoutData);
		controlsComposite.setBackground(null);

		// The sampling period in whole milliseconds, used both for exact matching and for the
		// fallback below.
		Integer currentPeriod = (int) instrument.getLoggingSamplingPeriod()
				.getMillis();

		Integer currentBurstLength = instrument.getBurstingCount();
		Integer currentMeasurementPeriod = instrument.getBurstingInterval();

		Boolean currentPeriodFound = false;
		Combo measurementSpeedCombo = new Combo(controlsComposite,
				SWT.DROP_DOWN | SWT.READ_ONLY);
		measurementSpeedCombo.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));

		// Lists options in enum order, leaving out any under 1000 ms unless the instrument has
		// fast waves. An option equal to the current period becomes the selection.
		for (L2MeasurementPeriodOptions option : L2MeasurementPeriodOptions
				.values())  {
			if (!instrument.hasFastWaves()
					&& option.getPeriod().intValue() < 1000)
				continue;
			measurementSpeedCombo.add(option.getName());
			if (option.getPeriod().equals(currentPeriod)) {
				measurementSpeedCombo.select(measurementSpeedCombo
						.getItemCount() - 1);
				currentPeriodFound = true;
			}
		}

		// With no exact match, the loop walks options in enum order, selecting each one shorter
		// than the current period and stopping at the first that is not; if nothing was selected,
		// item 0 is used. For example, with options of 500, 1000 and 2000 ms and a current period
		// of 1500 ms, 500 then 1000 are selected and the walk stops at 2000, leaving 1000.
		if (!currentPeriodFound) {
			for (L2MeasurementPeriodOptions option : L2MeasurementPeriodOptions
					.values())
				if (option.getPeriod().intValue() < currentPeriod) {
					measurementSpeedCombo.select(measurementSpeedCombo
							.indexOf(option.getName()));
				} else {
					if (measurementSpeedCombo.getSelectionIndex() == -1)
						measurementSpeedCombo.select(0);
					break;
				}

			// The option now shown is written back so the instrument's period matches the combo.
			String selectedPeriod = measurementSpeedCombo
					.getItem(measurementSpeedCombo.getSelectionIndex());
			for (L2MeasurementPeriodOptions option : L2MeasurementPeriodOptions
					.values())
				if (selectedPeriod.equals(option.getName())) {
					instrument.setLoggingSamplingPeriod(new Duration(option
							.getPeriod().longValue()));
					break;
				}
		}
		// Attached after the initial selection. SWT's select call raises no selection event, which
		// is why the write-back above handles the initial value.
		measurementSpeedCombo.addSelectionListener(periodChangeListener);

		// Each combo is followed by its caption, so the two-column grid puts the control on the
		// left and the label on the right.
		measurementPeriodLabel = new Label(controlsComposite, SWT.NONE);
		measurementPeriodLabel.setText(MEASUREMENT_SPEED_LABEL);

		Combo waveBurstLengthCombo = new Combo(controlsComposite,
				SWT.DROP_DOWN | SWT.READ_ONLY);
		waveBurstLengthCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));

		// Same exact match and fallback as the speed combo, applied to burst length; a fallback
		// result is written with setBurstingCount.
		Boolean currentBurstLengthFound = false;
		for (L2BurstLengthOptions option : L2BurstLengthOptions.values()) {
			waveBurstLengthCombo.add(option.getName());
			if (option.getLength().equals(currentBurstLength)) {
				waveBurstLengthCombo.select(waveBurstLengthCombo
						.getItemCount() - 1);
				currentBurstLengthFound = true;
			}
		}

		if (!currentBurstLengthFound) {
			for (L2BurstLengthOptions option : L2BurstLengthOptions.values())
				if (option.getLength().intValue() < currentBurstLength) {
					waveBurstLengthCombo.select(waveBurstLengthCombo
							.indexOf(option.getName()));
				} else {
					if (waveBurstLengthCombo.getSelectionIndex() == -1)
						waveBurstLengthCombo.select(0);
					break;
				}

			String selectedPeriod = waveBurstLengthCombo
					.getItem(waveBurstLengthCombo.getSelectionIndex());
			for (L2BurstLengthOptions option : L2BurstLengthOptions.values())
				if (selectedPeriod.equals(option.getName())) {
					instrument.setBurstingCount(option.getLength());
					break;
				}
		}
		waveBurstLengthCombo.addSelectionListener(waveBurstLengthListener);

		waveBurstLengthLabel = new Label(controlsComposite, SWT.NONE);
		waveBurstLengthLabel.setText(WAVE_BURST_LENGTH_LABEL);

		// Uses the tidal period options for the interval between bursts and writes any fallback
		// with setBurstingInterval.
		Boolean currentMeasurementPeriodFound = false;
		Combo waveMeasurementPeriodCombo = new Combo(controlsComposite,
				SWT.DROP_DOWN | SWT.READ_ONLY);
		waveMeasurementPeriodCombo.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));

		for (L2TidalMeasurementPeriodOptions option : L2TidalMeasurementPeriodOptions
				.values()) {
			waveMeasurementPeriodCombo.add(option.getName());
			if (option.getPeriod().equals(currentMeasurementPeriod)) {
				waveMeasurementPeriodCombo.select(waveMeasurementPeriodCombo
						.getItemCount() - 1);
				currentMeasurementPeriodFound = true;
			}
		}

		if (!currentMeasurementPeriodFound) {

			for (L2TidalMeasurementPeriodOptions option : L2TidalMeasurementPeriodOptions
					.values())
				if (option.getPeriod().intValue() < currentMeasurementPeriod) {
					waveMeasurementPeriodCombo.select(waveMeasurementPeriodCombo
							.indexOf(option.getName()));
				} else {
					if (waveMeasurementPeriodCombo.getSelectionIndex() == -1)
						waveMeasurementPeriodCombo.select(0);
					break;
				}

			String selectedMeasurementPeriod = waveMeasurementPeriodCombo
					.getItem(waveMeasurementPeriodCombo.getSelectionIndex());
			for (L2TidalMeasurementPeriodOptions option : L2TidalMeasurementPeriodOptions
					.values())
				if (selectedMeasurementPeriod.equals(option.getName())) {
					instrument.setBurstingInterval(option.getPeriod());
					break;
				}
		}
		waveMeasurementPeriodCombo
				.addSelectionListener(waveMeasurementPeriodListener);

		waveMeasurementPeriodLabel = new Label(controlsComposite, SWT.NONE);
		waveMeasurementPeriodLabel.setText(WAVE_MEASUREMENT_PERIOD_LABEL);

		// Stored last so listeners, setBandwidth and updateState see the new combos.
		measurementSpeedControl = measurementSpeedCombo;
		waveBurstLengthControl = waveBurstLengthCombo;
		waveMeasurementPeriodControl = waveMeasurementPeriodCombo;

		// Built after the write-backs above, so its first bandwidth calculation uses the adjusted
		// burst length and period.
		createBandwidthSection(waveControlContainer);
		Label tideLabelUI = new Label(waveControlContainer, SWT.NONE);
		GridData data1 = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		tideLabelUI.setLayoutData(data1);
		tideLabelUI.setText(PREFERENCE_LABEL);
		// Refreshes estimates because the fallbacks above may have changed the instrument's
		// settings.
		setupPage.updateResourceEstimates();
	}

	private void createBandwidthSection(
			final Composite waveControlContainer) {

		// Two columns pair each text field with its caption; the result labels span both columns.
		bandwidthComposite = new Composite(waveControlContainer, style);
		GridLayout gridLayout0 = new GridLayout();
		gridLayout0.numColumns = 2;
		gridLayout0.makeColumnsEqualWidth = false;
		gridLayout0.marginHeight = 0;
		bandwidthComposite.setLayout(gridLayout0);
		GridData layoutData0 = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		bandwidthComposite.setLayoutData(layoutData0);
		bandwidthComposite.setBackground(null);

		instrumentAltitudeText = new Text(bandwidthComposite, SWT.BORDER);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = 50;
		instrumentAltitudeText.setLayoutData(gd);
		// Seven characters at most per field.
		instrumentAltitudeText.setTextLimit(7);
		instrumentAltitudeText.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);
		// Filled from the instrument before any listener is attached, so this setText neither
		// passes through the input filter nor writes the value back to the model.
		if (instrument.getInstrumentAltitude() != null)
			instrumentAltitudeText.setText(instrument.getInstrumentAltitude()
					.toString());
		instrumentAltitudeText.addModifyListener(instrumentAltitudeListener);
		instrumentAltitudeText.addVerifyListener(instrumentAltitudeListener);

		instrumentAltitudeLabel = new Label(bandwidthComposite, SWT.NONE);
		instrumentAltitudeLabel.setText(ALTITUDE_LABEL);

		waterMeanDepthText = new Text(bandwidthComposite, SWT.BORDER);
		GridData gd1 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd1.widthHint = 50;
		waterMeanDepthText.setLayoutData(gd1);
		waterMeanDepthText.setTextLimit(7);
		waterMeanDepthText.setToolTipText(EXPECTED_WATER_DEPTH_TOOLTIP);
		if (instrument.getBurstMeanDepth() != null)
			waterMeanDepthText.setText(instrument.getBurstMeanDepth().toString());
		waterMeanDepthText.addModifyListener(meanDepthListener);
		waterMeanDepthText.addVerifyListener(meanDepthListener);

		waterMeanDepthLabel = new Label(bandwidthComposite, SWT.NONE);
		waterMeanDepthLabel.setText(MEAN_DEPTH_LABEL);

		bandwidthLabel = new Label(bandwidthComposite, SWT.WRAP);
		// Spans both columns so long wrapped text takes the full width of the section.
		GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 3);
		bandwidthLabel.setLayoutData(gd2);

		periodLabel = new Label(bandwidthComposite, SWT.NULL);
		GridData gd5 = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 3);
		periodLabel.setLayoutData(gd5);
		periodLabel.setText(WAVE_PERIODS_LABEL);

		// The first readout depends on both fields holding text. Otherwise setBandwidth computes
		// the range or shows its own warning.
		if (waterMeanDepthText.getText().equalsIgnoreCase("")
				|| instrumentAltitudeText.getText().equalsIgnoreCase("")) {
			bandwidthLabel.setForeground(ORANGE);
			bandwidthLabel.setText(MISSING_ALTITUDE_OR_MEANDEPTH);
		} else
			setBandwidth();
	}

	private void createAdvancedWaveControls() {

		Composite waveControlContainer = new Composite(mainComposite, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		waveControlContainer.setLayout(gridLayout);
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		waveControlContainer.setLayoutData(layoutData);
		waveControlContainer.setBackground(null);
		this.waveControlContainer = waveControlContainer;

		Composite controlsComposite = new Composite(waveControlContainer, style);
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 1;
		groupLayout.makeColumnsEqualWidth = false;
		groupLayout.marginHeight = 0;
		groupLayout.marginWidth = 0;
		controlsComposite.setLayout(groupLayout);
		GridData groupLayoutData = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		controlsComposite.setLayoutData(groupLayoutData);
		controlsComposite.setBackground(null);

		// Groups the period/rate radio pair with the composite that holds whichever speed control
		// is active.
		samplingSpeedGroup = new Group(controlsComposite, style);
		samplingSpeedGroup.setText(MEASUREMENT_SPEED_LABEL);
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		gridLayout1.makeColumnsEqualWidth = false;
		gridLayout1.marginLeft = 0;
		gridLayout1.marginHeight = 2;
		samplingSpeedGroup.setLayout(gridLayout1);
		GridData layoutData1 = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		samplingSpeedGroup.setLayoutData(layoutData1);
		samplingSpeedGroup.setBackground(null);

		typeSelectionComposite = new Composite(samplingSpeedGroup, style);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		gridLayout2.makeColumnsEqualWidth = false;
		gridLayout2.marginHeight = 0;
		gridLayout2.marginWidth = 0;
		typeSelectionComposite.setLayout(gridLayout2);
		GridData layoutData2 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		typeSelectionComposite.setLayoutData(layoutData2);
		typeSelectionComposite.setBackground(null);

		samplingPeriodSelectionButton = new Button(typeSelectionComposite,
				SWT.RADIO);

		// Period mode is the default here; the branch below sets the real pair of selections.
		samplingPeriodSelectionButton.setSelection(true);
		samplingPeriodSelectionButton.setText(PERIOD_RADIO_LABEL);
		samplingPeriodSelectionButton
				.addSelectionListener(samplingPeriodSelectionListener);

		samplingRateSelectionButton = new Button(typeSelectionComposite,
				SWT.RADIO);
		samplingRateSelectionButton.setText(RATE_RADIO_LABEL);
		samplingRateSelectionButton
				.addSelectionListener(samplingRateSelectionListener);

		// Rate mode is offered only to instruments with fast waves.
		samplingRateSelectionButton.setEnabled(instrument.hasFastWaves());

		// Holds exactly one control, the period picker or the rate combo. Switching the radio
		// buttons disposes one and builds the other in this composite.
		samplingPeriodComposite = new Composite(samplingSpeedGroup, style);
		GridData nowLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		samplingPeriodComposite.setLayoutData(nowLayoutData);
		GridLayout gridlayout = new GridLayout(1, false);
		gridlayout.marginWidth = 0;
		gridlayout.horizontalSpacing = 1;
		gridlayout.marginHeight = 0;
		samplingPeriodComposite.setLayout(gridlayout);

		// Rate mode is chosen when the period is under a second and the instrument supports it.
		// Otherwise period mode is built, and it raises any sub-second period to 1000 ms.
		if (instrument.getLoggingSamplingPeriod().getMillis() < 1000
				&& instrument.hasFastWaves()) {
			createRateControl();
			samplingPeriodSelectionButton.setSelection(false);
			samplingRateSelectionButton.setSelection(true);
		} else {
			createPeriodControl();
			samplingPeriodSelectionButton.setSelection(true);
			samplingRateSelectionButton.setSelection(false);
		}

		Group waveBurstLengthGroup = new Group(controlsComposite, style);
		waveBurstLengthGroup.setText(WAVE_BURST_LENGTH_LABEL);
		GridLayout gridLayout2a = new GridLayout();
		gridLayout2a.numColumns = 1;
		gridLayout2a.makeColumnsEqualWidth = false;
		gridLayout2a.marginHeight = 2;
		waveBurstLengthGroup.setLayout(gridLayout2a);
		GridData layoutData2a = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		waveBurstLengthGroup.setLayoutData(layoutData2a);
		waveBurstLengthGroup.setBackground(null);

		// Burst length uses the same exact match and fallback as the simple layout, here in its
		// own group.
		Integer currentBurstLength = instrument.getBurstingCount();

		Boolean currentBurstLengthFound = false;
		Combo waveBurstLengthCombo = new Combo(waveBurstLengthGroup,
				SWT.DROP_DOWN | SWT.READ_ONLY);
		waveBurstLengthCombo.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, false, false));

		for (L2BurstLengthOptions option : L2BurstLengthOptions.values()) {
			waveBurstLengthCombo.add(option.getName());
			if (option.getLength().equals(currentBurstLength)) {
				waveBurstLengthCombo.select(waveBurstLengthCombo
						.getItemCount() - 1);
				currentBurstLengthFound = true;
			}
		}

		if (!currentBurstLengthFound) {
			for (L2BurstLengthOptions option : L2BurstLengthOptions.values())
				if (option.getLength().intValue() < currentBurstLength) {
					waveBurstLengthCombo.select(waveBurstLengthCombo
							.indexOf(option.getName()));
				} else {
					if (waveBurstLengthCombo.getSelectionIndex() == -1)
						waveBurstLengthCombo.select(0);
					break;
				}
			String selectedPeriod = waveBurstLengthCombo
					.getItem(waveBurstLengthCombo.getSelectionIndex());
			for (L2BurstLengthOptions option : L2BurstLengthOptions.values())
				if (selectedPeriod.equals(option.getName())) {
					instrument.setBurstingCount(option.getLength());
					break;
				}
		}
		waveBurstLengthCombo.addSelectionListener(waveBurstLengthListener);
		waveBurstLengthControl = waveBurstLengthCombo;

		waveMeasurementPeriodGroup = new Group(controlsComposite, style);
		waveMeasurementPeriodGroup.setText(WAVE_MEASUREMENT_PERIOD_LABEL);
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 2;
		gridLayout3.makeColumnsEqualWidth = false;
		gridLayout3.marginHeight = 2;
		waveMeasurementPeriodGroup.setLayout(gridLayout3);
		GridData layoutData3 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		waveMeasurementPeriodGroup.setLayoutData(layoutData3);
		waveMeasurementPeriodGroup.setBackground(null);

		// Holds the interval picker; the two auto-size buttons sit in the group's second column.
		waveMeasurementPeriodComp = new Composite(waveMeasurementPeriodGroup,
				style);
		GridLayout gridLayoutComp = new GridLayout();
		gridLayoutComp.numColumns = 1;
		gridLayoutComp.makeColumnsEqualWidth = false;
		gridLayoutComp.marginWidth = 0;
		gridLayoutComp.marginHeight = 0;
		waveMeasurementPeriodComp.setLayout(gridLayoutComp);
		GridData layoutDataComp = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		waveMeasurementPeriodComp.setLayoutData(layoutDataComp);
		waveMeasurementPeriodComp.setBackground(null);

		createWaveMeasurementPeriodControl();

		Composite btnComposite = new Composite(waveMeasurementPeriodGroup,
				style);
		GridData nowLayoutData2 = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		btnComposite.setLayoutData(nowLayoutData2);
		GridLayout gridlayout2 = new GridLayout(2, true);

		gridlayout2.marginWidth = 0;
		gridlayout2.marginHeight = 0;
		btnComposite.setLayout(gridlayout2);
		// Sets the burst interval from the instrument's battery-based calculation.
		batterySamplingButton = new Button(btnComposite, SWT.NONE);

		batterySamplingButton.setImage(Activator.getDefault().getImageRegistry()
				.get("icons/duracell.png"));
		batterySamplingButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " "
				+ Messages.L2ScheduleTab_BATTERY_CAPACITY);
		batterySamplingButton.addSelectionListener(new BatterySamplingButtonListener());

		// Sets the burst interval so the memory lasts across the logging window.
		samplingMinButton = new Button(btnComposite, SWT.NONE);
		samplingMinButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		samplingMinButton.setImage(Activator.getDefault().getImageRegistry().get("icons/hardware_chip_16.png"));
		samplingMinButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " "
				+ Messages.L2ScheduleTab_MEMORY_CAPACITY);
		samplingMinButton
				.addSelectionListener(new MinimiseSamplingPeriodListener());

		// Built after burst length and interval are final, so the first readout uses them.
		createBandwidthSection(waveControlContainer);
		setupPage.updateResourceEstimates();
	}

	private void createWaveMeasurementPeriodControl() {
		// A duration picker shown with the hh:mm:ss pattern.
		CDateTime timeControl = new CDateTime(waveMeasurementPeriodComp,
				67108865);
		timeControl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false));
		timeControl.setPattern(simpletimeformat);

		// Intervals under a second are raised to 1000 ms in both the picker and the instrument;
		// for example, 500 ms becomes 1000 ms.
		Integer burstInterval = instrument.getBurstingInterval();
		if (burstInterval.intValue() < 1000L) {
			timeControl.setSelection(new Duration(1000));
			instrument.setBurstingInterval(1000);
		} else
			timeControl.setSelection(new Duration(burstInterval.longValue()));
		timeControl.addSelectionListener(waveMeasurementPeriodListener);
		waveMeasurementPeriodControl = timeControl;
		setupPage.updateResourceEstimates();
	}

	private void createPeriodControl() {
		CDateTime timeControl = new CDateTime(samplingPeriodComposite,
				67108865);
		timeControl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false));
		timeControl.setPattern(simpletimeformat);

		// Periods under a second cannot be shown in a picker, so they become 1000 ms in both the
		// control and the instrument.
		Integer currentPeriod = (int) instrument.getLoggingSamplingPeriod()
				.getMillis();
		if (currentPeriod.intValue() < 1000L) {
			timeControl.setSelection(new Duration(1000));
			instrument.setLoggingSamplingPeriod(new Duration(1000));
		} else
			timeControl.setSelection(new Duration(currentPeriod.longValue()));
		timeControl.addSelectionListener(periodChangeListener);
		measurementSpeedControl = timeControl;
		setupPage.updateResourceEstimates();
	}

	private void createRateControl() {
		Combo rateCombo = new Combo(samplingPeriodComposite,
				SWT.DROP_DOWN | SWT.READ_ONLY);
		rateCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false));

		// Items are added in enum order, so a combo index equals a SubSecondPeriod ordinal. The
		// selection code and SubSecondComboListener rely on this.
		for (SubSecondPeriod period : SubSecondPeriod.values())
			rateCombo.add(period.getName());

		Integer currentPeriod = (int) instrument.getLoggingSamplingPeriod()
				.getMillis();
		// A sub-second period is selected by the ordinal of its exact match. A period missing from
		// the table leaves nothing selected.
		if (currentPeriod.intValue() < 1000L) {
			for (SubSecondPeriod period : SubSecondPeriod.values())
				if (period.getPeriod().equals(currentPeriod)) {
					rateCombo.select(period.ordinal());
					break;
				}
		} else {
			// A period of a second or more has no entry here, so the first sub-second entry is
			// selected and its period written to the instrument.
			rateCombo.select(0);

			instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod
					.values()[rateCombo.getSelectionIndex()].getPeriod()
					.longValue()));
		}
		rateCombo.addSelectionListener(subSecondComboListener);
		measurementSpeedControl = rateCombo;
		setupPage.updateResourceEstimates();
	}

	/**
	 * True when a depth field holds no number: it is empty or a lone '.'.
	 */
	private static boolean hasNoNumber(Text t) {
		String s = t.getText();
		return s.isEmpty() || s.equals(".");
	}

	/**
	 * Recomputes the resolvable wave band from the depth fields, burst length and sample rate. It
	 * shows an orange warning and hides the period line when a field lacks a number or the
	 * altitude exceeds the mean depth.
	 */
	private void setBandwidth() {
		if (hasNoNumber(waterMeanDepthText) || hasNoNumber(instrumentAltitudeText)) {
			bandwidthLabel.setForeground(ORANGE);
			bandwidthLabel.setText(MISSING_ALTITUDE_OR_MEANDEPTH);
			periodLabel.setVisible(false);
			bandwidthComposite.update();
			bandwidthComposite.layout();
			return;
		}

		// An altitude above the mean depth would make the depth below the surface (mean depth
		// minus altitude) negative, so no band is computed.
		if (Double.parseDouble(waterMeanDepthText.getText()) < Double
				.parseDouble(instrumentAltitudeText.getText())) {
			bandwidthLabel.setForeground(ORANGE);
			bandwidthLabel.setText(ALTITUDE_LARGERTHAN_MEANDEPTH);
			periodLabel.setVisible(false);
			bandwidthComposite.update();
			bandwidthComposite.layout();
			return;
		}

		Double meanDepth = Double.parseDouble(waterMeanDepthText.getText());
		Double instrumentAltitude = Double.parseDouble(instrumentAltitudeText
				.getText());
		Integer burstLength = instrument.getBurstingCount();

		Integer currentPeriod = (int) instrument.getLoggingSamplingPeriod()
				.getMillis();
		Double sampleRate = null;
		// A zero period returns early and leaves the previous text in place.
		if (currentPeriod.intValue() == 0)
			return;
		// Sub-second periods take their rate from the SubSecondPeriod table. Longer periods give
		// 1000 divided by the period; for example, 2000 ms gives 0.5 samples per second.
		if (currentPeriod.intValue() < 1000) {
			for (SubSecondPeriod period : SubSecondPeriod.values())
				if (currentPeriod.equals(period.getPeriod())) {
					sampleRate = period.getSamplesPerSecond().doubleValue();
					break;
				}
		} else
			sampleRate = Double.valueOf(1000.0 / currentPeriod.intValue());

		// Sample rate divided by burst length is one over the burst's duration. At 1 sample per
		// second with a burst of 512 the result is 0.0019531 Hz, shown as 0.0020, with a longest
		// period of 512.00 secs.
		Double minimumFrequency = (sampleRate / burstLength);
		// The upper limit comes from Waves, given the mean depth, the depth below the surface (for
		// example, 10 m mean depth and 2 m altitude give 8), the burst length and the rate.
		Double maximumFrequency = Waves
				.waveFindMaxFreq(meanDepth.doubleValue(),
						meanDepth - instrumentAltitude, burstLength,
						sampleRate.doubleValue());

		DecimalFormat df = new DecimalFormat("0.0000");
		DecimalFormat df1 = new DecimalFormat("0.00");

		String bandwidthString = df.format(minimumFrequency) + " to "
				+ df.format(maximumFrequency) + " Hz";

		// Periods are reciprocals of frequencies, so the maximum frequency gives the shortest
		// period and the minimum the longest.
		String wavePeriodsString = df1.format(1 / maximumFrequency) + " to "
				+ df1.format(1 / minimumFrequency) + " secs";

		// Black replaces any orange left from an earlier warning.
		bandwidthLabel.setForeground(BLACK);
		bandwidthLabel.setText(WAVE_BANDWIDTH_LABEL + " " + bandwidthString);

		periodLabel.setForeground(BLACK);
		periodLabel.setText(WAVE_PERIODS_LABEL + " " + wavePeriodsString);
		periodLabel.setVisible(true);
		bandwidthComposite.update();
		bandwidthComposite.layout();
	}

	/**
	 * Relays out from the mode-specific part outward to the parent and the sampling tab so size
	 * changes propagate after controls are swapped.
	 */
	private void updateLayouts() {

		if (simpleUI)
			updateSimpleLayouts();
		else
			updateAdvancedLayouts();

		mainComposite.update();
		mainComposite.layout();
		parent.update();
		parent.layout();
		samplingTab.updateLayout();

	}

	/**
	 * Has no steps; updateLayouts still refreshes the main composite, the parent and the tab for
	 * the simple layout.
	 */
	private void updateSimpleLayouts() {

	}

	private void updateAdvancedLayouts() {
		samplingPeriodComposite.update();
		samplingPeriodComposite.layout();

		samplingSpeedGroup.update();
		samplingSpeedGroup.layout();
	}

	/**
	 * The flag is set first so the poll loop and the state-change runnable stop before the widgets
	 * go.
	 */
	public void dispose() {
		isDisposed = true;
		disposeControls(mainComposite);
		ORANGE.dispose();
	}

	/**
	 * Depth-first: each composite's children are disposed before the composite itself.
	 */
	private void disposeControls(Control usageControl) {
		if (usageControl instanceof Composite) {
			for (Control child : ((Composite) usageControl).getChildren())
				disposeControls(child);
			usageControl.dispose();
		} else {
			usageControl.dispose();
		}
	}

	private class PeriodChangeListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			// Notifications are suppressed on the instrument while the period is set, the
			// bandwidth recomputed and estimates refreshed, then turned back on.
			instrument.suppressNotifications(true);
			// A Combo maps the shown name back to its option. A CDateTime value is truncated to
			// whole seconds; for example, 2750 ms becomes 2000 ms.
			if (!(measurementSpeedControl instanceof CDateTime)) {
				String selectedPeriod = ((Combo) measurementSpeedControl)
						.getItem(((Combo) measurementSpeedControl)
								.getSelectionIndex());

				for (L2MeasurementPeriodOptions option : L2MeasurementPeriodOptions
						.values())
					if (selectedPeriod.equals(option.getName())) {
						instrument.setLoggingSamplingPeriod(new Duration(
								option.getPeriod().longValue()));
						break;
					}

			} else {
				Duration selectedPeriod = ((CDateTime) measurementSpeedControl)
						.getSelection();
				selectedPeriod = new Duration(selectedPeriod.getMillis() / 1000
						* 1000);
				instrument.setLoggingSamplingPeriod(selectedPeriod);
			}
			setBandwidth();
			setupPage.updateResourceEstimates();
			instrument.suppressNotifications(false);
		}
	}

	private class WaveBurstLengthListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			// Looks up the selected name among burst length options and writes the matching count.
			if (!(waveBurstLengthControl instanceof CDateTime)) {
				String selectedBurstLength = ((Combo) waveBurstLengthControl)
						.getItem(((Combo) waveBurstLengthControl)
								.getSelectionIndex());

				for (L2BurstLengthOptions option : L2BurstLengthOptions.values())
					if (selectedBurstLength.equals(option.getName())) {
						instrument.setBurstingCount(option.getLength());
						break;
					}

			} else {
				instrument
						.setBurstingCount((int) ((CDateTime) waveBurstLengthControl)
								.getSelection().getMillis());
			}
			setBandwidth();
			setupPage.updateResourceEstimates();
		}
	}

	private class WaveMeasurementPeriodListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			instrument.suppressNotifications(true);
			// Same pattern as the period listener: a combo name maps to a tidal option, and a
			// picker value is truncated to whole seconds before it is stored as the interval.
			if (!(waveMeasurementPeriodControl instanceof CDateTime)) {
				String selectedMeasurementPeriod = ((Combo) waveMeasurementPeriodControl)
						.getItem(((Combo) waveMeasurementPeriodControl)
								.getSelectionIndex());

				for (L2TidalMeasurementPeriodOptions option : L2TidalMeasurementPeriodOptions
						.values())
					if (selectedMeasurementPeriod.equals(option.getName())) {
						instrument.setBurstingInterval(option.getPeriod());
						break;
					}
			} else {
				Duration selectedPeriod = ((CDateTime) waveMeasurementPeriodControl)
						.getSelection();
				selectedPeriod = new Duration(selectedPeriod.getMillis() / 1000
						* 1000);
				instrument.setBurstingInterval((int) selectedPeriod.getMillis());
			}
			setBandwidth();
			setupPage.updateResourceEstimates();
			instrument.suppressNotifications(false);
		}
	}

	private class MeanDepthListener implements ModifyListener,
			VerifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			// Empty text or a lone dot clears the model value to null. Anything else is parsed,
			// which relies on the verify filter admitting only digits and at most one dot.
			if (hasNoNumber((Text) e.widget))
				instrument.setBurstMeanDepth(null);
			else {
				Double meanDepthMeters = Double.parseDouble(((Text) e.widget)
						.getText());
				instrument.setBurstMeanDepth(meanDepthMeters);
			}
			setBandwidth();
		}

		@Override
		public void verifyText(VerifyEvent e) {
			((Text) e.widget).removeModifyListener(this);
			// Edits are rejected by default. Only digits, backspace, delete and a first dot
			// (checked against the text before the edit) are allowed through. The modify listener
			// is detached during the check and re-attached at the end.
			e.doit = false;
			char myChar = e.character;
			String inputString = ((Text) e.widget).getText();
			if (Character.isDigit(myChar))
				e.doit = true;
			if ((myChar == SWT.BS) || (myChar == SWT.DEL))
				e.doit = true;
			if ((!inputString.contains(".")) && (myChar == '.'))
				e.doit = true;

			((Text) e.widget).addModifyListener(this);
		}
	}

	private class InstrumentAltitudeListener implements ModifyListener,
			VerifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			if (hasNoNumber((Text) e.widget))
				instrument.setInstrumentAltitude(null);
			else {
				Double instrumentAltitude = Double
						.parseDouble(((Text) e.widget).getText());
				instrument.setInstrumentAltitude(instrumentAltitude);
			}
			setBandwidth();
		}

		@Override
		public void verifyText(VerifyEvent e) {
			((Text) e.widget).removeModifyListener(this);
			// Same filter as the mean depth field: digits, backspace, delete and one dot.
			e.doit = false;
			char myChar = e.character;
			String inputString = ((Text) e.widget).getText();
			if (Character.isDigit(myChar))
				e.doit = true;
			if (myChar == SWT.BS)
				e.doit = true;
			if ((myChar == SWT.BS) || (myChar == SWT.DEL))
				e.doit = true;
			if ((!inputString.contains(".")) && (myChar == '.'))
				e.doit = true;

			((Text) e.widget).addModifyListener(this);
		}
	}

	private class SubSecondComboListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			// The combo index doubles as a SubSecondPeriod ordinal because createRateControl adds
			// items in enum order.
			Integer resolutonEnumIndex = Integer
					.valueOf(((Combo) measurementSpeedControl)
							.getSelectionIndex());
			instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod
					.values()[resolutonEnumIndex.intValue()].getPeriod()
					.longValue()));
			setupPage.updateResourceEstimates();
			setBandwidth();
		}
	}

	private class SamplingRateSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			// Acts only when the rate button has just become selected while the picker is showing.
			// The other radio button's deselection also fires an event, and it is ignored here.
			if ((samplingRateSelectionButton.getSelection())
					&& (measurementSpeedControl != null)
					&& ((measurementSpeedControl instanceof CDateTime))) {
				// Current and previous periods are swapped so toggling back restores the value
				// last used in the other mode. For example, a period of 5000 ms with a previous
				// 250 ms switches to 250 ms and remembers 5000 ms; createRateControl then forces a
				// sub-second value if needed.
				Duration currentPeriod = instrument.getLoggingSamplingPeriod();
				Duration previousPeriod = instrument.getPreviousSamplingPeriod();
				instrument.setLoggingSamplingPeriod(previousPeriod);
				instrument.setPreviousSamplingPeriod(currentPeriod);

				disposeControls(measurementSpeedControl);
				createRateControl();
				updateLayouts();
			}
		}
	}

	private class SamplingPeriodSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			// Mirror of the rate switch: runs only when the period button is now selected and the
			// rate combo is showing. It swaps the periods the same way, and createPeriodControl
			// raises a sub-second result to 1000 ms.
			if ((samplingPeriodSelectionButton.getSelection())
					&& (measurementSpeedControl != null)
					&& ((measurementSpeedControl instanceof Combo))) {
				Duration currentPeriod = instrument.getLoggingSamplingPeriod();
				Duration previousPeriod = instrument.getPreviousSamplingPeriod();
				instrument.setLoggingSamplingPeriod(previousPeriod);
				instrument.setPreviousSamplingPeriod(currentPeriod);
				disposeControls(measurementSpeedControl);
				createPeriodControl();
				updateLayouts();
			}
		}
	}

	protected class BatterySamplingButtonListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// The battery-based interval is floored at 1000 ms before it is written to both
				// the instrument and the picker. If the instrument throws, a warning is logged and
				// the interval is left as it was.
				Integer burstInterval = instrument.minimizeSamplingPeriodForBatteryUsage();
				if (burstInterval.intValue() < 1000L)
					burstInterval = 1000;
				instrument.setBurstingInterval(burstInterval);
				((CDateTime) waveMeasurementPeriodControl)
						.setSelection(new Duration(burstInterval.longValue()));
			} catch (RBRInstrumentException exception) {
				debugLogger.warn(exception.getSeverity() + ":"
						+ exception.getMessage());
			}
			setupPage.updateResourceEstimates();
		}
	}

	protected class MinimiseSamplingPeriodListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The computed interval spreads the memory over the logging window. For example,
			// 8,000,000 bytes over 4 channels at 4 bytes per value gives 500,000 samples. With a
			// burst count of 1023 that becomes 488 bursts, and a one-day window of 86,400,000 ms
			// gives 177,049 ms per burst.
			Long startTime = instrument.getLoggingStartTime().toDateTime()
					.getMillis();
			Long endTime = instrument.getLoggingEndTime().toDateTime().getMillis();

			Long memorySize = instrument.getMemoryCapacity().longValue();
			Long channelCnt = Integer.valueOf(
					instrument.getInstrumentChannels().length)
					.longValue();
			Long sampleCnt = Long.valueOf(memorySize.longValue()
					/ (channelCnt.longValue() * 4L));

			sampleCnt = Long
					.valueOf(sampleCnt.longValue()
							/ (instrument.getBurstingCount().intValue() + 1));

			Long samplingPeriod = Long.valueOf((endTime - startTime) / sampleCnt);

			Integer currentPeriod = (int) instrument.getLoggingSamplingPeriod()
					.getMillis();
			// The interval must exceed one burst's duration. For periods of a second or more that
			// duration is burst count times period; for example, 1023 × 1000 = 1,023,000 ms, so
			// 177,049 becomes 1,024,000. A sub-second burst lasts burst count / samples per second
			// × 1000 ms, using integer division, plus a 1000 ms margin.
			if (currentPeriod.intValue() < 1000) {
				for (SubSecondPeriod period : SubSecondPeriod.values()) {
					if ((period.getPeriod().equals(currentPeriod))
							&& (samplingPeriod.longValue() <= instrument
									.getBurstingCount().intValue()
									/ period.getSamplesPerSecond()
											.intValue()
									* 1000))
						samplingPeriod = Long.valueOf(instrument
								.getBurstingCount().intValue()
								/ period.getSamplesPerSecond().intValue() * 1000
								+ 1000L);
				}
			} else if (samplingPeriod.longValue() <= instrument
					.getBurstingCount().intValue()
					* currentPeriod.intValue())
				samplingPeriod = Long.valueOf(instrument.getBurstingCount()
						.intValue() * currentPeriod.intValue() + 1000L);

			// Clamped to between one second and one day (86,400,000 ms).
			Integer min = Integer.valueOf(1000);
			if (samplingPeriod.longValue() < min.intValue())
				samplingPeriod = Long.valueOf(min.intValue());
			else if (samplingPeriod.longValue() > 86400000L)
				samplingPeriod = Long.valueOf(86400000L);

			Period period = null;

			// After the clamp this branch sees exactly 1000 ms. It starts at one second and is
			// replaced by each SubSecondPeriod whose period is at least the computed value, the
			// last such one in enum order winning.
			if (samplingPeriod.longValue() <= 1000L) {
				period = new Period(0, 0, 1, 0);

				for (SubSecondPeriod subSecondPeriod : SubSecondPeriod.values()) {
					if (samplingPeriod.longValue() <= subSecondPeriod.getPeriod()
							.intValue())
						period = new Period(
								0,
								0,
								0,
								subSecondPeriod.getPeriod()
										.intValue());
				}
			} else {
				// Joda's four-argument Period takes hours, minutes, seconds and milliseconds, so
				// this count is seconds, rounded up; for example, 1,024,001 ms gives 1025.
				int milliseconds = samplingPeriod
						.intValue()
						% 1000 == 0 ? samplingPeriod.intValue() / 1000
						: samplingPeriod.intValue() / 1000 + 1;
				period = new Period(0, 0, milliseconds, 0);
			}

			Duration duration = period.toStandardDuration();

			// Written to both the instrument and the picker so they agree.
			instrument.setBurstingInterval((int) duration.getMillis());
			((CDateTime) waveMeasurementPeriodControl).setSelection(duration);

			setupPage.updateResourceEstimates();
		}
	}

	public void updateState() {
		try {
			// When logging is enabled, every editing control is disabled. If reading the flag
			// throws, the error is logged and no control changes.
			if (instrument.isLoggingEnabled()) {
				measurementSpeedControl.setEnabled(false);
				waveBurstLengthControl.setEnabled(false);
				waveMeasurementPeriodControl.setEnabled(false);
				instrumentAltitudeText.setEnabled(false);
				waterMeanDepthText.setEnabled(false);
				// These buttons exist only in the advanced layout.
				if (!simpleUI)
				{
					samplingPeriodSelectionButton.setEnabled(false);
					samplingRateSelectionButton.setEnabled(false);
					batterySamplingButton.setEnabled(false);
					samplingMinButton.setEnabled(false);
				}
			} else {
				measurementSpeedControl.setEnabled(true);
				waveBurstLengthControl.setEnabled(true);
				waveMeasurementPeriodControl.setEnabled(true);
				instrumentAltitudeText.setEnabled(true);
				waterMeanDepthText.setEnabled(true);
				if (!simpleUI)
				{
					samplingPeriodSelectionButton.setEnabled(true);
					// The rate button is re-enabled only for instruments with fast waves, matching
					// the rule used at build time.
					samplingRateSelectionButton.setEnabled(instrument.hasFastWaves());
					batterySamplingButton.setEnabled(true);
					samplingMinButton.setEnabled(true);
				}
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	private class MainUpdateThread extends Thread {

		/**
		 * The last observed instrument state. It stays null until the first poll records one,
		 * which triggers no update.
		 */
		private L2State previousState = null;

		public void run() {

			// Runs until the setup page clears runthreads, the display is disposed or dispose is
			// called. Polling happens only while the page asks for refreshed values.
			while ((setupPage.runthreads) && (!display.isDisposed()) && (!isDisposed)) {
				if (setupPage.refreshvalues && (instrument != null)) {
					try {
						// The preference no longer matches the built layout, so the whole section
						// is rebuilt. The rebuild runs through asyncExec because SWT widgets may
						// only be touched on the UI thread.
						if (simpleUI != (!store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED"))) {

							display.asyncExec(new Runnable() {
								public void run() {

									disposeControls(waveControlContainer);
									populate();
									updateLayouts();
									updateState();

									}
							});

						}
						else if (previousState == null) {
							// The first poll only records the state.
							previousState = instrument.getInstrumentState();
						} else if (!previousState.equals(instrument
								.getInstrumentState())) {
							// On a state change the new state is recorded and a UI update is
							// queued.
							previousState = instrument.getInstrumentState();

							display.asyncExec(new Runnable() {
								public void run() {

									// The runnable may run after dispose, so it checks the flag
									// first. It also rebuilds if the layout preference flipped in
									// the meantime.
									if (isDisposed)
										return;
									if (simpleUI != (!store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED")))
									{
										disposeControls(waveControlContainer);
										populate();
										updateLayouts();
									}
									updateState();

								}
							});
						}
					} catch (RBRInstrumentException e) {
						debugLogger.error(e.getMessage());
					}
				}

				try {
					// One-second poll interval; an interruption is logged and the loop continues.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Rebuilds the section from the instrument's current values, discarding anything typed into
	 * the widgets. populate also reapplies the enabled state.
	 */
	public void revert() {

		disposeControls(waveControlContainer);
		populate();
		updateLayouts();
	}

}

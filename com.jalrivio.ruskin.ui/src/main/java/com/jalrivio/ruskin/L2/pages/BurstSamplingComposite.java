/*
 * Builds the SWT controls for editing a ClientL2Model's burst sampling settings: the measurement
 * speed (logging sampling period), the burst length (bursting count) and the interval between
 * bursts. A preference picks one of two widget sets, a simple one of preset-option combos or an
 * advanced one with CDateTime, rate combo and spinner controls plus two buttons that compute an
 * interval. Three shared Control fields always point at whichever widget currently holds each
 * setting, and the shared listeners cast by widget type before writing the value back to the
 * instrument and refreshing the setup page's resource estimates. A background thread polls the
 * preference and instrument state each second and posts rebuilds or enable-state refreshes to the
 * UI thread.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2BurstLengthOptions;
import com.jalrivio.ruskin.L2.common.L2MeasurementPeriodOptions;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.L2TidalMeasurementPeriodOptions;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * Settings panel for burst sampling; call dispose when done so the polling thread started by the
 * constructor stops.
 */
public class BurstSamplingComposite implements ISamplingControl {
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Display pattern shared by the two CDateTime controls that show a period as a time of day.
	 */
	private String simpletimeformat = "hh:mm:ss";
	/**
	 * Display.getCurrent is null off the UI thread, so this class must be constructed on the UI
	 * thread for the polling thread and its asyncExec calls to work.
	 */
	private Display display = Display.getCurrent();
	IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	private Composite parent;
	private Composite mainComposite;
	private Composite typeSelectionComposite;

	private static final String MEASUREMENT_SPEED_LABEL = Messages.WaveSamplingComposite_MEASUREMENT_SPEED_LABEL;
	private static final String BURST_LENGTH_LABEL = Messages.BurstSamplingComposite_BURST_LENGTH_LABEL;
	private static final String BURST_MEASUREMENT_PERIOD_LABEL = Messages.BurstSamplingComposite_BURST_MEASUREMENT_PERIOD_LABEL;
	private static final String PERIOD_RADIO_LABEL = Messages.WaveSamplingComposite_PERIOD_RADIO_LABEL;
	private static final String RATE_RADIO_LABEL = Messages.WaveSamplingComposite_RATE_RADIO_LABEL;
	private static final String SET_MAXIMUM_SAMPLING_SPEED = Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;

	private ClientL2Model instrument;
	private L2SetupPage setupPage;
	private L2SamplingTab samplingTab;
	private Integer style;
	/**
	 * Root of the rebuildable subtree; revert and the polling thread dispose this and rebuild
	 * through populate.
	 */
	private Control burstControlContainer;
	/**
	 * Holds the current speed widget: a Combo in simple mode, and in advanced mode a CDateTime for
	 * periods or a Combo of SubSecondPeriod rates; listeners and updateState go through this
	 * field.
	 */
	private Control measurementSpeedControl;
	/**
	 * A Combo in simple mode and a Spinner in advanced mode; WaveBurstLengthListener branches on
	 * which.
	 */
	private Control burstLengthControl;
	/**
	 * A Combo in simple mode and a CDateTime in advanced mode; the button listeners cast it to
	 * CDateTime, which holds only because those buttons exist only in advanced mode.
	 */
	private Control burstMeasurementPeriodControl;
	private Label measurementPeriodLabel;
	private Label burstLengthLabel;
	private Label burstMeasurementPeriodLabel;
	private Button samplingPeriodSelectionButton;
	private Button samplingRateSelectionButton;
	protected CDateTime samplingPeriodControl;
	private Group samplingSpeedGroup;
	private Composite samplingPeriodComposite;
	private Group burstMeasurementPeriodGroup;
	private Button batterySamplingButton;
	private Button samplingMinButton;
	private Composite burstMeasurementPeriodComp;
	private MainUpdateThread mainUpdateThread;
	/**
	 * True when the advanced-controls preference is off; the polling thread compares it with the
	 * live preference to detect a mode switch.
	 */
	private boolean simpleUI = true;
	/**
	 * Written by dispose on the UI thread and read by the polling thread, hence volatile.
	 */
	private volatile boolean isDisposed = false;
	/**
	 * Listeners are created once and shared, so widgets rebuilt by populate or the radio buttons
	 * reuse the same instances.
	 */
	private PeriodChangeListener periodChangeListener = new PeriodChangeListener();
	private WaveBurstLengthListener burstLengthListener = new WaveBurstLengthListener();
	private WaveMeasurementPeriodListener burstMeasurementPeriodListener = new WaveMeasurementPeriodListener();
	private SubSecondComboListener subSecondComboListener = new SubSecondComboListener();
	private SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
	private SamplingPeriodSelectionListener samplingPeriodSelectionListener = new SamplingPeriodSelectionListener();

	private static final String PREFERENCE_LABEL = Messages.TideSamplingComposite_PREFERENCE_LABEL;

	public BurstSamplingComposite(Composite parent, int style, ClientL2Model instrument, L2SetupPage setupPage,
			L2SamplingTab samplingTab) {
		this.parent = parent;
		this.style = style;
		this.instrument = instrument;
		this.setupPage = setupPage;
		this.samplingTab = samplingTab;
		// Widgets must exist before the polling thread starts, since its posted runnables dispose
		// and rebuild them.
		buildControls();
		// reverse logic
		simpleUI = !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
	}

	/**
	 * @return the mainComposite
	 */
	public Composite getMainComposite() {
		return mainComposite;
	}

	/**
	 * Initialize the Composite and set the layout
	 */
	private void buildControls() {
		mainComposite = new Composite(parent, style);
		GridLayout gLayout = new GridLayout();
		gLayout.numColumns = 2;
		gLayout.makeColumnsEqualWidth = false;
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 0;
		mainComposite.setLayout(gLayout);
		GridData gData = new GridData(SWT.FILL, SWT.TOP, false, false);
		mainComposite.setLayoutData(gData);
		mainComposite.setBackground(null);
		populate();
	}

	/**
	 * Build all of the widgets and assign listeners
	 */
	private void populate() {
		// Both build methods overwrite burstControlContainer and the shared control fields, so
		// whatever was there before must already be disposed.
		simpleUI = !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");
		if (simpleUI) {
			createSimpleWaveControls();
		} else {
			createAdvancedWaveControls();
		}
		updateState();
	}

	private void createSimpleWaveControls() {
		Composite composite = new Composite(mainComposite, style);
		GridLayout gLayout = new GridLayout();
		gLayout.numColumns = 2;
		gLayout.makeColumnsEqualWidth = false;
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 0;
		composite.setLayout(gLayout);
		GridData gData = new GridData(SWT.FILL, SWT.TOP, false, false);
		composite.setLayoutData(gData);
		composite.setBackground(null);
		burstControlContainer = composite;

		Composite settingsContainerComp = new Composite(composite, style);
		GridLayout gLayout2 = new GridLayout();
		gLayout2.numColumns = 2;
		gLayout2.makeColumnsEqualWidth = false;
		gLayout2.marginHeight = 0;
		gLayout2.marginWidth = 0;
		settingsContainerComp.setLayout(gLayout2);
		GridData gData2 = new GridData(SWT.FILL, SWT.TOP, false, false);
		settingsContainerComp.setLayoutData(gData2);
		settingsContainerComp.setBackground(null);

		// Millisecond period narrowed to int for comparison with the Integer option periods.
		Integer loggingSamplingPeriod = (int) instrument.getLoggingSamplingPeriod().getMillis();
		Integer burstingCount = instrument.getBurstingCount();
		Integer burstingInterval = instrument.getBurstingInterval();
		Boolean burstSamplingSpeedFound = false;
		Combo sampleSpeedCombo = new Combo(settingsContainerComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		sampleSpeedCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		// Options are added in enum order, so the item just added is at getItemCount() - 1 when
		// its period matches the instrument's.
		for (L2MeasurementPeriodOptions period : L2MeasurementPeriodOptions.values()) {
			// Without fast bursting only options of one second or longer are offered.
			if (!instrument.hasFastBursting() && !(period.getPeriod() >= 1000)) {
				continue;
			}
			sampleSpeedCombo.add(period.getName());
			if (period.getPeriod().equals(loggingSamplingPeriod)) {
				sampleSpeedCombo.select(sampleSpeedCombo.getItemCount() - 1);
				burstSamplingSpeedFound = true;
			}
		}
		// Fallback when the instrument's period matches no option: walking in enum order, each
		// option shorter than the current period is selected in turn until the first one that is
		// not shorter. With options of 1000 and 2000 ms in that order and a period of 1500 ms,
		// 1000 ms ends up selected; if no option is shorter, index 0 is selected.
		if (!burstSamplingSpeedFound) {
			for (L2MeasurementPeriodOptions period : L2MeasurementPeriodOptions.values()) {
				if (period.getPeriod() < loggingSamplingPeriod) {
					sampleSpeedCombo.select(sampleSpeedCombo.indexOf(period.getName()));
					continue;
				}
				if (sampleSpeedCombo.getSelectionIndex() == -1) {
					sampleSpeedCombo.select(0);
				}
				break;
			}
			// The fallback choice is written back to the instrument so the model agrees with what
			// the combo shows.
			String selectedOptionName = sampleSpeedCombo.getItem(sampleSpeedCombo.getSelectionIndex());
			for (L2MeasurementPeriodOptions period : L2MeasurementPeriodOptions.values()) {
				if (selectedOptionName.equals(period.getName())) {
					instrument.setLoggingSamplingPeriod(new Duration(period.getPeriod().longValue()));
					break;
				}
			}
		}
		Boolean burstLengthFound = false;
		sampleSpeedCombo.addSelectionListener(periodChangeListener);
		measurementPeriodLabel = new Label(settingsContainerComp, SWT.NONE);
		measurementPeriodLabel.setText(MEASUREMENT_SPEED_LABEL);
		Combo burstLengthCombo = new Combo(settingsContainerComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		burstLengthCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		// Same exact-match pass as for the speed combo, over every burst length option with no
		// filtering.
		for (L2BurstLengthOptions burstLength : L2BurstLengthOptions.values()) {
			burstLengthCombo.add(burstLength.getName());
			if (burstLength.getLength().equals(burstingCount)) {
				burstLengthCombo.select(burstLengthCombo.getItemCount() - 1);
				burstLengthFound = true;
			}
		}
		// Same nearest-lower fallback as the speed combo, then writes the chosen count back to the
		// instrument.
		if (!burstLengthFound) {
			for (L2BurstLengthOptions burstLength : L2BurstLengthOptions.values()) {
				if (burstLength.getLength() < burstingCount) {
					burstLengthCombo.select(burstLengthCombo.indexOf(burstLength.getName()));
					continue;
				}
				if (burstLengthCombo.getSelectionIndex() == -1) {
					burstLengthCombo.select(0);
				}
				break;
			}
			String selectedOptionName = burstLengthCombo.getItem(burstLengthCombo.getSelectionIndex());
			for (L2BurstLengthOptions burstLength : L2BurstLengthOptions.values()) {
				if (selectedOptionName.equals(burstLength.getName())) {
					instrument.setBurstingCount(burstLength.getLength());
					break;
				}
			}
		}
		burstLengthCombo.addSelectionListener(burstLengthListener);
		burstLengthLabel = new Label(settingsContainerComp, SWT.NONE);
		burstLengthLabel.setText(BURST_LENGTH_LABEL);

		Boolean burstingIntervalFound = false;
		Combo burstingDaysCombo = new Combo(settingsContainerComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		burstingDaysCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		// Same match-then-fallback sequence as above, applied to the interval between bursts.
		for (L2TidalMeasurementPeriodOptions interval : L2TidalMeasurementPeriodOptions.values()) {
			burstingDaysCombo.add(interval.getName());
			if (interval.getPeriod().equals(burstingInterval)) {
				burstingDaysCombo.select(burstingDaysCombo.getItemCount() - 1);
				burstingIntervalFound = true;
			}
		}

		if (!burstingIntervalFound) {
			for (L2TidalMeasurementPeriodOptions interval : L2TidalMeasurementPeriodOptions.values()) {
				if (interval.getPeriod() < burstingInterval) {
					burstingDaysCombo.select(burstingDaysCombo.indexOf(interval.getName()));
					continue;
				}
				if (burstingDaysCombo.getSelectionIndex() == -1) {
					burstingDaysCombo.select(0);
				}
				break;
			}
			String selectedOptionName = burstingDaysCombo.getItem(burstingDaysCombo.getSelectionIndex());
			for (L2TidalMeasurementPeriodOptions interval : L2TidalMeasurementPeriodOptions.values()) {
				if (selectedOptionName.equals(interval.getName())) {
					instrument.setBurstingInterval(interval.getPeriod());
					break;
				}
			}
		}
		burstingDaysCombo.addSelectionListener(burstMeasurementPeriodListener);
		burstMeasurementPeriodLabel = new Label(settingsContainerComp, SWT.NONE);
		burstMeasurementPeriodLabel.setText(BURST_MEASUREMENT_PERIOD_LABEL);
		// Publishing the combos in the shared fields lets the listeners and updateState reach
		// them.
		measurementSpeedControl = sampleSpeedCombo;
		burstLengthControl = burstLengthCombo;
		burstMeasurementPeriodControl = burstingDaysCombo;
		Label preferenceLabel = new Label(composite, SWT.NONE);
		// Spans both columns of the outer two-column grid, so it sits below the settings.
		preferenceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		preferenceLabel.setText(PREFERENCE_LABEL);
		// Estimates are refreshed because the fallbacks above may have changed instrument values.
		setupPage.updateResourceEstimates();
	}

	private void createAdvancedWaveControls() {
		Composite composite = new Composite(mainComposite, style);
		GridLayout gLayout = new GridLayout();
		gLayout.numColumns = 2;
		gLayout.makeColumnsEqualWidth = false;
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 0;
		composite.setLayout(gLayout);
		GridData gData = new GridData(SWT.FILL, SWT.TOP, false, false);
		composite.setLayoutData(gData);
		composite.setBackground(null);
		burstControlContainer = composite;

		Composite settingsContainerComp = new Composite(composite, style);
		GridLayout gLayout2 = new GridLayout();
		// One column, so the speed, length and interval groups stack vertically.
		gLayout2.numColumns = 1;
		gLayout2.makeColumnsEqualWidth = false;
		gLayout2.marginHeight = 0;
		gLayout2.marginWidth = 0;
		settingsContainerComp.setLayout(gLayout2);
		GridData gData2 = new GridData(SWT.FILL, SWT.TOP, false, false);
		settingsContainerComp.setLayoutData(gData2);
		settingsContainerComp.setBackground(null);

		samplingSpeedGroup = new Group(settingsContainerComp, style);
		samplingSpeedGroup.setText(MEASUREMENT_SPEED_LABEL);
		GridLayout samplingSpeedGroupLayout = new GridLayout();
		samplingSpeedGroupLayout.numColumns = 2;
		samplingSpeedGroupLayout.makeColumnsEqualWidth = false;
		samplingSpeedGroupLayout.marginLeft = 0;
		samplingSpeedGroupLayout.marginHeight = 2;
		samplingSpeedGroup.setLayout(samplingSpeedGroupLayout);
		GridData samplingSpeedGroupData = new GridData(SWT.FILL,
				SWT.TOP, false, false);
		samplingSpeedGroup.setLayoutData(samplingSpeedGroupData);
		samplingSpeedGroup.setBackground(null);

		typeSelectionComposite = new Composite(samplingSpeedGroup, style);
		GridLayout radioGroupsLayout = new GridLayout();
		radioGroupsLayout.numColumns = 2;
		radioGroupsLayout.makeColumnsEqualWidth = false;
		radioGroupsLayout.marginHeight = 0;
		radioGroupsLayout.marginWidth = 0;
		typeSelectionComposite.setLayout(radioGroupsLayout);
		GridData radioGroupsData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		typeSelectionComposite.setLayoutData(radioGroupsData);
		typeSelectionComposite.setBackground(null);
		/* period / rate selection widgets */
		samplingPeriodSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
		// Period mode is the default; the branch below sets the final radio states.
		samplingPeriodSelectionButton.setSelection(true);
		samplingPeriodSelectionButton.setText(PERIOD_RADIO_LABEL);
		samplingPeriodSelectionButton.addSelectionListener(samplingPeriodSelectionListener);
		samplingRateSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
		samplingRateSelectionButton.setText(RATE_RADIO_LABEL);
		samplingRateSelectionButton.addSelectionListener(samplingRateSelectionListener);
		// Rate mode is only reachable on instruments with fast bursting.
		samplingRateSelectionButton.setEnabled(instrument.hasFastBursting());

		samplingPeriodComposite = new Composite(samplingSpeedGroup, style);
		samplingPeriodComposite.setLayoutData(new GridData(SWT.LEFT,
				SWT.CENTER, false, false));
		GridLayout periodCompLayout = new GridLayout(1, false);
		periodCompLayout.marginWidth = 0;
		periodCompLayout.horizontalSpacing = 1;
		periodCompLayout.marginHeight = 0;
		samplingPeriodComposite.setLayout(periodCompLayout);
		// Rate combo only when the period is below one second and fast bursting is available;
		// otherwise the period control, which raises any sub-second period to one second.
		if (instrument.getLoggingSamplingPeriod().getMillis() < 1000 && instrument.hasFastBursting()) {
			createRateControl();
			samplingPeriodSelectionButton.setSelection(false);
			samplingRateSelectionButton.setSelection(true);
		} else {
			createPeriodControl();
			samplingPeriodSelectionButton.setSelection(true);
			samplingRateSelectionButton.setSelection(false);
		}

		Group burstLengthGroup = new Group(settingsContainerComp, style);
		burstLengthGroup.setText(BURST_LENGTH_LABEL);
		GridLayout burstLengthGroupLayout = new GridLayout();
		burstLengthGroupLayout.numColumns = 1;
		burstLengthGroupLayout.makeColumnsEqualWidth = false;
		burstLengthGroupLayout.marginHeight = 2;
		burstLengthGroup.setLayout(burstLengthGroupLayout);
		GridData burstLengthGroupData = new GridData(SWT.FILL,
				SWT.TOP, false, false);
		burstLengthGroup.setLayoutData(burstLengthGroupData);
		burstLengthGroup.setBackground(null);

		Integer burstingCount = instrument.getBurstingCount();
		Spinner burstLengthSpinner = new Spinner(burstLengthGroup, SWT.BORDER);
		burstLengthSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		// Burst length range 2 to 65535; SWT Spinner adjusts an out-of-range selection into this
		// range.
		burstLengthSpinner.setMaximum(65535);
		burstLengthSpinner.setMinimum(2);
		burstLengthSpinner.setSelection(burstingCount);
		burstLengthSpinner.addSelectionListener(burstLengthListener);
		burstLengthControl = burstLengthSpinner;

		burstMeasurementPeriodGroup = new Group(settingsContainerComp, style);
		burstMeasurementPeriodGroup.setText(BURST_MEASUREMENT_PERIOD_LABEL);
		GridLayout burstingIntervalGroupLayout = new GridLayout();
		burstingIntervalGroupLayout.numColumns = 2;
		burstingIntervalGroupLayout.makeColumnsEqualWidth = false;
		burstingIntervalGroupLayout.marginHeight = 2;
		burstMeasurementPeriodGroup.setLayout(burstingIntervalGroupLayout);
		GridData burstingIntervalGroupData = new GridData(SWT.FILL, SWT.CENTER,
				false, false);
		burstMeasurementPeriodGroup.setLayoutData(burstingIntervalGroupData);
		burstMeasurementPeriodGroup.setBackground(null);

		burstMeasurementPeriodComp = new Composite(burstMeasurementPeriodGroup, style);
		GridLayout burstingIntervalCompLayout = new GridLayout();
		burstingIntervalCompLayout.numColumns = 1;
		burstingIntervalCompLayout.makeColumnsEqualWidth = false;
		burstingIntervalCompLayout.marginWidth = 0;
		burstingIntervalCompLayout.marginHeight = 0;
		burstMeasurementPeriodComp.setLayout(burstingIntervalCompLayout);
		GridData burstingIntervalCompData = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		burstMeasurementPeriodComp.setLayoutData(burstingIntervalCompData);
		burstMeasurementPeriodComp.setBackground(null);
		// Builds the CDateTime for the interval inside burstMeasurementPeriodComp, which must
		// exist first.
		createWaveMeasurementPeriodControl();

		Composite batteryComp = new Composite(burstMeasurementPeriodGroup, style);
		batteryComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false));
		GridLayout batteryCompLayout = new GridLayout(2, true);
		batteryCompLayout.marginWidth = 0;
		batteryCompLayout.marginHeight = 0;
		batteryComp.setLayout(batteryCompLayout);
		// Battery button sets the interval from the instrument's battery-based minimum; the chip
		// button sets it from memory capacity and the logging window.
		batterySamplingButton = new Button(batteryComp, SWT.NONE);
		batterySamplingButton.setImage(Activator.getDefault().getImageRegistry().get("icons/duracell.png"));
		batterySamplingButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " "
				+ Messages.L2ScheduleTab_BATTERY_CAPACITY);
		batterySamplingButton.addSelectionListener(new BatterySamplingButtonListener());
		samplingMinButton = new Button(batteryComp, SWT.NONE);
		samplingMinButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		samplingMinButton.setImage(Activator.getDefault().getImageRegistry().get("icons/hardware_chip_16.png"));
		samplingMinButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " "
				+ Messages.L2ScheduleTab_MEMORY_CAPACITY);
		samplingMinButton.addSelectionListener(new MinimiseSamplingPeriodListener());
		// Refreshed after all advanced widgets exist, since the helpers above may have adjusted
		// instrument values.
		setupPage.updateResourceEstimates();
	}

	/**
	 * Interval editor for advanced mode; intervals below one second are raised to 1000 ms in both
	 * the widget and the instrument.
	 */
	private void createWaveMeasurementPeriodControl() {
		CDateTime samplingPeriodControl = new CDateTime(burstMeasurementPeriodComp, 67108865);
		samplingPeriodControl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false));
		samplingPeriodControl.setPattern(simpletimeformat);
		Integer burstingIntervalMillis = instrument.getBurstingInterval();
		if (burstingIntervalMillis < 1000) {
			samplingPeriodControl.setSelection(new Duration(1000L));
			instrument.setBurstingInterval(1000);
		} else {
			samplingPeriodControl.setSelection(new Duration(burstingIntervalMillis.longValue()));
		}
		samplingPeriodControl.addSelectionListener(burstMeasurementPeriodListener);
		burstMeasurementPeriodControl = samplingPeriodControl;
		setupPage.updateResourceEstimates();
	}

	/**
	 * Period editor for advanced mode; like the interval editor, it raises a sub-second period to
	 * 1000 ms in both widget and instrument, so switching from rate to period mode never leaves a
	 * sub-second value.
	 */
	private void createPeriodControl() {
		CDateTime samplingPeriodControl = new CDateTime(samplingPeriodComposite, 67108865);
		samplingPeriodControl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false));
		samplingPeriodControl.setPattern(simpletimeformat);
		Integer loggingSamplingPeriodMillis = (int) instrument.getLoggingSamplingPeriod().getMillis();
		if (loggingSamplingPeriodMillis < 1000) {
			samplingPeriodControl.setSelection(new Duration(1000L));
			instrument.setLoggingSamplingPeriod(new Duration(1000L));
		} else {
			samplingPeriodControl.setSelection(new Duration(loggingSamplingPeriodMillis.longValue()));
		}
		samplingPeriodControl.addSelectionListener(periodChangeListener);
		measurementSpeedControl = samplingPeriodControl;
		setupPage.updateResourceEstimates();
	}

	/**
	 * Items are added in SubSecondPeriod enum order, so a combo index equals the option's ordinal;
	 * SubSecondComboListener relies on this.
	 */
	private void createRateControl() {
		Combo rateCombo = new Combo(samplingPeriodComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		rateCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false));
		for (SubSecondPeriod option : SubSecondPeriod.values()) {
			rateCombo.add(option.getName());
		}
		Integer loggingSamplingPeriodMillis = (int) instrument.getLoggingSamplingPeriod().getMillis();
		// A sub-second period selects the option with that exact period; a period of a second or
		// more is replaced by the first option, written back to the instrument.
		if (loggingSamplingPeriodMillis < 1000) {
			for (SubSecondPeriod option : SubSecondPeriod.values()) {
				if (option.getPeriod().equals(loggingSamplingPeriodMillis)) {
					rateCombo.select(option.ordinal());
					break;
				}
			}
		} else {
			rateCombo.select(0);
			instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[rateCombo.getSelectionIndex()]
					.getPeriod().longValue()));
		}
		rateCombo.addSelectionListener(subSecondComboListener);
		measurementSpeedControl = rateCombo;
		setupPage.updateResourceEstimates();
	}

	/**
	 * Relayouts this panel, its parent and then the sampling tab so size changes from rebuilt or
	 * swapped widgets propagate outward.
	 */
	private void updateLayouts() {
		if (simpleUI) {
			updateSimpleLayouts();
		} else {
			updateAdvancedLayouts();
		}
		mainComposite.update();
		mainComposite.layout();
		parent.update();
		parent.layout();
		samplingTab.updateLayout();
	}

	private void updateSimpleLayouts() {
	}

	/**
	 * The period composite's child changes when the period and rate radios swap widgets, so it and
	 * its group are laid out first.
	 */
	private void updateAdvancedLayouts() {
		samplingPeriodComposite.update();
		samplingPeriodComposite.layout();
		samplingSpeedGroup.update();
		samplingSpeedGroup.layout();
	}

	/**
	 * Sets the flag before disposing so the polling loop exits and any runnable already queued
	 * returns early.
	 */
	public void dispose() {
		isDisposed = true;
		disposeControls(mainComposite);
	}

	/**
	 * Disposes depth-first, children before their parent composite.
	 */
	private void disposeControls(Control control) {
		if (control instanceof Composite) {
			for (Control nestedControl : ((Composite) control).getChildren()) {
				disposeControls(nestedControl);
			}
			control.dispose();
		} else {
			control.dispose();
		}
	}

	/**
	 * While logging is enabled every sampling control is disabled; otherwise all are enabled
	 * except the rate radio, which follows hasFastBursting. The advanced-only buttons are touched
	 * only outside simple mode because they are not created there.
	 */
	public void updateState() {
		try {
			if (instrument.isLoggingEnabled()) {
				measurementSpeedControl.setEnabled(false);
				burstLengthControl.setEnabled(false);
				burstMeasurementPeriodControl.setEnabled(false);
				if (!simpleUI) {
					samplingPeriodSelectionButton.setEnabled(false);
					samplingRateSelectionButton.setEnabled(false);
					batterySamplingButton.setEnabled(false);
					samplingMinButton.setEnabled(false);
				}
			} else {
				measurementSpeedControl.setEnabled(true);
				burstLengthControl.setEnabled(true);
				burstMeasurementPeriodControl.setEnabled(true);
				if (!simpleUI) {
					samplingPeriodSelectionButton.setEnabled(true);
					samplingRateSelectionButton.setEnabled(instrument.hasFastBursting());
					batterySamplingButton.setEnabled(true);
					samplingMinButton.setEnabled(true);
				}
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Discards all displayed edits and rebuilds the widgets from the instrument's current values,
	 * re-reading the mode preference.
	 */
	public void revert() {
		disposeControls(burstControlContainer);
		populate();
		updateLayouts();
	}

	protected class BatterySamplingButtonListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			try {
				// A result below one second is raised to 1000 ms, the same floor the interval
				// editor enforces.
				Integer intervalMillis = instrument.minimizeSamplingPeriodForBatteryUsage();
				if (intervalMillis < 1000) {
					intervalMillis = 1000;
				}
				// Model and CDateTime are set directly; setting the selection from code does not
				// run the interval listener again.
				instrument.setBurstingInterval(intervalMillis);
				((CDateTime) burstMeasurementPeriodControl).setSelection(new Duration(intervalMillis.longValue()));
			} catch (RBRInstrumentException e1) {
				debugLogger.warn(e1.getSeverity() + ":" + e1.getMessage());
			}
			// Runs even when the instrument call failed, so estimates stay current.
			setupPage.updateResourceEstimates();
		}
	}

	/**
	 * Polls once a second until the setup page stops its threads, the display is disposed or this
	 * panel is disposed; all widget work is posted with asyncExec because this thread may not
	 * touch SWT widgets.
	 */
	private class MainUpdateThread extends Thread {
		/**
		 * Null until the first poll, which only records the state without posting an update.
		 */
		private L2State previousState = null;

		@Override
		public void run() {
			while (setupPage.runthreads && !display.isDisposed() && !isDisposed) {
				if (setupPage.refreshvalues && instrument != null) {
					try {
						// A changed mode preference posts a full rebuild; this check repeats each
						// second until the UI thread's populate has updated simpleUI.
						if (simpleUI != ((Boolean) !store
												.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED"))) {
							display.asyncExec(new Runnable() {
								@Override
								public void run() {
									// The runnable runs later on the UI thread, after a possible
									// dispose, so it rechecks.
									if (isDisposed || mainComposite.isDisposed()) {
										return;
									}
									disposeControls(burstControlContainer);
									populate();
									updateLayouts();
									updateState();
								}
							});
						} else {
							if (previousState == null) {
								previousState = instrument.getInstrumentState();
							} else if (!previousState.equals(instrument.getInstrumentState())) {
								previousState = instrument.getInstrumentState();
								display.asyncExec(new Runnable() {
									@Override
									public void run() {
										if (isDisposed || mainComposite.isDisposed()) {
											return;
										}
										if (simpleUI != ((Boolean) !store
																.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED"))) {
											disposeControls(burstControlContainer);
											populate();
											updateLayouts();
										}
										updateState();
									}
								});
							}
						}
					} catch (RBRInstrumentException e) {
						debugLogger.error(e.getMessage());
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Picks the shortest interval that lets memory last from logging start to end. Samples per
	 * memory are capacity / (channels * 4), bursts are that / (burstingCount + 1), and the
	 * interval is the window / bursts. Example: 8,000,000 bytes, 2 channels, count 9 gives
	 * 1,000,000 samples and 100,000 bursts; a one-day window of 86,400,000 ms gives 864 ms. With a
	 * 1000 ms period the burst lasts 9 * 1000 = 9000 ms, so 864 is raised to 10,000 ms.
	 */
	protected class MinimiseSamplingPeriodListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			Long sampleStartMillis = instrument.getLoggingStartTime().toDateTime().getMillis();
			Long sampleEndMillis = instrument.getLoggingEndTime().toDateTime().getMillis();
			Long memoryCapacity = instrument.getMemoryCapacity().longValue();
			Long activeChannels = Integer.valueOf(instrument.getInstrumentChannels().length).longValue();
			Long samplesAvailable = (memoryCapacity / (activeChannels * 4)) / (instrument.getBurstingCount() + 1);
			Long snappedInterval = (sampleEndMillis - sampleStartMillis) / samplesAvailable;
			Integer samplingPeriodMillis = (int) instrument.getLoggingSamplingPeriod().getMillis();
			// The interval must exceed one burst's duration; for sub-second periods that duration
			// comes from the matching option's samples per second, otherwise from count times
			// period, and too short an interval becomes duration plus one second.
			if (samplingPeriodMillis < 1000) {
				for (SubSecondPeriod option : SubSecondPeriod.values()) {
					if (option.getPeriod().equals(samplingPeriodMillis)) {
						if (snappedInterval <= (instrument.getBurstingCount() / option.getSamplesPerSecond() * 1000)) {
							snappedInterval = (instrument.getBurstingCount() / option.getSamplesPerSecond() * 1000) + 1000L;
						}
					}
				}
			} else {
				if (snappedInterval <= instrument.getBurstingCount() * samplingPeriodMillis) {
					snappedInterval = instrument.getBurstingCount() * samplingPeriodMillis + 1000L;
				}
			}
			// Clamped to between one second and one day (86,400,000 ms).
			Integer minBurstInterval = 1000;
			if (snappedInterval < minBurstInterval) {
				snappedInterval = minBurstInterval.longValue();
			} else if (snappedInterval > (1000 * 60 * 60 * 24)) {
				snappedInterval = (1000 * 60 * 60 * 24L);
			}
			Period burstInterval = null;
			// After the clamp this branch only sees exactly 1000 ms: it starts at one second and
			// any SubSecondPeriod option whose period is at least the interval replaces it, the
			// last such option winning.
			if (snappedInterval <= 1000L) {
				burstInterval = new Period(0, 0, 1, 0);
				for (SubSecondPeriod option : SubSecondPeriod.values()) {
					if (snappedInterval <= option.getPeriod()) {
						burstInterval = new Period(0, 0, 0, option.getPeriod());
					}
				}
			} else {
				// Rounds up to whole seconds: 10,500 ms gives 10, and since 10,000 < 10,500 it
				// becomes 11 seconds.
				int seconds = (snappedInterval.intValue() / 1000);
				if ((seconds * 1000) < snappedInterval) {
					seconds += 1;
				}
				burstInterval = new Period(0, 0, seconds, 0);
			}
			Duration snappedBurstInterval = burstInterval.toStandardDuration();
			// Model and CDateTime are set directly; setting the selection from code does not run
			// the interval listener again.
			instrument.setBurstingInterval((int) snappedBurstInterval.getMillis());
			((CDateTime) burstMeasurementPeriodControl).setSelection(snappedBurstInterval);
			setupPage.updateResourceEstimates();
		}
	}

	/**
	 * Writes the speed back from the simple-mode combo or the advanced CDateTime; the advanced
	 * rate combo uses SubSecondComboListener instead.
	 */
	private class PeriodChangeListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			// Notifications are suppressed around the update and estimate refresh, and re-enabled
			// afterwards.
			instrument.suppressNotifications(true);
			if (!(measurementSpeedControl instanceof CDateTime)) {
				String selectedOptionName = ((Combo) measurementSpeedControl)
						.getItem(((Combo) measurementSpeedControl).getSelectionIndex());
				for (L2MeasurementPeriodOptions period : L2MeasurementPeriodOptions.values()) {
					if (selectedOptionName.equals(period.getName())) {
						instrument.setLoggingSamplingPeriod(new Duration(period.getPeriod().longValue()));
						break;
					}
				}
			} else {
				Duration duration = ((CDateTime) measurementSpeedControl).getSelection();
				// Truncates to whole seconds: 1,750 ms becomes 1,000 ms.
				duration = new Duration(duration.getMillis() / 1000 * 1000);
				instrument.setLoggingSamplingPeriod(duration);
			}
			setupPage.updateResourceEstimates();
			instrument.suppressNotifications(false);
		}
	}

	private class SamplingPeriodSelectionListener extends SelectionAdapter {
		/**
		 * Radio buttons fire on both selection and deselection, so this acts only when the period
		 * radio is now selected and the rate combo is still shown.
		 */
		public void widgetSelected(SelectionEvent event) {
			if (samplingPeriodSelectionButton.getSelection() && measurementSpeedControl != null
					&& measurementSpeedControl instanceof Combo) {
				Duration samplingPeriod = instrument.getLoggingSamplingPeriod();
				Duration previousSamplingPeriod = instrument.getPreviousSamplingPeriod();
				/*
				 * swap the current and previous sampling periods
				 */
				instrument.setLoggingSamplingPeriod(previousSamplingPeriod);
				instrument.setPreviousSamplingPeriod(samplingPeriod);
				// Replaced inside samplingPeriodComposite; createPeriodControl raises a sub-second
				// restored period to one second.
				disposeControls(measurementSpeedControl);
				createPeriodControl();
				updateLayouts();
			}
		}
	}

	private class SamplingRateSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			// Mirror of the period radio listener: acts only when the rate radio is now selected
			// and the period CDateTime is still shown.
			if (samplingRateSelectionButton.getSelection() && measurementSpeedControl != null
					&& measurementSpeedControl instanceof CDateTime) {
				Duration samplingPeriod = instrument.getLoggingSamplingPeriod();
				Duration previousSamplingPeriod = instrument.getPreviousSamplingPeriod();
				/*
				 * swap the current and previous sampling periods
				 */
				instrument.setLoggingSamplingPeriod(previousSamplingPeriod);
				instrument.setPreviousSamplingPeriod(samplingPeriod);
				disposeControls(measurementSpeedControl);
				// createRateControl keeps a sub-second restored period or falls back to the first
				// rate option.
				createRateControl();
				updateLayouts();
			}
		}
	}

	private class SubSecondComboListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			// The combo index is used as a SubSecondPeriod ordinal, which matches because
			// createRateControl adds options in enum order.
			instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[((Combo) measurementSpeedControl)
					.getSelectionIndex()].getPeriod().longValue()));
			setupPage.updateResourceEstimates();
		}
	}

	private class WaveBurstLengthListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			// Combo in simple mode maps the option name to its length; Spinner in advanced mode
			// gives the count directly.
			if (!(burstLengthControl instanceof Spinner)) {
				String selectedOptionName = ((Combo) burstLengthControl).getItem(((Combo) burstLengthControl)
						.getSelectionIndex());
				for (L2BurstLengthOptions burstLength : L2BurstLengthOptions.values()) {
					if (selectedOptionName.equals(burstLength.getName())) {
						instrument.setBurstingCount(burstLength.getLength());
						break;
					}
				}
			} else {
				instrument.setBurstingCount(((Spinner) burstLengthControl).getSelection());
			}
			setupPage.updateResourceEstimates();
		}
	}

	/**
	 * Writes the interval back from the simple-mode combo or the advanced CDateTime, with
	 * notifications suppressed during the update.
	 */
	private class WaveMeasurementPeriodListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			instrument.suppressNotifications(true);
			if (!(burstMeasurementPeriodControl instanceof CDateTime)) {
				String selectedOptionName = ((Combo) burstMeasurementPeriodControl)
						.getItem(((Combo) burstMeasurementPeriodControl).getSelectionIndex());
				for (L2TidalMeasurementPeriodOptions interval : L2TidalMeasurementPeriodOptions.values()) {
					if (selectedOptionName.equals(interval.getName())) {
						instrument.setBurstingInterval(interval.getPeriod());
						break;
					}
				}
			} else {
				Duration duration = ((CDateTime) burstMeasurementPeriodControl).getSelection();
				// Truncates to whole seconds like the period listener, so 2,400 ms is stored as
				// 2,000 ms.
				duration = new Duration(duration.getMillis() / 1000 * 1000);
				instrument.setBurstingInterval((int) duration.getMillis());
			}
			setupPage.updateResourceEstimates();
			instrument.suppressNotifications(false);
		}
	}

}

/*
 * Builds an SWT panel for averaged (bursting) sampling on an instrument model and keeps it in step
 * with that model. The panel covers three settings: the measurement period, the averaging duration
 * (bursting count times period) and the interval between averaging bursts. The
 * ADVANCED_SAMPLING_CONTROLS_ENABLED preference picks one of two layouts: three read-only combos
 * of fixed options, or CDateTime fields with a sub-second rate combo and two buttons that compute
 * the interval. The constructor builds the controls, then starts a thread that polls once a second
 * and uses asyncExec to schedule a rebuild or an enablement refresh on the UI thread. Listeners
 * write each selection back to the model, derive the bursting count from duration and period, and
 * call updateResourceEstimates.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2MeasurementPeriodOptions;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.L2TidalAveragingDurationOptions;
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
import org.joda.time.Duration;
import org.joda.time.Period;

public class AverageSamplingComposite implements ISamplingControl {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	private String simpletimeformat = "hh:mm:ss";

	/**
	 * Display.getCurrent() returns null off the UI thread, so the constructor must run on the UI
	 * thread; the background thread later uses this display for asyncExec and for its shutdown
	 * check.
	 */
	private Display display = Display.getCurrent();

	/**
	 * Only the ADVANCED_SAMPLING_CONTROLS_ENABLED flag is read from this store; its negation
	 * decides the layout and is polled by the background thread to spot changes.
	 */
	IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	private static final String SET_MAXIMUM_SAMPLING_SPEED = Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;
	private static final String MEASUREMENT_SPEED_GROUP_LABEL = Messages.TideSamplingComposite_MEASUREMENT_SPEED_GROUP_LABEL;
	private static final String AVERAGING_DURATION_LABEL = Messages.IntermittentSamplingComposite_AVERAGING_DURATION_LABEL;
	private static final String AVERAGING_MEASUREMENT_SPEED_LABEL = Messages.IntermittentSamplingComposite_AVERAGING_MEASUREMENT_SPEED_LABEL;
	
	private static final String PERIOD_RADIO_LABEL = Messages.TideSamplingComposite_PERIOD_RADIO_LABEL;
	private static final String RATE_RADIO_LABEL = Messages.TideSamplingComposite_RATE_RADIO_LABEL;
	
	private static final String PREFERENCE_LABEL = Messages.TideSamplingComposite_PREFERENCE_LABEL;

	/**
	 * Every builder and listener reads from and writes to this model, so the model, not the
	 * widgets, holds the state that survives a rebuild.
	 */
	private ClientL2Model instrument;
	private L2SetupPage setupPage;

	private L2SamplingTab samplingTab;

	private Integer style;
	private Composite parent;
	private Composite mainComposite;
	
	private Group samplingSpeedGroup;
	
	/**
	 * The composite made by whichever layout builder ran last; revert and the background thread
	 * dispose it and call populate to replace it.
	 */
	private Control averagingControlContainer;
	/**
	 * A Combo in the simple layout and a CDateTime in the advanced one; listeners test its type to
	 * decide how to read the duration.
	 */
	private Control averagingDurationControl;
	/**
	 * A Combo in the simple layout and a CDateTime in the advanced one; the two capacity buttons
	 * cast it to CDateTime, which holds because those buttons exist only in the advanced layout.
	 */
	private Control averagingMeasurementPeriodControl;
	private Label tidalAveragingDurationLabel;
	private Label tidalAveragingIntervalLabel;
	private Label measurementPeriodLabel;


	private CDateTime tidalAveragingDuration;
	private Composite samplingPeriodComposite;
	/**
	 * A Combo in the simple layout and in advanced rate mode, a CDateTime in advanced period mode;
	 * the radio listeners use its type to tell which mode is showing.
	 */
	private Control measurementSpeedControl;
	
	
	private Button batterySamplingButton;
	private Button samplingMinButton;
	
	private Button samplingPeriodSelectionButton;
	private Button samplingRateSelectionButton;

	private Composite typeSelectionComposite;


	private Composite averagingMeasurementPeriodComp;
	private Group tidalMeasurementPeriodGroup;

	private MainUpdateThread mainUpdateThread;

	/**
	 * Cached negation of the advanced preference, reset by populate; the background thread
	 * compares it with the store to detect that the user switched layouts.
	 */
	private boolean simpleUI = true;
	/**
	 * Volatile because the background thread and queued UI runnables read it; once set, both stop
	 * touching the widgets.
	 */
	private volatile boolean isDisposed = false;
	
	/**
	 * Each listener is created once and shared, so the same instance can be attached to each
	 * replacement widget after a rebuild or mode switch.
	 */
	private PeriodChangeListener periodChangeListener = new PeriodChangeListener();
	private TidalMeasurementPeriodListener tidalMeasurementPeriodListener = new TidalMeasurementPeriodListener();
	private AveragingDurationListener averagingDurationListener = new AveragingDurationListener();
	
	
	private SamplingPeriodSelectionListener samplingPeriodSelectionListener = new SamplingPeriodSelectionListener();
	private SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
	private SubSecondComboListener subSecondComboListener = new SubSecondComboListener();

	/**
	 * Controls are built before the thread starts, so the widget fields are set before any
	 * runnable queued by the thread uses them. The thread keeps running only while
	 * setupPage.runthreads is true.
	 */
	public AverageSamplingComposite(Composite parent, int style, ClientL2Model instrument, L2SetupPage setupPage, L2SamplingTab samplingTab) {
		this.parent = parent;
		this.style = style;
		this.instrument = instrument;
		this.setupPage = setupPage;
		this.samplingTab = samplingTab;
		buildControls();
		// Repeats the read already made in populate, so the value matches the layout just built.
		simpleUI  = !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
	}
	
	public Composite getMainComposite() {
		return mainComposite;
	}

	/**
	 * The main composite is a two-column grid with no margins; populate fills it with one layout
	 * container.
	 */
	private void buildControls() {
		this.mainComposite = new Composite(this.parent, this.style);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mainComposite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
		mainComposite.setLayoutData(data);
		mainComposite.setBackground(null);
		
		

	
		populate();

	}

	/**
	 * Reads the preference, builds the matching layout into a fresh container, and then runs
	 * updateState so the new widgets get the right enablement. Before a rebuild, the caller must
	 * dispose the old container.
	 */
	private void populate() {
		simpleUI  = !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");
		if (simpleUI) {
			createSimpleAveragingControls();
		} else {
			createAdvancedAveragingControls();
		}
		
		updateState();
	}
	
	/**
	 * Builds a two-column grid in which each combo is followed by its label. Before filling the
	 * combos it derives the averaging duration and rounds sub-second bursting counts to whole
	 * seconds. For each combo it selects the option equal to the model value, or falls back to a
	 * nearby option and writes that option back. The model may therefore change just from opening
	 * this layout.
	 */
	private void createSimpleAveragingControls() {
		//This method is the handling of presentation in simple controls
		Composite sc = new Composite(mainComposite, style);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.makeColumnsEqualWidth = false;
		gl.marginHeight = 0;
		sc.setLayout(gl);
		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
		sc.setLayoutData(data);
		sc.setBackground(null);

		averagingControlContainer = sc;

		//controls need to display the period in average mode, not the instrument period
		
		//Fetch instrument logging period
		Integer ip = (int) instrument.getLoggingSamplingPeriod().getMillis();
		
		//Work out the real averaging duration by multiplying number of samples by period between samples
		Integer instrumentAveragingDuration = instrument.getBurstingCount() * ip;

		
		// The burst interval is captured here and later matched against the third combo's options.
		Integer bi = instrument.getBurstingInterval();
		
		//For a sub second period, round the bursting count up to whole seconds of samples
		//and recalculate the averaging duration from the samples per second
		if (ip <  1000) {

			// For an entry with period 250 and 4 samples per second: a count of 3 is raised to 4,
			// which gives 1000 ms, and the first break leaves the loop. A count of 10 is stepped
			// up to 12, which gives 12*1000/4 = 3000 ms and stores 3000/1000*4 = 12. If no entry
			// matches the period, the duration stays count times period.
			for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
				if (ssp.getPeriod().equals(ip)) {
					if (instrument.getBurstingCount() < ssp.getSamplesPerSecond()) {
						instrument.setBurstingCount(ssp.getSamplesPerSecond());
						instrumentAveragingDuration = 1000;

						break;
					}
					while (instrument.getBurstingCount() % ssp.getSamplesPerSecond() != 0) {
						instrument.setBurstingCount(instrument.getBurstingCount() + 1);
					}

					instrumentAveragingDuration = ((instrument.getBurstingCount() * 1000) / ssp.getSamplesPerSecond()) ; 
					instrument.setBurstingCount(instrumentAveragingDuration / 1000 * ssp.getSamplesPerSecond());

					break;
				}
			}
		}
		
		// Set when the model value matched an option, so the fallback below runs only for values
		// that are not listed.
		Boolean installed = false;
		
		//Paros does not support sub second sampling, so lock
		if (instrument.containsParos()) {
			// Changing ip before the period combo is filled makes the combo look for the 2000 ms
			// option, not the previous period.
			ip = 2000;

			instrument.setLoggingSamplingPeriod(new Duration(ip.longValue()));
		}

		// Options under 1000 ms appear only when the instrument has fast averaging; the others are
		// always listed.
		Combo combo1 = new Combo(sc, SWT.DROP_DOWN | SWT.READ_ONLY);			
		combo1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		for (L2MeasurementPeriodOptions mp : L2MeasurementPeriodOptions.values()) {
			if (instrument.hasFastAveraging() || mp.getPeriod() >= 1000) {
				combo1.add(mp.getName());
				if (mp.getPeriod().equals(ip)) {
					combo1.select(combo1.getItemCount()-1);
					installed = true;
				}
			}
		}

		// The scan selects each option below ip and stops at the first one that is not. With
		// options listed in ascending order, this leaves the largest option below ip; if even the
		// first is not below, index 0 is selected. For example, with 1000 and 2000 listed and ip
		// at 1500, the 1000 option is kept.
		if (!installed) {
			for(L2MeasurementPeriodOptions mp : L2MeasurementPeriodOptions.values()) {
				if (mp.getPeriod() < ip) {
					combo1.select(combo1.indexOf(mp.getName()));
				} else {
					if (combo1.getSelectionIndex() == -1) {
						combo1.select(0);
					}
					break;
				}		
			}

			// Writes the option chosen by the fallback back to the model, so the model and the
			// combo agree.
			String v = combo1.getItem(combo1.getSelectionIndex());
			for(L2MeasurementPeriodOptions mp : L2MeasurementPeriodOptions.values()) {
				if (v.equals(mp.getName())) {
					instrument.setLoggingSamplingPeriod(new Duration(mp.getPeriod().longValue()));
					break;
				}
			}
		}

		// Reset so the next combo starts its own match.
		installed = false;
		// Attached only after the initial selection and write-back, so the listener handles user
		// changes only.
		combo1.addSelectionListener(periodChangeListener);

		// In the two-column grid, the label lands to the right of the combo just added.
		measurementPeriodLabel = new Label(sc, SWT.NONE);
		measurementPeriodLabel.setText(MEASUREMENT_SPEED_GROUP_LABEL);


		// The averaging duration options are matched against the duration derived above, not
		// against a stored value.
		Combo combo2 = new Combo(sc, SWT.DROP_DOWN | SWT.READ_ONLY);			
		combo2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		for (L2TidalAveragingDurationOptions at : L2TidalAveragingDurationOptions.values()) {
			combo2.add(at.getName());
			if (at.getPeriod().equals(instrumentAveragingDuration)) {
				combo2.select(combo2.getItemCount()-1);
				installed = true;
			}
		}

		// Same nearest-lower fallback as for the period: the duration option is chosen, and then
		// the bursting count and duration are written for it.
		if (!installed) {
			for(L2TidalAveragingDurationOptions ad : L2TidalAveragingDurationOptions.values()) {
				if (ad.getPeriod() < instrumentAveragingDuration) {
					combo2.select(combo2.indexOf(ad.getName()));
				} else {
					if (combo2.getSelectionIndex() == -1) {
						combo2.select(0);
					}
					break;
				}		
			}

			String v = combo2.getItem(combo2.getSelectionIndex());
			for(L2TidalAveragingDurationOptions ad : L2TidalAveragingDurationOptions.values()) {
				if (v.equals(ad.getName())) {
					// Read again because the Paros lock or the period fallback above may have
					// changed the period since ip was taken.
					Integer intip = (int) instrument.getLoggingSamplingPeriod().getMillis();
					//sub second averaging
					if (intip < 1000) {
						for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
							if (ssp.getPeriod().equals(intip)) {
								instrument.setBurstingCount((ad.getPeriod() / 1000) * ssp.getSamplesPerSecond());
								instrument.setAveragingDuration(ad.getPeriod());
								break;
							}
						}
					}
					// This line runs after the sub-second branch as well and sets count = duration
					// / period with integer division. For example, 60000 ms at a 2000 ms period
					// gives 30, and 5000 ms at 2000 ms gives 2.
					instrument.setBurstingCount(ad.getPeriod() / (int) instrument.getLoggingSamplingPeriod().getMillis());
					instrument.setAveragingDuration(ad.getPeriod());
					break;
				}
			}
		}

		installed = false;
		// Attached after the fallback write-back, as with the period combo.
		combo2.addSelectionListener(averagingDurationListener);


		tidalAveragingDurationLabel = new Label(sc, SWT.NONE);
		tidalAveragingDurationLabel.setText(AVERAGING_DURATION_LABEL);


		// The burst interval options are matched against the interval captured before any model
		// changes in this method.
		Combo combo3 = new Combo(sc, SWT.DROP_DOWN | SWT.READ_ONLY);			
		combo3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		for (L2TidalMeasurementPeriodOptions tmp : L2TidalMeasurementPeriodOptions.values()) {
			combo3.add(tmp.getName());
			if (tmp.getPeriod().equals(bi)) {
				combo3.select(combo3.getItemCount()-1);
				installed = true;
			}
		}

		// Same fallback scan; the chosen option replaces the model's burst interval.
		if (!installed) {
			for(L2TidalMeasurementPeriodOptions tmp : L2TidalMeasurementPeriodOptions.values()) {
				if (tmp.getPeriod() < bi) {
					combo3.select(combo3.indexOf(tmp.getName()));
				} else {
					if (combo3.getSelectionIndex() == -1) {
						combo3.select(0);
					}
					break;
				}		
			}

			String v = combo3.getItem(combo3.getSelectionIndex());
			for(L2TidalMeasurementPeriodOptions tmp : L2TidalMeasurementPeriodOptions.values()) {
				if (v.equals(tmp.getName())) {
					instrument.setBurstingInterval(tmp.getPeriod());
					break;
				}
			}
		}

		// Attached only after the initial selection and any write-back.
		combo3.addSelectionListener(tidalMeasurementPeriodListener);

		tidalAveragingIntervalLabel = new Label(sc, SWT.NONE);
		tidalAveragingIntervalLabel.setText(AVERAGING_MEASUREMENT_SPEED_LABEL);

		// Publishing the combos through the shared fields lets updateState and the listeners work
		// the same way in either layout.
		measurementSpeedControl = combo1;
		averagingDurationControl = combo2;
		averagingMeasurementPeriodControl = combo3;
		
		// Spans both columns so the notice sits under all three rows.
		Label preferenceNotice = new Label(sc, SWT.NONE);
		preferenceNotice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		preferenceNotice.setText(PREFERENCE_LABEL);
		
		//inform listeners that state has been updated
		setupPage.updateResourceEstimates();
	}
	
	/**
	 * Stacks three groups in one column. The first holds the period/rate radio buttons and a
	 * swappable control, the second the averaging duration field, and the third the burst interval
	 * field with two capacity buttons. It writes the normalised averaging duration and any clamped
	 * period or interval back to the model.
	 */
	private void createAdvancedAveragingControls() {
		//This method is the handling of presentation in advanced controls
		Composite sc = new Composite(mainComposite, style);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = false;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		sc.setLayout(gl);
		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
		sc.setLayoutData(data);
		sc.setBackground(null);
		
		averagingControlContainer = sc;
		
		samplingSpeedGroup = new Group(sc, style);
		samplingSpeedGroup.setText(MEASUREMENT_SPEED_GROUP_LABEL);
		GridLayout ml = new GridLayout();
		ml.numColumns = 2;
		ml.makeColumnsEqualWidth = false;
		ml.marginLeft = 0;
		ml.marginHeight = 2;
		samplingSpeedGroup.setLayout(ml);
		GridData gnt = new GridData(SWT.FILL, SWT.TOP, false, false);
		samplingSpeedGroup.setLayoutData(gnt);
		samplingSpeedGroup.setBackground(null);
		
		typeSelectionComposite = new Composite(samplingSpeedGroup, style);
		GridLayout gta = new GridLayout();
		gta.numColumns = 2;
		gta.makeColumnsEqualWidth = false;
		gta.marginHeight = 0;
		gta.marginWidth = 0;
		typeSelectionComposite.setLayout(gta);
		GridData gdta = new GridData(SWT.FILL, SWT.CENTER, false, false);
		typeSelectionComposite.setLayoutData(gdta);
		typeSelectionComposite.setBackground(null);
				
		samplingPeriodSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
		samplingPeriodSelectionButton.setSelection(true);
		samplingPeriodSelectionButton.setText(PERIOD_RADIO_LABEL);
		samplingPeriodSelectionButton.addSelectionListener(samplingPeriodSelectionListener);
		
		samplingRateSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
		samplingRateSelectionButton.setText(RATE_RADIO_LABEL);
		samplingRateSelectionButton.addSelectionListener(samplingRateSelectionListener);
		// Rate mode is offered only for instruments with fast averaging.
		samplingRateSelectionButton.setEnabled(instrument.hasFastAveraging());
		
		// Holds one control at a time: the period CDateTime or the rate Combo. The radio listeners
		// dispose one and create the other here.
		samplingPeriodComposite = new Composite(samplingSpeedGroup, style);
		samplingPeriodComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		GridLayout gn = new GridLayout(1, false);
		gn.marginWidth = 0;
		gn.horizontalSpacing = 1;
		gn.marginHeight = 0;
		samplingPeriodComposite.setLayout(gn);
		
		//Paros does not support sub second sampling, so lock
		if (instrument.containsParos()) {
			// Applied before the control is chosen; 2000 ms is not below 1000, so a Paros
			// instrument always gets the period control.
			instrument.setLoggingSamplingPeriod(new Duration(2000));
		}
		
		//Sub second periods use the rate combo, otherwise the period control is used
		
		if ((instrument.getLoggingSamplingPeriod().getMillis() < 1000) && instrument.hasFastAveraging()) {
			// The rate control is used only for a sub-second period with fast averaging. Otherwise
			// createPeriodControl raises any sub-second period to 1000 ms.
			createRateControl();
			samplingPeriodSelectionButton.setSelection(false);
			samplingRateSelectionButton.setSelection(true);
		} else {
			createPeriodControl();
			samplingPeriodSelectionButton.setSelection(true);
			samplingRateSelectionButton.setSelection(false);
		}
		
		
		Group dg = new Group(sc, style);
		dg.setText(AVERAGING_DURATION_LABEL);
		GridLayout nm = new GridLayout();
		nm.numColumns = 1;
		nm.makeColumnsEqualWidth = false;
		nm.marginHeight = 2;
		dg.setLayout(nm);
		GridData gt = new GridData(SWT.FILL, SWT.CENTER, false, false);
		dg.setLayoutData(gt);
		dg.setBackground(null);
		
		tidalAveragingDuration = new CDateTime(dg, 67108865);
		tidalAveragingDuration.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		tidalAveragingDuration.setPattern(simpletimeformat);
		tidalAveragingDuration.setSelection(new Duration(1000));
		tidalAveragingDuration.addSelectionListener(averagingDurationListener);
		
		// The duration before rounding, for example 5 samples at 2000 ms gives 10000 ms.
		Integer iat = instrument.getBurstingCount() * (int) instrument.getLoggingSamplingPeriod().getMillis();
		
		//Fetch instrument logging period
		Integer ip = (int) instrument.getLoggingSamplingPeriod().getMillis();
		
		//For a sub second period, round the bursting count up to whole seconds of samples
		//and recalculate the averaging duration from the samples per second
		if (ip <  1000) {

			// Same whole-second rounding as in the simple layout: with 4 samples per second, a
			// count of 10 becomes 12 and the duration becomes 3000 ms.
			for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
				if (ssp.getPeriod().equals(ip)) {
					if (instrument.getBurstingCount() < ssp.getSamplesPerSecond()) {
						instrument.setBurstingCount(ssp.getSamplesPerSecond());
						iat = 1000;

						break;
					}
					while (instrument.getBurstingCount() % ssp.getSamplesPerSecond() != 0) {
						instrument.setBurstingCount(instrument.getBurstingCount() + 1);
					}

					iat = ((instrument.getBurstingCount() * 1000) / ssp.getSamplesPerSecond()) ; 
					instrument.setBurstingCount(iat / 1000 * ssp.getSamplesPerSecond());

					break;
				}
			}
		}

		tidalAveragingDuration.setSelection(new Duration(iat.longValue()));

		// Stores the duration that the field now shows, so later listeners that read the field
		// agree with the model.
		instrument.setAveragingDuration(iat);
		averagingDurationControl = tidalAveragingDuration;
		
		tidalMeasurementPeriodGroup = new Group(sc, style);
		tidalMeasurementPeriodGroup.setText(AVERAGING_MEASUREMENT_SPEED_LABEL);
		GridLayout gm = new GridLayout();
		gm.numColumns = 2;
		gm.makeColumnsEqualWidth = false;
		gm.marginHeight = 2;
		tidalMeasurementPeriodGroup.setLayout(gm);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		tidalMeasurementPeriodGroup.setLayoutData(gd);
		tidalMeasurementPeriodGroup.setBackground(null);
		
		// The burst interval CDateTime made by createAveragingMeasurementPeriodControl is placed
		// here.
		averagingMeasurementPeriodComp = new Composite(tidalMeasurementPeriodGroup, style);
		GridLayout gc = new GridLayout();
		gc.numColumns = 1;
		gc.makeColumnsEqualWidth = false;
		gc.marginWidth = 0;
		gc.marginHeight = 0;
		averagingMeasurementPeriodComp.setLayout(gc);
		GridData gdc = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		averagingMeasurementPeriodComp.setLayoutData(gdc);
		averagingMeasurementPeriodComp.setBackground(null);
		createAveragingMeasurementPeriodControl();
		
		
		// Two equal columns, one for each capacity button.
		Composite bc = new Composite(tidalMeasurementPeriodGroup, style);
		bc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		GridLayout bs = new GridLayout(2, true);
		bs.marginWidth = 0;
		bs.marginHeight = 0;
		bc.setLayout(bs);
		
		// Sets the burst interval to the value the instrument computes for battery use.
		batterySamplingButton = new Button(bc, SWT.NONE);
		batterySamplingButton.setImage(Activator.getDefault().getImageRegistry().get("icons/duracell.png"));
		batterySamplingButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_BATTERY_CAPACITY);
		batterySamplingButton.addSelectionListener(new BatterySamplingButtonListener());

		// Sets the burst interval from memory capacity and the schedule length; see
		// MinimiseSamplingPeriodListener.
		samplingMinButton = new Button(bc, SWT.NONE);
		samplingMinButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		samplingMinButton.setImage(Activator.getDefault().getImageRegistry().get("icons/hardware_chip_16.png"));
		samplingMinButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_MEMORY_CAPACITY);
		samplingMinButton.addSelectionListener(new MinimiseSamplingPeriodListener());
		
		//inform listeners that state has been updated
		setupPage.updateResourceEstimates();
	}

	/**
	 * The flag is set before the widgets go, so runnables already queued return early and the
	 * polling loop ends on its next check.
	 */
	public void dispose() {
		isDisposed = true;
		disposeControls(mainComposite);
	}
	
	/**
	 * Depth-first: children are disposed before their parent composite.
	 */
	private void disposeControls(Control control) {
		if (control instanceof Composite) {
			for(Control c : ((Composite)control).getChildren()) {
				disposeControls(c);
			}
			control.dispose();
		} else {
			control.dispose();
		}
	}

	/**
	 * While logging is enabled, every control is disabled. Otherwise the controls are enabled,
	 * except that a Paros instrument keeps the measurement speed control and the radio buttons
	 * disabled. The radio and capacity buttons are touched only in the advanced layout, because
	 * only that layout creates them. If an instrument query fails, the error is logged and the
	 * controls keep whatever state they had reached.
	 */
	public void updateState() {
		//update controls based on state of the instrument
		try {
			if (instrument.isLoggingEnabled()) {
				measurementSpeedControl.setEnabled(false);
				averagingDurationControl.setEnabled(false);
				averagingMeasurementPeriodControl.setEnabled(false);
				if (!simpleUI) {
					samplingPeriodSelectionButton.setEnabled(false);
					samplingRateSelectionButton.setEnabled(false);
					batterySamplingButton.setEnabled(false);
					samplingMinButton.setEnabled(false);
				}
			} else {
				if (instrument.containsParos()) {
					measurementSpeedControl.setEnabled(false);
				} else {
					measurementSpeedControl.setEnabled(true);
				}
				averagingDurationControl.setEnabled(true);
				averagingMeasurementPeriodControl.setEnabled(true);
				if (!simpleUI) {
					if (instrument.containsParos()) {
						samplingPeriodSelectionButton.setEnabled(false);
						samplingRateSelectionButton.setEnabled(false);
					} else {
						samplingPeriodSelectionButton.setEnabled(true);
						samplingRateSelectionButton.setEnabled(instrument.hasFastAveraging());
					}
					batterySamplingButton.setEnabled(true);
					samplingMinButton.setEnabled(true);
				}
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		
	}

	/**
	 * Rebuilds the current layout from the model's present values and the current preference, then
	 * lays out again up to the sampling tab.
	 */
	public void revert() {
		disposeControls(averagingControlContainer);
		populate();
		updateLayouts();
	}

	/**
	 * Lays out from the inner composites outwards: the layout's own composites, then the main
	 * composite, the parent, and finally the sampling tab.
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
	 * Relays out the innermost composites first, so that each group sizes itself around a control
	 * that may have just been swapped.
	 */
	private void updateAdvancedLayouts() {
		samplingPeriodComposite.update();
		samplingPeriodComposite.layout();
		
		samplingSpeedGroup.update();
		samplingSpeedGroup.layout();
	
		averagingMeasurementPeriodComp.update();
		averagingMeasurementPeriodComp.layout();
		
		tidalMeasurementPeriodGroup.update();
		tidalMeasurementPeriodGroup.layout();
		
		// The cast holds because both layout builders store a Composite in this field.
		averagingControlContainer.update();
		((Composite) averagingControlContainer).layout();
		
	}
	
	/**
	 * A burst interval under one second is raised to 1000 ms in both the field and the model, so
	 * the two never disagree.
	 */
	private void createAveragingMeasurementPeriodControl() {
		CDateTime c = new CDateTime(averagingMeasurementPeriodComp, 67108865);
		c.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		c.setPattern(simpletimeformat);
		Duration d = new Duration(instrument.getBurstingInterval().longValue());
		if (d.getMillis() < 1000) {
			c.setSelection(new Duration(1000));
			instrument.setBurstingInterval(1000);
		} else {
			c.setSelection(d);
		}
		
		c.addSelectionListener(tidalMeasurementPeriodListener);
		averagingMeasurementPeriodControl = c;
		
		//inform listeners that state has been updated
		setupPage.updateResourceEstimates();
				
	}
	
	/**
	 * A sub-second period cannot be shown here, so for example 250 ms becomes 1000 ms in both the
	 * field and the model.
	 */
	private void createPeriodControl() {
		CDateTime c = new CDateTime(samplingPeriodComposite, 67108865);
		c.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		c.setPattern(simpletimeformat);
		
		Integer ip = (int) instrument.getLoggingSamplingPeriod().getMillis();
		
		if (ip < 1000) {
			c.setSelection(new Duration(1000));
			instrument.setLoggingSamplingPeriod(new Duration(1000));
		} else {
			c.setSelection(new Duration(ip.longValue()));
		}

		c.addSelectionListener(periodChangeListener);
		measurementSpeedControl = c;
		
		//inform listeners that state has been updated
		setupPage.updateResourceEstimates();
				
	}
	
	/**
	 * Entries are added in enum order, so each combo index equals the entry's ordinal, which
	 * SubSecondComboListener relies on. A period of one second or more is replaced by the first
	 * entry's period.
	 */
	private void createRateControl() {
		Combo c = new Combo(samplingPeriodComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		c.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		for(SubSecondPeriod ssp : SubSecondPeriod.values()) {
			c.add(ssp.getName());
		}
		
		Integer ip = (int) instrument.getLoggingSamplingPeriod().getMillis();
		
		if (ip < 1000) {
			for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
				if (ssp.getPeriod().equals(ip)) {
					c.select(ssp.ordinal());
					break;
				}
			}
		} else {
			c.select(0);
			instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[c.getSelectionIndex()].getPeriod().longValue()));
		}
		
		
		c.addSelectionListener(subSecondComboListener);
		measurementSpeedControl = c;
		
		//inform listeners that state has been updated
		setupPage.updateResourceEstimates();
	}	
	
	/**
	 * Reads the duration either by option name from the combo or as milliseconds from the field,
	 * then derives the count from the model's current period. For example, 10000 ms at a 2000 ms
	 * period gives 5. With 4 samples per second, 2500 ms gives (2500/1000)*4 = 8, because the
	 * partial second is dropped.
	 */
	private class AveragingDurationListener  extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			Integer i = null;
			if (! (averagingDurationControl instanceof CDateTime)) {
				String v = ((Combo) averagingDurationControl).getItem(((Combo) averagingDurationControl).getSelectionIndex());
				for(L2TidalAveragingDurationOptions ad : L2TidalAveragingDurationOptions.values()) {
					if (v.equals(ad.getName())) {
						i = ad.getPeriod();
						break;
					}
				}
			} else {
				i = (int) ((CDateTime) averagingDurationControl).getSelection().getMillis();
			}
			
			if (instrument.getLoggingSamplingPeriod().getMillis() < 1000) {
				for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
					if (ssp.getPeriod().equals((int) instrument.getLoggingSamplingPeriod().getMillis())) {
						instrument.setBurstingCount((i / 1000) * ssp.getSamplesPerSecond());
						break;
					}
				}
			} else {
				instrument.setBurstingCount(i / (int) instrument.getLoggingSamplingPeriod().getMillis());
			}
			
			instrument.setAveragingDuration(i);
			
			//inform listeners that state has been updated
			setupPage.updateResourceEstimates();	
		}
		
	}
	
	
	/**
	 * Any result under a second is raised to 1000 ms. If the instrument throws, the exception is
	 * logged with its severity and the estimates are still refreshed.
	 */
	protected class BatterySamplingButtonListener extends SelectionAdapter {
		
		public void widgetSelected(SelectionEvent event) {
			try {
				Integer mp = instrument.minimizeSamplingPeriodForBatteryUsage();
				Duration d = new Duration(mp.longValue());
				//no sub-second intervals
				if (d.getMillis() < 1000) {
					d = new Duration(1000);
				}
				instrument.setBurstingInterval((int) d.getMillis());
				((CDateTime) averagingMeasurementPeriodControl).setSelection(d);
			} catch (RBRInstrumentException e) {
				debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
			}
			
			setupPage.updateResourceEstimates();
		}
	}
	
	
	/**
	 * Polls about once a second until the page stops its threads, the display is disposed, or this
	 * panel is disposed. Widgets are changed only inside asyncExec runnables, never on this
	 * thread.
	 */
	class MainUpdateThread extends Thread {


		/**
		 * Holds the last state seen; the first poll only records it, so no refresh is made at
		 * startup.
		 */
		private L2State previousState = null;



		public void run() {

			// runthreads and refreshvalues are fields of the setup page; this loop only reads
			// them.
			while(( setupPage.runthreads == true) && ( display.isDisposed() == false) && (isDisposed == false) ){
				// Checks are skipped while the page's refreshvalues flag is false; the loop still
				// sleeps.
				if((setupPage.refreshvalues == true) && (instrument != null)) {
					try {
						// A changed preference triggers a full rebuild; previousState is left as
						// it was in this branch.
						if (simpleUI != !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED")) {
							display.asyncExec(new Runnable() {					
								public void run() {
									// The runnable may run after dispose has been called, so it
									// checks the flag first.
									if (isDisposed) {
										return;
									}
									disposeControls(averagingControlContainer);
									populate();
									updateLayouts();
									updateState();
								}
							});
						} else {
							if (previousState == null) {
								previousState = instrument.getInstrumentState();
							} else if (!previousState.equals(instrument.getInstrumentState())) {
								//The instrument state has changed
								previousState = instrument.getInstrumentState();
								// Only a change of instrument state queues work, so a steady state
								// costs one state query per second.
								display.asyncExec(new Runnable() {					
									public void run() {
										
										if (isDisposed) {
											return;
										}
										// The preference is checked again on the UI thread,
										// because it may have changed after the state change was
										// seen.
										if (simpleUI != !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED")) {
											disposeControls(averagingControlContainer);
											populate();
											updateLayouts();
										}
										
										// Applies the new state's enablement, for example
										// disabling everything once logging starts.
										updateState();

									}
								});
							}
							

						}
					} catch (RBRInstrumentException e)	{
						debugLogger.error(e.getMessage());
					}	
				}
				
				try {
					// An interrupt is only logged; the loop continues until one of its flags ends
					// it.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}

			}
		}
	}
	
	/**
	 * Chooses a burst interval long enough that the schedule fits in memory, counting 4 bytes per
	 * channel per sample. For example, 1,000,000 bytes with 4 channels gives 62,500 samples; a
	 * one-day schedule of 86,400,000 ms gives 1382 ms, rounded up to 2 s. If the averaging
	 * duration is 3000 ms, then 2000 ms is not longer, so the interval becomes 4000 ms. The result
	 * is written to the model and the field.
	 */
	protected class MinimiseSamplingPeriodListener extends SelectionAdapter {
		//the available memory is calculated using the current context of the UI
		public void widgetSelected(SelectionEvent event) {

			//Fetch instrument logging period
			Integer ip = (int) instrument.getLoggingSamplingPeriod().getMillis();
			
			//Work out the real averaging duration by multiplying number of samples by period between samples
			Integer iat = instrument.getBurstingCount() * (int) instrument.getLoggingSamplingPeriod().getMillis();
			
			//For a sub second period, the averaging duration is calculated from the samples per second
			if (ip <  1000) {

				// For a sub-second period, the duration is derived from samples per second
				// instead, for example 12 samples at 4 per second gives 3000 ms.
				for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
					if (ssp.getPeriod().equals(ip)) {
						iat = ((instrument.getBurstingCount() * 1000) / ssp.getSamplesPerSecond());
						break;
					}
				}
			}
			
			// The schedule length is end minus start in milliseconds.
			Long schedulestartmillis = instrument.getLoggingStartTime().toDateTime().getMillis();
			Long scheduleendmillis = instrument.getLoggingEndTime().toDateTime().getMillis();
			
			//raw memory space
			Long mem = instrument.getMemoryCapacity().longValue();
			//Number of channels
			Long chancount = Integer.valueOf(instrument.getInstrumentChannels().length).longValue();
			//Number of samples available in the memory
			Long samples = mem / (chancount * 4);
			//Therefore interval needs to be as below
			Long interval = ((scheduleendmillis - schedulestartmillis) / samples );
			
			Period per2 = null;
			
			Integer lowestmp = new Integer(1000);
			
			// Clamps the interval to the range from one second to one day.
			if (interval < lowestmp) {
				//Don't go lower than 1000 ms
				interval = lowestmp.longValue();
			} else if (interval > 86400000) {
				//Don't go higher than a day
				interval = 86400000l;
			}
			
			// After the clamp, this branch sees exactly 1000 ms. It starts from one second and
			// takes any sub-second entry whose period is at least the interval.
			if (interval <= 1000) {
				per2 = new Period(0, 0, 1,0);
				for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
					if (interval <= ssp.getPeriod()) {
						per2 = new Period(0, 0, 0,ssp.getPeriod());
					}
				}
			} else {
				// Rounds up to whole seconds, so 1382 ms becomes 2 and 3000 ms stays 3.
				int seconds = interval.intValue() / 1000;
				if (seconds * 1000 < interval)  {
					seconds++;
				}

				per2 = new Period(0, 0, seconds,0);
			}
			
			//if new interval is less than or equal to the averaging duration
			
			Duration d = per2.toStandardDuration();
			// The interval must be longer than the averaging duration; if not, it becomes the
			// duration plus one second. A result still under a second is raised to 1000 ms.
			if (d.getMillis() <= iat) {
				d = new Duration(iat + 1000L);
			} else if (d.getMillis() < 1000) {
				d = new Duration(1000);
			}
		
			//update the interval
			instrument.setBurstingInterval((int) d.getMillis());
			((CDateTime) averagingMeasurementPeriodControl).setSelection(d);
			
			setupPage.updateResourceEstimates();
		}
	}
	
	
	/**
	 * Notifications are suppressed while the period, count and duration change together and are
	 * re-enabled at the end. The period is written first, because the count below is derived by
	 * reading the period back from the model.
	 */
	private class PeriodChangeListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			instrument.suppressNotifications(true);
			if (! (measurementSpeedControl instanceof CDateTime)) {
				String v = ((Combo) measurementSpeedControl).getItem(((Combo) measurementSpeedControl).getSelectionIndex());
				for(L2MeasurementPeriodOptions mp : L2MeasurementPeriodOptions.values()) {
					if (v.equals(mp.getName())) {
						instrument.setLoggingSamplingPeriod(new Duration(mp.getPeriod().longValue()));
						break;
					}
				}
			} else {
				Duration duration = ((CDateTime) measurementSpeedControl).getSelection();
				// The field's value is cut to whole seconds, so 2500 ms becomes a 2000 ms period.
				Duration d = new Duration((duration.getMillis() / 1000) * 1000);
				instrument.setLoggingSamplingPeriod(d);
			}
			
			//recalculate the bursting count from the averaging duration and the new period
			
			Integer i = null;
			if (! (averagingDurationControl instanceof CDateTime)) {
				String v = ((Combo) averagingDurationControl).getItem(((Combo) averagingDurationControl).getSelectionIndex());
				for(L2TidalAveragingDurationOptions ad : L2TidalAveragingDurationOptions.values()) {
					if (v.equals(ad.getName())) {
						i = ad.getPeriod();
						break;
					}
				}
			} else {
				i = (int) ((CDateTime) averagingDurationControl).getSelection().getMillis();
			}
			
			if (instrument.getLoggingSamplingPeriod().getMillis() < 1000) {
				for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
					if (ssp.getPeriod().equals((int) instrument.getLoggingSamplingPeriod().getMillis())) {
						instrument.setBurstingCount((i / 1000) * ssp.getSamplesPerSecond());
						break;
					}
				}
			} else {
				instrument.setBurstingCount(i / (int) instrument.getLoggingSamplingPeriod().getMillis());
			}
			// The duration is stored as well, so the schedule check refuses a period longer than
			// it, for which the count above is 0.
			instrument.setAveragingDuration(i);
			
			
			setupPage.updateResourceEstimates();
			instrument.suppressNotifications(false);
		}
		
	}
	
	/**
	 * Notifications are suppressed around the update. Field values are cut to whole seconds, for
	 * example 90500 ms becomes 90000 ms.
	 */
	private class TidalMeasurementPeriodListener  extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			instrument.suppressNotifications(true);
			if (! (averagingMeasurementPeriodControl instanceof CDateTime)) {

				String v = ((Combo) averagingMeasurementPeriodControl).getItem(((Combo) averagingMeasurementPeriodControl).getSelectionIndex());
				for(L2TidalMeasurementPeriodOptions tmp : L2TidalMeasurementPeriodOptions.values()) {
					if (v.equals(tmp.getName())) {
						instrument.setBurstingInterval(tmp.getPeriod());
						break;
					}
				}
			} else {
				
				Duration duration = ((CDateTime) averagingMeasurementPeriodControl).getSelection();
				Duration d = new Duration((duration.getMillis() / 1000) * 1000);
				
				
				instrument.setBurstingInterval((int) d.getMillis());
				
			}
			setupPage.updateResourceEstimates();
			instrument.suppressNotifications(false);
		}
	}
	
	/**
	 * SWT sends selection events to both the radio being deselected and the one being selected, so
	 * this acts only when its own button is selected and rate mode is showing. Swapping the
	 * current and previous periods restores the period used before rate mode. The count is derived
	 * for that period, and then the rate combo is replaced with the period control.
	 */
	private class SamplingPeriodSelectionListener extends SelectionAdapter  {

		@Override
		public void widgetSelected(SelectionEvent event) {
			if (samplingPeriodSelectionButton.getSelection()) {
				if ((measurementSpeedControl != null) && (measurementSpeedControl instanceof Combo)) {
					//things are currently in rate mode, time to switch back to period

					Duration currentMeasurementPeriod = instrument.getLoggingSamplingPeriod();
					Duration previousMeasurementPeriod = instrument.getPreviousSamplingPeriod();
							
					//swap the current and previous sampling periods
					
					
					instrument.setLoggingSamplingPeriod(previousMeasurementPeriod);
					instrument.setPreviousSamplingPeriod(currentMeasurementPeriod);
					
					Integer i = null;
					if (! (averagingDurationControl instanceof CDateTime)) {
						String v = ((Combo) averagingDurationControl).getItem(((Combo) averagingDurationControl).getSelectionIndex());
						for(L2TidalAveragingDurationOptions ad : L2TidalAveragingDurationOptions.values()) {
							if (v.equals(ad.getName())) {
								i = ad.getPeriod();
								break;
							}
						}
					} else {
						i = (int) ((CDateTime) averagingDurationControl).getSelection().getMillis();
					}
					
					if (instrument.getLoggingSamplingPeriod().getMillis() < 1000) {
						for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
							if (ssp.getPeriod().equals((int) instrument.getLoggingSamplingPeriod().getMillis())) {
								instrument.setBurstingCount((i / 1000) * ssp.getSamplesPerSecond());
								break;
							}
						}
					} else {
						instrument.setBurstingCount(i / (int) instrument.getLoggingSamplingPeriod().getMillis());
					}
					
					
					//destroy the old drop down box
					disposeControls(measurementSpeedControl);
					//create the period control
					createPeriodControl();
					
					updateLayouts();
					
				}
			}
		}
		
	}
	
	/**
	 * Acts only when its own radio is selected and period mode is showing. It swaps the current
	 * and previous periods, derives the count for the sub-second period, and replaces the period
	 * field with the rate combo.
	 */
	private class SamplingRateSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			if (samplingRateSelectionButton.getSelection()) {

				if ((measurementSpeedControl != null) && (measurementSpeedControl instanceof CDateTime)) {
					//things are currently in period mode, time to switch to rate

					Duration currentMeasurementPeriod = instrument.getLoggingSamplingPeriod();
					Duration previousMeasurementPeriod = instrument.getPreviousSamplingPeriod();
					
					
					//swap the current and previous sampling periods

					instrument.setLoggingSamplingPeriod(previousMeasurementPeriod);
					instrument.setPreviousSamplingPeriod(currentMeasurementPeriod);
					
					Integer i = null;
					if (! (averagingDurationControl instanceof CDateTime)) {
						String v = ((Combo) averagingDurationControl).getItem(((Combo) averagingDurationControl).getSelectionIndex());
						for(L2TidalAveragingDurationOptions ad : L2TidalAveragingDurationOptions.values()) {
							if (v.equals(ad.getName())) {
								i = ad.getPeriod();
								break;
							}
						}
					} else {
						i = (int) ((CDateTime) averagingDurationControl).getSelection().getMillis();
					}
					
					// The rate control selects the first rate, so a period of a second or more is
					// replaced by that rate's period and the count is derived for it.
					if (instrument.getLoggingSamplingPeriod().getMillis() >= 1000) {
						instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[0].getPeriod().longValue()));
					}
					for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
						if (ssp.getPeriod().equals((int) instrument.getLoggingSamplingPeriod().getMillis())) {
							instrument.setBurstingCount((i / 1000) * ssp.getSamplesPerSecond());
							break;
						}
					}
					
					//destroy the old date time control
					disposeControls(measurementSpeedControl);

					//create the rate control
					createRateControl();
					
					//change the layout of the composite after creating and populating the rate combo box
					
					updateLayouts();

				}
			}
		}
		
	}
	
	/**
	 * The combo index is used as an enum ordinal, which holds because createRateControl adds every
	 * entry in enum order. The count is then derived again for the new period from the current
	 * averaging duration.
	 */
	private class SubSecondComboListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[((Combo) measurementSpeedControl).getSelectionIndex()].getPeriod().longValue()));
			
			//recalculate the bursting count from the averaging duration and the new period
			
			Integer i = null;
			if (! (averagingDurationControl instanceof CDateTime)) {
				String v = ((Combo) averagingDurationControl).getItem(((Combo) averagingDurationControl).getSelectionIndex());
				for(L2TidalAveragingDurationOptions ad : L2TidalAveragingDurationOptions.values()) {
					if (v.equals(ad.getName())) {
						i = ad.getPeriod();
						break;
					}
				}
			} else {
				i = (int) ((CDateTime) averagingDurationControl).getSelection().getMillis();
			}
			
			if (instrument.getLoggingSamplingPeriod().getMillis() < 1000) {
				for (SubSecondPeriod ssp : SubSecondPeriod.values()) {
					if (ssp.getPeriod().equals((int) instrument.getLoggingSamplingPeriod().getMillis())) {
						instrument.setBurstingCount((i / 1000) * ssp.getSamplesPerSecond());
						break;
					}
				}
			} else {
				instrument.setBurstingCount(i / (int) instrument.getLoggingSamplingPeriod().getMillis());
			}
			
			setupPage.updateResourceEstimates();
		}
		
	}
}

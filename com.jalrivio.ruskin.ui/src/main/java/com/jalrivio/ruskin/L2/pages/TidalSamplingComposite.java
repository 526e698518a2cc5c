/*
 * Builds the tidal sampling controls of a schedule page and writes each choice straight into the
 * instrument model: the logging sampling period, the bursting count, the averaging duration and
 * the bursting interval. A preference flag picks one of two layouts. The simple layout has three
 * read-only combos fed by fixed option lists. The advanced layout has time pickers, period/rate
 * radio buttons and two buttons that compute a bursting interval. The selection listeners read
 * whichever control type is current, derive the bursting count from the averaging duration and the
 * sampling period, and ask the setup page to refresh its resource estimates. A background thread
 * polls once a second and, on the display thread, rebuilds the controls when the preference flips
 * or re-applies the enabled state when the instrument state changes.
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

/**
 * Small GUI component created specifically for packaging the Sampling Period components for use with the
 * L2 Schedule page. The class manages the respective lower level controls.
 *
 */
public class TidalSamplingComposite implements ISamplingControl
{
    private Logger debugLogger = Log4JLogger.getClientLogger();
    /**
     * Display pattern shared by every CDateTime this class creates, so each picker shows hours,
     * minutes and seconds.
     */
    private String simpletimeformat = "hh:mm:ss";
    /**
     * Captured when the object is built, so construction must happen on a UI thread; otherwise
     * getCurrent returns null. The update thread later queues its work through this display.
     */
    private Display display = Display.getCurrent();
    /**
     * Read for the ADVANCED_SAMPLING_CONTROLS_ENABLED flag both while the controls are built and
     * on every poll of the update thread.
     */
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();

    private static final String SET_MAXIMUM_SAMPLING_SPEED = Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;
    
    private static final String MEASUREMENT_SPEED_GROUP_LABEL = Messages.TideSamplingComposite_MEASUREMENT_SPEED_GROUP_LABEL;
    private static final String AVERAGING_DURATION_LABEL = Messages.TideSamplingComposite_AVERAGING_DURATION_LABEL;
    private static final String AVERAGING_MEASUREMENT_SPEED_LABEL = Messages.TideSamplingComposite_AVERAGING_MEASUREMENT_SPEED_LABEL;
    
    private static final String PERIOD_RADIO_LABEL = Messages.TideSamplingComposite_PERIOD_RADIO_LABEL;
    private static final String RATE_RADIO_LABEL = Messages.TideSamplingComposite_RATE_RADIO_LABEL;
    
    private static final String PREFERENCE_LABEL = Messages.TideSamplingComposite_PREFERENCE_LABEL;
    
    private ClientL2Model instrument;
    private L2SetupPage setupPage;
    private L2SamplingTab samplingTab;
    
    private Integer style;
    private Composite parent;
    private Composite mainComposite;
    private Group samplingSpeedGroup;
    /**
     * Holds whichever averaging layout is currently shown. Disposing it removes every control of
     * that layout, which is how revert and the update thread swap layouts.
     */
    private Control averagingControlContainer;
    /**
     * In the simple layout this is a Combo of duration options; in the advanced layout it is a
     * CDateTime. Each listener branches on instanceof to read it.
     */
    private Control averagingDurationControl;
    /**
     * Combo in the simple layout, CDateTime in the advanced layout. The battery and minimise
     * listeners cast it to CDateTime, which holds only in the advanced layout, the only one that
     * creates those buttons.
     */
    private Control averagingMeasurementPeriodControl;
    private Label tidalAveragingDurationLabel, tidalAveragingIntervalLabel, measurementPeriodLabel;
    private CDateTime tidalAveragingDuration;
    private Composite samplingPeriodComposite;
    /**
     * In the simple layout this is the period Combo. In the advanced layout it is either the
     * sub-second rate Combo or the period CDateTime, depending on which radio button is active.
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
     * Volatile because the update thread reads it while the UI thread rewrites it in populate.
     * True means the simple layout is built.
     */
    private volatile boolean simpleUI = true;
    /**
     * Set by dispose and checked by the polling loop and by every task it queues, so queued work
     * stops touching widgets once they are gone.
     */
    private volatile boolean isDisposed = false;
    
    /**
     * Each listener is created once and reused, so controls recreated after a layout swap or a
     * radio switch attach the same handler instances.
     */
    private PeriodChangeListener periodChangeListener = new PeriodChangeListener();
    private TidalMeasurementPeriodListener tidalMeasurementPeriodListener = new TidalMeasurementPeriodListener();
    private AveragingDurationListener averagingDurationListener = new AveragingDurationListener();
    private SamplingPeriodSelectionListener samplingPeriodSelectionListener = new SamplingPeriodSelectionListener();
    private SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
    private SubSecondComboListener subSecondComboListener = new SubSecondComboListener();
    
    /**
     * Builds the controls first and starts the polling thread last, because that thread reads
     * simpleUI and the widget fields as soon as it runs.
     */
    public TidalSamplingComposite(Composite parent, int style, ClientL2Model instrument, L2SetupPage setupPage, L2SamplingTab samplingTab)
    {
        this.parent = parent;
        this.style = style;
        this.instrument = instrument;
        this.setupPage = setupPage;
        this.samplingTab = samplingTab;
        
        // Build the composite:
        buildControls();
        
        // Set the simple/advanced UI:
        simpleUI = !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");
        
        // Create the main update thread:
        mainUpdateThread = new MainUpdateThread();
        mainUpdateThread.start();
    }

    
    /**
     * Returns the outer composite, which the caller places in its own layout.
     */
    public Composite getMainComposite()
    {
        return this.mainComposite;
    }
    
    /**
     * Creates the outer two-column grid with no margins, then fills it through populate. It runs
     * only once; later rebuilds replace just the inner averaging container.
     */
    private void buildControls()
    {
        mainComposite = new Composite(parent, style);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        mainComposite.setLayout(layout);        
        
        GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
        mainComposite.setLayoutData(data);
        mainComposite.setBackground(null);
        
        // Populate the composite:
        populate();
    }
    
    /**
     * Reads the preference each time so that simpleUI always matches the layout actually built.
     * updateState and updateLayouts rely on that, and they run after this method.
     */
    private void populate()
    {
        // Set the GUI:
        simpleUI = !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");
        if(simpleUI)
        {
            createSimpleAveragingControls();
        }
        else
        {
            createAdvancedAveragingControls();
        }
        
        // Update the state of the new (or reverted) controls:
        updateState();
    }
    
    /**
     * Builds the three combos and their labels and, where the model's value matches no option,
     * snaps the model to the chosen option so that the model and the display agree. Model writes
     * happen here during construction, before any listener is attached.
     */
    private void createSimpleAveragingControls()
    {
        Composite comp = new Composite(mainComposite, style);
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        layout.marginHeight = 0;
        comp.setLayout(layout);
        
        GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
        comp.setLayoutData(data);
        comp.setBackground(null);
        
        // Main controls container:
        averagingControlContainer = comp;
        
        // Get the current settings:
        Integer loggingSamplingPeriod = (int)instrument.getLoggingSamplingPeriod().getMillis();
        // Duration equals count times period. For example, a count of 10 at 2000 ms gives 20000
        // ms.
        Integer averagingDuration = instrument.getBurstingCount() * loggingSamplingPeriod;
        // For sub-second periods the count is rounded up to a whole number of seconds of samples,
        // so the duration comes out in whole seconds.
        if(loggingSamplingPeriod < 1000L)
        {
            // Convert the sub-second values:
            for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
            {
                if(subSecondPeriod.getPeriod().equals(loggingSamplingPeriod))
                {
                    // Fewer samples than one second needs is raised to exactly one second's worth,
                    // giving a duration of 1000 ms.
                    if(instrument.getBurstingCount() < subSecondPeriod.getSamplesPerSecond())
                    {
                        instrument.setBurstingCount(subSecondPeriod.getSamplesPerSecond());
                        averagingDuration = 1000;
                    }
                    else
                    {
                        // Steps the count up until it divides evenly by the samples per second.
                        // For an option with a 250 ms period and 4 samples per second, a count of
                        // 6 becomes 8, and the duration is 8*1000/4 = 2000 ms.
                        while((instrument.getBurstingCount() % subSecondPeriod.getSamplesPerSecond()) != 0)
                        {
                            instrument.setBurstingCount(instrument.getBurstingCount() + 1);
                        }
                        
                        averagingDuration = (instrument.getBurstingCount() * 1000) / subSecondPeriod.getSamplesPerSecond();
                    }
                    
                    break;
                }
            }
        }
        // Used further down to preselect the measurement-period combo.
        Integer samplingInterval = instrument.getBurstingInterval();
        
        // Create the L2 Measurement period combo:
        Boolean found = false;
        // Read-only, so the user can only pick listed option names, and the listeners can map the
        // text back to an option.
        Combo measurementCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        measurementCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        for(L2MeasurementPeriodOptions l2MeasurementPeriod : L2MeasurementPeriodOptions.values())
        {
            // Add the label to the combo if the instrument supports it:
            if(instrument.hasFastTides() || l2MeasurementPeriod.getPeriod() >= 1000L)
            {
                // Options under one second are listed only when the instrument reports fast tides.
                measurementCombo.add(l2MeasurementPeriod.getName());

                // The matching option is the item just added, so its index is the last one.
                if(l2MeasurementPeriod.getPeriod().equals(loggingSamplingPeriod))
                {
                    measurementCombo.select(measurementCombo.getItemCount() - 1);
                    found = true;
                }
            }
        }
        
        // If the supported selection is not found, select the closest sampling period value:
        if(!found)
        {
            // Selects each option whose period is below the current value and stops at the first
            // one that is not. The last option selected before stopping stays selected.
            for(L2MeasurementPeriodOptions l2MeasurementPeriod : L2MeasurementPeriodOptions.values())
            {
                if(l2MeasurementPeriod.getPeriod() < loggingSamplingPeriod)
                {
                    measurementCombo.select(measurementCombo.indexOf(l2MeasurementPeriod.getName()));
                }
                else
                {
                    // When no option lies below the current value, the first item is used.
                    if(measurementCombo.getSelectionIndex() == -1)
                    {
                        measurementCombo.select(0);
                    }
                    
                    break;
                }
            }
            
            // Get the selected index:
            int index = measurementCombo.getSelectionIndex();
            // Maps the chosen item text back to its option by name, so the model can be
            // overwritten with that option's period.
            String name = measurementCombo.getItem(index);

            for(L2MeasurementPeriodOptions l2MeasurementPeriod : L2MeasurementPeriodOptions.values())
            {
                if(name.equals(l2MeasurementPeriod.getName()))
                {
                    // Writes the snapped period back, so the duration logic below and the resource
                    // estimates use the value the combo shows.
                    instrument.setLoggingSamplingPeriod(new Duration(l2MeasurementPeriod.getPeriod().longValue()));
                    break;
                }
            }
        }

        // Add the change listener:
        measurementCombo.addSelectionListener(periodChangeListener);
        
        // Create the Measurement Speed label:
        measurementPeriodLabel = new Label(comp, SWT.NONE);
        measurementPeriodLabel.setText(MEASUREMENT_SPEED_GROUP_LABEL);
        
        // Create the Tidal Duration combo:
        found = false;
        // Unlike the period combo, every duration option is listed, with no check for fast tides.
        Combo durationCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        durationCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        for(L2TidalAveragingDurationOptions l2DurationPeriod : L2TidalAveragingDurationOptions.values())
        {
            durationCombo.add(l2DurationPeriod.getName());
            
            // Matched against the duration derived from the count and period above, not against a
            // stored duration.
            if(l2DurationPeriod.getPeriod().equals(averagingDuration))
            {
                durationCombo.select(durationCombo.getItemCount() - 1);
                found = true;
            }
        }
        
        // If the supported selection is not found, select the closest sampling period value:
        if(!found)
        {
            // Uses the same closest-below rule as the period combo, falling back to the first
            // item.
            for(L2TidalAveragingDurationOptions l2DurationPeriod : L2TidalAveragingDurationOptions.values())
            {
                if(l2DurationPeriod.getPeriod() < averagingDuration)
                {
                    durationCombo.select(durationCombo.indexOf(l2DurationPeriod.getName()));
                }
                else
                {
                    if(durationCombo.getSelectionIndex() == -1)
                    {
                        durationCombo.select(0);
                    }
                    
                    break;
                }
            }
            
            // Get the selected index:
            int index = durationCombo.getSelectionIndex();
            String name = durationCombo.getItem(index);
            
            for(L2TidalAveragingDurationOptions l2DurationPeriod : L2TidalAveragingDurationOptions.values())
            {
                if(name.equals(l2DurationPeriod.getName()))
                {
                    // Check current logging sampling period for sub-second amounts and update the bursting count:
                    Integer tempSamplingPeriod = (int)instrument.getLoggingSamplingPeriod().getMillis();
                    // For sub-second periods the count is whole seconds of duration times samples
                    // per second.
                    if(tempSamplingPeriod < 1000L)
                    {
                        // Convert the sub-second values:
                        for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
                        {
                            if(subSecondPeriod.getPeriod().equals(tempSamplingPeriod))
                            {
                                // Watch for integer division errors:
                                instrument.setBurstingCount((l2DurationPeriod.getPeriod() / 1000) * subSecondPeriod.getSamplesPerSecond());
                                // Stores the chosen duration alongside the count.
                                instrument.setAveragingDuration(l2DurationPeriod.getPeriod());
                                break;
                            }
                        }
                    }
                    
                    // Count equals duration divided by period, using integer division. For
                    // example, 60000 ms at 2000 ms gives 30, and 60000 ms at 7000 ms gives 8.
                    instrument.setBurstingCount(l2DurationPeriod.getPeriod() / (int)instrument.getLoggingSamplingPeriod().getMillis());
                    // Stores the snapped duration, so the model holds the option the combo shows.
                    instrument.setAveragingDuration(l2DurationPeriod.getPeriod());
                    break;
                }
            }
        }
        
        // Add the change listener:
        durationCombo.addSelectionListener(averagingDurationListener);
        
        // Create the Averaging Duration label:
        tidalAveragingDurationLabel = new Label(comp, SWT.NONE);
        tidalAveragingDurationLabel.setText(AVERAGING_DURATION_LABEL);
        
        // Create the Measurement Period combo:
        found = false;
        // Lists the bursting-interval options. These are compared with the model's bursting
        // interval, not with the logging period.
        Combo intervalCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        intervalCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        for(L2TidalMeasurementPeriodOptions period : L2TidalMeasurementPeriodOptions.values())
        {
            intervalCombo.add(period.getName());

            // An exact match with the current bursting interval selects the item just added.
            if(period.getPeriod().equals(samplingInterval))
            {
                intervalCombo.select(intervalCombo.getItemCount() - 1);
                found = true;
            }
        }
        
        // If the supported selection is not found, select the closest sampling period value:
        if(!found)
        {
            // Uses the same closest-below selection as the two combos above.
            for(L2TidalMeasurementPeriodOptions period : L2TidalMeasurementPeriodOptions.values())
            {
                if(period.getPeriod() < samplingInterval)
                {
                    intervalCombo.select(intervalCombo.indexOf(period.getName()));
                }
                else
                {
                    if(intervalCombo.getSelectionIndex() == -1)
                    {
                        intervalCombo.select(0);
                    }
                    
                    break;
                }
            }
            
            // Get the selected index:
            int index = intervalCombo.getSelectionIndex();
            String name = intervalCombo.getItem(index);

            for(L2TidalMeasurementPeriodOptions period : L2TidalMeasurementPeriodOptions.values())
            {
                if(name.equals(period.getName()))
                {
                    // Snaps the model's bursting interval to the chosen option.
                    instrument.setBurstingInterval(period.getPeriod());
                    break;
                }
            }
        }
        
        // Add the change listener:
        intervalCombo.addSelectionListener(tidalMeasurementPeriodListener);
        
        // Create the Measurement Period label:
        tidalAveragingIntervalLabel = new Label(comp, SWT.NONE);
        tidalAveragingIntervalLabel.setText(AVERAGING_MEASUREMENT_SPEED_LABEL);
        
        // Published by role so that updateState and the listeners can reach the combos without
        // knowing which layout built them.
        measurementSpeedControl = measurementCombo;
        averagingDurationControl = durationCombo;
        averagingMeasurementPeriodControl = intervalCombo;
        
        // Hint label spanning both grid columns beneath the three rows.
        Label prefLabel = new Label(comp, SWT.NONE);

        GridData labelData = new GridData(SWT.FILL, SWT.FILL, false, false);
        labelData.horizontalSpan = 2;
        prefLabel.setLayoutData(labelData);
        prefLabel.setText(PREFERENCE_LABEL);
        
        // The builders above may have changed the count, period, duration or interval, so the
        // estimates are recomputed.
        this.setupPage.updateResourceEstimates();
    }
    
    /**
     * Builds the advanced layout from three groups: measurement speed with period/rate radios,
     * averaging duration as a time picker, and measurement period as a time picker with two
     * auto-fill buttons. As in the simple layout, model values that the controls cannot show are
     * adjusted during the build.
     */
    private void createAdvancedAveragingControls()
    {
        Composite comp = new Composite(mainComposite, style);
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.makeColumnsEqualWidth = false;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        comp.setLayout(layout);
        
        GridData data = new GridData(SWT.FILL, SWT.TOP, false, false);
        comp.setLayoutData(data);
        comp.setBackground(null);
        
        // Main controls container:
        averagingControlContainer = comp;
        
        // Create the measurement speed group:
        samplingSpeedGroup = new Group(comp, style);
        // Titled with the same label the simple layout places beside its period combo.
        samplingSpeedGroup.setText(MEASUREMENT_SPEED_GROUP_LABEL);
        
        GridLayout samplingSpeedGroupLayout = new GridLayout();
        samplingSpeedGroupLayout.numColumns = 2;
        samplingSpeedGroupLayout.makeColumnsEqualWidth = false;
        samplingSpeedGroupLayout.marginLeft = 0;
        samplingSpeedGroupLayout.marginHeight = 2;
        samplingSpeedGroup.setLayout(samplingSpeedGroupLayout);
        
        GridData samplingSpeedGroupData = new GridData(SWT.FILL, SWT.TOP, false, false);
        samplingSpeedGroup.setLayoutData(samplingSpeedGroupData);
        samplingSpeedGroup.setBackground(null);
        
        // Type selection composite:
        typeSelectionComposite = new Composite(samplingSpeedGroup, style);
        
        GridLayout typeSelectionLayout = new GridLayout();
        typeSelectionLayout.numColumns = 2;
        typeSelectionLayout.makeColumnsEqualWidth = false;
        typeSelectionLayout.marginHeight = 0;
        typeSelectionLayout.marginWidth = 0;
        typeSelectionComposite.setLayout(typeSelectionLayout);
        
        GridData typeSelectionData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        typeSelectionComposite.setLayoutData(typeSelectionData);
        typeSelectionComposite.setBackground(null);
        
        // Create the Period radio button:
        samplingPeriodSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
        // Period mode is the default; the branch below sets the final selection of both radios.
        samplingPeriodSelectionButton.setSelection(true);
        samplingPeriodSelectionButton.setText(PERIOD_RADIO_LABEL);
        samplingPeriodSelectionButton.addSelectionListener(samplingPeriodSelectionListener);
        
        // Create the Rate radio button:
        samplingRateSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
        samplingRateSelectionButton.setText(RATE_RADIO_LABEL);
        samplingRateSelectionButton.addSelectionListener(samplingRateSelectionListener);
        // Rate mode offers sub-second periods, so the rate radio is enabled only when the
        // instrument reports fast tides.
        samplingRateSelectionButton.setEnabled(instrument.hasFastTides());
        
        // Create the inner measurement speed composite:
        samplingPeriodComposite = new Composite(samplingSpeedGroup, style);
        samplingPeriodComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        GridLayout samplingPeriodCompositeLayout = new GridLayout(1, false);
        samplingPeriodCompositeLayout.marginWidth = 0;
        samplingPeriodCompositeLayout.horizontalSpacing = 1;
        samplingPeriodCompositeLayout.marginHeight = 0;
        samplingPeriodComposite.setLayout(samplingPeriodCompositeLayout);
        
        // A sub-second period on a fast-tides instrument opens in rate mode. Otherwise the period
        // picker is used, and it raises any sub-second period to 1000 ms.
        if((instrument.getLoggingSamplingPeriod().getMillis() < 1000L) && instrument.hasFastTides())
        {
            createRateControl();
            samplingPeriodSelectionButton.setSelection(false);
            samplingRateSelectionButton.setSelection(true);
        }
        else
        {
            createPeriodControl();
            samplingPeriodSelectionButton.setSelection(true);
            samplingRateSelectionButton.setSelection(false);
        }
        
        // Tidal Averaging Duration Group:
        Group averagingDurationGroup = new Group(comp, style);
        averagingDurationGroup.setText(AVERAGING_DURATION_LABEL);
        
        GridLayout averagingDurationGroupLayout = new GridLayout();
        averagingDurationGroupLayout.numColumns = 1;
        averagingDurationGroupLayout.makeColumnsEqualWidth = false;
        averagingDurationGroupLayout.marginHeight = 2;
        averagingDurationGroup.setLayout(averagingDurationGroupLayout);
        
        averagingDurationGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        averagingDurationGroup.setBackground(null);
        
        // Create the tidal averaging duration CDateTime control:
        tidalAveragingDuration = new CDateTime(averagingDurationGroup, 67108865);
        tidalAveragingDuration.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        tidalAveragingDuration.setPattern(simpletimeformat);
        // Placeholder selection; the derived duration replaces it once the count has been snapped
        // below.
        tidalAveragingDuration.setSelection(new Duration(1000L));
        // Attached before the selection is changed in code below.
        tidalAveragingDuration.addSelectionListener(averagingDurationListener);
        
        // Derived with the same count-times-period rule and sub-second snapping as the simple
        // layout.
        Integer averagingDuration = instrument.getBurstingCount() * (int)instrument.getLoggingSamplingPeriod().getMillis();
        Integer loggingSamplingPeriod = (int)instrument.getLoggingSamplingPeriod().getMillis();
        if(loggingSamplingPeriod < 1000L)
        {
            // Convert the sub-second values:
            for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
            {
                if(subSecondPeriod.getPeriod().equals(loggingSamplingPeriod))
                {
                    if(instrument.getBurstingCount() < subSecondPeriod.getSamplesPerSecond())
                    {
                        instrument.setBurstingCount(subSecondPeriod.getSamplesPerSecond());
                        averagingDuration = 1000;
                    }
                    else
                    {
                        while((instrument.getBurstingCount() % subSecondPeriod.getSamplesPerSecond()) != 0)
                        {
                            instrument.setBurstingCount(instrument.getBurstingCount() + 1);
                        }
                        
                        averagingDuration = (instrument.getBurstingCount() * 1000) / subSecondPeriod.getSamplesPerSecond();
                    }
                    
                    break;
                }
            }
        }
        
        // Unlike the simple layout, the derived duration is shown directly in the picker and
        // stored in the model without being snapped to an option.
        tidalAveragingDuration.setSelection(new Duration(averagingDuration.longValue()));
        instrument.setAveragingDuration(averagingDuration);
        
        // Published so the listeners read the duration from this picker.
        averagingDurationControl = tidalAveragingDuration;
        
        // Measurement Period Group:
        tidalMeasurementPeriodGroup = new Group(comp, style);
        tidalMeasurementPeriodGroup.setText(AVERAGING_MEASUREMENT_SPEED_LABEL);

        GridLayout tidalMeasurementGroupLayout = new GridLayout();
        tidalMeasurementGroupLayout.numColumns = 2;
        tidalMeasurementGroupLayout.makeColumnsEqualWidth = false;
        tidalMeasurementGroupLayout.marginHeight = 2;
        tidalMeasurementPeriodGroup.setLayout(tidalMeasurementGroupLayout);
        
        GridData tidalMeasurementGroupData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        tidalMeasurementPeriodGroup.setLayoutData(tidalMeasurementGroupData);
        tidalMeasurementPeriodGroup.setBackground(null);
        
        // Create the inner measurement period composite:
        averagingMeasurementPeriodComp = new Composite(tidalMeasurementPeriodGroup, style);
        
        GridLayout averagingMeasurementPeriodCompLayout = new GridLayout();
        averagingMeasurementPeriodCompLayout.numColumns = 1;
        averagingMeasurementPeriodCompLayout.makeColumnsEqualWidth = false;
        averagingMeasurementPeriodCompLayout.marginWidth = 0;
        averagingMeasurementPeriodCompLayout.marginHeight = 0;
        averagingMeasurementPeriodComp.setLayout(averagingMeasurementPeriodCompLayout);
        
        GridData averagingMeasurementPeriodCompData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        averagingMeasurementPeriodComp.setLayoutData(averagingMeasurementPeriodCompData);
        averagingMeasurementPeriodComp.setBackground(null);
        // Creates the bursting-interval picker inside the inner composite, which also sets
        // averagingMeasurementPeriodControl.
        createAveragingMeasurementPeriodControl();
        
        // Create the button composite for minimize/maximize buttons:
        Composite buttonComp = new Composite(tidalMeasurementPeriodGroup, style);
        buttonComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        // Layout the button panel:
        GridLayout buttonCompLayout = new GridLayout(2, true);
        buttonCompLayout.marginWidth = 0;
        buttonCompLayout.marginHeight = 0;
        buttonComp.setLayout(buttonCompLayout);
        
        // Fills the bursting interval from the instrument's battery-based minimum; see
        // BatterySamplingButtonListener.
        batterySamplingButton = new Button(buttonComp, SWT.NONE);
        batterySamplingButton.setImage(Activator.getDefault().getImageRegistry().get("icons/duracell.png"));
        batterySamplingButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_BATTERY_CAPACITY);
        batterySamplingButton.addSelectionListener(new BatterySamplingButtonListener());
        
        // Fills the bursting interval from memory capacity and the logging window; see
        // MinimiseSamplingPeriodListener.
        samplingMinButton = new Button(buttonComp, SWT.NONE);
        samplingMinButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        samplingMinButton.setImage(Activator.getDefault().getImageRegistry().get("icons/hardware_chip_16.png"));
        samplingMinButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_MEMORY_CAPACITY);
        samplingMinButton.addSelectionListener(new MinimiseSamplingPeriodListener());
        
        // Update gui:
        this.setupPage.updateResourceEstimates();
    }
    
    /**
     * The flag is set before the widgets are disposed, so a task already queued by the update
     * thread returns early instead of touching disposed controls.
     */
    public void dispose()
    {
        isDisposed = true;
        disposeControls(mainComposite);
    }
    
    /**
     * Disposes children depth-first before their parent. It takes any control, including a single
     * picker or combo.
     */
    private void disposeControls(Control control)
    {
       if(control instanceof Composite)
       {
           for(Control childControl : ((Composite)control).getChildren())
           {
               disposeControls(childControl);
           }
           
           control.dispose();
       }
       else
       {
           control.dispose();
       }
    }

    /**
     * While the instrument is logging, every sampling control is disabled; otherwise they are
     * enabled again. The radios and buttons are touched only in the advanced layout, because only
     * that layout creates them. If reading the logging state throws, the error is logged and the
     * controls keep their current enabled state.
     */
    public void updateState()
    {
        try
        {
            if(instrument.isLoggingEnabled())
            {
                measurementSpeedControl.setEnabled(false);
                averagingDurationControl.setEnabled(false);
                averagingMeasurementPeriodControl.setEnabled(false);
                
                if(!simpleUI)
                {
                    samplingPeriodSelectionButton.setEnabled(false);
                    samplingRateSelectionButton.setEnabled(false);
                    batterySamplingButton.setEnabled(false);
                    samplingMinButton.setEnabled(false);
                }
            }
            else
            {
                measurementSpeedControl.setEnabled(true);
                averagingDurationControl.setEnabled(true);
                averagingMeasurementPeriodControl.setEnabled(true);
                
                if(!simpleUI)
                {
                    samplingPeriodSelectionButton.setEnabled(true);
                    // Even when not logging, the rate radio stays disabled unless the instrument
                    // reports fast tides.
                    samplingRateSelectionButton.setEnabled(instrument.hasFastTides());
                    batterySamplingButton.setEnabled(true);
                    samplingMinButton.setEnabled(true);
                }
            }
        }
        catch(RBRInstrumentException e)
        {
            debugLogger.error(e.getMessage());
        }
    }
    
    /**
     * Rebuilds the averaging layout from the instrument model's current values, reading the
     * preference again, then relays out the page.
     */
    public void revert()
    {
        // Dispose of the original averaging controls:
        disposeControls(averagingControlContainer);
        
        // Populate the composite:
        populate();
        
        // Update layouts:
        updateLayouts();
    }
    
    /**
     * Relays out the inner layout first, then this composite, the parent and the sampling tab, so
     * size changes from swapped controls reach the enclosing page.
     */
    private void updateLayouts()
    {
        if(simpleUI)
        {
            updateSimpleLayouts();
        }
        else
        {
            updateAdvancedLayouts();
        }
        
        mainComposite.update();
        mainComposite.layout();
        parent.update();
        parent.layout();
        samplingTab.updateLayout();
    }
    
    /**
     * The simple layout has no nested composites of its own, so the outer layout calls are enough.
     */
    private void updateSimpleLayouts()
    {
    }
    
    /**
     * Relays out each nested advanced composite and group from the inside out, so that the new
     * picker or combo sizes are known before the container is laid out.
     */
    private void updateAdvancedLayouts()
    {
        samplingPeriodComposite.update();
        samplingPeriodComposite.layout();
        
        samplingSpeedGroup.update();
        samplingSpeedGroup.layout();
        
        averagingMeasurementPeriodComp.update();
        averagingMeasurementPeriodComp.layout();
        
        tidalMeasurementPeriodGroup.update();
        tidalMeasurementPeriodGroup.layout();
        
        averagingControlContainer.update();
        ((Composite)averagingControlContainer).layout();
    }
    
    /**
     * Builds the bursting-interval picker. The picker works in whole seconds, so an interval under
     * 1000 ms is raised to 1000 ms in both the picker and the model.
     */
    private void createAveragingMeasurementPeriodControl()
    {
        CDateTime samplingPeriod = new CDateTime(this.averagingMeasurementPeriodComp, 67108865);
        samplingPeriod.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        samplingPeriod.setPattern(simpletimeformat);

        // The model's bursting interval is an Integer of milliseconds; it is wrapped as a Duration
        // so the picker can show it.
        Duration samplingPeriodDuration = new Duration(instrument.getBurstingInterval().longValue());
        if(samplingPeriodDuration.getMillis() < 1000L)
        {
            samplingPeriod.setSelection(new Duration(1000L));
            instrument.setBurstingInterval(1000);
        }
        else
        {
            samplingPeriod.setSelection(samplingPeriodDuration);
        }
        
        samplingPeriod.addSelectionListener(tidalMeasurementPeriodListener);
        averagingMeasurementPeriodControl = samplingPeriod;
        
        // Update gui:
        this.setupPage.updateResourceEstimates();
    }
    
    /**
     * Builds the period picker for period mode. A sub-second logging period cannot be shown, so
     * both the picker and the model are set to 1000 ms.
     */
    private void createPeriodControl()
    {
        CDateTime samplingPeriod = new CDateTime(this.samplingPeriodComposite, 67108865);
        samplingPeriod.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        samplingPeriod.setPattern(simpletimeformat);
        
        Integer samplingPeriodInMillis = (int)instrument.getLoggingSamplingPeriod().getMillis();
        if(samplingPeriodInMillis < 1000L)
        {
            samplingPeriod.setSelection(new Duration(1000L));
            instrument.setLoggingSamplingPeriod(new Duration(1000L));
        }
        else
        {
            samplingPeriod.setSelection(new Duration(samplingPeriodInMillis.longValue()));
        }
        
        samplingPeriod.addSelectionListener(periodChangeListener);
        measurementSpeedControl = samplingPeriod;
        
        // Update gui:
        this.setupPage.updateResourceEstimates();
    }
    
    /**
     * Builds the rate combo with the sub-second options in enum order, so each item index equals
     * that option's ordinal. Selection here and in SubSecondComboListener relies on that. A period
     * of one second or more is replaced with the first option. A sub-second period that matches no
     * option leaves the combo without a selection.
     */
    private void createRateControl()
    {
        Combo samplingPeriod = new Combo(samplingPeriodComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        samplingPeriod.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        for(SubSecondPeriod period : SubSecondPeriod.values())
        {
            samplingPeriod.add(period.getName());
        }
        
        Integer samplingPeriodInMillis = (int)instrument.getLoggingSamplingPeriod().getMillis();
        if(samplingPeriodInMillis < 1000L)
        {
            for(SubSecondPeriod period : SubSecondPeriod.values())
            {
                if(period.getPeriod().equals(samplingPeriodInMillis))
                {
                    samplingPeriod.select(period.ordinal());
                    break;
                }
            }
        }
        else
        {
            samplingPeriod.select(0);
            instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[samplingPeriod.getSelectionIndex()].getPeriod().longValue()));
        }
        
        samplingPeriod.addSelectionListener(subSecondComboListener);
        measurementSpeedControl = samplingPeriod;
        
        // Update gui:
        this.setupPage.updateResourceEstimates();
    }
    
    /**
     * Runs on both selection and deselection events but acts only when the period radio becomes
     * selected while the rate combo is shown. It swaps the current and previous sampling periods
     * so the period used before the last switch comes back. It then recomputes the count from the
     * averaging duration and replaces the combo with a period picker.
     */
    private class SamplingPeriodSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            if(samplingPeriodSelectionButton.getSelection())
            {
                if((measurementSpeedControl != null) && (measurementSpeedControl instanceof Combo))
                {
                    Duration currentValue = instrument.getLoggingSamplingPeriod();
                    Duration previousValue = instrument.getPreviousSamplingPeriod();
                    
                    // The swap keeps the rate-mode period in the model's previous slot, so
                    // switching back to rate mode can restore it.
                    instrument.setLoggingSamplingPeriod(previousValue);
                    instrument.setPreviousSamplingPeriod(currentValue);
                    
                    Integer averagingDuration = null;
                    // Reads the averaging duration from whichever control type the current layout
                    // holds.
                    if(!(averagingDurationControl instanceof CDateTime))
                    {
                        String averagingDurationComboValue = ((Combo)averagingDurationControl).getItem(((Combo)averagingDurationControl).getSelectionIndex());
                        for(L2TidalAveragingDurationOptions option : L2TidalAveragingDurationOptions.values())
                        {
                            if(averagingDurationComboValue.equals(option.getName()))
                            {
                                averagingDuration = option.getPeriod();
                                break;
                            }
                        }
                    }
                    else
                    {
                        CDateTime duration = (CDateTime)averagingDurationControl;
                        averagingDuration = (int)duration.getSelection().getMillis();
                    }
                    
                    // For a restored sub-second period the count is whole seconds times samples
                    // per second. For example, 2500 ms at 4 samples per second gives (2500/1000)*4
                    // = 8.
                    if(instrument.getLoggingSamplingPeriod().getMillis() < 1000L)
                    {
                        // Convert the sub-second values:
                        for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
                        {
                            if(subSecondPeriod.getPeriod().equals((int)instrument.getLoggingSamplingPeriod().getMillis()))
                            {
                                //Watch for integer division errors:
                                instrument.setBurstingCount((averagingDuration / 1000) * subSecondPeriod.getSamplesPerSecond());
                                break;
                            }
                        }
                    }
                    else
                    {
                        // For example, a 60000 ms duration at a restored 2000 ms period gives a
                        // count of 30.
                        instrument.setBurstingCount(averagingDuration / (int)instrument.getLoggingSamplingPeriod().getMillis());
                    }
                    
                    // The old combo is disposed before the picker is created, because both go into
                    // the same single-column composite. createPeriodControl then raises any
                    // sub-second restored period to 1000 ms.
                    disposeControls(measurementSpeedControl);
                    createPeriodControl();
                    
                    updateLayouts();
                }
            }
        }
    }
    
    /**
     * The mirror image of the period handler. It acts only when the rate radio becomes selected
     * while the period picker is shown, restores the previous sampling period, makes it sub-second
     * if needed, recomputes the count and replaces the picker with the rate combo.
     */
    private class SamplingRateSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            if(samplingRateSelectionButton.getSelection())
            {
                if((measurementSpeedControl != null) && (measurementSpeedControl instanceof CDateTime))
                {
                    Duration currentValue = instrument.getLoggingSamplingPeriod();
                    Duration previousValue = instrument.getPreviousSamplingPeriod();
                    
                    instrument.setLoggingSamplingPeriod(previousValue);
                    instrument.setPreviousSamplingPeriod(currentValue);
                    
                    Integer averagingDuration = null;
                    if(!(averagingDurationControl instanceof CDateTime))
                    {
                        String averagingDurationComboValue = ((Combo)averagingDurationControl).getItem(((Combo)averagingDurationControl).getSelectionIndex());
                        
                        for(L2TidalAveragingDurationOptions option : L2TidalAveragingDurationOptions.values())
                        {
                            if(averagingDurationComboValue.equals(option.getName()))
                            {
                                averagingDuration = option.getPeriod();
                                break;
                            }
                        }
                    }
                    else
                    {
                        CDateTime duration = (CDateTime)averagingDurationControl;
                        averagingDuration = (int)duration.getSelection().getMillis();
                    }
                    
                    // Rate mode uses the first sub-second option here, so a period of a second or more
                    // is replaced by that option's period and the count is derived for it.
                    if(instrument.getLoggingSamplingPeriod().getMillis() >= 1000L)
                    {
                        instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[0].getPeriod().longValue()));
                    }
                    // Convert the sub-second values:
                    for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
                    {
                        // After the adjustment above, the period is matched against the sub-second
                        // options to find the samples per second for the count.
                        if(subSecondPeriod.getPeriod().equals((int)instrument.getLoggingSamplingPeriod().getMillis()))
                        {
                            //Watch for integer division errors:
                            instrument.setBurstingCount((averagingDuration / 1000) * subSecondPeriod.getSamplesPerSecond());
                            break;
                        }
                    }
                    
                    // Dispose first, then create, so that only the new combo occupies the inner
                    // composite before updateLayouts runs.
                    disposeControls(measurementSpeedControl);
                    createRateControl();
                    
                    updateLayouts();
                }
            }
        }

    }
    
    /**
     * Shared by the simple period combo and the advanced period picker. It writes the new logging
     * period, recomputes the bursting count from the current averaging duration and stores the
     * duration. All model writes happen between the two suppressNotifications calls.
     */
    private class PeriodChangeListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            // Suppress notifications while these settings change:
            instrument.suppressNotifications(true);
            
            if(!(measurementSpeedControl instanceof CDateTime))
            {
                // Combo text is mapped back to its option by name. If nothing matches, the model
                // keeps its period.
                String map = ((Combo)measurementSpeedControl).getItem(((Combo)measurementSpeedControl).getSelectionIndex());

                for(L2MeasurementPeriodOptions period : L2MeasurementPeriodOptions.values())
                {
                    if(map.equals(period.getName()))
                    {
                        instrument.setLoggingSamplingPeriod(new Duration(period.getPeriod().longValue()));
                        break;
                    }
                }
            }
            else
            {
                CDateTime val = (CDateTime)measurementSpeedControl;
                
                long millis = val.getSelection().getMillis();
                
                // Truncate to whole seconds:
                millis = (millis/1000L)*1000L;
                
                Duration duration = new Duration(millis);

                instrument.setLoggingSamplingPeriod(duration);
            }
            
            // Check the current average duration for either sampling period type:
            Integer averagingDuration = null;
            // The duration comes from the combo option in the simple layout or from the picker in
            // the advanced layout.
            if(!(averagingDurationControl instanceof CDateTime))
            {
                String averagingDurationComboValue = ((Combo)averagingDurationControl).getItem(((Combo)averagingDurationControl).getSelectionIndex());

                for(L2TidalAveragingDurationOptions option : L2TidalAveragingDurationOptions.values())
                {
                    if(averagingDurationComboValue.equals(option.getName()))
                    {
                        averagingDuration = option.getPeriod();
                        break;
                    }
                }
            }
            else
            {
                CDateTime duration = (CDateTime)averagingDurationControl;
                averagingDuration = (int)duration.getSelection().getMillis();
            }
            
            if(instrument.getLoggingSamplingPeriod().getMillis() < 1000L)
            {
                // Convert the sub-second values:
                for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
                {
                    // Only an exact sub-second option match changes the count; an unmatched
                    // sub-second period leaves the count as it was.
                    if(subSecondPeriod.getPeriod().equals((int)instrument.getLoggingSamplingPeriod().getMillis()))
                    {
                        //Watch for integer division errors:
                        instrument.setBurstingCount((averagingDuration / 1000) * subSecondPeriod.getSamplesPerSecond());
                        break;
                    }
                }
            }
            else
            {
                // For example, a 60000 ms duration with a new 7000 ms period gives a count of 8,
                // because integer division drops the remainder.
                instrument.setBurstingCount(averagingDuration / (int)instrument.getLoggingSamplingPeriod().getMillis());
            }
            // The duration is stored as well, so the schedule check refuses a period longer than
            // it, for which the count above is 0.
            instrument.setAveragingDuration(averagingDuration);

            setupPage.updateResourceEstimates();
            
            // Now we can reenable notifications:
            instrument.suppressNotifications(false);
        }
    }
    
    /**
     * Handles the advanced rate combo. The selected index picks the SubSecondPeriod directly,
     * which relies on the combo listing the enum values in order. Unlike PeriodChangeListener,
     * this handler does not bracket its writes with suppressNotifications and does not store the
     * averaging duration.
     */
    private class SubSecondComboListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            // Converting the option's Integer period to long feeds the Duration constructor.
            instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[((Combo)measurementSpeedControl).getSelectionIndex()].getPeriod().longValue()));

            Integer averagingDuration = null;
            if(!(averagingDurationControl instanceof CDateTime))
            {
                String averagingDurationComboValue = ((Combo)averagingDurationControl).getItem(((Combo)averagingDurationControl).getSelectionIndex());

                for(L2TidalAveragingDurationOptions option : L2TidalAveragingDurationOptions.values())
                {
                    if(averagingDurationComboValue.equals(option.getName()))
                    {
                        averagingDuration = option.getPeriod();
                        break;
                    }
                }
            }
            else
            {
                CDateTime duration = (CDateTime)averagingDurationControl;
                averagingDuration = (int)duration.getSelection().getMillis();
            }

            // Convert the sub-second values:
            if(instrument.getLoggingSamplingPeriod().getMillis() < 1000L)
            {
                // The newly chosen option is looked up again to get its samples per second.
                for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
                {
                    if(subSecondPeriod.getPeriod().equals((int)instrument.getLoggingSamplingPeriod().getMillis()))
                    {
                        //Watch for integer division errors:
                        instrument.setBurstingCount((averagingDuration / 1000) * subSecondPeriod.getSamplesPerSecond());
                        break;
                    }
                }
            }
            else
            {
                instrument.setBurstingCount(averagingDuration / (int)instrument.getLoggingSamplingPeriod().getMillis());
            }
            
            setupPage.updateResourceEstimates();
        }
    }
    
    /**
     * Shared by the simple duration combo and the advanced duration picker. It recomputes the
     * bursting count for the current logging period and stores the new duration.
     */
    private class AveragingDurationListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            Integer averagingDuration = null;
            if(!(averagingDurationControl instanceof CDateTime))
            {
                // The combo item text is mapped back to its duration option by name.
                String map = ((Combo)averagingDurationControl).getItem(((Combo)averagingDurationControl).getSelectionIndex());
                
                for(L2TidalAveragingDurationOptions option : L2TidalAveragingDurationOptions.values())
                {
                    if(map.equals(option.getName()))
                    {
                        averagingDuration = option.getPeriod();
                        break;
                    }
                }
            }
            else
            {
                CDateTime duration = (CDateTime)averagingDurationControl;
                // Picker values are taken as milliseconds as they stand, without cutting to whole
                // seconds.
                averagingDuration = (int)duration.getSelection().getMillis();
                
            }
            
            if(instrument.getLoggingSamplingPeriod().getMillis() < 1000L)
            {
                // Convert the sub-second values:
                for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
                {
                    if(subSecondPeriod.getPeriod().equals((int)instrument.getLoggingSamplingPeriod().getMillis()))
                    {
                        //Watch for integer division errors:
                        instrument.setBurstingCount((averagingDuration / 1000) * subSecondPeriod.getSamplesPerSecond());
                        break;
                    }
                }
            }
            else
            {
                // For example, 30000 ms at a 1000 ms period gives a count of 30.
                instrument.setBurstingCount(averagingDuration / (int)instrument.getLoggingSamplingPeriod().getMillis());
            }
            
            // Stored after the count, so both describe the same selection.
            instrument.setAveragingDuration(averagingDuration);
            
            // Update the GUI:
            setupPage.updateResourceEstimates();
        }
    }
    
    /**
     * Shared by the simple interval combo and the advanced interval picker. It writes only the
     * bursting interval, between the two suppressNotifications calls, then refreshes the
     * estimates.
     */
    private class TidalMeasurementPeriodListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            // Suppress notifications while these settings change:
            instrument.suppressNotifications(true);
            
            if(!(averagingMeasurementPeriodControl instanceof CDateTime))
            {
                // Combo item text is mapped to its option by name. If nothing matches, the
                // interval stays unchanged.
                String map = ((Combo)averagingMeasurementPeriodControl).getItem(((Combo)averagingMeasurementPeriodControl).getSelectionIndex());

                for(L2TidalMeasurementPeriodOptions period : L2TidalMeasurementPeriodOptions.values())
                {
                    if(map.equals(period.getName()))
                    {
                        instrument.setBurstingInterval(period.getPeriod());
                        break;
                    }
                }
            }
            else
            {
                CDateTime val = (CDateTime)averagingMeasurementPeriodControl;
                
                long millis = val.getSelection().getMillis();
                
                // Truncate to whole seconds:
                millis = (millis/1000L)*1000L;
                
                Duration duration = new Duration(millis);

                // Picker values are cut to whole seconds first, so 2750 ms is stored as 2000 ms.
                instrument.setBurstingInterval((int)duration.getMillis());
            }
            
            setupPage.updateResourceEstimates();
            
            // Now we can reenable notifications:
            instrument.suppressNotifications(false);
        }
    }

    /**
     * Sets the bursting interval so that the samples from the logging window just fit into memory.
     * The interval is rounded up to whole seconds, kept between 1 second and one day, and kept
     * longer than the averaging duration. For example, a 10-day window of 864000000 ms with
     * 8000000 bytes of memory and 4 channels gives 16 bytes per sample, 500000 samples, an
     * interval of 1728 ms, a rounded value of 2000 ms, and 3000 ms if the duration is 2000 ms.
     */
    protected class MinimiseSamplingPeriodListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            // Check the current average duration for either sampling period type:
            Integer samplingSpeed = (int)instrument.getLoggingSamplingPeriod().getMillis();
            // The duration is rebuilt from count times period instead of being read from a
            // control.
            Integer averagingDuration = instrument.getBurstingCount() * (int)instrument.getLoggingSamplingPeriod().getMillis();
            
            // For sub-second periods the duration is count times 1000 divided by samples per
            // second. For example, a count of 8 at 4 per second gives 2000 ms.
            if(samplingSpeed < 1000)
            {
                // Convert the sub-second values:
                for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
                {
                    if(subSecondPeriod.getPeriod().equals(samplingSpeed))
                    {
                        averagingDuration = (instrument.getBurstingCount() * 1000) / subSecondPeriod.getSamplesPerSecond();
                        break;
                    }
                }
            }
            
            // Set the intervals according to the available Memory Capacity and best fit Logging Interval:
            Long loggingStart = instrument.getLoggingStartTime().toDateTime().getMillis();
            // Both ends are converted to epoch milliseconds; their difference is the logging
            // window.
            Long loggingEnd = instrument.getLoggingEndTime().toDateTime().getMillis();
            
            // Get the total memory capacity: 
            Long totalMemory = instrument.getMemoryCapacity().longValue();
            // Each sample takes 4 bytes per instrument channel. For example, 4 channels give 16
            // bytes.
            Long sampleSize = (long)Integer.valueOf(instrument.getInstrumentChannels().length) * 4L;
            // Integer division, so a partial sample at the end of memory is not counted.
            Long maximumSamples = totalMemory / sampleSize;
            
            // Fill the memory:            
            Long filledTime = (Long)(loggingEnd - loggingStart) / (long)maximumSamples;
            
            // This is the raw per-sample spacing that fills memory exactly across the window; the
            // clamps below bound it.
            Long samplingInterval = filledTime;
            Integer minimumInterval = 1000;
            
            // Clamped to at least 1000 ms and at most 86400000 ms, which is one day.
            if(samplingInterval < minimumInterval)
            {
                samplingInterval = minimumInterval.longValue();
            }
            
            // Cap the sampling interval at one day:
            else if(samplingInterval > 86400000L)
            {
                samplingInterval = 86400000L;
            }
            
            Period period = null;
            
            // Get the best fit Sampling Period for the given interval:
            if(samplingInterval <= 1000L)
            {
                // This Period(hours, minutes, seconds, millis) is one second. After the clamp
                // above, this branch is reached only when the interval is exactly 1000 ms.
                period = new Period(0, 0, 1, 0);
                
                // Convert the sub-second values:
                for(SubSecondPeriod subSecondPeriod : SubSecondPeriod.values())
                {
                    // No break here, so the last option in enum order whose period is at least the
                    // interval replaces the one-second default.
                    if(samplingInterval <= subSecondPeriod.getPeriod())
                    {
                        period = new Period(0, 0, 0, subSecondPeriod.getPeriod());
                    }
                }
            }
            else
            {
                // Calculate the seconds value:
                int seconds = samplingInterval.intValue() / 1000;
                
                // Rounds up to a whole second. For example, 1728 ms gives 1 second, and since 1000
                // < 1728 it becomes 2 seconds.
                if((seconds * 1000) < samplingInterval)
                {
                    seconds++;
                }

                period = new Period(0, 0, seconds, 0);
            }

            // The chosen Period is turned into a millisecond Duration for the model and the
            // picker.
            Duration duration = period.toStandardDuration();
            
            // Make sure that the averaging duration is less than the measurement period:
            if(duration.getMillis() <= averagingDuration)
            {
                // The interval must exceed the averaging duration. For example, a 2000 ms interval
                // against a 2000 ms duration becomes 3000 ms.
                duration = new Duration(averagingDuration + 1000L);
            }
            else if(duration.getMillis() < 1000L)
            {
                // Only reached when the duration check above did not apply; it keeps the interval
                // at one second or more.
                duration = new Duration(1000L);
            }
            
            // Now set the new value of the bursting interval:
            instrument.setBurstingInterval((int)duration.getMillis());
            
            // Set the value on the visible component:
            ((CDateTime)averagingMeasurementPeriodControl).setSelection(duration);
            
            // Update gui:
            setupPage.updateResourceEstimates();
        }
    }
    
    /**
     * Asks the instrument for its battery-based minimum sampling period and uses it as the
     * bursting interval, raised to 1000 ms if it is shorter. If the instrument call throws, a
     * warning is logged, the model and the picker are left unchanged, and the estimates are still
     * refreshed.
     */
    protected class BatterySamplingButtonListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            try
            {
                // Maximise the logging sampling rate:
                Integer samplingPeriod = instrument.minimizeSamplingPeriodForBatteryUsage();
                
                Duration duration = new Duration(samplingPeriod.longValue());
                
                if(duration.getMillis() < 1000L)
                {
                    duration = new Duration(1L * 1000L);
                }
                
                // Model first, then the picker, so that both show the same whole-second value.
                instrument.setBurstingInterval((int)duration.getMillis());
                
                // Show the new value on the control:
                ((CDateTime) averagingMeasurementPeriodControl).setSelection(duration);
            }
            catch (RBRInstrumentException e)
            {
                // The warning records the exception's severity and message together.
                debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
            }
            
            // Update gui:
            setupPage.updateResourceEstimates();
        }
    
    }
    
    /**
     * Polling thread started by the constructor. It runs while the setup page keeps its runthreads
     * flag set, the display is alive and this object has not been disposed. It touches widgets
     * only through asyncExec tasks on the display thread.
     */
    class MainUpdateThread extends Thread
    {
        /**
         * Last instrument state seen. It starts as null, so the first poll only records the state
         * without queueing an update.
         */
        private L2State previousState;

        public MainUpdateThread()
        {
            this.previousState = null;
        }
        
        @Override
        public void run()
        {
            // The conditions are re-checked once per loop, so dispose or a closing display ends
            // the thread within about one sleep period.
            while(setupPage.runthreads && !display.isDisposed() && !isDisposed)
            {
                // If the setup page is refreshing values, update the controls:
                if(setupPage.refreshvalues)
                {
                    if(instrument != null)
                    {
                        try
                        {
                            // Check UI active and uiSetting for state change:
                            Boolean newUiState = store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED");
                            // True when the built layout already matches the preference. In that
                            // case only a change in instrument state triggers work.
                            if(simpleUI == !newUiState)
                            {
                                if(previousState == null)
                                {
                                    // The first poll records the state; later polls compare
                                    // against it.
                                    previousState = instrument.getInstrumentState();
                                }
                                else if(!previousState.equals(instrument.getInstrumentState()))
                                {
                                    // The state is recorded on the polling thread before the task
                                    // is queued, so the same change is not queued twice.
                                    previousState = instrument.getInstrumentState();
                                    
                                    display.asyncExec(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The task may run after dispose, so it returns before
                                            // touching any widget.
                                            if(isDisposed)
                                            {
                                                return;
                                            }
                                            
                                            // The preference is read again on the UI thread
                                            // because it may have changed since the poll. If it
                                            // has, the layout is rebuilt before the enabled state
                                            // is applied.
                                            if(simpleUI != !store.getBoolean("ADVANCED_SAMPLING_CONTROLS_ENABLED"))
                                            {
                                                // Dispose of the original averaging controls:
                                                disposeControls(averagingControlContainer);
                                                
                                                // Repopulate the controls:
                                                populate();
                                                updateLayouts();
                                            }
                                            
                                            // Update the state, enabling/disabling the controls:
                                            updateState();
                                        }
                                    });
                                }
                            }
                            else
                            {
                                // The layout does not match the preference, so a full rebuild is
                                // queued. populate updates simpleUI, which lets later polls see a
                                // match and stop queueing rebuilds.
                                display.asyncExec(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The same disposed check as above, since this task is
                                        // also queued for later.
                                        if(isDisposed)
                                        {
                                            return;
                                        }
                                        
                                        // Dispose of the original averaging controls:
                                        disposeControls(averagingControlContainer);
                                        
                                        // Repopulate the controls:
                                        populate();
                                        updateLayouts();
                                        // Applied after the relayout, so the rebuilt controls
                                        // reflect whether the instrument is logging.
                                        updateState();
                                    }
                                });
                            }
                        }
                        catch(RBRInstrumentException e)
                        {
                            // A failed instrument state read is logged and retried on the next
                            // poll.
                            debugLogger.error(e.getMessage());
                        }
                    }
                }
                
                try
                {
                    // One poll per second; interruption does not end the loop.
                    Thread.sleep(1000L);
                }
                catch(InterruptedException e)
                {
                    // An interrupt is only logged; the loop ends only through its own conditions.
                    debugLogger.error(e.getMessage());
                }
            }
        }
    }
}

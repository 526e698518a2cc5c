/*
 * Builds and runs a settings tab for the instrument's tide and wave sampling. It copies instrument
 * values into SWT widgets and writes user edits straight back to the ClientLoggerModel through
 * selection, modify and verify listeners. fillTab creates the tab and calls createTabContent,
 * which lays out the widgets and ends with populate, which loads the current values on the UI
 * thread. A MainUpdateThread started by the constructor calls periodicUpdate about once a second
 * while the setup page's runthreads and refreshvalues flags allow it, and the model's USER_CHANGE
 * events call it too; it enables or greys widgets by instrument state and checkbox selections. The
 * area under the wave controls shows either the estimated bandwidth and wave periods or an orange
 * warning, swapped by disposing and rebuilding labels in bandwidthComposite.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.instrument.listeners.InstrumentAltitudeListener;
import com.jalrivio.ruskin.views.properties.instrument.listeners.MeanDepthListener;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.joda.time.Duration;

/**
 * Description: TWR TAB
 */

// PS: The listener listens in case of a change in HW state and updates the UI.
public class InstrumentWavesTab implements IPropertyChangeListener {
	/**
	 * Shared by every handler below; failures from instrument calls are logged here rather than
	 * rethrown, so a failed write leaves the widget showing the user's value.
	 */
	private Logger			debugLogger = Log4JLogger.getClientLogger();

	TabFolder														folder;
	/**
	 * Reused as the style bits for the tab item and for most composites the tab creates.
	 */
	Integer															style;
	ClientLoggerModel										instrument;
	InstrumentSetupPage									setupPage;
	/**
	 * Display.getCurrent() gives a display only on a UI thread and null elsewhere, so the tab must
	 * be constructed on the UI thread; populate and periodicUpdate post their widget work to this
	 * display with asyncExec.
	 */
	protected Display										display			= Display.getCurrent();

	/**
	 * Started in the constructor; its loop runs until setupPage.runthreads goes false or the
	 * display is disposed.
	 */
	private MainUpdateThread							mainUpdateThread;
	/**
	 * Warning text color; an SWT Color holds a system resource, so it is released in dispose. It
	 * is also built from Display.getCurrent(), which ties it to construction on the UI thread.
	 */
	private final Color										ORANGE			= new Color(Display.getCurrent(), RGBConstants.ORANGE);

	/**
	 * Localized texts read from Messages once, when the class is loaded; labels and tooltips below
	 * take their text from these fields.
	 */
	public static String									BAUD_RATE_COMBO_TOOL_TIP										= Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
	public static String									BAUD_RATE_LABEL															= Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
	public static String									BAUD_RATE_LABEL_TOOL_TIP										= Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
	public static String									ENABLE_DATA_STORAGE													= Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;
	public static String									ENABLE_DATA_STORAGE_TOOL_TIP								= Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
	public static String									ENABLE_ENG_UNITS														= Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;
	public static String									ENABLE_ENG_UNITS_TOOL_TIP										= Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
	public static String									ENABLE_LED																	= Messages.InstrumentConfigurePage_ENABLE_LED;
	public static String									ENABLE_LED_TOOL_TIP													= Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
	public static String									ENABLE_STREAMING_DATA												= Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
	public static String									ENABLE_STREAMING_DATA_TOOL_TIP							= Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static String									REVERT_BUTTON																= Messages.InstrumentConfigurePage_REVERT_BUTTON;
	public static String									BANDWIDTH_LABEL															= Messages.TWRConfigurationPage_BANDWIDTH_LABEL;
	public static String									BURST_LENGTH																= Messages.TWRConfigurationPage_BURST_LENGTH;
	public static String									BURST_RATE_LABEL														= Messages.TWRConfigurationPage_BURST_RATE_LABEL;
	public static String									ENABLE_TIDE_AVERAGING												= Messages.TWRConfigurationPage_ENABLE_TIDE_AVERAGING;
	public static String									ENABLE_TIDE_AVERAGING_TOOL_TIP							= Messages.TWRConfigurationPage_ENABLE_TIDE_AVERAGING_TOOL_TIP;
	public static String									ENABLE_WAVES																= Messages.TWRConfigurationPage_ENABLE_WAVES;
	public static String									EXPECTED_WATER_DEPTH												= Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH;
	public static String									EXPECTED_WATER_DEPTH_TOOL_TIP								= Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP;
	public static String									INSTRUMENT_HEIGHT														= Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT;
	public static String									INSTRUMENT_HEIGHT_TOOL_TIP									= Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP;
	public static String									TIDE_AVERAGING_DURATION											= Messages.TWRConfigurationPage_TIDE_AVERAGING_DURATION;
	public static String									TIDE_SAMPLING_PERIOD												= Messages.TWRConfigurationPage_TIDE_SAMPLING_PERIOD;
	public static String									WAVE_PERIODS_LABEL													= Messages.TWRConfigurationPage_WAVE_PERIODS_LABEL;
	public static String									WAVE_SAMPLING_PERIOD												= Messages.TWRConfigurationPage_WAVE_SAMPLING_PERIOD;
	public static String									MISSING_ALTITUDE_OR_MEANDEPTH								= Messages.TWRConfigurePage_MISSING_ALTITUDE_OR_MEANDEPTH;
	public static String									ALTITUDE_LARGERTHAN_MEANDEPTH								= Messages.TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH;
	public static String									TAB_TITLE																= Messages.InstrumentWavesTab_TAB_TITLE;

	/**
	 * Widget fields stay null until createTabContent runs; periodicUpdate returns early while
	 * mainComposite is still null, which covers polls that arrive before the tab is built.
	 */
	private Text													instrumentAltitudeText;
	private Text													meanDepthText;
	private Button												waveEnableButton;
	private Label													meanDepthLabel;
	private Label													instrumentAltitudeLabel;
	/**
	 * The bandwidth and period labels are disposed when the warning is shown and recreated by
	 * createWaveBandwidthSection, hence the null and isDisposed checks before they are used in
	 * periodicUpdate.
	 */
	private Label													bandwidthDescriptionLabel;
	private Label													bandwidthLabel;
	private Label													periodDescriptionLabel;
	private Label													periodLabel;
	/**
	 * Exists only while the warning form is shown; createWaveBandwidthSection disposes it and
	 * createWaveBandwidthWarningSection creates it again.
	 */
	private Label													warningMessage;

	private CDateTime											tideSamplingPeriodCDateTime;
	private Combo													burstRateCombo;
	private Label													burstRateLabel;
	private Label													tideSamplingPeriodLabel;
	private Label													spinnerLabel;
	private Button												tidalAveragingButton;
	private CDateTime											tidalAveragingCDateTime;
	private Label													tidalAveragingLabel;
	private Combo													burstLengthCombo;
	private Spinner												spinner;
	private CDateTime											waveSamplingPeriod;
	private Label													waveSamplingLabel;
	private Label													burstLengthLabel;
	private WaveEnableListener							waveEnableButtonListener;
	private AveragingListener							tidalAveragingButtonListener;
	private SelectionListener									tideSamplingPeriodCDateTimeChangeListener;
	private TideAveragingTimeChangeListener			tidalAveragingCDateTimeChangeListener;
	/**
	 * Kept as fields so populate can detach them while it writes instrument values into the text
	 * boxes and attach them again afterwards.
	 */
	private MeanDepthListener									meanDepthListener;
	private InstrumentAltitudeListener				instrumentAltitudeListener;

	/**
	 * Holds either the result labels or the warning label; whichever builder runs recreates it if
	 * it is null or disposed.
	 */
	private Composite bandwidthComposite;
	/**
	 * Parent of bandwidthComposite; both bandwidth builders relayout it after adding or disposing
	 * children.
	 */
	private Composite waveGroup;
	/**
	 * The queued runnables test this composite's disposal to tell that the tab is gone.
	 */
	private Composite mainComposite;

	static final String									simpletimeformat = "hh:mm:ss";
	static final String									simpledateformat = "dd MMM yyyy HH:mm:ss";

	/**
	 * Starts the polling thread at once, before any widget exists; the mainComposite null check in
	 * periodicUpdate makes those early polls do nothing.
	 */
	public InstrumentWavesTab(InstrumentSetupPage parent, ClientLoggerModel instrument, TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
		this.instrument = instrument;
		setupPage = parent;
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
	}
	
	/**
	 * Adds the tab item and its body to the folder, then builds the content. composite.pack() runs
	 * after createTabContent so the computed size covers all the child widgets.
	 */
	public void fillTab() {
		TabItem item = new TabItem(folder, style);
		item.setText(TAB_TITLE);

		Composite composite = new Composite(folder, style);

		GridData fpdresultsgd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		GridLayout fpdresultslayout = new GridLayout();
		// No outer margin except 5 pixels on top, and no gap between rows, in a two-column grid.
		fpdresultslayout.marginHeight = 0;
		fpdresultslayout.marginTop = 5;
		fpdresultslayout.verticalSpacing = 0;
		fpdresultslayout.numColumns = 2;
		composite.setLayoutData(fpdresultsgd);
		composite.setLayout(fpdresultslayout);

		// The body becomes the item's control, so the folder shows it when this tab is selected.
		item.setControl(composite);

		createTabContent(composite);
		composite.pack();
	}
	
	/**
	 * Builds two bordered columns side by side: the left one for tide sampling, averaging and
	 * burst rate, the right one (waveGroup) for the wave controls and the bandwidth area.
	 * Listeners are attached as each widget is made, so edits through them reach the instrument at
	 * once. The method ends with populate, which fills the widgets from the instrument.
	 */
	public void createTabContent(Composite theTabBodyComposite) {
		mainComposite = new Composite(theTabBodyComposite, style);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		GridLayout twrmaininputlayout = new GridLayout();
		twrmaininputlayout.numColumns = 2;
		twrmaininputlayout.makeColumnsEqualWidth = false;
		twrmaininputlayout.verticalSpacing = 0;
		mainComposite.setLayout(twrmaininputlayout);

		// **************  TIDE SAMPLING SECTION 


		Composite leftComposite = new Composite(mainComposite, style | SWT.BORDER);
		leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout leftLayout = new GridLayout();
		leftLayout.numColumns = 2;
		leftLayout.makeColumnsEqualWidth = false;
		leftLayout.verticalSpacing = 0;
		leftComposite.setLayout(leftLayout);
        // **************  TIDE SAMPLING and TIDE AVERAGING SUBSECTION
		Composite tideSamplingGroup = new Composite(leftComposite, style);
		// Spans both columns of leftComposite so the tide rows stack above the separator and the
		// burst-rate row.
		tideSamplingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		GridLayout tideSamplingLayout = new GridLayout();
		tideSamplingLayout.numColumns = 1;
        tideSamplingLayout.makeColumnsEqualWidth = true;
        tideSamplingLayout.verticalSpacing = 0;
        tideSamplingGroup.setLayout(tideSamplingLayout);
		
        // Row that places the period picker and its label side by side.
        Composite p1 = new Composite(tideSamplingGroup, style);
        p1.setLayout(new GridLayout(2,false));
        p1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		tideSamplingPeriodCDateTime = new CDateTime(p1, 67108865);
		GridData updatePeriodGridData = new GridData(GridData.FILL_HORIZONTAL);
		updatePeriodGridData.minimumWidth = 60;
		tideSamplingPeriodCDateTime.setLayoutData(updatePeriodGridData);
		tideSamplingPeriodCDateTime.setPattern("hh:mm:ss");
		// The picker edits a duration shown as hh:mm:ss; the 1000 ms minimum keeps it at one
		// second or more.
		tideSamplingPeriodCDateTime.setMinimumDuration(new Duration(1000));
		//		Listen to the tide sampling period changes 
		tideSamplingPeriodCDateTimeChangeListener = new TideSamplingTimeChangeListener();
		tideSamplingPeriodCDateTime.addSelectionListener(tideSamplingPeriodCDateTimeChangeListener);
		tideSamplingPeriodCDateTime.pack();

		tideSamplingPeriodLabel = new Label(p1, SWT.NONE);
		GridData tideSamplingPeriodLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		tideSamplingPeriodLabel.setLayoutData(tideSamplingPeriodLabelGridData);
		tideSamplingPeriodLabel.setText(TIDE_SAMPLING_PERIOD);

		//Tidal Averaging enablement button
		tidalAveragingButton = new Button(tideSamplingGroup, SWT.CHECK );
		tidalAveragingButton.setText(ENABLE_TIDE_AVERAGING);
		tidalAveragingButton.setToolTipText(ENABLE_TIDE_AVERAGING_TOOL_TIP);
		tidalAveragingButtonListener = new AveragingListener();
		tidalAveragingButton.addSelectionListener(tidalAveragingButtonListener);

		Composite p2 = new Composite(tideSamplingGroup, style);
        p2.setLayout(new GridLayout(2,false));
        p2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		//Tide Averaging period CDateTime updating widget to display the time period picker
		tidalAveragingCDateTime = new CDateTime(p2, 67108865);
		GridData cdtGridData = new GridData(GridData.FILL_HORIZONTAL);
		cdtGridData.minimumWidth = 80;
		tidalAveragingCDateTime.setLayoutData(cdtGridData);
		tidalAveragingCDateTime.setPattern("hh:mm:ss");
		// Starts disabled; periodicUpdate and AveragingListener enable it only while the averaging
		// checkbox is ticked.
		tidalAveragingCDateTime.setEnabled(false);
		tidalAveragingCDateTime.setMinimumDuration(new Duration(1000));
		tidalAveragingCDateTimeChangeListener = new TideAveragingTimeChangeListener();
		tidalAveragingCDateTime.addSelectionListener(tidalAveragingCDateTimeChangeListener);
		tidalAveragingCDateTime.pack();

		tidalAveragingLabel = new Label(p2, SWT.NONE);
		GridData tidalAveragingLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		tidalAveragingLabel.setLayoutData(tidalAveragingLabelGridData);
		tidalAveragingLabel.setText(TIDE_AVERAGING_DURATION);


        // **************  BURST RATE (HZ) COMBO
          // burst rate combo box, used for both wave and tide sampling.
		setupPage.getFormToolkit().createSeparator(leftComposite, SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		// Read-only, so only the three listed rates can be picked. BurstRateListener parses the
		// number before "Hz", and populate maps the instrument's frequency back to an index by
		// halving it.
		burstRateCombo = new Combo(leftComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData burstRateGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		burstRateCombo.setLayoutData(burstRateGridData);
		burstRateCombo.setItems(new String[] { "1Hz", "2Hz", "4Hz" });
		burstRateCombo.pack();
		burstRateCombo.addSelectionListener(new BurstRateListener());

		burstRateLabel = new Label(leftComposite, SWT.NONE);
		burstRateLabel.setLayoutData(new GridData());
		burstRateLabel.setText(BURST_RATE_LABEL);


		// **************  WAVE 

	
		waveGroup = new Composite(mainComposite, style | SWT.BORDER);
		// Grabs vertical space so the wave column stretches to the height of the tide column.
		waveGroup.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		GridLayout waveGroupLayout = new GridLayout();
		waveGroupLayout.numColumns = 1;
		waveGroupLayout.makeColumnsEqualWidth = false;
		waveGroupLayout.verticalSpacing = 0;
		waveGroup.setLayout(waveGroupLayout);
        

        // **************  WAVE ENABLE BUTTON
		//Wave enablement button
		waveEnableButton = new Button(waveGroup, SWT.CHECK );
		waveEnableButton.setText(ENABLE_WAVES);
		waveEnableButtonListener = new WaveEnableListener();
		waveEnableButton.addSelectionListener(waveEnableButtonListener);


        // **************  WAVE SAMPLING SECTION 
		Composite waveSamplingGroup = new Composite(waveGroup, style);
		waveSamplingGroup.setLayout(new GridLayout(2, false));
		waveSamplingGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Its increment is later set to the logging period, in populate and in
		// TideSamplingTimeChangeListener, so the picker steps in whole logging periods.
		waveSamplingPeriod = new CDateTime(waveSamplingGroup, 67117057);
		GridData t12 = new GridData(GridData.FILL_HORIZONTAL);
		t12.widthHint = 40;
		waveSamplingPeriod.setLayoutData(t12);
		waveSamplingPeriod.setPattern("hh:mm:ss");
		waveSamplingPeriod.addSelectionListener(new WaveSamplingPeriodListener());

		waveSamplingLabel = new Label(waveSamplingGroup, SWT.NONE);
		GridData waveSamplingLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		waveSamplingLabel.setLayoutData(waveSamplingLabelGridData);
		waveSamplingLabel.setText(WAVE_SAMPLING_PERIOD);


        // **************  BURST LENGTH
		Composite waveBurstGroup = new Composite(waveGroup, style);
		waveBurstGroup.setLayout(new GridLayout(2, false));
		waveBurstGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		burstLengthCombo = new Combo(waveBurstGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData b1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		burstLengthCombo.setLayoutData(b1);
		burstLengthCombo.setItems(new String[] { "512", "1024", "2048", "4096" });
		// Starts disabled; periodicUpdate enables it only while the wave checkbox is ticked.
		burstLengthCombo.setEnabled(false);
		burstLengthCombo.pack();
		burstLengthCombo.addSelectionListener(new BurstLengthListener());

		burstLengthLabel = new Label(waveBurstGroup, SWT.NONE);
		GridData wb= new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		burstLengthLabel.setLayoutData(wb);
		burstLengthLabel.setText(BURST_LENGTH);


        // **************  Instrument Altitude Input
		//Instrument Altitude Textbox
		instrumentAltitudeText = new Text(waveBurstGroup, SWT.BORDER);
		setupPage.getFormToolkit().adapt(instrumentAltitudeText, true, true);
		GridData instrumentAltitudeGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		instrumentAltitudeGridData.widthHint = 65;
		instrumentAltitudeText.setLayoutData(instrumentAltitudeGridData);
		instrumentAltitudeText.setTextLimit(7);
		instrumentAltitudeText.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);
		instrumentAltitudeListener = new InstrumentAltitudeListener(instrument);
		instrumentAltitudeText.addModifyListener(instrumentAltitudeListener);
		instrumentAltitudeText.addVerifyListener(instrumentAltitudeListener);

		//Instrument Height label
		instrumentAltitudeLabel = new Label(waveBurstGroup, SWT.SHADOW_NONE);
		GridData instrumentAltitudeLabelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		instrumentAltitudeLabel.setLayoutData(instrumentAltitudeLabelGridData);
		instrumentAltitudeLabel.setText(INSTRUMENT_HEIGHT);
		instrumentAltitudeLabel.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);

        // **************  Mean Depth Input 
		//Mean depth textbox 
		meanDepthText = new Text(waveBurstGroup, SWT.BORDER);
		GridData meanDepthGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		meanDepthText.setLayoutData(meanDepthGridData);
		// The GridData is held by reference, so setting widthHint after setLayoutData still takes
		// effect at the next layout.
		meanDepthGridData.widthHint = 65;
		meanDepthText.setTextLimit(7);
		meanDepthText.setToolTipText(EXPECTED_WATER_DEPTH_TOOL_TIP);
		meanDepthListener = new MeanDepthListener(instrument);
		meanDepthText.addModifyListener(meanDepthListener);
		meanDepthText.addVerifyListener(meanDepthListener);

		//Mean depth label
		meanDepthLabel = new Label(waveBurstGroup, SWT.SHADOW_NONE);
		GridData meanDepthLabelGridData = new GridData();
		meanDepthLabel.setLayoutData(meanDepthLabelGridData);
		meanDepthLabel.setText(EXPECTED_WATER_DEPTH);
		meanDepthLabel.setToolTipText(EXPECTED_WATER_DEPTH_TOOL_TIP);


        // **********************  Wave Bandwidth and Wave Period Results 
		// Wave Bandwidth: Wave Description Label and Value Label Area
		createWaveBandwidthSection();

		// Only queues the loading of values; the widgets show instrument data once the UI thread
		// runs the queued work.
		populate();
	}

	/**
	 * Puts the bandwidth area into its results form. It disposes any warning label and recreates
	 * only the composite and labels that are missing or disposed, so repeated calls keep existing
	 * widgets and their text. Creation order pairs each description with its value in the
	 * two-column grid. The value labels start hidden; setbandwidth fills and shows them.
	 */
	private void createWaveBandwidthSection() {
		if (warningMessage != null && !warningMessage.isDisposed())
			warningMessage.dispose();
		if (bandwidthComposite == null || bandwidthComposite.isDisposed()) {
			bandwidthComposite = new Composite(waveGroup, style);
			bandwidthComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			GridLayout bandwidthlayout = new GridLayout();
			bandwidthlayout.numColumns = 2;
			bandwidthlayout.makeColumnsEqualWidth = false;
			bandwidthlayout.verticalSpacing = 2;
			bandwidthComposite.setLayout(bandwidthlayout);
		}
		if (bandwidthDescriptionLabel == null || bandwidthDescriptionLabel.isDisposed()) {
			bandwidthDescriptionLabel = new Label(bandwidthComposite, SWT.NONE);
			bandwidthDescriptionLabel.setLayoutData(new GridData());
			bandwidthDescriptionLabel.setText(BANDWIDTH_LABEL);
		}
		if (bandwidthLabel == null || bandwidthLabel.isDisposed()) {
			bandwidthLabel = new Label(bandwidthComposite, SWT.NONE);
			GridData bandwidthGridData = new GridData();
			bandwidthGridData.widthHint = 150;
			bandwidthLabel.setLayoutData(bandwidthGridData);
			bandwidthLabel.setVisible(false);
		}
		if (periodDescriptionLabel == null || periodDescriptionLabel.isDisposed()) {
			periodDescriptionLabel = new Label(bandwidthComposite, SWT.NONE);
			periodDescriptionLabel.setLayoutData(new GridData());
			periodDescriptionLabel.setText(WAVE_PERIODS_LABEL);
		}
		if (periodLabel == null || periodLabel.isDisposed()) {
			periodLabel = new Label(bandwidthComposite, SWT.NONE);
			GridData periodGridData = new GridData();
			periodGridData.widthHint = 150;
			periodLabel.setLayoutData(periodGridData);
			periodLabel.setVisible(false);
		}
		// Relayout is needed because children were added or disposed after the first layout.
		waveGroup.layout(true);
	}

	/**
	 * Reacts only to the model's USER_CHANGE property and only while the page's refreshvalues flag
	 * is set; all other events are ignored.
	 */
	public void propertyChange(PropertyChangeEvent arg0) {
		if (AbstractLoggerModel.InstrumentOperation.USER_CHANGE.toString().equals(arg0.getProperty())) {
			if (setupPage.refreshvalues ) {
				periodicUpdate();
			}
		}
	}
	
	/**
	 * Loads instrument values into the widgets. The tab stops listening to the model while it
	 * refreshes and listens again at the end. The widget writes are queued with asyncExec, so they
	 * run later on the UI thread, after this method has returned and the listener is back.
	 */
	public void populate() {
		debugLogger.info("TWRconfig page active");
		instrument.removePropertyChangeListener(this);
		instrumentAltitudeText.removeVerifyListener(instrumentAltitudeListener);
		display.asyncExec(new Runnable() {
			public void run() {
				// The tab can be disposed between queueing this runnable and running it.
				if (mainComposite.isDisposed()) {
					return;
				}
				try {
					if (instrument.hasWaves()) {
						// The listeners are removed so the height and depth read from the instrument
						// are not passed through them as if the user had typed them.
						instrumentAltitudeText.removeVerifyListener(instrumentAltitudeListener);
						instrumentAltitudeText.removeModifyListener(instrumentAltitudeListener);
						instrumentAltitudeText.setText(instrument.getWavesInstrumentHeight().toString());
						instrumentAltitudeText.addModifyListener(instrumentAltitudeListener);
						instrumentAltitudeText.addVerifyListener(instrumentAltitudeListener);
						meanDepthText.removeVerifyListener(meanDepthListener);
						meanDepthText.removeModifyListener(meanDepthListener);
						meanDepthText.setText(instrument.getWavesMeanDepth().toString());
						meanDepthText.addModifyListener(meanDepthListener);
						meanDepthText.addVerifyListener(meanDepthListener);

						// The frequency maps to an item index by integer halving: 1 gives 0
						// ("1Hz"), 2 gives 1 ("2Hz"), 4 gives 2 ("4Hz").
						int sampFreq = instrument.getWavesTideWaveSamplingFrequency();
						burstRateCombo.setText(burstRateCombo.getItem(sampFreq / 2));

						waveSamplingPeriod.setSelection(instrument.getWavesWaveSamplingPeriod());
						// The wave picker steps in units of the logging period, while the tide
						// picker shows that logging period itself.
						waveSamplingPeriod.setIncrement(instrument.getLoggingSamplingPeriod());
						tideSamplingPeriodCDateTime.setSelection(instrument.getLoggingSamplingPeriod());

						// Button.setSelection sends no selection event, so AveragingListener does
						// not run here; the enablement of the averaging picker is left to
						// periodicUpdate.
						tidalAveragingButton.setSelection(instrument.isAveragingEnabled());
						// The instrument stores seconds and the picker takes milliseconds: 300 s
						// becomes 300000 ms, shown as 00:05:00.
						tidalAveragingCDateTime.setSelection(new Duration(instrument.getAveragingDurationInSeconds() * 1000));

						waveEnableButton.setSelection(instrument.isWavesEnabled());

						// A null or non-positive stored length is replaced by the first item, 512,
						// which is also written back to the instrument. On a read-only Combo,
						// setText selects the matching item, so getSelectionIndex returns 0 here.
						if (instrument.getWavesWaveBurstLength() != null && instrument.getWavesWaveBurstLength() > 0)
							burstLengthCombo.setText(instrument.getWavesWaveBurstLength().toString());
						else {
							burstLengthCombo.setText(burstLengthCombo.getItem(0));
							instrument.setWavesWaveBurstLength(Integer.parseInt(burstLengthCombo.getItem(burstLengthCombo.getSelectionIndex())));
						}
					}
					else {  // case instrument does not do Waves
						// An instrument without waves gets every control on the tab greyed,
						// including the tide ones.
						WidgetUtilities.deactivate(instrumentAltitudeText);
						WidgetUtilities.deactivate(instrumentAltitudeLabel);
						WidgetUtilities.deactivate(meanDepthText);
						WidgetUtilities.deactivate(meanDepthLabel);
						
						WidgetUtilities.deactivate(burstRateCombo);
						WidgetUtilities.deactivate(burstRateLabel);
						
						WidgetUtilities.deactivate(waveSamplingPeriod);
						WidgetUtilities.deactivate(waveSamplingLabel);
						WidgetUtilities.deactivate(tideSamplingPeriodCDateTime);
						WidgetUtilities.deactivate(tideSamplingPeriodLabel);
						WidgetUtilities.deactivate(tidalAveragingButton);
						WidgetUtilities.deactivate(tidalAveragingCDateTime);
						WidgetUtilities.deactivate(tidalAveragingLabel);
						WidgetUtilities.deactivate(waveEnableButton);
						WidgetUtilities.deactivate(burstLengthCombo);
						WidgetUtilities.deactivate(burstLengthLabel);
						
						WidgetUtilities.deactivate(bandwidthDescriptionLabel);
						WidgetUtilities.deactivate(bandwidthLabel);
						WidgetUtilities.deactivate(periodDescriptionLabel);
						WidgetUtilities.deactivate(periodLabel);
						
						WidgetUtilities.deactivate(warningMessage);
						WidgetUtilities.deactivate(spinnerLabel);
						WidgetUtilities.deactivate(spinner);
					}

				} catch (RBRInstrumentException e2) {
					// Besides logging, the severity and message are passed on through the
					// instrument's iwh member.
					debugLogger.error(e2.getSeverity() + ":" + e2.getMessage());
					instrument.iwh.notifyClientProblem(e2.getSeverity(), e2.getMessage());
				}
			}
		});
		
		// Listening resumes here, before the queued runnable has run.
		instrument.addPropertyChangeListener(this);
		instrumentAltitudeText.addVerifyListener(instrumentAltitudeListener);
	}

	/**
	 * Activates or disables the widgets according to the state of the instrument.
	 */
	private void periodicUpdate() {
		// Queues its work on the UI thread, so the polling thread, propertyChange and
		// WaveEnableListener can all call it.
		display.asyncExec(new Runnable() {
			public void run() {
				// Skips the update when the tab is not built yet, already disposed, or the setup
				// page is not active.
				if(mainComposite ==null || mainComposite.isDisposed() || !setupPage.isActive()) return; 
				
				try {
					if (instrument.hasWaves()) {
						
						
						RBRInstrumentState instState = instrument.getInstrumentState();
						// While logging, waiting to log or erasing memory, every input is greyed
						// whatever the checkboxes say.
						if (instState == RBRInstrumentState.STATE_LOGGING 
						||	instState == RBRInstrumentState.STATE_NOT_YET_LOGGING 
						||  instState == RBRInstrumentState.STATE_ERASING_MEMORY )
						{
                           
							// Early out, all gets disabled. No need to check individual widgets 
							WidgetUtilities.deactivate(meanDepthText);
							WidgetUtilities.deactivate(instrumentAltitudeText);
							WidgetUtilities.deactivate(instrumentAltitudeLabel);
							WidgetUtilities.deactivate(burstRateCombo);
							WidgetUtilities.deactivate(tideSamplingPeriodCDateTime);
							WidgetUtilities.deactivate(spinnerLabel);
							WidgetUtilities.deactivate(tideSamplingPeriodLabel);
							WidgetUtilities.deactivate(tidalAveragingButton);
							WidgetUtilities.deactivate(tidalAveragingCDateTime);
							WidgetUtilities.deactivate(tidalAveragingLabel);
							WidgetUtilities.deactivate(waveEnableButton);
							WidgetUtilities.deactivate(waveSamplingPeriod);
							WidgetUtilities.deactivate(spinner);
							WidgetUtilities.deactivate(waveSamplingLabel);
							WidgetUtilities.deactivate(burstLengthCombo);
							WidgetUtilities.deactivate(meanDepthLabel);
							WidgetUtilities.deactivate(burstLengthLabel);
							if(bandwidthDescriptionLabel != null && !bandwidthDescriptionLabel.isDisposed())
								WidgetUtilities.deactivate(bandwidthDescriptionLabel);
							if(periodDescriptionLabel != null && !periodDescriptionLabel.isDisposed())
								WidgetUtilities.deactivate(periodDescriptionLabel);
							WidgetUtilities.deactivate(burstRateLabel);
						} // end early out no more activity for grayed out widgets in logging state 
						else { 
							{
								// The burst rate combo is activated first and may be greyed again
								// a few lines down; the later decision wins.
								WidgetUtilities.activate(burstRateCombo);
								WidgetUtilities.activate(tideSamplingPeriodCDateTime);
								
								WidgetUtilities.activate(tidalAveragingButton);
								if (tidalAveragingButton.getSelection()) {
									WidgetUtilities.activate(tidalAveragingCDateTime);
									WidgetUtilities.activate(tidalAveragingLabel);
								} else {
									WidgetUtilities.deactivate(tidalAveragingCDateTime);
									WidgetUtilities.deactivate(tidalAveragingLabel);
								}
								WidgetUtilities.activate(waveEnableButton);
								// Burst rate serves both wave and averaging sampling, so it stays
								// enabled when either checkbox is ticked; for example waves off
								// with averaging on keeps it enabled.
								if (waveEnableButton.getSelection() || tidalAveragingButton.getSelection()) {
									WidgetUtilities.activate(burstRateCombo);
									WidgetUtilities.activate(burstRateLabel);
								} else {
									WidgetUtilities.deactivate(burstRateCombo);
									WidgetUtilities.deactivate(burstRateLabel);
								}
								
								// The wave sampling, burst length, depth and altitude controls
								// follow the wave checkbox only.
								if (waveEnableButton.getSelection()) {
									
									WidgetUtilities.activate(spinnerLabel);
									WidgetUtilities.activate(waveSamplingPeriod);
									WidgetUtilities.activate(spinner);
									WidgetUtilities.activate(waveSamplingLabel);
									WidgetUtilities.activate(burstLengthCombo);
									WidgetUtilities.activate(burstLengthLabel);
									
									if(bandwidthDescriptionLabel != null && !bandwidthDescriptionLabel.isDisposed())
										WidgetUtilities.activate(bandwidthDescriptionLabel);
									if(periodDescriptionLabel != null && !periodDescriptionLabel.isDisposed())
										WidgetUtilities.activate(periodDescriptionLabel);
										
									WidgetUtilities.activate(meanDepthText);
									WidgetUtilities.activate(instrumentAltitudeText);
									WidgetUtilities.activate(instrumentAltitudeLabel);
									WidgetUtilities.activate(meanDepthLabel);
								} else {

									WidgetUtilities.deactivate(spinnerLabel);
									WidgetUtilities.deactivate(waveSamplingPeriod);
									WidgetUtilities.deactivate(spinner);
									WidgetUtilities.deactivate(waveSamplingLabel);
									WidgetUtilities.deactivate(burstLengthCombo);
									WidgetUtilities.deactivate(burstLengthLabel);
									
									if(bandwidthDescriptionLabel != null && !bandwidthDescriptionLabel.isDisposed())
										WidgetUtilities.deactivate(bandwidthDescriptionLabel);
									if(periodDescriptionLabel != null && !periodDescriptionLabel.isDisposed())
										WidgetUtilities.deactivate(periodDescriptionLabel);
										
									WidgetUtilities.deactivate(meanDepthText);
									WidgetUtilities.deactivate(instrumentAltitudeText);
									WidgetUtilities.deactivate(instrumentAltitudeLabel);
									WidgetUtilities.deactivate(meanDepthLabel);
								}
								// With waves on, an empty depth or altitude text shows the
								// missing-value warning instead of calling setbandwidth, which
								// parses both texts as numbers. With waves off, the results form
								// is rebuilt and its value labels hidden.
								if (waveEnableButton.getSelection()) {
									if (meanDepthText.getText().equalsIgnoreCase("")
											|| instrumentAltitudeText.getText().equalsIgnoreCase(""))
										createWaveBandwidthWarningSection(MISSING_ALTITUDE_OR_MEANDEPTH);
									else
										setbandwidth();
								}
								else {
									createWaveBandwidthSection();
									bandwidthLabel.setVisible(false);
									periodLabel.setVisible(false);
								}
								
							}
						} // end of else early out not logging 
						
					} else {  // end of if waves - else no waves 
						
						// An instrument without waves gets the same all-greyed state as in
						// populate.
						WidgetUtilities.deactivate(instrumentAltitudeText);
						WidgetUtilities.deactivate(instrumentAltitudeLabel);
						WidgetUtilities.deactivate(meanDepthText);
						WidgetUtilities.deactivate(meanDepthLabel);
						
						WidgetUtilities.deactivate(burstRateCombo);
						WidgetUtilities.deactivate(burstRateLabel);
						
						WidgetUtilities.deactivate(waveSamplingPeriod);
						WidgetUtilities.deactivate(waveSamplingLabel);
						WidgetUtilities.deactivate(tideSamplingPeriodCDateTime);
						WidgetUtilities.deactivate(tideSamplingPeriodLabel);
						WidgetUtilities.deactivate(tidalAveragingButton);
						WidgetUtilities.deactivate(tidalAveragingCDateTime);
						WidgetUtilities.deactivate(tidalAveragingLabel);
						WidgetUtilities.deactivate(waveEnableButton);
						WidgetUtilities.deactivate(burstLengthCombo);
						WidgetUtilities.deactivate(burstLengthLabel);
						
						WidgetUtilities.deactivate(bandwidthDescriptionLabel);
						WidgetUtilities.deactivate(bandwidthLabel);
						WidgetUtilities.deactivate(periodDescriptionLabel);
						WidgetUtilities.deactivate(periodLabel);
						
						WidgetUtilities.deactivate(warningMessage);
						WidgetUtilities.deactivate(spinnerLabel);
						WidgetUtilities.deactivate(spinner);
					}
				} catch (RBRInstrumentException e2) {
					// Errors here are only logged; the widgets keep whatever state they had before
					// the failed call.
					debugLogger.error(e2.getMessage());
				}
			}
		});
	}

	/**
	 * Shows the instrument's estimated wave bandwidth and the matching period range. Periods are
	 * the reciprocals of the frequencies with the ends swapped, since the highest frequency gives
	 * the shortest period: for 0.0500 to 0.5000 Hz, wavePeriods runs from 1/0.5 = 2.00 to 1/0.05 =
	 * 20.00 secs. A depth below the altitude shows the altitude warning, and waves disabled on the
	 * instrument shows the missing-value warning.
	 */
	protected void setbandwidth() {
		try {
			if (instrument.isWavesEnabled()) {
				// Depth equal to the altitude passes; only a strictly smaller depth is turned
				// away.
				if (Double.parseDouble(meanDepthText.getText()) >= Double.parseDouble(instrumentAltitudeText.getText())) {
					Double[] bandwidth = instrument.getWavesEstimatedBandwidthFrequencies();
					// Four decimals for frequencies here, two for periods below.
					DecimalFormat df = new DecimalFormat("0.0000");
					String bandwidthStr = (df.format(bandwidth[0]) + " to "
							+ df.format(bandwidth[1]) + " Hz");

					Double[] wavePeriods = { 0.0, 0.0 };

					wavePeriods[0] = 1 / bandwidth[1];
					wavePeriods[1] = 1 / bandwidth[0];

					DecimalFormat df2 = new DecimalFormat("0.00");
					String wavePeriodsStr = (df2.format(wavePeriods[0]) + " to " + df2.format(wavePeriods[1]) + " secs");

					// The results form is rebuilt first because an earlier warning may have
					// disposed these labels.
					createWaveBandwidthSection();
					bandwidthLabel.setText(bandwidthStr);
					periodLabel.setText(wavePeriodsStr);
					bandwidthDescriptionLabel.setEnabled(true);
					bandwidthLabel.setVisible(true);
					periodDescriptionLabel.setEnabled(true);
					periodLabel.setVisible(true);
				}
				else
					createWaveBandwidthWarningSection(ALTITUDE_LARGERTHAN_MEANDEPTH);
			}
			else
				createWaveBandwidthWarningSection(MISSING_ALTITUDE_OR_MEANDEPTH);
		} catch (RBRInstrumentException e2) {
			debugLogger.error(e2.getMessage());
		}
	}
	/**
	 * Puts the bandwidth area into its warning form. It disposes the four result labels, makes
	 * sure the composite exists, and creates the orange warning label once, spanning both columns
	 * and two rows; later calls only replace its text. A null message falls back to the
	 * missing-value text.
	 */
	private void createWaveBandwidthWarningSection(String warningMsg) {
		if (periodLabel != null && !periodLabel.isDisposed())
			periodLabel.dispose();
		if (periodDescriptionLabel != null && !periodDescriptionLabel.isDisposed())
			periodDescriptionLabel.dispose();
		if (bandwidthLabel != null && !bandwidthLabel.isDisposed())
			bandwidthLabel.dispose();
		if (bandwidthDescriptionLabel != null && !bandwidthDescriptionLabel.isDisposed())
			bandwidthDescriptionLabel.dispose();
		if (bandwidthComposite == null || bandwidthComposite.isDisposed()) {
			bandwidthComposite = new Composite(waveGroup, SWT.NONE);
			bandwidthComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			GridLayout bandwidthlayout = new GridLayout();
			bandwidthlayout.numColumns = 2;
			bandwidthlayout.makeColumnsEqualWidth = false;
			bandwidthlayout.verticalSpacing = 2;
			bandwidthComposite.setLayout(bandwidthlayout);
		}
		if (warningMessage == null || warningMessage.isDisposed()) {
			warningMessage = new Label(bandwidthComposite, SWT.NONE);
			GridData periodWarningGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 2);
			periodWarningGridData.widthHint = 300;
			warningMessage.setLayoutData(periodWarningGridData);
			warningMessage.setForeground(ORANGE);
		}
		if (warningMsg == null)
			warningMessage.setText(MISSING_ALTITUDE_OR_MEANDEPTH);
		else
			warningMessage.setText(warningMsg);
		waveGroup.layout(true);
	}
	
	/**
	 * Detaches the tab from the model and frees the color. The polling thread stops only through
	 * its own loop conditions, not here.
	 */
	public void dispose() {
		instrument.removePropertyChangeListener(this);
		ORANGE.dispose();
	}

	/**
	 * Writes the wave picker's duration to the instrument each time the user changes it.
	 */
	class WaveSamplingPeriodListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			try {
				instrument.setWavesWaveSamplingPeriod(waveSamplingPeriod.getSelection());
			} catch (RBRInstrumentException e2) {
				debugLogger.error(e2.getMessage());
			}
		}
	}

	
	/**
	 * Writes the wave flag, then calls periodicUpdate so the dependent widgets change state at
	 * once rather than on the next poll.
	 */
	class WaveEnableListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			try {
				instrument.setWavesEnabled(waveEnableButton.getSelection());
				periodicUpdate();
			} catch (RBRInstrumentException e2) {
				debugLogger.error(e2.getMessage());
			}
		}
	}

	
	/**
	 * Items are plain numbers, so the selected text parses directly: "2048" gives 2048.
	 */
	class BurstLengthListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			try {
				String waveBurstLength = burstLengthCombo.getItem(burstLengthCombo.getSelectionIndex());
				instrument.setWavesWaveBurstLength(Integer.parseInt(waveBurstLength));
			} catch (RBRInstrumentException e2) {
				debugLogger.error(e2.getMessage());
			}
		}
	}

	
	/**
	 * Drops the last two characters, "Hz", before parsing: "4Hz" gives "4" and then 4, the same
	 * units that populate halves to find the index.
	 */
	class BurstRateListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			try {
				String waveFrequency = burstRateCombo.getItem(burstRateCombo.getSelectionIndex());
				instrument.setWavesTideWaveSamplingFrequency(Integer.parseInt(waveFrequency.substring(0, waveFrequency.length() - 2)));
			} catch (RBRInstrumentException e2) {
				debugLogger.error(e2.getMessage());
			}
		}
	}

	/**
	 * Writes the new tide (logging) sampling period, then recomputes the wave sampling period as a
	 * whole multiple of the logging period the instrument reports back. The old wave-to-logging
	 * ratio is kept, rounded up, but capped so the wave period stays under a day.
	 */
	class TideSamplingTimeChangeListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			
			try {
				Long oldLogPeriod  = instrument.getLoggingSamplingPeriod().getMillis();   ;
				Long oldWavePeriod = instrument.getWavesWaveSamplingPeriod().getMillis();
				Double oldRatio  = oldWavePeriod.doubleValue() / oldLogPeriod.doubleValue();  
				// The multiplier is taken from the old periods before the new logging period is
				// written, because the write changes what getLoggingSamplingPeriod returns.
				// Example: old logging 1000 ms and old wave 1500 ms give a ratio of 1.5, so
				// minCeil is 2. maxFloor is worked out once the new logging period is read back,
				// as the number of new logging periods that fit in one second short of a day.
				long  minCeil = new Double(Math.ceil(oldRatio)).longValue();
				
				instrument.setLoggingSamplingPeriod(tideSamplingPeriodCDateTime.getSelection());

				// after changing the logger sampling period, need to read it back for correctness  
				long newLogPeriod   = instrument.getLoggingSamplingPeriod().getMillis();;
				// Continuing the example: a new logging period of 2000 ms gives maxFloor =
				// floor(86399000 / 2000) = 43199, so min(2, 43199) = 2 and the wave period becomes
				// 4000 ms. A 60000 ms logging period would cap the multiple at 1439.
				long maxFloor = new Double(Math.floor(new Double( 86399000 ) / (double) newLogPeriod)).longValue(); // one second short of a day
				// keep the wave period a multiple of the new logging period: Min( ceil() , floor() )
				Duration newWavePeriod = new Duration ( newLogPeriod * Math.min(minCeil, maxFloor)  );
				// The increment is set before the selection so the picker steps in logging-period
				// units; the same duration is then written to the instrument.
				waveSamplingPeriod.setIncrement(instrument.getLoggingSamplingPeriod());
				waveSamplingPeriod.setSelection(newWavePeriod);
				instrument.setWavesWaveSamplingPeriod(newWavePeriod);
			
			} catch (RBRInstrumentException e2) {
				debugLogger.error(e2.getSeverity() + ":" + e2.getMessage());
			}
		}
	}

	/**
	 * Integer division drops any fraction of a second: 90500 ms is written as 90 s.
	 */
	private class TideAveragingTimeChangeListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			try {
				Long timePeriodInSeconds = tidalAveragingCDateTime.getSelection().getMillis() / 1000;
				instrument.setAveragingDurationInSeconds(timePeriodInSeconds.intValue());
			} catch (RBRInstrumentException e2) {
				debugLogger.error("Failed to alter the Tide averaging period: " + e2.getMessage());
			}
		}
	}

	
	/**
	 * Writes the averaging flag; when turning it on, it also pushes the picker's current duration
	 * so the instrument and picker agree. Burst-rate enablement is recomputed with the same
	 * either-checkbox rule periodicUpdate uses.
	 */
	class AveragingListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			try {
				instrument.setAveragingEnabled(tidalAveragingButton.getSelection());
				if (tidalAveragingButton.getSelection()) {
					WidgetUtilities.activate(tidalAveragingCDateTime);
					Long timePeriodInSeconds = tidalAveragingCDateTime.getSelection().getMillis() / 1000;
					instrument.setAveragingDurationInSeconds(timePeriodInSeconds.intValue());
				} else {
					WidgetUtilities.deactivate(tidalAveragingCDateTime);
				}
				if (waveEnableButton.getSelection() || tidalAveragingButton.getSelection()) {
					WidgetUtilities.activate(burstRateCombo);
					WidgetUtilities.activate(burstRateLabel);
				} else {
					WidgetUtilities.deactivate(burstRateCombo);
					WidgetUtilities.deactivate(burstRateLabel);
				}
			} catch (RBRInstrumentException e2) {
				debugLogger.error(e2.getMessage());
			}
		}
	}



	/**
	 * Reloads every widget from the instrument's current values through populate.
	 */
	public void revert() {
		debugLogger.info("Reverting HW to UI");
		populate();
	}
	
	/**
	 * Polls about once a second. While the page's runthreads flag is set and the display is alive,
	 * it calls periodicUpdate whenever refreshvalues is set and an instrument is present. It only
	 * reads flags off the UI thread, because the widget work itself goes through asyncExec. An
	 * interrupt during the sleep is logged and the loop carries on.
	 */
	class MainUpdateThread extends Thread {
		@Override
		public void run() {
			while (setupPage.runthreads && !display.isDisposed())
			{
				if (setupPage.refreshvalues && instrument!=null)
						periodicUpdate();
				try { Thread.sleep(1000); }
				catch (InterruptedException e) { debugLogger.error(e.getMessage());	}
			}
		}
	}; // MainUpdateThread



}

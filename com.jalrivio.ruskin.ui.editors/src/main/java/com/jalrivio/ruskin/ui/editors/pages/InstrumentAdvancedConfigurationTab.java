/*
 * Builds and keeps current an SWT tab of advanced instrument settings: averaging, 6 Hz profiling,
 * thresholding with hysteresis, and per-channel auto-ranging gain. fillTab adds the tab item and
 * calls createTabContent, which creates every widget, registers this object with the instrument
 * model as a property-change listener, and calls populate to load the widgets from the instrument.
 * Each widget listener writes its change straight to the instrument model. USER_CHANGE events from
 * the model and a background thread started in the constructor both call periodicUpdate, which
 * enables or disables widgets on the UI thread from the instrument's state and capabilities.
 * populate detaches the period listeners and the threshold value listener while it fills widgets,
 * so loading values is not written back.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.instrument.listeners.ThresholdingValueListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.joda.time.Duration;

/**
 * Implements IPropertyChangeListener so the instrument model can call propertyChange; registration
 * happens in createTabContent and again at the end of populate, and dispose removes it.
 */
public class InstrumentAdvancedConfigurationTab implements IPropertyChangeListener {

	/** Used for logging error, warning and info messages */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	TabFolder folder;
	/**
	 * SWT style given to the tab item and the main composites; each feature section gets this
	 * style only when the instrument supports that feature, and 0 otherwise.
	 */
	Integer style;
	ClientLoggerModel instrument;
	/**
	 * Owning page that supplies the form toolkit, the instrument state and active flag, and the
	 * runthreads and refreshvalues flags that drive the update thread and propertyChange.
	 */
	InstrumentSetupPage setupPage;
	/**
	 * Captured when the object is built; Display.getCurrent returns null off the UI thread, so
	 * construction must happen on the UI thread for the later asyncExec calls to work.
	 */
	protected Display display = Display.getCurrent();
	/**
	 * Polling thread started by the constructor; it queues one periodicUpdate per second while the
	 * page allows it.
	 */
	private MainUpdateThread mainUpdateThread;

	/**
	 * Localized texts read once from Messages when the class loads; the remaining static strings
	 * below are loaded the same way.
	 */
	public static String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
	public static String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
	public static String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
	public static String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;
	public static String ENABLE_6HZ = Messages.InstrumentConfigurePage_ENABLE_6HZ;
	public static String ENABLE_6HZ_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;
	public static String ENABLE_AVERAGING = Messages.InstrumentConfigurePage_ENABLE_AVERAGING;
	public static String ENABLE_AVERAGING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_AVERAGING_TOOL_TIP;
	public static String ENABLE_DATA_STORAGE = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;
	public static String ENABLE_DATA_STORAGE_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
	public static String ENABLE_ENG_UNITS = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;
	public static String ENABLE_ENG_UNITS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
	public static String ENABLE_HYSTERESIS = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS;
	public static String ENABLE_HYSTERESIS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS_TOOL_TIP;
	public static String ENABLE_LED = Messages.InstrumentConfigurePage_ENABLE_LED;
	public static String ENABLE_LED_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
	public static String ENABLE_LOGONPOWERUP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP;
	public static String ENABLE_LOGONPOWERUP_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP_TOOL_TIP;
	public static String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
	public static String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static String ENABLE_THRESHOLDING = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING;
	public static String ENABLE_THRESHOLDING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING_TOOL_TIP;
	public static String REVERT_BUTTON = Messages.InstrumentConfigurePage_REVERT_BUTTON;
	public static String THRESHOLDING_CHECK_INTERVAL = Messages.InstrumentConfigurePage_THRESHOLDING_CHECK_INTERVAL;
	public static String THRESHOLDING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_THRESHOLDING_COMP_TOOLTIP;
	public static String AVERAGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AVERAGING_COMP_TOOLTIP;
	public static String HYSTERESIS_COMP_TOOLTIP = Messages.InstrumentConfigurePage_HYSTERESIS_COMP_TOOLTIP;
	public static String PROFILING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_PROFILING_COMP_TOOLTIP;
	public static String AUTORANGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AUTORANGING_COMP_TOOLTIP;
	
	public static String TAB_TITLE = Messages.InstrumentAdvancedConfigurationTab_TAB_TITLE;

	/**
	 * Allocated from the current display at construction and used to mark sections for unsupported
	 * features; it is an operating-system resource that dispose releases.
	 */
	private Color GRAY = new Color(Display.getCurrent(), RGBConstants.CUSTOM_GRAY);
	private Composite mainComposite;
	private Button profilingEnableButton;
	private Button averagingEnableButton;

	private Composite thresholdingSubComposite;
	private Composite averagingSubComposite;
	private Composite profilingSubComposite;
	private Composite autorangingSubComposite;
	private Button thresholdingEnableButton;
	private Combo channelCombo;
	private Combo relativeCombo;
	private Combo autorangingCombo;
	private Combo autorangingModeCombo;
	private Combo autorangingGainCombo;

	private Text thresholdingValueText;
	private Label thresholdingPeriodLabel;
	private Composite hysteresisSubComposite;
	private Button hysteresisEnableButton;
	private CDateTime hysteresisDurationCDateTime;
	private Label hysteresisDurationLabel;
	private Button revertSettingsButton;
	
	private CDateTime thresholdingPeriodControl;
	private CDateTime averagingPeriodControl;
	private int minAveragingDurationInSeconds = 1;
	/**
	 * Parallel lists for the thresholding channel combo: the label at position k belongs to the
	 * instrument channel index at the same position k in thresholdingChannelIndices.
	 */
	private ArrayList<String> thresholdingChannelNames = new ArrayList<String>();
	private ArrayList<Integer> thresholdingChannelIndices = new ArrayList<Integer>();
	
	/**
	 * Three parallel lists for the auto-ranging channel combo: at each position they hold the
	 * label, the instrument channel index and the gain-range table of the same channel.
	 */
	private ArrayList<String> autoRangingChannelNames = new ArrayList<String>();
	private ArrayList<Integer> autoRangingChannelIndices = new ArrayList<Integer>();
	private ArrayList<AutoRangingInfo.RangeGainInfo> autoRangingGainInfo = new ArrayList<AutoRangingInfo.RangeGainInfo>();
	
	public ISelectionListener listener;

	/**
	 * Wraps the threshold value text; populate disables it while it sets the text and enables it
	 * afterwards.
	 */
	private ThresholdingValueListener thresholdingValueListener;
	/**
	 * Held in fields so populate can remove the same listener objects before loading values and
	 * add them back afterwards.
	 */
	private SelectionListener averagingPeriodListener;
	private SelectionListener thresholdingPeriodListener;
	/**
	 * Last channel array read from the instrument; every method that needs channels reads them
	 * again and overwrites this field.
	 */
	private MeasuredChannel[] measuredchannels = null;

	/**
	 * Position of the selected channel in the auto-ranging combo, used as the index into the three
	 * auto-ranging lists; populate and AutorangingChannelListener set it, and the gain and mode
	 * listeners read it.
	 */
	private Integer autorangingSelection;

	/**
	 * Set to true by setHasGenericCard when any instrument channel has the generic type key.
	 */
	private boolean hasGenericCard = false;

	/**
	 * Stores the collaborators, checks the channels for a generic card and starts the update
	 * thread at once, so updates can be queued before fillTab builds any widget; periodicUpdate
	 * returns early while mainComposite is still null.
	 */
	public InstrumentAdvancedConfigurationTab(InstrumentSetupPage setupPage,
											  ClientLoggerModel instrument, 
											  TabFolder folder, 
											  int swtStyle) {

		this.folder = folder;
		this.style = swtStyle;
		this.instrument = instrument;
		this.setupPage = setupPage;
		setHasGenericCard();
		mainUpdateThread = new MainUpdateThread();
		// From here the thread runs until setupPage.runthreads turns false or the display is
		// disposed.
		mainUpdateThread.start();
	}

	/**
	 * Must run on the UI thread after construction; it creates one TabItem and one composite as
	 * its control, then builds the content inside that composite.
	 */
	public void fillTab() {
		// Add the tab to the folder
		TabItem item = new TabItem(folder, style);
		item.setText(TAB_TITLE);

		// Create the composite
		Composite composite = new Composite(folder, style);
		// The outer composite does not grab extra space and sits at the top left; it has one
		// column, so the content stacks vertically.
		GridData compositeLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.marginHeight = 0;
		compositeLayout.marginTop = 5;
		compositeLayout.verticalSpacing = 0;
		compositeLayout.numColumns = 1;
		composite.setLayoutData(compositeLayoutData);
		composite.setLayout(compositeLayout);

		// Add composite to the tab
		item.setControl(composite);

		// Remove the Tab's empty space when selected
		createTabContent(composite);
		// Sizes the composite to its content after createTabContent has added all widgets.
		composite.pack();
	}

	/**
	 * Create all the widget and they content before the listener is attached
	 * 
	 * @param composite
	 *            The current composite
	 */
	public void createTabContent(Composite composite) {
		// The toolkit is only used here to draw the horizontal separators between sections.
		FormToolkit formToolkit = setupPage.getFormToolkit();
		Font defaultUnicodeFont = FontConstants.getDefaultUnicodeFont();

		// An RBRInstrumentException from any capability or channel query stops widget creation at
		// that point and is logged; the listener registration and populate after the catch still
		// run.
		try {

			mainComposite = new Composite(composite, style);
			GridData mainLayoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			mainComposite.setLayoutData(mainLayoutData);
			GridLayout mainLayout = new GridLayout();
			mainLayout.makeColumnsEqualWidth = false;
			mainLayout.verticalSpacing = 2;
			mainLayout.marginHeight = 2;
			mainComposite.setLayout(mainLayout);
			
			
			// Each feature section uses this pattern: the tab style when the instrument supports
			// the feature and 0 otherwise, and populate also grays out the unsupported sections.
			averagingSubComposite = new Composite(mainComposite, instrument.hasAveraging() ? style : 0);

			GridData averagingLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			averagingLayoutData.grabExcessHorizontalSpace = true;
			averagingSubComposite.setLayoutData(averagingLayoutData);

			GridLayout averagingLayout = new GridLayout();
			// Three columns: the enable checkbox, the period control and a filler label added
			// further down.
			averagingLayout.numColumns = 3;
			averagingLayout.verticalSpacing = 2;
			averagingLayout.marginHeight = 2;
			averagingSubComposite.setLayout(averagingLayout);

			// Create averaging enable button
			this.averagingEnableButton = new Button(averagingSubComposite, SWT.CHECK);
			this.averagingEnableButton.setText(ENABLE_AVERAGING);
			this.averagingEnableButton.setToolTipText(ENABLE_AVERAGING_TOOL_TIP);
			averagingEnableButton.addSelectionListener(new AveragingListener());

			// Averaging period editor; its selection is written to the instrument in whole seconds
			// by AveragingPeriodListener.
			averagingPeriodControl = new CDateTime(averagingSubComposite, 67108865);
			GridData averagingPeriodLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			averagingPeriodLayoutData.widthHint = 75;
			averagingPeriodControl.setLayoutData(averagingPeriodLayoutData);
			averagingPeriodControl.setMinimumDuration(new Duration(this.minAveragingDurationInSeconds * 1000));
			averagingPeriodListener = new AveragingPeriodListener();
			averagingPeriodControl.addSelectionListener(this.averagingPeriodListener);

			averagingPeriodControl.pack();
			
			
			// Create separator
			formToolkit.createSeparator(mainComposite, SWT.HORIZONTAL).setLayoutData(
					new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			
			
			// Single-column section that only holds the 6 Hz profiling checkbox.
			profilingSubComposite = new Composite(mainComposite, instrument.has6HzProfiling() ? style : 0);
			GridData profilingSubCompositeData = new GridData(SWT.FILL, SWT.CENTER, true, false);

			profilingSubComposite.setLayoutData(profilingSubCompositeData);

			GridLayout profilingSubCompositeLayout = new GridLayout();
			profilingSubCompositeLayout.verticalSpacing = 2;
			profilingSubCompositeLayout.marginHeight = 2;
			profilingSubComposite.setLayout(profilingSubCompositeLayout);

			// Create profiling enable button
			profilingEnableButton = new Button(profilingSubComposite, SWT.CHECK);
			profilingEnableButton.setText(ENABLE_6HZ);
			profilingEnableButton.setToolTipText(ENABLE_6HZ_TOOL_TIP);
			profilingEnableButton.addSelectionListener(new ProfilingListener());

			// Three-column grid: the first row holds checkbox, interval label and interval
			// control, and the second row holds channel combo, relation combo and threshold value
			// text.
			thresholdingSubComposite = new Composite(mainComposite, instrument.hasThresholding() ? style : 0);

			GridLayout thresholdingLayout = new GridLayout();
			thresholdingLayout.numColumns = 3;
			thresholdingLayout.verticalSpacing = 2;
			thresholdingLayout.marginHeight = 2;
			thresholdingSubComposite.setLayout(thresholdingLayout);

			GridData thresholdingLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			thresholdingSubComposite.setLayoutData(thresholdingLayoutData);

			// Create thresholding enable button
			this.thresholdingEnableButton = new Button(thresholdingSubComposite, SWT.CHECK);
			this.thresholdingEnableButton.setText(ENABLE_THRESHOLDING);
			this.thresholdingEnableButton.setToolTipText(ENABLE_THRESHOLDING_TOOL_TIP);
			this.thresholdingEnableButton.addSelectionListener(new ThresholdingListener());

			// Create thresholding period label
			thresholdingPeriodLabel = new Label(thresholdingSubComposite, SWT.NONE);
			thresholdingPeriodLabel.setText(THRESHOLDING_CHECK_INTERVAL);
			thresholdingPeriodLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

			// Check interval shown as hours, minutes and seconds; the minimum starts at zero and
			// ThresholdingListener raises it to one second when thresholding is switched on with a
			// zero period.
			thresholdingPeriodControl = new CDateTime(thresholdingSubComposite, 67108865);
			GridData thresholdingPeriodLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);

			thresholdingPeriodLayoutData.widthHint = 75;
			thresholdingPeriodControl.setLayoutData(thresholdingPeriodLayoutData);
			thresholdingPeriodControl.setPattern("hh:mm:ss");
			thresholdingPeriodControl.setMinimumDuration(new Duration(0));
			thresholdingPeriodListener = new ThresholdingPeriodListener();
			thresholdingPeriodControl.addSelectionListener(this.thresholdingPeriodListener);

			// Create widget for channel selection
			channelCombo = new Combo(thresholdingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData channelLayoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			channelLayoutData.widthHint = 200;
			channelCombo.setLayoutData(channelLayoutData);
			// Placeholder item that gives the combo content before populate replaces the items
			// with setItems.
			channelCombo.setItems(new String[] { "           " });
			channelCombo.addSelectionListener(new ChannelListener());
			channelCombo.setFont(defaultUnicodeFont);

			// Create widget for relative value selection
			relativeCombo = new Combo(thresholdingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Position 0 means greater than and position 1 means less than; populate and
			// RelativeListener both map position 0 to true for the instrument's greater-than flag.
			relativeCombo.setItems(new String[] { ">", "<" });
			relativeCombo.addSelectionListener(new RelativeListener());
			relativeCombo.setFont(defaultUnicodeFont);

			relativeCombo.pack();

			thresholdingValueText = new Text(thresholdingSubComposite, SWT.BORDER | SWT.SINGLE);
			GridData thresholdingValueLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
			thresholdingValueLayoutData.widthHint = 100;
			thresholdingValueText.setLayoutData(thresholdingValueLayoutData);

			// Placeholder text used only for the initial pack size; populate overwrites it with
			// the stored value or an empty string.
			thresholdingValueText.setText("                 ");
			thresholdingValueText.pack();

			// Built with the instrument and the text widget; it stays attached for the tab's
			// lifetime and populate toggles it with disable and enable.
			thresholdingValueListener = new ThresholdingValueListener(instrument, thresholdingValueText);

			// Add dummy label
			new Label(averagingSubComposite, SWT.NONE);

			// Five-column grid holding the hysteresis checkbox and the duration control.
			hysteresisSubComposite = new Composite(mainComposite,
					instrument.hasThresholdingHysteresis() ? style : 0);

			GridLayout hysteresisLayout = new GridLayout();
			hysteresisLayout.numColumns = 5;
			hysteresisLayout.verticalSpacing = 2;
			hysteresisLayout.marginHeight = 2;
			hysteresisSubComposite.setLayout(hysteresisLayout);

			GridData hysteresisLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			hysteresisLayoutData.grabExcessHorizontalSpace = true;
			hysteresisSubComposite.setLayoutData(hysteresisLayoutData);

			hysteresisEnableButton = new Button(hysteresisSubComposite, SWT.CHECK);
			hysteresisEnableButton.setText(ENABLE_HYSTERESIS);
			hysteresisEnableButton.setToolTipText(ENABLE_HYSTERESIS_TOOL_TIP);
			hysteresisEnableButton.addSelectionListener(new HysteresisListener());

			hysteresisDurationCDateTime = new CDateTime(hysteresisSubComposite, 67117057);
			hysteresisDurationCDateTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			// Initial one-second selection that stays until populate loads the stored hysteresis
			// length.
			hysteresisDurationCDateTime.setSelection(new Duration(1 * 1000));
			hysteresisDurationCDateTime.addSelectionListener(new HysteresisDurationListener());
			
			
			// Create separator
			formToolkit.createSeparator(mainComposite, SWT.HORIZONTAL).setLayoutData(
					new GridData(SWT.FILL, SWT.CENTER, true, false));

			
			// Scans the channels for any auto-ranging type only to choose the section style; the
			// loop stops at the first match.
			Boolean hasAutoRanging = false;
			measuredchannels = instrument.getInstrumentChannels();
			for(int i=0; i<measuredchannels.length; i++) {
				if(measuredchannels[i].getType().isAutoRanging()) {
					hasAutoRanging = true;
					break;
				}
			}		
			autorangingSubComposite = new Composite(mainComposite, hasAutoRanging ? style : 0);
			GridLayout autorangingLayout = new GridLayout();
			autorangingLayout.numColumns = 5;
			autorangingLayout.verticalSpacing = 2;
			autorangingLayout.marginHeight = 2;
			autorangingSubComposite.setLayout(autorangingLayout);

			GridData autorangingLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			hysteresisLayoutData.grabExcessHorizontalSpace = true;
			autorangingSubComposite.setLayoutData(autorangingLayoutData);

			// Create widget for channel selection
			autorangingCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData autorangingComboLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			autorangingComboLayoutData.widthHint = 200;
			autorangingCombo.setLayoutData(autorangingComboLayoutData);
			autorangingCombo.setItems(new String[] { "           " });
			autorangingCombo.addSelectionListener(new AutorangingChannelListener());
			autorangingCombo.setFont(defaultUnicodeFont);

			// Create widget for autoranging select mode (auto-ranging or fixed range)
			autorangingModeCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData autorangingModeLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			autorangingModeCombo.setLayoutData(autorangingModeLayoutData);
			// Position 0 stands for instrument mode 3 and position 1 for modes 0, 1 and 2;
			// AutorangingModeListener writes 3 for position 0 and 2 for position 1.
			autorangingModeCombo.setItems(new String[] { "Auto-ranging", "Fixed gain" });
			autorangingModeCombo.addSelectionListener(new AutorangingModeListener());
			autorangingModeCombo.setFont(defaultUnicodeFont);

			autorangingModeCombo.pack();
			
			// Create widget for select gain range
			autorangingGainCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData autorangingGainLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			autorangingGainLayoutData.widthHint = 100;
			autorangingGainCombo.setLayoutData(autorangingGainLayoutData);
			// Placeholder until populate or AutorangingChannelListener loads the display ranges of
			// the selected channel's gain table.
			autorangingGainCombo.setItems(new String[] { "          " });
			autorangingGainCombo.addSelectionListener(new AutorangingGainListener());
			autorangingGainCombo.setFont(defaultUnicodeFont);

		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		// Registered only after the widgets exist, so events from the model never reach a
		// half-built tab; populate then removes and re-adds this registration.
		instrument.addPropertyChangeListener(this);
		populate();
	}

	/**
	 * Any exception while reading the channels returns at once and leaves hasGenericCard false;
	 * otherwise the flag becomes true on the first channel whose type key equals the generic key.
	 */
	protected void setHasGenericCard() {
		//Check whether a generic card is connected.
		MeasuredChannel[] channels = null;
		try{
			channels = instrument.getInstrumentChannels();
		}catch(Exception e){
			return;
		}
		for(int i=0;i<channels.length;i++){
			if(channels[i].getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())){
				hasGenericCard = true;
				break;
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if(AbstractLoggerModel.InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())){
		
			if ( setupPage.refreshvalues){
				periodicUpdate();
			}
		}
	}

	/**
	 * Turns the selected hysteresis duration into a sample count for the instrument. With 6 Hz
	 * profiling it is 6 samples per second, so 10 s gives 60; otherwise it is seconds * 1000 /
	 * logging period in ms, so 10 s with a 2000 ms period gives 5, and integer division truncates,
	 * so 10 s at 3000 ms gives 3. Durations outside 1 s to one day write nothing.
	 */
	private void setHyteresisValue() {
		try {
			// Whole seconds only: a 1500 ms selection becomes 1.
			Long durationInSeconds = hysteresisDurationCDateTime.getSelection().getMillis()/1000;
			debugLogger.info("got duration: "+durationInSeconds);
			Boolean profilingEnabled = instrument.is6HzProfilingEnabled();
		
			// 24*60*60 = 86400 s, one day, is the largest duration accepted.
			if(durationInSeconds >= 1 && durationInSeconds <= 24*60*60) {
				Integer samples;
				if(profilingEnabled) {
					samples = (int)(6*durationInSeconds);
				}
				else {
					samples = (int)(durationInSeconds*1000/instrument.getLoggingSamplingPeriod().getMillis());
				}
				
				debugLogger.info("Number of threholing sapmples: "+samples);
				instrument.setThresholdingHysteresisDurationInSamples(samples);		
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Updates the widgets' enabled state based on the instrument's values
	 * 
	 */
	private void periodicUpdate() {
	
		// Queued with asyncExec because the method is called from the update thread and from model
		// events, and widgets may only be touched on the UI thread; the update thread alone queues
		// one runnable per second.
		display.asyncExec(new Runnable() {
			
			public void run() {

				// Skips the pass while the widgets are not built yet, after they are disposed, or
				// while the setup page is not active.
				if (mainComposite == null || mainComposite.isDisposed() || !setupPage.isActive()) {
					return;
				}
					
				try{
					
					RBRInstrumentState instrumentState = setupPage.getInstrumentState(); 
	
					
					// In any of these four states every setting widget is locked and the return
					// skips the capability rules below, so nothing can be edited while the
					// instrument is logging, waiting to log or erasing.
					if ( ( instrumentState == RBRInstrumentState.STATE_LOGGING ) ||
							( instrumentState == RBRInstrumentState.STATE_NOT_YET_LOGGING )||
							( instrumentState == RBRInstrumentState.STATE_ERASING_MEMORY ) ||
							(instrumentState == RBRInstrumentState.STATE_LOGGING_PROFILE)) {
	
						WidgetUtilities.deactivate(profilingEnableButton);
						WidgetUtilities.deactivate(thresholdingEnableButton);
						WidgetUtilities.deactivate(channelCombo);
						WidgetUtilities.deactivate(relativeCombo);
						WidgetUtilities.deactivate(thresholdingValueText);
						WidgetUtilities.deactivate(thresholdingPeriodControl);
						WidgetUtilities.deactivate(thresholdingPeriodLabel);
						WidgetUtilities.deactivate(hysteresisEnableButton);
						WidgetUtilities.deactivate(hysteresisDurationLabel);
						WidgetUtilities.deactivate(hysteresisDurationCDateTime);
						WidgetUtilities.deactivate(profilingEnableButton);
						WidgetUtilities.deactivate(averagingEnableButton);
						WidgetUtilities.deactivate(averagingPeriodControl);
						WidgetUtilities.deactivate(autorangingCombo);
						WidgetUtilities.deactivate(autorangingModeCombo);
						WidgetUtilities.deactivate(autorangingGainCombo);
						return;
					}
					// When profiling is supported the checkbox is set to the instrument's current
					// profiling flag on every pass.
					if (instrument.has6HzProfiling()) {
						profilingEnableButton.setSelection(instrument.is6HzProfilingEnabled());
						profilingEnableButton.setEnabled(true);
					} else {
						profilingEnableButton.setEnabled(false);
					}
	
					// Branches on the four combinations of profiling and averaging support. With
					// both supported, enabled profiling locks averaging, enabled averaging locks
					// profiling and every thresholding and hysteresis widget, and with neither
					// enabled both checkboxes are open and the averaging period stays locked.
					if (!instrument.has6HzProfiling() && !instrument.hasAveraging()){
						WidgetUtilities.deactivate(profilingEnableButton);
						WidgetUtilities.deactivate(averagingEnableButton);
						WidgetUtilities.deactivate(averagingPeriodControl);						
					} 
					else if (instrument.has6HzProfiling() && instrument.hasAveraging()) {
						/*	6Hz profiling is selected: averaging enable and averaging duration are disabled */
						if (instrument.is6HzProfilingEnabled() ) {
							profilingEnableButton.setEnabled(true);
							averagingEnableButton.setEnabled(false);
							WidgetUtilities.deactivate(averagingPeriodControl);
						} else if (instrument.isAveragingEnabled() ) {
							WidgetUtilities.activate(averagingEnableButton);
							WidgetUtilities.activate(averagingPeriodControl) ;//enabled
							WidgetUtilities.deactivate(profilingEnableButton);
							WidgetUtilities.deactivate(thresholdingEnableButton);
							WidgetUtilities.deactivate(channelCombo);
							WidgetUtilities.deactivate(relativeCombo);
							WidgetUtilities.deactivate(thresholdingValueText);
							WidgetUtilities.deactivate(thresholdingPeriodControl);
							WidgetUtilities.deactivate(thresholdingPeriodLabel);
							WidgetUtilities.deactivate(hysteresisEnableButton);
							WidgetUtilities.deactivate(hysteresisDurationCDateTime);
							WidgetUtilities.deactivate(hysteresisDurationLabel);
						} else if (!instrument.is6HzProfilingEnabled() && !instrument.isAveragingEnabled()) {
							WidgetUtilities.activate(profilingEnableButton);
							WidgetUtilities.activate(averagingEnableButton);//both check boxes active
							WidgetUtilities.deactivate(averagingPeriodControl);
						}
						
					} else if (instrument.has6HzProfiling() && !instrument.hasAveraging() ) {
						WidgetUtilities.activate(profilingEnableButton);
						WidgetUtilities.deactivate(averagingPeriodControl);
						WidgetUtilities.deactivate(averagingEnableButton);						
					} else if (!instrument.has6HzProfiling() && instrument.hasAveraging() ) {
						WidgetUtilities.deactivate(profilingEnableButton);
						WidgetUtilities.activate(averagingEnableButton); 
						if (instrument.isAveragingEnabled()) {
							WidgetUtilities.activate(averagingPeriodControl);
						}
						else{
							WidgetUtilities.deactivate(averagingPeriodControl);
						}
							
					}

					// Thresholding widgets open only when the instrument supports thresholding and
					// averaging is off. Because this block runs after the averaging block, its
					// deactivation of the averaging widgets when thresholding is enabled overrides
					// any activation above.
					if (instrument.hasThresholding() && !instrument.isAveragingEnabled()) {
						WidgetUtilities.activate(thresholdingEnableButton);
						if (instrument.isThresholdingEnabled()) {
							WidgetUtilities.activate(channelCombo);
							WidgetUtilities.activate(relativeCombo); //greater than/less than
							WidgetUtilities.activate(thresholdingValueText);
							WidgetUtilities.activate(thresholdingPeriodControl);
							WidgetUtilities.activate(thresholdingPeriodLabel);
							
							WidgetUtilities.deactivate(averagingEnableButton);
							WidgetUtilities.deactivate(averagingPeriodControl);
							
							// Hysteresis widgets open only inside enabled thresholding and only
							// when the instrument supports hysteresis; the duration control also
							// needs hysteresis enabled.
							if (instrument.hasThresholdingHysteresis()) {
								WidgetUtilities.activate(hysteresisEnableButton); //hysteresis check box
								
								if (instrument.isThresholdingHysteresisEnabled()) {

									WidgetUtilities.activate(hysteresisDurationLabel); //duration active
									WidgetUtilities.activate(hysteresisDurationCDateTime);
								} else {

									WidgetUtilities.deactivate(hysteresisDurationCDateTime);
									WidgetUtilities.deactivate(hysteresisDurationLabel);
								}
							} else {
								WidgetUtilities.deactivate(hysteresisEnableButton);
								WidgetUtilities.deactivate(hysteresisDurationCDateTime);
								WidgetUtilities.deactivate(hysteresisDurationLabel);
							}
						} else {
							WidgetUtilities.deactivate(channelCombo);
							WidgetUtilities.deactivate(relativeCombo);
							WidgetUtilities.deactivate(thresholdingValueText);
							WidgetUtilities.deactivate(thresholdingPeriodControl);
							WidgetUtilities.deactivate(thresholdingPeriodLabel);

							WidgetUtilities.deactivate(hysteresisEnableButton);
							WidgetUtilities.deactivate(hysteresisDurationCDateTime);
							WidgetUtilities.deactivate(hysteresisDurationLabel);
						}
					} else {
						WidgetUtilities.deactivate(thresholdingEnableButton);
						WidgetUtilities.deactivate(channelCombo);
						WidgetUtilities.deactivate(relativeCombo);
						WidgetUtilities.deactivate(thresholdingValueText);
						WidgetUtilities.deactivate(thresholdingPeriodControl);
						WidgetUtilities.deactivate(thresholdingPeriodLabel);
						WidgetUtilities.deactivate(hysteresisEnableButton);
						WidgetUtilities.deactivate(hysteresisDurationCDateTime);
						WidgetUtilities.deactivate(hysteresisDurationLabel);
					}

					
					// Only activates: the auto-ranging combo opens when populate found
					// auto-ranging channels, and the gain combo opens when the mode combo shows
					// fixed gain at position 1; in every other case the combos keep the state
					// populate or the listeners gave them.
					if (autoRangingChannelNames.size() != 0) {
						WidgetUtilities.activate(autorangingCombo);
						if (autorangingModeCombo.getSelectionIndex() == 1) {
							WidgetUtilities.activate(autorangingGainCombo);
						} 
					}
				}catch(RBRInstrumentException e){
					debugLogger.error(e.getMessage());
				}
			};
		});
	
	}

	/**
	 * Reloads every widget from the instrument model through populate; it writes nothing to the
	 * instrument.
	 */
	public void revert() {

		debugLogger.info("Reverting HW to UI");
		populate();
	}

	/**
	 * This method will update the widget with their values if available from instrument.
	 */
	protected void populate(){
		// Removes the registration made in createTabContent so that the add at the end of the
		// method leaves this object registered once more.
		instrument.removePropertyChangeListener(this);
		// All widget work runs later on the UI thread; the method itself only queues it and
		// returns.
		display.asyncExec(new Runnable() {
			public void run() {
				// If the tab was disposed before the runnable ran, nothing is loaded and the
				// listeners are not touched.
				if(mainComposite.isDisposed()){
					return;
				}
				// All channel lists are recreated on each populate.
				thresholdingChannelNames = new ArrayList<String>();
				thresholdingChannelIndices = new ArrayList<Integer>();
				autoRangingChannelNames = new ArrayList<String>();
				autoRangingChannelIndices = new ArrayList<Integer>();
				autoRangingGainInfo = new ArrayList<AutoRangingInfo.RangeGainInfo>();
				// Detaching these listeners keeps the setSelection and setText calls below from
				// writing values back to the instrument; they are reattached after the outer
				// catch, so they come back even when loading fails part way.
				averagingPeriodControl.removeSelectionListener(averagingPeriodListener);
				thresholdingPeriodControl.removeSelectionListener(thresholdingPeriodListener);
				thresholdingValueListener.disable();
				try{

					// The result is not used; an RBRInstrumentException here skips all loading and
					// goes to the outer catch.
					instrument.isHardwareConnected();
					if(instrument.has6HzProfiling()) {
						profilingEnableButton.setSelection(instrument.is6HzProfilingEnabled());
					} else {
						// Unsupported profiling is shown by graying the section and checkbox and
						// explaining it in the section tooltip.
						profilingSubComposite.setBackground(GRAY);
						profilingSubComposite.setToolTipText(PROFILING_COMP_TOOLTIP);
						profilingEnableButton.setBackground(GRAY);
					}
					if(instrument.hasAveraging()) {
						averagingEnableButton.setSelection(instrument.isAveragingEnabled());
						// The stored averaging duration is in seconds; 30 s becomes a 30000 ms
						// selection.
						averagingPeriodControl.setSelection(new Duration(instrument.getAveragingDurationInSeconds()*1000));
					} else {
						averagingSubComposite.setBackground(GRAY);
						averagingSubComposite.setToolTipText(AVERAGING_COMP_TOOLTIP);
						averagingEnableButton.setBackground(GRAY);
						averagingPeriodControl.setBackground(GRAY);
					}
					
					//Get list of autoranging channels, channel indices and gain ranges
				 	try {
						// For each auto-ranging channel i this appends the label "calibration name
						// (unit)", the index i and a gain-range table chosen by the type key, so
						// all three lists stay aligned; with channels [temperature, turbidity,
						// chlorophyll] where the last two auto-range, the lists hold two entries
						// and the indices are [1, 2].
						measuredchannels = instrument.getInstrumentChannels();	
					 	for(int i=0; i<measuredchannels.length;i++) {
					 		if(measuredchannels[i].getType().isAutoRanging()) {
					 			IChannelType type = measuredchannels[i].getType();				 			
					 			autoRangingChannelNames.add(type.getCalibrationName() + " (" + type.getUnit() + ")");
					 			autoRangingChannelIndices.add(i);			 
					 			
					 			//Set gain ranges from type of autoranging channel listed
					 			if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_TURBIDITY_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURBIDITY.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.SEAPOINT_TURBIDITY_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_UV_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_CHLOROPHYLL_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey()) || measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_PHYCO_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_CRUDE_OIL_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_BTEX_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_CDOM_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_CYANOBATERIA_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_FLUORESCEIN_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_OPTICAL_BRIGHTENERS_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_REFINED_FUELS_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_RHODAMINE_RANGES);
					 			}
					 			else if(measuredchannels[i].getType().getKey().equals(ChannelKeyEnum.TURNER_GENERIC.getKey())){
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.TURNER_GENERIC_RANGES);
					 			}
					 			else {
					 				autoRangingGainInfo.add(AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_GENERIC_RANGES);
					 			}

					 			
					 			debugLogger.debug("Using channel for thresholding combo: "+type.getCalibrationName());
					 		} else {
							 	debugLogger.debug("Not using channel for autoranging combo: "+measuredchannels[i].getType().getCalibrationName());
					 		}
					 	}
					 	
	
					 	// With at least one auto-ranging channel the first one is loaded; with
					 	// none, the else branch shows placeholder text and locks the row.
					 	if (autoRangingChannelNames.size() != 0) {
					 		//set values for autoranging channel combo
							autorangingCombo.setItems(autoRangingChannelNames.toArray(new String[autoRangingChannelNames.size()]));
							autorangingCombo.select(autoRangingChannelNames.indexOf(0));
							// In a read-only combo setText selects the item with that text, so the
							// first channel becomes selected and autorangingSelection below is 0.
							autorangingCombo.setText(autoRangingChannelNames.get(0));
							autorangingSelection = autorangingCombo.getSelectionIndex();

							instrument.getAutoRangingSensorType(autoRangingChannelIndices.get(autorangingSelection));
							
							// The gain combo lists the display ranges of the selected channel's
							// table, so gainIndex below is a position in this list.
							autorangingGainCombo.setItems(autoRangingGainInfo.get(autorangingSelection).getRangesForDisplay());

							// Instrument modes 0, 1 and 2 are shown as fixed gain and mode 3 as
							// auto-ranging. Mode 0 locks both combos, mode 1 locks only the mode
							// combo, mode 2 leaves both open, and mode 3 opens the mode combo and
							// shows the stored gain in a locked gain combo;
							// getGainsIndexFromGainValue maps the stored gain to its combo
							// position.
							Integer autoRangingMode = instrument.getAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection));
							Integer autoRangingGain = instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection));
							Integer gainIndex = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(autoRangingGain);
							
							//Fixed gain mode (0, 1, 2)
					 		if(autoRangingMode < 3) {
					 			autorangingModeCombo.select(1);
					 			autorangingModeCombo.setText(autorangingModeCombo.getItem(1));
					 			if(autoRangingMode == 0) {
					 				autorangingModeCombo.setEnabled(false);
					 				autorangingGainCombo.setEnabled(false);
					 				autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
					 			} else if(autoRangingMode == 1) {
					 				autorangingModeCombo.setEnabled(false);
					 				autorangingGainCombo.setEnabled(true);	
					 				autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));

					 			} else if(autoRangingMode == 2) {
					 				autorangingModeCombo.setEnabled(true);
					 				autorangingGainCombo.setEnabled(true);
					 				autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
					 			} 
					 			// Forces a repaint of the section after the combo states change.
					 			autorangingSubComposite.update();
					 		}
					 		else { //Auto-ranging mode (3)
					 			if(autoRangingMode == 3) {
						 			autorangingModeCombo.select(0);
						 			autorangingModeCombo.setText(autorangingModeCombo.getItem(autorangingSelection));
					 				autorangingModeCombo.setEnabled(true);
									autorangingGainCombo.select(gainIndex);
									autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
									autorangingGainCombo.setEnabled(false);
								}								
					 		}					 		
					 	}
					 	
					 	//No auto-ranging sensor types found
					 	else { 
					 		// No auto-ranging channel: the section is grayed and each combo gets
					 		// an n/a style entry appended after its placeholder, which setText
					 		// then selects before the combo is disabled.
					 		autorangingSubComposite.setBackground(GRAY);
							autorangingCombo.add("No Auto-ranging instrument");
							autorangingCombo.setText("No Auto-ranging instrument");
							autorangingCombo.setEnabled(false);
							autorangingModeCombo.add("n/a");
							autorangingModeCombo.setText("n/a");
							autorangingModeCombo.setEnabled(false);
							autorangingGainCombo.add("n/a");	
							autorangingGainCombo.setText("n/a");		
							autorangingGainCombo.setEnabled(false);
							autorangingSubComposite.setToolTipText(AUTORANGING_COMP_TOOLTIP);
					 	}
					 	
				 	} catch (RBRInstrumentException e) {
				 		debugLogger.error(e.getMessage());
				 	}

				 	//Configure thresholding combos
					if (instrument.hasThresholding()) {
						thresholdingEnableButton.setSelection(instrument.isThresholdingEnabled());
						try{
							measuredchannels = instrument.getInstrumentChannels();
							for(int i=0; i<measuredchannels.length;i++) {
								if(measuredchannels[i].getType().isAutoRanging() && instrument.getAutoRangingGainSwitchingMode(i) == 3) {
									debugLogger.debug("Not using autoranging channel for thresholding combo: " + measuredchannels[i].getType().getCalibrationName());
								} else {	
									IChannelType type = measuredchannels[i].getType();			
									if(!type.getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
										thresholdingChannelNames.add(type.getCalibrationName() + " (" + type.getUnit() + ")");
										thresholdingChannelIndices.add(i);
										debugLogger.debug("Using channel for thresholding combo: "+type.getCalibrationName());
									}
								}
							}
						} catch (RBRInstrumentException e) {
							debugLogger.error(e.getMessage());
						}
						
						channelCombo.setItems(thresholdingChannelNames.toArray(new String[thresholdingChannelNames.size()]));
		
						Integer thresholdingIndex = instrument.getThresholdingChannelIndex();
						// Maps the instrument's thresholding channel index to its combo position;
						// when that channel was filtered out indexOf gives -1, SWT ignores the
						// out-of-range select and the combo keeps no selection.
						Integer combo_index = thresholdingChannelIndices.indexOf(thresholdingIndex);
						channelCombo.select(combo_index);						
						// true selects position 0 (greater than) and false selects position 1
						// (less than).
						relativeCombo.select(instrument.getThresholdingWhenGreaterThan()?0:1);
						// A missing or NaN threshold shows empty; otherwise it is formatted with
						// four decimals in the application locale, so 12.5 shows as 12.5000, or
						// 12,5000 where the locale uses a comma.
						if (instrument.getThresholdingValue() == null || instrument.getThresholdingValue().isNaN())
							thresholdingValueText.setText("");
						else {
							// The cast gives access to applyPattern, which NumberFormat does not
							// offer.
							DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(RuskinApplicationManager.getApplicationManager().getLocale());
							format.applyPattern("0.0000");
							thresholdingValueText.setText(format.format(instrument.getThresholdingValue()));
						}
						// The stored check interval is in seconds; 90 s becomes a 90000 ms
						// selection.
						thresholdingPeriodControl.setSelection(new Duration(instrument.getThresholdingSamplingPeriod()*1000));
		
						if(instrument.hasThresholdingHysteresis()) {
							hysteresisEnableButton.setSelection(instrument.isThresholdingHysteresisEnabled());
							
							// The stored hysteresis is a sample count. With profiling it becomes
							// samples/6 seconds with integer division, so 60 gives 10 s and 65
							// also gives 10 s; otherwise it is samples times the logging period,
							// so 5 samples at 2000 ms give 10000 ms, with one period as both
							// minimum and step.
							Long duration = instrument.getThresholdingHysteresisDurationInSamples().longValue();
		
							if(instrument.is6HzProfilingEnabled()) {	
								hysteresisDurationCDateTime.setMinimumDuration(new Duration(1000));
								hysteresisDurationCDateTime.setSelection(new Duration(duration/6 * 1000));
								hysteresisDurationCDateTime.setIncrement(new Duration(1000));
							} else {
								Long samplingPeriodMillis = instrument.getLoggingSamplingPeriod().getMillis();
								// The maximum is the largest whole number of periods within one
								// day: with a 7000 ms period, 86400000/7000 = 12342 periods, so
								// 86394000 ms; a period longer than a day makes temp 0, which is
								// raised to 1 so the maximum is one period.
								int temp = (int)((24 * 60 * 60 * 1000L)/samplingPeriodMillis);
								if (temp <= 0)
									temp = 1;
								long cachedMax = temp * samplingPeriodMillis;
								hysteresisDurationCDateTime.setMinimumDuration(instrument.getLoggingSamplingPeriod());
								hysteresisDurationCDateTime.setMaximumDuration(new Duration(cachedMax));
								hysteresisDurationCDateTime.setSelection(new Duration( duration*samplingPeriodMillis));
								hysteresisDurationCDateTime.setIncrement(instrument.getLoggingSamplingPeriod());
							}		
						} else {
							// Hysteresis unsupported while thresholding is supported: only the
							// hysteresis section and its widgets are grayed.
							hysteresisSubComposite.setBackground(GRAY);
							hysteresisSubComposite.setToolTipText(HYSTERESIS_COMP_TOOLTIP);
							hysteresisDurationCDateTime.setBackground(GRAY);
							hysteresisEnableButton.setBackground(GRAY);
						}						
					}
					else{
						// Without thresholding support, hysteresis is unreachable too, so both
						// sections are grayed and given their tooltips.
						thresholdingSubComposite.setBackground(GRAY);
						thresholdingSubComposite.setToolTipText(THRESHOLDING_COMP_TOOLTIP);
						thresholdingEnableButton.setBackground(GRAY);
						thresholdingPeriodLabel.setBackground(GRAY);
						thresholdingPeriodControl.setBackground(GRAY);
						hysteresisSubComposite.setBackground(GRAY);
						hysteresisSubComposite.setToolTipText(HYSTERESIS_COMP_TOOLTIP);
						hysteresisDurationCDateTime.setBackground(GRAY);
						hysteresisEnableButton.setBackground(GRAY);
					}

				}
				catch(RBRInstrumentException e){
					debugLogger.error(e.getMessage());
				}			
				// Reattached only after every value is set, so later user edits reach the
				// instrument again.
				averagingPeriodControl.addSelectionListener(averagingPeriodListener);
				thresholdingPeriodControl.addSelectionListener(thresholdingPeriodListener);
				thresholdingValueListener.enable();
			}			
		});
		// Runs right after the runnable is queued, before it executes on the UI thread.
		instrument.addPropertyChangeListener(this);
	}
	
	/**
	 * dispose the gray color resource
	 */
	public void dispose(){
		// Unregisters from the model before releasing the color; the update thread is not stopped
		// here and exits on its own once setupPage.runthreads turns false or the display is
		// disposed.
		instrument.removePropertyChangeListener(this);
		if(GRAY!=null && !GRAY.isDisposed()){
			GRAY.dispose();
		}
	}

	/**
	 * Loads mode and gain for the newly chosen auto-ranging channel with the same mode rules as
	 * populate: modes 0 to 2 show fixed gain with different locks, and mode 3 shows auto-ranging
	 * with the gain combo locked.
	 */
	class AutorangingChannelListener extends SelectionAdapter {
		@Override		
		public void widgetSelected(SelectionEvent event) {
			try {
				// Saves the combo position so the gain and mode listeners address the same entry
				// of the three auto-ranging lists.
				autorangingSelection = autorangingCombo.getSelectionIndex();
				instrument.getAutoRangingSensorType(autoRangingChannelIndices.get(autorangingSelection));
				
				// Reloads the gain items for the new channel before gainIndex is looked up in
				// them.
				autorangingGainCombo.setItems(autoRangingGainInfo.get(autorangingSelection).getRangesForDisplay());

				Integer autoRangingMode = instrument.getAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection));
				Integer autoRangingGain = instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection));
				Integer gainIndex = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(autoRangingGain);
				
				//Fixed gain mode (0, 1, 2)
		 		if(autoRangingMode < 3) {
		 			autorangingModeCombo.select(1);
		 			autorangingModeCombo.setText(autorangingModeCombo.getItem(1));
		 			
		 			if(autoRangingMode == 0) {
		 				autorangingModeCombo.setEnabled(false);
		 				autorangingGainCombo.setEnabled(false);
		 				autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
		 			} else if(autoRangingMode == 1) {
		 				autorangingModeCombo.setEnabled(false);
		 				autorangingGainCombo.setEnabled(true);
		 				autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
		 			} else if(autoRangingMode == 2) {
		 				autorangingModeCombo.setEnabled(true);
		 				autorangingGainCombo.setEnabled(true); 
		 				autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
		 			}
		 		}
		 		else { //Auto-ranging mode (3)
		 			if(autoRangingMode == 3) {
			 			autorangingModeCombo.select(0);
			 			autorangingModeCombo.setText(autorangingModeCombo.getItem(0));
		 				autorangingModeCombo.setEnabled(true);
						autorangingGainCombo.select(gainIndex);
						autorangingGainCombo.setText(autorangingGainCombo.getItem(gainIndex));
						autorangingGainCombo.setEnabled(false);
					}
		 		}
			}
			catch(RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
			WidgetUtilities.activate(revertSettingsButton);
		}
	}
	
	/**
	 * Converts the chosen gain position to a gain value through the selected channel's table and
	 * writes it only while the gain combo is enabled; the table comes from the combo's current
	 * position and the channel from autorangingSelection, which match once a channel has been
	 * loaded.
	 */
	class AutorangingGainListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {			
			try {				
				Integer gainIndex = autorangingGainCombo.getSelectionIndex();
				Integer gainValue = autoRangingGainInfo.get(autorangingCombo.getSelectionIndex()).getGainValueFromGainsIndex(gainIndex);
				if (autorangingGainCombo.isEnabled()){
					instrument.setAutoRangingFixedGain(autoRangingChannelIndices.get(autorangingSelection), gainValue);
				}
			} 
			catch(RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
			WidgetUtilities.activate(revertSettingsButton);
		}
	}
	
	/**
	 * Writes the chosen mode only while the mode combo is enabled: position 1 writes instrument
	 * mode 2 and opens the gain combo, position 0 writes mode 3 and locks it. Because mode 3
	 * channels leave the thresholding list, the list and the thresholding combo are then rebuilt.
	 */
	class AutorangingModeListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {			
			try {
				if (autorangingModeCombo.getEnabled()){
					Integer autoRangingSwitchingMode = autorangingModeCombo.getSelectionIndex();
					if(autoRangingSwitchingMode == 1) { //Fixed gain mode
						autorangingGainCombo.setEnabled(true);
						instrument.setAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection), 2);
						// After switching to fixed gain the gain combo shows the channel's stored
						// fixed gain, found through the table's gain-to-position lookup.
						autorangingGainCombo.setText(autorangingGainCombo.getItem(autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection)))));
					}
					else if(autoRangingSwitchingMode == 0) { //Auto-ranging mode
						autorangingGainCombo.setEnabled(false);
						instrument.setAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection), 3);
					}
				}
			}
			catch(RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}		
			try{
				// Both thresholding lists are emptied in place instead of being replaced, so other
				// holders of these list objects see the change.
				while (thresholdingChannelNames.isEmpty() == false) {
					thresholdingChannelNames.remove(0);
				}
				thresholdingChannelIndices.clear();
				measuredchannels = instrument.getInstrumentChannels();
				for(int i=0; i<measuredchannels.length;i++) {
					if(measuredchannels[i].getType().isAutoRanging() && instrument.getAutoRangingGainSwitchingMode(i) == 3) {
						debugLogger.debug("Not using autoranging channel for thresholding combo: " + measuredchannels[i].getType().getCalibrationName());
					} else {
						IChannelType type = measuredchannels[i].getType();	
						if(!type.getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
							thresholdingChannelNames.add(type.getCalibrationName() + " (" + type.getUnit() + ")");
							thresholdingChannelIndices.add(i);
							debugLogger.debug("Using channel for thresholding combo: "+type.getCalibrationName());
						}
					}
				}
			} 
			catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
			// The selected label is saved before setItems clears the selection, so the same
			// channel can be selected again by text.
			String comboText = channelCombo.getSelectionIndex() == -1 ? null : channelCombo.getItem(channelCombo.getSelectionIndex());
			channelCombo.setItems(thresholdingChannelNames.toArray(new String[thresholdingChannelNames.size()]));
			// The loop does not stop at a match, so if two labels are equal the later one stays
			// selected.
			for (int i = 0; i < channelCombo.getItemCount(); ++i) {
				if (channelCombo.getItem(i).equals(comboText)) {
					channelCombo.select(i);
				}
			}
			// Falls back to the first channel when the previous one was filtered out; a
			// programmatic select does not raise a selection event, so ChannelListener does not
			// write this choice to the instrument.
			if (channelCombo.getSelectionIndex() == -1)
				channelCombo.select(0);
			
			WidgetUtilities.activate(revertSettingsButton);
		}
	}
	
	/**
	 * Writes only the checkbox state; the locking of other widgets follows on the next
	 * periodicUpdate, from the model's USER_CHANGE event or the update thread.
	 */
	class AveragingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				instrument.setAveragingEnabled(averagingEnableButton.getSelection());
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	class AveragingPeriodListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				// The millisecond value is cast to int before dividing, so the seconds are
				// truncated: a 90500 ms selection gives 90.
				debugLogger.info("averaging: "+(int)(averagingPeriodControl.getSelection().getMillis())/1000);
				instrument.setAveragingDurationInSeconds((int)(averagingPeriodControl.getSelection().getMillis())/1000);
				WidgetUtilities.activate(revertSettingsButton);
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			}
		}
	}

	/**
	 * Turns the combo position into the instrument channel index through the parallel list:
	 * position 1 writes thresholdingChannelIndices[1].
	 */
	class ChannelListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				Integer combo_index = channelCombo.getSelectionIndex();
				Integer channelIndex = thresholdingChannelIndices.get(combo_index);
				instrument.setThresholdingChannelIndex(channelIndex);
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	/**
	 * Every change of the duration control recomputes and writes the hysteresis sample count.
	 */
	class HysteresisDurationListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			setHyteresisValue();
		}
	}

	/**
	 * Enabling hysteresis also writes the current duration as samples, so the instrument gets a
	 * matching length; disabling leaves the stored sample count unchanged.
	 */
	class HysteresisListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				if (hysteresisEnableButton.getSelection()) {
					instrument.setThresholdingHysteresisEnabled(true);
					setHyteresisValue();
				} else {
					instrument.setThresholdingHysteresisEnabled(false);
				}
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Polls about once per second and only queues work; periodicUpdate itself runs on the UI
	 * thread. An interrupt is logged and the loop keeps going, so only the page flags or a
	 * disposed display end it.
	 */
	class MainUpdateThread extends Thread {
		@Override
		public void run() {
			while(setupPage.runthreads && !display.isDisposed() ){
				if(setupPage.refreshvalues && instrument!=null){
					periodicUpdate();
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
	 * Enabling profiling sets the hysteresis to 6 samples, which is one second at 6 Hz, and the
	 * duration control to 1 s with 1 s steps; disabling sets it to 1 sample and the control to one
	 * logging period with that period as minimum and step, so 2000 ms gives a 2000 ms selection.
	 * In both branches the sample count is written before the profiling flag.
	 */
	class ProfilingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				if (profilingEnableButton.getSelection()) {
					debugLogger.info("Profiling enabled");
					Long profilingSamples = 6l;
			  		instrument.setThresholdingHysteresisDurationInSamples(6);
			  		hysteresisDurationCDateTime.setMinimumDuration(new Duration(1000));
					instrument.set6HzProfilingEnabled(true);
					// profilingSamples/6 * 1000 = 6/6 * 1000 = 1000 ms, matching the 6 samples
					// just written.
					hysteresisDurationCDateTime.setSelection(new Duration(profilingSamples/6 * 1000));
					debugLogger.warn("Adjusting hysteresis for profiling");
					hysteresisDurationCDateTime.setIncrement(new Duration(1000));

				} else {
	
					debugLogger.info("Profiling disabled");
					Long newValue = 1l;
					instrument.setThresholdingHysteresisDurationInSamples(1);	
					instrument.set6HzProfilingEnabled(false);
	
					hysteresisDurationCDateTime.setIncrement(instrument.getLoggingSamplingPeriod());
					Long samplingPeriodMillis = instrument.getLoggingSamplingPeriod().getMillis();
					hysteresisDurationCDateTime.setSelection(new Duration(newValue*samplingPeriodMillis));
					hysteresisDurationCDateTime.setMinimumDuration(instrument.getLoggingSamplingPeriod());
	
				} 	
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
	
		}
	}
	
	/**
	 * Position 0 writes true for greater-than; any other position, including -1 for no selection,
	 * writes false.
	 */
	class RelativeListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				if (relativeCombo.getSelectionIndex() == 0) {
					instrument.setThresholdingWhenGreaterThan(true);
				} else {
					instrument.setThresholdingWhenGreaterThan(false);
				}
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	class ThresholdingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				if (thresholdingEnableButton.getSelection()) {
					// A zero check interval is replaced by one second before thresholding is
					// switched on: the minimum and selection become 1000 ms, and 1000/1000 = 1
					// second is written to the instrument.
					if (instrument.getThresholdingSamplingPeriod() == 0) {
						thresholdingPeriodControl.setMinimumDuration(new Duration(1000));
						thresholdingPeriodControl.setSelection(new Duration(1000));
						instrument.setThresholdingSamplingPeriod((int)(thresholdingPeriodControl.getSelection().getMillis()/1000));
					}
					instrument.setThresholdingEnabled(true);
				} else {
					instrument.setThresholdingEnabled(false);
				}
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}

	/**
	 * Writes the interval in whole seconds: a 00:01:30 selection is 90000 ms, written as 90.
	 */
	class ThresholdingPeriodListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				instrument.setThresholdingSamplingPeriod((int)(thresholdingPeriodControl.getSelection().getMillis()/1000));
				WidgetUtilities.activate(revertSettingsButton);
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			}
		}
	}
	
}

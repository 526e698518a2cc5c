/*
 * Builds and maintains an instrument setup page's basic configuration tab. The tab has check boxes
 * for streaming, engineering units, data storage, sampling LED and log on power up, plus a
 * read-only baud rate combo. The constructor records whether the instrument has a generic channel
 * and starts a background thread. While the setup page keeps its run flag set, that thread queues
 * a refresh of which widgets are enabled once a second. fillTab creates the tab item,
 * createTabContent builds the widgets, and populate copies the instrument's current settings into
 * them on the UI thread. Each widget listener writes its new value straight to the instrument
 * model and enables the page's revert button.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Acts as a property change listener on the instrument, registered inside populate, so user-change
 * events trigger the same enablement refresh as the timer thread.
 */
public class InstrumentBasicConfigurationTab implements
		IPropertyChangeListener {

	/**
	 * Logger for this class.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Tab folder that receives the new tab item; style holds the SWT style bits reused for every
	 * composite built here.
	 */
	TabFolder folder;
	Integer style;
	/**
	 * Instrument model that every read and write in this tab goes through.
	 */
	ClientLoggerModel instrument;
	/**
	 * Owning page; it supplies the refreshvalues and runthreads flags, the active checks, the
	 * instrument state and the revert button.
	 */
	InstrumentSetupPage setupPage;
	/**
	 * Display.getCurrent returns null off an SWT UI thread, so the tab must be constructed on the
	 * UI thread for the asyncExec calls and the update thread's loop test to work.
	 */
	protected Display display = Display.getCurrent();
	private MainUpdateThread mainUpdateThread;
	
	/**
	 * Localized label and tool tip texts, copied from Messages when the class is initialized.
	 */
	public static String BAUD_RATE_COMBO_TOOL_TIP=Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;

	public static String BAUD_RATE_LABEL=Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;

	public static String BAUD_RATE_LABEL_TOOL_TIP=Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;

	public static String CONFIGURATION=Messages.InstrumentConfigurePage_CONFIGURATION;

	public static String ENABLE_6HZ=Messages.InstrumentConfigurePage_ENABLE_6HZ;

	public static String ENABLE_6HZ_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;

	public static String ENABLE_AVERAGING=Messages.InstrumentConfigurePage_ENABLE_AVERAGING;

	public static String ENABLE_AVERAGING_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_AVERAGING_TOOL_TIP;

	public static String ENABLE_DATA_STORAGE=Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;

	public static String ENABLE_DATA_STORAGE_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;

	public static String ENABLE_ENG_UNITS=Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;

	public static String ENABLE_ENG_UNITS_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;

	public static String ENABLE_HYSTERESIS=Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS;

	public static String ENABLE_HYSTERESIS_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS_TOOL_TIP;

	public static String ENABLE_LED=Messages.InstrumentConfigurePage_ENABLE_LED;

	public static String ENABLE_LED_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;

	public static String ENABLE_LOGONPOWERUP=Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP;

	public static String ENABLE_LOGONPOWERUP_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP_TOOL_TIP;

	public static String ENABLE_STREAMING_DATA=Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;

	public static String ENABLE_STREAMING_DATA_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;

	public static String ENABLE_THRESHOLDING=Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING;

	public static String ENABLE_THRESHOLDING_TOOL_TIP=Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING_TOOL_TIP;
	
	public static String REVERT_BUTTON=Messages.InstrumentConfigurePage_REVERT_BUTTON;
	
	public static String THRESHOLDING_CHECK_INTERVAL=Messages.InstrumentConfigurePage_THRESHOLDING_CHECK_INTERVAL;

	public static String THRESHOLDING_COMP_TOOLTIP=Messages.InstrumentConfigurePage_THRESHOLDING_COMP_TOOLTIP;
	
	public static String AVERAGING_COMP_TOOLTIP=Messages.InstrumentConfigurePage_AVERAGING_COMP_TOOLTIP;
	
	public static String HYSTERESIS_COMP_TOOLTIP=Messages.InstrumentConfigurePage_HYSTERESIS_COMP_TOOLTIP;

	public static String PROFILING_COMP_TOOLTIP=Messages.InstrumentConfigurePage_PROFILING_COMP_TOOLTIP;

	public static String AUTORANGING_COMP_TOOLTIP=Messages.InstrumentConfigurePage_AUTORANGING_COMP_TOOLTIP;
	
	public static String TAB_TITLE=Messages.InstrumentBasicConfigurationTab_TAB_TITLE;
	
	
	/**
	 * Root of the widgets built by createTabContent; it stays null until then, which
	 * periodicUpdate must allow for because the update thread starts in the constructor.
	 */
	private Composite mainComposite;
	
	//Streaming enable button
	private Button streamingEnableButton;

	//Enable Engineering units handling
	private Button engineeringUnitsEnableButton;

	//Sampling LED enable button
	private Button samplingLedEnableButton;
	
	//Drop down of the baud rate
	private Combo baudRateDropDown;

	//Label for the baud rate
	private Label baudRateLabel;

	//Handle the log on  start-up 
	private Button logOnPowerUpButton;
	
	//Handle the storage inhibit
	private Button storeDataEnableButton;
	
	//Does the instrument have a generic input. 
	private boolean hasGenericCard = false;
	
	/**
	 * Order matters: the fields must be set before setHasGenericCard reads instrument, and the
	 * thread is started last. The widgets still do not exist until fillTab runs.
	 */
	public InstrumentBasicConfigurationTab(InstrumentSetupPage setupPage,ClientLoggerModel instrument,TabFolder folder, int style) {
		super();
		this.folder = folder;
		this.style = style;
		this.instrument = instrument;
		this.setupPage = setupPage;
		setHasGenericCard();
		
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
	}

	/**
	 * Creates the tab item and its single-column content composite, then fills it; call once on
	 * the UI thread after construction.
	 */
	public void fillTab() {
		// the selection tab create and add a tab into tab folder
		TabItem item = new TabItem(folder, style);
		item.setText(TAB_TITLE);

		// tab folder contains composite;
		Composite composite = new Composite(folder, style);
		GridData gridData = new GridData(SWT.LEFT,
				SWT.TOP, false, false);

		GridLayout gridLayout = new GridLayout();
		// remove the spare before each tab (default is 5 pixels)
		gridLayout.marginHeight = 0;
		// Only a 5 pixel top margin is kept once marginHeight is zeroed.
		gridLayout.marginTop = 5;
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;

		composite.setLayoutData(gridData);
		composite.setLayout(gridLayout);

		// Makes the composite the content shown when this tab is selected.
		item.setControl(composite);

		createTabContent(composite);
		
		//Packs the composite to make is cling to the top.
		composite.pack();
	}

	/**
	 * Builds a two-column grid of equal-width cells, placed in creation order. Streaming and
	 * engineering units fill row one, and data storage and LED fill row two. The baud rate
	 * composite takes column one of rows three and four, and log on power up takes column two of
	 * row three.
	 */
	public void createTabContent(Composite parent) {
		
		mainComposite = new Composite(parent,style);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		mainComposite.setLayout(layout);
		GridData mainCompositeGD = new GridData(SWT.FILL,SWT.FILL,false, false);
		mainComposite.setLayoutData(mainCompositeGD);
		
		//The buttons.
		Composite buttonParent = new Composite(mainComposite,style);
		GridData buttonParentGD = new GridData(SWT.FILL,SWT.FILL,true, false);
		buttonParent.setLayoutData(buttonParentGD);
		GridLayout buttonParentLayout = new GridLayout();
		buttonParentLayout.makeColumnsEqualWidth = true;
		buttonParentLayout.verticalSpacing = 2;
		buttonParentLayout.numColumns = 2;
		buttonParent.setLayout(buttonParentLayout);
		
		//Streaming buttons
		streamingEnableButton = new Button(buttonParent, SWT.CHECK);
		streamingEnableButton
				.setText(ENABLE_STREAMING_DATA);
		streamingEnableButton.setToolTipText(ENABLE_STREAMING_DATA_TOOL_TIP);
		streamingEnableButton.addSelectionListener(new StreamingListener());
	
		engineeringUnitsEnableButton = new Button(buttonParent, SWT.CHECK);
		engineeringUnitsEnableButton.setText(ENABLE_ENG_UNITS);
		engineeringUnitsEnableButton
				.setToolTipText(ENABLE_ENG_UNITS_TOOL_TIP);
		engineeringUnitsEnableButton.addSelectionListener(new EngineeringUnitsListener());

		storeDataEnableButton = new Button(buttonParent, SWT.CHECK);
		storeDataEnableButton.setText(ENABLE_DATA_STORAGE);
		storeDataEnableButton
				.setToolTipText(ENABLE_DATA_STORAGE_TOOL_TIP);
		storeDataEnableButton.addSelectionListener(new StoreDataListener());
		
		samplingLedEnableButton = new Button(buttonParent, SWT.CHECK);
		samplingLedEnableButton.setText(ENABLE_LED);
		samplingLedEnableButton.setToolTipText(ENABLE_LED_TOOL_TIP);
		samplingLedEnableButton.addSelectionListener(new SamplingLedListener());
		
		//BaudRateComposite
		final Composite baudRateComposite = new Composite(buttonParent, style);
		GridLayout baudRateCompositeLayout = new GridLayout();
		baudRateCompositeLayout.numColumns = 2;
		baudRateComposite.setLayout(baudRateCompositeLayout);
		//Left aligned, vertically centred and occupying two rows of the grid.
		GridData baudRateCompositeGridData = new GridData(SWT.LEFT,SWT.CENTER, true, false,1,2);
		baudRateComposite.setLayoutData(baudRateCompositeGridData);
		
		//Baud rate drop down combo
		baudRateDropDown = new Combo(baudRateComposite,SWT.DROP_DOWN|SWT.READ_ONLY);
		// The only rates offered; BaudRateListener parses the chosen item back to an Integer, so
		// each entry must be a plain decimal number.
		String allowedRates[] = new String[]{"1200","2400","4800","9600","19200"};
		baudRateDropDown.setItems(allowedRates);
		baudRateDropDown.pack();
		baudRateDropDown.setToolTipText(BAUD_RATE_COMBO_TOOL_TIP);
		baudRateDropDown.addSelectionListener(new BaudRateListener());
		
		//Baud rate label
		baudRateLabel = new Label(baudRateComposite, SWT.NONE);
		baudRateLabel.setText(BAUD_RATE_LABEL);
		baudRateLabel.setToolTipText(BAUD_RATE_LABEL_TOOL_TIP);
		
		//Log on power up.
		logOnPowerUpButton = new Button(buttonParent, SWT.CHECK);
		logOnPowerUpButton.setText(ENABLE_LOGONPOWERUP);
		logOnPowerUpButton.setToolTipText(ENABLE_LOGONPOWERUP_TOOL_TIP);
		logOnPowerUpButton.addSelectionListener(new PowerOnLogListener());
		
		//Fill in the values. 
		populate();
		
	}
	
	/**
	 * Sets hasGenericCard when any channel's type key equals the GENERIC key. If fetching the
	 * channels throws, it returns and the flag stays false. The flag is computed once, so when it
	 * is true periodicUpdate keeps engineering units disabled for the life of the tab.
	 */
	protected void setHasGenericCard() {
		
		MeasuredChannel channels[] = null;
		
		try {
			channels = instrument.getInstrumentChannels();
		} catch (Exception e) {
			return;
		}
		
		for(int i = 0 ; i < channels.length ; i++) {
			if(channels[i].getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
				hasGenericCard = true;
				break;
			}
		}
		
	}

	/**
	 * Reacts only to USER_CHANGE events, and only while the page's refreshvalues flag is set. The
	 * refresh is queued onto the UI thread by periodicUpdate, so this may be called from any
	 * thread.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// if this is a change in status but not related to state - update all
		// fields
		if (AbstractLoggerModel.InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())
				&& this.setupPage.refreshvalues) {
			this.periodicUpdate();
			return;
		}
		
	}
	
	/**
	 * Only detaches the listener; the update thread ends on its own once setupPage.runthreads is
	 * cleared or the display is disposed.
	 */
	public void dispose(){
		instrument.removePropertyChangeListener(this);
	}
	
	
	/**
	 * Queues the refresh with asyncExec instead of running it, because both callers may be off the
	 * UI thread and SWT widgets may only be touched on it. It changes enabled state only, never
	 * selections.
	 */
	private void periodicUpdate() {
		
		display.asyncExec(new Runnable(){
			public void run() {
				// The update thread can fire before fillTab has built the widgets, and the page
				// may have closed by the time the runnable runs.
				if (mainComposite == null || mainComposite.isDisposed() || !setupPage.isActive()) {
					return;
				}
				
				try{
					//If the page isn't even in the foreground, don't bother.
					if(setupPage.isSetupPageActive()){
						//Get the current state
						RBRInstrumentState instrumentState = setupPage.getInstrumentState();

						// While the instrument is logging, waiting to log, erasing memory or
						// logging a profile, every control on the tab is deactivated.
						if(instrumentState == RBRInstrumentState.STATE_LOGGING || 
						   instrumentState == RBRInstrumentState.STATE_NOT_YET_LOGGING ||
						   instrumentState == RBRInstrumentState.STATE_ERASING_MEMORY ||
						   instrumentState == RBRInstrumentState.STATE_LOGGING_PROFILE){

							WidgetUtilities.deactivate(streamingEnableButton);
							WidgetUtilities.deactivate(storeDataEnableButton);
							WidgetUtilities.deactivate(engineeringUnitsEnableButton);
							WidgetUtilities.deactivate(samplingLedEnableButton);
							WidgetUtilities.deactivate(baudRateDropDown);
							WidgetUtilities.deactivate(baudRateLabel);
							WidgetUtilities.deactivate(logOnPowerUpButton);
						}else{
							// In all other states the baud rate is always available and the rest
							// depend on what the instrument supports.
							WidgetUtilities.activate(baudRateDropDown);
							WidgetUtilities.activate(baudRateLabel);

							//Check if Streaming enable button should be available

							if(instrument.hasStreaming()){
								streamingEnableButton.setEnabled(true);
								//If streaming is disabled the block data storage button is disabled too.
								if(instrument.isStreamingEnabled()){
									// Data storage can be toggled only when streaming is supported
									// and on and the instrument supports inhibiting storage. With
									// streaming supported but off, the box is disabled whatever
									// its check state.
									storeDataEnableButton.setEnabled(instrument.hasInhibitDataStorage());
								}else{
									storeDataEnableButton.setEnabled(false);
								}
							}else{
								streamingEnableButton.setEnabled(false);
								storeDataEnableButton.setEnabled(false);
							}

							//If Engineering units output isn't available don't let people change it.

							if(hasGenericCard){
								// A generic card overrides the engineering units capability and
								// always locks the box.
								engineeringUnitsEnableButton.setEnabled(false);
							}else{
								engineeringUnitsEnableButton.setEnabled(instrument.hasEngineeringUnitsOutput());
							}
							
							samplingLedEnableButton.setEnabled(instrument.hasSamplingLED());
							
							//logOnPowerUp button
							logOnPowerUpButton.setEnabled(instrument.hasExternalPowerConnector());
						}
					}
				}catch(RBRInstrumentException e){
					// The error is logged and this pass ends; the next timer tick or user change
					// tries again.
					debugLogger.error(e.getSeverity()+":"+e.getMessage());
					debugLogger.error("Should this close down something???");
				}
			}
		});
	}
	
	/**
	 * Copies the instrument's current settings into the widgets. The listener is removed first and
	 * added again at the end, and the reads are queued to run on the UI thread.
	 */
	private void populate(){

		//Detach while the widgets are being filled in.
		instrument.removePropertyChangeListener(this);

		//TODO Differentiate between failures of sending a command and not being connected??
		display.asyncExec(new Runnable(){
			public void run() {

				if(mainComposite.isDisposed()){
					return;
				}

				try{
					//NEED THIS to connect to instrument.
					instrument.isHardwareConnected();

					// The speed's text must match a combo item to display, e.g. 9600 shows "9600".
					baudRateDropDown.setText(instrument.getConnectionSpeed().toString());

					//Check if Streaming enable button should be available
					if(instrument.hasStreaming()){

						streamingEnableButton.setSelection(instrument.isStreamingEnabled());

						//If datastorage isn't available then don't set the selection as it is neither enabled nor disabled.
						if(instrument.hasInhibitDataStorage()){
							// The box means storage on while the instrument flag means storage
							// inhibited, hence the negation: an inhibit of true leaves the box
							// unchecked.
							storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
						}
					}else if(instrument.hasInhibitDataStorage()){
						// Without streaming, the inhibit setting is still reflected when the
						// instrument supports it.
						storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
					}else{
						//If these commands don't exist then assume that data storage is enabled!!
						storeDataEnableButton.setSelection(true);
					}

					//Only reflect Engineering units output if the instrument supports it.
					if(instrument.hasEngineeringUnitsOutput()){
						engineeringUnitsEnableButton.setSelection(instrument.isEngineeringUnitsOutputEnabled());
					}

					if(instrument.hasSamplingLED()){
						samplingLedEnableButton.setSelection(instrument.isSamplingLEDEnabled());
					}

					//Handle visibility of log on power up button
					if(instrument.hasExternalPowerConnector()){
						// Enabled here as well as in periodicUpdate, so the box is usable before
						// the first timer refresh.
						logOnPowerUpButton.setEnabled(true);
						logOnPowerUpButton.setSelection(instrument.isAutoRunEnabled());
					} else {
						logOnPowerUpButton.setEnabled(false);
					}
						
				}catch(RBRInstrumentException e){
					// A failing read skips the remaining reads, so later widgets keep their
					// previous values; the error is only logged.
					debugLogger.error(e.getMessage());
				}
			}
		});

		instrument.addPropertyChangeListener(this);
	}
	
	/**
	 * Reloads the widgets from the instrument model through populate; it does not turn the revert
	 * button off itself.
	 */
	public void revert() {
		debugLogger.info("Reverting HW to UI");
		populate();
	}
	
	/**
	 * Writes the new streaming state. Turning streaming off also clears the storage inhibit and
	 * rereads it, so the store data box ends checked: inhibit false gives a selection of true.
	 */
	class StreamingListener extends SelectionAdapter {
		//Can't return codes as this is a SWT event. 
		public void widgetSelected(SelectionEvent selectionEvent){
			try {
				// The revert button is enabled before the write, so it is set even when the write
				// fails.
				setupPage.enableRevertButton(true);
				instrument.setStreamingEnabled(streamingEnableButton.getSelection());
				if(!streamingEnableButton.getSelection()){
					instrument.setInhibitDataStorageEnabled(false);
					storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());	
				}
			} catch (RBRInstrumentException e){
				debugLogger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Writes the box state directly; enablement in periodicUpdate decides whether the box can be
	 * clicked at all.
	 */
	class EngineeringUnitsListener extends SelectionAdapter {
		//Can't return codes as this is an SWT event.  
		public void widgetSelected(SelectionEvent selectionEvent) {
			setupPage.enableRevertButton(true);
			try {
				instrument.setEngineeringUnitsOutputEnabled(engineeringUnitsEnableButton.getSelection());
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			} 
		}
	}

	class StoreDataListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent selectionEvent) {
			setupPage.enableRevertButton(true);
			try {
				// Negated because the box means storage on and the instrument setting means
				// storage inhibited.
				instrument.setInhibitDataStorageEnabled(!storeDataEnableButton.getSelection());
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}
	
	class SamplingLedListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent selectionEvent) {
			setupPage.enableRevertButton(true);
			try {
				// Writes the LED box state straight to the instrument; a failed write is logged
				// and the box keeps its new state.
				instrument.setSamplingLEDEnabled(samplingLedEnableButton.getSelection());
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}
	
	class BaudRateListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent selectionEvent) {
			setupPage.enableRevertButton(true);
			// Maps the selected index back to its text and parses it, e.g. index 3 gives "9600"
			// and then 9600. A failed write here is logged at info level, unlike the other
			// listeners.
			Integer baudrate = Integer.parseInt(baudRateDropDown.getItem(baudRateDropDown.getSelectionIndex()));
			try {
				instrument.setConnectionSpeed(baudrate);
			} catch (RBRInstrumentException e) {
				debugLogger.info(e.getMessage());
			}
		}
	}
    
    class PowerOnLogListener extends SelectionAdapter {
        //Can't return codes as this is an SWT event. 
        public void widgetSelected(SelectionEvent selectionEvent){
            setupPage.enableRevertButton(true);
            try {
				// A checked box turns on auto run, which the log on power up label describes.
				instrument.setAutoRun(logOnPowerUpButton.getSelection());
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
        }
    }
    
    /**
     * Polls about once a second, rechecking the loop condition each pass; clearing
     * setupPage.runthreads or disposing the display ends the thread within about a second. All
     * widget work is queued through periodicUpdate.
     */
    class MainUpdateThread extends Thread {

        public void run() {
            while(setupPage.runthreads && !display.isDisposed()) {

                // The instrument test guards against a missing model, since the refresh
                // dereferences it on every pass.
                if(setupPage.refreshvalues && instrument != null)
                    periodicUpdate();
                try {
                    // An interrupt only cuts the sleep short and is logged; the loop continues, so
                    // interrupting does not stop the thread.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    debugLogger.error(e.getMessage());
                }
            }
        }
    }
}

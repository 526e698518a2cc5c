/*
 * Builds a settings tab with a serial group (a streaming checkbox and a baud-rate drop-down) and a
 * USB group (a streaming checkbox), and each user change goes straight to the instrument model.
 * The constructor reads which streaming kinds the instrument supports. It then starts a background
 * thread that, about once a second while the setup page's runthreads flag holds, queues a
 * UI-thread pass that greys out every control whenever the instrument is logging, pending, erasing
 * or full. fillTab must be called after construction to create the widgets. It ends with populate,
 * which copies the model's values into the widgets and registers the tab as a property listener,
 * so USER_CHANGE events trigger the same enable pass.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * This class draws the Instrument Configuration UI
 */

public class L2BasicConfigurationTab implements IPropertyChangeListener {
	
	//debugging
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	protected TabFolder folder;
	/**
	 * SWT style bits, passed unchanged to the TabItem, the tab composite, both groups and the
	 * baud-rate composite.
	 */
	protected Integer style;
	protected ClientL2Model instrument;	
	/**
	 * Supplies the runthreads and refreshvalues flags that gate the update thread and the
	 * listener. It also supplies the active checks and the instrument state read in
	 * periodicUpdate.
	 */
	protected L2SetupPage setupPage;
	/**
	 * Captured when the object is created, so construction has to happen on the UI thread for
	 * Display.getCurrent to return that thread's display; the update thread and every asyncExec go
	 * through it.
	 */
	protected Display display = Display.getCurrent();
	/**
	 * Started by the constructor; it ends on its own once runthreads goes false or the display is
	 * disposed.
	 */
	private MainUpdateThread mainUpdateThread;
	

    // Labels
	public static String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;	
	public static String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
	public static String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
	public static String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
	public static String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static String ENABLE_STREAMING_USB_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_USB_DATA_TOOL_TIP;
	public static String TAB_TITLE = Messages.InstrumentBasicConfigurationTab_TAB_TITLE;
	
    // Widgets
	private Composite tabComp;
	private Button usbStreamingEnableButton;
	private Button serialStreamingEnableButton;
	private Combo baudRateDropDown;
	private Label baudRateLabel;
	
    // Widget data
	private boolean hasUSBStreaming = false;
	/**
	 * Capability flags, set once in the constructor; they decide whether each streaming checkbox
	 * may ever be enabled, both at creation and in periodicUpdate.
	 */
	private boolean hasSerialStreaming = false;
	
	public L2BasicConfigurationTab(L2SetupPage setupPage, ClientL2Model instrument, TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
		this.instrument = instrument;
		this.setupPage = setupPage;
		// If a capability query throws, the error is only logged, and any flag not yet set stays
		// false, leaving that checkbox disabled.
		try{
			hasUSBStreaming = instrument.hasUSBStreaming();
			hasSerialStreaming = instrument.hasSerialStreaming();
		}
		catch (Exception e){
			debugLogger.error(e.getMessage());
		}
		
		// The thread starts before fillTab has built any widgets; periodicUpdate returns early
		// while tabComp is still null, so those early passes do nothing.
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
	}
	
	/**
	 * Construct the tab and populate its
	 * components.
	 */
	public void fillTab() {
		// Create a new tabItem
		TabItem item = new TabItem(folder, style);
		item.setText(TAB_TITLE);
		
		// Create the parent (folder) composite. It will contain all
		// the stuff
		tabComp = new Composite(folder, style);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.verticalSpacing = 0;
		// Two columns, so the serial and USB groups sit side by side.
		gl.numColumns = 2;
		tabComp.setLayoutData(gd);
		tabComp.setLayout(gl);
		item.setControl(tabComp);
		
		// create the group with the serial settings
		createSerialSpecificOptions(tabComp);
		
		createUSBSpecificOptions(tabComp);
		
		// populate must follow widget creation, since its queued runnable dereferences tabComp and
		// the three controls; it is also where the tab first registers as a property listener.
		populate();
		
		tabComp.pack();
	}
	
	/**
	 * Create the group for the serial instrument settings
	 * @param parent
	 */
	private void createSerialSpecificOptions(Composite parent) {
		Group grp = new Group(parent, style);
		grp.setText("Serial options");
		
		// do the layout and creation of the actual group
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		grp.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		gl.makeColumnsEqualWidth = true;
		gl.verticalSpacing = 0;
		gl.numColumns = 1;
		grp.setLayout(gl);
		
		
		serialStreamingEnableButton = new Button(grp, SWT.CHECK);
		serialStreamingEnableButton.setText(ENABLE_STREAMING_DATA);
		serialStreamingEnableButton.setToolTipText(ENABLE_STREAMING_DATA_TOOL_TIP);
		// A checkbox for an unsupported streaming kind starts disabled, and periodicUpdate never
		// enables it.
		serialStreamingEnableButton.setEnabled(hasSerialStreaming);
		serialStreamingEnableButton.setSelection(instrument.isSerialStreamingEnabled());
		// Each toggle is written to the model at once; this class has no separate apply step.
		serialStreamingEnableButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				instrument.setIsSerialStreamingEnabled(serialStreamingEnableButton.getSelection());
			}
			public void widgetDefaultSelected(SelectionEvent event) {}
		});
		
		Composite baudComp = new Composite(grp, style);
		GridLayout baudGridLayout = new GridLayout();
		baudGridLayout.numColumns = 2;
		baudGridLayout.marginWidth = 0;
		baudComp.setLayout(baudGridLayout);
		// Spans one column and two rows of the group's one-column grid, with the combo and its
		// label side by side inside.
		baudComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 2));
		// Read-only, so the user can pick only one of the six listed rates, and BaudRateListener's
		// parse always sees a numeric item.
		baudRateDropDown = new Combo(baudComp, SWT.DROP_DOWN | SWT.READ_ONLY);			
		baudRateDropDown.setItems(new String[] {"115200", "19200", "9600", "4800", "2400", "1200"});
		baudRateDropDown.pack();
		
		baudRateDropDown.setToolTipText(BAUD_RATE_COMBO_TOOL_TIP);
		baudRateDropDown.addSelectionListener(new BaudRateListener());
		
		baudRateLabel = new Label(baudComp, SWT.NONE);
		baudRateLabel.setText(BAUD_RATE_LABEL);
		baudRateLabel.setToolTipText(BAUD_RATE_LABEL_TOOL_TIP);
		
	}
	
	private void createUSBSpecificOptions(Composite parent) {
		Group grp = new Group(parent, style);
		grp.setText("USB options");
		
		// do the layout and creation of the actual group
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		grp.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		gl.makeColumnsEqualWidth = true;
		gl.verticalSpacing = 0;
		gl.numColumns = 1;
		grp.setLayout(gl);
		
		this.usbStreamingEnableButton  = new Button(grp, SWT.CHECK);
		this.usbStreamingEnableButton.setText(ENABLE_STREAMING_DATA);
		this.usbStreamingEnableButton.setToolTipText(ENABLE_STREAMING_USB_DATA_TOOL_TIP);
		// Mirrors the serial checkbox: enabled only when USB streaming is supported, and each
		// toggle goes straight to the model.
		this.usbStreamingEnableButton.setEnabled(hasUSBStreaming);
		this.usbStreamingEnableButton.setSelection(instrument.isUSBStreamingEnabled());
		this.usbStreamingEnableButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				instrument.setIsUSBStreamingEnabled(usbStreamingEnableButton.getSelection());
			}
			public void widgetDefaultSelected(SelectionEvent event) {}
		});
	}
	
    public void propertyChange(PropertyChangeEvent event) {
    	// Only USER_CHANGE events are acted on, and only while the setup page's refreshvalues flag
    	// is true; the reaction is the same enable/disable pass the update thread runs.
    	if (AbstractLoggerModel.InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())){
    		if (this.setupPage.refreshvalues == true){
    			periodicUpdate();
    		}
    	}
    }
	
	/**
	 * remove the property change listener when the tab is disposed
	 */
	public void dispose() {
		// Undoes the registration made in populate; the update thread is not stopped here and
		// keeps running until runthreads goes false or the display is disposed.
		this.instrument.removePropertyChangeListener(this);
	}
	
	/**
	 * updates the session GUI on changes that may occur -
	 * the controls are disabled whilst the instrument is
	 * logging, pending, erasing or its memory is full.
	 */
	private void periodicUpdate(){
		// Widget changes are posted to the UI thread because SWT widgets may only be touched
		// there, and this method is called from the background thread as well as from the property
		// listener.
		display.asyncExec(new Runnable() {
			public void run() {
				// Skips the pass before fillTab has run, after the tab is disposed, or while the
				// setup page is inactive.
				if (tabComp == null || tabComp.isDisposed() || setupPage.isActive() == false){
					return;
				}
				try {
					if (setupPage.isSetupPageActive()){
						L2State currentState = setupPage.getInstrumentState();
						// In any of these four states all controls are disabled, so settings
						// cannot change mid-operation. Otherwise the baud controls are always
						// re-enabled, and each checkbox only if its capability flag is set.
						if ((currentState == L2State.LOGGING) || 
							(currentState == L2State.PENDING) || 
							(currentState == L2State.ERASING) ||
							(currentState == L2State.MEMFULL)){
							usbStreamingEnableButton.setEnabled(false);
							serialStreamingEnableButton.setEnabled(false);
							baudRateDropDown.setEnabled(false);
							baudRateLabel.setEnabled(false);
						}
						else{
							baudRateDropDown.setEnabled(true);
							baudRateLabel.setEnabled(true);
							if(hasUSBStreaming){
								usbStreamingEnableButton.setEnabled(true);
							}
							if(hasSerialStreaming){
								serialStreamingEnableButton.setEnabled(true);
							}
						}
					}
				}
				catch (RBRInstrumentException e) {
					// A failed state read is only logged; the controls keep their enabled state
					// until the next pass.
					debugLogger.error(e.getSeverity()+":"+e.getMessage());
					debugLogger.error("Should this close down something???");
				} 				
			}
		});
	}
	
	/**
	 * populates the session GUI with values from the instrument
	 * note that we unset the property change listener while the update
	 * is being queued.
	 */
	private void populate(){
		instrument.removePropertyChangeListener(this);
		display.asyncExec(new Runnable() {
			public void run() {
				// Guards against the tab having been disposed between queuing and running.
				if (tabComp.isDisposed()){
					return;
				}
				baudRateDropDown.setText(instrument.getSerialConnectionSpeed().toString());
				// Capabilities are queried again here rather than taken from the cached flags, so
				// a checkbox is refreshed only if the model reports the feature at that moment.
				if (instrument.hasUSBStreaming()){
					usbStreamingEnableButton.setSelection(instrument.isUSBStreamingEnabled());
				}
				if (instrument.hasSerialStreaming()){
					serialStreamingEnableButton.setSelection(instrument.isSerialStreamingEnabled());
				}
			}
		});
		// This is the only place the tab adds itself as a listener, so the call from fillTab is
		// what first subscribes it.
		instrument.addPropertyChangeListener(this);
	}
	
	/**
	 * refreshes the values on screen from the instrument
	 */
	public void revert() {
		debugLogger.info("Reverting HW to UI");
		// Because every control writes straight to the model, this shows the model's current
		// values rather than restoring earlier ones.
		populate();
	}
	
	class BaudRateListener extends SelectionAdapter {
		public void widgetSelected (SelectionEvent event){
			// The item text is the rate itself; picking the second entry parses "19200" to 19200
			// and sends that to the model.
			Integer newSpeed = Integer.parseInt(baudRateDropDown.getItem(baudRateDropDown.getSelectionIndex()));
			instrument.setSerialConnectionSpeed(newSpeed);
		}
	}
	
	class MainUpdateThread extends Thread{
		@Override
		public void run() {
			// Polls about once a second; clearing setupPage.runthreads or disposing the display
			// ends the loop, while an interrupt is logged and the loop goes on.
			while (setupPage.runthreads && !display.isDisposed()){
				// Skipped while refreshvalues is false, so updates pause without the thread
				// stopping.
				if (setupPage.refreshvalues && instrument!=null){
					periodicUpdate();
				}
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					debugLogger.error(e.getMessage());
				}
			}
		}
	}
	
}

package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.factory.L2FactoryModel;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryCapabilitiesCertificate;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/** This class is an IDE page that allows a user to store the factory description in the Logger
 */
public class L2FactoryPage extends L2FormPage 
{
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	//our data stores which hold user IDE preferences
	private final IPreferenceStore dataStore;
	
	protected final Color RED;
	protected final Color WHITE; 	
	protected final Color YELLOW;
	protected final Color ORANGE;
	protected final Color BLACK;	
	
	private Composite parent;
	private FormToolkit ftk;
	protected TabFolder folder;
	protected L2FactoryInstrumentTab instrumentTab;
	protected L2FactorySalesforceTab salesforceTab;
	
	//flag to indicate what kind of system user is working on
	protected Boolean isWindows = false;
	protected Display display = Display.getCurrent();	
	
	private Composite  buttonComp;
	private Label    messageLabel;
	private Button   storeButton;
	protected Button   revertSettingsButton;
	private Button   createCertificateButton;
	
	private Boolean isVirgin = false;
	
	//references to strings used in the buttons
	private static final String STORE_SETTINGS_BUTTON_LABEL = "Store";
	private static final String REVERT_SETTINGS_BUTTON_LABEL = "Revert settings";

	protected Boolean loadGenericCapabilites = false;
	
	///this models an instrument
	private ClientL2Model instrument;

	///this models a Logger
	private L2FactoryModel factoryInstrument;

	private Boolean wasLogging = false;
	protected Boolean populating = true;
	
	///listen to "Store" button
	private StoreListener storeListener = new StoreListener();
	///listen to "Revert settings" button
	private RevertButtonListener revertButtonListener = new RevertButtonListener();

	private CreateCertificateListener createCertificateListener = new CreateCertificateListener();
	//global flag which when set to true, prevents user storing info to logger
	private Boolean inErrorState = false;
	private Boolean inWarningState = false;
	private String errorMessage;
	private String warningMessage;
	
	private FactoryWriteThread factoryWriteThread;
	private SalesforceThread salesforceThread;

	public Boolean isVirgin()
	{
		return isVirgin;
	}
	/** Create the factory setup page for the given instrument
	 */
	public L2FactoryPage(FormEditor editor, String id, String title, ClientL2Model instrument)
	{
		super(editor, id, title, instrument);
		// Display.getCurrent() returns null off the UI thread, so this page must be constructed on
		// the UI thread.
		this.RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		this.WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		this.YELLOW = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		this.ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
		this.BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		this.dataStore = Activator.getDefault().getPreferenceStore();
		
		this.instrument = instrument;
		this.factoryInstrument = instrument.getFactoryModel();
		
		String os = System.getProperty("os.name");
		// For example, an os.name of "Windows 10" sets the flag. Any other system keeps false and
		// gets SWT.NO_BACKGROUND tabs.
		if(os.contains("Windows")) this.isWindows = true;
	}
	
	/** Lay out the tab folder and the button bar of this page
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) 
	{
		super.createFormContent(managedForm);
		
	    ScrolledForm form = managedForm.getForm();
	    ftk = managedForm.getToolkit();
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;		
		layout.marginTop = 5;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		
		form.getBody().setLayout(layout);
		form.getParent().setLayout(layout);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		parent = form.getBody();
		
		//initialize local ref to isVirgin
		try {
			// If this fails, isVirgin keeps its earlier value of false.
			isVirgin = instrument.isVirgin();
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		//Tab folder to hold all factory fields
		folder = new TabFolder(parent, SWT.NONE);
		
		GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		folder.setBackground(null);
		folder.setLayoutData(folderGD);
		
		createTabs();
		
		folder.pack();
		folder.setSelection(0);
		
		// add the buttons that store the values, if user is dirty
		createButtonDisplay(parent);

		// populating is still true here, so this call sets the initial enabled state from the
		// logging state.
		update();
	}	

	protected void createTabs()
	{
		//on Windows the tabs are created without extra style bits
		instrumentTab = new L2FactoryInstrumentTab(
			this,
			factoryInstrument, 
			instrument, 
			folder, 
			this.isWindows ? SWT.NONE : SWT.NO_BACKGROUND); 
		
		instrumentTab.fillTab();
		
		//simulated instruments get no Salesforce tab
		if(instrument.isSimulated() == false)
		{
			// salesforceTab stays null for simulated instruments.
			salesforceTab = new L2FactorySalesforceTab(
				factoryInstrument, 
				folder, 
				this.isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
			
			salesforceTab.fillTab();
		}
	}
	@Override
	protected void populate() 
	{
	}
	
	/** Check the status of the logger to see if it is logging.
	 * 
	 * </br>>>> If logger is logging <<< </br>
	 * Special color/warning message is shown and all widgets are disabled to make it
	 * clear that factory settings cannot be done with a logging logger. </br>
	 * </br> 
	 * <br>>>> If logger is NOT logging <<< </br>
	 * The widgets are enabled again
	 */
	@Override
	protected void update()
	{
		try 
		{
			Boolean currentlyLogging = instrument.isLoggingEnabled();
			
			//(1)
			//if this page is being populated, we also need to check
			//if logger is stopped
			
			if(currentlyLogging && (populating || wasLogging == false))
			{
				// On the first pass, populating forces one of the two branches, whatever
				// wasLogging holds. After that, wasLogging holds the last logging state seen, so
				// widgets change only when that state flips.
				populating = false;
				wasLogging = true;
				
				// Both flags are set before the runnable is queued. When resetStateOfWidets ends
				// by calling update() again, neither branch matches unless logging has since
				// started, so the calls do not loop.
				display.asyncExec(new Runnable()
				{
					@Override
					public void run() 
					{
						disableAllWidgets(parent);
						messageLabel.setForeground(ORANGE);
						messageLabel.setText("Logger must be stopped before using factory setup");		
					}
				});
			}	
			
			//(2)
			//Since this page is being populated, we also need still
			//need to check for a logger that is stopped. If that
			//is the case, restore the widgets
			else if(currentlyLogging == false && (populating  || wasLogging))
			{
				populating = false;
				wasLogging = false;
				
				display.asyncExec(new Runnable()
				{
					@Override
					public void run() 
					{
						resetStateOfWidets(parent, true);
					}
				});
			}
		} 
		catch (RBRInstrumentException e) 
		{
			debugLogger.error(e.getMessage());
		}
	}
	
	@Override 
	public void dispose()
	{
		super.dispose();
		
		// Only ORANGE is built with new Color. The others are system colors owned by the Display
		// and must not be disposed here.
		if(ORANGE != null && ORANGE.isDisposed() == false) ORANGE.dispose();
	}
	
	
	/** Create the message label and the buttons to store, revert and certify the settings.
	 */
	private void createButtonDisplay(Composite parent)
	{
		//create a composite to hold the message label and the buttons
		buttonComp=new Composite(parent,SWT.NONE);
		
		GridLayout gridLayout=new GridLayout();
		gridLayout.numColumns=4;
		gridLayout.makeColumnsEqualWidth=false;
		buttonComp.setLayout(gridLayout);
		
		GridData gridData=new GridData(SWT.FILL, SWT.FILL, false, false,3,1);
		buttonComp.setLayoutData(gridData);
		buttonComp.setBackground(WHITE);
		
		//create message label
		messageLabel = new Label(buttonComp,SWT.NONE);
		// The label spans all 4 columns, so the buttons start on the next row. The blank text and
		// widthHint reserve room for messages set later.
		GridData labelGridData=new GridData(SWT.FILL,SWT.CENTER,true,false,4,1);
		labelGridData.widthHint = 400;
		messageLabel.setLayoutData(labelGridData);
		messageLabel.setText("                                      ");
		messageLabel.setBackground(WHITE);
		
		//create store button
		storeButton = new Button(buttonComp, SWT.PUSH);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.LEFT;
		storeButton.setLayoutData(gd);
		
		storeButton.setBackground(WHITE);
		storeButton.setText(STORE_SETTINGS_BUTTON_LABEL);
		// Store and revert stay disabled until checkDirtyStatus finds changes.
		storeButton.setEnabled(false);
		storeButton.addSelectionListener(storeListener);
		
		revertSettingsButton = new Button(buttonComp, SWT.PUSH);
		revertSettingsButton.setText(REVERT_SETTINGS_BUTTON_LABEL);
		revertSettingsButton.addSelectionListener(revertButtonListener);
		revertSettingsButton.setEnabled(false);
		revertSettingsButton.setBackground(WHITE);
		
		createCertificateButton = new Button(buttonComp, SWT.PUSH);
		createCertificateButton.setText("Create certificate");
		createCertificateButton.addSelectionListener(createCertificateListener);
		createCertificateButton.setToolTipText("Creates a personality record which " +
				   							   "reflects the current state of the logger not the UI");
		
		createCertificateButton.setBackground(WHITE);
	}
	
	public void checkDirtyStatus()
	{
		Boolean isDirty = false;
		
		// With a Paros sensor, a changed Paros description also counts as dirty.
		if(factoryInstrument.hasParos())
		{
			if(factoryInstrument.isDirty() || factoryInstrument.isParosDescriptionDirty())
			{
				isDirty = (factoryInstrument.isDirty() 
						  || factoryInstrument.isParosDescriptionDirty());
			}
		}
		else
		{
			isDirty = factoryInstrument.isDirty();
		}
		//only enable the revert button when there are changes and the instrument is not virgin
		revertSettingsButton.setEnabled(isDirty  && isVirgin == false);
		updateStoreButton(isDirty);
	}
	
	
	public void updateStoreButton(Boolean isDirty)
	{ 
		// An error disables Store. A warning enables it even without changes. Otherwise it is
		// enabled only when something is dirty.
		if(isInErrorState())
		{
			messageLabel.setForeground(RED);
			messageLabel.setText(errorMessage);
			storeButton.setEnabled(false);
		}
		else if(isInWarningState())
		{
			messageLabel.setForeground(ORANGE);
			messageLabel.setText(warningMessage);
			storeButton.setEnabled(true);
		}
		else
		{
			messageLabel.setForeground(BLACK);
			messageLabel.setText("Configuration values are valid");
			storeButton.setEnabled(isDirty);
		}
		setIsInErrorState(false);
		setIsInWarningState(false);
	}
	
	private Boolean isInErrorState()
	{
		return inErrorState;
	}
	protected void setIsInErrorState(Boolean set)
	{
		inErrorState = set;
	}
	
	protected void setErrorMessage(String msg)
	{
		errorMessage = msg;
	}
	
	private Boolean isInWarningState()
	{
		return inWarningState;
	}
	protected void setIsInWarningState(Boolean set)
	{
		inWarningState = set;
	}
	
	protected void setWarningMessage(String msg)
	{
		warningMessage = msg;
	}
	
	/** Recursively disable all the widgets on this IDE page, but keep the messageLabel enabled.
	 * 
	 * @param aControl
	 */
	private void disableAllWidgets(Control aControl)
	{
		// Composites are disabled as well as their leaf controls. Only messageLabel is kept
		// enabled so the reason stays readable.
		if(aControl instanceof Composite)
		{
			aControl.setEnabled(false);
			
			Control[] children = ((Composite)aControl).getChildren();
			
			for(Control aChild : children)
			{
				disableAllWidgets(aChild);
			}
		}	
		else if(aControl.equals(messageLabel))
		{
			aControl.setEnabled(true);
		}
		else
		{
			aControl.setEnabled(false);
		}
	}
	
	/** Recursively enable the widgets again, finish populating the instrument tab,
	 *  optionally re-check the dirty status and re-test the logging state.
	 */
	private void resetStateOfWidets(Control aControl, Boolean hasDirtyCheck)
	{
		if(aControl instanceof Composite)
		{
			aControl.setEnabled(true);
			
			Control[] children = ((Composite)aControl).getChildren();
			
			for(Control aChild : children)
				resetStateOfWidets(aChild, hasDirtyCheck);
		}
		else
			aControl.setEnabled(true);
		
		// This runs at every control the recursion visits, not just once at the top.
		instrumentTab.finishPopulate();
		
		loadGenericCapabilites = false;
		
		if(hasDirtyCheck) checkDirtyStatus();
		
		//need to re-test
		update();		
	}
	
	
	///////////////////////////////////////////
	// Inner classes
	///////////////////////////////////////////

	///this class listens to the "Store" button and asks a worker 
	///thread to start writing all the stuff to the factory model
	public class StoreListener extends SelectionAdapter 
	{
		public void widgetSelected(SelectionEvent e)
		{
			// Widgets stay disabled until the write fails or the Salesforce step fails, which
			// keeps a second Store from starting while the thread runs.
			disableAllWidgets(parent);
			factoryWriteThread = new FactoryWriteThread();
			factoryWriteThread.start();	
			messageLabel.setText("Writing description to logger...");
		}
	}
	
	///this class listens to the "Revert settings" button
	public class RevertButtonListener extends SelectionAdapter 
	{		
		public void widgetSelected(SelectionEvent e)
		{
			factoryInstrument.revertSettings();
			
			loadGenericCapabilites = false;
			instrumentTab.populate();
			checkDirtyStatus();
		}
	}
	///this class listens to the "Create certificate" button
	public class CreateCertificateListener extends SelectionAdapter 
	{		
		public void widgetSelected(SelectionEvent e)
		{
			// The default name is the suggested name plus ".pdf", saved by default under the
			// user's home directory. The certificate takes the values held in the model, not the
			// ones shown in the UI.
			String filename = MiscUtils.getSuggestedFilename(factoryInstrument.getSerialID());
			filename += ".pdf";
			
			String pdfPath = FileUtilities.saveWithDialog(
					             Display.getCurrent(), 
					             RBRFileTypeID.PDF, 
					             filename, System.getProperty("user.home"));
			
			if(pdfPath != null)
			{
				//store the description into a L2FactoryCapabilitiesCertificate
				L2FactoryCapabilitiesCertificate certificate = new L2FactoryCapabilitiesCertificate();
				
				if(certificate.create(pdfPath, 
						              factoryInstrument.getHWDescription(), 
				                      factoryInstrument.getParosFactoryDescription()
				             ))
				{
					//immediately update the general info via the Description object
					factoryInstrument.sfDescription.setCertificatePath(pdfPath);
				}
			}
		}
	}
	
	/** Write factory description to logger 
	 * 
	 * If the description is written OK, create a certificate and fire up the
	 * Salesforce worker thread, else show the failure message in the GUI.
	 */
	public class FactoryWriteThread extends Thread
	{
		String message;
		
		/**
		 * This runs off the UI thread, so every widget access below goes through asyncExec.
		 * message is assigned before the runnable is queued, so the runnable reads the final text.
		 */
		public void run()
		{
			Boolean didStore = false;
			
			try 
			{
				didStore = factoryInstrument.writeDescriptionToLogger(); 
				
				if(didStore)
				{
					message = "Successfully wrote description to logger";
					debugLogger.info(message);
					
					//the logger now holds a description
					isVirgin = false;
					instrument.setIsVirgin(isVirgin);
				}
				else 
				{
					message = "Failed to write description to logger!";
					debugLogger.fatal(message);
				}
			} 
			catch (RBRInstrumentException e)
			{
				message = "Failed to write description to logger!";
				debugLogger.fatal(message);
			}
			
			if(didStore)
			{//start the Salesforce worker thread to update the Salesforce account of this logger
				Display.getDefault().asyncExec(new Runnable()
				{
					@Override
					public void run() 
					{
						messageLabel.setText(message);
						
						//get filename and store the actual certificate
						String filename = MiscUtils.getSuggestedFilename(factoryInstrument.getSerialID());
						filename += ".pdf";
						
						String pdfPath = FileUtilities.saveWithDialog(
								             Display.getCurrent(), 
								             RBRFileTypeID.PDF, 
								             filename, 
								             System.getProperty("user.home"));
						
						// A null path skips only the certificate. The Salesforce step below still
						// runs.
						if(pdfPath != null)
						{
							//store the description into a L2FactoryCapabilitiesCertificate
							L2FactoryCapabilitiesCertificate certificate = new L2FactoryCapabilitiesCertificate();
							
							if(certificate.create(pdfPath, 
									              factoryInstrument.getDescription(), 
									              factoryInstrument.getParosFactoryDescription()
									 			))
							{
								//immediately update the general info via the Description object
								factoryInstrument.sfDescription.setCertificatePath(pdfPath);
							}
						}
						
						try {
							// Salesforce is updated only when the SF_INSTRUMENT_CREATION
							// preference is true and the instrument is real. Otherwise the
							// instrument is released at once.
							if(dataStore.getBoolean("SF_INSTRUMENT_CREATION")== true  
									&&
							   instrument.isSimulated() == false)
							{
								salesforceThread = new SalesforceThread();
								salesforceThread.start();
							}
							else
							{
								// The write went through without a Salesforce step, so the
								// instrument is released here.
								factoryInstrument.instrumentLost();
							}
						} 
						catch (RBRInstrumentException e) 
						{
							debugLogger.error(e.getMessage());
						}			
					}
				});//end Runnable
			}
			else
			{
				display.asyncExec(new Runnable()
				{
					@Override
					public void run() 
					{
						// The page may have been disposed while the write ran.
						if(messageLabel == null || messageLabel.isDisposed()) return;
	
						// The dirty check is off here so that checkDirtyStatus does not overwrite
						// the failure text with "Configuration values are valid" before it is
						// shown below.
						resetStateOfWidets(parent, false);
						
						//tell the user that Salesforce is skipped as well
						if(dataStore.getBoolean("SF_INSTRUMENT_CREATION"))
						{
							// If SF_INSTRUMENT_CREATION is set, the user is told that the
							// Salesforce step was skipped because the write failed.
							messageLabel.setText(message + " - Not adding instrument to salesforce");
						}
						else
							messageLabel.setText(message);
					}
				});
			}
		}
	}
	
	/** Add or update the Logger instance in Salesforce.
	 *  
	 */
	public class SalesforceThread extends Thread
	{
		String message;
		
		public void run()
		{
			try 
			{
				//check if instrument already exists
				if(factoryInstrument.sfManager.instrumentExists(factoryInstrument.getSerialID()))
				{	
					display.asyncExec(new Runnable()
					{
						public void run() 
						{
							if(messageLabel == null || messageLabel.isDisposed()) return;
							
							// The current label text is kept and extended, so the write result
							// stays visible.
							message = messageLabel.getText();
							messageLabel.setText(message + " - Updating instrument record in salesforce");
						}
					});
					
					// The Salesforce calls run on this worker thread. Only the label updates go to
					// the UI thread.
					factoryInstrument.sfManager.updateInstrument(factoryInstrument.getDescription(), 
								                                 factoryInstrument.sfDescription);
					
					// The instrument is released only after a successful Salesforce call. On a
					// failure the widgets are re-enabled instead.
					try {factoryInstrument.instrumentLost();} 
					catch (RBRInstrumentException e) {debugLogger.error(e.getMessage());}
				}
				else//a new instance is added to salesforce
				{
					display.asyncExec(new Runnable()
					{
						public void run() 
						{
							if(messageLabel == null || messageLabel.isDisposed()) return;
							
							message = messageLabel.getText();
							messageLabel.setText(message + " - Adding instrument to salesforce");
						}
					});
					
					factoryInstrument.sfManager.createInstrument(factoryInstrument.getDescription(), 
							                                     factoryInstrument.sfDescription);
					
					try {factoryInstrument.instrumentLost();} 
					catch (RBRInstrumentException e) {debugLogger.error(e.getMessage());}	
				}
			} 
			catch (SalesForceException e) 
			{
				debugLogger.error(e.getMessage());
				String errorMessage = e.getMessage();
				
				display.asyncExec(new Runnable()
				{
					@Override
					public void run() 
					{
						if(messageLabel == null || messageLabel.isDisposed()) return;
						
						// When the failure comes from updateInstrument or createInstrument, the
						// earlier runnable has already stored the label text in message, because
						// asyncExec runnables run in the order they were posted.
						if(message == null) message = messageLabel.getText();
						resetStateOfWidets(parent, false);
	
						checkDirtyStatus();
						
						// The error text is added after checkDirtyStatus, which would otherwise
						// overwrite it.
						messageLabel.setText(message + " - " + errorMessage);
					}
				});
			}
		}	
	}
	
	///this class listens to the "Update Model" button
	public class UpdateModelListener extends SelectionAdapter 
	{
		public void widgetSelected(SelectionEvent e)
		{
			try 
			{
				factoryInstrument.instrumentLost();
			} 
			catch (RBRInstrumentException e1) 
			{
				debugLogger.error(e1.getMessage());
			}
		}
	}
}

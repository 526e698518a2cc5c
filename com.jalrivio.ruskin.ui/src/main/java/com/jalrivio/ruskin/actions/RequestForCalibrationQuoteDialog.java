package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Modeless dialog that collects a customer name, email, sensor list and note, then creates a
 * calibration request case in Salesforce on a background thread.
 */
public class RequestForCalibrationQuoteDialog extends TitleAreaDialog
{
	public final Logger debuglogger = Log4JLogger.getClientLogger(); //Used for controlled debug logging
	
	private final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();              //used to store data between calls
	
	private final String mandatoryUserText = Messages.UserFeedbackAction_MANDITORY_USER_TEXT;
	private final String mustSelectMinOfOneSensor = Messages.RequestForCalibrationQuoteDialog_ERROR_SELECT_MIN_NUM_OF_SENSORS;
	private final String defaultDescription = Messages.UserFeedbackAction_DEFAULT_DESCRIPTION;
	private final String REQUEST_FOR_QUOTE_DEFAULT_SUMMARY = Messages.RequestForCalibrationQuoteDialog_REQUEST_FOR_QUOTE_DEFAULT_SUMMARY;
	private final String SENSOR_LIST_LABEL = Messages.RequestForCalibrationQuoteDialog_SENSOR_LIST_LABEL;
	private final String ADDITIONAL_INFORMATION_LABEL = Messages.RequestForCalibrationQuoteDialog_ADDITIONAL_INFORMATION_LABEL;
	private final String REQUEST_PREVIEW_LABEL = Messages.RequestForCalibrationQuoteDialog_REQUEST_PREVIEW_LABEL;
	private final String PREVIEW_REQUESTED_SENSOR_LIST_LABEL = Messages.RequestForCalibrationQuoteDialog_PREVIEW_REQUESTED_SENSOR_LIST_LABEL;
	private final String PREVIEW_CUSTOMER_INFORMATION_LABEL = Messages.RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_INFORMATION_LABEL;
	private final String PREVIEW_CUSTOMER_NAME_LABEL = Messages.RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_NAME_LABEL;
	private final String PREVIEW_CUSTOMER_EMAIL_LABEL = Messages.RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_EMAIL_LABEL;
	private final String SIM_INSTRUMENTS_CANT_REQUEST_QUOTE = Messages.RequestForCalibrationQuoteDialog_SIM_INSTRUMENTS_CANT_REQUEST_QUOTE;
	
	private IInstrument instrument;        //Instrument for which this dialog was opened
	private Button okButton;               //OK button
	private Button cancelButton;           //Cancel button
	private Text userNameField;            //The user name text field
	private Text userEmailField;           //The users email text field
	private Text descriptionField;         //The text entry field from the user
	private Text previewField;             //Text area showing a preview of the request that will be submitted
	private Table sensorListTable;         //A table containing all the sensors on the instrument for which we to need to track which should be marked for calibration
	private Label userLabel;               //The user name label
	private Label emailLabel;              //The email label
	private ProgressBar progressBar;       //Progressbar for showing how far we are into the submit process
	private String header;                 //The default header of our dialog
	private Boolean isSimulated;           //Value to determine if the selected instrument is simulated
	private IPreferenceStore store = com.jalrivio.ruskin.ui.Activator.getDefault().getPreferenceStore();
	
	
	private String employeeName = UserFeedbackAction.employeeName;
	private String password = UserFeedbackAction.employeePassword;
	private String userName = store.getString("USERNAME");
	private String userEmailAddress = store.getString("EMAILADDRESS");
	private final String jiraUrl = "http://bugs.example:8080";
	private final String rpcPath = "/rpc/xmlrpc";
	private final String defaultUser = "ruskinbugreporter";
	private final String defaultPassword = "<PASSWORD>";      
	private String bug;

	// Defines for creating issues
	private final String projectSUP = "SUP";
	private final String componentSUP = "10242";
	
	private static final int issueTypeSUP = 14;
	private static final int priority = 3;
	private String project = projectSUP;
	private String component = componentSUP;
	private static int issueType = issueTypeSUP;
	
	SalesforceConnectionThread salesforceConnectionThread;
	
	public RequestForCalibrationQuoteDialog(Shell parent, IInstrument instrument)
	{
		super(parent);
		// MODELESS keeps the rest of the workbench usable while the request is being submitted.
		this.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
		this.instrument = instrument;
		try 
		{
			// If isSimulated fails, isSimulated stays null, and validate() treats it as not simulated.
			isSimulated = instrument.isSimulated();
		} 
		catch (RBRInstrumentException e) 
		{
			debuglogger.error(e.getMessage());
		}		
		// For example, summary "Quote", model "RBR1" and serial "123" give "Quote  RBR1 123". This
		// is both the case summary and the first line of the preview.
		header = REQUEST_FOR_QUOTE_DEFAULT_SUMMARY + "  " + instrument.getModel() + " " + instrument.getSerialID();
	}
	
	
	@Override
	protected Control createContents(Composite parent) 
	{
		// Buttons exist only after super.createContents, and validate() enables or disables
		// okButton, so it must run after this call.
		Control control = super.createContents(parent);
		getShell().setText("Request for quote");
		setTitle("Request for quote");
		validate();
		return control;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		Composite contents = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 10;
		contents.setLayout(layout);
		// Order matters: createPreviewArea calls updatePreviewText, which reads the name, email,
		// sensor table and description widgets built by the two calls before it.
		createUserArea(contents);
		createSensorListAndCommentArea(contents);
		createPreviewArea(contents);
		createProgressBarArea(contents);
		return contents;
	}
	
	private void createUserArea(Composite parent)
	{
		Composite nameEmailArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 5;
		gridLayout.makeColumnsEqualWidth = false;
		nameEmailArea.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		nameEmailArea.setLayoutData(gridData);
		
		userLabel = new Label(nameEmailArea, SWT.RIGHT);
		userLabel.setText(Messages.UserFeedbackAction_NAME);
		
		userNameField = new Text(nameEmailArea, SWT.LEFT | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		userNameField.setLayoutData(gridData);
		userNameField.setText(userName);
		// Name and email are mandatory, so each edit refreshes the preview and re-runs validation.
		userNameField.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e) 
			{
				previewField.setText(updatePreviewText());
				validate();
			}
		});
		
		emailLabel = new Label(nameEmailArea, SWT.RIGHT);
		emailLabel.setText(Messages.UserFeedbackAction_EMAIL);
		
		userEmailField = new Text(nameEmailArea, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		userEmailField.setLayoutData(gridData);
		userEmailField.setText(userEmailAddress);
		userEmailField.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				previewField.setText(updatePreviewText());
				validate();
			}
		});	
	}
	
	private void createSensorListAndCommentArea(Composite parent)
	{
		Composite dataListArea = new Composite(parent, SWT.NONE);  //The dataListArea is a div that organise the window evenly
		GridLayout gridLayout = new GridLayout();                //Grid layout is here invoked to help organise the view, its imported from swt
		gridLayout.numColumns = 2;                               //Setting the number of columns to 2, so 2 elements can share a row
		gridLayout.makeColumnsEqualWidth = false;                //Columns do not have to share same amount of space
		dataListArea.setLayout(gridLayout);                      //Sets the selected layout as the layout 
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);       //Setting layout to "filling" mode horizontally
		gridData.grabExcessHorizontalSpace = true;               //Excess horizontal space is allocated to this object
		dataListArea.setLayoutData(gridData);                    //Sets layoutdata as the data to be placed in the system grid


		// Build the labels above the elements    
		new Label(dataListArea, SWT.RIGHT).setText(SENSOR_LIST_LABEL);
		new Label(dataListArea, SWT.RIGHT).setText(ADDITIONAL_INFORMATION_LABEL);

		//Create table for displaying all available sensors, each row is a sensor and has a checkbox.
		sensorListTable = new Table(dataListArea, SWT.BORDER|SWT.CHECK|SWT.H_SCROLL|SWT.V_SCROLL);
		GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableGridData.heightHint = 60;
		sensorListTable.setLayoutData(tableGridData);

		//Get all the sensors connected to the ClientLoggerModel
		MeasuredChannel[] instrumentChannels = null;                             //The channels of the instrument
		Boolean[] channelsRequiringCalibration = null;                           //Boolean values to see if the channels need calibration
		try 
		{
			// The instrument must be a ClientLoggerModel, or this cast throws ClassCastException.
			instrumentChannels = ((ClientLoggerModel)instrument).getInstrumentChannels();  //Sets the channels to all the channels on instrument
			// channelsRequiringCalibration is only filled when this preference is on. The loop
			// below reads it under the same check, so both checks must stay in step.
			if(dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY")) 
			{
				channelsRequiringCalibration = ((ClientLoggerModel)instrument).isCalibrationRequired();  //Flags telling which channels need calibration
			}
		}
		catch (RBRInstrumentException e) 
		{	
			debuglogger.error(e.getMessage());
			if(instrumentChannels == null)
			{
				instrumentChannels = new MeasuredChannel[0];
			}
		}		
    
		// Creates one row per channel, so row i always describes instrumentChannels[i].
		sensorListTable.setItemCount(instrumentChannels.length);       //Sets how many elements that is active in the table
		Boolean atLeastOneSelected = false;                            //Whether at least one channel is already checked
		for(int i = 0; i<instrumentChannels.length; i++)               //For every channel in channels
		{
			TableItem sensorTableItem = sensorListTable.getItem(i);      //Gets the i:th element in the table
			if ( sensorTableItem == null )                               //If that elements dont exist
			{
				sensorTableItem = new TableItem(sensorListTable, SWT.CHECK);   //Creates a new checkable TableItem in the table
			}
			sensorTableItem.setText(instrumentChannels[i].getType().getCalibrationName());  //Sets the text of the TableItem to the calibration name
			if(dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY") && channelsRequiringCalibration != null) 
			{
				// The flag at index i belongs to channel i.
				sensorTableItem.setChecked(channelsRequiringCalibration[i]);
				if(sensorTableItem.getChecked())
				{
					atLeastOneSelected = true;
				}
			}
		}
		// If no channel is flagged for calibration, the first sensor is pre-checked so the dialog
		// opens with a valid selection. It is skipped when there are no channels.
		if(atLeastOneSelected == false && sensorListTable.getItemCount() > 0)
		{
			sensorListTable.getItem(0).setChecked(true);
		}
		
    
		//Selection listener for the table to display changes to the preview area
		sensorListTable.addSelectionListener(new SelectionAdapter() 
		{           // Listens to the element being clicked
			public void widgetSelected(SelectionEvent event) 
			{   // If it is clicked, perform these actions
				previewField.setText(updatePreviewText());               //Regenerate the text in the preview text area
				validate();
			}
		});
    
		descriptionField = new Text(dataListArea, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gridData.horizontalIndent = 5;
		gridData.heightHint = 60;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		descriptionField.setLayoutData(gridData);
		// Set before the modify listener is added, because previewField does not exist yet at this
		// point.
		descriptionField.setText(defaultDescription);
		
		// Placeholder behaviour: the default text is cleared when the field gains focus and put
		// back when it is left empty.
		descriptionField.addListener (SWT.FocusIn, new Listener ()
		{
			public void handleEvent (Event e) 
			{
				if ( descriptionField.getText().contains(defaultDescription) ) 
				{
					descriptionField.setText("");
				}
			}
		});
				
		descriptionField.addListener (SWT.FocusOut, new Listener ()
		{
			public void handleEvent (Event e) 
			{
				if ( descriptionField.getText().equals("") ) 
				{
					descriptionField.setText(defaultDescription);
				}
			}
		});

		// The description is optional, so edits only refresh the preview and never re-validate.
		descriptionField.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				previewField.setText(updatePreviewText());
			}
		});
	}
	
	private void createPreviewArea(Composite parent)
	{
		Composite previewArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.makeColumnsEqualWidth = false;
		previewArea.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		previewArea.setLayoutData(gridData);

		Label previewLabel = new Label(previewArea, SWT.LEFT);
		previewLabel.setText(REQUEST_PREVIEW_LABEL);
		previewLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
		previewField = new Text(previewArea, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gridData.heightHint = 200;
		gridData.grabExcessVerticalSpace = true;
		previewField.setLayoutData(gridData);
		previewField.setText(defaultDescription);
		// Overwrites the line above with the preview built from the current field values.
		previewField.setText(updatePreviewText());
	}
	
	/**
	 * Appends one message per failed rule and disables Submit while any rule fails.
	 */
	private void validate()
	{
		Boolean showErrors = false;
		StringBuffer errorMessage = new StringBuffer("");
		
		if(Boolean.TRUE.equals(isSimulated))
		{
			errorMessage.append(SIM_INSTRUMENTS_CANT_REQUEST_QUOTE);
			showErrors = true;
		}
		
		if( userNameField.getText().equals(null) || userNameField.getText().length() == 0   || userEmailField.getText().equals(null) || userEmailField.getText().length() == 0) 
		{
			errorMessage.append(mandatoryUserText);
			showErrors = true;
		}
		// The loop stops at the first checked row, so this count is only 0 or 1. Only "none
		// checked" matters.
		Integer markedForCalibration = 0;
		for( int index = 0; index < sensorListTable.getItemCount();  index++ ) 
		{
			if( sensorListTable.getItem(index).getChecked() ) 
			{
				markedForCalibration++;
				break;
			}
		}
		if ( markedForCalibration == 0 ) 
		{
			errorMessage.append(mustSelectMinOfOneSensor);
			showErrors = true;
		}
		if (showErrors)
		{
			setErrorMessage(errorMessage.toString());
			okButton.setEnabled(false);
		}
		else
		{
			setErrorMessage(null);
			okButton.setEnabled(true);
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{
		//Place the submit and cancel buttons in dialog.
		okButton = createButton(parent, IDialogConstants.OK_ID,"Submit", true);
		cancelButton = createButton(parent,IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
	}

	public void okPressed() 
	{
		// requestQuote always returns 0, so the dialog never closes here. The background thread
		// closes it once a case is created.
		if ( requestQuote() == 1 ) 
		{
			close();
		}
	}
	
	public void cancelPressed()
	{
		// The thread only checks the flag between steps, so a case creation call already in
		// progress is not stopped.
		if(  salesforceConnectionThread != null && salesforceConnectionThread.isAlive()) 
		{
			salesforceConnectionThread.interruptThread();
			okButton.setEnabled(true);
			progressBar.setSelection(0);
			progressBar.setVisible(false);
		}
		close();
	}
	
	
	/**
	 * Builds the submitted case description with CRLF line endings. The layout is the header, the
	 * name and email, each checked sensor on its own tab-indented line, and then the note, but
	 * only if it differs from the empty or placeholder text.
	 */
	private String updatePreviewText() 
	{
		String text = "";
		String detailText =	descriptionField.getText();
		text = header + "\r\n\r\n";
		text += PREVIEW_CUSTOMER_INFORMATION_LABEL + "\r\n";
		text += "\t" + PREVIEW_CUSTOMER_NAME_LABEL + "\t" + userNameField.getText() + "\r\n";
		text += "\t" + PREVIEW_CUSTOMER_EMAIL_LABEL + "\t" + userEmailField.getText() + "\r\n"+"\r\n";
		
		text += PREVIEW_REQUESTED_SENSOR_LIST_LABEL + "\r\n";
		for ( int index = 0; index < sensorListTable.getItemCount(); index++ ) 
		{
			TableItem item = sensorListTable.getItem(index);
			if( item.getChecked() )
			{
				text += "\t" + item.getText() + "\r\n";
			}
		}
		text += "\r\n";
		if ( detailText != null && !detailText.equals("") && !detailText.equals(defaultDescription) ) 
		{
			text += ADDITIONAL_INFORMATION_LABEL + "\r\n";
			text += detailText + "\r\n" + "\r\n";	
		}
		return text;
	}
	
	private void createProgressBarArea(Composite parent) 
	{
		progressBar = new ProgressBar(parent,SWT.SMOOTH | SWT.RIGHT);
		progressBar.setMaximum(100);
		progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		progressBar.setVisible(false);
	}
	
	private int requestQuote() 
	{
		String summary = header;
		String description = updatePreviewText();
		employeeName = "ruskinbugreporter";
		password = "<PASSWORD>";
		userName  = userNameField.getText();
		userEmailAddress = userEmailField.getText();
		// Saves name and email to the preference store under the same keys read when the dialog is
		// constructed.
		store.setValue("USERNAME", userName);
		store.setValue("EMAILADDRESS", userEmailAddress);
		
		//Show user we started progress
		progressBar.setVisible(true);
		// Disabled so a second press cannot start a second submission while one is running.
		okButton.setEnabled(false);
		
		// Display.getCurrent() is taken here on the UI thread, because the worker needs it to post
		// widget updates.
		salesforceConnectionThread =  this.new SalesforceConnectionThread(summary, description, userName, userEmailAddress, instrument.getSerialID(), Display.getCurrent() );
		salesforceConnectionThread.start();	
		return 0;
	}
	
	/**
	 * Creates the case off the UI thread. Every widget access goes through display.asyncExec.
	 */
	public class SalesforceConnectionThread extends Thread
	{
		String summary;
		String description;
		String userName;
		String userEmailAddress;
		Display display;
		volatile Boolean interrupted = false;
		String serial;
		
		public SalesforceConnectionThread(String summary, String description, String userName, String userEmailAddress, String serial, Display display)
		{
			this.summary = summary;
			this.description = description;
			this.userName = userName;
			this.userEmailAddress = userEmailAddress;
			this.display = display;
			this.serial = serial;
		}
		
		public void interruptThread()
		{
			interrupted  = true;
		}
		
		/**
		 * Progress bar changes must run on the UI thread, so they are queued rather than applied
		 * directly.
		 */
		private void setProgress(final Integer progress) 
		{
			display.asyncExec(new Runnable() 
			{
				public void run() 
				{
					progressBar.setSelection(progress);
				}
			});
		}

		public void run() 
		{
			try 
			{
				// The cancel flag is checked before and after each remote step. A cancelled run
				// returns without touching the dialog.
				if(interrupted)
				{
					return;
				}
				debuglogger.info("Starting SFC");
				SalesforceManager sfManager = new SalesforceManager();
				debuglogger.info("Finished getting SFC");
				if(interrupted)
				{
					return;
				}
				
				// 20 percent once the manager exists, 100 percent once the case is created.
				setProgress(20);
				debuglogger.info("Creating Case");
				Integer caseID = sfManager.createCalibrationRequestCase(summary, description, userName, userEmailAddress, serial);
				if(interrupted)
				{
					return;
				}
				if (caseID != null) 
				{
					// Written on this thread and read by the success message runnable queued
					// below.
					bug = caseID.toString();
					debuglogger.info("Finished creating case: " + caseID.toString());     
				} 
				else 
				{
					debuglogger.info("Finished creating case but got back a null caseID");
					// A null case ID is reported as a failure. The progress bar is reset, and the
					// dialog stays open.
					display.asyncExec(new Runnable() 
					{
						public void run()
						{
							showMessage(Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, MessageDialog.ERROR);
						}
					});
					setProgress(0);
					return;
				}
				if(interrupted)
				{
					return;
				}
				
				setProgress(100);
				
				// Both runnables run in queue order: the dialog closes first, then the
				// confirmation appears.
				display.asyncExec(new Runnable() 
				{
					public void run() 
					{
						close();
					}
				});
				    
				display.asyncExec(new Runnable() 
				{
					public void run() 
					{
						showMessage(Messages.UserFeedbackAction_SUCCESSFUL, Messages.RequestForCalibrationQuoteDialog_REQUEST_RECORDED_AS + " " + bug +"."+ Messages.RequestForCalibrationQuoteDialog_REFER_TO_ISSUE, MessageDialog.INFORMATION);
					}
				});
		
			}
			catch(SalesForceException e) 
			{
				debuglogger.error(e.getMessage());
				display.asyncExec(new Runnable() 
				{
					public void run() 
					{
						// The exception text is shown to the user as the error message.
						showMessage(Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, e.getMessage(), MessageDialog.ERROR);
					}
				});
				setProgress(0);
			}
		}
	}

	/**
	 * Must run on the UI thread. The message is parented to the currently active shell.
	 */
	private void showMessage(String title, String message, int msgIconType)
	{
		String[] buttonLabels;
		buttonLabels = new String[1];
		buttonLabels[0] = Messages.UserFeedbackAction_OK_BUTTON;
		MessageDialog msgDia = new MessageDialog(Display.getCurrent().getActiveShell(), title, null, message, msgIconType, buttonLabels, 0);
		msgDia.open();
	}
}

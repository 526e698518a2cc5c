/*
 * Dialog that collects a calibration quote request for a logger instrument: the user's name and
 * e-mail, the channels to calibrate (checkboxes) and optional free text, shown together in a
 * read-only preview. Each edit to these inputs rebuilds the preview from the widgets through
 * updatePreviewText. Edits to the name, e-mail or channel list also run validate, which enables
 * Submit only when the request is complete. Submit hands the header and preview text to a
 * SalesforceConnectionThread, which creates a case off the UI thread and posts progress, errors
 * and the final close back through the captured Display. The widget fields are shared by all of
 * these paths, so the areas must be built in the order createDialogArea uses.
 */
package com.jalrivio.ruskin.L2;

import com.jalrivio.ruskin.actions.UserFeedbackAction;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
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

public class L2RequestForCalibrationQuoteDialog  extends TitleAreaDialog {

	private final Logger debuglogger = Log4JLogger.getClientLogger();

	private final IPreferenceStore dataStore = 
			Activator.getDefault().getPreferenceStore();
	private final String mandatoryUserText =
			Messages.UserFeedbackAction_MANDITORY_USER_TEXT;

	private final String mustSelectMinOfOneSensor = 
			Messages.RequestForCalibrationQuoteDialog_ERROR_SELECT_MIN_NUM_OF_SENSORS;
	private final String defaultDescription = 
			Messages.UserFeedbackAction_DEFAULT_DESCRIPTION;

	private final String REQUEST_FOR_QUOTE_DEFAULT_SUMMARY = 
			Messages.RequestForCalibrationQuoteDialog_REQUEST_FOR_QUOTE_DEFAULT_SUMMARY;
	private final String SENSOR_LIST_LABEL = 
			Messages.RequestForCalibrationQuoteDialog_SENSOR_LIST_LABEL;
	private final String ADDITIONAL_INFORMATION_LABEL  = 
			Messages.RequestForCalibrationQuoteDialog_ADDITIONAL_INFORMATION_LABEL;
	private final String REQUEST_PREVIEW_LABEL =
			Messages.RequestForCalibrationQuoteDialog_REQUEST_PREVIEW_LABEL;
	private final String PREVIEW_REQUESTED_SENSOR_LIST_LABEL =
			Messages.RequestForCalibrationQuoteDialog_PREVIEW_REQUESTED_SENSOR_LIST_LABEL;
	private final String PREVIEW_CUSTOMER_INFORMATION_LABEL =
		Messages.RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_INFORMATION_LABEL;
	private final String PREVIEW_CUSTOMER_NAME_LABEL =
		Messages.RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_NAME_LABEL;
	private final String PREVIEW_CUSTOMER_EMAIL_LABEL =
		Messages.RequestForCalibrationQuoteDialog_PREVIEW_CUSTOMER_EMAIL_LABEL;
	private final String SIM_INSTRUMENTS_CANT_REQUEST_QUOTE =
		Messages.RequestForCalibrationQuoteDialog_SIM_INSTRUMENTS_CANT_REQUEST_QUOTE;

	private IInstrument instrument;

	/**
	 * Major widgets
	 */
	private Button okButton;
	private Button cancelButton;
	private Text userNameField;
	private Text userEmailField;
	private Text descriptionField;
	private Text previewField;
	private Table sensorListTable;
	private Label userLabel;
	private Label emailLabel;
	private ProgressBar progressBar;
	private String header;
	/**
	 * Stays false when the instrument cannot report whether it is simulated; the constructor only
	 * logs that failure.
	 */
	private Boolean isSimulated = false;

	private IPreferenceStore store = com.jalrivio.ruskin.ui.Activator.getDefault()
			.getPreferenceStore();

	private String employeeName = UserFeedbackAction.employeeName;
	private String	password = UserFeedbackAction.employeePassword;
	/**
	 * Name and e-mail are remembered in the UI plug-in's preference store; requestQuote writes the
	 * submitted values back under the same keys.
	 */
	private String userName = store.getString("USERNAME");
	private String userEmailAddress = store.getString("EMAILADDRESS");

	private final String jiraUrl = "http://tracker.example:8080";
	private final String rpcPath = "/rpc/xmlrpc";
	private final String defaultUser = "<tracker-user>";
	private final String defaultPassword = "<tracker-password>";
	private String bug;
	private final String projectSUP = "SUP";
	private final String componentSUP = "10242";
	private static final int issueTypeSUP =  14;
	@SuppressWarnings("unused")
	private static final int priority = 3;

	/* Init variables */
	private String project = projectSUP;
	private String component = componentSUP;
	private static int issueType =  issueTypeSUP;

	/**
	 * Null until the first Submit; cancelPressed checks for that before touching it.
	 */
	SalesforceConnectionThread salesforceConnectionThread;
	
	public L2RequestForCalibrationQuoteDialog(Shell parentShell,
			IInstrument instrument) {
		super(parentShell);

		setShellStyle(SWT.TITLE | SWT.RESIZE | SWT.BORDER | SWT.CLOSE);

		this.instrument = instrument;
		try {
			isSimulated = instrument.isSimulated();
		} catch (RBRInstrumentException e) {
			debuglogger.error(e.getMessage());
		}
		// Summary line used both as the case summary and as the first preview line, e.g. model "M"
		// and serial "7" give "<default summary>  M 7" (two spaces before the model).
		header = REQUEST_FOR_QUOTE_DEFAULT_SUMMARY + "  " + instrument.getModel() + " " + instrument.getSerialID();
	}

	/**
	 * Set the dialog title and run the initial validation
	 */
	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		getShell().setText("Request for quote");
		setTitle("Request for quote");
		// Runs only after super.createContents, because the dialog area and button bar must both
		// exist: validate reads the table and text fields and enables or disables okButton.
		validate();
		return contents;
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);		
		GridLayout gLayout = new GridLayout();

		gLayout.numColumns = 1;
		gLayout.marginWidth = 10;
		area.setLayout(gLayout);

		// layout the area above the button bar with some reporter details
		createUserArea(area);
		// Order matters: the preview area reads descriptionField and sensorListTable when it fills
		// itself, so it must come after the sensor and comment area.
		createSensorListAndCommentArea(area);
		createPreviewArea(area);
		createProgressBarArea(area);
		return area;
	}


	private void createUserArea(Composite parent) {
		
		Composite userArea = new Composite(parent,SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 5;
		layout.makeColumnsEqualWidth = false;
		userArea.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		userArea.setLayoutData(gd);
		
		userLabel = new Label(userArea,SWT.RIGHT);
		userLabel.setText(Messages.UserFeedbackAction_NAME);
		userNameField = new Text(userArea,SWT.LEFT | SWT.BORDER);
		// The text is set before the listener is added, so the listener does not fire here, while
		// previewField is not yet created.
		userNameField.setText(userName);
		
		GridData gd4UserLabel = new GridData(GridData.FILL_HORIZONTAL);
		gd4UserLabel.grabExcessHorizontalSpace = true;
		userNameField.setLayoutData(gd4UserLabel);
		userNameField.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				previewField.setText(updatePreviewText());
				validate();
			}
		});
		
		emailLabel = new Label(userArea, SWT.RIGHT);
		emailLabel.setText(Messages.UserFeedbackAction_EMAIL);
		userEmailField = new Text(userArea, SWT.BORDER | SWT.SINGLE);
		userEmailField.setText(userEmailAddress);

		GridData gd4EmainLabel = new GridData(GridData.FILL_HORIZONTAL);
		gd4EmainLabel.grabExcessHorizontalSpace = true;
		userEmailField.setLayoutData(gd4EmainLabel);
		userEmailField.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				previewField.setText(updatePreviewText());
				validate();
			}
		});

	}

	private void createSensorListAndCommentArea(Composite parent) {
		Composite sensorArea = new Composite(parent, SWT.NONE);
		
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 2;
		layout2.makeColumnsEqualWidth = false;
		sensorArea.setLayout(layout2);
		GridData gridData4sensorArea = new GridData(GridData.FILL_HORIZONTAL);
		gridData4sensorArea.grabExcessHorizontalSpace = true;
		sensorArea.setLayoutData(gridData4sensorArea);

		Label sensorListTableLabel = new Label(sensorArea, SWT.RIGHT);
		sensorListTableLabel.setText(SENSOR_LIST_LABEL);
		Label additionalInformationLabel = new Label(sensorArea, SWT.RIGHT);
		additionalInformationLabel.setText(ADDITIONAL_INFORMATION_LABEL);
		
		sensorListTable = new Table(sensorArea, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		final GridData gridData4sensorListTable = new GridData(
				SWT.FILL, 
				SWT.FILL,
				true, true);
		gridData4sensorListTable.heightHint = 60;
		sensorListTable.setLayoutData(gridData4sensorListTable);

		L2MeasuredChannel[] channels = null;
		Boolean[] isCalibrationRequired = null;
		// The constructor accepts any IInstrument, but this cast requires a ClientL2Model here;
		// any other instrument type throws ClassCastException.
		channels = ((ClientL2Model) instrument).getInstrumentChannels();

		// Expiry flags are fetched only when this preference is on; they are indexed in step with
		// channels below, so there must be at least one flag per channel.
		if(dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY")){
			isCalibrationRequired = ((ClientL2Model) instrument).isCalibrationRequired();
		}

		TableItem item;
		// Setting the item count creates the rows, so getItem normally returns an existing row;
		// the null check builds one only if it does not.
		sensorListTable.setItemCount(channels.length);
		Boolean aCalibrationIsRequired = false;
		for(int channelIndex=0;channelIndex<channels.length;channelIndex++){
			item = sensorListTable.getItem(channelIndex);
			if(item == null){
				item = new TableItem(sensorListTable, SWT.CHECK);
			}

			item.setText(channels[channelIndex].getType().getCalibrationName());
			if(dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY")){
				// Pre-checks each channel whose calibration is flagged as required, and remembers
				// whether any was.
				item.setChecked(isCalibrationRequired[channelIndex]);
				if(item.getChecked()){
					aCalibrationIsRequired = true;
				}
			}
		}
		
		// When nothing was pre-checked (no channel flagged, or the expiry check is off), the first
		// row is checked so the dialog opens with a valid selection.
		if(!aCalibrationIsRequired){
			// Default the first channel to be checked
			sensorListTable.getItem(0).setChecked(true);
		}
		sensorListTable.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				previewField.setText(updatePreviewText());
				validate();
			}
		});
		
		descriptionField = new Text(sensorArea, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		final GridData gridData4descriptionField = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gridData4descriptionField.horizontalIndent = 5;
		gridData4descriptionField.heightHint = 60;
		gridData4descriptionField.grabExcessVerticalSpace = true;
		gridData4descriptionField.grabExcessHorizontalSpace = true;
		descriptionField.setLayoutData(gridData4descriptionField);
		descriptionField.setText(defaultDescription);
		// Placeholder handling: focusing the field clears it if it still holds the default text,
		// and leaving it empty restores the default.
		descriptionField.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event e) {
				if (descriptionField.getText().contains(defaultDescription)){
					descriptionField.setText("");
				}
			}
		});
		descriptionField.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event e) {
				if (descriptionField.getText().equals("")){
					descriptionField.setText(defaultDescription);
				}
			}
		});
		// Description is optional, so an edit only refreshes the preview and does not revalidate.
		descriptionField.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				previewField.setText(updatePreviewText());
			}
		});

	}

	/**
	 * Create the request preview area
	 */
	private void createPreviewArea(Composite parent) {

		Composite previewArea = new Composite(parent, SWT.NONE);
		
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 1;
		layout2.makeColumnsEqualWidth = false;
		previewArea.setLayout(layout2);
		GridData gridData4previewArea = new GridData(GridData.FILL_HORIZONTAL);
		gridData4previewArea.grabExcessHorizontalSpace = true;
		previewArea.setLayoutData(gridData4previewArea);
		
		Label previewLabel = new Label(previewArea, SWT.LEFT);
		previewLabel.setText(REQUEST_PREVIEW_LABEL);
		final GridData gridData4previewLabel = new GridData(
				SWT.FILL,
				SWT.FILL,
				true, true);
		previewLabel.setLayoutData(gridData4previewLabel);

		previewField = new Text(previewArea, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		final GridData gridData4previewField = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gridData4previewField.heightHint = 200;
		gridData4previewField.grabExcessVerticalSpace = true;
		previewField.setLayoutData(gridData4previewField);
		previewField.setText(defaultDescription);
		// The preview is rebuilt at once from the current table and description, replacing the
		// default text set just before.
		previewField.setText(updatePreviewText());
	}

	/**
	 * Disable submitting while there are errors - the instrument must not be
	 * simulated, name and e-mail must be given and at least one channel chosen
	 */
	private void validate() {

		// All failed checks are appended to one message without separators, e.g. a simulated
		// instrument with no channel checked shows both texts back to back.
		boolean problemFound = false;
		StringBuffer problemMsg = new StringBuffer("");

		if(isSimulated){
			problemMsg.append(SIM_INSTRUMENTS_CANT_REQUEST_QUOTE);
			problemFound = true;
		}

		if (userNameField.getText().equals(null) || userNameField.getText().length()== 0||
				userEmailField.getText().equals(null) || userEmailField.getText().length()== 0){
			problemMsg.append(mandatoryUserText);
			problemFound = true;
		}		

		Integer numChecked = 0;
		// The loop stops at the first checked row, so numChecked is only 0 or 1; only whether any
		// row is checked matters.
		for (int tableRow = 0; tableRow < sensorListTable.getItemCount(); tableRow++){
			if (sensorListTable.getItem(tableRow).getChecked() == true){
				numChecked++;
				break;
			}
		}
		if (numChecked == 0){
			problemMsg.append(mustSelectMinOfOneSensor);
			problemFound = true;
		}

		if (problemFound){
			setErrorMessage(problemMsg.toString());
			// okButton is created in createButtonsForButtonBar, so validate must not run before
			// the button bar exists.
			okButton.setEnabled(false);

		} else {
			setErrorMessage(null);
			okButton.setEnabled(true);
		}
	}


	@Override
	protected void createButtonsForButtonBar (Composite parent){
		// Submit is the default button, so Enter in a single-line field triggers okPressed.
		okButton = createButton(parent, IDialogConstants.OK_ID, "Submit" , true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	public void okPressed(){
		// requestQuote returns 0 once it has started the background thread, so the dialog stays
		// open here; on success the thread closes it through the Display.
		if(requestQuote()==1){
			this.close();
		}
	}

	public void cancelPressed(){
		// Cancel only raises the thread's flag; a server call already under way is not aborted,
		// and the thread stops at its next flag check.
		if (salesforceConnectionThread != null) {
			if (salesforceConnectionThread.isAlive()) {
				salesforceConnectionThread.interruptThread();
				// Resets the Submit button and progress bar here because a cancelled thread
				// returns without posting any UI updates.
				okButton.setEnabled(true);
				progressBar.setSelection(0);
				progressBar.setVisible(false);
			}
		}
		this.close();
	}

	/** 
	 * Automatically write what is displaying in the channel information table
	 * as well as in the problem description field.
	 */
	private String updatePreviewText(){
		String previewText = "";
		String problemDescription = "";
		String summary = "";
		problemDescription = descriptionField.getText();
		// Builds, e.g., for header H with rows A and B checked: "H", a blank line, the sensor-list
		// label, "\tA", "\tB", then a blank line; unchecked rows are left out.
		summary = header + "\r\n\r\n";
		previewText = summary + PREVIEW_REQUESTED_SENSOR_LIST_LABEL +"\r\n";

		for (int tableRow = 0; tableRow < sensorListTable.getItemCount(); tableRow++)
		{
			TableItem item = sensorListTable.getItem(tableRow);
			if(item.getChecked()){
				previewText = previewText + "\t" + item.getText()+"\r\n";
			}
		}
		previewText = previewText + "\r\n" ;

		// Additional information is added only when the description is not empty and not exactly
		// the default; the default text is compared with equals here, while the focus handler uses
		// contains.
		if (problemDescription != null && !problemDescription.equals("") && !problemDescription.equals(defaultDescription)){
			previewText = previewText + 
					ADDITIONAL_INFORMATION_LABEL + "\r\n" +
					problemDescription + "\r\n" + "\r\n" ;
		}

		return previewText;
	}


	private void createProgressBarArea(Composite parent) {
		progressBar = new ProgressBar(parent, SWT.SMOOTH | SWT.RIGHT);
		progressBar.setMaximum(100);

		final GridData gridData4ProgressBar = new GridData(GridData.FILL_HORIZONTAL);
		gridData4ProgressBar.grabExcessHorizontalSpace = true;
		progressBar.setLayoutData(gridData4ProgressBar);

		// Hidden until requestQuote shows it; its maximum of 100 matches the values the worker
		// thread sends to setProgress.
		progressBar.setVisible(false);
	}

	
	private int requestQuote() {

		String result = null;
		result = header;

		String details = null;
		// The case description is exactly the preview text the user sees, rebuilt from the current
		// widgets.
		details = updatePreviewText();

		userName = userNameField.getText();
		userEmailAddress = userEmailField.getText();

		// The entered name and e-mail are stored before the request runs, so they are kept even if
		// the submission fails.
		store.setValue("USERNAME",userName);
		store.setValue("EMAILADDRESS",userEmailAddress);

		employeeName = defaultUser;
		password = defaultPassword;

		progressBar.setVisible(true);
		// Submit is disabled while the thread runs; the thread enables it again on failure, and
		// cancelPressed does so on cancel.
		okButton.setEnabled(false);

		// Display.getCurrent() is read here on the UI thread, so the worker can post widget
		// updates back to it.
		salesforceConnectionThread = new SalesforceConnectionThread(result, 
				details, userName, userEmailAddress, instrument.getSerialID(), Display.getCurrent());

		salesforceConnectionThread.start();
		return 0;
	}
	
	public class SalesforceConnectionThread extends Thread {

		String summary;
		String description;
		String userName;
		String userEmailAddress;
		Display display;
		/**
		 * Cancellation flag set from the UI thread and polled by run between steps; volatile makes
		 * the write visible to the worker.
		 */
		volatile Boolean interrupted = false;
		String serial;

		public SalesforceConnectionThread(String summary, String description, String userName, String userEmailAddress,String serial, Display display) {
			this.summary = summary;
			this.description = description;
			this.userName = userName;
			this.userEmailAddress = userEmailAddress;
			this.display = display;
			this.serial = serial;
		}

		public void interruptThread() {
			interrupted = true;
		}

		private void setProgress(final Integer progress) {
			// SWT widgets may only be touched on the UI thread, so progress changes are queued
			// with asyncExec and do not wait.
			display.asyncExec(new Runnable(){
				public void run(){
					progressBar.setSelection(progress);
				}
			});			
		}

		@Override
		public void run() {
			try {
				if (interrupted) {
					return;
				}
				
				debuglogger.info("Starting SFC");
				SalesforceManager sfm = new SalesforceManager();
				debuglogger.info("Finished getting SFC");
				if (interrupted) {
					return;
				}
				// Progress reaches 20 once the manager object exists, and 100 once a case id comes
				// back.
				setProgress(20);

				debuglogger.info("Creating Case");
				Integer caseId = sfm.createCalibrationRequestCase(summary, 
						description, userName, userEmailAddress,serial);
				
				if (interrupted) {
					return;
				}
				// A null case id is treated as a failed submission: Submit is enabled again, an
				// error is shown and the bar is reset.
				if(caseId != null) {
					// bug is written on this thread and read only by the success runnable, which
					// is posted after this write.
					bug = caseId.toString();
					debuglogger.info("Finished creating case: " + caseId.toString());
				} else {
					debuglogger.info("Finished creating case but got back a null caseID");
					display.asyncExec(new Runnable(){
						public void run(){
							// The dialog may already be closed by the time this runs, so the
							// button is checked for disposal first.
							if (!okButton.isDisposed()) {
								okButton.setEnabled(true);
							}
							showMessage(Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, 
									Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR,
									MessageDialog.ERROR);
						}
					});
					setProgress(0);
					return;
				}
				
				if (interrupted) {
					return;
				}
				setProgress(100);

				// asyncExec runnables run in the order they are posted, so the dialog closes
				// before the success message opens over the active shell.
				display.asyncExec(new Runnable(){
					public void run(){
						close();
					}
				});
				
				display.asyncExec(new Runnable(){
					public void run(){
						showMessage(Messages.UserFeedbackAction_SUCCESSFUL,
								Messages.RequestForCalibrationQuoteDialog_REQUEST_RECORDED_AS + " " + bug +
								"." + Messages.RequestForCalibrationQuoteDialog_REFER_TO_ISSUE,
								MessageDialog.INFORMATION);
					}
				});				

			} catch (SalesForceException e) {
				debuglogger.error(e.getMessage());

				display.asyncExec(new Runnable(){
					public void run(){
						if (!okButton.isDisposed()) {
							okButton.setEnabled(true);
						}
						// The exception text itself becomes the message body of the error dialog.
						showMessage(Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR,e.getMessage(),MessageDialog.ERROR);
					}
				});
				// A failed submission resets the bar. After a Cancel, cancelPressed has already
				// reset and hidden it.
				setProgress(0);
			}
		}
	}

	/**
	 * Show a popup message dialog
	 */
	private void showMessage(String title, String message, int msgStyle) {

		String[] options = new String[] { Messages.UserFeedbackAction_OK_BUTTON };
		// Display.getCurrent() is null off the UI thread, so this must run inside a UI runnable,
		// as every caller here does; the dialog has a single OK button.
		MessageDialog dView = new MessageDialog(
				Display.getCurrent().getActiveShell(), title,
				null, message,
				msgStyle,
				options, MessageDialog.OK);
		dView.open();
	}

}

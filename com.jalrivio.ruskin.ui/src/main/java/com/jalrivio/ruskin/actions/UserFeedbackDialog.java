/*
 * Collects a feedback report from either a general user or an employee and submits it to a remote
 * service. In general-user mode, the name and email are saved to the preference store. A
 * SalesforceConnectionThread then creates a support case in the background and attaches a zip of
 * the logs and any chosen files, sending progress back through Display.asyncExec. In employee
 * mode, the UI thread logs into Jira over XML-RPC and creates an issue; if there are attachments,
 * it stores them on a Confluence page named after the issue key and links that page from an issue
 * comment. validate decides whether Submit is enabled, and the bug field carries the resulting key
 * or case id into the success messages.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UserFeedbackDialog extends TitleAreaDialog {
	/**
	 * Shared by the dialog and both inner classes for errors and for the progress lines logged by
	 * the background case submission.
	 */
	public final Logger debuglogger = Log4JLogger.getClientLogger();
	// Global Strings
	private final String mandatoryUserText = Messages.UserFeedbackAction_MANDITORY_USER_TEXT;
	private final String mandatoryEmployeeText = Messages.UserFeedbackAction_MANDITORY_EMPLOYEE_TEXT;
	private final String mandatorySummaryText = Messages.UserFeedbackAction_MANDITORY_SUMMARY;
	/**
	 * The three mandatory texts are joined by validate; the default description also marks
	 * untouched text for the focus listener that clears it.
	 */
	private final String defaultDescription = Messages.UserFeedbackAction_DEFAULT_DESCRIPTION;

	// Jira Strings
	private final String jiraUrl = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.FEEDBACK_TRACKER_URL);
	/**
	 * Both base URLs are read once from the data plugin's preference store when the dialog is
	 * built; rpcPath is appended for the XML-RPC endpoints, and jiraUrl also forms the browse link
	 * in RSKBugMessageDialog.
	 */
	private final String confluenceUrl = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.FEEDBACK_WIKI_URL);
	private final String rpcPath = "/rpc/xmlrpc";
	/**
	 * A relative name, so the archive is written to and read from the process's working directory;
	 * both submit paths delete it after uploading it.
	 */
	private static final String LOGS_ZIP = "logs.zip";
	private XmlRpcClient rpcClientConfluence;
	private XmlRpcClientConfigImpl configConfluence;
	private final String projectRSK = "RSK";
	private final String projectSUP = "SUP";
	private final String componentRSK = "10130";
	private final String componentSUP = "10242";
	private static final int issueTypeRSK = 2;
	private static final int issueTypeSUP = 13;
	/**
	 * Wiki space key; per-issue pages are created under its Home page, and the comment link added
	 * to the issue uses the same key in its path.
	 */
	private final String space = "RSKFB";
	/**
	 * Fixed priority sent with every issue created on the employee path.
	 */
	private static final int priority = 3;
	private String project = projectSUP;
	private String component = componentSUP;
	/**
	 * The current target starts as the SUP set; doFeedback calls setSupportUser or
	 * setRSKInternalUser before these values are read. issueType is static, so one value is shared
	 * by every instance of the dialog.
	 */
	private static int issueType = issueTypeSUP;

	// Confluence Strings
	private final String defaultUser = "ruskinbugreporter";
	/**
	 * Account used for the Confluence login on the employee path; on the general-user path these
	 * values are only copied into employeeName and password.
	 */
	private final String defaultPassword = "CONFLUENCE_PASSWORD";

	/**
	 * On the employee path this holds the issue key returned by jira1.createIssue; on the
	 * general-user path it holds the case id as text. It is set before the success messages and
	 * the link dialog read it.
	 */
	private String bug;

	//The names of the log files
	private String[] logFiles = { "ruskin.log", "ruskin_instrument.log", "ruskin_serial.log" };
	
	// Internal fields
	private IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	/**
	 * Taken from static fields on UserFeedbackAction, so credentials entered in an earlier dialog
	 * prefill this one; doFeedback writes them back on an employee submit.
	 */
	private String employeeName = UserFeedbackAction.employeeName;
	private String password = UserFeedbackAction.employeePassword;
	private int supportTypeIndex = UserFeedbackAction.supportTypeIndex;
	/**
	 * Name and email from the last general-user submit, saved by doFeedback under the same keys.
	 */
	private String userName = store.getString("USERNAME");
	private String userEmailAddress = store.getString("EMAILADDRESS");
	

	// Layout fields
	private Button okButton;
	private Button cancelButton;
	private Button userButton;
	private Button employeeButton;
	private Button attachLogsButton;
	private Text userNameField;
	private Text userEmailField;
	private Text employeeNameField;
	private Text employeePasswordField;
	private Text summaryField;
	private Text descriptionField;
	private Label userLabel;
	private Label emailLabel;
	private Label employeeLabel;
	private Label employeePasswordLabel;
	/**
	 * Holds the chosen file paths as plain strings; the files are read from disk only at submit
	 * time.
	 */
	private org.eclipse.swt.widgets.List attachFilesList;
	private ProgressBar progressBar;
	boolean hasErrors = false;


	// Thread to do feedback async
	SalesforceConnectionThread salesforceConnectionThread;

	/**
	 * RESIZE is added to the dialog trim so the user can enlarge the multi-line description area.
	 */
	public UserFeedbackDialog(Shell shell) {
		super(shell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}
	
	@Override
	protected Control createContents(final Composite parent) {
		// The super call builds the dialog area and the button bar, so every field and okButton
		// exist before initDefaultValues touches them.
		Control contents = super.createContents(parent);
		getShell().setText(Messages.UserFeedbackAction_FEEDBACK);
		setTitle(Messages.UserFeedbackDialog_TITLE);
		initDefaultValues();
		return contents;
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		// The sections stack top to bottom in one column, in the order they are created here.
		final Composite composite = (Composite) super.createDialogArea(parent);
		final GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 1;
		composite.setLayout(compositeLayout);
		createUserArea(composite);
		createSummaryArea(composite);
		createDescriptionArea(composite);
		createAttachArea(composite);
		createProgressBarArea(composite);
		return composite;
	}

	/**
	 * Name and email are filled only when both are non-empty. Employee credentials count only when
	 * the name is non-empty, differs from the shared reporter account and has a non-null password.
	 * setSelection sends no selection event, so the field visibility that the radio listeners
	 * would set is applied explicitly here.
	 */
	private void initDefaultValues() {
		boolean hasEmployeeUPs = false;
		if (userName != null && userName.length() > 0 && userEmailAddress != null && userEmailAddress.length() > 0) {
			userNameField.setText(userName);
			userEmailField.setText(userEmailAddress);
		}
		// The shared reporter account name is never shown as employee credentials, even if it
		// reaches the static field.
		if (employeeName != null && employeeName.length() != 0 && !employeeName.equals("ruskinbugreporter") && password != null) {
			employeeNameField.setText(employeeName);
			employeePasswordField.setText(password);
			hasEmployeeUPs = true;
		}

		
		

		
		// Display Employee fields if we have employee usernames and password
		if (hasEmployeeUPs) {
			userButton.setSelection(false);
			employeeButton.setSelection(true);
			enableEmployeeFields(true);
			enableUserFields(false);
		} else {
			userButton.setSelection(true);
			enableEmployeeFields(false);
		}
		
	}

	/**
	 * Builds a five-column grid. Each radio button is followed by two label/field pairs on its
	 * row, with the user row first and the employee row second. Both radios and all four fields
	 * call validate, so the Submit state follows every change.
	 */
	private void createUserArea(final Composite parent) {
		GridData groupData = null;
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 5;
		compositeLayout.makeColumnsEqualWidth = false;
		composite.setLayout(compositeLayout);
		groupData = new GridData(GridData.FILL_HORIZONTAL);
		groupData.grabExcessHorizontalSpace = true;
		composite.setLayoutData(groupData);

		userButton = new Button(composite, SWT.RADIO);
		userButton.setText(Messages.UserFeedbackAction_GENERAL_USER);
		userButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				//Nothing for the moment
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Sets both radio states and swaps which pair of fields is visible, then
				// revalidates, because the mandatory fields depend on the selected mode.
				employeeButton.setSelection(false);
				enableEmployeeFields(false);
				userButton.setSelection(true);
				enableUserFields(true);
				validate();
			}
		});

		
		userLabel = new Label(composite, SWT.NONE | SWT.RIGHT);
		userLabel.setText(Messages.UserFeedbackAction_NAME);
		userNameField = new Text(composite, SWT.LEFT | SWT.BORDER);
		groupData = new GridData(GridData.FILL_HORIZONTAL);
		groupData.grabExcessHorizontalSpace = true;
		userNameField.setLayoutData(groupData);
		userNameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				validate();
			}
		});

		emailLabel = new Label(composite, SWT.NONE | SWT.RIGHT);
		emailLabel.setText(Messages.UserFeedbackAction_EMAIL);
		userEmailField = new Text(composite, SWT.BORDER | SWT.SINGLE);
		groupData = new GridData(GridData.FILL_HORIZONTAL);
		groupData.grabExcessHorizontalSpace = true;
		userEmailField.setLayoutData(groupData);
		userEmailField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				validate();
			}
		});
		employeeButton = new Button(composite, SWT.RADIO);
		employeeButton.setText(Messages.UserFeedbackAction_EMPLOYEE);
		employeeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				//Nothing for the moment
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Mirror of the user listener: shows the credential fields, hides the name and
				// email fields, and rechecks the form.
				employeeButton.setSelection(true);
				enableEmployeeFields(true);
				userButton.setSelection(false);
				enableUserFields(false);
				validate();
			}
		});
		employeeLabel = new Label(composite, SWT.NONE | SWT.RIGHT);
		employeeLabel.setText(Messages.UserFeedbackAction_USER_NAME);
		employeeNameField = new Text(composite, SWT.BORDER | SWT.LEFT);
		groupData = new GridData(GridData.FILL_HORIZONTAL);
		employeeNameField.setLayoutData(groupData);
		employeeNameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				validate();
			}
		});
		employeePasswordLabel = new Label(composite, SWT.NONE | SWT.RIGHT);
		employeePasswordLabel.setText(Messages.UserFeedbackAction_PASSWORD);
		employeePasswordField = new Text(composite, SWT.SINGLE | SWT.BORDER);
		groupData = new GridData(GridData.FILL_HORIZONTAL);
		employeePasswordField.setLayoutData(groupData);
		// Masks the typed password with asterisks.
		employeePasswordField.setEchoChar('*');
		employeePasswordField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				validate();
			}
		});
	}

	/**
	 * Changes visibility only; hidden fields keep their text and their place in the grid, so the
	 * row layout does not shift.
	 */
	private void enableEmployeeFields(boolean visible) {
		employeeLabel.setVisible(visible);
		employeePasswordLabel.setVisible(visible);
		employeeNameField.setVisible(visible);
		employeePasswordField.setVisible(visible);
	}

	private void enableUserFields(boolean visible) {
		userLabel.setVisible(visible);
		emailLabel.setVisible(visible);
		userNameField.setVisible(visible);
		userEmailField.setVisible(visible);
	}
	

	/**
	 * The label sits in its own composite, but the text field is added directly to parent, so the
	 * field spans the full width of the dialog area below the label.
	 */
	private void createSummaryArea(final Composite parent) {
		Composite composite = null;
		GridData groupData = null;

		composite = new Composite(parent, SWT.NONE);
		GridLayout compositeLayout = new GridLayout(5, true);
		composite.setLayout(compositeLayout);
		Label summaryLabel = new Label(composite, SWT.NONE);
		summaryLabel.setText(Messages.UserFeedbackAction_SUMMARY);

		summaryField = new Text(parent, SWT.BORDER);
		groupData = new GridData(GridData.FILL_HORIZONTAL);
		groupData.grabExcessHorizontalSpace = true;
		summaryField.setLayoutData(groupData);
		summaryField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				validate();
			}
		});
	}

	private void createDescriptionArea(final Composite parent) {
		Composite composite = null;
		composite = new Composite(parent, SWT.NONE);
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 2;
		composite.setLayout(compositeLayout);
		Label descriptionLabel = new Label(composite, SWT.NONE | SWT.RIGHT);
		descriptionLabel.setText(Messages.UserFeedbackAction_DESCRIPTION);

		// Added to parent like the summary field; grabExcessVerticalSpace lets it absorb the extra
		// height when the resizable dialog grows.
		descriptionField = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData groupData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		groupData.horizontalIndent = 5;
		groupData.verticalIndent = 5;
		groupData.heightHint = 200;
		groupData.grabExcessVerticalSpace = true;
		descriptionField.setLayoutData(groupData);
		descriptionField.setText(defaultDescription);
		// Clears the field on focus only while it still contains the default prompt, so text the
		// user typed is not wiped. Any text that contains the prompt is cleared as a whole.
		descriptionField.addListener(SWT.FocusIn, new Listener() {
		      public void handleEvent(Event event) {
		    	  if (descriptionField.getText().contains(defaultDescription)) {
		    		  descriptionField.setText("");
		    	  }
		      }
		    });
	}
	
	private void createAttachArea(final Composite parent) {
	
		Composite attachLogsComposite = null;
		attachLogsComposite = new Composite(parent, SWT.NONE);
		RowLayout attachLogsCompositeLayout = new RowLayout();
		attachLogsComposite.setLayout(attachLogsCompositeLayout);
		attachLogsButton = new Button(attachLogsComposite, SWT.CHECK);
		attachLogsButton.setText(Messages.UserFeedbackAction_ATTACH_LOG_FILES_CHECK_BOX);
		// Log attachment is on by default, and doFeedback reads it at submit time.
		attachLogsButton.setSelection(true);

		// Composite for attaching arbitrary files
		Group attachFilesGroup = new Group(parent, SWT.NONE);
		attachFilesGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		attachFilesGroup.setLayout(new GridLayout(1, false));
		attachFilesGroup.setText(Messages.UserFeedbackAction_ATTACH_ADITIONAL_FILES);
		
		// Create table to add files to
		attachFilesList = new org.eclipse.swt.widgets.List(attachFilesGroup, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		final GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gd.heightHint = 35;
		gd.grabExcessHorizontalSpace = true;
		attachFilesList.setLayoutData(gd);

		// Manage buttons
		Composite attachFilesComposite = new Composite(attachFilesGroup, SWT.NONE);
		GridLayout attachFilesCompositeLayout = new GridLayout();
		attachFilesCompositeLayout.numColumns = 1;
		attachFilesComposite.setLayout(attachFilesCompositeLayout);

		// Add files button
		Button addFilesButton = new Button(attachFilesComposite, SWT.PUSH);
		addFilesButton.setText(Messages.UserFeedbackAction_ATTACH_BUTTON + "...");
		setButtonLayoutData(addFilesButton);
		addFilesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDlg = new FileDialog(Display.getCurrent().getActiveShell());
				fileDlg.setText(Messages.UserFeedbackAction_SELECT_FILE);
				// open returns null when the file dialog is cancelled, and then nothing is added;
				// the same path can be added more than once.
				String fileChosen = fileDlg.open();

				if (fileChosen != null)
					attachFilesList.add(fileChosen);
			}
		});
	}
	
	private void createProgressBarArea(final Composite parent) {	
		// The maximum of 100 lets the fixed stage values set during submit read as percentages;
		// the bar stays hidden until doFeedback shows it.
		progressBar = new org.eclipse.swt.widgets.ProgressBar(parent, SWT.SMOOTH | SWT.RIGHT);
		progressBar.setMaximum(100);
		GridData groupData = new GridData(GridData.FILL_HORIZONTAL);
		groupData.grabExcessHorizontalSpace = true;
		progressBar.setLayoutData(groupData);
		progressBar.setVisible(false);
	}

	/**
	 * Rebuilds the error text on every call. In the selected mode, both identity fields must be
	 * non-empty, and the summary must always be non-empty. Example: user mode with an empty email
	 * and an empty summary gives the mandatory-user text, a newline, then the summary text, and
	 * Submit is disabled. With no errors, the message is cleared and Submit is enabled.
	 */
	private void validate() {
		boolean hasErrors = false;
		StringBuffer errorMessageBuffer = new StringBuffer("");
		if (userButton.getSelection()) {
			if (userNameField.getText().equals(null) || userNameField.getText().length() == 0 || userEmailField.getText().equals(null) || userEmailField.getText().length() == 0) {
				errorMessageBuffer.append(mandatoryUserText);
				hasErrors = true;
			}
		} else if (employeeButton.getSelection()) {
			if (employeeNameField.getText().equals(null) || employeeNameField.getText().length() == 0 || employeePasswordField.getText().equals(null) || employeePasswordField.getText().length() == 0) {
				errorMessageBuffer.append(mandatoryEmployeeText);
				hasErrors = true;
			}
		}
		
		if (summaryField.getText().equals(null) || summaryField.getText().length() == 0) {
			if (errorMessageBuffer.length() != 0) {
				errorMessageBuffer.append('\n');
			}
			errorMessageBuffer.append(mandatorySummaryText);
			hasErrors = true;
		}
		
		if (hasErrors){
			setErrorMessage(errorMessageBuffer.toString());
			okButton.setEnabled(false);
		} else {
			setErrorMessage(null);
			okButton.setEnabled(true);
		}

	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// Submit is the default button, so pressing Enter in a single-line field also triggers
		// okPressed.
		okButton = createButton(parent, IDialogConstants.OK_ID, "Submit", true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	public void okPressed() {
		// Submit is disabled before the work starts. doFeedback returns 1 only after a finished
		// employee submit. The general-user path returns 0 at once, and its thread closes the
		// dialog itself on success.
		okButton.setEnabled(false);
		int rc = doFeedback();
		if (rc == 1) {
			this.close();
		}
	}

	@Override
	public void cancelPressed() {
		// A running case submission is asked to stop. The thread checks the flag only between
		// steps, so a remote call already under way still completes. The dialog is closed
		// afterwards in every case.
		if (userButton.getSelection() && (salesforceConnectionThread != null && salesforceConnectionThread.isAlive())) {
			salesforceConnectionThread.interruptThread();
			if (okButton.isDisposed() || progressBar.isDisposed()){
				this.close();
			}
			okButton.setEnabled(true);
			progressBar.setSelection(0);
			progressBar.setVisible(false);
		}
		this.close();
	}

	/**
	 * Reads the whole file into memory and sends it in a single confluence2.addAttachment call,
	 * using the page id and a fixed content type. An XML-RPC failure is logged and rethrown
	 * unchecked; doFeedback's generic catch then reports it, and the remaining attachments are
	 * skipped.
	 */
	private void addAttachment(File file, String name, String comment, String confluencetoken, String issueId) {
		Hashtable attachment = new Hashtable();
		attachment.put("fileName", name);
		attachment.put("contentType", "Document");
		attachment.put("comment", comment);
		byte[] bytearray = getFileInBytes(file);
		try {
			rpcClientConfluence.execute("confluence2.addAttachment", new Object[] { confluencetoken, issueId, attachment, bytearray });
		} catch (XmlRpcException e) {
			debuglogger.error(e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The array is sized from file.length() cast to int. If opening or reading fails, the error is
	 * only logged and the array is returned as allocated; a file that does not exist has length 0
	 * and gives an empty array.
	 */
	private byte[] getFileInBytes(File file) {
		byte[] bytearray = new byte[(int) file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			fis.read(bytearray);
		} catch (FileNotFoundException e) {
			debuglogger.error(e.getMessage());
		} catch (IOException e) {
			debuglogger.error(e.getMessage());
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				debuglogger.error(e.getMessage());
			}
		}

		return bytearray;
	}
	
	/**
	 * Targets the support project, component and issue type.
	 */
	private void setSupportUser() {
		project = projectSUP;
		component = componentSUP;
		issueType = issueTypeSUP;
	}

	/**
	 * Targets the internal project, component and issue type used for employee reports.
	 */
	private void setRSKInternalUser() {
		project = projectRSK;
		component = componentRSK;
		issueType = issueTypeRSK;
	}
	
	/**
	 * Submits the feedback: as a Salesforce case for general users, or as a
	 * Jira issue with Confluence attachments for employees.
	 */
	private int doFeedback() {

		progressBar.setVisible(true);
		int retCode = 0;
		boolean attachlogs;
		// Get fields for jira/confluence
		final String summary = summaryField.getText();
		String descriptionText = descriptionField.getText();
		// Both paths send the description with the plugin bundle version appended on its own line,
		// using CRLF line breaks.
		final String descriptionWithVersions = descriptionText + "\r\n" + "Affects version: " + Activator.getDefault().getBundle().getVersion() + "\r\n";

		attachlogs = attachLogsButton.getSelection();
		final boolean attachedFilesExist = (attachFilesList.getItemCount() > 0 ? true : false);

		// Records who is submitting. User mode saves the name and email to the preference store
		// and switches to the shared account and the support target. Employee mode blanks the user
		// identity, stores the credentials back on UserFeedbackAction for the next dialog, and
		// switches to the internal target.
		if (userButton.getSelection()) {
			userName = userNameField.getText();
			userEmailAddress = userEmailField.getText();
			store.setValue("USERNAME", userName);
			store.setValue("EMAILADDRESS", userEmailAddress);			
			employeeName = defaultUser;
			password = defaultPassword;
			setSupportUser();
		} else if (employeeButton.getSelection()) {
			userName = "";
			userEmailAddress = "";
			employeeName = employeeNameField.getText();
			password = employeePasswordField.getText();
			UserFeedbackAction.employeeName = employeeName;
			UserFeedbackAction.employeePassword = password;
			setRSKInternalUser();
			UserFeedbackAction.supportTypeIndex = 1;
		}

		if (userButton.getSelection()) {
			okButton.setEnabled(false);

			// The display is captured here on the UI thread, where okPressed runs. The worker
			// posts every widget update through it, because SWT widgets may only be touched from
			// that thread.
			salesforceConnectionThread = new SalesforceConnectionThread(summary, descriptionWithVersions, userName, userEmailAddress, attachlogs, attachedFilesExist, Display.getCurrent());
			if (attachedFilesExist) {
				String[] items = attachFilesList.getItems();
				// The paths are copied out here on the UI thread, since the worker must not read
				// the list widget; the copy must be set before start for run to see it.
				salesforceConnectionThread.setAttachedFiles(items);
			}
			salesforceConnectionThread.start();
		} else {// Employee Submit
			// The employee submit runs synchronously on the UI thread. The progress values are
			// fixed stage markers, not measured amounts.
			try {
				progressBar.setSelection(5);
				XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
				config.setServerURL(new URL(jiraUrl + rpcPath));
				XmlRpcClient rpcClient = new XmlRpcClient();
				rpcClient.setConfig(config);
				progressBar.setSelection(10);
				// jira1.login returns a session token, which every later jira1 call takes as its
				// first argument until jira1.logout.
				String token = (String) rpcClient.execute("jira1.login", new Object[] { employeeName, password });
				progressBar.setSelection(15);
				Hashtable feedbackFields = new Hashtable();
				feedbackFields.put("project", project);
				feedbackFields.put("type", issueType);
				feedbackFields.put("summary", summary);
				feedbackFields.put("priority", priority);
				// The description also carries userName and userEmailAddress, which are empty
				// strings on this path.
				feedbackFields.put("description", String.format("%s\n%s\n%s", descriptionWithVersions, userName, userEmailAddress) );
				Hashtable feedbackComponent = new Hashtable();
				feedbackComponent.put("id", component);
				// Jira expects components as a list of maps, each keyed by "id", so the single
				// component id is wrapped twice.
				java.util.Vector components = new java.util.Vector();
				components.add(feedbackComponent);
				feedbackFields.put("components", components);
				progressBar.setSelection(25);
				// issueID is the key somewhat confusingly, not the
				// privateKey
				bug = (String) ((Map) rpcClient.execute("jira1.createIssue", new Object[] { token, feedbackFields })).get("key");
				progressBar.setSelection(35);
				// A wiki page is made only when something is attached. It is stored as a child of
				// the space's Home page with the issue key as its title, then fetched again by
				// title to get the page id the attachments need.
				if (attachlogs || attachedFilesExist) {
					// Create a Confluence page to hold the attachments
					progressBar.setSelection(40);
					configConfluence = new XmlRpcClientConfigImpl();
					configConfluence.setServerURL(new URL(confluenceUrl + rpcPath));
					rpcClientConfluence = new XmlRpcClient();
					rpcClientConfluence.setConfig(configConfluence);
					String confluencetoken = (String) rpcClientConfluence.execute("confluence2.login", new Object[] { defaultUser, defaultPassword });
					progressBar.setSelection(45);
					// Get parent page to store bug page in
					Map rootpage = ((Map) rpcClientConfluence.execute("confluence2.getPage", new Object[] { confluencetoken, space, "Home" }));
					String rootpageID = (String) rootpage.get("id");
					// Create Page with title bug
					Hashtable issuepage = new Hashtable();
					issuepage.put("space", space);
					issuepage.put("parentId", rootpageID);
					issuepage.put("title", bug);
					rpcClientConfluence.execute("confluence2.storePage", new Object[] { confluencetoken, issuepage });

					progressBar.setSelection(50);
					// Get newly created page
					Map currentpage = (Map) rpcClientConfluence.execute("confluence2.getPage", new Object[] { confluencetoken, space, bug });
					String pageID = (String) currentpage.get("id");
					if (attachlogs) {

						progressBar.setSelection(55);

						String logDir = Activator.getDefault().getPreferenceStore().getString("LOGFILE_DIRECTORY_KEY");
						// The array has one more slot than logFiles for the workspace
						// .metadata/.log, which gives four paths.
						final String[] logFilesToAttach = new String[logFiles.length + 1];

						for (int ii = 0; ii < logFiles.length; ii++) {
							logFilesToAttach[ii] = logDir + File.separator + logFiles[ii];
						}

						logFilesToAttach[logFilesToAttach.length - 1] = Platform.getLocation().toOSString() + File.separator + ".metadata" + File.separator + ".log";
						progressBar.setSelection(70);
						// doZip swallows its own errors, so the exists check decides whether an
						// archive is uploaded; the file is deleted only after addAttachment
						// returns.
						doZip(logFilesToAttach);

						// Add Attachment
						File fineLog = new File(LOGS_ZIP);
						if (fineLog.exists()) {
							addAttachment(new File(LOGS_ZIP), LOGS_ZIP, "Ruskin Log Files", confluencetoken, pageID);
							fineLog.delete();
						}

						progressBar.setSelection(75);
					}
					if (attachedFilesExist) {
						progressBar.setSelection(85);
						String[] items = attachFilesList.getItems();
						// Each chosen path is uploaded under its base name.
						for (String item : items) {
							File file = new File(item);
							addAttachment(file, file.getName(), "User File", confluencetoken, pageID);
						}
					}
					rpcClientConfluence.execute("confluence2.logout", new Object[] { confluencetoken });

					progressBar.setSelection(95);
				}
				progressBar.setSelection(98);
				// The link uses the page title, which is the issue key, and the Confluence base
				// URL from the preferences.
				if (attachlogs || attachedFilesExist) {
					// Add comment linking to page
					String comment = "The attachments for this issue can be found at " + confluenceUrl + "/display/RSKFB/" + bug;
					rpcClient.execute("jira1.addComment", new Object[] { token, bug, comment });
				}
				rpcClient.execute("jira1.logout", new Object[] { token });
				progressBar.setSelection(100);
				// Message to User
				if (userButton.getSelection()) {
					showMessage(Messages.UserFeedbackAction_SUCCESSFUL, Messages.UserFeedbackAction_ISSUE_RECORDED_AS + " "
							+ bug+"."+Messages.UserFeedbackAction_REFER_TO_ISSUE, MessageDialog.INFORMATION);
				} else {
					// Override standard message dialog to produce a nicer dialog for RSK Employees.
					String[] labels = { Messages.UserFeedbackAction_OK_BUTTON };
					// Shows the issue key together with a clickable link to the issue, which
					// createCustomArea builds.
					MessageDialog mbox = new RSKBugMessageDialog(Display.getCurrent().getActiveShell(), Messages.UserFeedbackAction_SUCCESSFUL, null,
							Messages.UserFeedbackAction_ISSUE_RECORDED_AS + " " + bug+".", MessageDialog.INFORMATION, labels, 0);
					mbox.open();
				}
				retCode = 1;
			} catch (MalformedURLException e) {
				debuglogger.error(e.getMessage());
				showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, e.getMessage(), MessageDialog.ERROR);
				progressBar.setSelection(0);
				retCode = 0;
			} catch (XmlRpcException e) {
				debuglogger.error(e.getMessage());
				// Known server messages are matched by substring and mapped to localized texts;
				// any other XML-RPC message is shown as received.
				if (e.getMessage().contains("Invalid username or password")) {
					showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, Messages.UserFeedbackAction_INVALID_USER_OR_PASS,
							MessageDialog.ERROR);
				} else if (e.getMessage().contains("The project specified does not exist or you don't have permission to create issues in it.")) {
					showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, Messages.UserFeedbackAction_INVALID_PROJECT_OR_PERMS,
							MessageDialog.ERROR);
				} else if (e.getMessage().contains("Failed to read server's response")) {
					showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, Messages.UserFeedbackAction_NO_NETWORK_AVAILABLE,
							MessageDialog.ERROR);
				} else {
					showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, e.getMessage(), MessageDialog.ERROR);
				}
				progressBar.setSelection(0);
				retCode = 0;
			} catch (Exception e) {
				showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, e.getMessage(), MessageDialog.ERROR);
				progressBar.setSelection(0);
				retCode = 0;
			}
		}
		return retCode;
	}

	/**
	 * Copies each path into logs.zip in 1 KB chunks, and each entry is named with the full path as
	 * given. The first file that is missing or unreadable ends the loop through the catch, so the
	 * archive keeps only the entries written before it.
	 */
	private void doZip(final String[] logFilesToAttach) {
		byte[] buffer = new byte[1024];
		ZipOutputStream out = null;
		FileInputStream in = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(LOGS_ZIP));
			for (int i = 0; i < logFilesToAttach.length; i++) {
				in = new FileInputStream(logFilesToAttach[i]);
				out.putNextEntry(new ZipEntry(logFilesToAttach[i]));
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.closeEntry();
				// The stream is set to null after closing, so the finally block does not close it
				// a second time.
				in.close();
				in = null;
			}
		} catch (IOException e) {
			// Zipping is best effort; on failure the archive may be missing or incomplete
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				debuglogger.error(e.getMessage());
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				debuglogger.error(e.getMessage());
			}
		}
	}

	/**
	 * Shows a message dialog with a single OK button.
	 */
	private void showMessage(final String title, final String message, final int kind) {
			// The active shell comes from Display.getCurrent(), which is only non-null on the UI
			// thread; for this reason the worker calls this method only through asyncExec.
			String[] labels = { Messages.UserFeedbackAction_OK_BUTTON };
			MessageDialog mbox = new MessageDialog(Display.getCurrent().getActiveShell(), title, null, message,
					kind, labels, 0);
			mbox.open();
	}

	/**
	 * An inner class, so it can read jiraUrl and bug from the dialog; it adds a clickable issue
	 * link below the standard message.
	 */
	public class RSKBugMessageDialog extends MessageDialog {

		public RSKBugMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
		}

		@Override
		protected Control createCustomArea(Composite parent) {
			Composite composite = null;
			// create composite
			composite = new Composite(parent, SWT.NONE);
			GridLayout compositeLayout = new GridLayout();
			compositeLayout.numColumns = 1;
			composite.setLayout(compositeLayout);
			Link link = new Link(composite, SWT.NONE);
			// Browse URL of the new issue, for example the base URL followed by /browse/ and the
			// issue key.
			final String website = jiraUrl + "/browse/" + bug;

			// The link is opened through FileManager.openURL on OSX and
			// through rundll32 on Windows; other platforms do nothing.
			String tempText = Messages.UserFeedbackAction_RESPONSES_SENT_VIA_EMAIL + "\n\n<a>" + website + "</a>";
			if (isWindows()) {
				tempText = Messages.UserFeedbackAction_RESPONSES_SENT_VIA_EMAIL + "\n\n<a>" + website + "</a>\n\n";
			}
			link.setText(tempText);
			link.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					try {
						if (isOSX()) {
							// The Mac file manager class is loaded by reflection, so the code has
							// no compile-time dependency on it; any failure while opening the link
							// is only logged.
							Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
							Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });
							openURL.invoke(null, new Object[] { website });
						} else if (isWindows()) {
							Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + website);
						}
					} catch (Exception e) {
						debuglogger.error(e.getMessage());
					}
				}
			});
			return composite;
		}

		/**
		 * Substring match on the os.name system property.
		 */
		private boolean isOSX() {
			if (System.getProperty("os.name").contains("Mac"))
				return true;
			return false;
		}

		private boolean isWindows() {
			if (System.getProperty("os.name").contains("Windows"))
				return true;
			return false;
		}
	}

	/**
	 * Sends a snapshot of the form values, taken on the UI thread, from a background thread so
	 * that the dialog stays responsive. It reaches back into the dialog for progressBar, bug,
	 * logFiles, doZip and showMessage, and posts all widget work through display.asyncExec.
	 */
	public class SalesforceConnectionThread extends Thread {

		// Items that have to be set
		String summary;
		String description;
		String userName;
		String userEmailAddress;
		Boolean attachLogs;
		Boolean hasAttachments;
		Display display;

		// States
		volatile Boolean interrupted = false;
		String[] items;

		public SalesforceConnectionThread(String summary, String description, String userName, String userEmailAddress, Boolean attachLogs, Boolean hasAttachments, Display d) {

			this.summary = summary;
			this.description = description;
			this.userName = userName;
			this.userEmailAddress = userEmailAddress;
			this.attachLogs = attachLogs;
			this.hasAttachments = hasAttachments;
			this.display = d;
		}

		/**
		 * Sets a volatile flag that run reads between steps. It does not call Thread.interrupt, so
		 * a blocking remote call already in progress is not cut short.
		 */
		public void interruptThread() {
			interrupted = true;
		}

		public void setAttachedFiles(String[] items) {
			this.items = items;
		}

		/**
		 * Posts the update to the UI thread, and skips it if the dialog has closed and disposed
		 * the bar in the meantime.
		 */
		private void setProgress(final Integer i) {
			display.asyncExec(new Runnable() {
				public void run() {
					if (!progressBar.isDisposed()) {
						progressBar.setSelection(i);
					}
				}
			});
		}

		@Override
		public void run() {
			// Execute request to salesforce
			try {
				// The flag is checked before and after each remote step, so a cancel takes effect
				// at the next check. An early return skips the final progress reset.
				if (interrupted) {
					return;
				}
				SalesforceManager manager;
				debuglogger.info("Starting SFC");
				manager = new SalesforceManager();
				debuglogger.info("Finished getting SFC");
				if (interrupted) {
					return;
				}
				setProgress(20);

				debuglogger.info("Creating Case");
				// A null id means no case exists; the error is shown, the bar is reset and the
				// worker stops before any upload.
				Integer newCaseId_Integer = manager.createSupportCase(summary, description, userName, userEmailAddress);
				if (interrupted) {
					return;
				}
				if (newCaseId_Integer != null) {
					bug = newCaseId_Integer.toString();
					debuglogger.info("Finished creating case: " + newCaseId_Integer.toString());		
				} else {
					debuglogger.info("Finished creating case but got back a null caseID");
					display.asyncExec(new Runnable() {
						public void run() {
							showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, MessageDialog.ERROR);
						}
					});	
					setProgress(0);
					return;
				}
				
				if (interrupted) {
					return;
				}

				// Add logs to case
				if (attachLogs) {
					setProgress(55);

					String logDir = Activator.getDefault().getPreferenceStore().getString("LOGFILE_DIRECTORY_KEY");
					final String[] logFilesToAttach = new String[logFiles.length + 1];

					for (int ii = 0; ii < logFiles.length; ii++) {
						logFilesToAttach[ii] = logDir + File.separator + logFiles[ii];
					}

					logFilesToAttach[logFilesToAttach.length - 1] = Platform.getLocation().toOSString() + File.separator + ".metadata" + File.separator + ".log";
					setProgress(70);
					doZip(logFilesToAttach);

					// Add Attachment
					File fineLog = new File(LOGS_ZIP);
					if (fineLog.exists()) {
						// The read loop stops when the array is full or read returns no bytes, so
						// a short read is completed over several passes.
						InputStream in = new FileInputStream(fineLog);
						byte[] bytes = new byte[(int) fineLog.length()];
						int offset = 0;
						int numRead = 0;
						while (offset < bytes.length && (numRead = in.read(bytes, offset, bytes.length - offset)) > 0) {
							offset += numRead;
						}
						in.close();
						debuglogger.info("Attaching Logs");
						// The zip is deleted only after this upload returns; a SalesForceException
						// leaves it in the working directory.
						manager.addAttachementToCase(newCaseId_Integer, LOGS_ZIP, bytes);
						debuglogger.info("Finished attaching Logs");
						fineLog.delete();
					}

					setProgress(75);

				}

				if (interrupted) {
					return;
				}

				// Add attachements to case
				if (hasAttachments) {
					// Progress starts at 85 and rises by one per uploaded file, so three files
					// give 86, 87 and 88; paths that no longer exist are skipped without a step.
					setProgress(85);

					// Add attached files in
					int i = 0;
					if (items != null && items.length > 0) {
						for (String item : items) {

							File file = new File(item);
							String name = file.getName();
							if (!file.exists()) {
								continue;
							}
							InputStream is = new FileInputStream(file);

							// Get the size of the file
							long length = file.length();
							// You cannot create an array using a long type.
							// It needs to be an int type.
							byte[] bytes = new byte[(int) length];

							// Read in the bytes
							int offset = 0;
							int numRead = 0;
							while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) > 0) {
								offset += numRead;
							}
							is.close();
							manager.addAttachementToCase(newCaseId_Integer, name, bytes);
							++i;
							setProgress(85 + i);

						}
					}
				}

				// Close window
				setProgress(100);

				// Both runnables run on the UI thread in the order they are posted, so the dialog
				// closes before the success message opens.
				display.asyncExec(new Runnable() {
					public void run() {
						close();
					}
				});
				display.asyncExec(new Runnable() {
					public void run() {
						showMessage(Messages.UserFeedbackAction_SUCCESSFUL, Messages.UserFeedbackAction_ISSUE_RECORDED_AS + " " + bug+"."+Messages.UserFeedbackAction_REFER_TO_ISSUE, MessageDialog.INFORMATION);
					}
				});
			} catch (final SalesForceException e) {
				debuglogger.error(e.getMessage());
				display.asyncExec(new Runnable() {
					public void run() {
						showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, e.getMessage(), MessageDialog.ERROR);
					}
				});
			} catch (final FileNotFoundException e) {
				debuglogger.error(e.getMessage());
				display.asyncExec(new Runnable() {
					public void run() {
						showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, e.getMessage(), MessageDialog.ERROR);
					}
				});
			} catch (final IOException e) {
				debuglogger.error(e.getMessage());
				display.asyncExec(new Runnable() {
					public void run() {
						showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, e.getMessage(), MessageDialog.ERROR);
					}
				});
			}
			setProgress(0);
		}

	}
}

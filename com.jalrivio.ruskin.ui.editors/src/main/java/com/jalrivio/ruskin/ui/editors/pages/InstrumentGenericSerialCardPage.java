/*
 * An editor form page for reading, editing, storing and configuring the metatable of an
 * instrument's generic channels, and for taking a one-off sample of all channels.
 * createFormContent builds the controls and lists the 1-based channel numbers whose type is
 * GENERIC. Each instrument action runs on its own worker thread, which clears checkState, polls
 * the instrument about once a second until the action completes, and posts status text to the UI
 * through display.asyncExec. The thread then hands the controls back through showStatus or
 * showSampleResult. update() polls the instrument state only while checkState is true, and locks
 * every control while the instrument is logging or erasing.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class InstrumentGenericSerialCardPage extends RBRInstrumentFormPage
		implements IPropertyChangeListener {

	/**
	 * All messages from this page, progress traces included, are logged at error level.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Plugin preference store; the key "LAST_DIR_USED_KEY" remembers the folder last chosen in the
	 * open dialog and seeds both the open and the save dialogs.
	 */
	private final IPreferenceStore STORE = Activator.getDefault()
			.getPreferenceStore();

	/**
	 * Localized texts are resolved once per page. NO_GENERIC_CARD also acts as a marker: when the
	 * combo shows it, there is no generic channel, which hasGenericCard and createFormContent test
	 * for.
	 */
	private final String GENERIC_CARD_COMBO_LABEL = Messages.InstrumentGenericSerialCardPage_GENERIC_CARD_COMBO_LABEL;
	private final String NO_GENERIC_CARD = Messages.InstrumentGenericSerialCardPage_NO_GENERIC_CARD;
	private final String GET_TABLE_BUTTON = Messages.InstrumentGenericSerialCardPage_GET_TABLE_BUTTON;
	private final String GET_TABLE_DISPLAY = Messages.InstrumentGenericSerialCardPage_GET_TABLE_DISPLAY;
	private final String GET_TABLE_FAILED = Messages.InstrumentGenericSerialCardPage_GET_TABLE_FAILED;
	private final String CONFIGURE_SENSOR_BUTTON = Messages.InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_BUTTON;
	private final String CONFIGURE_SENSOR_FAILED = Messages.InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_FAILED;
	private final String CONFIGURE_SENSOR_DISPLAY = Messages.InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_DISPLAY;
	private final String FILE_OPEN = Messages.InstrumentGenericSerialCardPage_FILE_OPEN_MENU;
	private final String FILE_OPEN_BUTTON = Messages.InstrumentGenericSerialCardPage_FILE_OPEN_BUTTON;
	private final String SEND_TABLE_BUTTON = Messages.InstrumentGenericSerialCardPage_SEND_TABLE_BUTTON;
	private final String SEND_TABLE_DISPLAY = Messages.InstrumentGenericSerialCardPage_SEND_TABLE_DISPLAY;
	private final String SEND_TABLE_FAILED = Messages.InstrumentGenericSerialCardPage_SEND_TABLE_FAILED;
	private final String FILE_SAVE_BUTTON = Messages.InstrumentGenericSerialCardPage_FILE_SAVE_BUTTON;
	private final String CLEAR_EDITOR_BUTTON = Messages.InstrumentGenericSerialCardPage_CLEAR_EDITOR_BUTTON;
	private final String TEST_GROUP_LABEL = Messages.InstrumentGenericSerialCardPage_TEST_GROUP_LABEL;
	private final String SAMPLE_LOGGER_LABEL = Messages.InstrumentGenericSerialCardPage_SAMPLE_LOGGER_LABEL;
	private final String SAMPLE_ALL_CHANNEL_LABEL_NAME = Messages.InstrumentGenericSerialCardPage_SAMPLE_ALL_CHANNEL_LABEL_NAME;
	private final String SAMPLE_LOGGER_FAILED = Messages.InstrumentGenericSerialCardPage_SAMPLE_LOGGER_FAILED;
	private final String META_TABLE_GROUP_LABEL = Messages.InstrumentGenericSerialCardPage_META_TABLE_GROUP_LABEL;

	/**
	 * Display.getCurrent() only returns a display on the UI thread, so the page has to be
	 * constructed there.
	 */
	protected final Color WHITE = Display.getCurrent().getSystemColor(
			SWT.COLOR_WHITE);

	private Section mainSection;
	private Composite parent;

	/**
	 * Kept apart from the superclass copy; every worker thread and update() query the instrument
	 * through it.
	 */
	private ClientLoggerModel instrument;
	private Combo genericChannelNumbers;
	private Text metaTableEditor;
	private Text statusReadOut;

	private Button getMetaTable;
	private Button openTableFile;
	private Button sendTable;
	private Button configureSensor;
	private Button saveTableToFile;
	private Button sampleData;
	private Button clearReadOut;

	/**
	 * Hold the most recent thread started by each button; a new click replaces the reference, and
	 * nothing joins the threads.
	 */
	private RetrieveTableThread retrieveTableThread;
	private SendTableThread sendTableThread;
	private ConfigureTableThread configureThread;
	private SampleThread sampleThread;

	/**
	 * Last busy state seen (logging, not yet logging, erasing, profiling). update() uses it to
	 * notice when the instrument leaves a busy state, so the controls are unlocked only once on
	 * that change.
	 */
	private RBRInstrumentState prevState;

	/**
	 * Written by the worker threads and read by update(); false pauses the state polling for the
	 * duration of an instrument action.
	 */
	private Boolean checkState = true;

	/**
	 * The instrument is handed to the superclass and also stored in this page's own field.
	 */
	public InstrumentGenericSerialCardPage(FormEditor editor, String id,
			String title, ClientLoggerModel instrument) {
		super(editor, id, title, instrument);
		this.instrument = instrument;
	}

	/**
	 * Lays out a two-column grid: a group with the channel combo and the get/configure buttons, an
	 * editor area spanning ten rows with file buttons and a status readout, and a test group with
	 * the sample button. It ends by locking the controls if the instrument is already busy.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();

		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(
				new GridData(GridData.HORIZONTAL_ALIGN_FILL
						| GridData.VERTICAL_ALIGN_FILL
						| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		mainSection = toolkit.createSection(form.getBody(), Section.NO_TITLE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainSection.setLayoutData(gd);
		parent = toolkit.createComposite(mainSection);
		mainSection.setClient(parent);

		// Captured on the UI thread; the worker threads post all their widget updates through it.
		display = Display.getCurrent();

		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = false;
		layout.numColumns = 2;
		layout.verticalSpacing = 5;
		parent.setLayout(layout);

		// create the meta table window
		Group metaTableGroup = new Group(parent, SWT.NONE);
		metaTableGroup.setText(META_TABLE_GROUP_LABEL);
		metaTableGroup.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
				false));
		GridLayout tableGroupLayout = new GridLayout();
		tableGroupLayout.numColumns = 2;
		tableGroupLayout.makeColumnsEqualWidth = false;
		metaTableGroup.setLayout(tableGroupLayout);
		metaTableGroup.setBackground(WHITE);

		// Create the channel combo
		Label genericCardChannelLabel = new Label(metaTableGroup, SWT.NONE);
		genericCardChannelLabel.setText(GENERIC_CARD_COMBO_LABEL);
		genericCardChannelLabel.setBackground(WHITE);

		genericChannelNumbers = new Combo(metaTableGroup, SWT.DROP_DOWN
				| SWT.READ_ONLY);
		GridData comboLayoutData = new GridData();

		// If reading the channels fails, channels stays null and the combo falls back to the
		// NO_GENERIC_CARD entry.
		MeasuredChannel channels[] = null;
		try {
			channels = instrument.getInstrumentChannels();
		} catch (RBRInstrumentException e1) {
			debugLogger.error(e1.getMessage());
		}

		// Find out which channel is generic (only permit generic to have
		// Metatables)
		ArrayList<Integer> channelCards = new ArrayList<Integer>();
		if (channels != null) {
			for (int i = 0; i < channels.length; i++) {
				if (channels[i].getType().getKey()
						.equals(ChannelKeyEnum.GENERIC.getKey())) {
					channelCards.add(i + 1);
				}
			}
		}
		// A narrow combo fits the channel numbers; a wider one fits the no-card message.
		if (channelCards.size() > 0) {
			for (int i = 0; i < channelCards.size(); i++) {
				genericChannelNumbers.add(channelCards.get(i).toString());
			}
			comboLayoutData.widthHint = 50;
		} else {
			genericChannelNumbers.add(NO_GENERIC_CARD);
			comboLayoutData.widthHint = 150;
		}
		// Selecting the first item means getText() is never empty. The button handlers parse this
		// text with Integer.parseInt.
		genericChannelNumbers
				.setText(genericChannelNumbers.getItem(0));
		genericChannelNumbers.setLayoutData(comboLayoutData);
		// Add the meta table buttons
		getMetaTable = new Button(metaTableGroup, SWT.PUSH);
		getMetaTable.setText(GET_TABLE_BUTTON);
		// Locks every action button and the editor before the worker starts. RetrieveTableThread
		// unlocks them in its final UI callback or through showStatus.
		getMetaTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				getMetaTable.setEnabled(false);
				configureSensor.setEnabled(false);
				sendTable.setEnabled(false);
				saveTableToFile.setEnabled(false);
				sampleData.setEnabled(false);
				openTableFile.setEnabled(false);

				metaTableEditor.setEditable(false);
				metaTableEditor.update();
				metaTableEditor.redraw();

				// The channel is read here on the UI thread, so changing the combo later does not
				// affect a run already started.
				Integer channel = Integer.parseInt(genericChannelNumbers
						.getText());
				debugLogger.error("_____________ Starting retrieve thread from this thread");
				retrieveTableThread = new RetrieveTableThread(channel);
				retrieveTableThread.start();
			}
		});
		// Like configure and open below, get is disabled with no generic card, so the handlers
		// that parse the combo text as an integer only run when a channel number is shown.
		if (genericChannelNumbers.getText().equals(NO_GENERIC_CARD)) {
			getMetaTable.setEnabled(false);
		}

		// This will jump to the next row in the layout
		new Label(metaTableGroup, SWT.NONE);

		configureSensor = new Button(metaTableGroup, SWT.PUSH);
		configureSensor.setText(CONFIGURE_SENSOR_BUTTON);
		// Same locking pattern as get; ConfigureTableThread hands the controls back through
		// showStatus.
		configureSensor.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				configureSensor.setEnabled(false);
				getMetaTable.setEnabled(false);
				sendTable.setEnabled(false);
				openTableFile.setEnabled(false);
				saveTableToFile.setEnabled(false);
				sampleData.setEnabled(false);

				metaTableEditor.setEditable(false);
				metaTableEditor.update();
				metaTableEditor.redraw();
				
				Integer channel = Integer.parseInt(genericChannelNumbers
						.getText());

				configureThread = new ConfigureTableThread(channel);
				configureThread.start();
			}
		});
		if (genericChannelNumbers.getText().equals(NO_GENERIC_CARD)) {
			configureSensor.setEnabled(false);
		}

		// create the meta table and log window
		Composite table = new Composite(parent, SWT.NONE);
		// Takes one column and ten rows of the page grid. Inside, the editor spans all four
		// columns, the four buttons sit in the row below it, and the status readout comes last.
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 10));
		GridLayout composite_layout = new GridLayout();
		composite_layout.numColumns = 4;
		composite_layout.makeColumnsEqualWidth = false;
		table.setLayout(composite_layout);
		table.setBackground(WHITE);

		// create the table that the data is written to
		metaTableEditor = new Text(table, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		GridData metaTableLayoutData = new GridData(SWT.FILL, SWT.FILL, true,
				true, 4, 10);
		metaTableEditor.setLayoutData(metaTableLayoutData);
		// Send and save are only on while the editor is editable and not empty. Any setText,
		// including clear, runs this check. Changing editability alone does not, which is why the
		// handlers switch the buttons off explicitly.
		metaTableEditor.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				if (metaTableEditor.getEditable()
						&& metaTableEditor.getText().length() > 0) {
					sendTable.setEnabled(true);
					saveTableToFile.setEnabled(true);
				} else {
					sendTable.setEnabled(false);
					saveTableToFile.setEnabled(false);
				}
			}
		});

		// create the file menu button
		openTableFile = new Button(table, SWT.PUSH);
		openTableFile.setText(FILE_OPEN_BUTTON);
		// Reads the chosen file into the editor and makes it editable. The file type filter offers
		// only the RTEXT_EU extension.
		openTableFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						SWT.OPEN);
				fd.setText(FILE_OPEN);
				fd.setFilterPath(STORE.getString("LAST_DIR_USED_KEY"));
				fd.setFilterExtensions(new String[] { "*." + RBRFileTypeID.RTEXT_EU.getExtension() });
				String filename = fd.open();

				String fileContentAsString = "";
				if (filename != null) {
					// The folder is remembered only when a file was actually chosen; a cancelled
					// dialog returns null and changes nothing.
					STORE.setValue("LAST_DIR_USED_KEY", fd
							.getFilterPath());
					try {
						File fileToBeOpened = new File(filename);
						// The buffer is sized from the file length cast to int, and the bytes are
						// decoded with the platform default charset.
						byte[] data = new byte[(int) fileToBeOpened.length()];
						BufferedInputStream input = new BufferedInputStream(
								new FileInputStream(filename));
						try {
							input.read(data);
						} finally {
							input.close();
						}
						fileContentAsString = new String(data);
					} catch (FileNotFoundException e1) {
						debugLogger.error(e1.getMessage());
					} catch (IOException e1) {
						debugLogger.error(e1.getMessage());
					}

					// After a read error the content is still "", so the editor is emptied. The
					// modify listener then turns send and save off, but save is switched back on
					// just below.
					metaTableEditor.setText(fileContentAsString);
					metaTableEditor.setEditable(true);
					saveTableToFile.setEnabled(true);
				}
			}
		});
		if (genericChannelNumbers.getText().equals(NO_GENERIC_CARD)) {
			openTableFile.setEnabled(false);
		}

		sendTable = new Button(table, SWT.PUSH);
		sendTable.setText(SEND_TABLE_BUTTON);
		// The text is taken before the thread starts, so edits made while it runs are not sent.
		sendTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getMetaTable.setEnabled(false);
				configureSensor.setEnabled(false);
				sendTable.setEnabled(false);
				openTableFile.setEnabled(false);
				sampleData.setEnabled(false);
				saveTableToFile.setEnabled(false);

				metaTableEditor.setEditable(false);
				String tableToSend = metaTableEditor.getText();
				metaTableEditor.update();
				metaTableEditor.redraw();

				Integer channel = Integer.parseInt(genericChannelNumbers
						.getText());

				sendTableThread = new SendTableThread(tableToSend, channel);
				sendTableThread.start();
			}
		});
		// Starts off; it is switched on by the modify listener or by a successful retrieval.
		sendTable.setEnabled(false);

		saveTableToFile = new Button(table, SWT.PUSH);
		saveTableToFile.setText(FILE_SAVE_BUTTON);
		// Saves the editor text, proposing a file name taken from the first <...> in the text.
		saveTableToFile.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				String table_to_save = metaTableEditor.getText();

				String initialFileName;

				// The match is greedy and does not cross line ends. "<A1> x" gives "A1 -
				// Metatable.txt", while "<A> x <B>" on one line gives "A> x <B - Metatable.txt".
				// Text without brackets gives "_Metatable.txt".
				Pattern pattern = Pattern.compile("<(.*)>");
				Matcher match = pattern.matcher(table_to_save);
				if (match.find()) {
					initialFileName = match.group(1) + " - Metatable.txt";
				} else {
					initialFileName = "_Metatable.txt";
				}

				String savePath = STORE.getString("LAST_DIR_USED_KEY");
				// Unlike open, saving does not update the stored folder. A null name skips
				// writing; otherwise FileWriter replaces any existing file using the default
				// charset.
				String fileName = FileUtilities.saveWithDialog(display, RBRFileTypeID.RTEXT_EU, initialFileName, savePath);
				if (fileName != null) {
					try {
						FileWriter fstream = new FileWriter(fileName);
						BufferedWriter out = new BufferedWriter(fstream);
						try {
							out.write(metaTableEditor.getText());
						} finally {
							out.close();
						}
					} catch (IOException e1) {
						debugLogger.error(e1.getMessage());
					}
				}
			}
		});
		saveTableToFile.setEnabled(false);

		clearReadOut = new Button(table, SWT.PUSH);
		clearReadOut.setText(CLEAR_EDITOR_BUTTON);
		GridData clearEditorLayoutData = new GridData(SWT.RIGHT, SWT.FILL,
				true, false);
		clearReadOut.setLayoutData(clearEditorLayoutData);
		// Clearing fires the modify listener, which turns send and save off.
		clearReadOut.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				metaTableEditor.setText("");
			}
		});

		Composite statusDisplay = new Composite(table, SWT.NONE);
		statusDisplay
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4,
						10));
		GridLayout statusDisplayLayout = new GridLayout();
		statusDisplayLayout.numColumns = 1;
		statusDisplayLayout.makeColumnsEqualWidth = false;
		statusDisplay.setLayout(statusDisplayLayout);
		statusDisplay.setBackground(WHITE);

		// Read-only. Workers replace its text with each progress status, while samples are
		// appended to it.
		statusReadOut = new Text(statusDisplay, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		GridData statusTableLayoutData = new GridData(SWT.FILL, SWT.FILL, true,
				false);
		statusTableLayoutData.heightHint = 50;
		statusReadOut.setLayoutData(statusTableLayoutData);
		statusReadOut.setEditable(false);

		// create the generic test window
		Group genericTestGroup = new Group(parent, SWT.NONE);
		genericTestGroup.setText(TEST_GROUP_LABEL);
		genericTestGroup.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
				true));
		GridLayout testGroupLayout = new GridLayout();
		testGroupLayout.numColumns = 2;
		testGroupLayout.makeColumnsEqualWidth = false;
		genericTestGroup.setLayout(testGroupLayout);
		genericTestGroup.setBackground(WHITE);

		sampleData = new Button(genericTestGroup, SWT.PUSH);
		sampleData.setText(SAMPLE_LOGGER_LABEL);
		// Unlike the table buttons, it is never disabled for lack of a generic card and passes no
		// channel. SampleThread reads all channels at once.
		sampleData.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getMetaTable.setEnabled(false);
				configureSensor.setEnabled(false);
				sendTable.setEnabled(false);
				openTableFile.setEnabled(false);
				saveTableToFile.setEnabled(false);
				sampleData.setEnabled(false);
				metaTableEditor.setEditable(false);

				sampleThread = new SampleThread();
				sampleThread.start();
			}
		});

		// Get the instrument state so that if the instrument
		// is currently logging this is disabled
		try {
			// Uses the same set of busy states as update(). Recording prevState lets the first
			// non-busy poll in update() unlock everything again, including the combo and editor,
			// which only that branch re-enables.
			RBRInstrumentState deviceState = instrument.getInstrumentState();
			if ((deviceState == RBRInstrumentState.STATE_LOGGING)
					|| (deviceState == RBRInstrumentState.STATE_NOT_YET_LOGGING)
					|| (deviceState == RBRInstrumentState.STATE_ERASING_MEMORY)
					|| (deviceState == RBRInstrumentState.STATE_LOGGING_PROFILE)) {
				// Disable ALL the buttons
				prevState = deviceState;
				getMetaTable.setEnabled(false);
				openTableFile.setEnabled(false);
				sendTable.setEnabled(false);
				configureSensor.setEnabled(false);
				saveTableToFile.setEnabled(false);
				sampleData.setEnabled(false);
				genericChannelNumbers.setEnabled(false);
				metaTableEditor.setEnabled(false);

			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Runs sensor configuration for one channel off the UI thread.
	 */
	class ConfigureTableThread extends Thread {
		Integer channel;
		/**
		 * Set on the worker thread and read by the posted Runnables when they run, so each
		 * Runnable shows whatever status is current at that moment.
		 */
		String status;

		public ConfigureTableThread(Integer channel) {
			this.channel = channel;
		}

		@Override
		public void run() {

			checkState = false;
			try {
				instrument.startMetaTableSensorConfiguration(channel);
				// Polls about once a second. An interrupted sleep is only logged, and the loop
				// keeps waiting for completion.
				while (!instrument.hasMetaTableActionCompleted()) {
					status = instrument.getMetaTableStatus();
					display.asyncExec(new Runnable() {
						public void run() {
							statusReadOut.setText(status);
							statusReadOut.setSelection(status.length());
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						debugLogger.error(e.getMessage());
					}
				}

				status = instrument.getMetaTableStatus();

				if (status != null) {
					showStatus(status);
				}
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
				// Any instrument error ends the run with the failure message and unlocks the
				// controls.
				showStatus(CONFIGURE_SENSOR_FAILED);

			}

			// Polling resumes on both the success and failure paths, because the instrument
			// exception is caught above.
			checkState = true;
		}
	}

	/**
	 * Retrieves a channel's metatable. The table field holds the progress status while the action
	 * runs, then the table itself.
	 */
	class RetrieveTableThread extends Thread {
		Integer channel;
		String table;

		public RetrieveTableThread(Integer channel) {
			this.channel = channel;
		}

		@Override
		public void run() {

			checkState = false; // pause the instrument state polling
			try {
				debugLogger
						.error("_____________ Starting retrieve thread (Should be new thread)");
				instrument.startMetaTableRetrieval(channel);
				// Same once-a-second polling loop as configuration. The Runnables read the shared
				// table field when they run.
				while (!instrument.hasMetaTableActionCompleted()) {
					table = instrument.getMetaTableStatus();
					display.asyncExec(new Runnable() {
						public void run() {
							statusReadOut.setText(table);
							statusReadOut.setSelection(table.length());
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						debugLogger.error(e.getMessage());
					}
				}
				// Kept in a final local so the posted Runnable shows exactly this value, which
				// later reuse of the table field cannot change.
				final String finalStatus = instrument.getMetaTableStatus();
				display.asyncExec(new Runnable() {
					public void run() {
						statusReadOut.setText(finalStatus);
						statusReadOut.setSelection(finalStatus.length());
					}
				});

				// get the table after the operation is complete
				table = instrument.getMetaTable();
				if (table != null) {
					display.asyncExec(new Runnable() {
						public void run() {
							metaTableEditor.setText(table);
							statusReadOut.setSelection(table.length());

							metaTableEditor.setEditable(true);

							getMetaTable.setEnabled(true);
							sendTable.setEnabled(true);
							configureSensor.setEnabled(true);
							openTableFile.setEnabled(true);
							saveTableToFile.setEnabled(true);
							sampleData.setEnabled(true);
						}
					});
					debugLogger.error("\n" + table);
				} else {
					// A null table counts as a failed retrieval.
					showStatus(GET_TABLE_FAILED);
				}
			} catch (NumberFormatException e) {
				debugLogger.error(e.getMessage());
				showStatus(GET_TABLE_FAILED);

			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
				showStatus(GET_TABLE_FAILED);
			}

			checkState = true;
		}
	}

	/**
	 * Stores the editor text as a channel's metatable.
	 */
	class SendTableThread extends Thread {
		Integer channel;
		String table;
		String results;

		public SendTableThread(String buffer, Integer channel) {
			this.channel = channel;
			this.table = buffer;
		}

		@Override
		public void run() {

			checkState = false;
			try {
				// Guarantees a trailing newline: "a=1" is sent as "a=1\n", while "a=1\n" is sent
				// unchanged.
				if (table.charAt(table.length() - 1) != '\n') {
					table += "\n";
				}
				instrument.startMetaTableStore(table, channel);
				while (!instrument.hasMetaTableActionCompleted()) {
					// Once the store has started, the table text is no longer needed, so the field
					// is reused for the progress status.
					table = instrument.getMetaTableStatus();
					display.asyncExec(new Runnable() {
						public void run() {

							statusReadOut.setText(table);
							statusReadOut.setSelection(table.length());

						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						debugLogger.error(e.getMessage());
					}

				}
				// read the final status once the action has completed
				table = instrument.getMetaTableStatus();
				// Through showStatus, send and save stay off after a store until the editor text
				// changes again.
				showStatus(table);

			} catch (NumberFormatException e) {
				debugLogger.error(e.getMessage());
				showStatus(SEND_TABLE_FAILED);

			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
				showStatus(SEND_TABLE_FAILED);
			}

			checkState = true;

		}
	}

	/**
	 * Takes one sample of all channels and appends it to the status readout as a line.
	 */
	class SampleThread extends Thread {
		Object[] result;
		String sample;
		Integer channel;

		public SampleThread() {

		}

		@Override
		public void run() {

			checkState = false;
			try {
				result = instrument.getSampleAllChannels();

				// Element 0 must be a String of epoch milliseconds. The rest are channel values.
				// For example, {"0", 12.5, 3} becomes Date(0).toString() + ":      12.5  3  ",
				// with the date shown in the local time zone.
				Date logTime = new Date(Long.parseLong((String) result[0]));

				sample = logTime.toString() + ":      ";
				for (int ii = 1; ii < result.length; ii++) {
					sample = sample + result[ii] + "  ";
				}
				// Appending with CRLF lets successive samples pile up as lines in the readout. A
				// failure message replaces the readout instead.
				showSampleResult(sample + "\r\n", true);

			} catch (NumberFormatException e) {
				debugLogger.error(e.getMessage());
				showSampleResult(SAMPLE_LOGGER_FAILED, false);

			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
				showSampleResult(SAMPLE_LOGGER_FAILED, false);
			}

			checkState = true; // resume the instrument state polling
		}

		/** Shows the sample, appended to the readout, or the failure, and gives the controls back. */
		private void showSampleResult(final String text, final boolean append) {
			display.asyncExec(new Runnable() {
				public void run() {
					statusReadOut.setText(append ? statusReadOut.getText() + text : text);
					statusReadOut.setSelection(statusReadOut.getText()
							.length());

					metaTableEditor.setEditable(true);

					// Get, configure and open are gated on a generic card, because after a sample
					// on an instrument without one they would parse the NO_GENERIC_CARD text.
					getMetaTable.setEnabled(hasGenericCard());
					sendTable.setEnabled(false);
					configureSensor.setEnabled(hasGenericCard());
					openTableFile.setEnabled(hasGenericCard());
					saveTableToFile.setEnabled(false);
					sampleData.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Shows the table operation's final status or failure and gives the controls back. Send and save stay off until
	 * the user edits the editor again.
	 */
	private void showStatus(final String message) {
		display.asyncExec(new Runnable() {
			public void run() {
				statusReadOut.setText(message);
				statusReadOut.setSelection(statusReadOut.getText()
						.length());

				metaTableEditor.setEditable(true);

				// Get, configure and open are enabled without checking for a generic card. Only
				// the table workers call this, and they can only be started while a channel number
				// is selected.
				getMetaTable.setEnabled(true);
				sendTable.setEnabled(false);
				configureSensor.setEnabled(true);
				openTableFile.setEnabled(true);
				saveTableToFile.setEnabled(false);
				sampleData.setEnabled(true);
			}
		});
	}

	/**
	 * True when the combo shows a channel number rather than the NO_GENERIC_CARD marker.
	 */
	private boolean hasGenericCard() {
		return !genericChannelNumbers.getText().equals(NO_GENERIC_CARD);
	}

	@Override
	protected void populate() {

	}

	/**
	 * Queries the instrument state on the calling thread and posts any resulting control changes
	 * to the UI thread. It does nothing while the page is inactive or while a worker has cleared
	 * checkState.
	 */
	@Override
	protected void update() {
		final RBRInstrumentState state;

		if (!isActive()) {
			return;
		}

		try {
			if (true == checkState) {
				state = instrument.getInstrumentState();

				display.asyncExec(new Runnable() {
					public void run() {

						// The posted Runnable may run after the page's widgets are disposed, so it
						// bails out.
						if (parent.isDisposed())
							return;

						// Busy: everything is locked and the state is remembered. For example,
						// LOGGING followed by an idle state: the first poll locks and records
						// LOGGING; the second unlocks and records the idle state; a third idle
						// poll changes nothing.
						if ((state == RBRInstrumentState.STATE_LOGGING)
								|| (state == RBRInstrumentState.STATE_NOT_YET_LOGGING)
								|| (state == RBRInstrumentState.STATE_ERASING_MEMORY)
								|| (state == RBRInstrumentState.STATE_LOGGING_PROFILE)) {
							prevState = state;
							getMetaTable.setEnabled(false);
							openTableFile.setEnabled(false);
							sendTable.setEnabled(false);
							configureSensor.setEnabled(false);
							saveTableToFile.setEnabled(false);
							sampleData.setEnabled(false);
							genericChannelNumbers.setEnabled(false);
							metaTableEditor.setEnabled(false);
						} else if ((prevState == RBRInstrumentState.STATE_LOGGING)
								|| (prevState == RBRInstrumentState.STATE_NOT_YET_LOGGING)
								|| (prevState == RBRInstrumentState.STATE_ERASING_MEMORY)
								|| (prevState == RBRInstrumentState.STATE_LOGGING_PROFILE)) {
							prevState = state;
							getMetaTable.setEnabled(hasGenericCard());
							openTableFile.setEnabled(hasGenericCard());
							sendTable.setEnabled(false);
							configureSensor.setEnabled(hasGenericCard());
							saveTableToFile.setEnabled(false);
							sampleData.setEnabled(true);
							genericChannelNumbers.setEnabled(true);
							metaTableEditor.setEnabled(true);
						}
					}
				});
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}

	}

	/**
	 * Property change events are accepted and ignored.
	 */
	public void propertyChange(PropertyChangeEvent event) {

	}
}

package com.jalrivio.ruskin.preferences;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Debug preference page defines options for detailed debugging and diagnostic
 * information in order to assist developers and/or users in solving issues.
 */
public class DebugPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static String CLIENT_DEBUG_LEVEL_HEADING = Messages.DebugPreferencePage_CLIENT_DEBUG_LEVEL_HEADING; 
	private static String DEBUG = Messages.DebugPreferencePage_DEBUG;
	private static String DOWNLOAD_RETRIEVES_8MB = Messages.DebugPreferencePage_DOWNLOAD_RETRIEVES_8MB;
	private static String ERROR = Messages.DebugPreferencePage_ERROR;
	private static String FATAL = Messages.DebugPreferencePage_FATAL;
	private static String INFO = Messages.DebugPreferencePage_INFO;
	private static String SERVER_DEBUG_LEVEL_HEADING = Messages.DebugPreferencePage_SERVER_DEBUG_LEVEL_HEADING;
	private static String TRACE = Messages.DebugPreferencePage_TRACE;
	private static String WARN = Messages.DebugPreferencePage_WARN;
	private static String DebugPreferecePage_Title = Messages.DebugPreferecePage_Title;

	
	private RadioGroupFieldEditor clientDebugLevelEditor;
	private RadioGroupFieldEditor serverDebugLevelEditor;
	private BooleanFieldEditor downloadEntireMemoryEditor;

	private CommandLine commandLine = CommandLine.getSingleton();
	private Logger debugLogger = Log4JLogger.getClientLogger();

	// Pairs of localised label and stored level value
	String[][] DEBUG_LEVELS = new String[][] {
		{TRACE, "TRACE"}, //$NON-NLS-1$ //$NON-NLS-2$
		{DEBUG, "DEBUG"}, // $NON-NLS-1$
		{INFO, "INFO"}, //$NON-NLS-1$
		{WARN, "WARN"}, //$NON-NLS-1$
		{ERROR, "ERROR"}, //$NON-NLS-1$
		{FATAL, "FATAL"} //$NON-NLS-1$
	};

	
	/**
	 * Constructor
	 */
	public DebugPreferencePage() {
		// GRID lays the field editors out in a grid, one editor per row.
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(DebugPreferecePage_Title);
	}
	
	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected void createFieldEditors() {

		// The second entry of each DEBUG_LEVELS pair is the value that gets stored and must match
		// the strings setDebugLevel tests; only the first entry is localised.
		clientDebugLevelEditor = new RadioGroupFieldEditor(
				"CLIENT_DEBUG_LEVEL_KEY",
				CLIENT_DEBUG_LEVEL_HEADING, 1,
				DEBUG_LEVELS, getFieldEditorParent(), true);
		addField(clientDebugLevelEditor);

		serverDebugLevelEditor = new RadioGroupFieldEditor(
				"SERVER_DEBUG_LEVEL_KEY",
				SERVER_DEBUG_LEVEL_HEADING, 1,
				DEBUG_LEVELS, getFieldEditorParent(), true);
		addField(serverDebugLevelEditor);

		// Only show this item if we're running as a developer
		if (commandLine.isSet(CommandLine.DEVELOPER)) {
			// Created only with the developer flag; otherwise this field stays null, which is why
			// performOk checks the same flag before storing it.
			downloadEntireMemoryEditor = new BooleanFieldEditor(
					"ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY",
					DOWNLOAD_RETRIEVES_8MB, BooleanFieldEditor.DEFAULT, getFieldEditorParent());
			addField(downloadEntireMemoryEditor);
		}
	}

	@Override
	protected void checkState() {
		super.checkState();
		// Adds no checks beyond those of the field editors.
		if (!isValid())
			return;
	}

	// The page is the only listener of its field editors (initialize sets it on each). The new
	// value is the stored string of the chosen pair. This only logs; levels take effect in performOk.
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if (FieldEditor.VALUE.equals(event.getProperty())) {
			if (event.getSource() == clientDebugLevelEditor) {
				debugLogger.info("new client level = " + event.getNewValue()); //$NON-NLS-1$
			} else if (event.getSource() == serverDebugLevelEditor) {
				debugLogger.info("new server level = " + event.getNewValue()); //$NON-NLS-1$
			}
		}
	}
	
	@Override
	public boolean performOk() {
		IPreferenceStore prefs = getPreferenceStore();
		// Every editor must store before setDebugLevel, which reads the levels back from the
		// store. Returning true lets the page close.
		clientDebugLevelEditor.store();
		serverDebugLevelEditor.store();
		if (commandLine.isSet(CommandLine.DEVELOPER)) {
			downloadEntireMemoryEditor.store();
		}
		// Set the debug level based on whatever is in the prefs.
		DebugPreferencePage.setDebugLevel(prefs);
		return true;
	}
	
	/**
	 * Sets the debug level for both server and client based on whatever level has been selected.
	 * @param prefs the preference store.
	 */
	public static void setDebugLevel(IPreferenceStore prefs) {
		// Set the debug level to what's been stored on the prefs.
		String level = prefs.getString("CLIENT_DEBUG_LEVEL_KEY");
		// Static, so it needs only a preference store. The client level drives both the client
		// logger and the debug logger.
		Logger logger = Log4JLogger.getClientLogger();
		logger.info("client debug level = " + level); //$NON-NLS-1$
		if (level.equals("TRACE")) {
			logger.setLevel(Level.TRACE);
			Log4JLogger.getDebugLogger().setLevel(Level.TRACE);
		} else if (level.equals("DEBUG")) {
			logger.setLevel(Level.DEBUG);
			Log4JLogger.getDebugLogger().setLevel(Level.DEBUG);
		} else if (level.equals("INFO")) {
			logger.setLevel(Level.INFO);
			Log4JLogger.getDebugLogger().setLevel(Level.INFO);
		} else if (level.equals("WARN")) {
			logger.setLevel(Level.WARN);
			Log4JLogger.getDebugLogger().setLevel(Level.WARN);
		} else if (level.equals("ERROR")) {
			logger.setLevel(Level.ERROR);
			Log4JLogger.getDebugLogger().setLevel(Level.ERROR);
		} else if (level.equals("FATAL")) {
			logger.setLevel(Level.FATAL);
			Log4JLogger.getDebugLogger().setLevel(Level.FATAL);
		} else {
			// Any stored value other than the six names leaves both loggers at their current level
			// and logs an error.
			logger.error("client debug level " + level + " not recognised !"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		
		// Set the debug level to what's been stored on the prefs.
		String level2 = prefs.getString("SERVER_DEBUG_LEVEL_KEY");
		// The server level applies to the server logger only; the same six names are recognised.
		Log4JLogger.getServerLogger().info("server debug level = " + level2); //$NON-NLS-1$
		if (level2.equals("TRACE")) {
			Log4JLogger.getServerLogger().setLevel(Level.TRACE);
		} else if (level2.equals("DEBUG")) {
			Log4JLogger.getServerLogger().setLevel(Level.DEBUG);
		} else if (level2.equals("INFO")) {
			Log4JLogger.getServerLogger().setLevel(Level.INFO);
		} else if (level2.equals("WARN")) {
			Log4JLogger.getServerLogger().setLevel(Level.WARN);
		} else if (level2.equals("ERROR")) {
			Log4JLogger.getServerLogger().setLevel(Level.ERROR);
		} else if (level2.equals("FATAL")) {
			Log4JLogger.getServerLogger().setLevel(Level.FATAL);
		} else {
			// Unrecognised value: the server logger keeps its current level.
			Log4JLogger.getServerLogger().error("server debug level " + level2 + " not recognised !"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

}

/*
 * Builds the general settings page from a log-directory field editor and plain SWT widgets for the
 * interface language, the download-schedule switch and the full-configuration switch. The
 * directory and both switches live in the plug-in preference store. The language lives outside the
 * store, as the osgi.nl property in configuration/config.ini under the install location.
 * createFieldEditors fills the widgets from current values, using getDefaultLanguage for the
 * language choice. performOk stores the directory editor, writes both checkbox states to the store
 * and calls writeLanguageConfig to rewrite config.ini, which takes effect only after a restart.
 */
package com.jalrivio.ruskin.preferences;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>,
 * we can use the field support built into JFace that allows us to create a
 * page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */

public class GeneralPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	/**
	 * This logger receives the values being saved and any failure to read or write config.ini.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	private static String LOG_FILE_DIRECTORY = Messages.GeneralPreferencePage_LOG_FILE_DIRECTORY;
	private static String GROUP_File_Location = Messages.GeneralPreferencePage_GROUP_File_Location;
	private static String GROUP_Instrument = Messages.GeneralPreferencePage_GROUP_Instrument;
	private static String GROUP_LANGUAGE = Messages.GeneralPreferencePage_GROUP_LANGUAGE;
	private static String RESTART_REQUIRED  = Messages.GeneralPreferencePage_RESTART_REQUIRED;
	private static String GROUP_DOWNLOAD = Messages.GeneralPreferencePage_GROUP_DOWNLOAD;
	private static String ENABLE_DOWNLOAD_SCHEDULE_UI = Messages.GeneralPreferencePage_ENABLE_DOWNLOAD_SCHEDULE;
	private static String GROUP_CONFIGURATION_UI = Messages.GeneralPreferencePage_GROUP_CONFIGURATION_UI;
	private static String ENABLE_FULL_CONFIGURATION_UI  = Messages.GeneralPreferencePage_ENABLE_FULL_CONFIGURATION_UI;
	
	private static String KEEP_INSTRUMENT_AWAKE = Messages.InstrumentPreferencePane_KEEP_INSTRUMENT_AWAKE;
	private static String TIMEOUT_LABEL = Messages.InstrumentPreferencePane_TIMEOUT_LABEL;

	private DirectoryFieldEditor logDirectoryEditor;
    private Button english;
    private Button french;
    private Button spanish;
    private Label languageNotice;
    private Button chinese;
    private Button enableDownloadScheduleUI;
    private Button enableFullConfigurationUI;

    
    /**
     * The store is set in createFieldEditors and used again in performOk, so performOk relies on
     * the controls having been created first.
     */
    IPreferenceStore store;

	public GeneralPreferencePage() {
		// GRID lays out each field editor's label and control in a grid on the field editor
		// parent.
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("");
	}

	public void init(IWorkbench workbench) {
	}
	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	@Override
	protected void createFieldEditors() {
		store = getPreferenceStore();
		
		
		Composite composite = new Composite(getFieldEditorParent(), SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The outer composite and every group share this one layout: a single column, 20-pixel
		// side margins and 10 pixels between rows.
		GridLayout GL = new GridLayout(); 
		GL.numColumns = 1;
		GL.marginWidth = 20;
		GL.verticalSpacing=10;
		composite.setLayout(GL);

		Group groupFile = new Group(composite, SWT.NONE);
		groupFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		groupFile.setLayout(GL);
		groupFile.setText(GROUP_File_Location);
		groupFile.setEnabled(true);

		// This editor is bound to LOGFILE_DIRECTORY. addField lets the page load its current
		// value, which defaults to the user's home folder, and validate it.
		logDirectoryEditor = new DirectoryFieldEditor(
				PreferenceConstants.LOGFILE_DIRECTORY, 
				LOG_FILE_DIRECTORY,
				groupFile);
		addField(logDirectoryEditor);
		
        Group languageGroup = new Group(composite, SWT.NONE);
        languageGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        languageGroup.setLayout(GL);
        languageGroup.setText(GROUP_LANGUAGE);
        languageGroup.setEnabled(true);

        // The language comes from config.ini when that file names one, otherwise from the JVM
        // locale.
        String ln = getDefaultLanguage();
        // This keeps only the language code, so "fr_CA" or "zh-CN" becomes "fr" or "zh". An empty
        // string stays empty and leads to English being selected.
        ln = ln.split("[_-]")[0];

        // English radio button
        english = new Button(languageGroup, SWT.RADIO);
        english.setText("English");

        // French radio button
        french = new Button(languageGroup, SWT.RADIO);
        french.setText("Francais");

        // Spanish radio button
        spanish = new Button(languageGroup, SWT.RADIO);
        spanish.setText("Espanol");
        
        // Chinese radio button
        chinese = new Button(languageGroup, SWT.RADIO);
        // The radio buttons in this group are mutually exclusive. Exactly one is selected, with
        // English for any code other than es, fr or zh.
        chinese.setText("Chinese");

        // Select the current language
        if (ln.equalsIgnoreCase("es"))
            spanish.setSelection(true);
        else if (ln.equalsIgnoreCase("fr"))
        	french.setSelection(true);
        else if (ln.equalsIgnoreCase("zh"))
        	chinese.setSelection(true);
        else
        	english.setSelection(true);

        languageNotice = new Label(languageGroup, SWT.NONE);
        languageNotice.setText(RESTART_REQUIRED);
        
		Group groupDownload = new Group(composite, SWT.NONE);
		groupDownload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		groupDownload.setLayout(GL);
		groupDownload.setText(GROUP_DOWNLOAD);
		groupDownload.setEnabled(true);
	        
        enableDownloadScheduleUI = new Button(groupDownload, SWT.CHECK);
        enableDownloadScheduleUI.setText(ENABLE_DOWNLOAD_SCHEDULE_UI);
        // These checkboxes are plain buttons rather than field editors, so their state is read
        // from the store here and written back by hand in performOk. No default is registered for
        // either key, so an unset key reads as false.
        enableDownloadScheduleUI.setSelection(store.getBoolean(PreferenceConstants.DOWNLOAD_SCHEDULE_ENABLED));

        // Set up configuration section
		Group groupConfiguration = new Group(composite, SWT.NONE);
		groupConfiguration.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		groupConfiguration.setLayout(GL);
		groupConfiguration.setText(GROUP_CONFIGURATION_UI);
		groupConfiguration.setEnabled(true);
		
        enableFullConfigurationUI = new Button(groupConfiguration, SWT.CHECK);
        enableFullConfigurationUI.setText(ENABLE_FULL_CONFIGURATION_UI);
        enableFullConfigurationUI.setSelection(store.getBoolean(PreferenceConstants.ADVANCED_SAMPLING_CONTROLS_ENABLED));

	}
	@Override
	protected void checkState() {
		// Only the base field-editor validation applies, and nothing is checked after it.
		super.checkState();
		if (!isValid())
			return;
	}

	@Override
	public boolean performOk() {
		// The language name is used only in the log lines. The code written to config.ini is
		// chosen separately in writeLanguageConfig.
		String lan ="";
        if (english.getSelection())
        	lan = "English";
        else if (french.getSelection())
        	lan = "French";
        else if (spanish.getSelection())
        	lan = "Spanish";
        else if (chinese.getSelection())
        	lan = "Chinese";
        
        debugLogger.info("Writing general preferences: ");
        debugLogger.info("\tLog: " + logDirectoryEditor.getStringValue());
        debugLogger.info("\tLanguage: " + lan);
		// Store the value in the permanent preference store.
		logDirectoryEditor.store();
		
		// The base performOk is not called, so the directory editor is stored explicitly above.
		// These two checkboxes, which no editor owns, are written directly.
		store.setValue(PreferenceConstants.DOWNLOAD_SCHEDULE_ENABLED, enableDownloadScheduleUI.getSelection());
		store.setValue(PreferenceConstants.ADVANCED_SAMPLING_CONTROLS_ENABLED, enableFullConfigurationUI.getSelection());

        // set the language
        writeLanguageConfig();

		// This returns true even when config.ini could not be written, because that failure is
		// only logged, so the dialog still closes.
		return true;
	}
	/**
	 * This method returns a default language to the Preferences Pane.
	 * 
	 * @return language code from config.ini, or the default locale's language
	 */
    private String getDefaultLanguage() {
        // The path is the platform install location's URL path plus a fixed relative name.
        // writeLanguageConfig rebuilds the same path.
        String configURL = Platform.getInstallLocation().getURL().getPath() + "configuration/config.ini";
        Properties p = new Properties();
        Locale local = Locale.getDefault();
        try {
            // A missing file, a file without osgi.nl, or any read error caught below all fall
            // through to the JVM default locale.
            if (new File(configURL).exists()) {
                try (FileInputStream in = new FileInputStream(configURL)) {
                    p.load(in);
                }
                if (p.containsKey("osgi.nl"))
                    return p.getProperty("osgi.nl");
            }
            debugLogger.info("Default language is: " + local.getLanguage());
        } catch (Exception e) {
            debugLogger.info("Problem reading the config file");
        }
        return local.getLanguage();
    }
	/**
	 * 
	 * Write the config.ini file to change language
	 */
    private void writeLanguageConfig() {
        try {
            // The existing file is loaded first so its other properties are written back.
            // Properties.store rewrites the whole file, losing its old comments and key order.
            String configURL = Platform.getInstallLocation().getURL().getPath() + "configuration/config.ini";

            Properties p = new Properties();
            // If config.ini does not exist this line throws, the catch below logs it, and nothing
            // is written.
            try (FileInputStream in = new FileInputStream(configURL)) {
                p.load(in);
            }

            if (english.getSelection()) {
                // Only the bare code is stored, so an earlier value such as fr_CA becomes fr when
                // French is saved. If no button is selected, the file is left unchanged.
                p.setProperty("osgi.nl", "en");
                try (FileOutputStream out = new FileOutputStream(configURL)) { p.store(out, "osgi.nl=en"); }
            } else if (french.getSelection()) {
                p.setProperty("osgi.nl", "fr");
                try (FileOutputStream out = new FileOutputStream(configURL)) { p.store(out, "osgi.nl=fr"); }
            } else if (spanish.getSelection()) {
                p.setProperty("osgi.nl", "es");
                try (FileOutputStream out = new FileOutputStream(configURL)) { p.store(out, "osgi.nl=es"); }
            } else if (chinese.getSelection()) {
                p.setProperty("osgi.nl", "zh");
                try (FileOutputStream out = new FileOutputStream(configURL)) { p.store(out, "osgi.nl=zh"); }
            }
        } catch (Exception e) {
            // Failures are only logged, and by this point performOk has already set the store
            // values.
            debugLogger.info("Problem reading or writing the config file");
        }
    }

}

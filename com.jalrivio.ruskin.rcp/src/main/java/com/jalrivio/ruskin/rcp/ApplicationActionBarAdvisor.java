/*
 * Builds the menu bar of a workbench window. makeActions creates the actions once per window and
 * stores them in fields, and fillMenuBar, which relies on those fields already being set, places
 * them into File, Instruments, View, Help and, under the DEVELOPER command-line flag, a Developer
 * menu. Flags from the CommandLine singleton decide which developer export actions exist and
 * whether the Developer menu is attached, and the OS name decides whether exit and firmware items
 * appear. Developer check boxes write booleans into the data plugin's preference store. The inner
 * MRUItem rebuilds the recent-file entries from java.util.prefs on each fill and opens a chosen
 * file through LoadFileAction.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.actions.ConfigureSimulatedInstrumentAction;
import com.jalrivio.ruskin.actions.DisplayDuoManualAction;
import com.jalrivio.ruskin.actions.DisplayPDFAction;
import com.jalrivio.ruskin.actions.EditFirmwareReleaseNotesAction;
import com.jalrivio.ruskin.actions.InstallL2DriverAction;
import com.jalrivio.ruskin.actions.MS310PDFAction;
import com.jalrivio.ruskin.actions.OpenViewAction;
import com.jalrivio.ruskin.actions.ShowReleaseNotesAction;
import com.jalrivio.ruskin.actions.StartPhysicalLoggerSimulator;
import com.jalrivio.ruskin.actions.UpdateFirmwareAction;
import com.jalrivio.ruskin.actions.UserFeedbackAction;
import com.jalrivio.ruskin.actions.logger.ConnectTCPIPInstrumentAction;
import com.jalrivio.ruskin.charting.actions.ExportPlotAsPDFAction;
import com.jalrivio.ruskin.charting.actions.ExportPlotAsPNGAction;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.actions.DeveloperSelectedDatasetSaveAsFileAction;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.actions.SelectedDatasetSaveAsFileAction;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.navigator.view.actions.RemoveSimulatedInstrumentAction;
import com.jalrivio.ruskin.perspectives.ShowProgressViewAction;
import com.jalrivio.ruskin.rcp.actions.AboutAction;
import com.jalrivio.ruskin.rcp.actions.UpdateRuskinAction;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
    public Logger debugLogger = Log4JLogger.getClientLogger();
    // Actions - important to allocate these only in makeActions, and then use
    // them in the fill methods. This ensures that the actions aren't recreated
    // when fillActionBars is called with FILL_PROXY.

    private static String       DEVELOPER_MENU    = Messages.ApplicationActionBarAdvisor_DEVELOPER_MENU;
    /**
     * Menu labels and error texts come from the Messages bundle and are read once, when the class
     * is loaded.
     */
    private static String       ERROR_WHILE_OPENING = Messages.ApplicationActionBarAdvisor_ERROR_WHILE_OPENING;
    private static String       EXIT_SEPERATOR      = Messages.ApplicationActionBarAdvisor_EXIT_SEPERATOR;
    private static String       FILE                = Messages.ApplicationActionBarAdvisor_FILE;
    private static String       FILE_CANNOT_BE_READ = Messages.ApplicationActionBarAdvisor_FILE_CANNOT_BE_READ;
    private static String       FILE_MENU           = Messages.ApplicationActionBarAdvisor_FILE_MENU;
    private static String       HELP_MENU           = Messages.ApplicationActionBarAdvisor_HELP_MENU;
    private static String       IMPORT_SEPERATOR    = Messages.ApplicationActionBarAdvisor_IMPORT_SEPERATOR;
    private static String       INSTRUMENTS_MENU    = Messages.ApplicationActionBarAdvisor_INSTRUMENTS_MENU;
    private static String       RECENT_SEPERATOR    = Messages.ApplicationActionBarAdvisor_RECENT_SEPERATOR;
    private static String       VIEW_MENU           = Messages.ApplicationActionBarAdvisor_VIEW_MENU;
    private static String       DEBUG_CONSOLE       = Messages.ApplicationActionBarAdvisor_DEBUG_CONSOLE;
    private static String       EXPORT_PLOT         = Messages.ApplicationActionBarAdvisor_EXPORT_PLOT;
    private static String       EXPORT_DATASET      = Messages.ApplicationActionBarAdvisor_EXPORT_DATASET;
    private static String       EXPORT_RTEXT        = Messages.ApplicationActionBarAdvisor_EXPORT_RTEXT;
    private static String       PREFERENCES         = Messages.ApplicationActionBarAdvisor_PREFERENCES;
    private static String       ABOUT_RUSKIN        = Messages.ApplicationActionBarAdvisor_ABOUT_RUSKIN;
    private static String       EXIT                = Messages.ApplicationActionBarAdvisor_EXIT;

    /**
     * Action fields are set only in makeActions and read in fillMenuBar, so a null field here
     * means makeActions has not run or skipped it.
     */
    private IWorkbenchAction    openPreferencesAction;
    private IWorkbenchAction    exitAction;
    private IWorkbenchAction    aboutActionDeveloper;
    private Action              aboutActionUser;
    private Action              restartApplication;
    private IAction             connectInstrumentAction;
    private IAction             openDebugConsole;
    private IAction             showProgressAction;
    private IAction             updateRuskinAction;
    private IWorkbenchWindow    window;

    /**
     * Each dataset export action is bound to one RBRFileTypeID at construction and writes the
     * selected dataset in that format.
     */
    private SelectedDatasetSaveAsFileAction           saveasExcelFileAction;
    private SelectedDatasetSaveAsFileAction           saveasMatlabFileAction;
    private SelectedDatasetSaveAsFileAction           saveasRTextRawFileAction;
    private SelectedDatasetSaveAsFileAction           saveasRTextEUFileAction;
    private SelectedDatasetSaveAsFileAction           saveasRTextPressBurstFileAction;
    private SelectedDatasetSaveAsFileAction           saveasWaveFileAction;
    private SelectedDatasetSaveAsFileAction           saveasTideFileAction;
    private SelectedDatasetSaveAsFileAction           saveasODVFileAction;
    /**
     * These two stay null unless the DEVELOPER flag was set when makeActions ran.
     */
    private DeveloperSelectedDatasetSaveAsFileAction  saveAsBinaryAction;
    private DeveloperSelectedDatasetSaveAsFileAction  saveAsRSKAction;
    
    private ExportPlotAsPNGAction       exportPNGAction;
    private ExportPlotAsPDFAction       exportPDFAction;
    private UserFeedbackAction          userFeedbackAction;
    private ShowReleaseNotesAction showReleaseNotesAction;
    private IAction                     configureSimulatedInstrumentAction;
    private IAction                     openPhysicalSimulatorAction;
    private IAction                     displayPDFAction;
    private IAction                     displayRBRDuoAction;
    private IAction                     ms310PDFAction;
    private IAction updateFirmwareAction;
    private IAction installL2DriverAction;
    private IAction editFirmwareReleaseNotesAction;
    private RemoveSimulatedInstrumentAction removeSimulatedInstrumentAction;

    CommandLine  commandLine = CommandLine.getSingleton();
    /**
     * Boxed flag, set in the constructor and unboxed in fillMenuBar to decide whether the
     * Developer menu is attached.
     */
    Boolean developerBuild;
    Boolean tCal;

    /**
     * Reads the command-line flags and the window before the workbench asks for actions or menus,
     * so fillMenuBar can rely on developerBuild being non-null.
     */
    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
        developerBuild = commandLine.isSet(CommandLine.DEVELOPER); 
        tCal           = commandLine.isSet(CommandLine.TCAL);
        // Kept in a field because makeActions' parameter shadows it and MRUItem's click listener
        // needs a window for LoadFileAction.init and for its error dialog.
        window = configurer.getWindowConfigurer().getWindow();
    }

    /**
     * register hands an action to the workbench, which then handles its key binding and disposal.
     * Several actions built here, such as the restart, plot export, manual and instrument actions,
     * are only placed in menus and are not registered.
     */
    protected void makeActions(final IWorkbenchWindow window) {
        exitAction = ActionFactory.QUIT.create(window);
        exitAction.setText(EXIT);
        register(exitAction);
        // The factory About action is kept for the Developer menu, while the user-facing About
        // action is built from its id and only the latter is registered.
        aboutActionDeveloper = ActionFactory.ABOUT.create(window);
        aboutActionDeveloper.setText(ABOUT_RUSKIN);
        aboutActionUser = new AboutAction(aboutActionDeveloper.getId());
        aboutActionUser.setText(ABOUT_RUSKIN);
        register(aboutActionUser);

        // A plain push action whose run asks the workbench to restart the whole application.
        restartApplication = new Action(Messages.ApplicationActionBarAdvisor_REBOOT_RUSKIN, IAction.AS_PUSH_BUTTON) {
            public void run() {
                PlatformUI.getWorkbench().restart();
            }

        };

        // Opens the view with the given id, the Eclipse console view, under the debug-console
        // label.
        openDebugConsole =
                new OpenViewAction(window, DEBUG_CONSOLE,
                        "org.eclipse.ui.console.ConsoleView"); //$NON-NLS-1$
        register(openDebugConsole);

        openPreferencesAction = ActionFactory.PREFERENCES.create(window);
        openPreferencesAction.setText(PREFERENCES);
        register(openPreferencesAction);

        saveasExcelFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.XLS);
        register(saveasExcelFileAction);
        saveasMatlabFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.MAT);
        register(saveasMatlabFileAction);
        
        saveasRTextRawFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.RTEXT_RAW);
        register(saveasRTextRawFileAction);
        saveasRTextEUFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.RTEXT_EU);
        register(saveasRTextEUFileAction);
        saveasRTextPressBurstFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.RTEXT_PBURST);
        register(saveasRTextPressBurstFileAction);
        
        // These two actions only make sense for developers
        if (CommandLine.getSingleton().isSet(CommandLine.DEVELOPER)) {
            // Built only under the DEVELOPER flag and never registered; fillMenuBar adds them only
            // under the same check, so a null field is never added to a menu.
            saveAsBinaryAction = new DeveloperSelectedDatasetSaveAsFileAction(window, RBRFileTypeID.BINARY);
            saveAsRSKAction = new DeveloperSelectedDatasetSaveAsFileAction(window, RBRFileTypeID.RSK);
        }
        
        saveasWaveFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.WAVE);
        register(saveasWaveFileAction);
        saveasTideFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.TIDE);
        register(saveasTideFileAction);
        saveasODVFileAction = new SelectedDatasetSaveAsFileAction(window, RBRFileTypeID.ODV);
        register(saveasODVFileAction);
        exportPDFAction = new ExportPlotAsPDFAction(window);
        exportPNGAction = new ExportPlotAsPNGAction(window);
        displayPDFAction = new DisplayPDFAction();
        displayRBRDuoAction = new DisplayDuoManualAction();
        ms310PDFAction = new MS310PDFAction();
        connectInstrumentAction =
                new ConnectTCPIPInstrumentAction(window, "Connect to remote MicroSalinometer",
                        "Connect to remote MicroSalinometer");

                
        configureSimulatedInstrumentAction = new ConfigureSimulatedInstrumentAction(window);
        removeSimulatedInstrumentAction = new RemoveSimulatedInstrumentAction();
        openPhysicalSimulatorAction = new StartPhysicalLoggerSimulator();
        // Subscribes the remove action to this window's post-selection events so it is told each
        // time the selection changes.
        window.getSelectionService().addPostSelectionListener(removeSimulatedInstrumentAction);

        userFeedbackAction = new UserFeedbackAction(window);
        showReleaseNotesAction = new ShowReleaseNotesAction(window);
        showProgressAction = new ShowProgressViewAction();
        updateRuskinAction = new UpdateRuskinAction();
        updateFirmwareAction = new UpdateFirmwareAction(window);
        installL2DriverAction = new InstallL2DriverAction(window);
        editFirmwareReleaseNotesAction = new EditFirmwareReleaseNotesAction(window);
    }
    
    /**
     * Menu ids "file", "additions", "help" and "window" match the standard workbench menu ids,
     * which lets contributions that name those paths find these menus.
     */
    protected void fillMenuBar(final IMenuManager menuBar) {

        MenuManager fileMenu = new MenuManager(FILE_MENU, "file");
        
        MenuManager instrumentsMenu = new MenuManager(INSTRUMENTS_MENU, "additions");

        MenuManager helpMenu = new MenuManager(HELP_MENU, "help");

        MenuManager viewMenu = new MenuManager(VIEW_MENU, "window");

        MenuManager developerMenu = new MenuManager(DEVELOPER_MENU, "Developer");
        
        menuBar.add(fileMenu);
        // These are a group marker for the above ids
        menuBar.add(new GroupMarker("additions"));
        // The group marker added just before this menu gives the bar an "additions" slot between
        // File and Instruments; the Instruments menu uses the same id.
        menuBar.add(instrumentsMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);
        // Only attachment depends on this flag: the Developer menu below is still filled and its
        // preference defaults are still set on every build.
        if(developerBuild) {
            menuBar.add(developerMenu);
        }
        // These two aren't group markers, they are just separators
        fileMenu.add(new Separator(IMPORT_SEPERATOR));
        // The "additions" separator marks a slot in the File menu for contributed items, placed
        // after the import group.
        fileMenu.add(new Separator("additions"));
        // Export submenu order is Excel, Matlab, the RText submenu, the developer submenu when
        // present, then ODV.
        MenuManager exportDatasetMenu = new MenuManager(EXPORT_DATASET, "additions");

        exportDatasetMenu.add(saveasExcelFileAction);
        exportDatasetMenu.add(saveasMatlabFileAction);
        // RText submenu takes its icon from the RTEXT_RAW file type and also holds the wave and
        // tide exports.
        MenuManager exportRTextMenu = new MenuManager(EXPORT_RTEXT, FileUtilities.getImageDescription(RBRFileTypeID.RTEXT_RAW), "additions");
        exportRTextMenu.add(saveasRTextRawFileAction);
        exportRTextMenu.add(saveasRTextEUFileAction);
        exportRTextMenu.add(saveasRTextPressBurstFileAction);
        exportRTextMenu.add(saveasWaveFileAction);
        exportRTextMenu.add(saveasTideFileAction);
        exportDatasetMenu.add(exportRTextMenu);
        // Repeats the exact check from makeActions, so the two developer actions are added only
        // when they were created.
        if (CommandLine.getSingleton().isSet(CommandLine.DEVELOPER)) {
            MenuManager developerExportMenu = new MenuManager("Developer", "additions");
            developerExportMenu.add(saveAsBinaryAction);
            developerExportMenu.add(saveAsRSKAction);
            exportDatasetMenu.add(developerExportMenu);
        }
        exportDatasetMenu.add(saveasODVFileAction);
        fileMenu.add(exportDatasetMenu);

        MenuManager exportPlotMenu = new MenuManager(EXPORT_PLOT, "additions");
        exportPlotMenu.add(exportPNGAction);
        exportPlotMenu.add(exportPDFAction);

        fileMenu.add(exportPlotMenu);
        
        fileMenu.add(new Separator(RECENT_SEPERATOR));       
 
        // The MRU item is dynamic, so its entries are rebuilt from preferences each time the File
        // menu is filled rather than fixed here.
        fileMenu.add(new MRUItem());

        // When os.name is "mac os x", both the exit separator and the exit action are left out of
        // the File menu.
        if  (!isMacOs() ) {
            fileMenu.add(new Separator(EXIT_SEPERATOR));
            fileMenu.add(exitAction);
        }
        instrumentsMenu.add(connectInstrumentAction);
        instrumentsMenu.add(configureSimulatedInstrumentAction);
        instrumentsMenu.add(removeSimulatedInstrumentAction);
        // On the same check, the separator and the firmware update and L2 driver install actions
        // are left out of the Instruments menu.
        if  (!isMacOs() ) {
            instrumentsMenu.add(new Separator());
            instrumentsMenu.add(updateFirmwareAction);
            instrumentsMenu.add(installL2DriverAction);
        }
        // Help menu
        helpMenu.add(showReleaseNotesAction);
        helpMenu.add(displayPDFAction);
        helpMenu.add(displayRBRDuoAction);
        helpMenu.add(ms310PDFAction);
        helpMenu.add(new Separator());
        helpMenu.add(userFeedbackAction);
        helpMenu.add(new Separator());
        helpMenu.add(updateRuskinAction);
        helpMenu.add(new Separator());
        helpMenu.add(aboutActionUser);
        
        developerMenu.add(openDebugConsole);
        developerMenu.add(showProgressAction);
        developerMenu.add(aboutActionDeveloper);
        developerMenu.add(restartApplication);
        developerMenu.add(openPhysicalSimulatorAction);
        developerMenu.add(editFirmwareReleaseNotesAction);
        developerMenu.add(new Separator());
        // One preference store from the data plugin, captured as final by the check-box actions
        // below, holds every developer toggle.
        final IPreferenceStore dataStore = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore();
        // Only the default is set here; no menu item toggles this key.
        dataStore.setDefault("NEW_MEMORY_PARSER", true);
        dataStore.setDefault("CALB_COEFF_FORMAT", true);
        // For a check-box action JFace flips the checked state before calling run, so isChecked is
        // the new state and is written straight through. With the default true the box starts
        // checked, and a click writes false.
        Action calibIO = new Action("Calb Coeff Engineering Format", IAction.AS_CHECK_BOX) {
              public void run() {
                  if (this.isChecked()) {
                     dataStore.setValue("CALB_COEFF_FORMAT", true);
                 } else {
                     dataStore.setValue("CALB_COEFF_FORMAT", false);
                 }
              }
        };
        // Initial check state is read from the store, giving the saved value or else the default
        // just set.
        calibIO.setChecked( dataStore.getBoolean("CALB_COEFF_FORMAT") );
        developerMenu.add(calibIO); 
        // Default false, so this box starts unchecked until a user turns it on.
        dataStore.setDefault("LONGER_COND_READ_TIME", false);
        Action condTimeIO = new Action("Longer Conductivity Reading Time", IAction.AS_CHECK_BOX) {
              public void run() {
                  if (this.isChecked()) {
                     dataStore.setValue("LONGER_COND_READ_TIME", true);
                 } else {
                     dataStore.setValue("LONGER_COND_READ_TIME", false);
                 }
              }
        };
        condTimeIO.setChecked( dataStore.getBoolean("LONGER_COND_READ_TIME") );
        developerMenu.add(condTimeIO);   
        // Same pattern as above: default false, and each click stores the new checked state.
        dataStore.setDefault("HALF_TR1060_CURRENT_VALUES", false);
        Action halfCurrentValues = new Action("Use half TR-1060 current values", IAction.AS_CHECK_BOX) {
              public void run() {
                  if (this.isChecked()) {
                     dataStore.setValue("HALF_TR1060_CURRENT_VALUES", true);
                 } else {
                     dataStore.setValue("HALF_TR1060_CURRENT_VALUES", false);
                 }
              }
        };
        halfCurrentValues.setChecked( dataStore.getBoolean("HALF_TR1060_CURRENT_VALUES") );
        developerMenu.add(halfCurrentValues);             
        // Same pattern: default false, and toggling writes the new state under this key.
        dataStore.setDefault("SIM_INSTRUMENTS_REQUIRE_CALIBRATION", false);
        Action requireCalibration = new Action("Simulated instruments require recalibration", IAction.AS_CHECK_BOX) {
              public void run() {
                  if (this.isChecked()) {
                     dataStore.setValue("SIM_INSTRUMENTS_REQUIRE_CALIBRATION", true);
                 } else {
                     dataStore.setValue("SIM_INSTRUMENTS_REQUIRE_CALIBRATION", false);
                 }
              }
        };
        requireCalibration.setChecked( dataStore.getBoolean("SIM_INSTRUMENTS_REQUIRE_CALIBRATION") );
        developerMenu.add(requireCalibration);           
 
        // The View menu holds only the preferences action.
        viewMenu.add(openPreferencesAction);

    }

    /**
     * @return true if the OS is MacOS
     */
    private boolean isMacOs() {
        // Exact, case-folded comparison: "Mac OS X" gives true, while any other name, such as
        // "Windows 10" or "Linux", gives false.
        return System.getProperty("os.name").toLowerCase().equals("mac os x");
    }

    /**
     * Contribution item that adds one push item per remembered file. It returns dynamic and dirty
     * as true, so the menu manager refills it rather than caching its items; only fill(Menu, int)
     * does any work.
     */
    class MRUItem implements IContributionItem {

        /**
         * Reused between fills and cleared at the start of each one, so entries never pile up.
         */
        ArrayList<String> openedFiles = new ArrayList<String>();

        @Override
        public void dispose() {
        }

        @Override
        public void fill(Composite arg0) {
        }

        /*
         * Create menu items for the MRU file history
         */
        @Override
        public void fill(Menu arg0, int index) {

            // java.util.prefs user node for the package of LoadFileAction; the recent-file list is
            // read from there.
            Preferences prefs = Preferences.userNodeForPackage(LoadFileAction.class);
            openedFiles.clear();
            try {
                // The key count only sets how many entries to read; names are assumed to be "1" to
                // "n". With three keys, "1", "2" and "3" are read, and a missing one reads as "",
                // which is skipped below.
                String keys[] = prefs.keys();
                // Entries are stored under the keys "1", "2", ...
                for (int i = 0; i < keys.length; i++) {
                    String fullPathName = prefs.get("" + (i + 1), "");
                    openedFiles.add(fullPathName);
                }

            } catch (BackingStoreException e) {
                // On a backing-store failure the trace is printed and the menu shows whatever
                // entries were read before it.
                e.printStackTrace();
            }

            for (int i = 0; i < openedFiles.size(); i++) {
                final String fileName = openedFiles.get(i);
                File file = new File(fileName);
                // getName keeps the last path segment only, so a stored path such as
                // "/data/run.rsk" is shown as "run.rsk"; an empty path gives "" and no item.
                String localName = file.getName();

                if (localName != null && localName.length() > 0) {
                    // The caller's index is advanced after each insert, so items appear at
                    // consecutive positions in stored order.
                    MenuItem menuItem = new MenuItem(arg0, SWT.PUSH, index++);
                    // The number shown is the stored position, so skipped entries leave gaps: with
                    // entry 2 empty the labels read "1 a" and "3 c".
                    menuItem.setText((i + 1) + " " + localName);


                    // Add menu listener
                    menuItem.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {

                            // A fresh LoadFileAction is built for each click and given the
                            // advisor's window before opening the full stored path.
                            LoadFileAction loadedFile = new LoadFileAction();
                            loadedFile.init(window);

                            try {
                                loadedFile.openFile(fileName, true);
                            } catch (RBRFileException e1) {
                                // A read failure is reported in a dialog, with the exception
                                // message appended to the message text.
                                MessageDialog.openError(window.getShell(), ERROR_WHILE_OPENING
                                        + FILE, FILE_CANNOT_BE_READ + e1.getMessage());
                            }

                        }
                    });

                }
            }
        }

        @Override
        public void fill(ToolBar arg0, int arg1) {

        }

        @Override
        public void fill(CoolBar arg0, int arg1) {
        }

        @Override
        public String getId() {
            // No id, so this item cannot be found or replaced by id in the File menu.
            return null;
        }

        @Override
        public boolean isDirty() {
            // Always dirty, so the menu manager rebuilds the entries on each update and a newly
            // opened file can appear without a restart.
            return true;
        }

        @Override
        public boolean isDynamic() {
            // Dynamic items are refilled each time the menu is about to show instead of being
            // created once.
            return true;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isGroupMarker() {
            return false;
        }

        @Override
        public boolean isSeparator() {
            return false;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public void saveWidgetState() {
        }

        @Override
        public void setParent(IContributionManager arg0) {
        }

        @Override
        public void setVisible(boolean arg0) {
        }

        @Override
        public void update() {
        }

        @Override
        public void update(String arg0) {
        }


    }
}

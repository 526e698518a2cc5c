/*
 * Builds an editor page that lets the user enter a pressure-sensor serial number, look up its
 * front-end coefficients, and store them on the page's `instrument` or revert them.
 * createFormContent builds the widgets. initialPopulate checks the serial already on the
 * instrument against the lookup's serial list, and populateFETables copies coefficients,
 * calibration date and range from the instrument's UI model into labels and tables. Search writes
 * lookup results into that UI model, Store pushes a channel calibration and the front-end
 * coefficients to the instrument, and Revert reloads the UI model from the hardware model. The
 * isRecognized and isLogging flags, with the instrument's dirty state, decide in checkDirtyStatus
 * which buttons are enabled; update() reapplies this on the UI thread.
 */
package com.jalrivio.ruskin.ui.editors.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2CalibrationUtil;
import com.jalrivio.ruskin.L2.pages.L2FormPage;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.ParosCalibrationLookup;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Most widget fields are assigned in createFormContent, so populate, update and the button
 * listeners depend on that method having run first; the coefficient tables, their viewers and the
 * channel table are assigned only when showDetails is true.
 */
public class L2ParosCalibrationPage extends L2FormPage {

    /**
     * Used only to record messages from instrument exceptions caught on this page, so those
     * failures never reach the user as dialogs.
     */
    private Logger debugLogger = Log4JLogger.getClientLogger();

    /**
     * System colours belong to the display and are not disposed here; Display.getCurrent() returns
     * a display only on the UI thread, so the page must be constructed there.
     */
    private final Color WHITE = Display.getCurrent().getSystemColor(
            SWT.COLOR_WHITE);
    private final Color BLACK = Display.getCurrent().getSystemColor(
            SWT.COLOR_BLACK);
    /**
     * Unlike WHITE and BLACK this colour is allocated by the page, which is why dispose() releases
     * it.
     */
    private final Color ORANGE = new Color(Display.getCurrent(),
            RGBConstants.ORANGE);

    /**
     * Preference store read by the channel label provider for the CALB_COEFF_FORMAT switch that
     * picks engineering or fixed-decimal coefficient text.
     */
    private final IPreferenceStore dataStore = Activator.getDefault()
            .getPreferenceStore();

    /**
     * Localised texts for the two buttons and for the warning shown while the instrument is
     * logging.
     */
    private static String STORE_CALIBRATION = Messages.InstrumentCalibrationPage_STORE_CALIBRATION;
    private static String REVERT_CALIBRATION = Messages.InstrumentCalibrationPage_REVERT_CALIBRATION;
    private static String STORE_CALIBRATION_FEEDBACK = Messages.InstrumentCalibrationPage_STORE_CALIBRATION_FEEDBACK;
    /**
     * Written to warningLabel to clear an earlier message.
     */
    private static String EMPTYSTRING = ""; //$NON-NLS-1$
    /**
     * Joda pattern of day, abbreviated month and four-digit year, used for the calibration date
     * label.
     */
    private String calDatePattern = "dd/MMM/yyyy"; //$NON-NLS-1$
    final DateTimeFormatter datetimeformatter = DateTimeFormat
            .forPattern(calDatePattern);

    protected FormToolkit toolKit;

    /** The selected locale */
    private Locale locale;

    /**
     * Both formatters get normalFormat with the user's locale in createFormContent; df formats
     * numeric coefficients in the channel table.
     */
    private DecimalFormat df;
    private DecimalFormat df2;
    /**
     * Sixteen fixed decimals with no grouping: 1.5 becomes "1.5000000000000000", or
     * "1,5000000000000000" in a locale that uses a comma separator.
     */
    private String normalFormat = "0.0000000000000000"; //$NON-NLS-1$
    /**
     * Formats the Date placed in column 0 of each calibrated channel row; built with the default
     * locale, not the page's locale field.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy MMM dd HH:mm:ss"); //$NON-NLS-1$
    private FormEditor editor;
    /**
     * Editor page index passed in by the owning editor.
     */
    private Integer calPageIndex;
    private Composite parent;

    /**
     * Set in createFormContent from the os.name system property and used to pick the button
     * section's style and background.
     */
    protected Boolean isWindows = false;
    /**
     * Refreshed from the instrument by checkDirtyStatus and update; if the instrument call throws,
     * the last value is kept.
     */
    protected Boolean isLogging = false;
    /**
     * Fixed once in the constructor; every later branch on it assumes the detail tables exist
     * exactly when it is true.
     */
    private Boolean showDetails = false;

    // FE table elements
    private CalibrationTableItem[] pressureTableConent;
    /**
     * Rows for the coefficient tables, rebuilt by populateFETables; both stay null until that
     * method first runs.
     */
    private CalibrationTableItem[] temperatureTableConent;

    // FE calibration tables
    private Table tempCalTable;
    private Table pressCalTable;

    // Channel calibration table
    private Table channelCalibrationTable;

    // Serial number
    private Text serialNumberText;

    // FE calibration table viewers
    private TableViewer tempCalTableViewer;
    private TableViewer pressCalTableViewer;
    // Channel table viewer
    private TableViewer channelCalibrationTableViewer;

    // FE calibration groups
    private Group pressureCalibrationCoefficientsGroup;
    private Group temperatureCalibrationCoefficientsGroup;

    private Group conversionFactorGroup;

    // Calibration date Label
    private Label date;

    // Pressure range Label
    private Label range;

    // Search button
    private Button searchCalButton;

    // store button
    private Button storeCalibrationButton;
    private Button revertCalibrationButton;

    // Configuration warning
    private Label warningLabel;

    /**
     * Channel calibrations captured by initialPopulate and populateChannelTable; index i lines up
     * with instrument channel i and with areChannelsCalibrated[i], and the revert listener reads
     * this array to build rows.
     */
    private ICalibration[] calibrations;
    /**
     * Per-channel flags from the instrument, parallel to calibrations.
     */
    private Boolean[] areChannelsCalibrated;

    /**
     * Serial number read from the instrument by initialPopulate; null means none is set.
     */
    private String parosSerialID;
    /**
     * True when the serial matches an entry of serialOptions, or after any store attempt that does
     * not throw; gates the Store button and the NOT RECOGNISED warning.
     */
    private Boolean isRecognized;

    /**
     * Two-element low and high range from the UI model, assigned inside the range label expression
     * in populateFETables.
     */
    private Integer[] rangeValues;

    /**
     * Header and width of the channel table's first column, which holds calibration time or the
     * not-calibrated text.
     */
    protected static final String TIME_LABEL = "Time"; //$NON-NLS-1$
    protected static final Integer TIME_WIDTH = 150;
    private static final String CHANNEL_LABEL = "Parameter"; //$NON-NLS-1$
    private static final Integer CHANNEL_WIDTH = 140;
    private static final Integer INDEX_WIDTH = 50;
    private static final String INDEX_LABEL = "Index"; //$NON-NLS-1$

    /**
     * Serial numbers known to the lookup, loaded once when the serial section is built; searches
     * compare typed text with these by exact string equality.
     */
    private String[] serialOptions;

    /**
     * Width in pixels of each C1..Cn column in the channel table.
     */
    protected static final Integer COEFFICIENT_WIDTH = 115;

    /**
     * Replaced with a fresh instance on each search so the four lookups for one serial come from
     * the same object.
     */
    ParosCalibrationLookup lookupFile;

    /**
     * Same preference store as dataStore; here it supplies the FACTORYAUTHENTICATION flag read in
     * the constructor.
     */
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();

    /**
     * Single listener instances are kept so initialPopulate can remove and re-add exactly the
     * objects it registered.
     */
    private SerialNumberDropDownListener serialNumberDropDownListener = new SerialNumberDropDownListener();
    private ParosSerialSensorListener parosSerialSensorListener = new ParosSerialSensorListener();

    /**
     * Keeps the editor and page index, then decides showDetails once; a later change of the
     * preference does not affect a page already built.
     */
    public L2ParosCalibrationPage(FormEditor editor, String pageId,
            String pageTitle, ClientL2Model model, Integer pageIndex) {
        super(editor, pageId, pageTitle, model);
        this.editor = editor;
        this.calPageIndex = pageIndex;
        // Details show when the developer command-line option is set or the FACTORYAUTHENTICATION
        // preference is true.
        showDetails = CommandLine.getSingleton().isSet(CommandLine.DEVELOPER) ||
            store.getBoolean("FACTORYAUTHENTICATION");
    }

    /**
     * creates the GUI
     * 
     * @param form
     *            the managed form
     */
    protected void createFormContent(final IManagedForm form) {
        // Substring test on the OS name, so any name containing "Windows" counts.
        isWindows = System.getProperty("os.name").contains("Windows"); //$NON-NLS-1$ //$NON-NLS-2$

        this.toolKit = form.getToolkit();
        locale = RuskinApplicationManager.getApplicationManager().getLocale();
        // The cast relies on NumberFormat.getInstance returning a DecimalFormat for the locale;
        // applyPattern then keeps that locale's separators.
        df = (DecimalFormat) NumberFormat.getInstance(locale);
        df.applyPattern(normalFormat);
        df2 = (DecimalFormat) NumberFormat.getInstance(locale);
        df2.applyPattern(normalFormat);

        ScrolledForm form1 = form.getForm();

        GridLayout gl = new GridLayout();
        gl.marginWidth = 5;
        gl.verticalSpacing = 5;
        gl.marginHeight = 0;
        form1.getBody().setLayout(gl);
        // The same layout instance is given to the form body and to the form's parent, so both get
        // 5-pixel side margins and no top or bottom margin.
        form1.getParent().setLayout(gl);
        form1.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        /**
         * Main parent Composite setup
         */
        parent = toolKit.createComposite(form1.getBody());
        GridLayout gl1 = new GridLayout();
        // With details the grid has two columns: serial section at row 0 column 0, pressure group
        // in column 1 spanning rows 0-1, temperature group at row 1 column 0, then the channel
        // group and buttons each spanning both columns.
        gl1.numColumns = showDetails ? (instrument.isSimulated() ? 2 : 2) : 1;
        gl1.verticalSpacing = 5;
        gl1.marginWidth = 5;
        gl1.marginTop = 5;
        gl1.marginHeight = 0;
        parent.setLayout(gl1);
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        // create the Serial selection composite
        createUserDisplaySelectionSection(parent);

        // Create the FE tables and Channel calibration table
        if (showDetails) {
            // The coefficient groups are created before the channel group so the two-column grid
            // places them as described above.
            createFECalibrationSection(parent);
            createChannelCalibrationSection(parent);
        }

        // Create the button sections
        createButtonSection(parent);

        // Initial population of tables and labels
        initialPopulate();

        // Population of uneditable tables
        populateFETables();

        // By now initialPopulate, which writes warningLabel from the button section, and
        // populateFETables, which reads isRecognized set by initialPopulate, have run in that
        // order; this call gives both buttons their first enabled state.
        checkDirtyStatus();
    }

    // ************************************************************************
    // create the Composite for entering the sensor serial number
    // ************************************************************************
    private void createUserDisplaySelectionSection(Composite parent) {
        // Holds the serial text box and search button plus the calibration date and pressure range
        // rows.
        Composite userDisplaySelectionComposite = new Composite(parent,
                SWT.NONE);

        userDisplaySelectionComposite.setBackground(WHITE);
        userDisplaySelectionComposite.setLayoutData(new GridData(SWT.FILL,
                SWT.CENTER, false, false));

        // Three columns: label, text box, button; the date and range rows put a label in column 0
        // and a value spanning the other two.
        GridLayout gl1 = new GridLayout(3, false);
        gl1.marginWidth = 0;
        gl1.marginHeight = 0;
        userDisplaySelectionComposite.setLayout(gl1);

        // Search box label
        Label searchSerialLabel = new Label(userDisplaySelectionComposite,
                SWT.NONE);
        searchSerialLabel.setText("Sensor serial number:");
        searchSerialLabel.setBackground(WHITE);

        // SerialNumber display Text box
        serialNumberText = new Text(userDisplaySelectionComposite, SWT.BORDER);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        // Fifty pixels suits the six-digit limit that the verify listener enforces.
        gridData.widthHint = 50;
        gridData.minimumWidth = 50;
        serialNumberText.setLayoutData(gridData);
        // One object serves as modify listener, which toggles Search, and verify listener, which
        // filters keystrokes.
        serialNumberText.addModifyListener(parosSerialSensorListener);
        serialNumberText.addVerifyListener(parosSerialSensorListener);

        // Known serial numbers from the calibration lookup
        lookupFile = new ParosCalibrationLookup();
        // Must be loaded before initialPopulate, which loops over serialOptions whenever the
        // instrument reports a serial.
        serialOptions = lookupFile.getSerialNumberList();

        // ---------------------------------------------------------------
        // Serial number search button
        // ---------------------------------------------------------------
        searchCalButton = new Button(userDisplaySelectionComposite, SWT.PUSH);
        // The button fills the third column of the text box row.
        GridData searchCalButtonGridData = new GridData(SWT.LEFT, SWT.CENTER,
                false, false);
        searchCalButton.setLayoutData(searchCalButtonGridData);
        searchCalButton.setText("Search");
        // Despite the field's name, this listener is what runs the lookup when Search is pressed.
        searchCalButton.addSelectionListener(serialNumberDropDownListener);
        searchCalButton.setBackground(WHITE);

        // ---------------------------------------------------------------
        // Calibration date
        // ---------------------------------------------------------------
        Label calibrationDateLabel = new Label(userDisplaySelectionComposite,
                SWT.NONE);
        calibrationDateLabel.setText("Calibration date:");
        calibrationDateLabel.setBackground(WHITE);
        date = new Label(userDisplaySelectionComposite, SWT.NONE);
        // Shows today's date only until populateFETables replaces it with the model's calibration
        // date or " - ".
        date.setText(datetimeformatter.print(new LocalDateTime()));
        GridData gridDataDate = new GridData(SWT.FILL, SWT.FILL, true, false,
                2, 1);
        date.setLayoutData(gridDataDate);
        date.setBackground(WHITE);

        // ---------------------------------------------------------------
        // Pressure range Label
        // ---------------------------------------------------------------
        Label rangeLabel = new Label(userDisplaySelectionComposite, SWT.NONE);
        rangeLabel.setText("Pressure range:");
        rangeLabel.setBackground(WHITE);
        range = new Label(userDisplaySelectionComposite, SWT.NONE);
        // Placeholder kept until populateFETables finds a range in the UI model.
        range.setText(" - ");
        GridData gridDataRange = new GridData(SWT.FILL, SWT.FILL, true, false,
                2, 1);
        range.setLayoutData(gridDataRange);
        range.setBackground(WHITE);

    }

    // ************************************************************************
    // create the Composite for displaying the FE calibration
    // ************************************************************************
    private void createFECalibrationSection(Composite parent) {

        // ---------------------------------------------------------------
        // FE Pressure calibration coefficients table
        // ---------------------------------------------------------------
        pressureCalibrationCoefficientsGroup = new Group(parent, SWT.NONE);
        // Pressure coefficient group, shown only with details.
        pressureCalibrationCoefficientsGroup.setText("Pressure coefficients");
        pressureCalibrationCoefficientsGroup.setBackground(WHITE);

        // Spans two rows so the temperature group fits under the serial section beside it.
        pressureCalibrationCoefficientsGroup.setLayoutData(new GridData(
                SWT.FILL, SWT.FILL, false, false, 1, 2));
        GridLayout calibrationCoefficientsGridLayout = new GridLayout();
        pressureCalibrationCoefficientsGroup
                .setLayout(calibrationCoefficientsGridLayout);

        // NO_SCROLL means the table shows only the rows its layout height allows.
        pressCalTable = new Table(pressureCalibrationCoefficientsGroup,
                SWT.NO_SCROLL | SWT.BORDER);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
        pressCalTable.setLayoutData(gridData);
        pressCalTable.setFont(FontConstants.getDefaultUnicodeFont());
        // Columns are made before the viewer is attached so the label provider's indices 0 to 2
        // map to Coefficient, Value and Unit.
        layoutFECalibrationTable(pressCalTable);
        pressCalTableViewer = new TableViewer(pressCalTable);
        pressCalTableViewer.setContentProvider(new ContentProvider());
        pressCalTableViewer.setLabelProvider(new FETableLabelProvider());
        // Clearing the selection on every mouse press keeps rows from staying highlighted, so the
        // table reads as display only.
        pressCalTable.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event e) {
                pressCalTable.setSelection(-1);
            }
        });

        // ---------------------------------------------------------------
        // FE Temperature calibration coefficients table
        // ---------------------------------------------------------------
        temperatureCalibrationCoefficientsGroup = new Group(parent, SWT.NONE);
        temperatureCalibrationCoefficientsGroup
                .setText("Temperature coefficients");
        temperatureCalibrationCoefficientsGroup.setBackground(WHITE);
        
        temperatureCalibrationCoefficientsGroup
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        GridLayout temperatureCalibrationCoefficientsGridLayout = new GridLayout();
        temperatureCalibrationCoefficientsGroup
                .setLayout(temperatureCalibrationCoefficientsGridLayout);

        tempCalTable = new Table(temperatureCalibrationCoefficientsGroup,
                SWT.READ_ONLY | SWT.NO_SCROLL | SWT.BORDER);
        GridData tempCalTableGridData = new GridData(SWT.FILL, SWT.FILL, false,
                true);
        tempCalTable.setLayoutData(tempCalTableGridData);
        tempCalTable.setFont(FontConstants.getDefaultUnicodeFont());
        layoutFECalibrationTable(tempCalTable);
        tempCalTableViewer = new TableViewer(tempCalTable);
        tempCalTableViewer.setContentProvider(new ContentProvider());
        tempCalTableViewer.setLabelProvider(new FETableLabelProvider());
        tempCalTable.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event e) {
                tempCalTable.setSelection(-1);
            }
        });
        
        // Both inputs are still null here because populateFETables runs later in createFormContent
        // and supplies the rows.
        pressCalTableViewer.setInput(pressureTableConent);
        tempCalTableViewer.setInput(temperatureTableConent);

    }

    // ***********************************************************************//
    // create the Composite for displaying the Channel calibration
    // ***********************************************************************//
    private void createChannelCalibrationSection(Composite parent) {
        // Channel group sits in row 2 of the two-column grid and spans both columns.
        conversionFactorGroup = new Group(parent, SWT.NONE);
        conversionFactorGroup.setText("Channel calibration");
        conversionFactorGroup.setBackground(WHITE);
        
        conversionFactorGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        GridLayout conversionFactorLayout = new GridLayout();
        conversionFactorGroup.setLayout(conversionFactorLayout);

        channelCalibrationTable = new Table(conversionFactorGroup, SWT.NO_SCROLL
                | SWT.FULL_SELECTION | SWT.BORDER);
        GridData channelCalibrationTableGridData = new GridData(SWT.FILL,
                SWT.FILL, false, true);
        channelCalibrationTable.setLayoutData(channelCalibrationTableGridData);
        channelCalibrationTable.setFont(FontConstants.getDefaultUnicodeFont());
        
        // The viewer must exist before layoutCalibrationTable, which adds the coefficient columns
        // through it.
        channelCalibrationTableViewer = new TableViewer(channelCalibrationTable);
        
        // Columns depend on the instrument's calibrations, so the count is fixed when the page is
        // built.
        layoutCalibrationTable(channelCalibrationTable);

        channelCalibrationTableViewer
                .setContentProvider(new ArrayContentProvider());
        channelCalibrationTableViewer
                .setLabelProvider(new ChannelTableLabelProvider());
        
        // Rows are filled at once; later refreshes happen after Store, since populate and update
        // only recolour rows and set buttons.
        populateChannelTable();

        // A click on the page outside every table row clears the channel selection; Display.map
        // turns the parent's event coordinates into table coordinates so getItem can hit-test.
        parent.addListener(SWT.MouseUp, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Point pt = channelCalibrationTable.getDisplay().map(
                        L2ParosCalibrationPage.this.parent, channelCalibrationTable,
                        event.x, event.y);
                TableItem item = channelCalibrationTable.getItem(pt);
                if (item == null) {
                    channelCalibrationTable.setSelection(-1);
                    return;
                }
            }
        });

        // Same selection clearing for clicks inside the group border but outside the table's rows.
        conversionFactorGroup.addListener(SWT.MouseUp, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Point pt = channelCalibrationTable.getDisplay().map(
                        conversionFactorGroup, channelCalibrationTable,
                        event.x, event.y);
                TableItem item = channelCalibrationTable.getItem(pt);
                if (item == null) {
                    channelCalibrationTable.setSelection(-1);
                    return;
                }
            }
        });
    }

    /**
     * Create the store calibration button
     * 
     * @param parent
     */
    private void createButtonSection(Composite parent) {

        // On Windows the section gets a plain style and a white background; elsewhere
        // NO_BACKGROUND is used instead.
        Composite buttonSection = new Composite(parent,
                (isWindows ? SWT.NONE 
                        : SWT.NO_BACKGROUND));
        // Spans both columns when details make the grid two wide, otherwise the single column.
        GridData buttonSectionGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 
                ((showDetails==false)?1:2), 1);
        GridLayout buttonSectionGridLayout = new GridLayout();
        buttonSectionGridLayout.numColumns = 2;
        buttonSectionGridLayout.makeColumnsEqualWidth = false;
        buttonSectionGridLayout.marginHeight = 0;
        buttonSectionGridLayout.marginWidth = 0;
        buttonSection.setLayoutData(buttonSectionGridData);
        buttonSection.setLayout(buttonSectionGridLayout);

        if (isWindows) {
            buttonSection.setBackground(WHITE);
        }

        // Store calibration button to write the calibration to the Instrument
        storeCalibrationButton = new Button(buttonSection, SWT.PUSH);
        storeCalibrationButton.setText(STORE_CALIBRATION);
        storeCalibrationButton
                .addSelectionListener(new StoreCalibrationListener());

        // Both buttons start disabled; checkDirtyStatus enables them once state is known.
        storeCalibrationButton.setEnabled(false);

        GridData buttonGridData = new GridData(SWT.LEFT, SWT.FILL, false,
                false);
        storeCalibrationButton.setLayoutData(buttonGridData);

        // Revert calibration button enabled only when the Instrument is dirty
        revertCalibrationButton = new Button(buttonSection, SWT.PUSH);
        revertCalibrationButton.setText(REVERT_CALIBRATION);
        revertCalibrationButton
                .addSelectionListener(new RevertCalibrationListener());

        // Enabled by checkDirtyStatus only when the instrument reports unsaved changes and is not
        // logging.
        revertCalibrationButton.setEnabled(false);

        revertCalibrationButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false,
                false));

        // Spans both columns under the buttons; it shows NOT RECOGNISED, store results and the
        // logging message in orange.
        warningLabel = new Label(buttonSection, SWT.NONE);
        warningLabel.setText(EMPTYSTRING);
        GridData warningLabelGridData = new GridData(SWT.FILL, SWT.CENTER,
                true, false, 2, 1);
        warningLabelGridData.minimumWidth = 400;
        warningLabel.setLayoutData(warningLabelGridData);
        warningLabel.setBackground(WHITE);
        warningLabel.setForeground(ORANGE);
    }

    // Create the initial FE calibration table layout
    private void layoutFECalibrationTable(Table table) {
        // Three fixed 80-pixel columns that cannot be resized.
        table.setFont(FontConstants.getDefaultUnicodeFont());
        TableColumn coefficientColumn = new TableColumn(table, SWT.LEFT);
        coefficientColumn.setText("Coefficient");
        coefficientColumn.setResizable(false);
        coefficientColumn.setWidth(80);
        TableColumn valueColumn = new TableColumn(table, SWT.LEFT);
        valueColumn.setText("Value");
        valueColumn.setResizable(false);
        valueColumn.setWidth(80);
        TableColumn unitColumn = new TableColumn(table, SWT.LEFT);
        unitColumn.setText("Unit");
        unitColumn.setResizable(false);
        unitColumn.setWidth(80);

        // Headers and grid lines make the fixed columns readable.
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Builds the channel table columns: Time, Parameter, then one column per coefficient of the
     * longest calibration.
     */
    private void layoutCalibrationTable(Table table) {

        // Coefficient data starts at row array index 2, after time and name.
        Integer secondCoefficientColumnNumber = 2;

        // Scans every calibration for its coefficient count so the widest channel fits; channels
        // with fewer coefficients leave the extra cells empty.
        Integer maxCoefficients = 0;
        ICalibration[] cals;
        cals = instrument.getCalibrationCoefficients();
        for (int i = 0; i < cals.length; i++) {
            Integer length = cals[i].getCoefficients().length;
            if (length > maxCoefficients) {
                maxCoefficients = length;
            }
        }

        table.setFont(FontConstants.getDefaultUnicodeFont());
        // setup the columns
        TableColumn timeColumn = new TableColumn(table, SWT.LEFT);
        timeColumn.setText(TIME_LABEL);
        timeColumn.setWidth(TIME_WIDTH);
        timeColumn.setResizable(false);

        TableColumn channelColumn = new TableColumn(table, SWT.LEFT);
        channelColumn.setText(CHANNEL_LABEL);
        channelColumn.setWidth(CHANNEL_WIDTH);
        channelColumn.setResizable(false);

        // Coefficient columns
        for (int i = secondCoefficientColumnNumber; i < (maxCoefficients + secondCoefficientColumnNumber); i++) {
            // The loop runs for i from 2 to maxCoefficients+1; with four coefficients it makes
            // headers C1 to C4 from i - 1.
            TableViewerColumn coefficientColumn = new TableViewerColumn(
                    channelCalibrationTableViewer, SWT.RIGHT);
            // Header numbering starts at 1 because i starts at 2.
            coefficientColumn.getColumn().setText("C" + (i - 1));
            coefficientColumn.getColumn().setWidth(COEFFICIENT_WIDTH);
            coefficientColumn.getColumn().setResizable(false);
        }

        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Refreshes the button states
     */
    protected void populate() {
    	// Only refreshes button state; tables and labels are not rebuilt here.
    	checkDirtyStatus();
    }

    /**
     * Initial population
     */
    protected void initialPopulate() {
        // The listeners are removed because Text.setText raises a verify event with no typed
        // character, which verifyText would reject, so the serial would never appear.
        serialNumberText.removeModifyListener(this.parosSerialSensorListener);
        serialNumberText.removeVerifyListener(this.parosSerialSensorListener);

        // Per-channel calibrated flags, kept in the field for later row building.
        areChannelsCalibrated = instrument.areChannelsCalibrated();
        ICalibration[] cals = instrument.getCalibrationCoefficients();
        L2MeasuredChannel[] channels = instrument.getInstrumentChannels();
        // Names are filled for channels only, so the calibrations array must have at least one
        // entry per channel.
        String[] channelNames = new String[channels.length+1];

        for (int i = 0; i < channels.length; i++) {
            // Name is the channel type's calibration name with its unit in brackets, and it is
            // written onto the calibration so table rows show it.
            channelNames[i] = channels[i].getType().getCalibrationName() +
                    " (" + channels[i].getType().getUnit() + ")";
            cals[i].setName(channelNames[i]);
        }

        // get the calibration coefficients and set the name
        calibrations = cals;

        parosSerialID = instrument.getParosSerialNumber();
        isRecognized = false;

        // Sets the initial serial number found on the instrument
        if(parosSerialID != null) {
            // Exact match against the lookup list; on no match the text box keeps whatever it held
            // and isRecognized stays false.
            for (int i = 0; i < serialOptions.length; i++) {
                if(serialOptions[i].equals(parosSerialID)) {
                    isRecognized = true;
                    // Writes back the same serial that was read from the instrument.
                    instrument.setParosSerialNumber(parosSerialID);
                    serialNumberText.setText(parosSerialID);
                    break;
                }
            }
        }

        // Shown until populateFETables clears it, which it never does while isRecognized is false.
        if(!isRecognized){
            warningLabel.setText("NOT RECOGNISED");
        }

        // Re-registered after the programmatic setText so user typing is filtered again.
        serialNumberText.addModifyListener(this.parosSerialSensorListener);
        serialNumberText.addVerifyListener(this.parosSerialSensorListener);
    }

    // ************************************************************************
    // updates the FE tables
    // ************************************************************************
    protected void populateFETables() {
        // Null coefficient arrays from the model become full-length tables of blank values.
        temperatureTableConent = getTemperatureTableEntries(instrument
                .getUIModel().getParosTemperatureCoefficients());
        pressureTableConent = getPressureTableEntries(instrument.getUIModel()
                .getParosPressureCoefficients());

        // Update date and range labels with values (if found) from the model
        date.setText((instrument.getUIModel().getParosCalibrationDate() == null) ? " - " : datetimeformatter
                .print(instrument.getUIModel().getParosCalibrationDate()));
        
        // A calibration date in the model clears old warnings, but the NOT RECOGNISED check below
        // runs afterwards, so an unmatched serial still shows the warning.
        if (instrument.getUIModel().getParosCalibrationDate() != null) {
        	warningLabel.setText(EMPTYSTRING);
        }

        // Assigns rangeValues inside the expression; a range of 0 and 1000 shows "0 to 1000 dBar",
        // while a null range shows " - ".
        range.setText((instrument.getUIModel().getParosRange() == null) ? " - "
                : (rangeValues = instrument.getUIModel().getParosRange())[0].toString() + " to "
                        + rangeValues[1].toString() + " dBar");

        // Viewers exist only with details; without them only the labels change.
        if (showDetails) {
            tempCalTableViewer
                    .setInput(temperatureTableConent);
            pressCalTableViewer
                    .setInput(pressureTableConent);
            tempCalTableViewer.refresh(true);
            pressCalTableViewer.refresh(true);
        }
        
        // Runs last so this warning takes priority over the clearing done above.
        if (!isRecognized) {
            warningLabel.setText("NOT RECOGNISED");
        }
    }

    /**
     * Rebuilds every channel table row from the instrument and colours the time cell.
     */
    private void populateChannelTable() {

        // Local copy that shadows the field of the same name; only this method reads it.
        Boolean[] areChannelsCalibrated = instrument.areChannelsCalibrated();

        ICalibration[] cals = instrument.getCalibrationCoefficients();
        L2MeasuredChannel[] channels = instrument.getInstrumentChannels();
        // Same naming step as initialPopulate, so both leave identical names on the calibrations.
        String[] channelNames = new String[channels.length+1];

        ArrayList<Object[]> input = new ArrayList<Object[]>();

        for (int i = 0; i < channels.length; i++) {
            channelNames[i] = channels[i].getType().getCalibrationName() +
                    " (" + channels[i].getType().getUnit() + ")";
            cals[i].setName(channelNames[i]);
        }

        // get the calibration coefficients and set the name
        calibrations = cals;

        // Each row is an Object[]: index 0 is a Date or " NOT CALIBRATED ", index 1 the name, then
        // the coefficients; a calibration with three coefficients gives a row of length five.
        for (int i = 0; i < calibrations.length; i++) {
            // two extra columns for the time and the channel name
            Object[] tableElement = new Object[calibrations[i].getCoefficients().length + 2];
            // Calibration time is only available through AbstractL2Calibration, so each calibrated
            // entry must be of that type.
            if (areChannelsCalibrated[i]) {
                tableElement[0] = ((AbstractL2Calibration) calibrations[i])
                        .getCalibrationTime().toDateTime().toDate();
            } else {
                // A String in column 0 is what the colouring loops below and in update use to spot
                // uncalibrated channels.
                tableElement[0] = " NOT CALIBRATED ";
            }
            // set the channel name
            tableElement[1] = calibrations[i].getName();

            // Coefficients are copied from index 2 onward so they line up with the C1..Cn columns.
            System.arraycopy(calibrations[i].getCoefficients(), 0, tableElement,
                    2, calibrations[i].getCoefficients().length);
            input.add(tableElement);
        }

        channelCalibrationTableViewer.setInput(input);
        // Parameter column is sized to its longest name after the rows are set.
        channelCalibrationTableViewer.getTable().getColumn(1).pack();

        // Runs after setInput so every TableItem already carries its row array as data.
        TableItem items[] = channelCalibrationTable.getItems();
        for (int i = 0; i < items.length; i++) {
            Object[] data = (Object[]) items[i].getData();
            // Orange marks a not-calibrated row and black a dated one; only column 0 is coloured.
            if (data[0] instanceof String) {
                items[i].setForeground(0, ORANGE);
            } else {
                items[i].setForeground(0, BLACK);
            }
        }
    }

    /**
     * Public so others can refresh button state; reads the logging state first because the revert
     * rule depends on it.
     */
    public void checkDirtyStatus() {
        // Revert button is only enabled if the instrument is dirty and it is
        // not logging; store button if it is dirty and the sensor is recognised

        try {
            // A failing query leaves isLogging at its previous value and only logs the message.
            isLogging = instrument.isLoggingEnabled();
        } catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
        }

        // Dirty means the instrument holds front-end changes not yet stored.
        Boolean isParosDirty = instrument.isParosDirty();
        // Revert is allowed only for a dirty instrument that is not logging.
        revertCalibrationButton.setEnabled(isParosDirty && !isLogging);

        // Store needs a dirty instrument and a recognised serial; logging is not checked here, but
        // update disables Store while logging.
        updateStoreButton(isParosDirty && isRecognized);
    }

    /**
     * Method to enable or disable the Store Calibrations button
     * 
     * @param enabled
     *            the desired enabled state of the button
     */
    private void updateStoreButton(Boolean enabled) {
        // Single point for changing the Store button's enabled state.
        storeCalibrationButton.setEnabled(enabled);
    }

    public void dispose() {
        super.dispose();
        // Frees the colour this page allocated; the system colours are left alone.
        ORANGE.dispose();
    }

    /**
     * The logging state is read on the calling thread and the widget changes are posted to the UI
     * thread.
     */
    protected void update() {
        Runnable runnable;

        try {
            isLogging = instrument.isLoggingEnabled();
        } catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
        }

        // The runnable reads isLogging when it runs, so a later update call can change what an
        // earlier queued runnable sees.
        runnable = new Runnable() {
            public void run() {
                // The page may be disposed or inactive by the time the queued runnable runs, so it
                // returns without touching widgets.
                if ((parent == null) || parent.isDisposed() || !isActive()) {
                    return;
                }

                // While logging, Store and the serial inputs are locked and the logging message
                // replaces any warning.
                if (isLogging) {
                    storeCalibrationButton.setEnabled(false);
                    warningLabel.setText(STORE_CALIBRATION_FEEDBACK);
                    if (showDetails) {
	                    channelCalibrationTable.setEnabled(false);
                    }
                    // Serial entry is blocked so the shown serial cannot change while the
                    // instrument logs.
                    serialNumberText.setEnabled(false);
                    searchCalButton.setEnabled(false);

                } else {
                    serialNumberText.setEnabled(true);
                    // Search is allowed only with at least one character typed.
                    searchCalButton.setEnabled((serialNumberText.getText()
                            .length() > 0) ? true : false);

                    if (showDetails) {
	                    channelCalibrationTable.setEnabled(true);
	
	                    // Reapplies the orange and black colouring to column 0 after the table is
	                    // enabled again.
	                    TableItem items[] = channelCalibrationTable.getItems();
	                    for (int i = 0; i < items.length; i++) {
	                        Object[] data = (Object[]) items[i].getData();
	                        if (data[0] instanceof String) {
	                            items[i].setForeground(0, ORANGE);
	                        } else {
	                            items[i].setForeground(0, BLACK);
	                        }
	                    }
                    }
                    // Button states are recomputed only when not logging.
                    checkDirtyStatus();
                }
            }
        };

        // asyncExec queues the runnable on the UI thread and returns at once, so update can be
        // called from other threads.
        display.asyncExec(runnable);

    }

    /**
     * With null input a four-entry array of nulls is used, giving four rows with blank values;
     * input longer than the enum's four constants would index past its values.
     */
    public CalibrationTableItem[] getTemperatureTableEntries(
            Float[] coefficients) {
        // A null array becomes a full-length array of nulls, so every row shows a blank value.
        if (coefficients == null) {
            coefficients = new Float[TemperatureCoefficientInfo.values().length];
        }
        // Row count follows the input length, and row i takes its name and unit from constant i of
        // the enum.
        CalibrationTableItem[] tableItems = new CalibrationTableItem[coefficients.length];

        for (int i = 0; i < tableItems.length; i++) {
            tableItems[i] = new CalibrationTableItem(
                    TemperatureCoefficientInfo.values()[i].getType(),
                    (coefficients[i] == null) ? " " : coefficients[i].toString(), //$NON-NLS-1$
                    TemperatureCoefficientInfo.values()[i].getUnit());
        }
        return tableItems;
    }

    /**
     * Same as the temperature version with the ten pressure constants; a null entry shows as a
     * single space.
     */
    public CalibrationTableItem[] getPressureTableEntries(Float[] coefficients) {
        if (coefficients == null) {
            coefficients = new Float[PressureCoefficientInfo.values().length];
        }
        // Input longer than ten entries would index past PressureCoefficientInfo.values().
        CalibrationTableItem[] tableItems = new CalibrationTableItem[coefficients.length];

        for (int i = 0; i < tableItems.length; i++) {
            tableItems[i] = new CalibrationTableItem(
                    PressureCoefficientInfo.values()[i].getType(),
                    coefficients[i] == null ? " " : coefficients[i].toString(), //$NON-NLS-1$
                    PressureCoefficientInfo.values()[i].getUnit());
        }
        return tableItems;
    }

    /**
     * Display row for the coefficient tables: coefficient name, value as text and unit; an inner
     * class because it is created only from page methods.
     */
    public class CalibrationTableItem {
        public String type;
        public String coefficient;
        public String unit;

        public CalibrationTableItem(String type, String coefficient, String unit) {
            this.type = type;
            this.coefficient = coefficient;
            this.unit = unit;
        }

        /**
         * Blank row of single spaces.
         */
        public CalibrationTableItem() {
            type = " "; //$NON-NLS-1$
            coefficient = " "; //$NON-NLS-1$
            unit = " "; //$NON-NLS-1$
        }
    }

    // ************************************************************************
    // Content provider
    // ************************************************************************
    private class ContentProvider implements IStructuredContentProvider {

        public Object[] getElements(Object inputElement) {
            // The input must be an Object[]; the array itself becomes the viewer's elements.
            return (Object[]) inputElement;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    // ************************************************************************
    // LabelProvider for the plain table viewer
    // ************************************************************************
    private class FETableLabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            // Column 0 gives the coefficient name, 1 the value text and 2 the unit.
            switch (columnIndex) {
            case 0:
                return ((CalibrationTableItem) element).type;
            case 1:
                return ((CalibrationTableItem) element).coefficient;
            case 2:
                return ((CalibrationTableItem) element).unit;
            }
            // Only reached for a column index beyond the three built by layoutFECalibrationTable.
            return "Invalid column: " + columnIndex; //$NON-NLS-1$
        }

        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }

    // ************************************************************************
    // LabelProvider for the plain table viewer
    // ************************************************************************
    private class ChannelTableLabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        /**
         * Turns one row array into cell text by the value's type, with an empty string for
         * non-array elements.
         */
        public String getColumnText(Object element, int columnIndex) {
            String textString = ""; //$NON-NLS-1$

            if (element instanceof Object[]) {
                Object[] tableElement = (Object[]) element;
                // Rows shorter than the column count get empty cells, as for channels with fewer
                // coefficients than the widest.
                if (tableElement.length <= columnIndex)
                    return textString;

                Object value = tableElement[columnIndex];
                // Calibration time in column 0, formatted with simpleDateFormat.
                if (value instanceof Date) {
                    textString = simpleDateFormat.format(value);
                } else if (value instanceof Double || value instanceof Integer) {
                    // Only Double and Integer values are formatted as numbers; the preference
                    // picks engineering format over df's sixteen decimals.
                    if (dataStore.getBoolean("CALB_COEFF_FORMAT")) { //$NON-NLS-1$
                        textString = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(value, locale);
                    }
                    else {
                        // Example: 0.25 prints as "0.2500000000000000" in a locale using a full
                        // stop.
                        textString = df.format(value);
                    }

                } else {
                    // only the first two columns are strings
                    if ((columnIndex - 1) > 1) {
                        // Reached when a non-numeric value sits at column 3 or later, since
                        // columnIndex - 1 > 1 holds from 3 up.
                        textString = "NaN"; //$NON-NLS-1$
                    } else {
                        // Column 0 text, column 1 names and any non-numeric value in column 2 are
                        // shown by toString.
                        textString = value.toString();
                    }
                }
            }
            return textString;
        }

        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }

    /**
     * Listener on the store calibration button
     */
    private class StoreCalibrationListener extends SelectionAdapter {
        /**
         * Stores a fixed channel calibration, then the front-end coefficients, then rebuilds the
         * page from the instrument.
         */
        public void widgetSelected(SelectionEvent e) {
            // Store the new FE Calibration into the Instrument
            // ----------------------------------------------------------------

            ICalibration[] calibration = new ICalibration[1];
            // Only index 0 is checked; the calibration is built only when channel 0 has the
            // PRESSURE_PARO key, otherwise the array's one slot stays null.
            L2MeasuredChannel[] channels = instrument.getInstrumentChannels();
            // Only the first channel is checked for the Paros pressure sensor
            int i = 0;
            if (i < channels.length && channels[i].getType().getKey()
                    .equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
                // Two fixed coefficients with the current time as calibration time, for channel 0.
                calibration[0] = new L2GenericCalibration(new Double[] {
                        0.0, 66.189669 }, new LocalDateTime(), i);
            }

            try {

                Boolean wasSuccessful = false;
                // Front-end coefficients are sent only after the channel calibration call returns
                // true, so a failure there skips them.
                if (instrument.setCalibrationCoefficients(calibration)) {
                    // Success is reported only when both instrument calls return true.
                    if (instrument.setParosFECalibrationCoefficients()) {
                        if (instrument.isSimulated()) {
                            wasSuccessful = true;
                        } else {
                            wasSuccessful = true;
                        }
                    }
                }

                if (wasSuccessful) {
                    warningLabel.setText("Calibration store successful");
                } else {
                    warningLabel.setText("Failed to store calibration");
                }

                // Set after any attempt that did not throw, whether or not it succeeded;
                // initialPopulate below recomputes it from the instrument's serial.
                isRecognized = true;

            } catch (RBRInstrumentException e1) {
                // A thrown instrument error is logged and shown as a failed store; the page is
                // still refreshed below.
                debugLogger.error(e1.getMessage());
                warningLabel.setText("Failed to store calibration");
            }

            // Channel rows exist only with details.
            if (showDetails) {
                populateChannelTable();
            }

            // Re-reads the serial and recognition state; for an unmatched serial this writes NOT
            // RECOGNISED over the store message.
            initialPopulate();

            checkDirtyStatus();
        }
    }

    /**
     * Listener on the revert calibration button
     */
    private class RevertCalibrationListener extends SelectionAdapter {
        /**
         * Restores the UI model from the hardware model's description and refreshes the page.
         */
        public void widgetSelected(SelectionEvent e) {

            // Row arrays are built the same way as in populateChannelTable, from the calibrations
            // field.
            Boolean[] areChannelsCalibrated = instrument.areChannelsCalibrated();

            ArrayList<Object[]> input = new ArrayList<Object[]>();

            // Uses the calibrations captured by the last initialPopulate or populateChannelTable
            // call.
            for (int i = 0; i < calibrations.length; i++) {
                // two extra columns for the time and the channel name
                Object[] tableElement = new Object[calibrations[i].getCoefficients().length + 2];
                if (areChannelsCalibrated[i]) {
                    tableElement[0] = ((AbstractL2Calibration) calibrations[i])
                            .getCalibrationTime().toDateTime().toDate();
                } else {
                    tableElement[0] = " NOT CALIBRATED ";
                }

                // set the channel name
                tableElement[1] = calibrations[i].getName();

                System.arraycopy(calibrations[i].getCoefficients(), 0,
                        tableElement, 2,
                        calibrations[i].getCoefficients().length);
                input.add(tableElement);

            }

            // Revert the previous FE Calibration in the instrument HW model
            // ----------------------------------------------------------------
            try {
                // Replaces the looked-up front-end values in the UI model with the hardware
                // model's description; if reading it throws, the message is logged and the refresh
                // still runs.
                instrument.getUIModel().initParosDescription(
                        instrument.getHWModel().getParosDescription());
            } catch (RBRInstrumentException e1) {
                debugLogger.error(e1.getMessage());
            }

            // Recomputes isRecognized before populateFETables decides whether to show the warning.
            initialPopulate();

            // Fills labels and tables from the restored UI model.
            populateFETables();

            checkDirtyStatus();
        }
    }

    /**
     * Looks up the calibration for the entered serial number
     */
    private class SerialNumberDropDownListener extends SelectionAdapter {
        /**
         * Runs the lookup for the typed serial and writes the results into the UI model.
         */
        public void widgetSelected(SelectionEvent e) {

            // The typed serial is given to the instrument before the match check, so an unknown
            // serial is stored too.
            instrument.setParosSerialNumber(serialNumberText.getText());
            // Reset so a failed match clears an earlier recognition.
            isRecognized = false;
            if (serialNumberText.getText() != null) {
                for (int i = 0; i < serialOptions.length; i++) {
                    if (serialOptions[i].equals(serialNumberText.getText())) {
                        isRecognized = true;
                        break;
                    }
                }
            }

            // Fresh lookup instance for this search.
            lookupFile = new ParosCalibrationLookup();

            // All four lookups use the same text; null results become blank coefficient rows and "
            // - " labels in populateFETables.
            instrument.getUIModel().setParosPressureCoefficients(lookupFile.getPressureCoefficients(serialNumberText.getText()));
            instrument.getUIModel().setParosTemperatureCoefficients(lookupFile.getTemperatureCoefficients(serialNumberText.getText()));
            instrument.getUIModel().setParosCalibrationDate(lookupFile.getCalibrationDate(serialNumberText.getText()));
            instrument.getUIModel().setParosRange(lookupFile.getRange(serialNumberText.getText()));
            // Tables and labels are refreshed first so checkDirtyStatus sees the new isRecognized
            // value.
            populateFETables();
            checkDirtyStatus();
        }
    }

    // ************************************************************************
    // * Serial Number Listeners
    // ************************************************************************

    /**
     * Restricts the serial number input and enables the search button
     */
    private class ParosSerialSensorListener implements ModifyListener,
            VerifyListener {

        @Override
        public void modifyText(ModifyEvent e) {
            // Search is enabled whenever the box holds at least one character.
            searchCalButton.setEnabled((serialNumberText.getText().length() > 0 ? true
                    : false));
        }

        @Override
        public void verifyText(VerifyEvent e) {

            ((Text) e.widget).removeModifyListener(this);
            // Every edit is rejected unless a rule below allows it; the modify listener is
            // detached for the duration and re-added at the end.
            e.doit = false;

            // For pasted or programmatic text the character is 0, which no rule accepts, so such
            // input is refused.
            char myChar = e.character;

            String text = ((Text) e.widget).getText();
            // With six or more characters and no selection even a digit is refused: typing 7 after
            // "123456" is blocked, but typing over a selected part is allowed.
            String t = ((Text) e.widget).getSelectionText();

            // Only allow numbers
            if (Character.isDigit(myChar))
                e.doit = true;

            // Limit length to 6
            if (text.length() >= 6 && t.length() == 0)
                e.doit = false;

            // Backspace
            if ((myChar == '\b')) {
                // Backspace is accepted even at the six-character limit so text can be deleted.
                e.doit = true;
            }

            // DEL
            if ((myChar == '\b') || (myChar == 0x7F)) {
                // Delete (0x7F) and backspace are allowed here; a full stop is then refused while
                // the text has none, and since it is not a digit it was never accepted anyway.
                e.doit = true;
            }

            // Reject a full stop while the text has none
            if (!text.contains(".") && myChar == '.')
                e.doit = false;

            ((Text) e.widget).addModifyListener(this);

        }
    }

    /**
     * The four temperature coefficients in row order; index i of the model's coefficient array is
     * shown with constant i's name and unit.
     */
    public enum TemperatureCoefficientInfo {
        /**
         * Names use subscript digits and units use the micro sign; Y3 has a blank unit.
         */
        U0("U\u2080", "\u00b5sec"), Y1 ("Y\u2081","\u00b0C/\u00b5sec"), Y2 ("Y\u2082", "\u00b0C/\u00b5sec\u00b2"), Y3("Y\u2083", " ");

        private String type;
        private String unit;
        
        TemperatureCoefficientInfo(String type, String unit) {
            this.type = type;
            this.unit = unit;
        }
        
        public String getType() {
            return type;
        }
        
        public String getUnit() {
            return unit;
        }
    }

    /**
     * The ten pressure coefficients in row order, C1 to T5, matched by index to the model's
     * coefficient array.
     */
    public enum PressureCoefficientInfo {
        C1("C\u2081", "psia"), C2("C\u2082", "psia/\u00b5sec"), C3("C\u2083", "psia/\u00b5sec\u00b2"),
        /**
         * D1, D2 and T5 have blank units.
         */
        D1("D\u2081", " "), D2("D\u2082", " "), T1("T\u2081", "\u00b5sec"), T2 ("T\u2082","\u00b5sec/\u00b5sec"), T3 ("T\u2083", "\u00b5sec/\u00b5sec\u00b2"), T4("T\u2084", "\u00b5sec/\u00b5sec\u00b3"), T5("T\u2085", " ");

        private String type;
        private String unit;
        
        PressureCoefficientInfo(String type, String unit) {
            this.type = type;
            this.unit = unit;
        }
        
        public String getType() {
            return type;
        }
        
        public String getUnit() {
            return unit;
        }           
    }

}

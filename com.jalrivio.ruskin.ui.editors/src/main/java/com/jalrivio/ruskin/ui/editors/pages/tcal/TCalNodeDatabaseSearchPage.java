package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.calibration.TCalCalibrationModel;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.IDatabaseWriter;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.views.properties.dataset.ImmersionDataProvider;

import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Form page used to search the calibration database for calibration and immersion records. The logger and bath data of the selected record are loaded in the background and passed to the
 * {@link TCalCalibrationModel#setDataset(ITCalDataset) calibration model}, which then plots them.
 */
public class TCalNodeDatabaseSearchPage extends FormPage {

	/** Bath table label. {@link String} */
	private static final String BATH_LABEL = "Bath";
	/** Bath table column width. {@link Integer} */
	private static final Integer BATH_WIDTH = 70;
	/** Immersion ID number table label. {@link String} */
	private static final String IMMERSION_LABEL = "ID";
	/** Immersion ID number table column width. {@link Integer} */
	private static final Integer IMMERSION_WIDTH = 70;
	/** Serial number table label. {@link String} */
	private static final String SERIAL_LABEL = "Serial";
	/** Serial number table column width. {@link Integer} */
	private static final Integer SERIAL_WIDTH = 70;
	/** Start date table label. {@link String} */
	private static final String START_LABEL = "Start";
	/** Start date table column width. {@link Integer} */
	private static final Integer START_WIDTH = 160;
	/** End date table label. {@link String} */
	private static final String END_LABEL = "End";
	/** End date table column width. {@link Integer} */
	private static final Integer END_WIDTH = 160;
	/** Label for the table column showing the channel that was calibrated. {@link String} */
	private static final String TYPE_LABEL = "Channel";
	/** Table column width of the channel that was calibrated. {@link Integer} */
	private static final Integer TYPE_WIDTH = 70;

	/** Predefined array of bath names to select from. */
	private static final String[] BATH_NAMES = { "Bath1", "Bath2", "Bath3", "Bath4" };
	/** This class debugging logger. {@link Logger} */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/** The current {@link Display}. {@link Display} */
	private Display display = Display.getCurrent();
	/** The default background color for forms and section {@link Composite composites}. */
	private Color white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	/** The database writer class instance. It is an {@link IDatabaseWriter} class instance. */
	private IDatabaseWriter db = new DatabaseWriter();
	/** A {@link Object}[] of {@link Object}[] holding the rows of the 'Immersion Table'. It is retrieved from the database by the {@link TCalNodeDatabaseSearchPage.RetrieveListener
	 * RetrieveListener}. */
	private static Object[] immersionObjects = null;
	/** A {@link Object}[] of {@link Object}[] holding the rows of the 'Calibration Table'. It is retrieved from the database by the {@link TCalNodeDatabaseSearchPage.RetrieveListener
	 * RetrieveListener}. */
	private static Object[] calibrationObjects = null;
	/** 'true' if the logger serial number search criterion is used and 'false' otherwise. It is a {@code boolean}. */
	private static boolean isLoggerChecked = false;
	/** 'true' if the bath search criterion is used and 'false' otherwise. It is a {@code boolean}. */
	private static boolean isBathChecked = false;
	/** 'true' if the calibration ID number search criterion is used and 'false' otherwise. It is a {@code boolean}. */
	private static boolean isCalibrationIDChecked = false;
	/** 'true' if the date search criterion is used and 'false' otherwise. It is a {@code boolean}. */
	private static boolean isDateChecked = false;
	/** 'true' if the time of day search criterion is used and 'false' otherwise. The time can only be checked together with the date. It is a {@code boolean}. */
	private static boolean isTimeChecked = false;
	/** The logger serial number entered as search criterion. It is a {@link String}. */
	private static String loggerID = "";
	/** The index of the selected bath in the {@link #BATH_NAMES} array. It is an {@code int}. */
	private static int bathIndex = 0;
	/** The calibration ID number entered as search criterion. It is a {@link String}. */
	private static String calibID = "";
	/** The date selected as search criterion. It is a {@link Date}. */
	private static Date date = null;
	/** The date and time of day selected as search criterion. It is a {@link Date}. */
	private static Date time = null;

	/** The calibration report model. It is a {@link TCalCalibrationModel}. */
	private TCalCalibrationModel calibrationModel;
	/** The managed form of this page. It is an {@link IManagedForm}. */
	protected IManagedForm managedForm;
	/** The scrolled form that contains all controls of this page. It is a {@link ScrolledForm}. */
	protected ScrolledForm form;
	/** The main container {@link Composite}, set as the content of the {@link #form}. It is a {@link Composite}. */
	protected Composite compositeMain;
	/** The bottom {@link Composite} that contains both the calibration and immersion tables. It is a {@link Composite}. */
	protected Composite compositeBottom;
	/** The {@link Composite} holding the load button at the bottom of this search page. It is a {@link Composite}. */
	protected Composite compositeButtonRetrieval;
	/** The logger serial number search criterion field. It is a {@link Text}. */
	protected Text serialText;
	/** The calibration ID number search criterion field. It is a {@link Text}. */
	protected Text calibrationIDText;
	/** The bath search criterion field. It is a {@link Combo}. */
	protected Combo bathCombo;
	protected Combo temperatureChannelsCombo;
	protected Spinner samplesSpinner;
	/** The time of day search criterion field. It is a {@link DateTime}. */
	protected DateTime startTime;
	/** The date search criterion field. It is a {@link DateTime}. */
	protected DateTime startDate;
	/** Check box to include the logger serial number in the search criteria. It is a {@link Button}. */
	protected Button serialCheckButton;
	/** Check box to include the bath in the search criteria. It is a {@link Button}. */
	protected Button bathCheckButton;
	/** Check box to include the calibration ID in the search criteria. When checked, all other criteria are disabled. It is a {@link Button}. */
	protected Button calibrationIDButton;
	/** Check box to include the date in the search criteria. It is a {@link Button}. */
	protected Button dateButton;
	/** Check box to include the time of day in the search criteria. It is a {@link Button}. */
	protected Button timeButton;
	/** This button retrieves the {@link #calibrationTable calibration} and {@link #immersionTable immersion} rows matching the search criteria of this page. It is a {@link Button}. */
	protected Button retrieveDataButton;
	/** This button loads the data of the selected calibration or immersion row. It is a {@link Button}. */
	protected Button loadDataButton;
	/** Label for status messages of the data collection. It is a {@link Label}. */
	protected Label retrieveStatusLabel;
	/** Label of the logger serial number search field. It is a {@link Label}. */
	protected Label loggerSerialNumberLabel;
	/** Label of the bath search field. It is a {@link Label}. */
	protected Label bathLabel;
	/** Label of the calibration ID search field. It is a {@link Label}. */
	protected Label calibrationIDLabel;
	/** Label of the date search field. It is a {@link Label} */
	protected Label dateLabel;
	/** Label of the time search field. It is a {@link Label} */
	protected Label timeLabel;
	/** This table viewer shows the calibration rows found by the {@link #retrieveDataButton} button. It is a {@link TableViewer}. */
	private TableViewer calibrationTableViewer;
	/** The calibration table shown by the {@link #calibrationTableViewer}. It is a {@link Table}. */
	private Table calibrationTable;
	/** This table viewer shows the immersion rows found by the {@link #retrieveDataButton} button. It is a {@link TableViewer}. */
	private TableViewer immersionTableViewer;
	/** The immersion table shown by the {@link #immersionTableViewer}. It is a {@link Table}. */
	private Table immersionTable;

	/** The serial number of the logger of the loaded record. It is an {@link Integer}. */
	protected Integer serialNumber;
	protected Integer[] tempChannelsAvailable;
	/** The sample size for the standard deviation trace. It is an {@link Integer}. */
	protected Integer loggerSampleSize = 100;
	/** The logger serial number search criterion. It is an {@link Integer}. */
	protected Integer serial = null;
	/** The bath search criterion, or the bath of the loaded record. It is a {@link String}. */
	protected String bathName = null;
	/** The SPRT of the bath of the loaded record. It is a {@link String}. */
	protected String sprtName = null;
	/** The calibration ID search criterion. It is an {@link Integer}. */
	protected Integer calibrationID = null;
	/** The date search criterion, or the start time of the loaded record, in milliseconds. It is an {@link Long}. */
	protected Long dateInMillis = null;
	/** The date and time search criterion, or the end time of the loaded record, in milliseconds. It is an {@link Long}. */
	protected Long dateAndTimeInMillis = null;
	/** The logger data of the loaded record. It is a {@link ITCalDataset}. */
	protected ITCalDataset loggerResults = null;
	/** The bath data for the {@link #loggerResults logger results}. It is a {@link IDataset}. */
	protected IDataset bathResults = null;
	/** The logger channel under test. It is a {@link IRuskinChannel}. */
	protected IRuskinChannel loggerChannel;
	/** The bath channel used as a reference for the {@link #loggerChannel}. This channel is derived from {@link #bathResults}. It is a {@link IRuskinChannel}. */
	protected IRuskinChannel bathChannel;
	/** The index of the channel selected for calibration. It is an {@link Integer}. */
	protected Integer channelIndex;
	/** The calibration marker details of the loaded calibration. Each entry is an {@link Object}[] whose first two values are a time in milliseconds and a length in seconds. */
	protected Object[] calPoints = null;
	/** For each calibration marker, the index of the logger sample at the marker's end time. It is an {@link Integer}[] array. */
	protected Integer[] calibrationPoints = null;
	/** The immersion ID of the loaded record. It is an {@link Integer}. */
	protected Integer immersionIDselected = null;
	/** The model type of the logger to calibrate. It is a {@link String}. */
	protected String loggerModel = null;
	/** The selection listener of the search criteria check boxes. It is a {@link CheckListener}. */
	protected CheckListener checkListener = new CheckListener();
	/** The selection listener of the {@link #retrieveDataButton}. It is a {@link RetrieveListener}. */
	protected RetrieveListener retrieveListener = new RetrieveListener();
	/** The selection listener of the {@link #loadDataButton}. It is a {@link LoadListener}. */
	protected LoadListener loadListener = new LoadListener();

	/**
	 * Creates a new instance of an {@link TCalNodeDatabaseSearchPage} table search page as a child of the given {@code FormEditor} parent.
	 * @param editor The parent editor that contains this page. It is a {@link FormEditor}.
	 * @param id the unique identifier of the page. It is a {@link String}.
	 * @param title the title of this page. It is a {@link String}.
	 * @param calibrationModel the logger calibration model which holds all settings related to the calibration. It is a {@link TCalCalibrationModel}.
	 */
	public TCalNodeDatabaseSearchPage(final FormEditor editor, final String id, final String title, final TCalCalibrationModel calibrationModel) {
		// Pass up using super keyword.
		super(editor, id, title);
		// Set an instance variable.
		this.calibrationModel = calibrationModel;
	}

	/**
	 * Controls are created top to bottom: the criteria, the Collect Data button, the immersion
	 * table, the calibration table and the load button. getPreviousSelections runs last because it
	 * touches all of them.
	 */
	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		// Pass method call up using super keyword.
		super.createFormContent(managedForm);

		// Set instance variables.
		this.managedForm = managedForm;
		this.form = managedForm.getForm();
		final GridLayout bodyLayout = new GridLayout();
		bodyLayout.marginLeft = 0;
		bodyLayout.marginTop = 0;
		this.form.getBody().setLayout(bodyLayout);
		this.form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		// The highest level composite that holds everything for this editor page.
		this.compositeMain = new Composite(this.form.getBody(), SWT.None);
		final GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1;
		mainLayout.makeColumnsEqualWidth = false;
		mainLayout.marginTop = 0;
		mainLayout.marginLeft = 0;
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		this.compositeMain.setLayout(mainLayout);
		this.compositeMain.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.compositeMain.setBackground(this.white);
		this.form.setContent(this.compositeMain);

		// *******************************************************************************************//
		// The composite that contains the search criteria controls. //
		// *******************************************************************************************//
		final Composite compositeSearchControls = new Composite(this.compositeMain, SWT.BORDER);
		final GridLayout searchLayout = new GridLayout();
		searchLayout.numColumns = 2;
		searchLayout.makeColumnsEqualWidth = false;
		searchLayout.verticalSpacing = 0;
		searchLayout.marginTop = 0;
		compositeSearchControls.setLayout(searchLayout);
		compositeSearchControls.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		compositeSearchControls.setBackground(this.white);

		// *******************************************************************************************//
		// Left column: logger serial number, bath and calibration ID criteria. //
		// *******************************************************************************************//
		final Composite compositeCheckBoxes = new Composite(compositeSearchControls, SWT.None);
		final GridLayout checkBoxLayout = new GridLayout();
		checkBoxLayout.numColumns = 3;
		checkBoxLayout.makeColumnsEqualWidth = false;
		checkBoxLayout.verticalSpacing = 0;
		compositeCheckBoxes.setLayout(checkBoxLayout);
		compositeCheckBoxes.setLayoutData(new GridData());
		compositeCheckBoxes.setBackground(this.white);

		// *******************************************************************************************//
		// Logger serial number criterion.
		// *******************************************************************************************//
		this.serialCheckButton = new Button(compositeCheckBoxes, SWT.CHECK);
		this.serialCheckButton.addSelectionListener(this.checkListener);
		this.loggerSerialNumberLabel = new Label(compositeCheckBoxes, SWT.NONE);
		final GridData loggerSNLabelData = new GridData();
		this.loggerSerialNumberLabel.setLayoutData(loggerSNLabelData);
		this.loggerSerialNumberLabel.setText("Logger S/N: ");
		this.loggerSerialNumberLabel.setBackground(this.white);
		this.loggerSerialNumberLabel.setEnabled(false);

		// -- Logger serial number text box -- //
		this.serialText = new Text(compositeCheckBoxes, SWT.BORDER);
		final GridData loggerRangeData = new GridData();
		loggerRangeData.minimumWidth = 100;
		loggerRangeData.widthHint = 100;
		this.serialText.setLayoutData(loggerRangeData);
		this.serialText.setEnabled(false);
		this.serialText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				// The text is copied to a static field on every change, so it survives the page
				// being rebuilt.
				loggerID = TCalNodeDatabaseSearchPage.this.serialText.getText();
			}

		});

		// *******************************************************************************************//
		// Bath criterion.
		// *******************************************************************************************//
		this.bathCheckButton = new Button(compositeCheckBoxes, SWT.CHECK);
		// -- Choose to use bath data -- //
		this.bathCheckButton.addSelectionListener(this.checkListener);
		this.bathLabel = new Label(compositeCheckBoxes, SWT.NONE);
		final GridData bathLabelData = new GridData();
		this.bathLabel.setLayoutData(bathLabelData);
		this.bathLabel.setText("Bath: ");
		this.bathLabel.setBackground(this.white);
		this.bathLabel.setEnabled(false);
		this.bathCombo = new Combo(compositeCheckBoxes, SWT.DROP_DOWN);
		final GridData bathComboData = new GridData();
		this.bathCombo.setLayoutData(bathComboData);
		this.bathCombo.setItems(BATH_NAMES);
		// The first bath is set before the modify listener is attached, so bathIndex keeps its
		// stored value until getPreviousSelections restores it.
		this.bathCombo.setText(this.bathCombo.getItem(0));
		this.bathCombo.setEnabled(false);
		this.bathCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				// Remember the selected bath, if one of the list items is selected.
				final int i = TCalNodeDatabaseSearchPage.this.bathCombo.getSelectionIndex();
				// A typed text that matches no item gives index -1. The last picked index is then
				// kept.
				if (i >= 0) {
					bathIndex = i;
				}
			}

		});

		// *******************************************************************************************//
		// Calibration ID criterion.
		// *******************************************************************************************//
		this.calibrationIDButton = new Button(compositeCheckBoxes, SWT.CHECK);
		this.calibrationIDButton.addSelectionListener(this.checkListener);
		this.calibrationIDLabel = new Label(compositeCheckBoxes, SWT.NONE);
		final GridData calibrationIDLabelData = new GridData();
		this.calibrationIDLabel.setLayoutData(calibrationIDLabelData);
		this.calibrationIDLabel.setText("Calibration ID: ");
		this.calibrationIDLabel.setBackground(this.white);
		this.calibrationIDLabel.setEnabled(false);

		// -- Calibration ID text box -- //
		this.calibrationIDText = new Text(compositeCheckBoxes, SWT.BORDER);
		final GridData calibrationIDRangeData = new GridData();
		calibrationIDRangeData.minimumWidth = 100;
		calibrationIDRangeData.widthHint = 100;
		this.calibrationIDText.setLayoutData(calibrationIDRangeData);
		this.calibrationIDText.setEnabled(false);
		this.calibrationIDText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				calibID = TCalNodeDatabaseSearchPage.this.calibrationIDText.getText();
			}

		});

		// *******************************************************************************************//
		// Right column: date and time criteria.
		// *******************************************************************************************//
		final Composite compositionCheckButtons = new Composite(compositeSearchControls, SWT.None);
		final GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.numColumns = 2;
		buttonsLayout.makeColumnsEqualWidth = false;
		buttonsLayout.verticalSpacing = 0;
		compositionCheckButtons.setLayout(buttonsLayout);
		compositionCheckButtons.setLayoutData(new GridData());
		compositionCheckButtons.setBackground(this.white);

		// *******************************************************************************************//
		// Date and time controls.
		// *******************************************************************************************//
		final Composite innerControls = new Composite(compositionCheckButtons, SWT.None);
		final GridLayout controlLayout = new GridLayout();
		controlLayout.numColumns = 3;
		controlLayout.makeColumnsEqualWidth = false;
		controlLayout.verticalSpacing = 0;
		innerControls.setLayout(controlLayout);
		innerControls.setLayoutData(new GridData());
		innerControls.setBackground(this.white);

		this.dateButton = new Button(innerControls, SWT.CHECK);
		this.dateButton.addSelectionListener(this.checkListener);

		// *******************************************************************************************//
		// Date criterion.
		// *******************************************************************************************//
		this.dateLabel = new Label(innerControls, SWT.NONE);
		this.dateLabel.setText("Date: ");
		this.dateLabel.setBackground(this.white);
		this.dateLabel.setEnabled(false);
		this.startDate = new DateTime(innerControls, SWT.BORDER | SWT.DATE);
		this.startDate.setLayoutData(new GridData());
		this.startDate.setEnabled(false);

		// Add listener to set date
		this.startDate.addSelectionListener(new SelectionListener() {

			// date is only set when the user changes the control. Until then it stays null and the
			// control is not restored.
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// On date selection, store it
				date = new Date();
				// The Date year counts from 1900. SWT DateTime and Date both number months from 0,
				// so the month is passed unchanged.
				date.setYear(TCalNodeDatabaseSearchPage.this.startDate.getYear() - 1900);
				date.setMonth(TCalNodeDatabaseSearchPage.this.startDate.getMonth());
				date.setDate(TCalNodeDatabaseSearchPage.this.startDate.getDay());
				date.setHours(0);
				date.setMinutes(0);
				date.setSeconds(0);
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		this.timeButton = new Button(innerControls, SWT.CHECK);
		this.timeButton.addSelectionListener(this.checkListener);
		// The time check box is enabled only while the date check box is checked.
		this.timeButton.setEnabled(false);

		// *******************************************************************************************//
		// Time of day criterion.
		// *******************************************************************************************//
		this.timeLabel = new Label(innerControls, SWT.NONE);
		this.timeLabel.setText("Time: ");
		this.timeLabel.setBackground(this.white);
		this.timeLabel.setEnabled(false);
		this.startTime = new DateTime(innerControls, SWT.BORDER | SWT.TIME);
		this.startTime.setLayoutData(new GridData());
		this.startTime.setEnabled(false);

		// Add listener to set date and time
		this.startTime.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// On time selection, store it
				time = new Date();
				// The day comes from the date control and only the clock comes from the time
				// control.
				time.setYear(TCalNodeDatabaseSearchPage.this.startDate.getYear() - 1900);
				time.setMonth(TCalNodeDatabaseSearchPage.this.startDate.getMonth());
				time.setDate(TCalNodeDatabaseSearchPage.this.startDate.getDay());
				time.setHours(TCalNodeDatabaseSearchPage.this.startTime.getHours());
				time.setMinutes(TCalNodeDatabaseSearchPage.this.startTime.getMinutes());
				time.setSeconds(TCalNodeDatabaseSearchPage.this.startTime.getSeconds());
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {

			}
		});

		// *******************************************************************************************//
		// Button that runs the search.
		// *******************************************************************************************//

		this.retrieveDataButton = new Button(this.compositeMain, SWT.PUSH);
		this.retrieveDataButton.setText("Collect Data");
		this.retrieveDataButton.addSelectionListener(this.retrieveListener);
		this.retrieveDataButton.setBackground(this.white);
		// The button stays disabled until updateCheckboxes finds at least one criterion checked.
		this.retrieveDataButton.setEnabled(false);

		// *******************************************************************************************//
		// Bottom composite with the result tables.
		// *******************************************************************************************
		this.compositeBottom = new Composite(this.compositeMain, SWT.NULL);
		final GridLayout bottomLayout = new GridLayout();
		bottomLayout.numColumns = 1;
		bottomLayout.makeColumnsEqualWidth = false;
		bottomLayout.verticalSpacing = 0;
		bottomLayout.marginTop = 0;
		bottomLayout.marginLeft = 0;
		bottomLayout.marginHeight = 0;
		bottomLayout.marginWidth = 0;
		this.compositeBottom.setLayout(bottomLayout);
		final GridData compositeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.compositeBottom.setLayoutData(compositeData);
		this.compositeBottom.setBackground(this.white);

		// First set up the immersion table
		this.createImmersionTableSection(this.compositeBottom);
		// Second set up the calibration table
		this.createCalibrationTableSection(this.compositeBottom);

		// Initial population will be blank.
		this.immersionTableViewer.setInput(null);
		this.immersionTableViewer.refresh(true);

		// *******************************************************************************************//
		// Composite for the load button.
		// *******************************************************************************************//

		this.compositeButtonRetrieval = new Composite(this.compositeBottom, SWT.NULL);
		final GridLayout retLayout = new GridLayout();
		retLayout.numColumns = 2;
		retLayout.makeColumnsEqualWidth = false;
		retLayout.verticalSpacing = 0;
		retLayout.marginTop = 0;
		retLayout.marginLeft = 0;
		retLayout.marginHeight = 0;
		retLayout.marginWidth = 0;
		this.compositeButtonRetrieval.setLayout(retLayout);
		final GridData retButtonData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.compositeButtonRetrieval.setLayoutData(retButtonData);
		this.compositeButtonRetrieval.setBackground(this.white);

		// *******************************************************************************************//
		// Button that loads the data of the selected row.
		// *******************************************************************************************//
		this.loadDataButton = new Button(this.compositeButtonRetrieval, SWT.PUSH);
		this.loadDataButton.setText("Load Data");
		this.loadDataButton.addSelectionListener(this.loadListener);
		this.loadDataButton.setBackground(this.white);
		this.retrieveStatusLabel = new Label(this.compositeButtonRetrieval, SWT.NONE);
		this.retrieveStatusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.retrieveStatusLabel.setBackground(this.white);

		// Restore the results of the previous search.
		this.immersionTableViewer.setInput(immersionObjects);
		// immersionObjects and calibrationObjects are static. Every instance of this page, and a
		// page whose content is created again, shows the last search results.
		this.calibrationTableViewer.setInput(calibrationObjects);

		// Retrieve previous user selections.
		this.getPreviousSelections();

	}

	/** Retrieve previously selected values. */
	private void getPreviousSelections() {
		// If cal. ID selected
		if (isCalibrationIDChecked) {
			// When the calibration ID was checked, only that box is restored, because the other
			// criteria are disabled while it is checked.
			this.calibrationIDButton.setSelection(true);
		} else {
			if (isLoggerChecked)
				this.serialCheckButton.setSelection(true);
			if (isBathChecked)
				this.bathCheckButton.setSelection(true);
			// The time box is restored only together with the date box, which matches the rule
			// enforced in updateCheckboxes.
			if (isDateChecked) {
				this.dateButton.setSelection(true);
				if (isTimeChecked)
					this.timeButton.setSelection(true);
			}
		}
		// Update checkboxes
		this.updateCheckboxes();

		// Set Calibration ID Text.
		this.calibrationIDText.setText(calibID);
		// Set Logger Serial Text and Bath combo
		this.serialText.setText(loggerID);
		// bathIndex only changes when a list item is picked. A name typed into the editable combo
		// is used by the search but is not remembered here.
		this.bathCombo.select(bathIndex);
		// Set Date and Time.
		if (date != null)
			this.startDate.setDate(date.getYear() + 1900, date.getMonth(), date.getDate());
		// Only the clock is restored here. The day was restored from date above.
		if (time != null)
			this.startTime.setTime(time.getHours(), time.getMinutes(), time.getSeconds());
	}

	// Update checkboxes
	private void updateCheckboxes() {
		// state of cal ID text box
		this.calibrationIDLabel.setEnabled(this.calibrationIDButton.getSelection());
		this.calibrationIDText.setEnabled(this.calibrationIDButton.getSelection());
		this.calibrationIDText.setEditable(this.calibrationIDButton.getSelection());
		// If cal ID is not checked
		if (!this.calibrationIDButton.getSelection()) {
			// Update serial text box
			this.serialCheckButton.setEnabled(true);
			this.loggerSerialNumberLabel.setEnabled(this.serialCheckButton.getSelection());
			this.serialText.setEnabled(this.serialCheckButton.getSelection());
			this.serialText.setEditable(this.serialCheckButton.getSelection());
			// Update bath combo
			this.bathCheckButton.setEnabled(true);
			this.bathLabel.setEnabled(this.bathCheckButton.getSelection());
			this.bathCombo.setEnabled(this.bathCheckButton.getSelection());
			// Update time/date
			this.dateButton.setEnabled(true);
			// If date button enabled and selected
			if (this.dateButton.isEnabled() && this.dateButton.getSelection()) {
				this.dateLabel.setEnabled(this.dateButton.getSelection());
				this.startDate.setEnabled(this.dateButton.getSelection());
				// Update time button
				this.timeButton.setEnabled(true);
				// If time button enabled and selected
				if (this.timeButton.isEnabled() && this.timeButton.getSelection()) {
					this.timeLabel.setEnabled(this.dateButton.getSelection());
					this.startTime.setEnabled(this.timeButton.getSelection());
					// If time button is unselected
				} else {
					this.timeLabel.setEnabled(false);
					this.startTime.setEnabled(false);
				}
				// If date button unselected
			} else {
				this.dateLabel.setEnabled(this.dateButton.getSelection());
				this.startDate.setEnabled(this.dateButton.getSelection());
				// Update time button
				this.timeButton.setEnabled(false);
				// Unchecking the date also unchecks the time, so the time can only be a criterion
				// together with the date.
				this.timeButton.setSelection(false);
				this.timeLabel.setEnabled(false);
				this.startTime.setEnabled(false);
			}
		} else {
			// Update logger serial, bath number, date and time checkboxes
			this.serialCheckButton.setEnabled(false);
			this.loggerSerialNumberLabel.setEnabled(false);
			this.serialText.setEnabled(false);
			this.serialText.setEditable(false);
			this.bathCheckButton.setEnabled(false);
			this.bathLabel.setEnabled(false);
			this.bathCombo.setEnabled(false);
			this.dateButton.setEnabled(false);
			this.timeButton.setEnabled(false);
			this.dateLabel.setEnabled(false);
			this.timeLabel.setEnabled(false);
			this.startDate.setEnabled(false);
			this.startTime.setEnabled(false);
		}
		// If atleast one checkbox is checked, enable the Retrieve button
		if (!this.dateButton.getSelection() && !this.timeButton.getSelection() && !this.calibrationIDButton.getSelection() && !this.bathCheckButton.getSelection() && !this.serialCheckButton.getSelection())
			this.retrieveDataButton.setEnabled(false);
		else
			this.retrieveDataButton.setEnabled(true);
		// Store checkbox values to use later
		isLoggerChecked = this.serialCheckButton.getSelection();
		isBathChecked = this.bathCheckButton.getSelection();
		isCalibrationIDChecked = this.calibrationIDButton.getSelection();
		isDateChecked = this.dateButton.getSelection();
		isTimeChecked = this.timeButton.getSelection();
	}

	/**
	 * This creates the calibration table section, below the search criteria of this page.
	 * @param compositeBottom the parent composite that contains the calibration table. It is a {@link Composite}.
	 */
	private void createCalibrationTableSection(final Composite compositeBottom) {
		// Label
		final Label calibrationLabel = new Label(compositeBottom, SWT.NONE);
		calibrationLabel.setText("Calibration Table");
		calibrationLabel.setBackground(this.white);

		// Create the SWT Table
		this.calibrationTable = new Table(compositeBottom, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

		// Second step, attach the viewer to the native SWT Table
		this.calibrationTableViewer = new TableViewer(this.calibrationTable);

		// Third step, specify layout of the table
		final GridData immersionTableLayoutData = new GridData(SWT.LEFT, SWT.FILL, false, true);
		// Both tables get the same fixed height hint of 85 pixels and take their columns from
		// layoutImmersionTable.
		immersionTableLayoutData.heightHint = 85;
		this.calibrationTableViewer.getTable().setLayoutData(immersionTableLayoutData);
		this.layoutImmersionTable(this.calibrationTableViewer.getTable());

		// Forth step, create the Data Provider
		final ImmersionDataProvider plotZoomProvider = new ImmersionDataProvider();
		this.calibrationTableViewer.setContentProvider(plotZoomProvider);
		this.calibrationTableViewer.setLabelProvider(plotZoomProvider);

		// *******************************************************************************************//
		// Add listeners to the calibration table.
		// *******************************************************************************************//

		// Hovering the table shows a tooltip
		this.calibrationTableViewer.getTable().addListener(SWT.MouseMove, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				// Get the position relative to the table
				final Point coordinates = new Point(event.x, event.y);
				// Get the item
				if (TCalNodeDatabaseSearchPage.this.calibrationTableViewer.getTable().getItem(coordinates) == null) {
					// A null tooltip hides the text when the pointer is below the last row.
					// Otherwise the last hovered cell's text would stay.
					TCalNodeDatabaseSearchPage.this.calibrationTableViewer.getTable().setToolTipText(null);
					return;
				}
				if (TCalNodeDatabaseSearchPage.this.calibrationTableViewer.getCell(coordinates) != null)
					TCalNodeDatabaseSearchPage.this.calibrationTableViewer.getTable().setToolTipText(TCalNodeDatabaseSearchPage.this.calibrationTableViewer.getCell(coordinates).getText());
			}
		});

		// Selecting a calibration row clears the immersion selection
		this.calibrationTable.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(final Event arg0) {
				// setSelection with -1 selects no row, so at most one table has a selection when
				// Load Data is pressed. A programmatic selection fires no SWT.Selection event, so
				// the two listeners do not call each other.
				TCalNodeDatabaseSearchPage.this.immersionTable.setSelection(-1);
			}

		});

	}

	/**
	 * This creates the immersion table section, below the search criteria of this page.
	 * @param compositeBottom the parent composite that contains the immersion table. It is a {@link Composite}.
	 */
	private void createImmersionTableSection(final Composite compositeBottom) {
		// Label
		final Label immersionLabel = new Label(compositeBottom, SWT.NONE);
		immersionLabel.setText("Immersion Table");
		immersionLabel.setBackground(this.white);

		// Create the SWT Table
		this.immersionTable = new Table(compositeBottom, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

		// Second step, attach the viewer to the native SWT Table
		this.immersionTableViewer = new TableViewer(this.immersionTable);

		// Third step, specify layout of the table
		final GridData immersionTableLayoutData = new GridData(SWT.LEFT, SWT.FILL, false, true);
		immersionTableLayoutData.heightHint = 85;
		this.immersionTableViewer.getTable().setLayoutData(immersionTableLayoutData);
		this.layoutImmersionTable(this.immersionTableViewer.getTable());

		// Forth step, create the Data Provider
		final ImmersionDataProvider plotZoomProvider = new ImmersionDataProvider();
		this.immersionTableViewer.setContentProvider(plotZoomProvider);
		this.immersionTableViewer.setLabelProvider(plotZoomProvider);

		// *****************************************************************************************//
		// Add listeners to the immersion table.
		// *****************************************************************************************//

		// Hovering the table shows a tooltip
		this.immersionTableViewer.getTable().addListener(SWT.MouseMove, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				// Get the position relative to the table
				final Point coordinates = new Point(event.x, event.y);
				// Get the item
				if (TCalNodeDatabaseSearchPage.this.immersionTableViewer.getTable().getItem(coordinates) == null) {
					TCalNodeDatabaseSearchPage.this.immersionTableViewer.getTable().setToolTipText(null);
					return;
				}
				if (TCalNodeDatabaseSearchPage.this.immersionTableViewer.getCell(coordinates) != null)
					TCalNodeDatabaseSearchPage.this.immersionTableViewer.getTable().setToolTipText(TCalNodeDatabaseSearchPage.this.immersionTableViewer.getCell(coordinates).getText());
			}
		});

		// Selecting an immersion row clears the calibration selection
		this.immersionTable.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(final Event arg0) {
				// This mirrors the calibration table listener: it keeps the selection in a single
				// table.
				TCalNodeDatabaseSearchPage.this.calibrationTable.setSelection(-1);
			}

		});
	}

	/**
	 * This method creates the columns of the supplied table.
	 * @param table the table to lay out. It is a {@link Table}.
	 */
	private void layoutImmersionTable(final Table table) {
		// Use the default Unicode font
		table.setFont(FontConstants.getDefaultUnicodeFont());
		// Create a spacer column, the first column
		new TableColumn(table, SWT.LEFT);
		// Create the ID Column Table. Next or second column.
		final TableColumn tableColumnImmersionID = new TableColumn(table, SWT.LEFT);
		tableColumnImmersionID.setText(IMMERSION_LABEL);
		tableColumnImmersionID.setWidth(IMMERSION_WIDTH);
		// Create Serial Number Column Table. Next or third column.
		final TableColumn tableColumnSerial = new TableColumn(table, SWT.LEFT);
		tableColumnSerial.setText(SERIAL_LABEL);
		tableColumnSerial.setWidth(SERIAL_WIDTH);
		// Create Type Column Table. Next or forth column.
		final TableColumn tableColumnType = new TableColumn(table, SWT.LEFT);
		tableColumnType.setText(TYPE_LABEL);
		tableColumnType.setWidth(TYPE_WIDTH);
		// Create Bath Column Table. Next or fifth column.
		final TableColumn tableColumnBath = new TableColumn(table, SWT.LEFT);
		tableColumnBath.setText(BATH_LABEL);
		tableColumnBath.setWidth(BATH_WIDTH);
		// Create Start Date/time Column Table. Next or sixth column.
		final TableColumn tableColumnStart = new TableColumn(table, SWT.LEFT);
		tableColumnStart.setText(START_LABEL);
		tableColumnStart.setWidth(START_WIDTH);
		// Create End Date/time Column Table. Next or seventh column.
		final TableColumn tableColumnEnd = new TableColumn(table, SWT.LEFT);
		tableColumnEnd.setText(END_LABEL);
		tableColumnEnd.setWidth(END_WIDTH);
		// Set the table headers to be visible and with grid lines.
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * This method writes the loggers settings to the model.
	 */
	public void writeSettingsToModel() {
		// This is called from the background thread in populate. An immersion load does not reset
		// loggerSampleSize, so the previous load's value, or 100 at first, is written.
		this.calibrationModel.setBathName(this.bathName);
		this.calibrationModel.setSprtName(this.sprtName);
		this.calibrationModel.setStartTimeInMillis(this.dateInMillis);
		this.calibrationModel.setEndTimeInMillis(this.dateAndTimeInMillis);
		this.calibrationModel.setDataset(this.loggerResults);
		this.calibrationModel.setCalibrationPoints(this.calibrationPoints);
		this.calibrationModel.setSTDSampleSize(this.loggerSampleSize);
		this.calibrationModel.setSerialNumber(this.serialNumber);
		this.calibrationModel.setImmersionID(this.immersionIDselected);
		this.calibrationModel.setLoggerModel(this.loggerModel);
	}

	/**
	 * This class updates the search controls when a check box is selected or deselected.
	 */
	private class CheckListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(final SelectionEvent arg0) {
		}

		/**
		 * Every check box shares this listener. updateCheckboxes recomputes all control states
		 * from the current selections, so the order of toggling does not matter.
		 */
		@Override
		public void widgetSelected(final SelectionEvent arg0) {
			// Update checkboxes
			TCalNodeDatabaseSearchPage.this.updateCheckboxes();
		}
	}

	/**
	 * This thread retrieves the logger and bath data of the loaded record from the database.
	 */
	class DataCollectionThread extends Thread {
		/** The calibration or immersion ID. It is an {@code int}. */
		private int id;
		/** Whether the ID is a calibration ID (true) or an immersion ID (false). It is a {@code boolean}. */
		private boolean isCalibration;

		/** Creates a thread for the given calibration or immersion ID. */
		public DataCollectionThread(final int id, final boolean isCalibration) {
			// The thread reads the page fields when populate runs, not when it is created. It
			// takes only the ID and the calibration flag as its own state.
			this.id = id;
			this.isCalibration = isCalibration;
		}

		/** Returns the name of the dataset. */
		private String getDatasetName() {
			// getDatasetName is called only from populate, after serialNumber was checked
			// non-null. An example result is "Calibration_12_34567_Bath3_Sprt3".
			return (this.isCalibration) ? "Calibration_" + this.id + "_" + TCalNodeDatabaseSearchPage.this.serialNumber.toString() + "_" + TCalNodeDatabaseSearchPage.this.bathName + "_" + TCalNodeDatabaseSearchPage.this.sprtName
					: "Immersion_" + this.id + "_" + TCalNodeDatabaseSearchPage.this.serialNumber.toString() + "_" + TCalNodeDatabaseSearchPage.this.bathName + "_" + TCalNodeDatabaseSearchPage.this.sprtName;
		}

		@Override
		public void run() {
			try {
				// If L2+ logger, switch db writer
				if (TCalNodeDatabaseSearchPage.this.db.getLoggerFirmwareVersion(TCalNodeDatabaseSearchPage.this.serialNumber) >= 10.0)
					TCalNodeDatabaseSearchPage.this.db = new L2DatabaseWriter();
				else
					TCalNodeDatabaseSearchPage.this.db = new DatabaseWriter();
				// db is an instance field. Each load picks the writer from the logger's firmware, and
				// later searches on this page use the writer of the last load. populate runs after the switch,
				// so its bath and logger queries use the writer that was chosen.
				this.populate();
			} finally {
				// *****************************************************************************************//
				// Re-enable the retrieve button.
				// *****************************************************************************************//
				TCalNodeDatabaseSearchPage.this.display.asyncExec(new Runnable() {

					@Override
					public void run() {
						// The retrieve button state is restored from the check boxes, and the load
						// button re-enabled, however the load ended, including when there are no
						// results or it failed.
						if (TCalNodeDatabaseSearchPage.this.compositeMain.isDisposed())
							return;
						TCalNodeDatabaseSearchPage.this.updateCheckboxes();
						TCalNodeDatabaseSearchPage.this.loadDataButton.setEnabled(true);
					}

				});
			}
		}

		/** Fetches the logger and bath data using the database writer and passes them to the calibration model. */
		private void populate() {
			// *****************************************************************************************//
			// Execute query using the loaded record.
			// *****************************************************************************************//
			if (TCalNodeDatabaseSearchPage.this.dateInMillis != null && TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis != null && TCalNodeDatabaseSearchPage.this.bathName != null && TCalNodeDatabaseSearchPage.this.sprtName != null
					&& TCalNodeDatabaseSearchPage.this.serialNumber != null) {
				// Get bath data.
				TCalNodeDatabaseSearchPage.this.bathResults = TCalNodeDatabaseSearchPage.this.db.retrieveBathData(TCalNodeDatabaseSearchPage.this.dateInMillis, TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis, TCalNodeDatabaseSearchPage.this.bathName, TCalNodeDatabaseSearchPage.this.sprtName);
				// Get logger data.
				TCalNodeDatabaseSearchPage.this.loggerResults = TCalNodeDatabaseSearchPage.this.db.retrieveLoggerData(TCalNodeDatabaseSearchPage.this.serialNumber, TCalNodeDatabaseSearchPage.this.channelIndex, TCalNodeDatabaseSearchPage.this.dateInMillis, TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis);
			} else {
				// Missing details: no results.
				TCalNodeDatabaseSearchPage.this.loggerResults = null;
				TCalNodeDatabaseSearchPage.this.bathResults = null;
			}
			// *****************************************************************************************//
			// Combine logger and bath results.
			// *****************************************************************************************//
			if (TCalNodeDatabaseSearchPage.this.loggerResults != null && TCalNodeDatabaseSearchPage.this.bathResults != null) {
				// 1st channel
				TCalNodeDatabaseSearchPage.this.loggerChannel = TCalNodeDatabaseSearchPage.this.loggerResults.getMeasuredChannel(0);
				// 1st channel
				TCalNodeDatabaseSearchPage.this.bathChannel = TCalNodeDatabaseSearchPage.this.bathResults.getMeasuredChannel(0);
				// Add reference (SPRT) channel to logger dataset.
				TCalNodeDatabaseSearchPage.this.loggerResults.addChannel(TCalNodeDatabaseSearchPage.this.bathChannel);
				// Add dataset filename.
				TCalNodeDatabaseSearchPage.this.loggerResults.setFilename(this.getDatasetName());
				// *****************************************************************************************//
				// Map each calibration marker to the index of the logger sample at its end time.
				// *****************************************************************************************//
				if (TCalNodeDatabaseSearchPage.this.calPoints != null) {
					TCalNodeDatabaseSearchPage.this.calibrationPoints = new Integer[TCalNodeDatabaseSearchPage.this.calPoints.length];
					// Iterate through each marker point.
					for (int i = 0; i < TCalNodeDatabaseSearchPage.this.calibrationPoints.length; i++) {
						final Object[] point = (Object[]) TCalNodeDatabaseSearchPage.this.calPoints[i];
						// The marker end time is its start in milliseconds plus its length in
						// seconds times 1000. For example, a start of 1,000,000 ms and a length of
						// 60 s gives 1,060,000 ms. The logger sample must have exactly this X
						// value. If no sample matches, the entry in calibrationPoints stays null.
						// The loop overwrites the model's sample size once per marker, so the last
						// marker's length is left. writeSettingsToModel then sets the sample size
						// again from loggerSampleSize, so that is the value the model keeps.
						final Long markTime = (((Long) point[0])) + (((((Integer) point[1]).intValue()) * 1000));
						// Search for this x mark.
						for (int l = 0; l < TCalNodeDatabaseSearchPage.this.loggerChannel.getItemCount(); l++) {
							// If matched, then set the calibration point.
							if (Long.valueOf(TCalNodeDatabaseSearchPage.this.loggerChannel.getX(l).longValue()).equals(markTime)) {
								TCalNodeDatabaseSearchPage.this.calibrationPoints[i] = Integer.valueOf(l);
								break;
							}
						}
						// Overwrite the existing Std Dev Sample size.
						TCalNodeDatabaseSearchPage.this.calibrationModel.setSTDSampleSize(((Integer) point[1]));
					}
				}
				// Write settings to the calibration model before plotting.
				TCalNodeDatabaseSearchPage.this.writeSettingsToModel();
				// Draw the combined result into a single plot.
				TCalNodeDatabaseSearchPage.this.calibrationModel.plotDataset();
			} else if (TCalNodeDatabaseSearchPage.this.loggerResults == null)
				TCalNodeDatabaseSearchPage.this.display.asyncExec(new Runnable() {

					// Only a missing logger dataset is reported. When logger data exists but bath
					// data does not, nothing is plotted and no message is set.
					@Override
					public void run() {
						// The page may be closed before the background query ends. Touching
						// disposed widgets would throw SWTException.
						if (TCalNodeDatabaseSearchPage.this.compositeMain.isDisposed())
							return;
						TCalNodeDatabaseSearchPage.this.retrieveStatusLabel.setText("Criteria yielded no logger results.");
					}

				});

		}
	}

	/**
	 * This listener loads the selected row of either the calibration or the immersion table. The details of the row are stored and a {@link DataCollectionThread} is started to retrieve and plot
	 * its data.
	 */
	class LoadListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {

			// If neither table has a row selected, id stays 0 and isCal stays false. The thread
			// still starts, using whatever the shared fields hold from the last search or load.
			int id = 0;
			boolean isCal = false;
			// *****************************************************************************************//
			// Calibration table selection.
			// *****************************************************************************************//
			if (TCalNodeDatabaseSearchPage.this.calibrationTable.getSelectionCount() > 0) {
				// The columns of a row are read by position: 0 is the ID, 1 the serial, 2 the
				// channel, 3 the bath, 4 the start in ms and 5 the end in ms. The SPRT name is
				// "Sprt" plus the bath's last character, so "Bath3" gives "Sprt3". An empty bath
				// name throws StringIndexOutOfBoundsException.
				TCalNodeDatabaseSearchPage.this.debugLogger.info("Calibration table row selected");
				// Get the selected calibration row.
				final Object[] calData = (Object[]) ((Object[]) TCalNodeDatabaseSearchPage.this.calibrationTableViewer.getInput())[TCalNodeDatabaseSearchPage.this.calibrationTable.getSelectionIndex()];
				// Get start and end times in epoch milliseconds.
				TCalNodeDatabaseSearchPage.this.dateInMillis = (Long) calData[4];
				TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis = (Long) calData[5];
				// The bath name.
				TCalNodeDatabaseSearchPage.this.bathName = (String) calData[3];
				// Derive the SPRT name from the last character of the bath name.
				TCalNodeDatabaseSearchPage.this.sprtName = "Sprt" + TCalNodeDatabaseSearchPage.this.bathName.substring(TCalNodeDatabaseSearchPage.this.bathName.length() - 1);
				// The logger serial number.
				TCalNodeDatabaseSearchPage.this.serialNumber = (Integer) calData[1];
				// The logger model designator.
				TCalNodeDatabaseSearchPage.this.loggerModel = TCalNodeDatabaseSearchPage.this.db.getLoggerType(TCalNodeDatabaseSearchPage.this.serialNumber);
				// Get the channel index.
				final String channelType = ((String) calData[2]).substring(1);
				// The first character of the channel value is dropped and the rest is parsed. For
				// example, "C3" gives 3. A non-numeric remainder throws NumberFormatException.
				TCalNodeDatabaseSearchPage.this.channelIndex = Integer.parseInt(channelType);
				// Get the calibration markers.
				TCalNodeDatabaseSearchPage.this.calPoints = TCalNodeDatabaseSearchPage.this.db.getCalibrationMarkerDetails(((Integer) calData[0]));
				if (TCalNodeDatabaseSearchPage.this.calPoints != null)
					TCalNodeDatabaseSearchPage.this.loggerSampleSize = Integer.valueOf(((Integer) ((Object[]) TCalNodeDatabaseSearchPage.this.calPoints[0])[1]).intValue() / 10);
				// Immersion number.
				// getImmersionDetails is called with only the calibration ID, and the first
				// returned row is taken as the immersion of this calibration. An empty result
				// throws ArrayIndexOutOfBoundsException.
				final Object[] immData = TCalNodeDatabaseSearchPage.this.db.getImmersionDetails(((Integer) calData[0]), null, null, null, null);
				final Object[] immData1 = (Object[]) immData[0];
				TCalNodeDatabaseSearchPage.this.immersionIDselected = (Integer) immData1[0];
				id = ((Integer) calData[0]);
				isCal = true;
			}
			// *****************************************************************************************//
			// Immersion table selection.
			// *****************************************************************************************//
			if (TCalNodeDatabaseSearchPage.this.immersionTable.getSelectionCount() > 0) {
				TCalNodeDatabaseSearchPage.this.debugLogger.info("Immersion Table row selected");
				// Get the selected immersion row.
				final Object[] immData = (Object[]) ((Object[]) TCalNodeDatabaseSearchPage.this.immersionTableViewer.getInput())[TCalNodeDatabaseSearchPage.this.immersionTable.getSelectionIndex()];
				// Get start and end times in epoch milliseconds.
				TCalNodeDatabaseSearchPage.this.dateInMillis = (Long) immData[4];
				TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis = (Long) immData[5];
				// The bath name.
				TCalNodeDatabaseSearchPage.this.bathName = (String) immData[3];
				// Derive the SPRT name from the last character of the bath name.
				TCalNodeDatabaseSearchPage.this.sprtName = "Sprt" + TCalNodeDatabaseSearchPage.this.bathName.substring(TCalNodeDatabaseSearchPage.this.bathName.length() - 1);
				// The logger serial number.
				TCalNodeDatabaseSearchPage.this.serialNumber = (Integer) immData[1];
				// The logger model designator.
				TCalNodeDatabaseSearchPage.this.loggerModel = TCalNodeDatabaseSearchPage.this.db.getLoggerType(TCalNodeDatabaseSearchPage.this.serialNumber);
				// Immersion number.
				TCalNodeDatabaseSearchPage.this.immersionIDselected = (Integer) immData[0];
				// Get the channel index.
				String channelType;
				// Values longer than six characters are read from index 6 and shorter ones from
				// index 1. For example, "abcdef12" gives 12 and "x4" gives 4.
				if (((String) immData[2]).length() > 6)
					channelType = ((String) immData[2]).substring(6);
				else
					channelType = ((String) immData[2]).substring(1);
				TCalNodeDatabaseSearchPage.this.channelIndex = Integer.parseInt(channelType);
				// No markers.
				TCalNodeDatabaseSearchPage.this.calPoints = null;
				// Immersion number.
				id = TCalNodeDatabaseSearchPage.this.immersionIDselected;
			}
			// *****************************************************************************************//
			// Collect the data in the background.
			// *****************************************************************************************//
			TCalNodeDatabaseSearchPage.DataCollectionThread dataCollectionThread = new DataCollectionThread(id, isCal);
			// The retrieve button is disabled after the start, on the UI thread. The runnable that
			// enables it again is queued with asyncExec, so it runs only after this handler
			// returns. The load button is disabled the same way.
			dataCollectionThread.start();
			// User must wait for the data collection to complete.
			TCalNodeDatabaseSearchPage.this.retrieveDataButton.setEnabled(false);
			TCalNodeDatabaseSearchPage.this.loadDataButton.setEnabled(false);

		}

	}

	/**
	 * This listener is run when the 'Collect Data' button is selected. It reads the selected search criteria, queries the database for matching calibrations and immersions and shows them in the
	 * tables.
	 */
	class RetrieveListener extends SelectionAdapter {

		/**
		 * The text fields are parsed only when their boxes are checked. Empty or non-numeric text
		 * runs no query. The queries run synchronously on the UI thread.
		 */
		@Override
		public void widgetSelected(final SelectionEvent e) {
			// *****************************************************************************************//
			// Populate search parameters with the selected criteria.
			// *****************************************************************************************//
			// Get logger SN from text box
			try {
				if (TCalNodeDatabaseSearchPage.this.serialCheckButton.getSelection())
					TCalNodeDatabaseSearchPage.this.serial = Integer.parseInt(TCalNodeDatabaseSearchPage.this.serialText.getText());
				else
					TCalNodeDatabaseSearchPage.this.serial = null;
				// Get bath name
				if (TCalNodeDatabaseSearchPage.this.bathCheckButton.getSelection())
					TCalNodeDatabaseSearchPage.this.bathName = TCalNodeDatabaseSearchPage.this.bathCombo.getText();
				else
					TCalNodeDatabaseSearchPage.this.bathName = null;
				// Get calibration ID
				if (TCalNodeDatabaseSearchPage.this.calibrationIDButton.getSelection())
					TCalNodeDatabaseSearchPage.this.calibrationID = Integer.parseInt(TCalNodeDatabaseSearchPage.this.calibrationIDText.getText());
				else
					TCalNodeDatabaseSearchPage.this.calibrationID = null;
			} catch (NumberFormatException nfe) {
				return;
			}
			// Get date
			if (TCalNodeDatabaseSearchPage.this.dateButton.getSelection()) {
				final Date tempDate = new Date();
				tempDate.setYear(TCalNodeDatabaseSearchPage.this.startDate.getYear() - 1900);
				tempDate.setMonth(TCalNodeDatabaseSearchPage.this.startDate.getMonth());
				tempDate.setDate(TCalNodeDatabaseSearchPage.this.startDate.getDay());
				tempDate.setHours(0);
				tempDate.setMinutes(0);
				tempDate.setSeconds(0);
				// The date criterion is midnight of the chosen day in local time. When the time is
				// unchecked, dateAndTimeInMillis is null and only this value is passed.
				TCalNodeDatabaseSearchPage.this.dateInMillis = Long.valueOf(tempDate.getTime());
				// Get time
				if (TCalNodeDatabaseSearchPage.this.timeButton.getSelection()) {
					final Date tempTime = new Date();
					tempTime.setYear(TCalNodeDatabaseSearchPage.this.startDate.getYear() - 1900);
					tempTime.setMonth(TCalNodeDatabaseSearchPage.this.startDate.getMonth());
					tempTime.setDate(TCalNodeDatabaseSearchPage.this.startDate.getDay());
					tempTime.setHours(TCalNodeDatabaseSearchPage.this.startTime.getHours());
					tempTime.setMinutes(TCalNodeDatabaseSearchPage.this.startTime.getMinutes());
					tempTime.setSeconds(TCalNodeDatabaseSearchPage.this.startTime.getSeconds());
					// The date and time criterion combines the date control's day with the time
					// control's clock, in local time.
					TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis = Long.valueOf(tempTime.getTime());
				} else {
					TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis = null;
				}
			} else {
				// These fields are shared with LoadListener, which overwrites them with the loaded
				// row before starting its thread.
				TCalNodeDatabaseSearchPage.this.dateInMillis = null;
				TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis = null;
			}
			// *****************************************************************************************//
			// Retrieve data from database.
			// *****************************************************************************************//
			calibrationObjects = TCalNodeDatabaseSearchPage.this.db.getCalibrationDetails(TCalNodeDatabaseSearchPage.this.serial, TCalNodeDatabaseSearchPage.this.calibrationID, TCalNodeDatabaseSearchPage.this.bathName, TCalNodeDatabaseSearchPage.this.dateInMillis, TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis);

			// Set calibration table input and refresh
			TCalNodeDatabaseSearchPage.this.calibrationTableViewer.setInput(calibrationObjects);
			TCalNodeDatabaseSearchPage.this.calibrationTableViewer.refresh(true);

			// Set immersion table input and refresh
			immersionObjects = TCalNodeDatabaseSearchPage.this.db.getImmersionDetails(TCalNodeDatabaseSearchPage.this.calibrationID, TCalNodeDatabaseSearchPage.this.serial, TCalNodeDatabaseSearchPage.this.bathName, TCalNodeDatabaseSearchPage.this.dateInMillis, TCalNodeDatabaseSearchPage.this.dateAndTimeInMillis);
			// getImmersionDetails above takes the calibration ID before the serial, the reverse of
			// getCalibrationDetails.
			TCalNodeDatabaseSearchPage.this.immersionTableViewer.setInput(immersionObjects);
			TCalNodeDatabaseSearchPage.this.immersionTableViewer.refresh(true);
		}

	}
}

/*
 * Builds a form page that shows a read-only summary of one dataset and lets the user edit its
 * comment and save it back into the dataset's file. createFormContent builds the widget sections
 * in a fixed top-to-bottom order, then viewUpdate copies the dataset's values into them, so every
 * widget field viewUpdate writes must already exist by then. Wave-burst widgets and the extra
 * calibration columns are created only when the dataset reports wave data or extended calibration
 * at build time. Saving updates the dataset in memory first, then modifyComment rewrites the file
 * line by line into a sibling file that replaces the original; on IOException the save listener
 * restores the previous comment.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.dataset.CalibrationCoefficientProvider;
import com.jalrivio.ruskin.views.properties.dataset.ChannelNameProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Dataset overview property page.
 */
public class DatasetOverviewPropertyPage extends FormPage {

	// debug logger
	private Logger debugLogger = Log4JLogger.getClientLogger();

	// colors
	private final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
	/**
	 * Unlike ORANGE, this is a system color owned by the display, so dispose releases only ORANGE.
	 */
	private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	// constant labels
	protected static String SAMPLING_RATE = Messages.DatasetOverviewPropertyPage_SAMPLING_RATE;
	protected static String END_TIME = Messages.DatasetOverviewPropertyPage_END_TIME;
	protected static String FIRMWARE_VERSION = Messages.DatasetOverviewPropertyPage_FIRMWARE_VERSION;
	protected static String INSTRUMENT = Messages.DatasetOverviewPropertyPage_INSTRUMENT;
	protected static String NUM_OF_SAMPLES = Messages.DatasetOverviewPropertyPage_NUM_OF_SAMPLES;
	protected static String SAMPLING_PERIOD = Messages.DatasetOverviewPropertyPage_SAMPLING_PERIOD;
	protected static String START_TIME = Messages.DatasetOverviewPropertyPage_START_TIME;
	protected static String COMMENT = Messages.DatasetOverviewPropertyPage_COMMENT;
	protected static String FILELOCATION = Messages.DatasetOverviewPropertyPage_FILELOCATION;
	protected static String SAVE_COMMENT_BUTTON_TEXT = Messages.DatasetOverviewPropertyPageSAVE_COMMENT_BUTTON_TEXT;
	protected static String SAVE_COMMENT_USER_NOTIFICATION = Messages.DatasetOverviewPropertyPageSAVE_COMMENT_USER_NOTIFICATION;
	protected static String ATMOSPHERIC_PRESSURE = Messages.DatasetParametersPropertyPageATMOSPHERIC_PRESSURE;
	protected static String WATER_DENSITY = Messages.DatasetParametersPropertyPageWATER_DENSITY;
	protected static String BURST_LENGTH = Messages.DatasetOverviewPropertyPage_WAVE_BURST_LENGTH;
	protected static String NUM_OF_BURSTS = Messages.DatasetOverviewPropertyPage_NUM_OF_BURSTS;
	protected static String BURST_RATE = Messages.DatasetOverviewPropertyPage_WAVE_BURST_RATE;
	protected static String BURST_SAMPLING_PERIOD = Messages.DatasetOverviewPropertyPage_WAVE_BURST_SAMPLING_PERIOD;
	protected static String AVERAGING_PERIOD = Messages.DatasetOverviewPropertyPage_AVERAGING_PERIOD;
	protected static String WARNING_MESSAGE = Messages.DatasetOverviewPropertyPage_WARNING_MESSAGE;

	// table column widths and labels
	protected static final Integer STD_WIDTH = 70;
	/**
	 * The table captions below are fixed text and are not taken from Messages.
	 */
	protected static final String SENSOR_LABEL = "Sensor";
	protected static final String RANGE_LABEL = "Range";
	protected static final String CHANNEL_LABEL = "Parameter";
	/**
	 * Only a starting width: createChannelTableSection widens column 2 to the widest channel name
	 * when that is larger.
	 */
	protected static final Integer CHANNEL_WIDTH = 63;
	protected static final String NUMBER_LABEL = "#";
	protected static final Integer NUMBER_WIDTH = 30;
	/**
	 * Used by every coefficient column, C1 to C4 always and C5 to C8 only with extended
	 * calibration.
	 */
	protected static final Integer COEFFICIENT_WIDTH = 122;
	protected static final String COEFFICIENT1_LABEL = "C1";
	protected static final String COEFFICIENT2_LABEL = "C2";
	protected static final String COEFFICIENT3_LABEL = "C3";
	protected static final String COEFFICIENT4_LABEL = "C4";
	protected static final String COEFFICIENT5_LABEL = "C5";
	protected static final String COEFFICIENT6_LABEL = "C6";
	protected static final String COEFFICIENT7_LABEL = "C7";
	protected static final String COEFFICIENT8_LABEL = "C8";

	// widgets
	protected Text instrumentText;
	protected Text firmwareVersionText;
	protected Text sampleNumberText;
	protected Text startTimeText;
	protected Text endTimeText;
	protected Text samplePeriodText;
	protected Text fileLocationText;
	protected Text commentText;
	/**
	 * The four burst widgets stay null unless the dataset had wave data when createGeneralSection
	 * ran, which is why viewUpdate tests each one for null.
	 */
	protected Text burstLengthText;
	protected Text numberOfBurstsText;
	protected Text burstSamplingPeriodText;
	protected Text burstRateText;
	protected Text averagingText;
	/**
	 * The label shows the save notification while writing, is cleared on success and shows the
	 * exception text on failure.
	 */
	protected Label commentSaveNotificationLabel;
	protected Button commentSaveButton;
	/**
	 * Its input is the dataset itself, set in viewUpdate; rows come from ChannelNameProvider and
	 * cell texts from CalibrationCoefficientProvider.
	 */
	protected TableViewer channelTableViewer;

	protected IDataset dataset;
	/**
	 * Cache for containsExtendedCalibration(): null until first asked, then fixed for the life of
	 * the page.
	 */
	protected Boolean containsExtendedCalibration;
	/**
	 * Kept as a field because viewUpdate changes its caption to the sampling rate text for
	 * sub-second periods.
	 */
	protected Label samplingPeriodLabel;
	// datetime format
	protected final DateTimeFormatter datetimeformatter = DateTimeFormat
			.forPattern("dd-MMM-yyyy HH:mm:ss");
	/**
	 * Root of all sections; viewUpdate uses it for its disposal check and relayout, and adds the
	 * firmware warning to its parent.
	 */
	protected Composite parentComposite;
	/**
	 * Prints a period as hours:minutes:seconds, each zero-padded to two digits and printed even
	 * when zero, so 90 seconds prints as 00:01:30. Milliseconds are not printed, and since
	 * Duration.toPeriod fills only time fields, a day or more shows as 24 or more hours.
	 */
	protected final PeriodFormatter periodtimeformatter = new PeriodFormatterBuilder()
			.printZeroAlways()
			.minimumPrintedDigits(2)
			// and minimum digits is 2
			.appendHours()
			// we want just hours, minutes and seconds
			.appendSeparator(":")
			.appendMinutes()
			.appendSeparator(":")
			.appendSeconds()
			.toFormatter(); // and we're done

	/**
	 * 
	 * @param editor
	 * @param id
	 * @param title
	 * @param dataset
	 */

	public DatasetOverviewPropertyPage(FormEditor editor, String id, String title,
			IDataset dataset) {
		// Only stores the dataset; no widgets exist until the form framework calls
		// createFormContent.
		super(editor, id, title);
		this.dataset = dataset;

	}

	/**
	 * create layout
	 * 
	 * @param mform
	 */
	@Override
	protected void createFormContent(final IManagedForm mform) {
		super.createFormContent(mform);

		// The superclass prepares the managed form first; createMainSection then builds the
		// sections into its body and fills them.
		createMainSection(mform);

	}

	// create main section
	protected void createMainSection(final IManagedForm mform) {
		ScrolledForm scrolledForm = mform.getForm();

		GridLayout gl1 = new GridLayout();
		gl1.marginHeight = 2;
		gl1.marginWidth = 2;
		scrolledForm.getBody().setLayout(gl1);
		scrolledForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		parentComposite = new Composite(scrolledForm.getBody(), SWT.NONE);
		// A default GridLayout has one column, so the sections stack top to bottom in the order
		// they are created below.
		GridLayout gl = new GridLayout();
		parentComposite.setLayout(gl);
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		scrolledForm.setContent(parentComposite);

		// add the dataset location section
		createFileLocationSection(parentComposite);

		// add the general section (instrument name, sampling rate, time start,
		// end of sampling period...)
		createGeneralSection(parentComposite);

		// add comment section
		createCommentSection(parentComposite);

		// add comment save section
		createCommentSaveSection(parentComposite);

		// add calibration section
		createChannelTableSection(parentComposite);

		// Runs last because it writes into the widget fields that the create methods above have
		// just set.
		viewUpdate();

	}

	// update the view using the dataset object

	public void viewUpdate() {

		// Returning early avoids touching disposed widgets when called late. It still needs
		// createMainSection to have run, since parentComposite is null before that.
		if (parentComposite.isDisposed())
			return;

		// Set only when both model and serial are known, joined by a single space.
		if (dataset.getLoggerModel() != null && dataset.getLoggerSerial() != null)
			instrumentText.setText(dataset.getLoggerModel() + " "
					+ dataset.getLoggerSerial());
		// The format prints two decimals, so a firmware value of 1.1 shows as 1.10.
		if (dataset.getLoggerFirmware() != null)
			firmwareVersionText.setText(String.format("%2.02f",
					dataset.getLoggerFirmware()));
		sampleNumberText.setText(Integer.toString(dataset.getNSamples()));
		if (dataset.getLoggingStart() != null)
			startTimeText.setText(datetimeformatter.print(dataset.getLoggingStart()));
		if (dataset.getLoggingEnd() != null)
			endTimeText.setText(datetimeformatter.print(dataset.getLoggingEnd()));
		// Chooses the display form from the period in milliseconds: 250 ms gives 1000 / 250 = 4.0,
		// shown as " 4 Hz" under the sampling rate caption, while 90000 ms stays a period and
		// prints 00:01:30. A zero period divides to Infinity in float arithmetic and prints as
		// "Infinity Hz".
		final long SAMPLE_PERIOD_MS = dataset.getSamplePeriod().getMillis();
		if (SAMPLE_PERIOD_MS < 1000) {
			// sub-second periods are shown as a rate in Hz
			final Float samplingRate = 1000.0F / SAMPLE_PERIOD_MS;
			samplingPeriodLabel.setText(SAMPLING_RATE);
			samplePeriodText.setText(String.format(Locale.ENGLISH, "%2.0f Hz",
					samplingRate));
		} else {
			samplePeriodText.setText(periodtimeformatter.print(dataset.getSamplePeriod()
					.toPeriod()));
		}
		// The value is either NONE, shown as is, or a count with a " seconds" suffix: "10 seconds"
		// becomes 10, then 10 * 1000 ms, printed 00:00:10. Text that is still not a number after
		// removing the suffix makes parseLong throw NumberFormatException.
		String averaging = dataset.getAveraging();
		if (!averaging.equals("NONE")) {
			averagingText.setText(periodtimeformatter.print(new Duration(Long
					.parseLong(averaging.replace(" seconds", "")) * 1000).toPeriod()));
		} else {
			averagingText.setText(averaging);
		}

		// The burst count is the number of burst events, the rate gets a Hz suffix with no space,
		// and the burst sampling period is taken as milliseconds for the Duration.
		if (dataset.hasWaveData()) {

			if (numberOfBurstsText != null)
				numberOfBurstsText.setText(Integer.toString(dataset.getBstEvents().size()));
			if (burstLengthText != null)
				burstLengthText
						.setText(Integer.toString(dataset.getWaveBurstSampleLength()));
			if (burstRateText != null)
				burstRateText
						.setText(Integer.toString(dataset.getWaveBurstSampleRate())
								+ "Hz");
			if (burstSamplingPeriodText != null)
				burstSamplingPeriodText.setText(periodtimeformatter.print(new Duration(
						dataset.getWaveBurstSamplingPeriod()).toPeriod()));
		}
		fileLocationText.setText(dataset.getFileFullPath());
		// In SWT this setText fires the modify listener on commentText, which disables the save
		// button because the text now equals the dataset's comment.
		commentText.setText(dataset.getComment());
		// Setting the input hands the dataset to the content provider, and refresh(true) also
		// updates the labels of rows already shown.
		channelTableViewer.setInput(dataset);
		channelTableViewer.refresh(true);
		// Below the minimum supported firmware, an orange-on-white warning label is added to the
		// scrolled form body beside the root composite, and the firmware text turns orange.
		if (dataset.getLoggerFirmware() != null
				&& dataset.getLoggerFirmware() < Version.MIN_SUPPORTED_FIRMWARE_VERSION) {
			Label warningLabel = new Label(parentComposite.getParent(), SWT.NULL);
			warningLabel.setText(WARNING_MESSAGE);
			warningLabel.setForeground(ORANGE);
			warningLabel.setBackground(WHITE);
			firmwareVersionText.setForeground(ORANGE);

		}
		// layout(true) recomputes sizes after the texts changed so longer values are not clipped,
		// then redraw repaints.
		parentComposite.layout(true);
		parentComposite.redraw();
	}

	@Override
	public void dispose() {
		super.dispose();
		// ORANGE was created by this page and must be disposed here. Clearing dataset drops the
		// page's reference to it.
		ORANGE.dispose();
		dataset = null;
	}

	// create file location widgets
	protected void createFileLocationSection(Composite parent) {
		// location
		Composite locationComposite = new Composite(parent, SWT.NONE);
		locationComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Two columns: the caption label and a read-only path field that stretches over the
		// remaining width.
		locationComposite.setLayout((new GridLayout(2, false)));

		Label locationLabel = new Label(locationComposite, SWT.NONE);
		locationLabel.setText(FILELOCATION);

		fileLocationText = new Text(locationComposite, SWT.BORDER | SWT.READ_ONLY);
		fileLocationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

	}

	// create general section widgets
	protected void createGeneralSection(Composite parent) {

		Composite generalComposite = new Composite(parent, SWT.BORDER);
		generalComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Four columns hold two label and text pairs per row: instrument beside start time,
		// firmware beside end time, then sample count beside sampling period.
		generalComposite.setLayout((new GridLayout(4, false)));

		Label instrumentLabel = new Label(generalComposite, SWT.NONE);
		instrumentLabel.setText(INSTRUMENT);
		instrumentText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
		instrumentText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) instrumentText.getLayoutData()).widthHint = 150;

		Label startTimeLabel = new Label(generalComposite, SWT.NONE);
		startTimeLabel.setText(START_TIME);

		startTimeText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
		startTimeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) startTimeText.getLayoutData()).widthHint = 160;

		Label firmwareLabel = new Label(generalComposite, SWT.NONE);
		firmwareLabel.setText(FIRMWARE_VERSION);

		firmwareVersionText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
		firmwareVersionText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true,
				false));
		((GridData) firmwareVersionText.getLayoutData()).widthHint = 80;

		Label endTimeLabel = new Label(generalComposite, SWT.NONE);
		endTimeLabel.setText(END_TIME);

		endTimeText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
		endTimeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) endTimeText.getLayoutData()).widthHint = 160;

		Label sampleNumberLabel = new Label(generalComposite, SWT.NONE);
		sampleNumberLabel.setText(NUM_OF_SAMPLES);

		sampleNumberText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
		sampleNumberText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) sampleNumberText.getLayoutData()).widthHint = 80;

		samplingPeriodLabel = new Label(generalComposite, SWT.NONE);
		samplingPeriodLabel.setText(SAMPLING_PERIOD);

		samplePeriodText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
		samplePeriodText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) samplePeriodText.getLayoutData()).widthHint = 80;

		// These two empty labels fill the left pair of the fourth row, so averaging sits in its
		// right half.
		new Label(generalComposite, SWT.NONE);
		new Label(generalComposite, SWT.NONE);

		Label averagingLabel = new Label(generalComposite, SWT.NONE);
		averagingLabel.setText(AVERAGING_PERIOD);

		averagingText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
		averagingText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
		((GridData) averagingText.getLayoutData()).widthHint = 80;

		// The burst widgets are added only for wave data, as two more pairs: burst count beside
		// burst sampling period, then burst length beside burst rate. Their text is filled later
		// by viewUpdate.
		if (dataset.hasWaveData()) {
			final int waveSampleNumber = dataset.getWaveBurstSampleLength();
			final int waveSampleRate = dataset.getWaveBurstSampleRate();
			final long waveSamplePeriod = dataset.getWaveBurstSamplingPeriod();
			final int waveBurstNumber = dataset.getBstEvents().size();

			Label numberOfBurstsLabel = new Label(generalComposite, SWT.NONE);
			numberOfBurstsLabel.setText(NUM_OF_BURSTS);

			numberOfBurstsText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
			numberOfBurstsText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true,
					false));
			((GridData) numberOfBurstsText.getLayoutData()).widthHint = 40;

			Label burstSamplingPeriodLabel = new Label(generalComposite, SWT.NONE);
			burstSamplingPeriodLabel.setText(BURST_SAMPLING_PERIOD);

			burstSamplingPeriodText = new Text(generalComposite, SWT.BORDER
					| SWT.READ_ONLY);
			burstSamplingPeriodText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER,
					true, false));
			((GridData) burstSamplingPeriodText.getLayoutData()).widthHint = 80;

			Label burstLengthLabel = new Label(generalComposite, SWT.NONE);
			burstLengthLabel.setText(BURST_LENGTH);

			burstLengthText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
			burstLengthText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true,
					false));
			((GridData) burstLengthText.getLayoutData()).widthHint = 40;

			Label burstSampleRateLabel = new Label(generalComposite, SWT.NONE);
			burstSampleRateLabel.setText(BURST_RATE);

			burstRateText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
			burstRateText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
			((GridData) burstRateText.getLayoutData()).widthHint = 40;
		}

	}

	// create comment section widgets
	protected void createCommentSection(Composite parent) {

		Composite commentComposite = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 1;
		commentComposite.setLayoutData(layoutData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.numColumns = 2;
		commentComposite.setLayout(gridLayout);

		Label commentLabel = new Label(commentComposite, SWT.NONE);
		commentLabel.setText(COMMENT);

		// The only editable field on the page; all other texts are created read-only.
		commentText = new Text(commentComposite, SWT.BORDER);
		commentText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		commentText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// Save is enabled only while the typed text differs from the stored comment, so
				// typing a change and then undoing it disables the button again.
				if (commentText.getText().equals(dataset.getComment()))
					commentSaveButton.setEnabled(false);
				else
					commentSaveButton.setEnabled(true);
			}
		});
	}

	// create the comment save button and label
	protected void createCommentSaveSection(Composite parent) {
		Composite labelBarComposite = new Composite(parent, SWT.NONE);
		GridData labelBarLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		labelBarLayoutData.horizontalSpan = 1;
		labelBarComposite.setLayoutData(labelBarLayoutData);
		GridLayout labelBarGridLayout = new GridLayout();
		labelBarGridLayout.makeColumnsEqualWidth = false;
		labelBarGridLayout.numColumns = 2;
		labelBarComposite.setLayout(labelBarGridLayout);

		commentSaveButton = new Button(labelBarComposite, SWT.PUSH);
		commentSaveButton.setText(SAVE_COMMENT_BUTTON_TEXT);
		// Starts disabled; only the modify listener on commentText enables it.
		commentSaveButton.setEnabled(false);

		commentSaveNotificationLabel = new Label(labelBarComposite, SWT.NONE);
		// The padding text sets the label's initial preferred width, leaving room for the
		// notification and error texts set later.
		commentSaveNotificationLabel
				.setText("                                                                                       ");

		commentSaveButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// user notification
				commentSaveButton.setEnabled(false);
				// Disabled before the write so it cannot be pressed again meanwhile; after success
				// it stays disabled, because the stored comment now equals the text.
				commentSaveNotificationLabel.setText(SAVE_COMMENT_USER_NOTIFICATION);
				// save and store
				final String previousComment = dataset.getComment();
				dataset.setComment(commentText.getText());
				// write comment
				try {
					// The in-memory comment is already updated before this write. On IOException
					// the previous value is restored, the button is enabled again and the error
					// is shown.
					modifyComment(dataset.getFileFullPath(), dataset.getComment());
					// remove label
					commentSaveNotificationLabel.setText("");

				} catch (IOException e1) {
					// The message goes to the debug log, while the label shows the exception's
					// full toString.
					debugLogger.error("ERROR WHILE SAVING COMMENT IN REAL TIME -> "
							+ e1.getMessage());
					dataset.setComment(previousComment);
					commentSaveButton.setEnabled(true);
					commentSaveNotificationLabel.setText(e1.toString());
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	// create channel calibration section
	protected void createChannelTableSection(Composite parent) {
		// The table is a direct child of the root composite, with full-row selection and both
		// scroll bars.
		Table calibrationTable = new Table(parent, SWT.FULL_SELECTION | SWT.H_SCROLL
				| SWT.V_SCROLL);

		channelTableViewer = new TableViewer(calibrationTable);
		GridData tableLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		channelTableViewer.getTable().setLayoutData(tableLayoutData);

		// Columns must exist before the providers are set, because ChannelNameProvider is given
		// column 2 and the width check below reads it.
		layoutDatasetChannelCalibrationTable(channelTableViewer.getTable());

		// content and label providers
		ChannelNameProvider channelNameProvider = new ChannelNameProvider(
				channelTableViewer.getTable().getColumn(2));
		channelTableViewer.setContentProvider(channelNameProvider);
		// Column 2 is Parameter, after the unlabeled leading column and #. If the widest channel
		// name reported by the provider exceeds the column width, initially 63, the column grows
		// to that width; it never shrinks here.
		channelTableViewer.setLabelProvider(new CalibrationCoefficientProvider());
		// resize channel column according to widest channel name if needed
		if (channelNameProvider.getWiddestChannelNameLength() > channelTableViewer
				.getTable().getColumn(2).getWidth())
			channelTableViewer.getTable().getColumn(2)
					.setWidth(channelNameProvider.getWiddestChannelNameLength());

		// On each mouse move the table tooltip becomes the text of the cell under the pointer, and
		// is cleared over space with no row.
		channelTableViewer.getTable().addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				Point pt = new Point(event.x, event.y);
				if (channelTableViewer.getTable().getItem(pt) == null) {
					channelTableViewer.getTable().setToolTipText(null);
				} else {

					// Checked separately because a point can lie on a row yet outside every
					// column, for example right of the last column.
					if (channelTableViewer.getCell(pt) != null) {
						channelTableViewer.getTable().setToolTipText(
								channelTableViewer.getCell(pt).getText());
					}
				}
			}
		});

	}

	// lay out the channel calibration section
	protected void layoutDatasetChannelCalibrationTable(Table table) {

		// set font
		table.setFont(FontConstants.getDefaultUnicodeFont());

		// setup colunms
		// leading column without header

		new TableColumn(table, SWT.LEFT);

		// number
		final TableColumn numberColumn = new TableColumn(table, SWT.LEFT);
		numberColumn.setText(NUMBER_LABEL);
		numberColumn.setWidth(NUMBER_WIDTH);

		// channel
		final TableColumn channelColumn = new TableColumn(table, SWT.LEFT);
		channelColumn.setText(CHANNEL_LABEL);
		channelColumn.setWidth(CHANNEL_WIDTH);

		// sensor
		final TableColumn sensorColumn = new TableColumn(table, SWT.LEFT);
		sensorColumn.setText(SENSOR_LABEL);
		sensorColumn.setWidth(STD_WIDTH);

		// range
		final TableColumn rangeColumn = new TableColumn(table, SWT.LEFT);
		rangeColumn.setText(RANGE_LABEL);
		rangeColumn.setWidth(STD_WIDTH);

		// coefficient 1
		final TableColumn coefficient1Column = new TableColumn(table, SWT.RIGHT);
		coefficient1Column.setText(COEFFICIENT1_LABEL);
		coefficient1Column.setWidth(COEFFICIENT_WIDTH);

		// coefficient 2
		final TableColumn coefficient2Column = new TableColumn(table, SWT.RIGHT);
		coefficient2Column.setText(COEFFICIENT2_LABEL);
		coefficient2Column.setWidth(COEFFICIENT_WIDTH);

		// coefficient 3
		final TableColumn coefficient3Column = new TableColumn(table, SWT.RIGHT);
		coefficient3Column.setText(COEFFICIENT3_LABEL);
		coefficient3Column.setWidth(COEFFICIENT_WIDTH);

		// coefficient 4
		final TableColumn coefficient4Column = new TableColumn(table, SWT.RIGHT);
		coefficient4Column.setText(COEFFICIENT4_LABEL);
		coefficient4Column.setWidth(COEFFICIENT_WIDTH);

		// Without extended calibration the table has 9 columns: the unlabeled leading one, #,
		// Parameter, Sensor, Range and C1 to C4; with it, C5 to C8 make 13.
		if (containsExtendedCalibration()) {
			// coefficient 5
			final TableColumn coefficient5Column = new TableColumn(table, SWT.RIGHT);
			coefficient5Column.setText(COEFFICIENT5_LABEL);
			coefficient5Column.setWidth(COEFFICIENT_WIDTH);

			// coefficient 6
			final TableColumn coefficient6Column = new TableColumn(table, SWT.RIGHT);
			coefficient6Column.setText(COEFFICIENT6_LABEL);
			coefficient6Column.setWidth(COEFFICIENT_WIDTH);

			// coefficient 7
			final TableColumn coefficient7Column = new TableColumn(table, SWT.RIGHT);
			coefficient7Column.setText(COEFFICIENT7_LABEL);
			coefficient7Column.setWidth(COEFFICIENT_WIDTH);

			// coefficient 8
			final TableColumn coefficient8Column = new TableColumn(table, SWT.RIGHT);
			coefficient8Column.setText(COEFFICIENT8_LABEL);
			coefficient8Column.setWidth(COEFFICIENT_WIDTH);
		}

		// set header visible
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

	}

	// write the comment into a modified copy of the HEX file

	protected void modifyComment(String fileLocation, String comment)
			throws IOException {

		// Default line ending; switched to CRLF below when the start of the file contains one.
		String newLine = "\n";

		File manageFile = new File(fileLocation);

		// The reader is opened before the try, so a missing file throws FileNotFoundException, an
		// IOException, before any temporary file is created.
		BufferedReader is = new BufferedReader(new FileReader(manageFile));
		BufferedWriter os = null;

		// The rewrite goes to a sibling file, and the original is deleted before the rename. A
		// failed rename throws IOException.
		String tmpLocation = fileLocation.replace(".hex", ".tmp");
		// For example log.hex becomes log.tmp, while log.txt, which has no .hex to replace,
		// becomes log.txt.tmp, so the temporary path never equals the original.
		File newFile = new File(tmpLocation.equals(fileLocation) ? fileLocation + ".tmp"
				: tmpLocation);
		try {
		os = new BufferedWriter(new FileWriter(newFile));

		// search comment line
		String line;
		boolean commentHasChanged = false;

		// try detect newline type
		int bufferSize = 128;
		char[] buffer = new char[bufferSize];
		// The mark lets reset return to the start after reading up to 128 characters. CRLF is
		// detected only if it appears within those first characters, and then every written line
		// ends with CRLF.
		is.mark(bufferSize + 1);
		is.read(buffer);
		if (new String(buffer).contains("\r\n")) {
			newLine = "\r\n";
		}
		is.reset();

		// read first line
		line = is.readLine();

		// The first space-separated word of each line decides the case. Until the comment is
		// written, a line whose first word contains "comment" in any case is replaced, and a line
		// starting with one of six section words gets the comment inserted before it. After that
		// every line is copied as is; if no line matches, the file is copied without a comment.
		while (line != null) {
			// check if the line contains already a comment

			if (!commentHasChanged && ((line.split(" "))[0]).toLowerCase().contains("comment")) {
				// modify the comment with the new comment and write this into new
				// file
				String modifiedLine = ("COMMENT: " + comment + newLine);
				// For example an existing line "Comment: old text" becomes "COMMENT: " followed by
				// the new comment.
				os.write(modifiedLine);

				commentHasChanged = true;
				// read next line
				line = is.readLine();
			} else {
				// if the line does not contain comment and the comment has not been
				// entered so far then insert comment
				if (!commentHasChanged) {

					// Matching ignores case, but Averaging: must include its colon, so a line
					// starting with the bare word Averaging does not match.
					if (((line.split(" "))[0]).equalsIgnoreCase("Engineering")
							|| ((line.split(" "))[0]).equalsIgnoreCase("Atmospheric")
							|| ((line.split(" "))[0]).equalsIgnoreCase("Memory")
							|| ((line.split(" "))[0]).equalsIgnoreCase("Averaging:")
							|| ((line.split(" "))[0]).equalsIgnoreCase("Wave")
							|| ((line.split(" "))[0]).equalsIgnoreCase("Timestamp")) {
						// insert comment line
						String modifiedLine = ("COMMENT: " + comment + newLine);
						os.write(modifiedLine);
						commentHasChanged = true;
						// The matched line is still written after the inserted comment, so no
						// input line is dropped.
						os.write(line + newLine);

						// read next line
						line = is.readLine();
					} else {
						// write line to new buffer
						os.write(line + newLine);
						line = is.readLine();
					}
				} else {// write line to new buffer
					// Every written line gets newLine appended, so a file without a final line
					// break gains one and all line endings become the detected one.
					os.write(line + newLine);
					line = is.readLine();
				}
			}
		}

		} finally {
			// close buffer
			try {
				// The nested finally closes the writer even when closing the reader throws; the
				// writer is null only if opening the temporary file failed.
				is.close();
			} finally {
				if (os != null)
					os.close();
			}
		}

		// delete old file
		manageFile.delete();

		// rename buffer file
		if (!newFile.renameTo(manageFile))
			throw new IOException("Could not rename " + newFile.getPath() + " to "
					+ manageFile.getPath());
	}

	// return true if the dataset calibration sheet contain extended calibration
	// false otherwise

	protected boolean containsExtendedCalibration() {

		// Computed once and cached: engineering channels are scanned in order, and the first whose
		// type key equals the RINKO_DISOLVED_O2 key stops the scan with true; no match, including
		// zero channels, caches false.
		if (containsExtendedCalibration == null) {

			int nChannels = dataset.getEngineeringChannelCount();
			for (int i = 0; i < nChannels; i++) {
				if (dataset.getEngineeringChannel(i).getType().getKey()
						.equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					containsExtendedCalibration = true;
					return containsExtendedCalibration;
				}
			}
			containsExtendedCalibration = false;
		}

		return containsExtendedCalibration;
	}

}

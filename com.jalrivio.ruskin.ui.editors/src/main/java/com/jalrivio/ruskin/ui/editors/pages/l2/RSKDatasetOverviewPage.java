/*
 * Builds and fills a read-only overview page for an L2Dataset: a file location row, groups of
 * dataset, logger and schedule facts, a comment box with its own save button, and a table of
 * per-channel calibration coefficients. The create methods build the SWT widgets once. viewUpdate
 * later copies the dataset's current values into them, resizes and lays the page out again. Which
 * optional groups exist depends on the dataset's chunk start and sampling mode, and viewUpdate
 * tests the same conditions before it writes to those groups' fields. The ORANGE colour belongs to
 * this page and is released in dispose.
 */
package com.jalrivio.ruskin.ui.editors.pages.l2;

import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.ui.editors.pages.DatasetOverviewPropertyPage;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.dataset.logger2.L2CalibrationCoefficientProvider;
import com.jalrivio.ruskin.views.properties.dataset.logger2.L2ChannelNameProvider;

import java.text.DecimalFormat;
import java.util.Locale;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormEditor;
import org.joda.time.Duration;

public class RSKDatasetOverviewPage extends DatasetOverviewPropertyPage {
	private final static String ID = "DatasetOverviewPageID"; //$NON-NLS-1$
	private final static String TITLE = Messages.PropertiesEditor_DATASET_OVERVIEW;
	
	/**
	 * Each page gets its own Color built on Display.getCurrent(), so the page must be constructed
	 * on a thread that has a current Display; dispose releases it.
	 */
	private final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
	
	/**
	 * These labels are read from Messages when the class is first loaded, and the create methods
	 * use them as the group titles and row captions.
	 */
	protected static String DATASET_GROUP_LABEL = Messages.RSKDatasetOverviewPage_DATASET_GROUP_LABEL;
	protected static String NUM_OF_EVENTS_LABEL = Messages.RSKDatasetOverviewPage_NUM_OF_EVENTS_LABEL;
	protected static String NUM_OF_ERRORS_LABEL = Messages.RSKDatasetOverviewPage_NUM_OF_ERRORS_LABEL;
	
	protected static String LOGGER_GROUP_LABEL = Messages.RSKDatasetOverviewPage_LOGGER_GROUP_LABEL;
	protected static String MODEL_LABEL = Messages.RSKDatasetOverviewPage_MODEL_LABEL;
	protected static String SERIAL_LABEL = Messages.RSKDatasetOverviewPage_SERIAL_LABEL;
	protected static String FIRMWARE_LABEL = Messages.RSKDatasetOverviewPage_FIRMWARE_LABEL;
	
	protected static String SCHEDULE_GROUP_LABEL = Messages.RSKDatasetOverviewPage_SCHEDULE_GROUP_LABEL;
	protected static String CHUNK_SCHEDULE_GROUP_LABEL = Messages.RSKDatasetOverviewPage_CHUNK_SCHEDULE_GROUP_LABEL;
	protected static String PERIOD_LABEL = Messages.RSKDatasetOverviewPage_PERIOD_LABEL;
	
	protected static String AVERAGING_GROUP_LABEL = Messages.RSKDatasetOverviewPage_AVERAGING_GROUP_LABEL;
	protected static String AVERAGING_DURATION_LABEL = Messages.RSKDatasetOverviewPage_AVERAGING_DURATION_LABEL;
	protected static String AVERAGING_INTERVAL_LABEL = Messages.RSKDatasetOverviewPage_AVERAGING_INTERVAL_LABEL;
	protected static String AVERAGING_RATE_LABEL = Messages.RSKDatasetOverviewPage_AVERAGING_RATE_LABEL;
	
	protected static String BURSTING_GROUP_LABEL = Messages.RSKDatasetOverviewPage_BURSTING_GROUP_LABEL;
	protected static String BURSTING_COUNT_LABEL = Messages.RSKDatasetOverviewPage_BURSTING_COUNT_LABEL;
	protected static String BURSTING_INTERVAL_LABEL = Messages.RSKDatasetOverviewPage_BURSTING_INTERVAL_LABEL;
	protected static String BURSTING_RATE_LABEL = Messages.RSKDatasetOverviewPage_BURSTING_RATE_LABEL;
	
	protected final static String COEFFICIENT_LABEL = "C"; //$NON-NLS-1$
	
	/**
	 * Used only for the firmware version, e.g. 1.2346 is shown as "1.235", and 2 is shown as
	 * "2.000".
	 */
	DecimalFormat threeDec = new DecimalFormat("0.000"); //$NON-NLS-1$
	
	// general composite fields
	Composite datasetComposite;
	private Text modelText;
	private Text serialNumberText;
	private Text averagingDurationText;
	private Text averagingIntervalText;
	private Text burstingCountText;
	private Text burstingIntervalText;
	
	private Text numOfEventsText;
	private Text numOfErrorsText;
	
	/**
	 * Kept as fields, unlike most labels, because viewUpdate switches their text between an
	 * interval caption and a rate caption.
	 */
	private Label averagingIntervalLabel;
	private Label burstingIntervalLabel;
	
	/**
	 * These stay null unless createGeneralSection built the chunk group, which happens only when
	 * the dataset has a chunk start.
	 */
	private Text chunkEndTimeText;
	private Text chunkStartTimeText;
	
	public RSKDatasetOverviewPage(FormEditor editor, IDataset dataset) {
		super(editor, ID, TITLE, dataset);
	}
	
	/**
	 * Creates the read-only file location row.
	 */
	@Override
	protected void createFileLocationSection(Composite parentComposite) {
		Composite locationComposite = new Composite(parentComposite, SWT.NONE);
		locationComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Two columns place the caption and the stretching read-only path field side by side.
		GridLayout locationLayout = new GridLayout(2, false);
		locationLayout.marginHeight = 1;
		locationComposite.setLayout(locationLayout);

		// label for the text 'file location'
		Label label = new Label(locationComposite, SWT.NONE);
		label.setText(FILELOCATION);

		// file location field
		fileLocationText = new Text(locationComposite, SWT.BORDER | SWT.READ_ONLY);
		fileLocationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
	}

	/**
	 * General section will compose of the: dataset, logger, and schedule information
	 */
	@Override
	protected void createGeneralSection(Composite parentComposite) {
		// set origin and size
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		// The parent gets a default one-column GridLayout, so the dataset groups stack above
		// whatever the parent holds next.
		GridLayout parentLayout = new GridLayout();
		parentLayout.marginTop = 0;
		
		parentComposite.setLayout(parentLayout);
		
		// initialize
		datasetComposite = new Composite(parentComposite, SWT.NONE);
		
		// general section configuration
		datasetComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Four columns, so the groups flow left to right and wrap: dataset, logger and schedule
		// always appear, then an optional chunk group, then at most one of averaging or bursting,
		// since one sampling mode can't match both tests. With a chunk group and an averaging
		// group there are five, and the fifth starts a second row.
		GridLayout datasetLayout = new GridLayout(4, false);
		datasetLayout.marginHeight = 0;
		datasetComposite.setLayout(datasetLayout);
		
		/* Dataset group */
		// initialize group
		Group datasetGroup = new Group(datasetComposite, SWT.NONE);
		datasetGroup.setText(DATASET_GROUP_LABEL);
		
		// group configuration
		datasetGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		// Every group uses two columns, so each Label is followed by its read-only Text on the
		// same row.
		datasetGroup.setLayout(new GridLayout(2, false));
		
		// Metric label
		Label metricLabel = new Label(datasetGroup, SWT.NONE);
		metricLabel.setText(NUM_OF_SAMPLES);
			
		// Metric text
		sampleNumberText = new Text(datasetGroup, SWT.BORDER
								| SWT.READ_ONLY);
		sampleNumberText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		// Metric label
		Label eventLabel = new Label(datasetGroup, SWT.NONE);
		eventLabel.setText(NUM_OF_EVENTS_LABEL);
			
		// Metric text
		numOfEventsText = new Text(datasetGroup, SWT.BORDER
								| SWT.READ_ONLY);
		numOfEventsText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		// Metric label
		Label errorLabel = new Label(datasetGroup, SWT.NONE);
		errorLabel.setText(NUM_OF_ERRORS_LABEL);
			
		// Metric text
		numOfErrorsText = new Text(datasetGroup, SWT.BORDER
								| SWT.READ_ONLY);
		numOfErrorsText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		/* Logger group */
		// initialize group
		Group loggerGroup = new Group(datasetComposite, SWT.NONE);
		loggerGroup.setText(LOGGER_GROUP_LABEL);
		
		// group configuration
		loggerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		loggerGroup.setLayout(new GridLayout(2, false));
		
		// Model label
		Label modelLabel = new Label(loggerGroup, SWT.NONE);
		modelLabel.setText(MODEL_LABEL);
			
		// Model text
		modelText = new Text(loggerGroup, SWT.BORDER
								| SWT.READ_ONLY);
		modelText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		// Serial label
		Label serialLabel = new Label(loggerGroup, SWT.NONE);
		serialLabel.setText(SERIAL_LABEL);
		
		// Serial text
		serialNumberText = new Text(loggerGroup, SWT.BORDER
								| SWT.READ_ONLY);
		serialNumberText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		// Firmware label
		Label firmwareLabel = new Label(loggerGroup, SWT.NONE);
		firmwareLabel.setText(FIRMWARE_LABEL);
			
		// Firmware text
		firmwareVersionText = new Text(loggerGroup, SWT.BORDER
											| SWT.READ_ONLY);
		firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		/* Schedule group */
		// deployment group
		Group deploymentGroup = new Group(datasetComposite, SWT.NONE);
		deploymentGroup.setText(SCHEDULE_GROUP_LABEL);
		
		// group configuration
		deploymentGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		deploymentGroup.setLayout(new GridLayout(2, false));
		{
			// deployment start
			Label deploymentStartLabel = new Label(deploymentGroup, SWT.NONE);
			deploymentStartLabel.setText(START_TIME);
		
			// start time text
			startTimeText = new Text(deploymentGroup, SWT.BORDER
						| SWT.READ_ONLY);
			startTimeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			
			// deployment end
			Label deploymentEndLabel = new Label(deploymentGroup, SWT.NONE);
			deploymentEndLabel.setText(END_TIME);
		
			// end time text
			endTimeText = new Text(deploymentGroup, SWT.BORDER
						| SWT.READ_ONLY);
			endTimeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			
			// sampling period
			samplingPeriodLabel = new Label(deploymentGroup, SWT.NONE);
			// The caption starts as PERIOD_LABEL; viewUpdate changes it to SAMPLING_RATE when the
			// period is below one second.
			samplingPeriodLabel.setText(PERIOD_LABEL);
		
			// sample text
			samplePeriodText = new Text(deploymentGroup, SWT.BORDER
						| SWT.READ_ONLY);
			samplePeriodText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		}
		
		// chunk schedule, only displayed if the dataset has a chunk start
		if (((L2Dataset) dataset).getChunkStart() != null) {
			// Only built when the chunk start is non-null; viewUpdate writes to the chunk fields
			// only under the same test on the dataset.
			Group chunkGroup = new Group(datasetComposite, SWT.NONE);
			chunkGroup.setText(CHUNK_SCHEDULE_GROUP_LABEL);
			
			// group configuration
			chunkGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			chunkGroup.setLayout(new GridLayout(2, false));
			{
				// chunk start
				Label chunkStartLabel = new Label(chunkGroup, SWT.NONE);
				chunkStartLabel.setText(START_TIME);
			
				// start time text
				chunkStartTimeText = new Text(chunkGroup, SWT.BORDER
							| SWT.READ_ONLY);
				chunkStartTimeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
				
				// chunk end
				Label chunkEndLabel = new Label(chunkGroup, SWT.NONE);
				chunkEndLabel.setText(END_TIME);
			
				// end time text
				chunkEndTimeText = new Text(chunkGroup, SWT.BORDER
							| SWT.READ_ONLY);
				chunkEndTimeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			}
		}
		
		/* Averaging group */
		if (((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.AVERAGE) ||
			((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.TIDE)) {
			
			// averaging info
			Group averagingGroup = new Group(datasetComposite, SWT.NONE);
			// AVERAGE and TIDE modes get duration and interval rows; viewUpdate fills both from
			// the dataset's bursting duration and bursting interval.
			averagingGroup.setText(AVERAGING_GROUP_LABEL);
			
			// group configuration
			averagingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			averagingGroup.setLayout(new GridLayout(2, false));
			{
				// duration label
				Label averagingDurationLabel = new Label(averagingGroup, SWT.NONE);
				averagingDurationLabel.setText(AVERAGING_DURATION_LABEL);
				averagingDurationText = new Text(averagingGroup, SWT.BORDER
						| SWT.READ_ONLY);
				averagingDurationText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
				
				averagingIntervalLabel = new Label(averagingGroup, SWT.NONE);
				averagingIntervalLabel.setText(AVERAGING_INTERVAL_LABEL);
				averagingIntervalText = new Text(averagingGroup, SWT.BORDER
						| SWT.READ_ONLY);
				averagingIntervalText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			}
		}
		
		/* Bursting group */
		if (((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.BURST) ||
			((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.WAVE)) {
			
			// bursting info
			Group burstingGroup = new Group(datasetComposite, SWT.NONE);
			// BURST and WAVE modes get interval and count rows; the interval caption may be
			// swapped for a rate caption in viewUpdate.
			burstingGroup.setText(BURSTING_GROUP_LABEL);
			
			// group configuration
			burstingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			burstingGroup.setLayout(new GridLayout(2, false));
			{
				// interval
				burstingIntervalLabel = new Label(burstingGroup, SWT.NONE);
				burstingIntervalLabel.setText(BURSTING_INTERVAL_LABEL);
				burstingIntervalText = new Text(burstingGroup, SWT.BORDER
						| SWT.READ_ONLY);
				burstingIntervalText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
				
				// count
				Label burstingCountLabel = new Label(burstingGroup, SWT.NONE);
				burstingCountLabel.setText(BURSTING_COUNT_LABEL);
				burstingCountText = new Text(burstingGroup, SWT.BORDER
						| SWT.READ_ONLY);
				burstingCountText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			}
		}
	}
	
	/**
	 * Create comment section, and set up save comment button.
	 */
	@Override
	protected void createCommentSection(Composite parentComposite) {
		
		// main composite
		Group commentComposite = new Group(parentComposite, SWT.NONE);
        // A titled Group with one column holds the multi-line comment box above a row for the save
        // button.
        commentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout commentLayout = new GridLayout();
        commentLayout.makeColumnsEqualWidth = false;
        commentLayout.numColumns = 1;
        commentLayout.marginHeight = 0;
        commentComposite.setLayout(commentLayout);
        commentComposite.setText("Comment");  //$NON-NLS-1$
		
        // comment text box
        commentText = new Text(commentComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData commentGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A fixed 40-pixel height hint keeps the box small, and the vertical and horizontal scroll
        // bars reach the rest of the comment.
        commentGridData.heightHint = 40;
        commentText.setLayoutData(commentGridData);
        // The save button is enabled only while the typed text differs from the dataset's stored
        // comment; typing back the stored text turns it off again.
        commentText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (commentText.getText().equals(dataset.getComment())) {
					commentSaveButton.setEnabled(false);
				} else {
					commentSaveButton.setEnabled(true);
				}
			}
		});
		
        // A separate two-column composite holds the save button below the text box.
        Composite saveComposite = new Composite(commentComposite, SWT.NONE);
		saveComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout saveLayout = new GridLayout();
        saveLayout.makeColumnsEqualWidth = false;
        saveLayout.numColumns = 2;
        saveLayout.marginHeight = 0;
        saveComposite.setLayout(saveLayout);
		
        // comment save button
        commentSaveButton = new Button(saveComposite, SWT.PUSH);
        commentSaveButton.setText(SAVE_COMMENT_BUTTON_TEXT);
        // Starts disabled because nothing has been edited yet.
        commentSaveButton.setEnabled(false);
        commentSaveButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Disabled before saving, so a second click can't save the same text again while
				// the stored comment now matches the box.
				commentSaveButton.setEnabled(false);
				
				// The text is written both to the dataset's comment and through the L2Dataset
				// deployment comment update, in that order.
				dataset.setComment(commentText.getText());
				((L2Dataset) dataset).updateDeploymentComment(commentText.getText());
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
	}
	
	/**
	 * Left empty because this page builds its save button inside createCommentSection.
	 */
	@Override
	protected void createCommentSaveSection(
			Composite parentComposite) {
		// do nothing, function overridden
		return;
		
	}
	
	/**
	 * Always false for this page, whatever calibrations the channels hold.
	 */
	@Override
	protected boolean containsExtendedCalibration() {
		// pretend there are no extended calibrations
		return false;
	}
	/**
	 * L2 specific layout
	 */
	@Override
	protected void layoutDatasetChannelCalibrationTable(Table table) {
		
		// Set before the columns are built so the Unicode font applies to the headers and the
		// cells.
		table.setFont(FontConstants.getDefaultUnicodeFont());

		// column #
		TableColumn numberColumn = new TableColumn(table, SWT.LEFT);
		numberColumn.setText("#"); //$NON-NLS-1$
		numberColumn.setWidth(NUMBER_WIDTH);

		// column Channel Name
		TableColumn channelColumn = new TableColumn(table, SWT.LEFT);
		channelColumn.setText("Parameter"); //$NON-NLS-1$
		channelColumn.setWidth(CHANNEL_WIDTH);

		// column Sensor Name
		TableColumn sensorColumn = new TableColumn(table, SWT.LEFT);
		sensorColumn.setText("Sensor"); //$NON-NLS-1$
		sensorColumn.setWidth(STD_WIDTH);
		
		// column Range
		TableColumn rangeColumn = new TableColumn(table, SWT.LEFT);
		rangeColumn.setText("Range"); //$NON-NLS-1$
		rangeColumn.setWidth(STD_WIDTH);
		
		// find the largest number of calibration coefficients over all channels
		int numComp = 0;
		// Takes the largest coefficient count over all measured channels. For example, channels
		// with 3, 5 and 2 coefficients give numComp 5. With no channels it stays 0 and only the
		// four fixed columns exist.
		for (int ch=0 ; ch < dataset.getMeasuredChannelCount() ; ch++) {
			int no = ((L2MeasuredChannel)dataset.getMeasuredChannel(ch)).getCalibration().getCoefficients().length;
			if (no > numComp) {
				numComp = no;
			}
		}
			
		// Adds one right-aligned column per coefficient, titled C1 to C5 in the example above;
		// channels with fewer coefficients leave the extra columns empty.
		for (int c=0 ; c < numComp ; c++) {
			// e.g. C1, C2, C3...
			TableColumn compColumn = new TableColumn(table, SWT.RIGHT);
			compColumn.setText(COEFFICIENT_LABEL+(c+1));
			compColumn.setWidth(COEFFICIENT_WIDTH);
		}
		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}
		
	@Override
	public void viewUpdate() {
		// Stops before touching any widget once the page's composite has been disposed.
		if (parentComposite.isDisposed())
			return;
		
		// update general fields
		if (dataset.getLoggerModel() != null) {
			// Each logger field is written only when its value is non-null, so an absent value
			// leaves the previous text in place.
			modelText.setText(dataset.getLoggerModel());
		}
		if (dataset.getLoggerSerial() != null) {
			serialNumberText.setText(dataset.getLoggerSerial().toString());
		}
		// The firmware value is shown rounded to three decimals through threeDec.
		if (dataset.getLoggerFirmware() != null) {
			// round to three decimal places
			firmwareVersionText.setText(threeDec.format(dataset.getLoggerFirmware()));
			// Firmware newer than the highest supported L2 version gets an orange background.
			// Otherwise a developer firmware version gets orange text. Both highlights are only
			// ever added here, never cleared.
			if (dataset.getLoggerFirmware() > Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION) {
				firmwareVersionText.setBackground(ORANGE);
			} else if (((L2Dataset)dataset).isDeveloperFirmwareVersion()) {
				// set firmware version text to orange to highlight that a developer firmware version is being used
				firmwareVersionText.setForeground(ORANGE);
			}
		}
		
		// Shows the dataset's sample count as a plain integer.
		sampleNumberText.setText(Integer.toString(dataset.getNSamples()));
		Integer numOfEvents;
		// Counts the thumbnail dataset's timestamps when one exists, otherwise the dataset's own
		// timestamps.
		if (((L2Dataset)dataset).getThumbnailDataset() != null) {
			numOfEvents = ((L2Dataset)dataset).getThumbnailDataset().getTimestamps().size();
		} else {
			// no thumbnail dataset, count the dataset's own timestamps
			numOfEvents = ((L2Dataset)dataset).getTimestamps().size();
		}
		numOfEventsText.setText(numOfEvents.toString());
		// The error count is the size of the dataset's error list.
		Integer numOfErrors = ((L2Dataset)dataset).getErrors().size();
		numOfErrorsText.setText(numOfErrors.toString());
				
		if (dataset.getLoggingStart() != null) {
			startTimeText.setText(datetimeformatter.print(dataset.getLoggingStart()));
		}
		if (dataset.getLoggingEnd() != null) {
			endTimeText.setText(datetimeformatter.print(dataset.getLoggingEnd()));
		}
		
		// The same chunk-start test that decided whether the chunk group was built, so
		// chunkStartTimeText is set only when that group exists.
		if (((L2Dataset)dataset).getChunkStart() != null) {
			chunkStartTimeText.setText(datetimeformatter.print(((L2Dataset) dataset).getChunkStart()));
		}
		if (((L2Dataset)dataset).getChunkEnd() != null) {
			chunkEndTimeText.setText(datetimeformatter.print(((L2Dataset) dataset).getChunkEnd()));
		}
		
		// A sample period under one second is shown as a rate, otherwise as a period.
		long millis = dataset.getSamplePeriod().getMillis();
		// For example, 250 ms gives 1000/250 = 4.0, shown as " 4 Hz" because "%2.0f" pads to two
		// characters and drops decimals. 2000 ms goes to the else branch and is printed as a
		// period, with the caption still PERIOD_LABEL.
		if(millis<1000) {
			Float rate = ((float)1000.0) / millis;
			samplingPeriodLabel.setText(SAMPLING_RATE);
			samplePeriodText.setText(String.format(Locale.ENGLISH, "%2.0f Hz", rate));
		}
		else {
			samplePeriodText.setText(periodtimeformatter.print(dataset.getSamplePeriod().toPeriod()));			
		}
		
		if (((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.TIDE) ||
			((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.AVERAGE)) {
			
			// The averaging interval comes from the bursting interval: below 1000 ms it is shown
			// as a rate, e.g. 125 ms gives " 8 Hz" and the rate caption, otherwise it is shown as
			// a period with the interval caption.
			if (((L2Dataset)dataset).getBurstingInterval().intValue() < 1000) {
				Float rate = ((float) 1000.0) / ((L2Dataset) dataset).getBurstingInterval().intValue();
				averagingIntervalText.setText(String.format(Locale.ENGLISH, "%2.0f Hz", rate));
				averagingIntervalLabel.setText(AVERAGING_RATE_LABEL);
			} else {
				averagingIntervalText.setText(periodtimeformatter.print(new Duration(((L2Dataset) dataset).getBurstingInterval().longValue()).toPeriod()));
				averagingIntervalLabel.setText(AVERAGING_INTERVAL_LABEL);
			}
			// The averaging duration is the bursting duration in milliseconds turned into a Joda
			// Duration and printed as a period.
			averagingDurationText.setText(periodtimeformatter.print(new Duration(((L2Dataset) dataset).getBurstingDuration().longValue())
					.toPeriod()));
		}
		
		if (((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.BURST) ||
			((L2Dataset)dataset).getSamplingMode().equals(L2SamplingMode.WAVE)) {
			// Same interval-or-rate choice as the averaging branch, plus the burst count; these
			// modes are the ones for which the bursting group was built.
			burstingCountText.setText(((L2Dataset)dataset).getBurstingCount().toString());
			if (((L2Dataset)dataset).getBurstingInterval().intValue() < 1000) {
				Float rate = ((float) 1000.0) / ((L2Dataset) dataset).getBurstingInterval().intValue();
				burstingIntervalText.setText(String.format(Locale.ENGLISH, "%2.0f Hz", rate));
				burstingIntervalLabel.setText(BURSTING_RATE_LABEL);
			} else {
				burstingIntervalText.setText(periodtimeformatter.print(new Duration(((L2Dataset)dataset).getBurstingInterval().longValue()).toPeriod()));
				burstingIntervalLabel.setText(BURSTING_INTERVAL_LABEL);
			}
		}
			
		// Each wave field is written only when non-null, because this class never assigns any of
		// them.
		if (dataset.hasWaveData()) {
			
			if(numberOfBurstsText != null) {
				numberOfBurstsText.setText(
						Integer.toString(dataset.getBstEvents().size()));
			}
			if (burstLengthText != null) {
				burstLengthText.setText(
						Integer.toString(dataset.getWaveBurstSampleLength()));
			}
			if (burstRateText != null) {
				burstRateText.setText(
						Integer.toString(dataset.getWaveBurstSampleRate()) + "Hz");
			}
			if (burstSamplingPeriodText != null) {
				burstSamplingPeriodText.setText(
						periodtimeformatter.print((new Duration(
								dataset.getWaveBurstSamplingPeriod()).toPeriod())));
			}
		}
		
		// file location update
		fileLocationText.setText(dataset.getFileFullPath());
		// SWT fires a Modify event on setText, so the comment listener runs here, finds the text
		// equal to the stored comment and disables the save button.
		commentText.setText(dataset.getComment());
		
		// Packs the group container to fit the new texts before the whole page is laid out again.
		datasetComposite.pack();
		
		// update fields
		channelTableViewer.setInput(dataset);
		
		// Setting the dataset as input and then refreshing with label updates makes the providers
		// rebuild every row and its text.
		channelTableViewer.refresh(true);
		
		//Automatically resize columns to fit headline and data
		int numColumns = channelTableViewer.getTable().getColumnCount();
		// Each column is packed after the refresh so its width fits both its header and the new
		// cell texts.
		for (int i=0; i < numColumns; ++i)
		  channelTableViewer.getTable().getColumn(i).pack();
		
		// layout(true) drops cached sizes so the packed composite and table widths take effect,
		// and redraw repaints the page.
		parentComposite.layout(true);
		parentComposite.redraw();
		
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// The superclass dispose runs first, then the page's own colour is released once; the
		// isDisposed check keeps it from being released twice.
		if (ORANGE != null  && !ORANGE.isDisposed()) {
			ORANGE.dispose();
		}
	}
	
	/**
	 * Creates the channel table listing calibration coefficients for each channel
	 */
	@Override
	protected void createChannelTableSection(Composite parentComposite) {
		// The table scrolls both ways and selects whole rows; a TableViewer wraps it to drive the
		// content.
		Table table = new Table(parentComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		channelTableViewer = new TableViewer(table);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		
		channelTableViewer.getTable().setLayoutData(gridData);
		// Columns must exist before the providers are set, since the channel name provider is
		// given column 2 directly.
		layoutDatasetChannelCalibrationTable(channelTableViewer.getTable());

		// Column 2 is the Sensor column in the order built by layoutDatasetChannelCalibrationTable
		// (#, Parameter, Sensor, Range, then coefficients).
		L2ChannelNameProvider channelNameProvider = new L2ChannelNameProvider(channelTableViewer.getTable().getColumn(2));
		
		channelTableViewer.setContentProvider(channelNameProvider);
		channelTableViewer.setLabelProvider(new L2CalibrationCoefficientProvider());
		
		// Widens column 2 only when the provider reports a wider name than the column's current
		// width, so the column never shrinks here.
		if (channelNameProvider.getWiddestChannelNameLength() > channelTableViewer.getTable().getColumn(2).getWidth()) {
			channelTableViewer.getTable().getColumn(2).setWidth(channelNameProvider.getWiddestChannelNameLength());
		}
		
		// On each mouse move the table's tooltip follows the cell under the pointer, so texts cut
		// off by narrow columns can still be read.
		channelTableViewer.getTable().addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				Point point = new Point(event.x, event.y);
				
				// if not hovering over a cell
				if (channelTableViewer.getTable().getItem(point) == null) {
					// Off any row the tooltip is cleared, so no old cell text lingers.
					channelTableViewer.getTable().setToolTipText(null);
				} else {
					// hovering over a cell
					if (channelTableViewer.getCell(point) != null) {
						// Over a row, the tooltip shows that cell's text; if the point is on a row
						// but not in a cell, the previous tooltip stays.
						channelTableViewer.getTable().setToolTipText(channelTableViewer.getCell(point).getText());
					}
				}
				
			}
		});
	}
}

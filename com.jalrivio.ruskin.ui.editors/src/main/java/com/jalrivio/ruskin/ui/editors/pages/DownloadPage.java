/*
 * Builds an instrument editor page that shows memory capacity and use, runs a manual download with
 * a progress bar and a time estimate, and can show an automatic download schedule panel.
 * createFormContent builds every widget once, sets the schedule radios and export boxes from the
 * instrument model, and then calls populate, which sets the slow-connection box and runs updateUI.
 * update can be called off the UI thread because it posts updateUI to the display. Download runs
 * downloadSelected, which starts the model's download, asks for a save path and then starts a
 * DownloadThread that polls progress about once a second and posts widget changes back through
 * asyncExec. The schedule button starts or stops a schedule through the model and saves or clears
 * a semicolon-joined preference keyed by the instrument serial ID.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.DownloadScheduleThread;
import com.jalrivio.ruskin.core.logger.DownloadScheduleThread.ScheduleOptions;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.preferences.DownloadIntervalPreference;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.ui.editors.Activator;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class DownloadPage extends RBRInstrumentFormPage {
	
	/**
	 * Display.getCurrent() returns null off a UI thread, so these shared colours are resolved
	 * correctly only when the class is first loaded on the SWT UI thread.
	 */
	protected static Color WHITE = Display.getCurrent().getSystemColor(
			SWT.COLOR_WHITE);
	protected static Color RED = Display.getCurrent().getSystemColor(
			SWT.COLOR_RED);
	
	/**
	 * These tab images come from the plugin image registry by path: the clock image marks a
	 * running download schedule and the battery image is shown otherwise.
	 */
	private static Image clockImage = Activator.getDefault().getImageRegistry()
    .get("icons/alarm_clock.png");

	private static Image batteryImage = Activator.getDefault()
	    .getImageRegistry().get("icons/duracell.png");
	
	/**
	 * The data plugin's preference store holds the FACTORYAUTHENTICATION flag and the
	 * HEX_FILES_DIR_KEY save directory that downloadSelected reads and writes.
	 */
	protected static IPreferenceStore store = com.jalrivio.ruskin.data.Activator.getDefault()
	.getPreferenceStore();
	
	/**
	 * debugLogger takes errors and warnings, while instrumentLogger takes the download record
	 * written by logLoggerInformation.
	 */
	protected Logger debugLogger = Log4JLogger.getClientLogger();
	protected Logger instrumentLogger = Log4JLogger.getInstrumentLogger();
	/**
	 * Root composite of the page; every later update and every posted runnable checks whether it
	 * is disposed to tell whether the page still exists.
	 */
	protected Composite parent;	
	protected Text memoryCapacityText;
	protected Text memoryUsedText;
	protected ProgressBar progressBar;
	
	protected Label downloadTimeRemainingLabel;
	/**
	 * Used as a read-only duration display for the estimated time left, not as a date picker.
	 */
	protected CDateTime remainingTime;
	
	/**
	 * Shown in red only while 6Hz profiling is enabled and the instrument clock is inside the
	 * logging window.
	 */
	protected Label warningLabel;
	
	protected Label commentLabel;
	protected Text commentText;	
	/**
	 * When checked the connection is treated as slow; the code passes its negation wherever a
	 * highSpeed flag is wanted.
	 */
	protected Button slowConnectionButton;
	protected Button downloadButton;
	protected Button cancelButton;
	
	// download schedule controls
	protected Button scheduleDownloadButton;
	protected CDateTime schedulePeriodControl;
	protected Label scheduleDownloadWarningLabel;
	protected Button hourRadio;
	protected Button thirtyMinuteRadio;
	protected Button twelveHourRadio;
	protected Button dayRadio;
	protected Button weekRadio;
	protected Button monthRadio;
	protected Button excelCheck;
	protected Button matlabCheck;
	protected Button rtextEngCheck;
	protected Button rtextRawCheck;
	protected Button waveCheck;
	protected Button tideCheck;
	protected Button odvCheck;
	
	protected Group AutoDownloadComposite;
	protected Group scheduleIntervalGroup;
	protected Group exportOptionsGroup;
	
	/**
	 * Set once in createFormContent; it decides whether the wave and tide export boxes can be
	 * enabled.
	 */
	boolean hasWaves = false;
	
	/**
	 * Pattern for remainingTime, which shows hours, minutes and seconds.
	 */
	final static String simpletimeformat = "hh:mm:ss";

	/**
	 * A new dataset is created for each manual download; DownloadThread reads its full path for
	 * the log once the transfer ends.
	 */
	protected RuskinDataset dataset;
	/**
	 * DownloadThread resets the controls at the end only while this is true.
	 */
	protected Boolean isUploadFinished = true;
	/**
	 * Index of this page inside the editor, passed to PropertiesEditor.setPageImageWarning to
	 * change this page's tab image.
	 */
	private Integer pageIndex;
	private FormEditor editor;

	public DownloadPage(FormEditor editor, String id, String title,
		ClientLoggerModel instrument, Integer pageIndex) {
		super(editor, id, title, instrument);
		this.pageIndex = pageIndex;
		this.editor = editor;
	}

	/**
	 * Builds the widgets top to bottom in a two-column grid: memory fields, comment,
	 * slow-connection box and warning, a hook for subclass rows, the progress row, the Download
	 * and Cancel buttons, and the schedule group. Widget state is then set from the model and the
	 * preferences before populate runs.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		final FormToolkit toolkit = managedForm.getToolkit();
		form.getBody().setLayout(new GridLayout());
		form.getBody()
			.setLayoutData(
				new GridData(GridData.FILL_BOTH));

		Section s1 = toolkit.createSection(form.getBody(), Section.NO_TITLE);
		GridData d = new GridData(GridData.FILL, GridData.FILL, true, true);
		d.heightHint = 477;
		s1.setLayoutData(d);

		// Two columns: captions on the left and their controls on the right, so each pair of
		// children fills one row.
		parent = toolkit.createComposite(s1);
		s1.setClient(parent);
		s1.setText(instrument.getInstrumentName());
		s1.setBackground(WHITE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);		
		parent.setBackground(WHITE);

		Label l = new Label(parent, SWT.NONE);
		// Each caption is followed by its read-only field so the pair fills one grid row.
		l.setText(Messages.InstrumentDownloadPage_MEMORY_CAPACITY + ":");
		l.setBackground(WHITE);
		memoryCapacityText = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
		GridData gd = new GridData();		
		gd.widthHint = 150;
		memoryCapacityText.setLayoutData(gd);
				
		l = new Label(parent, SWT.NONE);
		l.setText(Messages.InstrumentDownloadPage_MEMORY_CONSUMED + ":");
		l.setBackground(WHITE);
		memoryUsedText = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
		gd = new GridData();		
		gd.widthHint = 150;
		memoryUsedText.setLayoutData(gd);

		commentLabel = new Label(parent, SWT.NONE);
		commentLabel.setText(Messages.InstrumentDownloadPage_COMMENT_LABEL
			+ ":");
		commentLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
			false, false));
		commentLabel.setBackground(WHITE);

		commentText = new Text(parent, SWT.BORDER);
		commentText
			.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		commentText
			.setToolTipText(Messages.InstrumentDownloadPage_COMMENT_TOOLTIP
				+ ":");

		slowConnectionButton = new Button(parent, SWT.CHECK);
		slowConnectionButton
			.setText(Messages.InstrumentDownloadPage_SLOW_CONNECTION);
		slowConnectionButton
			.setToolTipText(Messages.InstrumentDownloadPage_CSLOW_CONNECTION_TOOLTIP);
		slowConnectionButton.setBackground(WHITE);
				
		// The warning label stays hidden until updateUI finds profiling paused.
		warningLabel = new Label(parent, SWT.NONE);
		warningLabel.setVisible(false);
		warningLabel.setForeground(RED);
		warningLabel.setBackground(WHITE);
		warningLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Hook called at this point so that rows added by a subclass appear between the warning
		// and the progress row; it does nothing here.
		createApplicationModeSection(parent);		
		
		//time remaining and progress bar controls
		Composite c = new Composite(parent, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		c.setLayout(layout);		
		// Spans both parent columns so the caption, time and progress bar share one full-width
		// row.
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		c.setBackground(WHITE);
		
		downloadTimeRemainingLabel= new Label(c, SWT.NONE);
		gd = new GridData();
		downloadTimeRemainingLabel.setLayoutData(gd);
		toolkit.adapt(downloadTimeRemainingLabel, true, true);
		downloadTimeRemainingLabel.setText(Messages.InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING+ ":");
		downloadTimeRemainingLabel.setVisible(false);
		
		// Selection, minimum and maximum all start at a zero Duration so it reads 00:00:00; the
		// null text covers the case of no selection, and the widget stays hidden until progress is
		// shown.
		remainingTime = new CDateTime(c, 8192);
		remainingTime.setLayoutData(new GridData());
		remainingTime.setPattern(simpletimeformat);
		remainingTime.setVisible(true);
		remainingTime.setEditable(false);
		remainingTime.setNullText("--:--:--");
		Duration d1 = new Duration(0);
		remainingTime.setSelection(d1);
		d1 = new Duration(0);
		remainingTime.setMinimumDuration(d1);
		d1 = new Duration(0);
		remainingTime.setMaximumDuration(d1);
		remainingTime.setVisible(false);
			
		progressBar = new ProgressBar(c, SWT.SMOOTH);
		// A maximum of 100 lets the percentage from getDownloadProgress go straight in after
		// intValue().
		progressBar.setMaximum(100);
		progressBar.setBackground(WHITE);
		progressBar.setVisible(false);
		GridData pl = new GridData(SWT.FILL, SWT.CENTER, true, false);
		progressBar.setLayoutData(pl);
				
		Composite c1 = new Composite(parent, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		c1.setLayout(layout);
		c1.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
		c1.setBackground(WHITE);

		downloadButton = new Button(c1, SWT.NONE);
		downloadButton.setText(Messages.InstrumentDownloadPage_DOWNLOAD);
		
		// Manual download is disabled while a schedule is active, so this page cannot start both
		// at once.
		if(instrument.isDownloadScheduleEnabled() == true)
		{
			this.downloadButton.setEnabled(false);
		}
		else
		{
			this.downloadButton.setEnabled(true);
		}
		
		downloadButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				downloadSelected();
			}

		});

		// Cancel starts disabled; downloadEnable(false) or an active transfer seen by updateUI
		// enables it.
		cancelButton = new Button(c1, SWT.NONE);
		cancelButton.setText("Cancel");
		cancelButton.setEnabled(false);

		cancelButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				cancelSelected();
			}

		});
		
		// spacer label
		new Label(parent, SWT.NONE);
		
		//determine if the instrument is has wave data
		try { hasWaves = instrument.hasWaves();
		} catch (RBRInstrumentException e) {
			// If the query fails, hasWaves stays false and the wave and tide export boxes are
			// never enabled.
			debugLogger.error(e.getMessage());
		}
		//make the composite to contain the auto-download schedule UI
		
		AutoDownloadComposite = new Group(parent, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 3;
		AutoDownloadComposite.setLayout(layout);		
		// Three columns: the interval group, the export group and the Start/Stop button, spanning
		// both parent columns.
		AutoDownloadComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false, 2, 1));
		AutoDownloadComposite.setBackground(WHITE);
		AutoDownloadComposite.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_GROUP_LABEL);
		
		// make groups
		scheduleIntervalGroup = new Group(AutoDownloadComposite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		scheduleIntervalGroup.setLayout(layout);		
		// A vertical span of four rows lets the group stand beside the button, which takes one
		// cell.
		scheduleIntervalGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false, 1, 4));
		scheduleIntervalGroup.setBackground(WHITE);
		scheduleIntervalGroup.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_GROUP_LABEL);
		
		// add radio buttons
		thirtyMinuteRadio = new Button(scheduleIntervalGroup, SWT.RADIO);
		thirtyMinuteRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_30MINUTE_LABEL);		
		twelveHourRadio = new Button(scheduleIntervalGroup, SWT.RADIO);
		twelveHourRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_12HOUR_LABEL);
		hourRadio = new Button(scheduleIntervalGroup, SWT.RADIO);
		hourRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_1HOUR_LABEL);
		weekRadio = new Button(scheduleIntervalGroup, SWT.RADIO);
		weekRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_WEEK_LABEL);
		dayRadio = new Button(scheduleIntervalGroup, SWT.RADIO);
		dayRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_DAY_LABEL);
		monthRadio = new Button(scheduleIntervalGroup, SWT.RADIO);
		monthRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_MONTH_LABEL);
		// Empty label that pads the last row of the two-column radio grid.
		new Label(scheduleIntervalGroup, SWT.NONE);
		
		//make the groups for the export option checkboxes
		exportOptionsGroup = new Group(AutoDownloadComposite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		exportOptionsGroup.setLayout(layout);		
		exportOptionsGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false, 1, 4));
		exportOptionsGroup.setBackground(WHITE);
		exportOptionsGroup.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_EXPORT_GROUP_LABEL);
		
		// add the checkboxes
		excelCheck = new Button(exportOptionsGroup, SWT.CHECK);
		excelCheck.setText(com.jalrivio.ruskin.data.l10n.Messages.RBRFileTypeID_EXCEL);
		matlabCheck = new Button(exportOptionsGroup, SWT.CHECK);
		matlabCheck.setText(com.jalrivio.ruskin.data.l10n.Messages.RBRFileTypeID_MATLAB);
		rtextEngCheck = new Button(exportOptionsGroup, SWT.CHECK);
		rtextEngCheck.setText(com.jalrivio.ruskin.data.l10n.Messages.RBRFileTypeID_RTEXT_EU);
		rtextRawCheck = new Button(exportOptionsGroup, SWT.CHECK);
		rtextRawCheck.setText(com.jalrivio.ruskin.data.l10n.Messages.RBRFileTypeID_RTEXT_RAW);
		waveCheck = new Button(exportOptionsGroup, SWT.CHECK);
		waveCheck.setText(com.jalrivio.ruskin.data.l10n.Messages.RBRFileTypeID_TWRWAVE);
		tideCheck = new Button(exportOptionsGroup, SWT.CHECK);
		tideCheck.setText(com.jalrivio.ruskin.data.l10n.Messages.RBRFileTypeID_TWRTIDE);
		odvCheck = new Button(exportOptionsGroup, SWT.CHECK);
		odvCheck.setText(com.jalrivio.ruskin.data.l10n.Messages.RBRFileTypeID_ODV);
		
		// Padding label for the seven checkboxes in two columns.
		new Label(exportOptionsGroup, SWT.NONE);
		
		// White backgrounds are set on the checkboxes only when the platform OS name contains
		// "win", for example "win32".
		if (Platform.getOS().contains("win")) {
			
			excelCheck.setBackground(WHITE);
			matlabCheck.setBackground(WHITE);
			rtextEngCheck.setBackground(WHITE);
			rtextRawCheck.setBackground(WHITE);
			waveCheck.setBackground(WHITE);
			tideCheck.setBackground(WHITE);
			odvCheck.setBackground(WHITE);
																	
		}		
		//make the button
		scheduleDownloadButton = new Button(AutoDownloadComposite, SWT.NONE);
		
		// The starting state follows the model: with a schedule running every option is locked and
		// the button reads Stop; otherwise the options are editable and it reads Start.
		if(instrument.isDownloadScheduleEnabled() == true)
		{
			this.scheduleDownloadButton.setText(Messages.DownloadPage_STOP_LABEL);
			this.thirtyMinuteRadio.setEnabled(false);
			this.twelveHourRadio.setEnabled(false);
			this.dayRadio.setEnabled(false);
			this.weekRadio.setEnabled(false);
			this.monthRadio.setEnabled(false);
			this.excelCheck.setEnabled(false);
			this.matlabCheck.setEnabled(false);
			this.rtextEngCheck.setEnabled(false);
			this.rtextRawCheck.setEnabled(false);
			this.waveCheck.setEnabled(false);
			this.tideCheck.setEnabled(false);
			this.odvCheck.setEnabled(false);
			this.hourRadio.setEnabled(false);			
		}
		else
		{
			this.scheduleDownloadButton.setText(Messages.DownloadPage_START_LABEL);
			this.twelveHourRadio.setEnabled(true);
			this.dayRadio.setEnabled(true);
			this.weekRadio.setEnabled(true);
			this.monthRadio.setEnabled(true);
			this.excelCheck.setEnabled(true);
			this.matlabCheck.setEnabled(true);
			this.rtextEngCheck.setEnabled(true);
			this.rtextRawCheck.setEnabled(true);
			// Wave and tide exports are offered only for an instrument that reported wave data.
			this.waveCheck.setEnabled(hasWaves);
			this.tideCheck.setEnabled(hasWaves);
			this.odvCheck.setEnabled(true);
			this.thirtyMinuteRadio.setEnabled(true);
			this.hourRadio.setEnabled(true);
		}
		
		// set the default option the group
		if(instrument.getScheduleOption() != null)
		{
			switch(instrument.getScheduleOption())
			{					
				case THIRTY_MINUTE:
					this.thirtyMinuteRadio.setSelection(true);
				break;
				
				case HOUR:
					this.hourRadio.setSelection(true);
				break;
				
				case TWELVE_HOUR:
					this.twelveHourRadio.setSelection(true);
				break;
				
				case DAY:
					this.dayRadio.setSelection(true);				
				break;
				
				case WEEK:
					this.weekRadio.setSelection(true);						
				break;
				
				case MONTH:
					this.monthRadio.setSelection(true);
				break;

				default:
				break;
			}
		}
		else
		{
			this.twelveHourRadio.setSelection(true);
		}
		
		if(instrument.getSelectedExportTypes() != null)
		{
			// Each saved export type ticks its box; repeats tick the same box again and types
			// without a case are ignored.
			RBRFileTypeID[] selectedExports = instrument.getSelectedExportTypes();
		
			for(int i = 0; i < selectedExports.length; i++)
			{
				switch(selectedExports[i])
				{
					case MAT:
						this.matlabCheck.setSelection(true);
					break;
										
					case XLS:						
						this.excelCheck.setSelection(true);
					break;
					
					case RTEXT_RAW:
						this.rtextRawCheck.setSelection(true);
					break;
					
					case RTEXT_EU:					
						this.rtextEngCheck.setSelection(true);
					break;
					
					case WAVE:
						this.waveCheck.setSelection(true);
					break;
					
					case TIDE:
						this.tideCheck.setSelection(true);
					break;
					
					case ODV:
						this.odvCheck.setSelection(true);
					break;

					default:
					break;
				}
			}
		}

		scheduleDownloadButton.setEnabled(true);
		// Toggles the schedule: with none running it gathers the options and tries to start one;
		// otherwise it unlocks the options, sets the battery tab image, clears the saved
		// preference and stops the model's schedule.
		scheduleDownloadButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				
				//check the schedule flag
				if(instrument.isDownloadScheduleEnabled() == false)
				{
					//set the options
					DownloadScheduleThread.ScheduleOptions option = ScheduleOptions.TWELVE_HOUR;
					
					if(thirtyMinuteRadio.getSelection() == true)
					{
						option = ScheduleOptions.THIRTY_MINUTE;
					}
					else if(hourRadio.getSelection() == true)
					{
						option = ScheduleOptions.HOUR;
					}
					else if(twelveHourRadio.getSelection() == true)
					{
						option = ScheduleOptions.TWELVE_HOUR;
					}
					else if(dayRadio.getSelection() == true)
					{
						option = ScheduleOptions.DAY;
					}
					else if(weekRadio.getSelection() == true)
					{
						option = ScheduleOptions.WEEK;
					}
					else if(monthRadio.getSelection() == true)
					{
						option = ScheduleOptions.MONTH;
					}
					
					//setup the export types
					List<RBRFileTypeID> exportTypes = new ArrayList<RBRFileTypeID>();
					
					if(excelCheck.getSelection() == true)
					{
						exportTypes.add(RBRFileTypeID.XLS);
					}
					
					if(matlabCheck.getSelection() == true)
					{
						exportTypes.add(RBRFileTypeID.MAT);
					}
					
					if(rtextEngCheck.getSelection() == true)
					{
						exportTypes.add(RBRFileTypeID.RTEXT_EU);
					}
					
					if(rtextRawCheck.getSelection() == true)
					{
						exportTypes.add(RBRFileTypeID.RTEXT_RAW);
					}
					
					if(waveCheck.getSelection() == true)
					{
						exportTypes.add(RBRFileTypeID.WAVE);
					}
					
					if(tideCheck.getSelection() == true)
					{
						exportTypes.add(RBRFileTypeID.TIDE);
					}
					
					if(odvCheck.getSelection() == true)
					{
						exportTypes.add(RBRFileTypeID.ODV);
					}
					
					// Seven booleans in a fixed order (Excel, MATLAB, engineering text, raw text,
					// wave, tide, ODV); with only Excel and ODV ticked it yields
					// "true;false;false;false;false;false;true", and anything that reads it must
					// keep that order.
					StringBuffer selectedExports = new StringBuffer();
					selectedExports.append(excelCheck.getSelection());
					selectedExports.append(";");
					selectedExports.append(matlabCheck.getSelection());
					selectedExports.append(";");
					selectedExports.append(rtextEngCheck.getSelection());
					selectedExports.append(";");
					selectedExports.append(rtextRawCheck.getSelection());
					selectedExports.append(";");
					selectedExports.append(waveCheck.getSelection());
					selectedExports.append(";");
					selectedExports.append(tideCheck.getSelection());
					selectedExports.append(";");
					selectedExports.append(odvCheck.getSelection());
					
					
					// toArray fills this exactly sized array and returns it.
					RBRFileTypeID[] export = new RBRFileTypeID[exportTypes.size()];
					
					startDownloadSchedule(option, exportTypes.toArray(export), selectedExports.toString());  				
						
					//test if it started
					if(instrument.isDownloadScheduleEnabled() == true)
					{
						thirtyMinuteRadio.setEnabled(false);
						twelveHourRadio.setEnabled(false);
						dayRadio.setEnabled(false);
						weekRadio.setEnabled(false);
						monthRadio.setEnabled(false);
						excelCheck.setEnabled(false);
						matlabCheck.setEnabled(false);
						rtextEngCheck.setEnabled(false);
						rtextRawCheck.setEnabled(false);
						waveCheck.setEnabled(false);
						tideCheck.setEnabled(false);
						odvCheck.setEnabled(false);
						hourRadio.setEnabled(false);
						scheduleDownloadButton.setText(Messages.DownloadPage_STOP_LABEL);  
						((PropertiesEditor) editor).setPageImageWarning(pageIndex, clockImage);
						
					}
				}			
				else
				{	
					// Stopping restores the same enable rules as the idle state, including the
					// hasWaves gate on wave and tide.
					thirtyMinuteRadio.setEnabled(true);
					twelveHourRadio.setEnabled(true);
					dayRadio.setEnabled(true);
					weekRadio.setEnabled(true);
					monthRadio.setEnabled(true);
					excelCheck.setEnabled(true);
					matlabCheck.setEnabled(true);
					rtextEngCheck.setEnabled(true);
					rtextRawCheck.setEnabled(true);
					waveCheck.setEnabled(hasWaves);
					tideCheck.setEnabled(hasWaves);
					odvCheck.setEnabled(true);
					hourRadio.setEnabled(true);
					scheduleDownloadButton.setText(Messages.DownloadPage_START_LABEL);  	
					((PropertiesEditor) editor).setPageImageWarning(pageIndex, batteryImage);
					// The saved preference is cleared before the model's schedule is stopped.
					stopDownloadSchedule();
					instrument.stopDownloadSchedule();		
				}
			}
		});
		
		// Visibility of the whole schedule panel follows the UI plugin preference
		// DOWNLOAD_SCHEDULE_ENABLED; updateUI repeats this check so a change takes effect at the
		// next update.
		if (com.jalrivio.ruskin.ui.Activator
			.getDefault()
			.getPreferenceStore()
			.getBoolean("DOWNLOAD_SCHEDULE_ENABLED")) {
			AutoDownloadComposite.setVisible(true);
			scheduleIntervalGroup.setVisible(true);
			exportOptionsGroup.setVisible(true);
			thirtyMinuteRadio.setVisible(true);
			twelveHourRadio.setVisible(true);
			dayRadio.setVisible(true);
			weekRadio.setVisible(true);
			monthRadio.setVisible(true);
			excelCheck.setVisible(true);
			matlabCheck.setVisible(true);
			rtextEngCheck.setVisible(true);
			rtextRawCheck.setVisible(true);
			waveCheck.setVisible(true);
			tideCheck.setVisible(true);
			odvCheck.setVisible(true);
			hourRadio.setVisible(true);
			scheduleDownloadButton.setVisible(true);
		} else {
			AutoDownloadComposite.setVisible(false);
			scheduleIntervalGroup.setVisible(false);
			exportOptionsGroup.setVisible(false);
			thirtyMinuteRadio.setVisible(false);
			twelveHourRadio.setVisible(false);
			dayRadio.setVisible(false);
			weekRadio.setVisible(false);
			monthRadio.setVisible(false);
			excelCheck.setVisible(false);
			matlabCheck.setVisible(false);
			rtextEngCheck.setVisible(false);
			rtextRawCheck.setVisible(false);
			waveCheck.setVisible(false);
			tideCheck.setVisible(false);
			odvCheck.setVisible(false);
			hourRadio.setVisible(false);
			scheduleDownloadButton.setVisible(false);

		}		
		
		// If the capacity query throws any of these three exceptions, the field is simply left
		// empty.
		try {
			memoryCapacityText.setText(instrument.getMemoryCapacity().toString());
			
		} catch (RBRFatalException e) {
		} catch (RBRWarningException e1) {
		} catch (RBRErrorException e2) {
		}		
		// Runs last, because populate and updateUI touch every widget built above.
		populate();
	}
	
	/**
	 * Saves the schedule only after scheduleSelected returns a folder, as "OPTION;seven export
	 * booleans;folder;highSpeed", for example
	 * "DAY;true;false;false;false;false;false;false;data;true", stored under the instrument serial
	 * ID.
	 */
	private void startDownloadSchedule(ScheduleOptions option,
			RBRFileTypeID[] exportTypes, String selectedExports) {
		
		String folderName = scheduleSelected(option, exportTypes);
		
		if (folderName != null) {
			// save to the downloadIntervalPreferences store
			StringBuffer sb = new StringBuffer();
			sb.append(option.name());
			sb.append(";");
			sb.append(selectedExports);
			sb.append(";");
			sb.append(folderName);
			sb.append(";");
			// Stores the negated slow-connection box, so true means high speed.
			sb.append(!slowConnectionButton.getSelection());
			DownloadIntervalPreference.setDownloadIntervalPreference(
					instrument.getSerialID(), sb.toString());
		} else {
			return;
		}
		
	}
	
	/**
	 * Removes the saved schedule entry for this instrument's serial ID.
	 */
	private void stopDownloadSchedule()
	{
		DownloadIntervalPreference.clearDownloadIntervalPreference(instrument.getSerialID());		
	}	
	
	/**
	 * Extension hook for subclasses; it adds nothing here.
	 */
	protected void createApplicationModeSection(Composite p) {

	}
	
	/**
	 * A connection speed at or above the default baud rate leaves the slow-connection box
	 * unchecked; anything lower checks it, and then updateUI refreshes everything else.
	 */
	@Override
	protected void populate() {
		
		if (instrument.getConnectionSpeed() >= Baudrates.BAUD_DEFAULT.getBaud())
			slowConnectionButton.setSelection(false);
		else
			slowConnectionButton.setSelection(true);
						
		updateUI();
	}
	
	/**
	 * Can be called from any thread: the refresh is posted with asyncExec, and it is skipped when
	 * the inherited display is missing or disposed.
	 */
	@Override
	protected void update() {
		
		if (display != null && !display.isDisposed()) {		
			display.asyncExec(new Runnable() {

				public void run() {
					updateUI();					
				}
			});
		}
		
	}
	
	/**
	 * Refreshes from the model in three steps: the schedule panel and tab image, the profiling
	 * warning, then the progress row and download buttons. Each step catches its own instrument
	 * errors, so a failure in one still lets the later steps run.
	 */
	protected void updateUI() {

		// Posted runnables can run after the page closes, so touching widgets here would fail on
		// disposed controls.
		if (parent.isDisposed()) {// The UI has been disposed, so there is
			// nothing to update
			return;
		}
			
		// download schedule UI
		if (com.jalrivio.ruskin.ui.Activator
				.getDefault()
				.getPreferenceStore()
				.getBoolean("DOWNLOAD_SCHEDULE_ENABLED")) {
			
			AutoDownloadComposite.setVisible(true);
			scheduleIntervalGroup.setVisible(true);
			exportOptionsGroup.setVisible(true);
			thirtyMinuteRadio.setVisible(true);
			twelveHourRadio.setVisible(true);
			dayRadio.setVisible(true);
			weekRadio.setVisible(true);
			monthRadio.setVisible(true);
			excelCheck.setVisible(true);
			matlabCheck.setVisible(true);
			rtextEngCheck.setVisible(true);
			rtextRawCheck.setVisible(true);
			waveCheck.setVisible(true);
			tideCheck.setVisible(true);
			odvCheck.setVisible(true);
			hourRadio.setVisible(true);
			scheduleDownloadButton.setVisible(true);
			
			// The clock tab image appears only while logging is on and a schedule is active; every
			// other case shows the battery.
			try {
				if (instrument.isLoggingEnabled()) {

					if (instrument.isDownloadScheduleEnabled()) {
						((PropertiesEditor) editor).setPageImageWarning(pageIndex,
								clockImage);

					} else {
						((PropertiesEditor) editor).setPageImageWarning(pageIndex,
								batteryImage);
					}
				} else {
					((PropertiesEditor) editor).setPageImageWarning(pageIndex,
							batteryImage);

				}
				// schedule options are editable only while logging without an active schedule
				if (instrument.isLoggingEnabled()
						&& instrument.isDownloadScheduleEnabled() != true) {
					
					// Options unlock only while logging is enabled and no schedule runs; the
					// button then reads Start.
					this.thirtyMinuteRadio.setEnabled(true);
					this.twelveHourRadio.setEnabled(true);
					this.dayRadio.setEnabled(true);
					this.weekRadio.setEnabled(true);
					this.monthRadio.setEnabled(true);
					this.excelCheck.setEnabled(true);
					this.matlabCheck.setEnabled(true);
					this.rtextEngCheck.setEnabled(true);
					this.rtextRawCheck.setEnabled(true);
					this.waveCheck.setEnabled(hasWaves);
					this.tideCheck.setEnabled(hasWaves);					
					this.odvCheck.setEnabled(true);
					this.hourRadio.setEnabled(true);
					this.scheduleDownloadButton.setEnabled(true);
					this.scheduleDownloadButton.setText(Messages.DownloadPage_START_LABEL);  	
				} else { //go into showing the start/stopUI 
					// With a schedule running the button stays usable as Stop; with logging off
					// and no schedule it is disabled, so a schedule cannot be started from here
					// without logging.
					thirtyMinuteRadio.setEnabled(false);
					twelveHourRadio.setEnabled(false);
					dayRadio.setEnabled(false);
					weekRadio.setEnabled(false);
					monthRadio.setEnabled(false);
					excelCheck.setEnabled(false);
					matlabCheck.setEnabled(false);
					rtextEngCheck.setEnabled(false);
					rtextRawCheck.setEnabled(false);
					waveCheck.setEnabled(false);
					tideCheck.setEnabled(false);
					odvCheck.setEnabled(false);
					hourRadio.setEnabled(false);	
					
					//test the schedule flag
					if(instrument.isDownloadScheduleEnabled()){
						scheduleDownloadButton.setText(Messages.DownloadPage_STOP_LABEL);
						scheduleDownloadButton.setEnabled(true);
					}else{
						scheduleDownloadButton.setEnabled(false);
					}						
				}

			} catch (RBRInstrumentException e1) {
				debugLogger.error(e1.getMessage());
			}

		} else {
			

			AutoDownloadComposite.setVisible(false);
			
			scheduleIntervalGroup.setVisible(false);
			
			exportOptionsGroup.setVisible(false);
			
			thirtyMinuteRadio.setVisible(false);
			
			twelveHourRadio.setVisible(false);
			
			dayRadio.setVisible(false);			
			weekRadio.setVisible(false);			
			monthRadio.setVisible(false);			
			excelCheck.setVisible(false);			
			matlabCheck.setVisible(false);			
			rtextEngCheck.setVisible(false);			
			rtextRawCheck.setVisible(false);			
			waveCheck.setVisible(false);			
			tideCheck.setVisible(false);			
			odvCheck.setVisible(false);			
			hourRadio.setVisible(false);

			scheduleDownloadButton.setVisible(false);

		}
		
		//show the profiling paused warning while 6Hz profiling is within the logging window
		try {
			
			// The comparisons are strict, so at exactly the start or end time the warning is
			// hidden.
			if(instrument.is6HzProfilingEnabled() && instrument.isLoggingEnabled()
					&& (instrument.getTime().isAfter(instrument.getLoggingStartTime()))
					&& (instrument.getTime().isBefore(instrument.getLoggingEndTime())))
			{
				warningLabel.setText(Messages.InstrumentDownloadPage_PROFILING_PAUSED);
				warningLabel.setVisible(true);
			}
			else
			{
				warningLabel.setVisible(false);
			}			
		} catch (RBRInstrumentException e) {
			debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
		}
		
		// Zero defaults stand if the model throws before a value is read; a memory value of 0 then
		// makes isDownloadable false and disables the download controls.
		Double downloadProgress = 0.0;
		Double uploadProgress = 0.0;
		Integer memoryUsed = 0;		
		Integer downloadTimeRemaining = 0;

		try {
			downloadProgress = instrument.getDownloadProgress();
			
			// The time estimate is asked for only while a download is strictly between 0 and 100
			// percent.
			if (downloadProgress > 0.0 && downloadProgress < 100.0)
			{
				downloadTimeRemaining = instrument.getDownloadTimeRemaining();				
			}
			
			memoryUsed = instrument.getMemoryUsed();
			uploadProgress = instrument.getUploadProgress();
		} catch (RBRInstrumentException e) {
			debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
		}
		
		//Display usage
		memoryUsedText.setText(memoryUsed.toString());		
		
		// && binds tighter than ||, so the bar shows for a download in progress or for any nonzero
		// upload; during an upload it still shows the download percentage.
		if (downloadProgress > 0.0 && downloadProgress < 100.0
				|| uploadProgress != 0.0) {

			progressBar.setVisible(true);
			progressBar.setSelection(downloadProgress.intValue());
			
			// MAX_VALUE and MIN_VALUE mean there is no estimate and leave the time fields as they
			// were; seconds become milliseconds, so 90 becomes 90000 ms, shown as 00:01:30.
			if(downloadTimeRemaining != Integer.MAX_VALUE && downloadTimeRemaining != Integer.MIN_VALUE)
			{	
				downloadTimeRemainingLabel.setVisible(true);
				remainingTime.setVisible(true);
				remainingTime.setMaximumDuration(new Duration(downloadTimeRemaining*1000));
				remainingTime.setMinimumDuration(new Duration(0));
				remainingTime.setSelection(new Duration(downloadTimeRemaining*1000));
			}
			
			downloadButton.setEnabled(false);
			slowConnectionButton.setEnabled(false);
			commentText.setEnabled(false);
			commentLabel.setEnabled(false);
			cancelButton.setEnabled(true);

		} else {

			//clear the download progress bar
			progressBar.setVisible(false);
			
			//clear the download time remaining
			downloadTimeRemainingLabel.setVisible(false);
			remainingTime.setVisible(false);			

			// When idle the page offers a download only if memory holds data, and the Download and
			// slow-connection controls stay locked while a schedule runs.
			if (isDownloadable(memoryUsed)) {
				
				if(instrument.isDownloadScheduleEnabled()){
					downloadButton.setEnabled(false);
					slowConnectionButton.setEnabled(false);
				}else{
					downloadButton.setEnabled(true);
					slowConnectionButton.setEnabled(true);
				}

				commentText.setEnabled(true);
				commentLabel.setEnabled(true);	
				cancelButton.setEnabled(false);
				
			}
			else
			{
				downloadButton.setEnabled(false);
				slowConnectionButton.setEnabled(false);
				commentText.setEnabled(false);
				commentLabel.setEnabled(false);
				cancelButton.setEnabled(false);
			}			

		}
	}

	/**
	 * Returns true only for a positive used-memory count; zero or less means there is nothing to
	 * fetch, and subclasses can override this test.
	 */
	protected boolean isDownloadable(Integer memoryUsed) {
		if (memoryUsed > 0)
			return true;
		else
			return false;
	}
		
	
		
	/**
	 * Returns the chosen folder only when the instrument is calibrated, the user picks a folder
	 * and the model accepts the schedule. It returns null when the instrument is uncalibrated
	 * (after a warning), when the dialog is cancelled, or when an instrument error occurs, and in
	 * each of these cases no preference is saved.
	 */
	protected String scheduleSelected(ScheduleOptions option, RBRFileTypeID[] exportTypes){
		String folderName = null;

		try {            
			// warn if instrument is not calibrated
			if (instrument.isCalibrated()) { 

				// The folder dialog opens at the user's home directory.
				folderName = FileUtilities.getFolderNameDialogPrompt(System.getProperty("user.home"));

				if (folderName != null) {
					instrument.startDownloadSchedule(option, exportTypes, !slowConnectionButton.getSelection(), folderName);
				} 

			} else {
					instrument.iwh.notifyClientProblem(
							Messages.InstrumentDownloadPage_WARNING,
							Messages.InstrumentDownloadPage_INSTRUMENT_NOT_CALIBRATED);					
			}        
		} catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
            return null;
        }
		return folderName;
	}

	/**
	 * Checks calibration, locks the controls, starts the model's download into a new dataset, asks
	 * where to save, and hands progress tracking to a DownloadThread. Each early exit re-enables
	 * the controls, except the calibration warning, which returns before anything is locked.
	 */
	protected void downloadSelected() {
		try {
			// warn if instrument is not calibrated
			if (!instrument.isCalibrated()) {
				
				// An uncalibrated instrument may still be downloaded when factory authentication
				// is set or any of the three TCAL command-line options is present; otherwise the
				// user is warned and nothing starts.
				if ( (!store.getBoolean("FACTORYAUTHENTICATION") &&
						!CommandLine.getSingleton().isSet(CommandLine.TCAL) &&
						!CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY) &&
						!CommandLine.getSingleton().isSet(CommandLine.TCALSERVER))) {				
				
						// if instrument is not calibrated and auth factory not checked then we need to warn the user
						instrument.iwh.notifyClientProblem(
							Messages.InstrumentDownloadPage_WARNING,
							Messages.InstrumentDownloadPage_INSTRUMENT_NOT_CALIBRATED);				
						return;
				}
			}			

			// Controls are locked before the download starts so a second click cannot start
			// another.
			downloadEnable(false);
			debugLogger.info("starting d/l");
			
			// now let's prepare for download
			dataset = new RuskinDataset();
			String comment = commentText.getText();
			if (comment != null)
				dataset.setComment(comment);
			boolean highSpeed = !slowConnectionButton.getSelection();
			
			String suggestedFilename = MiscUtils.getSuggestedFilename(instrument.getSerialID());
			// the default file type depends on whether a generic channel is present
			Boolean hasGenericChannel = false;
			MeasuredChannel[] channels = instrument.getInstrumentChannels();
			
			for (int i = 0; i < channels.length; i++) {
				if (channels[i].getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
					hasGenericChannel = true;
					break;
				}
			}
			
			boolean isDownloadEntireMemory = com.jalrivio.ruskin.ui.Activator
					.getDefault()
					.getPreferenceStore()
					.getBoolean("ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY");
			
			// The transfer starts before the save dialog, so it runs while the user picks a file;
			// cancelling the dialog stops it again.
			instrument.startDownload(dataset, highSpeed, isDownloadEntireMemory, true);
			
			String filePath = FileUtilities.saveAsDialog(
					display,
					hasGenericChannel ? RBRFileTypeID.RTEXT_EU : RBRFileTypeID.HEX,
					suggestedFilename, "HEX_FILES_DIR_KEY");

			if (filePath != null) {
				dataset.setFilename(filePath);
				dataset.setFileFullPath(filePath);
				// The parent directory, text up to the last separator (for example "/data" from
				// "/data/x.hex"), is stored so the next save dialog opens there; this local hides
				// the parent field.
				String parent = filePath.substring(0, filePath.lastIndexOf(System
						.getProperty("file.separator")));
				store.setValue("HEX_FILES_DIR_KEY", parent);
			} else {
				debugLogger.info("cancelling d/l"); 
				instrument.stopDownload();
				downloadEnable(true);
				return;//bail
			}
			
		} catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
            downloadEnable(true);
            return;
        }				
		// Reached only after a path was chosen and no instrument error occurred.
		new DownloadThread().start();
	}
	

	/**
	 * Hook that DownloadThread calls when a download finishes or is cancelled; it does nothing
	 * here.
	 */
	protected void applicationModeDownloadSelected() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// do nothing
	}

	/**
	 * Stops each transfer whose progress is above zero, then re-enables the controls even if the
	 * stop calls threw.
	 */
	protected void cancelSelected()
	{	
		try {
			if (instrument.getDownloadProgress() > 0.0)
				instrument.stopDownload();
			if (instrument.getUploadProgress() > 0.0)
				instrument.stopUpload();
		} catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
        }		
		downloadEnable(true);
	}
	
	/**
	 * true restores the idle layout and false the busy one: Cancel and the progress widgets take
	 * the opposite state to the Download controls.
	 */
	protected void downloadEnable(boolean enabled){
		downloadButton.setEnabled(enabled);
		cancelButton.setEnabled(!enabled);
		
		slowConnectionButton.setEnabled(enabled);
		commentText.setEnabled(enabled);
		commentLabel.setEnabled(enabled);
		
		downloadTimeRemainingLabel.setVisible(!enabled);
		remainingTime.setVisible(!enabled);
		
		progressBar.setVisible(!enabled);		
	}

	/**
	 * Background poller for a manual download; it must not touch widgets directly, so every widget
	 * change goes through asyncExec on the workbench display.
	 */
	protected class DownloadThread extends Thread {

		public DownloadThread() {
			super("Download Thread");
		}
		
		/**
		 * Nothing resets this flag; the loop ends through a break on finish or cancel, a return on
		 * disposal, or an exception.
		 */
		boolean isDownloadInProgress = true;

		public void run() {
			try {

				while (isDownloadInProgress) {

					// When the page is gone the thread returns at once, skipping the download log
					// and the final reset.
					if (parent.isDisposed()) {
						return;
					}
					
					// Progress is read on this thread and held final so the posted runnable sees
					// the value from this pass.
					final Double downloadProgress = instrument.getDownloadProgress();
					final Display display = PlatformUI.getWorkbench().getDisplay();
					display.asyncExec(new Runnable() {
						public void run() {
							// The runnable runs later on the UI thread, so disposal is checked
							// again there.
							if (DownloadPage.this.parent.isDisposed()) {
								return;
							}

							progressBar.setSelection(downloadProgress.intValue()); 

						}
					});

					if(downloadProgress > 0.0 && downloadProgress < 100.0)
					{

						final Integer timeRemaining = instrument.getDownloadTimeRemaining();

						// With a sentinel value the runnable shrinks the duration range to zero
						// rather than showing an estimate.
						if(timeRemaining != Integer.MAX_VALUE && timeRemaining != Integer.MIN_VALUE)
						{
							display.asyncExec(new Runnable() {
								public void run() {
									if (DownloadPage.this.parent.isDisposed()) {
										return;
									}
									remainingTime.setMaximumDuration(new Duration(timeRemaining*1000));
									remainingTime.setMinimumDuration(new Duration(0));
									remainingTime.setSelection(new Duration(timeRemaining*1000));
								}
							});
						}
						else
						{
							display.asyncExec(new Runnable() {
								public void run() {
									if (DownloadPage.this.parent.isDisposed()) {
										return;
									}
									remainingTime.setMinimumDuration(new Duration(0));
									remainingTime.setMaximumDuration(new Duration(0));
								}
							});							
						}
					}
					else if (downloadProgress >= 100.0)
					{
						debugLogger.info("Download finished.");
						applicationModeDownloadSelected();							
						break;
					}
					else if (downloadProgress == 0.0)
					{
						debugLogger.info("Download cancelled.");
						applicationModeDownloadSelected();							
						break;
					}

					// Polls about once per second.
					Thread.sleep(1000);
				}
			} catch (RBRInstrumentException e) {
                debugLogger.error(e.getSeverity()+":"+e.getMessage());							
			}
			catch (Exception e) {
				debugLogger.error(e.getMessage());
			}	

			// Written once the loop ends by break or exception, whether the download finished or
			// was cancelled.
			logLoggerInformation(dataset.getFileFullPath());	

			// The reset restores the idle controls and zeroes the time display on the UI thread.
			if (isUploadFinished)
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (DownloadPage.this.parent.isDisposed())
							return;
						downloadEnable(true);
						
						remainingTime.setSelection(new Duration(0));
						remainingTime.setMinimumDuration(new Duration(0));
						remainingTime.setMaximumDuration(new Duration(0));
					}
				});				
		}
	}

	/**
	 * Writes a block to the instrument log with model, firmware, serial, host and instrument
	 * times, state and output path; an instrument error stops the block and is logged as a
	 * warning.
	 */
	protected void logLoggerInformation(String filepath) {

		try {
			instrumentLogger.info("^^^^^^^^^^^^^^^^  DOWNLOADED INSTRUMENT   ^^^^^^^^^^^^^^^^^^");			
			// "%2.02f" gives two decimals with a minimum width of 2, so 1.1 becomes "1.10".
			String fireVersion = String.format("%2.02f", instrument.getFirmwareVersion());			
			instrumentLogger.info("RBR " + instrument.getModel() + " " + fireVersion + " " + instrument.getSerialID() + "  (Ruskin version number - " + com.jalrivio.ruskin.data.Activator.getDefault().getVersion() + ")");			
			instrumentLogger.info("Is Simulated:                "+ instrument.isSimulated());
			instrumentLogger.info("Host time:                   " + getTime(new LocalDateTime()));
			instrumentLogger.info("Logger downloaded at logger time:   " + getTime(instrument.getTime()));	
			instrumentLogger.info("Logger status:                      " + instrument.getInstrumentState());						
			instrumentLogger.info("Data was written to a file:         " + filepath);			
			instrumentLogger.info("^^^^^^^^^^^^^^^^ END OF INSTRUMENT DOWNLOAD   ^^^^^^^^^^^^^^^^^^"); 
			instrumentLogger.info("\r\n"); 			
									
		} catch (RBRInstrumentException e1) {
			debugLogger.warn(e1.getSeverity() + ":" + e1.getMessage());			
		}
	}
	
	/**
	 * Joda pattern giving a four-digit year, an abbreviated month name in the default locale, the
	 * day, and 24-hour time to the second.
	 */
	protected String getTime(LocalDateTime localDate) {		
			return localDate.toString(DateTimeFormat
				.forPattern("YYYY/MMM/dd HH:mm:ss"));		
	}	
	
}

/*
 * Builds an SWT forms page that shows an instrument's memory capacity and use, download progress
 * and time remaining, and lets the user start or cancel a download. createFormContent builds the
 * widgets once and calls populate, which sets the slow-connection checkbox from the connection
 * speed and then calls update. update reads the instrument's download progress and switches the
 * download button and comment widgets between an in-progress state, an idle state and a finished
 * state. The button's listener either stops a running download or starts one into a new
 * RuskinDataset, asks where to save it, writes an information block to the instrument log and,
 * under any of the three TCAL command-line flags, records an immersion per temperature channel
 * through DatabaseWriter. The bath combo exists only under those flags, and update and the
 * listener read it only under the same three-flag test.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class InstrumentDownloadPage extends RBRInstrumentFormPage
{
	private Logger debugLogger = Log4JLogger.getClientLogger();
    private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();

    public static final String ID = "com.jalrivio.ruskin.views.properties.instrument.InstrumentDownloadView";       //$NON-NLS-1$
    /**
     * Path chosen in the save dialog; stays null until a download is saved and is null again when
     * the dialog is cancelled, and it is printed by logLoggerInformation.
     */
    private String fullfilename = null;
    private Text textmemorycapacity;
	private Text textmemoryused;

    private Label labelmemorycapacity;
    private Label labelmemoryused;
    private Button downloadButton;
    private Button slowConnectionButton;
    /**
     * Maximum is 100; update sets its selection to the whole-number part of the instrument's
     * progress percentage.
     */
    ProgressBar downloadprogressbar;
    private Label labelLoggerWillBePaused;
    /**
     * Replaced by a new dataset each time a download starts; the instrument fills it after
     * startDownload.
     */
    RuskinDataset dataset;
    Thread updateDownloadProgressThread;
    private CDateTime downloadremainingCDateTime;

    private static final String MEMORY_CAPACITY = Messages.InstrumentDownloadPage_MEMORY_CAPACITY;
    private static final String MEMORY_USED = Messages.InstrumentDownloadPage_MEMORY_CONSUMED;
    private static final String MEMORY_EMPTY = Messages.InstrumentDownloadPage_MEMORY_EMPTY;
    private static final String DOWNLOAD = Messages.InstrumentDownloadPage_DOWNLOAD;
    private static final String COMMENT_TOOLTIP = Messages.InstrumentDownloadPage_COMMENT_TOOLTIP;
    private static final String SLOW_CONNECTION_TOOLTIP = Messages.InstrumentDownloadPage_CSLOW_CONNECTION_TOOLTIP;

    Runnable downloadProgressRunnable;
    Thread downloadProgressThread;

    private Section downloadSection;
    /**
     * One listener instance is shared by the download button for both starting and cancelling.
     */
    private SelectionAdapter downloadSelectionAdapter = new DownloadSelectionAdapter();

    /**
     * Display.getCurrent() returns null off the UI thread, so this page must be constructed on the
     * UI thread.
     */
    private Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

    /**
     * Preference store of the data bundle's Activator; the listener writes the last save directory
     * here under HEX_FILES_DIR_KEY.
     */
    private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    private Label commentLabel;
	private Text commentText;
	/**
	 * Both update and the listener return early once this composite is disposed, since they can
	 * run after the page has closed.
	 */
	private Composite parent;
	/**
	 * Created only when a TCAL flag is set; otherwise it stays null, so every read of it sits
	 * behind the same flag test.
	 */
	private Combo bath;

    /**
     * Only passes its arguments to the superclass; no widgets exist until createFormContent runs.
     */
    public InstrumentDownloadPage(FormEditor formEditor, String id, String title, ClientLoggerModel instrument)
    {
    	super(formEditor, id, title, instrument);
	}

   @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        ScrolledForm form = managedForm.getForm();
        FormToolkit toolkit = managedForm.getToolkit();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        downloadSection = toolkit.createSection(form.getBody(), Section.NO_TITLE);
        GridData grid = new GridData(SWT.FILL, SWT.FILL, true, true);
        grid.heightHint = 477;
        downloadSection.setLayoutData( grid);
        parent = toolkit.createComposite(downloadSection);
        downloadSection.setClient(parent);
        downloadSection.setText(instrument.getInstrumentName());
        downloadSection.setBackground(colorWhite);

        GridLayout layout = new GridLayout();
        // Two columns: each label takes the left cell and its control the right, and the empty
        // labels below fill a left cell so the next control lands on the right.
        layout.numColumns = 2;
        parent.setLayout(layout);
        parent.setBackground(colorWhite);

        labelmemorycapacity = new Label(parent, SWT.NONE);
        labelmemorycapacity.setText(MEMORY_CAPACITY);
        labelmemorycapacity.setBackground(colorWhite);
        textmemorycapacity = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        textmemorycapacity.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        labelmemoryused = new Label(parent, SWT.NONE);
        labelmemoryused.setText(MEMORY_USED);
        labelmemoryused.setBackground(colorWhite);

        textmemoryused = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        textmemoryused.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label downloadprogresslabel = new Label(parent, SWT.NONE);
        downloadprogresslabel.setLayoutData(new GridData());
        toolkit.adapt(downloadprogresslabel, true, true);
        downloadprogresslabel.setText(Messages.InstrumentDownloadPage_DOWNLOAD_PROGRESS);
        downloadprogressbar = new ProgressBar(parent, SWT.SMOOTH);
        downloadprogressbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        downloadprogressbar.setMaximum(100);
        downloadprogressbar.setBackground(colorWhite);

        Label downloadremaingLlabel = new Label(parent, SWT.NONE);
        downloadremaingLlabel.setLayoutData(new GridData());
        toolkit.adapt(downloadremaingLlabel, true, true);
        downloadremaingLlabel.setText(Messages.InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING);
        // Minimum and maximum duration both zero keep the field showing zero time until update
        // sets a real remaining time.
        downloadremainingCDateTime = new CDateTime(parent, 8192);
        downloadremainingCDateTime.setLayoutData(new GridData());
        downloadremainingCDateTime.setPattern("hh:mm:ss");
        downloadremainingCDateTime.setVisible(true);
        downloadremainingCDateTime.setEditable(false);
        downloadremainingCDateTime.setNullText("--:--:--");
        Duration duration = new Duration(0L);
        downloadremainingCDateTime.setSelection(duration);
        downloadremainingCDateTime.setMinimumDuration(new Duration(0L));
        downloadremainingCDateTime.setMaximumDuration(new Duration(0L));
        downloadremainingCDateTime.pack();

        // Empty label fills the left cell so the paused notice sits under the controls in the
        // right column.
        new Label(parent, SWT.NONE);
        labelLoggerWillBePaused = new Label(parent, SWT.NONE);
        labelLoggerWillBePaused.setVisible(false);

        commentLabel = new Label(parent, SWT.NONE);
        commentLabel.setText(Messages.InstrumentDownloadPage_COMMENT_LABEL);
        commentLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        commentLabel.setToolTipText(COMMENT_TOOLTIP);
        commentLabel.setBackground(colorWhite);

        commentText = new Text(parent, SWT.BORDER);
        commentText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        commentText.setToolTipText(COMMENT_TOOLTIP);

        // Empty label fills the left cell so the button row lines up with the controls above.
        new Label(parent, SWT.NONE);
        Composite intermediary = new Composite(parent, SWT.NONE);
        GridLayout buttonlayout = new GridLayout();
        buttonlayout.numColumns = 2;
        // The two equal columns hold the checkbox and download button side by side; with a TCAL
        // flag set, a dummy label and the bath selector come first, pushing the download button to
        // the second row's right cell.
        buttonlayout.makeColumnsEqualWidth = true;
        GridData span2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        intermediary.setLayout(buttonlayout);
        intermediary.setLayoutData(span2);
        intermediary.setBackground(colorWhite);

        slowConnectionButton = new Button(intermediary, SWT.CHECK);
        slowConnectionButton.setText(Messages.InstrumentDownloadPage_SLOW_CONNECTION);
        slowConnectionButton.setToolTipText(SLOW_CONNECTION_TOOLTIP);
        slowConnectionButton.setBackground(colorWhite);

	// The same three-flag test appears again in update and in the listener; it is the only
	// condition under which bath is non-null.
	if (CommandLine.getSingleton().isSet(CommandLine.TCAL) || CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY) || CommandLine.getSingleton().isSet(CommandLine.TCALSERVER))
	{
		new Label(intermediary, SWT.NONE);	// dummy for layout

		  Composite bathSelector = new Composite(intermediary, SWT.NONE);
		  buttonlayout = new GridLayout();
		  buttonlayout.numColumns = 2;
		  buttonlayout.makeColumnsEqualWidth = false;
		  span2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		  bathSelector.setLayout(buttonlayout);
		  bathSelector.setLayoutData(span2);
		  bathSelector.setBackground(colorWhite);

		  Label bathlabel = new Label(bathSelector, SWT.NONE);
		  bathlabel.setLayoutData(new GridData());
		  bathlabel.setText("Bath: ");
		  bathlabel.setBackground(colorWhite);
		  bath = new Combo(bathSelector, SWT.DROP_DOWN);
		  GridData bathdata = new GridData();
		  bath.setLayoutData(bathdata);
		  // Item 0 is "n/a", which update treats as no bath chosen and disables the download
		  // button; the combo has no listener here, so choosing a bath takes effect on the next
		  // update call.
		  bath.setItems(new String[]{"n/a", "Bath1", "Bath2", "Bath3", "Bath4"});
		  bath.setText(bath.getItem(0));
		  bath.setEnabled(true);
	}

        // The button gets no text here; update sets it to download, cancel or memory-empty.
        downloadButton = new Button(intermediary, SWT.NONE);
        downloadButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        downloadButton.addSelectionListener(downloadSelectionAdapter);

        // Capacity is read only once; any of the three instrument exceptions leaves the field
        // empty without logging.
        try
        {
            textmemorycapacity.setText( instrument.getMemoryCapacity().toString());
        }
        catch (RBRFatalException e)
        {
        }
        catch (RBRWarningException e)
        {
        }
        catch (RBRErrorException e)
        {
        }

        // Fills the checkbox and the state-dependent widgets from the instrument.
        populate();
    }

    @Override
    public void populate()
    {


        // Speeds at or above the default baud leave the checkbox cleared, which the listener turns
        // into a fast download; slower speeds tick it.
        if( instrument.getConnectionSpeed().intValue() >= Baudrates.BAUD_DEFAULT.getBaud().intValue())
        {
            slowConnectionButton.setSelection(false);
        }
        else
        {
            slowConnectionButton.setSelection(true);
        }

        update();
    }

    @Override
    public void update()
    {

    	// Returns without touching widgets once the page is disposed.
    	if(parent.isDisposed()) return;
    	else
    	{
            try
            {
				// The notice shows only if 6Hz profiling and logging are both enabled and the
				// instrument clock lies strictly between the logging start and end times.
				if( instrument.is6HzProfilingEnabled() && instrument.isLoggingEnabled() && instrument.getTime().isAfter(instrument.getLoggingStartTime()) && instrument.getTime().isBefore(instrument.getLoggingEndTime()) )
				{
	                labelLoggerWillBePaused.setText(Messages.InstrumentDownloadPage_PROFILING_PAUSED);
	                labelLoggerWillBePaused.setVisible(true);
	            }
				else
				{
	                labelLoggerWillBePaused.setVisible(false);
	            }

                // Progress is a percentage; intValue truncates it for the bar, so 42.7 shows as
                // 42.
                Double downloadProgress = instrument.getDownloadProgress();

                downloadprogressbar.setSelection( downloadProgress.intValue() );

                //update download progress
                if (downloadProgress > 0d && downloadProgress < 100d)
                {
                    Integer downloadTimeRemaining = instrument.getDownloadTimeRemaining();
                    // Integer.MAX_VALUE and Integer.MIN_VALUE mean no estimate; other values are
                    // seconds, so 90 becomes 90000 ms and shows as 00:01:30.
                    if (downloadTimeRemaining != Integer.MAX_VALUE && downloadTimeRemaining != Integer.MIN_VALUE)
                    {
                        // Maximum and selection both equal the remaining time and the minimum is
                        // zero, so the field shows just that duration.
                        downloadremainingCDateTime.setMaximumDuration(new Duration(downloadTimeRemaining * 1000));
                        downloadremainingCDateTime.setMinimumDuration(new Duration(0L));
                        downloadremainingCDateTime.setSelection(new Duration(downloadTimeRemaining * 1000));
                        downloadremainingCDateTime.setVisible(true);
                        downloadremainingCDateTime.pack();
                    }
                    else
                    {
			    downloadremainingCDateTime.setMinimumDuration(new Duration(0L));
			    downloadremainingCDateTime.setMaximumDuration(new Duration(0L));
			    downloadremainingCDateTime.setEditable(false);
			    debugLogger.warn("Could not parse the download time remaining");
                    }

                    // While a download runs the same button reads cancel; the listener sees
                    // progress above zero and stops the download.
                    downloadButton.setText( Messages.InstrumentDownloadPage_CANCEL_DOWNLOAD );
                    WidgetUtilities.activate(downloadButton);
                    WidgetUtilities.deactivate(slowConnectionButton);
                    WidgetUtilities.deactivate(commentText);
                    WidgetUtilities.deactivate(commentLabel);

                }
                else if ( downloadProgress == 0d )
                {
                    // Memory use is refreshed only while idle, so the field keeps its last value
                    // during a download.
                    Integer memoryUsed = instrument.getMemoryUsed();
                    textmemoryused.setText(memoryUsed.toString());

                    // A TCAL run with no bath chosen disables download; this test comes before the
                    // memory test, so an empty logger in that case still reads download, not
                    // memory empty.
                    if( (CommandLine.getSingleton().isSet(CommandLine.TCAL) || CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY) || CommandLine.getSingleton().isSet(CommandLine.TCALSERVER)) && bath.getText().equals("n/a"))
                    {
                		downloadButton.setText(DOWNLOAD);
                		downloadButton.setEnabled(false);
                		downloadremainingCDateTime.setEditable(false);
		                downloadremainingCDateTime.setMinimumDuration(new Duration(0L));
		                downloadremainingCDateTime.setMaximumDuration(new Duration(0L));
                		slowConnectionButton.setEnabled(false);
		    	        WidgetUtilities.deactivate(commentText);
		            	WidgetUtilities.deactivate(commentLabel);
                    }
		    else if (memoryUsed <= 0)
                    {
                        downloadButton.setText(MEMORY_EMPTY);
                        downloadButton.setEnabled(false);
                        downloadremainingCDateTime.setEditable(false);
                        downloadremainingCDateTime.setMinimumDuration(new Duration(0L));
                        downloadremainingCDateTime.setMaximumDuration(new Duration(0L));
                        slowConnectionButton.setEnabled(false);
	                    WidgetUtilities.deactivate(commentText);
    	                WidgetUtilities.deactivate(commentLabel);
                    }
		    else
                    {
                        downloadButton.setText(DOWNLOAD);
                        downloadButton.setEnabled(true);
                        downloadremainingCDateTime.setMinimumDuration(new Duration(0L));
                        downloadremainingCDateTime.setMaximumDuration(new Duration(0L));
                        downloadremainingCDateTime.setEditable(false);
                        slowConnectionButton.setEnabled(true);
 		        WidgetUtilities.activate(commentText);
        		    WidgetUtilities.activate(commentLabel);
                    }
                }
                else
                {
                    debugLogger.trace("Should transfer data, then progress will reset");
		            WidgetUtilities.activate(commentText);
        		    WidgetUtilities.activate(commentLabel);

                }

                
            }
            catch (RBRInstrumentException e)
            {
                debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
            }
    	}
    }

    /**
     * Writes a separator line, model, firmware, serial, Ruskin version, simulation flag, host and
     * logger times, logger state and save path to the instrument log; the listener calls it after
     * a path is chosen so the path is never null here.
     */
    private void logLoggerInformation()
    {
        try
        {
            instrumentLogger.info("----------------------------------------");             //$NON-NLS-1$

            // Two decimals, so a firmware version of 1.5 logs as 1.50.
            String formattedVersion = String.format("%2.02f", instrument.getFirmwareVersion()); //$NON-NLS-1$

            instrumentLogger.info(  "RBR " + instrument.getModel() + " " + formattedVersion +          //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                    " " + instrument.getSerialID() + "  (Ruskin version number - " +  //$NON-NLS-1$ //$NON-NLS-2$
                                    Activator.getDefault().getVersion() +")");                          //$NON-NLS-1$

            instrumentLogger.info(  "Is Simulated:                " + instrument.isSimulated()       );              //$NON-NLS-1$
            instrumentLogger.info(  "Host time:                   " + getTime(new LocalDateTime()) );                 //$NON-NLS-1$
            instrumentLogger.info(  "Logger downloaded at logger time:   " + getTime(instrument.getTime())        );                 //$NON-NLS-1$
            instrumentLogger.info(  "Logger status:                      " + instrument.getInstrumentState()        );            //$NON-NLS-1$
            instrumentLogger.info(  "Data was written to a file:         " + fullfilename          );           //$NON-NLS-1$

            instrumentLogger.info("\r\n"); //$NON-NLS-1$
        }
        catch (RBRInstrumentException e)
        {
            debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
        }
    }

    /**
     * Formats a Joda local time for the instrument log with a four-digit year, short month text,
     * and 24-hour time.
     */
    private String getTime(LocalDateTime time)
    {
        return time.toString(DateTimeFormat.forPattern("YYYY/MMM/dd HH:mm:ss")); //$NON-NLS-1$
    }

    /**
     * Button handler that cancels a running download or starts a new one and, under TCAL,
     * registers immersions.
     */
    private final class DownloadSelectionAdapter extends SelectionAdapter
    {

        @Override
        public void widgetSelected(SelectionEvent createSelectionEvent)
        {
            try
            {
            	if(parent.isDisposed()) return;
            	else
            		if(instrument.getDownloadProgress() > 0)
                    {
                    	instrument.stopDownload();
                    }	
            		else
                    	if(!instrument.isCalibrated())
                    	{
                    		 instrument.iwh.notifyClientProblem(Messages.InstrumentDownloadPage_WARNING, Messages.InstrumentDownloadPage_INSTRUMENT_NOT_CALIBRATED);
                             return;
                    	}
            		else
            		{
                    
                    		debugLogger.info("starting d/l");

                    
                    		// A new dataset per download; the comment field's text is copied into
                    		// it before the transfer starts.
                    		dataset = new RuskinDataset();
                    
                    		String comment = commentText.getText();
                    
                    		if (comment != null)
                    		{
                    			dataset.setComment(comment);
                    		}

                    		// The checkbox is inverted: ticked means slow, so fastDownload is
                    		// false.
                    		boolean fastDownload = !slowConnectionButton.getSelection();
		            		String suggestedFilename = MiscUtils.getSuggestedFilename(instrument.getSerialID());
                    		
		            		// Read from the ui bundle's Activator store, which decides whether the
		            		// whole memory is downloaded rather than part of it.
		            		boolean downloadEntireMemory = com.jalrivio.ruskin.ui.Activator.getDefault().getPreferenceStore().getBoolean("ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY");	
		            		// The download starts before the save dialog opens, which is why
		            		// cancelling the dialog must stop it again.
		            		instrument.startDownload(dataset, fastDownload, downloadEntireMemory, true);
                    
		            		Boolean genericAdded = false;
		            		MeasuredChannel[] channels = instrument.getInstrumentChannels();
			    
		            		// Stops at the first GENERIC channel; one such channel is enough to
		            		// save as RTEXT_EU instead of HEX.
		            		for (int i = 0; i < channels.length; i++)
		            		{
		            			if (channels[i].getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey()))
		            			{
 		            				genericAdded = true;
		            				break;
		            			}
		            		}
               
		            		// The dialog starts in the directory stored under HEX_FILES_DIR_KEY
		            		// and returns null when cancelled.
		            		fullfilename = FileUtilities.saveAsDialog(display, (genericAdded ? RBRFileTypeID.RTEXT_EU : RBRFileTypeID.HEX), suggestedFilename, "HEX_FILES_DIR_KEY");
    
		            		if( fullfilename == null) 
		            		{
		            			debugLogger.info("cancelling d/l");
	                		
		            			instrument.stopDownload();
		            			return;
		            		}                     
		            		else
		            		{
		            			dataset.setFilename(fullfilename);
		            			dataset.setFileFullPath(fullfilename);
		            			// The directory is everything before the last separator, so
		            			// "/data/run.hex" stores "/data" for the next dialog.
		            			String basePath = fullfilename.substring(0,fullfilename.lastIndexOf(System.getProperty("file.separator")));
	    		            	store.setValue("HEX_FILES_DIR_KEY", basePath);  
		            		}
                    	
			            	// Logged only after a path is chosen, so the log names the file
			            	// written.
			            	logLoggerInformation();

					if(CommandLine.getSingleton().isSet(CommandLine.TCAL) || CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY) || CommandLine.getSingleton().isSet(CommandLine.TCALSERVER))
					{

                                            DatabaseWriter dbWriter = new DatabaseWriter();
				   			// The serial ID must parse as an integer to look up the logger's
				   			// database row.
				   			Integer loggerID = dbWriter.getLoggerIDfromDB(Integer.parseInt(instrument.getSerialID()));
						
				   			// A missing logger is only logged; the lookups below still run with
				   			// the null id.
				   			if(loggerID == null)
				   			{
					   			debugLogger.error("Logger not found in database");
				   			}

					   		// Find all temperature channels on the logger
					   		Integer tempChannel[] = dbWriter.getChannelIndex(ChannelKeyEnum.TEMPERATURE.getKey(), loggerID);
					   		Integer bathID = dbWriter.getBathIDfromDB(bath.getText());
					   		// The SPRT name is "Sprt" plus the bath text's last character, so
					   		// "Bath3" gives "Sprt3"; Math.max keeps an empty text from making a
					   		// negative index.
					   		String sprtString = ("Sprt" + bath.getText().substring(Math.max(0, bath.getText().length()-1)));
					   		Integer sprtID = dbWriter.getSprtIDfromDB(sprtString);
				   			Integer immersionID = null;
					   		// The logging window in milliseconds is the key for finding or
					   		// creating immersions.
					   		Long st = instrument.getLoggingStartTime().toDateTime().getMillis();
					   		Long et = instrument.getLoggingEndTime().toDateTime().getMillis();

					   		debugLogger.info("Checking for immersions...");
                                                // Each temperature channel is looked up for this
                                                // window; a missing immersion is created and then
                                                // queried again to confirm, while an existing one is
                                                // left alone, so re-downloading the same window adds
                                                // no duplicates.
                                                for(int i=0; i < tempChannel.length; i++)
                                                {
                                                    // Check for Immersions for each temp channel
                                                    immersionID = dbWriter.getImmersionID(loggerID, tempChannel[i], st, et);
                                                    if(immersionID == null)
                                                    {
                                                        debugLogger.info("No immersion for channel " + tempChannel[i] + " ..... creating one");
			                        	   
                                                        //No immersion found, create one
                                                        dbWriter.createImmersion(loggerID, tempChannel[i], bathID, sprtID, st, et);
                                                        immersionID = dbWriter.getImmersionID(loggerID, tempChannel[i], st, et);
                                                        if(immersionID == null)
                                                        {
                                                            debugLogger.info("Failed to create immersion for channel " + tempChannel[i]);
                                                        }
                                                        else
                                                        {
                                                            debugLogger.info("Created immersion " +  immersionID + " for channel " + tempChannel[i]);
                                                        }
			                            }
			                            else
                            			    {
		        					debugLogger.info("Immersion " + immersionID + " already created for channel " + tempChannel[i]);            
			            		    }
    		                        	}
				        	debugLogger.info("Finished checking for and adding immersions.");
				    	}
            		}
            }
            catch (RBRInstrumentException e)
            {
                // Only the message is logged; the click handler then returns without changing
                // widgets.
                debugLogger.error(e.getMessage());
            }
        }
    }
}

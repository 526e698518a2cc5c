/*
 * Shows how much of a connected instrument's memory is used and lets the user start or cancel a
 * download of it to a file, showing progress and time remaining while it runs. update() reads
 * progress, remaining seconds and memory use from the instrument into fields, then posts
 * updateUI() to the display thread, which redraws the memory bar and switches the controls between
 * an idle state and a busy state. downloadSelected() builds a dataset, asks for a target file,
 * remembers its folder in the preference store and starts the download. DownloadThread polls the
 * instrument once a second, pushes progress and remaining time to the widgets, and when the
 * download stops writes a summary to the instrument log and restores the controls. The fields
 * written by update() are read later on the UI thread by updateUI() and the paint listener.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class L2DownloadPage extends L2FormPage
{


	/**
	 * These colours are fetched once, when the class loads; Display.getCurrent() returns null off
	 * the UI thread, so the class has to be loaded on the UI thread.
	 */
	protected static Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	protected static Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	protected static Color GREEN = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);

	/**
	 * Shared by all pages; downloadSelected stores the last chosen save folder here under
	 * "HEX_FILES_DIR_KEY".
	 */
	protected static IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private Logger debugLogger = Log4JLogger.getClientLogger();
	private Logger instrumentLogger = Log4JLogger.getInstrumentLogger();

	protected Composite parent;
	protected ProgressBar progressBar;
	protected Label downloadTimeRemainingLabel;
	protected CDateTime remainingTime;
	protected Label warningLabel;
	protected Label commentLabel;

	protected Text commentText;
	protected Button slowConnectionButton;
	protected Button downloadButton;

	protected Button cancelButton;
	private Canvas memoryCanvas;
	/**
	 * Text drawn over the memory bar; rebuilt from memoryUsed by both update() and updateUI().
	 */
	private String memoryText = "";
	/**
	 * Percentage of capacity in use; stays null until the first successful update(), and the paint
	 * listener draws nothing while it is null.
	 */
	private Integer memoryEstimate;
	boolean hasWaves = false;
	final static String simpletimeformat = "hh:mm:ss";
	protected RuskinDataset dataset;
	/**
	 * DownloadThread only restores the idle controls when this is true; it starts true and nothing
	 * in this class changes it.
	 */
	protected Boolean isUploadFinished = true;
	Float fraction;
	/**
	 * Read as a percentage, since the progress bar's maximum is 100.
	 */
	Double downloadProgress = 0.0;
	/**
	 * Any nonzero value makes updateUI show the busy state even when no download is running.
	 */
	Double uploadProgress = 0.0;
	Integer memoryUsed = 0;
    /**
     * Seconds; multiplied by 1000 when turned into a Duration in milliseconds.
     */
    Integer timeRemaining = 0;
    /**
     * Alternates between 0 and 1 on non-Windows repaints so the tooltip is set only every other
     * time.
     */
    private Integer canvasRedrawCalls = 0;

	public L2DownloadPage(FormEditor editor, String id, String title,
			ClientL2Model model)
	{
		super(editor, id, title, model);
	}

	@Override
	protected void createFormContent(final IManagedForm managedForm)
	{
		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm scrolledform = managedForm.getForm();
		scrolledform.getBody().setLayout(new GridLayout());
		scrolledform.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
		gridData.heightHint = 477;
		gridData.widthHint = 200;
		parent =  toolkit.createComposite(scrolledform.getBody());
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);
		parent.setBackground(WHITE);
		gridData = new GridData();	
		Label memoryLabel = new Label(parent, SWT.NULL);
		memoryLabel.setText(Messages.L2DownloadPage_MEMORY_CONSUMED +":");
		memoryLabel.setBackground(WHITE);
		// The canvas fills the second column; its paint listener draws the bar from memoryEstimate
		// and memoryText.
		memoryCanvas = new Canvas(parent, SWT.NULL);
		gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gridData.heightHint = 20;
		memoryCanvas.setLayoutData(gridData);
		memoryCanvas.addPaintListener(new MemoryPaintListener());
        memoryCanvas.setBackground(WHITE);

		commentLabel = new Label(parent, SWT.NULL);
		commentLabel.setText(Messages.InstrumentDownloadPage_COMMENT_LABEL +":");
		commentLabel.setLayoutData( new GridData(SWT.LEFT, SWT.TOP, false, true));
		commentLabel.setBackground(WHITE);
		commentText = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL);

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 70;
		gridData.widthHint = 200;
		commentText.setLayoutData(gridData);
		commentText.setToolTipText(Messages.InstrumentDownloadPage_COMMENT_TOOLTIP +":");
		// The checkbox is only created on serial links, so every other use of slowConnectionButton
		// checks Link.SERIAL first to avoid touching a null field.
		if (instrument.getLink().equals(Link.SERIAL))
		{
			slowConnectionButton = new Button(parent, SWT.CHECK);
			slowConnectionButton.setText(Messages.InstrumentDownloadPage_SLOW_CONNECTION);
			slowConnectionButton.setToolTipText(Messages.InstrumentDownloadPage_CSLOW_CONNECTION_TOOLTIP);
			slowConnectionButton.setBackground(WHITE);
		}

		// Hook for subclasses to add controls between the inputs and the buttons; the base page
		// adds nothing.
		createApplicationModeSection(parent);

		Composite buttonComposite = new Composite(parent, SWT.NULL);
		GridLayout buttonCompositeLayout = new GridLayout();
		buttonCompositeLayout.numColumns = 2;
		buttonComposite.setLayout(buttonCompositeLayout);
		buttonComposite.setLayoutData( new GridData(SWT.BEGINNING, SWT.END, false, false));
		buttonComposite.setBackground(WHITE);

		downloadButton = new Button(buttonComposite, SWT.NULL);
		downloadButton.setText(Messages.InstrumentDownloadPage_DOWNLOAD);
		downloadButton.addSelectionListener(new SelectionListener()
		{

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				downloadSelected();

			}
		});
		cancelButton = new Button(buttonComposite, SWT.NULL);
		cancelButton.setText("Cancel"); 
		// Enabled only while busy, by updateUI() or downloadUIEnable(false).
		cancelButton.setEnabled(false);
		cancelButton.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				cancelSelected();
			}
		});

		warningLabel = new Label(parent, SWT.NULL);
		warningLabel.setVisible(false);
		warningLabel.setForeground(RED);
		warningLabel.setBackground(WHITE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		warningLabel.setLayoutData(gridData);


		Composite remainingTimeComposite = new Composite(parent, SWT.NULL);
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		remainingTimeComposite.setLayout(layout);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.horizontalSpan = 2;

		remainingTimeComposite.setLayoutData(gridData);
		remainingTimeComposite.setBackground(WHITE);
		downloadTimeRemainingLabel = new Label(remainingTimeComposite, SWT.NULL);
		downloadTimeRemainingLabel.setLayoutData(new GridData());
		toolkit.adapt(downloadTimeRemainingLabel, true,true);
		downloadTimeRemainingLabel.setText(Messages.InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING + ":");
		downloadTimeRemainingLabel.setVisible(false);


		// Shows remaining time as hh:mm:ss, or dashes when empty; minimum and maximum both start
		// at zero and it stays hidden until a download runs.
		remainingTime = new CDateTime(remainingTimeComposite, 8192);
		remainingTime.setLayoutData(new GridData());
		remainingTime.setPattern(simpletimeformat);
		remainingTime.setVisible(true);
		remainingTime.setEditable(false);
		remainingTime.setNullText("--:--:--");
		Duration duration = new Duration(0);

		remainingTime.setSelection(duration);
		remainingTime.setMinimumDuration(new Duration(0));
		remainingTime.setMaximumDuration(new Duration(0));
		remainingTime.setSelection(new Duration(0));
		remainingTime.setVisible(false);

		progressBar = new ProgressBar(remainingTimeComposite, SWT.SMOOTH);
		progressBar.setMaximum(100);
		progressBar.setBackground(WHITE);
		progressBar.setVisible(false);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true,  false);
		progressBar.setLayoutData(gridData);

		// Sets the checkbox from the instrument and runs a first update(), so the page opens
		// matching the instrument's state.
		populate();
	}
	
	protected void createApplicationModeSection(Composite parent) {}

	@Override
	protected void populate()
	{
		if (instrument.getLink().equals(Link.SERIAL))
		{
			// A speed at or above the default baud rate leaves the checkbox clear; any lower speed
			// ticks it as a slow connection.
			if (instrument.getSerialConnectionSpeed() >= Baudrates.BAUD_DEFAULT.getBaud())
			{
				slowConnectionButton.setSelection(false);
			}
			else
			{
				slowConnectionButton.setSelection(true);
			}
		}
		update();
	}

	@Override
	protected void update()
	{
		// update() can be called after the page is closed; it then returns without polling the
		// instrument.
		if (display == null || display.isDisposed())
			return;


		try
		{
			if (instrument.isDownloading())
			{
			    downloadProgress = instrument.getDownloadProgress();
			    
	            // Negative values and Integer.MAX_VALUE are treated as unknown and shown as zero.
	            Integer downloadTimeRemaining = instrument.getDownloadTimeRemaining();
	            // Only update the download time remaining if the time is within range otherwise set to 0
	            timeRemaining = (downloadTimeRemaining >= 0 && downloadTimeRemaining != Integer.MAX_VALUE) ? downloadTimeRemaining : 0;
			}
			memoryUsed = instrument.getMemoryUsed();
            // Example: 5,000,000 used of 8,000,000 gives 62.5, truncated to 62. Use above capacity
            // gives over 100, drawn red. A zero capacity gives Infinity (or NaN when use is also
            // 0), which intValue turns into Integer.MAX_VALUE or 0.
            memoryEstimate = Double.valueOf((((double)memoryUsed / (double)instrument.getMemoryCapacity()) * 100)).intValue();
            // Above 10 MiB the text is in MB, above 10 KiB in KB, otherwise bytes; 20,971,520
            // bytes prints as "20.00 MB", and Locale.ENGLISH keeps a dot as the decimal mark.
            if (memoryUsed > (1024 * 1024 * 10))
            {
                Double div = ((double) memoryUsed / (1024 * 1024));
                memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f MB", div);
            }
            else if (memoryUsed > (1024 * 10))
            {
                Double div = ((double) memoryUsed / (1024));
                memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f KB", div);
            }
            else
            {
                memoryText = "Memory used: " + memoryUsed + " bytes";
            }
		}
		catch (RBRInstrumentException e)
		{
			// A failed read is only logged; the UI is still refreshed below with the values from
			// the last good read.
			debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
		}

		// Widgets may only be touched on the UI thread, so the refresh is queued there rather than
		// run on the caller's thread.
		display.asyncExec(new Runnable()
		{

			public void run()
			{
				updateUI();
			}
		});

	}

	protected void updateUI()
	{
		// The queued refresh can run after the page is closed, when the widgets are gone.
		if (parent.isDisposed())
			return;

        if (memoryUsed > (1024 * 1024 * 10))
        {
            Double div = ((double) memoryUsed / (1024 * 1024));
            memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f MB", div);
        }
        else if (memoryUsed > (1024 * 10))
        {
            Double div = ((double) memoryUsed / (1024));
            memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f KB", div);
        }
        else
        {
            memoryText = "Memory used: " + memoryUsed + " bytes";
        }	    
	    memoryCanvas.redraw();

		// Idle only when no download runs and uploadProgress is exactly zero; anything else shows
		// progress and locks the inputs.
		if (!instrument.isDownloading() && uploadProgress == 0)
		{
			progressBar.setVisible(false);
			downloadTimeRemainingLabel.setVisible(false);
			remainingTime.setVisible(false);

			// Download is offered only when isDownloadable() accepts the memory in use; with an
			// empty memory every input is disabled.
			if (isDownloadable(memoryUsed))
			{
				downloadButton.setEnabled(true);
				if (instrument.getLink().equals(Link.SERIAL))
				{
					slowConnectionButton.setEnabled(true);
				}
				commentText.setEnabled(true);
				commentLabel.setEnabled(true); 
				cancelButton.setEnabled(false);
			}
			else // device is not downloadable
			{
				downloadButton.setEnabled(false);
				if (instrument.getLink().equals(Link.SERIAL))
				{
					slowConnectionButton.setEnabled(false);
				}
				commentText.setEnabled(false);
				commentLabel.setEnabled(false);
				cancelButton.setEnabled(false);
			}
		}
		else // downloading or uploading
		{
			progressBar.setVisible(true);
			// Progress is truncated, so 47.9 shows as 47.
			progressBar.setSelection(downloadProgress.intValue());
			downloadTimeRemainingLabel.setVisible(true);
			// timeRemaining is in seconds; Duration takes milliseconds.
			remainingTime.setSelection(new Duration(timeRemaining * 1000));
			remainingTime.setVisible(true);
			downloadButton.setEnabled(false);
			if (instrument.getLink().equals(Link.SERIAL))
			{
				slowConnectionButton.setEnabled(false);
			}
			commentText.setEnabled(false);
			commentLabel.setEnabled(false);
			cancelButton.setEnabled(true);
		}
	}

	/**
	 * True only for a positive count, so zero or negative memory blocks the download; a null
	 * argument throws when unboxed. Subclasses may override the rule.
	 */
	protected boolean isDownloadable(Integer memory)
	{
		if (memory > 0)
		{
			return true;
		}
		return false;
	}

	protected void downloadSelected()
	{

		try
		{
			debugLogger.info("starting d/l");
			// A fresh dataset each time; DownloadThread later reads its file path for the log.
			dataset = new L2Dataset();
			String comment = commentText.getText();
			if (comment != null)
			{
				dataset.setComment(comment);
			}
			boolean fastConnection = false;
			if (instrument.getLink().equals(Link.SERIAL))
			{
				// Fast mode is requested only on serial links with the slow box clear; every other
				// link passes false.
				fastConnection = !slowConnectionButton.getSelection();
			}
			String suggestedFileName = MiscUtils.getSuggestedFilename(instrument.getSerialID());
			
	        // Read from the ui plugin's preference store, not the data plugin store held in store.
	        boolean alwaysDownloadEntireMemory = com.jalrivio.ruskin.ui.Activator.getDefault().getPreferenceStore().getBoolean("ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY");  
	        
			String selectedFile = FileUtilities.saveAsDialog(display, RBRFileTypeID.RSK,  suggestedFileName, "HEX_FILES_DIR_KEY"); 
			// A null path means the save dialog was dismissed: the download is stopped and the
			// idle controls restored without starting anything.
			if (selectedFile == null)
			{
				debugLogger.info("cancelling d/l");
				instrument.stopDownload();
				downloadUIEnable(true);
				return;
				
			}
			dataset.setFileFullPath(selectedFile);
			// Splits the chosen path at its last separator, so "/data/run/X.rsk" gives folder
			// "/data/run", saved as the next default, and file name "X.rsk".
			String dir = selectedFile.substring(0, selectedFile.lastIndexOf(System.getProperty("file.separator")));			
			store.setValue("HEX_FILES_DIR_KEY", dir);
			dataset.setFilename(selectedFile.replace(dir + System.getProperty("file.separator"), ""));
			
            instrument.startDownload(dataset, fastConnection, alwaysDownloadEntireMemory, true);
		}
		catch (RBRInstrumentException e)
		{
			// Failures are only logged; the controls are left as they were.
			debugLogger.error(e.getMessage());
		}
	}

	/**
	 * Called by DownloadThread once the instrument reports the download has ended; the base page
	 * does nothing here.
	 */
	protected void applicationModeDownloadSelected() throws RBRFatalException, RBRErrorException, RBRWarningException {}

	/**
	 * Stops the download only if one is running, but always restores the idle controls.
	 */
	protected void cancelSelected()
	{
		try
		{
			debugLogger.info("Cancel download pressed");
			if (instrument.isDownloading())
			{
				instrument.stopDownload();
			}
		}
		catch (RBRInstrumentException e)
		{
			debugLogger.error(e.getMessage());
		}
		downloadUIEnable(true);
	}

	/**
	 * true gives the idle state (inputs on, Cancel off, progress and time hidden); false gives the
	 * busy state.
	 */
	protected void downloadUIEnable(boolean enable)
	{
		downloadButton.setEnabled(enable);
		cancelButton.setEnabled(!enable);
		if (instrument.getLink().equals(Link.SERIAL))
		{
			slowConnectionButton.setEnabled(enable);
		}
		commentText.setEnabled(enable);
		commentLabel.setEnabled(enable);
		downloadTimeRemainingLabel.setVisible(!enable);
		remainingTime.setVisible(!enable);
		progressBar.setVisible(!enable);
	}


	/**
	 * Writes a block of instrument details and the output path to the instrument log; a failed
	 * read is logged as a warning and ends the block early.
	 */
	protected void logLoggerInformation(String filepath)
	{
		// Regurgitation of the Instrument Object
		try
		{
			instrumentLogger.info("----------------------------------------");
			// Two decimals, so a firmware value of 1.1 prints as "1.10"; the default locale
			// decides the decimal mark.
			String firmware = (String.format("%2.02f", instrument.getFirmwareVersion()));
			instrumentLogger.info("RBR " + instrument.getModel() + " "+ firmware + " " + instrument.getSerialID() + "  (Ruskin version number - " + Activator.getDefault().getVersion() + ")");
			instrumentLogger.info("Is Simulated:                " + instrument.isSimulated());
			instrumentLogger.info("Host time:                   " + getTime(new LocalDateTime()));
			instrumentLogger.info("Logger downloaded at logger time:   " + getTime(instrument.getTime()));
			instrumentLogger.info("Logger status:                      " + instrument.getInstrumentState());
			instrumentLogger.info("Data was written to a file:         " + filepath);
			instrumentLogger.info("\r\n");
		}
		catch (RBRInstrumentException e)
		{
			debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
		}
	}

	protected String getTime(LocalDateTime time)
	{
		// Joda pattern: YYYY is year of era, MMM the short month name, HH the 24-hour clock.
		return (time.toString(DateTimeFormat.forPattern("YYYY/MMM/dd HH:mm:ss")));
	}

	/**
	 * Outlines the whole canvas, fills a rounded bar in proportion to the percentage, then draws
	 * memoryText on top.
	 */
	private void drawBar(PaintEvent e, Integer percentage, Color col)
	{

		Canvas c = (Canvas) e.widget;
		int w = c.getSize().x - 1;
		int h = c.getSize().y - 1;
		int pixelWidth = 0;
		if (percentage > 0 && percentage <= 100)
		{
			// Example: a canvas 201 pixels wide gives w of 200, so 62 percent fills 124 pixels;
			// zero or negative fills nothing.
			pixelWidth = (w * percentage) / 100;
		}
		if (percentage > 100)
		{
			// Over 100 percent fills the full canvas width.
			pixelWidth = w + 1;
		}
		
		e.gc.setForeground(col);
		e.gc.setLineWidth(1);
		e.gc.drawRoundRectangle(0, 0, w, h, 10, 10);

		e.gc.setBackground(col);
		// A fill of 10 pixels or less is skipped because the corner radius is 10.
		if (pixelWidth <= 10)
		{
			// too narrow to fill with rounded corners
		} 
		else
		{
			e.gc.fillRoundRectangle(0, 0, pixelWidth, h, 10, 10);
		}
		e.gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		// Platform.getOS() reports the Eclipse OS name, so this test is separate from isWindows(),
		// which reads os.name.
		if (Platform.getOS().contains("win"))
		{
			// Text is drawn slightly lower on Windows
			e.gc.drawString(memoryText, 10, 3, true);
		}
		else
		{
			e.gc.drawString(memoryText, 10, 0, true);
		}
		// Windows sets the tooltip on every paint.
		if(isWindows())
		{
			memoryCanvas.setToolTipText(memoryUsed + " bytes");
		}
		else
		{
			// Outside Windows the tooltip is only set on every other repaint
			if(canvasRedrawCalls == 0)
			{
				memoryCanvas.setToolTipText(memoryUsed + " bytes");
			}
			else  if(canvasRedrawCalls == 1)
			{
				// Trace: a paint with the counter at 0 sets the tooltip and leaves it at 1; the
				// next paint resets it to -1 and the increment brings it back to 0, giving 0, 1,
				// 0, 1.
				canvasRedrawCalls = -1;
			}
			canvasRedrawCalls++;
		}	
	}
	
    /**
     * True when the JVM's os.name contains "Windows".
     */
    public static boolean isWindows()
    {
        if(System.getProperty("os.name").contains("Windows"))
        {
            return true;
        }
        return false;
    }

	/**
	 * Draws nothing until update() has computed memoryEstimate; above 100 percent the bar turns
	 * red, otherwise green.
	 */
	class MemoryPaintListener implements PaintListener
	{
		public void paintControl(PaintEvent e)
		{
			if (memoryEstimate != null)
			{
				drawBar(e, memoryEstimate, 
						(memoryEstimate > 100 ? RED : GREEN ));
			}
		}
	}
	

	/**
	 * Polls the instrument once a second while a download runs, queuing progress and
	 * remaining-time updates to the UI thread.
	 */
	protected class DownloadThread extends Thread
	{
		/**
		 * The loop ends through break when the download stops, return when the page is closed, or
		 * an exception.
		 */
		boolean isDownloadInProgress = true;

		public DownloadThread() { super("Download Thread");	}

		@Override
		public void run()
		{
			try
			{

				while (isDownloadInProgress)
				{
					debugLogger.error("DOWNLOADING!!!!");
					// Returning here skips the instrument log and the control reset below.
					if (parent.isDisposed())
					{
						return;
					}

					// Held in a final local because the runnable runs later on the UI thread and
					// must see this tick's value.
					final Double downloadProgress = instrument.getDownloadProgress();
					Display display = PlatformUI.getWorkbench().getDisplay();

					display.asyncExec(new Runnable()
					{
						public void run()
						{
							if (parent.isDisposed())
								return;
							
							progressBar.setSelection(downloadProgress.intValue() );
						}
					});
					// Checked after the progress update is queued, so the last progress value is
					// shown before the loop exits through the hook.
					if (!instrument.isDownloading())
					{
						debugLogger.info("Download exit.");
						applicationModeDownloadSelected();
						break;
					}
					else // still downloading then update progress && remaining time
					{
						final Integer timeRemaining = instrument.getDownloadTimeRemaining();
						
						// Only a non-negative value other than Integer.MAX_VALUE and
						// Integer.MIN_VALUE widens the range and sets the selection; otherwise
						// both limits are reset to zero.
						if (timeRemaining != Integer.MAX_VALUE && timeRemaining != Integer.MIN_VALUE && timeRemaining >= 0)
						{
							display.asyncExec(new Runnable()
							{
								public void run()
								{
									if (parent.isDisposed())
										return;
									
									remainingTime.setMaximumDuration(new Duration(timeRemaining *1000));
									remainingTime.setMinimumDuration(new Duration(0));
									remainingTime.setSelection(new Duration(timeRemaining * 1000));
								}
							});
						}
						else 
						{
							display.asyncExec(new Runnable()
							{
								public void run()
								{
									if (parent.isDisposed())
										return;
									
									remainingTime.setMinimumDuration(new Duration(0));
									remainingTime.setMaximumDuration(new Duration(0));
								}
							});
						}
						// An interruption during the sleep lands in the generic catch and ends the
						// loop.
						Thread.sleep(1000);
					}
				}
			}
			catch (RBRInstrumentException e)
			{
				debugLogger.error(e.getSeverity() + ":" + e.getMessage());
			}
			catch (Exception e)
			{
				debugLogger.error(e.getMessage());
			}

			// make sure we write the log
			logLoggerInformation(dataset.getFileFullPath());
			// Runs after the loop however it ended; the controls and a zeroed remaining time are
			// restored only when isUploadFinished is true.
			if (isUploadFinished)
			{

				// Queued to the UI thread, since this code runs on the download thread.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						if (parent.isDisposed())
							return;
						
						downloadUIEnable(true);
						remainingTime.setSelection(new Duration(0));
						remainingTime.setMinimumDuration(new Duration(0));
						remainingTime.setMaximumDuration(new Duration(0));
					}
				});
			}

		}

	}

}

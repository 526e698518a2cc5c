package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Manages all logger clock settings.
 * 
 */
public class L2LoggerClockTab {

    /**
     * Label shown in front of the logger time.
     */
    private static final String LOGGER_CLOCK_LABEL = Messages.InstrumentSchedulePage_LOGGER_CLOCK_LABEL;
    /**
     * hh is the 12-hour clock, so 14:05:09 prints as 02:05:09.
     */
    private static final String simpleTimeFormat = "hh:mm:ss"; //$NON-NLS-1$
    /**
     * With hh and aa, a time of 14:05:09 prints as 02:05:09 PM after the day/month/year part.
     */
    private static final String simpleDateFormat = "dd/MM/yyyy   hh:mm:ss aa"; //$NON-NLS-1$
    /**
     * Joda formatters are immutable, so one static instance serves every tab and thread.
     */
    private static final DateTimeFormatter dateTimeFormatter =
            DateTimeFormat.forPattern(simpleDateFormat);
    private static final DateTimeFormatter timeFormatter =
            DateTimeFormat.forPattern(simpleTimeFormat);

    /**
     * Texts of the radio buttons that choose how the logger clock is set.
     */
    private static String L2LoggerClockTab_SETTOPCTIME = "Set to PC time";
    private static String L2LoggerClockTab_SETTOSPECIFIEDTIME = "Set to specified time";

    private static String L2LoggerClockTab_APPLY = "Apply";
    private static String L2LoggerClockTab_APPLY_TOOLTIP = "Set the logger clock time";

    private Logger debugLogger = Log4JLogger.getClientLogger();

    // GUI layout member variables.
    private TabFolder folder;
    private Integer style;

    private ClientL2Model instrument;
    private L2SetupPage setupPage;

    private Composite mainComposite;

    private Label loggerTime;

    private Button setToSpecifiedTimeButton;
    private Button setToPCTimeButton;

    private DateTime syncDate;
    private DateTime syncTime;

    private Button syncNowButton;

    public L2LoggerClockTab(L2SetupPage setupPage, ClientL2Model instrument, TabFolder folder, int style) {
        this.folder = folder;
        this.style = style;
        this.instrument = instrument;
        this.setupPage = setupPage;
    }

    /**
     * Creates a logger clock tab page.
     */
    public void fillTab() {
        // First, create the tab item, the composite, layout and layout data.
        TabItem item = new TabItem(folder, style);
        item.setText("Logger clock"); //$NON-NLS-1$

        Composite composite = new Composite(folder, style);
        GridData composite_gd = new GridData(GridData.FILL, GridData.FILL, false, false);

        GridLayout composite_layout = new GridLayout();
        composite_layout.marginHeight = 0;
        composite_layout.marginTop = 5;
        composite_layout.verticalSpacing = 0;
        composite_layout.numColumns = 1;

        composite.setLayoutData(composite_gd);
        composite.setLayout(composite_layout);

        item.setControl(composite); // any widget as the contents of the tab item

        createTabContent(composite);
        composite.pack();

        // Now, finally, start our check time thread.
        Thread thread = new MainUpdateThread();
        // Each fillTab() call starts one more polling thread, which runs until
        // setupPage.runthreads is false.
        thread.start();
    }

    /**
     * Creates the top part of the tab that displays the current instrument time and sets the
     * instrument time.
     * 
     * @param composite GUI containers.
     */
    public void createTabContent(Composite composite) {
        try {
            // set up the composite that shows the current logger time
            mainComposite = new Composite(composite, style);
            GridLayout composite_layout = new GridLayout();
            composite_layout.numColumns = 2;
            composite_layout.makeColumnsEqualWidth = false;
            composite_layout.verticalSpacing = 0;
            composite_layout.marginHeight = 0;
            composite_layout.marginTop = 5;
            mainComposite.setLayout(composite_layout);
            GridData composite_gd = new GridData(GridData.FILL, GridData.CENTER, false, false);
            mainComposite.setLayoutData(composite_gd);
            // null restores the platform default background.
            mainComposite.setBackground(null);

            // Label for the logger time.
            Label loggerTimeLabel = new Label(mainComposite, SWT.NONE);
            loggerTimeLabel.setText(LOGGER_CLOCK_LABEL);
            loggerTimeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            loggerTime = new Label(mainComposite, SWT.NONE);
            loggerTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            // composite that contains the logger clock settings.
            Composite loggerClockComposite = new Composite(composite, style);
            GridLayout logger_clock_composite_layout = new GridLayout();
            logger_clock_composite_layout.numColumns = 3;
            logger_clock_composite_layout.makeColumnsEqualWidth = false;
            logger_clock_composite_layout.verticalSpacing = 0;
            logger_clock_composite_layout.marginHeight = 0;
            logger_clock_composite_layout.marginLeft = 5;
            logger_clock_composite_layout.marginTop = 10;
            loggerClockComposite.setLayout(logger_clock_composite_layout);

            // Three-column grid: PC time with two fillers on row one, then specified time with the
            // date and time pickers on row two.
            setToPCTimeButton = new Button(loggerClockComposite, SWT.RADIO);
            setToPCTimeButton.setText(L2LoggerClockTab_SETTOPCTIME);
            setToPCTimeButton.setSelection(true);

            // Add some listeners.
            setToPCTimeButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    setToSpecifiedTimeButton.setSelection(false);
                    setToPCTimeButton.setSelection(true);

                    // The pickers are enabled only while "Set to specified time" is chosen.
                    syncDate.setEnabled(false);
                    syncTime.setEnabled(false);
                }
            });

            // Set an empty label to fill the empty spaces.
            new Label(loggerClockComposite, SWT.NONE);
            new Label(loggerClockComposite, SWT.NONE);

            setToSpecifiedTimeButton = new Button(loggerClockComposite, SWT.RADIO);
            setToSpecifiedTimeButton.setText(L2LoggerClockTab_SETTOSPECIFIEDTIME);

            setToSpecifiedTimeButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    setToPCTimeButton.setSelection(false);
                    setToSpecifiedTimeButton.setSelection(true);

                    syncDate.setEnabled(true);
                    syncTime.setEnabled(true);
                }
            });

            // Date and time pickers for the specified time.
            syncDate = new DateTime(loggerClockComposite, SWT.DATE | SWT.BORDER);
            syncTime = new DateTime(loggerClockComposite, SWT.TIME | SWT.BORDER);

            // Disable by default.
            syncDate.setEnabled(false);
            syncTime.setEnabled(false);

            // Three fillers take a whole row, so Apply starts the next row in the first column.
            new Label(loggerClockComposite, SWT.NONE);
            new Label(loggerClockComposite, SWT.NONE);
            new Label(loggerClockComposite, SWT.NONE);
            syncNowButton = new Button(loggerClockComposite, SWT.NONE);
            syncNowButton.setText("   " + L2LoggerClockTab_APPLY + "   "); //$NON-NLS-1$ //$NON-NLS-2$
            syncNowButton.setToolTipText(L2LoggerClockTab_APPLY_TOOLTIP);

            syncNowButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (setToPCTimeButton.getSelection()) {
                        if (instrument != null) {
                            try {
                                // The PC's current local time in the default time zone.
                                instrument.setTime(new LocalDateTime());

                                // Now we update our local and notify the user.
                                updateInstrumentTime();
                                // Refresh the shown logger time first, then the setup page's
                                // resource estimates.
                                setupPage.updateResourceEstimates();
                            } catch (RBRInstrumentException e1) {
                                // A failure is only logged; the label and the estimates keep their
                                // previous values.
                                debugLogger.warn(e1.getSeverity() + ":" + e1.getMessage());
                            }
                        }

                    } else {
                        if (instrument != null) {
                            // SWT months run 0 to 11 and Joda months run 1 to 12, so the month
                            // needs +1; for example, March comes back as 2 and is passed as 3.
                            try {
                                // Create the formated time.
                                LocalDateTime sTime =
                                        new LocalDateTime(syncDate.getYear(),
                                                          syncDate.getMonth() + 1,
                                                          syncDate.getDay(),
                                                          syncTime.getHours(),
                                                          syncTime.getMinutes(),
                                                          syncTime.getSeconds());

                                // Seconds come from the time picker; no milliseconds are set.
                                instrument.setTime(sTime);

                                // Now we update our local and notify the user.
                                updateInstrumentTime();
                                setupPage.updateResourceEstimates();
                            } catch (RBRInstrumentException e1) {
                                debugLogger.warn(e1.getSeverity() + ":" + e1.getMessage());
                            }
                        }
                    }
                }
            }); // end adapter ( for button )

            // Set up the text fore the current time.
            loggerTime.setText(dateTimeFormatter.print(instrument.getTime()));
        } catch (RBRInstrumentException e) {
            debugLogger.error("Failed to get time from instrument: " + e.getMessage()); //$NON-NLS-1$
        } catch (IllegalArgumentException e4) {
        }

    }

    /**
     * Sets the button size taking into account the text.
     * 
     * @param button Button.
     */
    protected void setButtonLayoutData(Button button) {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        int minSize = 61;
        data.widthHint = Math.max(minSize, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
    }

    /**
     * Updates the instrument time.
     */
    private void updateInstrumentTime() {
        // Runnables queued by the polling thread may run after the tab is disposed, so do nothing
        // then.
        if (mainComposite != null && mainComposite.isDisposed() == false) {
            try {
                loggerTime.setText(dateTimeFormatter.print(instrument.getTime()));
            } catch (RBRInstrumentException e) {
                debugLogger.error("Failed to get schedule from instrument: " + e.getMessage()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Inner class that creates a polling thread in order to check the instrument status.
     */
    private class MainUpdateThread extends Thread {

        @Override
        public void run() {
            // Polls only while the setup page is active (refreshvalues), and queues one UI update
            // per second.
            while (setupPage.runthreads) {
                if (setupPage.refreshvalues && instrument != null) {
                    // asyncExec, because the labels and buttons may only be touched on the UI
                    // thread; this thread only schedules the work.
                    PlatformUI.getWorkbench().getDisplay()
                              .asyncExec(new Runnable() {
                                  public void run() {
                                      updateInstrumentTime();
                                      udpateState();
                                  }
                              });
                }
                try {
                    Thread.sleep(1000); // check once per second
                } catch (InterruptedException e) {
                    debugLogger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Enables or disables the buttons and date/time pickers
     * 
     * @param b boolean, true will enable; false, and disable.
     */
    private void enableAll(boolean b) {
        setToPCTimeButton.setEnabled(b);
        setToSpecifiedTimeButton.setEnabled(b);
        syncNowButton.setEnabled(b);

        // Re-enabling turns the pickers back on only in specified-time mode, so PC-time mode keeps
        // them disabled.
        if (b && setToSpecifiedTimeButton.getSelection()) {
            syncDate.setEnabled(b);
            syncTime.setEnabled(b);
        }

        // Disabling always turns the pickers off, whatever the radio selection.
        if (!b) {
            syncDate.setEnabled(b);
            syncTime.setEnabled(b);
        }
    }

    /**
     * Checks the state of the instrument and either enables or disables the menu options for all
     * items based on whether or not the state is "good" or "bad".
     */
    private void udpateState() {
        if (mainComposite == null || mainComposite.isDisposed()) {
            return;
        }
        // If the state lookup throws, state stays null and counts as a state that allows setting
        // the time.
        L2State state = null;
        try {
            state = setupPage.getInstrumentState();
        } catch (Exception e) {
            debugLogger.error(e.getMessage());
        }

        // These states don't allow setting the time.
        if (state == L2State.LOGGING || state == L2State.PENDING
            || state == L2State.ERASING) {
            // Blocks clock changes while the logger runs, is pending or is erasing.
            enableAll(false);
        } else if (instrument.isWritingParamters()) {
            // Also locked while parameters are being written, whatever the state.
            enableAll(false);
        } else {
            enableAll(true);
        }
    }
}

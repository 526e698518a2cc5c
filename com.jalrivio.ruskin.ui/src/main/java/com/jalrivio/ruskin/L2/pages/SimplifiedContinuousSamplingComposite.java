/*
 * Provides the setup-page widget that shows the instrument's continuous sampling period and lets
 * the user pick either a whole-second period or a sub-second rate. buildControls lays out two
 * radio buttons and a holder composite, and populate puts one sampling control into that holder (a
 * CDateTime or a Combo) based on whether the model's logging period is under 1000 ms. The
 * selection listeners write changes straight back to the ClientL2Model and then ask the setup page
 * to refresh its resource estimates. Switching mode disposes the current control and builds the
 * other one in the same holder. A background thread polls the instrument state and posts
 * updateState to the UI thread when that state changes.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * The SimplifiedContinuousSamplingComposite is the SWT composite that shows the user the current
 * instrument Continuous Sampling period, and allows them to choose between selecting a sampling
 * period or a sub-second sampling rate for supported instruments.
 * 
 */

public class SimplifiedContinuousSamplingComposite implements ISamplingControl {

  private                   Logger                                              debugLogger                         =   Log4JLogger.getClientLogger();
  private                   String                                              simpletimeformat                    =   "hh:mm:ss";
  /**
   * Display.getCurrent returns null off the UI thread, so the constructor must run on the SWT UI
   * thread for the background thread's asyncExec calls to work.
   */
  private                   Display                                             display                             =   Display.getCurrent();

  private static final      String                                              SET_MAXIMUM_SAMPLING_SPEED          =   Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;
  private static final      String                                              SAMPLING_SPEED_GROUP_LABEL          =   Messages.ContinuousSamplingComposite_SAMPLING_SPEED_GROUP_LABEL;
  private static final      String                                              PERIOD_RADIO_LABEL                  =   Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL;
  private static final      String                                              RATE_RADIO_LABEL                    =   Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL;

  private                   ClientL2Model                                       instrument;

  private                   L2SetupPage                                         setupPage;

  private                   Integer                                             style;
  private                   Composite                                           parent;
  private                   Composite                                           mainComposite;
  private                   Composite                                           periodComp;
  private                   Composite                                           samplingComp;
  private                   Composite                                           typeSelectionComposite;
  private                   Button                                              samplingPeriodSelectionButton;
  private                   Button                                              samplingRateSelectionButton;

  /**
   * The single live sampling widget: a CDateTime in period mode or a Combo in rate mode. The
   * listeners cast it to one of these types, so they rely on it matching the selected mode.
   */
  private                   Control                                             samplingControl;

  private                   SamplingPeriodSelectionListener                     samplingPeriodSelectionListener     =   new SamplingPeriodSelectionListener();
  private                   SamplingRateSelectionListener                       samplingRateSelectionListener       =   new SamplingRateSelectionListener();
  private                   PeriodChangeListener                                periodChangeListener                =   new PeriodChangeListener();
  private                   SubSecondComboListener                              subSecondComboListener              =   new SubSecondComboListener();
  /**
   * Started by the constructor and stopped only by its own loop condition; it has no separate stop
   * call.
   */
  private                   MainUpdateThread                                    mainUpdateThread;

  /**
   * Volatile because the background thread reads it while dispose sets it on the UI thread.
   */
  private volatile          boolean                                             isDisposed                          =   false;

  public SimplifiedContinuousSamplingComposite(Composite parent, int style, ClientL2Model instrument,
      L2SetupPage setupPage) {

    this.parent = parent;
    this.style = style;
    this.instrument = instrument;
    this.setupPage = setupPage;

    // populate runs inside buildControls, so samplingControl already exists before the thread
    // starts and before updateState runs.
    buildControls();

    // Watch the instrument state in the background and refresh the enabled state of the controls.
    mainUpdateThread = new MainUpdateThread();
    mainUpdateThread.start();
  }

  public Composite getMainComposite() {
    return mainComposite;
  }

  private void buildControls() {

    mainComposite = new Composite(parent, style);
    GridLayout mainLayout = new GridLayout();
    mainLayout.numColumns = 3;
    mainLayout.makeColumnsEqualWidth = false;
    mainLayout.marginHeight = 2;
    mainComposite.setLayout(mainLayout);
    GridData mainData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
    mainComposite.setLayoutData(mainData);
    mainComposite.setBackground(null);

    typeSelectionComposite = new Composite(mainComposite, style);
    GridLayout typeLayout = new GridLayout();
    typeLayout.numColumns = 2;
    typeLayout.makeColumnsEqualWidth = false;
    typeLayout.marginHeight = 0;
    typeLayout.marginWidth = 0;
    typeSelectionComposite.setLayout(typeLayout);
    GridData typeData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    typeSelectionComposite.setLayoutData(typeData);
    typeSelectionComposite.setBackground(null);

    samplingPeriodSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
    // This is only a starting value; populate resets both radio buttons from the model's current
    // period.
    samplingPeriodSelectionButton.setSelection(true);
    samplingPeriodSelectionButton.setText(PERIOD_RADIO_LABEL);
    samplingPeriodSelectionButton.addSelectionListener(samplingPeriodSelectionListener);

    samplingRateSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
    samplingRateSelectionButton.setText(RATE_RADIO_LABEL);
    samplingRateSelectionButton.addSelectionListener(samplingRateSelectionListener);
    // Disable the Rate selection button if the connected instrument does not support it.
    samplingRateSelectionButton.setEnabled(instrument.hasFastSampling());

    samplingComp = new Composite(mainComposite, style);
    samplingComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    GridLayout samplingLayout = new GridLayout(1, false);
    samplingLayout.marginWidth = 0;
    samplingLayout.horizontalSpacing = 1;
    samplingLayout.marginHeight = 0;
    samplingComp.setLayout(samplingLayout);

    // Holder that hosts whichever sampling control is current, so swapping modes only touches this
    // composite's single child.
    periodComp = new Composite(samplingComp, style);
    GridLayout periodLayout = new GridLayout();
    periodLayout.numColumns = 1;
    periodLayout.makeColumnsEqualWidth = false;
    periodLayout.marginWidth = 0;
    periodLayout.marginRight = 3;
    periodLayout.marginHeight = 0;
    periodComp.setLayout(periodLayout);
    GridData periodData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    periodComp.setLayoutData(periodData);
    periodComp.setBackground(null);

    populate();

  }

  private void createPeriodControl() {
    CDateTime time = new CDateTime(periodComp, 67108865);
    time.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    time.setPattern(simpletimeformat);
    // set the default value to 1 sec if the current period is below 1 sec, because 
    // the other mode for this composite is for fast instruments which use sub-second periods.

    if (  instrument.getLoggingSamplingPeriod().getMillis() < 1000L){

      time.setSelection(new Duration(1000L));
      // Writes the 1 s fallback back to the model, so the shown value and the stored period stay
      // equal. For example, a 250 ms period becomes 1000 ms.
      instrument.setLoggingSamplingPeriod(new Duration(1000L));
    }
    else { 
      time.setSelection(instrument.getLoggingSamplingPeriod());
    }
    time.addSelectionListener(periodChangeListener);
    samplingControl = time;
    // Called after every rebuild because the control may have changed the model's period.
    setupPage.updateResourceEstimates();

  }

  private void createRateControl() {
    Combo combo = new Combo(periodComp, SWT.DROP_DOWN | SWT.READ_ONLY);
    combo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    // Combo entries are added in enum order, so a combo index equals the SubSecondPeriod ordinal;
    // SubSecondComboListener relies on that.
    for (SubSecondPeriod period : SubSecondPeriod.values()) {
      combo.add(period.getName());
    }
    // Below one second, the entry whose period in ms equals the model's period is selected. At or
    // above one second, the first entry is chosen and written to the model, because a whole-second
    // period has no sub-second match.
    if (  instrument.getLoggingSamplingPeriod().getMillis() < 1000L){
    for (SubSecondPeriod period : SubSecondPeriod.values()) {
      if (period.getPeriod().longValue() == instrument.getLoggingSamplingPeriod().getMillis()) {
        combo.select(period.ordinal());
        break;
      }
    }
    }
    else {
      combo.select(0);
      instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[combo.getSelectionIndex()].getPeriod().longValue()));
    }
    combo.addSelectionListener(subSecondComboListener);
    samplingControl = combo;
    setupPage.updateResourceEstimates();

  }

  private void populate() {

    // The mode is inferred from the period alone: under 1000 ms means rate mode, and anything else
    // means period mode.
    if (  instrument.getLoggingSamplingPeriod().getMillis() < 1000L ){
      createRateControl();
      samplingPeriodSelectionButton.setSelection(false);
      samplingRateSelectionButton.setSelection(true);
    }
    else {
      createPeriodControl();
      samplingPeriodSelectionButton.setSelection(true);
      samplingRateSelectionButton.setSelection(false);
    }

    // Re-applies the enabled rules to the freshly built control, which would otherwise start
    // enabled regardless of logging state.
    updateState();

  }

  public void dispose() {

    isDisposed = true;

    // Only the widgets are torn down; the background thread stops on its next check of isDisposed.
    disposeControls(mainComposite);

  }

  /**
   * Recurses depth-first so every child is disposed before its parent composite.
   */
  private void disposeControls(Control control) {
    if (control instanceof Composite) {
      // Get children and dispose
      for (Control child : ((Composite) control).getChildren()) {
        disposeControls(child);
      }
      control.dispose();
    }
    else {
      control.dispose();
    }
  }

  private void updateLayouts() {

    // Lays out from the innermost holder outward so each parent sizes itself after its replaced
    // child.
    periodComp.update();
    periodComp.layout();
    samplingComp.update();
    samplingComp.layout();
    mainComposite.update();
    mainComposite.layout();
    parent.update();
    parent.layout();

  }

  public void updateState() {
    try {
      // While logging is enabled, every control is locked. Otherwise each control follows the
      // continuous-sampling flag, and the rate button also needs fast-sampling support. If the
      // instrument throws, the error is logged and the enabled states set so far are left as they
      // are.
      if (instrument.isLoggingEnabled()) {
        samplingPeriodSelectionButton.setEnabled(false);
        samplingRateSelectionButton.setEnabled(false);
        samplingControl.setEnabled(false);
      }
      else {
        samplingPeriodSelectionButton.setEnabled(instrument.isContinuousSamlingEnabled());
        samplingRateSelectionButton.setEnabled(instrument.hasFastSampling() && 
            instrument.isContinuousSamlingEnabled());
        samplingControl.setEnabled(instrument.isContinuousSamlingEnabled());
      }
    } catch (RBRInstrumentException e) {
      debugLogger.error(e.getMessage());
    }
  }

  public void revert() {

    // Only the sampling control is replaced; the radio buttons are kept and re-selected by
    // populate from the model's current period.
    disposeControls(samplingControl);
    populate();
    updateLayouts();

  }

  class MainUpdateThread extends Thread {

    /**
     * Null until the first poll; that first poll only records the state and does not trigger a
     * refresh.
     */
    private L2State previousState = null;

    @Override
    public void run() {

      // Polls once a second while the page allows threads, the display lives, and this composite
      // is not disposed. Values are compared only while the page's refreshvalues flag is set.
      while (setupPage.runthreads && !display.isDisposed() && !isDisposed) {
        if (setupPage.refreshvalues) {
          if (instrument != null) {
            try {
              if (previousState == null) {
                previousState = instrument.getInstrumentState();
              }
              else if (!previousState.equals(instrument.getInstrumentState())) {
                previousState = instrument.getInstrumentState();
                // SWT widgets may only be touched on the UI thread, so the refresh is queued there
                // instead of being run from this thread.
                display.asyncExec(new Runnable() {
                  public void run() {
                    // The queued runnable may run after disposal or after a mode swap has disposed
                    // the control, so it checks first.
                    if (isDisposed || mainComposite.isDisposed() || samplingControl.isDisposed()) {
                      return;
                    }
                    updateState();
                  }
                });
              }
            } catch (RBRInstrumentException e) {
              debugLogger.error(e.getMessage());
            }
          }
        }
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          debugLogger.error(e.getMessage());
        }
      }
    }
  }

  private class SamplingPeriodSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      // Radio buttons also fire on deselection, so the handler acts only when this button became
      // selected and the current control is the other type.
      if (samplingPeriodSelectionButton.getSelection()) {
        if (samplingControl != null && samplingControl instanceof Combo) {
          // Swaps the current and previous periods so each mode gets back its last value. For
          // example, 250 ms with a stored 5 s becomes 5 s with a stored 250 ms.
          Duration oldPeriod = instrument.getLoggingSamplingPeriod();
          Duration newPeriod = instrument.getPreviousSamplingPeriod();
          instrument.setLoggingSamplingPeriod(newPeriod);
          instrument.setPreviousSamplingPeriod(oldPeriod);
          disposeControls(samplingControl);
          createPeriodControl();
          updateLayouts();
        }
      }
    }
  }

  private class SamplingRateSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      if (samplingRateSelectionButton.getSelection()) {
        // Same swap as the period listener, in the opposite direction; createRateControl then
        // forces a value of 1000 ms or more to the first sub-second entry.
        if (samplingControl != null && samplingControl instanceof CDateTime) {
          Duration oldPeriod = instrument.getLoggingSamplingPeriod();
          Duration newPeriod = instrument.getPreviousSamplingPeriod();
          instrument.setLoggingSamplingPeriod(newPeriod);
          instrument.setPreviousSamplingPeriod(oldPeriod);
          disposeControls(samplingControl);
          createRateControl();
          updateLayouts();
        }
      }
    }
  }

  private class MinimiseSamplingPeriodListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      Long start = instrument.getLoggingStartTime().toDateTime().getMillis();
      Long end =  instrument.getLoggingEndTime().toDateTime().getMillis();
      Long memory = instrument.getMemoryCapacity().longValue();
      Long channels = Integer.valueOf(instrument.getInstrumentChannels().length).longValue();
      // Number of samples that fit in memory, counting 4 bytes per channel per sample. For
      // example, 1,000,000 bytes with 4 channels gives 62,500 samples, divided further by the
      // burst count when bursting is on.
      Long buffer = memory/(channels*4L);
      if (instrument.hasBursting() && instrument.isBurstingEnabled()) {
        buffer = buffer / instrument.getBurstingCount().intValue();
      }
      // Smallest period in ms that fits the logging span. For example, a 1-day span of 86,400,000
      // ms over 62,500 samples gives 1382 ms.
      Long needed = (end - start)/buffer; 
      if (instrument.hasBursting() && instrument.isBurstingEnabled()) {
        // With bursting, the period must exceed one burst's length (count times interval), so it
        // is set one second past that.
        if (needed <= instrument.getBurstingCount().intValue() * instrument.getBurstingInterval().intValue()) {
          needed = instrument.getBurstingCount().intValue() * instrument.getBurstingInterval().intValue() + 1000L; 
        } 
      }
      // The result is clamped between the fastest allowed period (167 ms with fast sampling, else
      // 1000 ms) and one day.
      Integer max = instrument.hasFastSampling() ? 167 : 1000;
      if (needed < max) {
        needed = max.longValue();
      }
      else if (needed > 86400000L) {
        needed = 86400000L;
      }
      Period p = null;
      // At or below 1000 ms, p starts at one second and is overwritten by every SubSecondPeriod at
      // least as long as needed, so the last such entry in enum order wins.
      if (needed <= 1000L) {
        // Use milliseconds
        p = new Period(0,0,1,0);
        for (SubSecondPeriod period : SubSecondPeriod.values()) {
          if (needed <= period.getPeriod().intValue()) {
            p = new Period(0,0,0,period.getPeriod().intValue());
          }
        }
      }
      else {
        // Integer division, then round up. For example, 1382 ms gives 1 s, and since 1000 < 1382
        // the result becomes 2 s.
        int seconds = needed.intValue() / 1000;
        if (seconds * 1000 < needed) {
          // Round up to the next whole second
          seconds++;
        }
        p = new Period(0,0,seconds,0);
      }
      // The model is updated before populate, which picks the mode from this new period.
      instrument.setLoggingSamplingPeriod(p.toStandardDuration());
      disposeControls(samplingControl);
      populate();
      updateLayouts();
      setupPage.updateResourceEstimates();
    }
  }

  private class BatterySamplingButtonListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      try {
        // If the instrument throws, the warning is logged, the period stays unchanged, and the
        // control is still rebuilt from it.
        Integer batterySamplingInterval = instrument.minimizeSamplingPeriodForBatteryUsage();
        Duration d = new Duration(batterySamplingInterval.longValue());
        instrument.setLoggingSamplingPeriod(d);
      } catch (RBRInstrumentException e) {
        debugLogger.warn(e.getSeverity() + ":" + e.getMessage());
      }
      disposeControls(samplingControl);
      populate();
      updateLayouts();
      setupPage.updateResourceEstimates();

    }
  }

  private class PeriodChangeListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      // Notifications are muted while the period is written, then restored after the estimate
      // refresh.
      instrument.suppressNotifications(true);
      Duration duration = ((CDateTime) samplingControl).getSelection();
      // Truncates to whole seconds. For example, 2500 ms becomes 2000 ms.
      duration = new Duration(duration.getMillis()/1000L*1000L);
      instrument.setLoggingSamplingPeriod(duration);
      setupPage.updateResourceEstimates();
      instrument.suppressNotifications(false);
    }
  }

  private class SubSecondComboListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      // Maps the combo index back to the enum by ordinal, which holds because createRateControl
      // adds entries in values() order.
      instrument.setLoggingSamplingPeriod(new Duration(SubSecondPeriod.values()[((Combo) samplingControl).getSelectionIndex()].getPeriod().longValue()));
      setupPage.updateResourceEstimates();
    }
  }

}

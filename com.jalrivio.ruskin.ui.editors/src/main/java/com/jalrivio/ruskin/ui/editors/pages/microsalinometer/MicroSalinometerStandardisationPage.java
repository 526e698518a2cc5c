/*
 * Builds an editor form page that walks the user through a one-point or two-point microsalinometer
 * standardisation checklist while showing a live conductivity ratio. createFormContent lays out
 * the ratio readout, a group with two radio buttons and a numbered checklist, and a restart
 * button, then starts a background thread that polls the instrument model once a second and posts
 * the ratio to the UI thread. Progress lives in the ClientMSModel (started flag, instruction
 * index, single-point flag), so populate can rebuild every row's enablement and tick from it. Each
 * checkbox listener ticks its row, advances the index and enables the next row; the final row
 * captures readings, resets the checklist, switches to the "Information" page and starts logging.
 */
package com.jalrivio.ruskin.ui.editors.pages.microsalinometer;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * MicroSalinometer standardisation page.
 */
public class MicroSalinometerStandardisationPage extends RBRInstrumentFormPage implements
    IPropertyChangeListener {

  private Logger debugLogger = Log4JLogger.getClientLogger();

  /** The store, contains a hash of all the preferences. */
  IPreferenceStore store = Activator.getDefault().getPreferenceStore();

  private Font largeFont = FontConstants.getDefaultLargeFont();
  /**
   * Resolved once, when the class is first loaded, from the display of the thread doing the
   * loading; it is a system colour, so the page never disposes it.
   */
  private static Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

  private String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;
  private String SALINITY_LABEL =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_SALINITY_LABEL;
  private String RATIO_LABEL =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MS310InformationPage_RATIO_LABEL;
  private String INSTRUCTION1 =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_INSTRUCTION1;
  private String INSTRUCTION2 =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_INSTRUCTION2;
  private String INSTRUCTION3 =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_INSTRUCTION3;
  private String INSTRUCTION4 =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_INSTRUCTION4;
  private String INSTRUCTION5 =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_INSTRUCTION5;
  private String INSTRUCTION6 =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_INSTRUCTION6;
  private String RESTART_BUTTON_LABEL =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_RESTART_BUTTON_LABEL;
  private String ONE_POINT_STANDARDISATION_LABEL =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_ONE_POINT_STANDARDISATION_LABEL;
  private String TWO_POINT_STANDARDISATION_LABEL =
      com.jalrivio.ruskin.ui.editors.l10n.Messages.MicroSalinometerStandardisationPage_TWO_POINT_STANDARDISATION_LABEL;

  private Composite parent;
  private Label ratio;

  private Boolean isWindows = true; // white backgrounds are only used on Windows.

  private DisplayUpdateThread informationUpdateThread;

  private Composite readOut;

  private final static String valueFormat4 = "%.4f";
  private final static String valueFormat5 = "%.5f";

  private Boolean connectedViaNetwork = false;

  /**
   * Field initializers run in textual order, so these arrays pick up the INSTRUCTION strings only
   * because those fields are declared above; moving these lines higher would fill the arrays with
   * nulls.
   */
  private String[] onePointInstructions = {INSTRUCTION1, INSTRUCTION4, INSTRUCTION5, INSTRUCTION6};
  private String[] twoPointInstructions =
      {INSTRUCTION1, INSTRUCTION2, INSTRUCTION3, INSTRUCTION4, INSTRUCTION5, INSTRUCTION6};

  /**
   * Parallel to checkBoxs: index i in both arrays is the same checklist row, and every listener
   * depends on that pairing to find and advance its row.
   */
  private Composite[] instructionObjects;
  private Button[] checkBoxs;

  private Group standardisationSizeGroup;
  private Button onePoint;
  private Button twoPoint;
  private Composite listComposite;
  private Text k15TextBox;

  private ClientMSModel salInstrument;

  /**
   * Created once and shared by every rebuilt checklist, which works because each listener looks up
   * the current arrays when an event fires rather than when it was attached.
   */
  private SelectionListener checkBoxListener = new CheckBoxListener();
  private SelectionListener radioListener = new RadioListener();
  private SelectionListener zeroCaptureListener = new ZeroCaptureListener();
  private SelectionListener k15StoreListener = new K15StoreListener();
  private SelectionListener standardiseListener = new StandardiseListener();
  private SelectionListener restartListener = new RestartListener();

  public MicroSalinometerStandardisationPage(FormEditor editor, String id, String title,
      ClientLoggerModel instrument) {
    super(editor, id, title, instrument);
    // All standardisation progress that populate restores is kept on this model, not on the page,
    // so it outlives the page's widgets.
    salInstrument = instrument.getMicroSalinometer();
  }

  @Override
  protected void createFormContent(IManagedForm form) {
    ScrolledForm scrolledForm = form.getForm();
    FormToolkit toolkit = form.getToolkit();
    scrolledForm.getBody().setLayout(new GridLayout());
    scrolledForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

    parent = toolkit.createComposite(scrolledForm.getBody());
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    parent.setLayoutData(data);
    GridLayout layout = new GridLayout();
    layout.makeColumnsEqualWidth = false;
    layout.numColumns = 1;
    layout.verticalSpacing = 5;
    layout.marginHeight = 0;
    parent.setLayout(layout);

    // Must be set before the sections below are drawn, since they choose their backgrounds from
    // it.
    isWindows = System.getProperty("os.name").contains("Windows");

    // If the query fails, the error is logged and the flag keeps its default of false, so the page
    // still draws.
    try {
      connectedViaNetwork = instrument.isConnectedViaNetwork();
    } catch (RBRInstrumentException e) {
      debugLogger.error(e.getMessage());
    }

    // draw
    createReadOutSection();
    createStandardisationSizeSection();
    createRestartSection();

    // The thread is kept in a field so a later call to createFormContent reuses the same instance
    // instead of creating a second poller.
    if (informationUpdateThread == null) {
      informationUpdateThread = this.new DisplayUpdateThread();
    }
    if (!informationUpdateThread.isAlive()) {
      // don't want to start twice!
      informationUpdateThread.start();
    }

  }

  /**
   * Creates the restart button.
   */
  private void createRestartSection() {
    Button button = new Button(parent, SWT.PUSH);
    button.setText(RESTART_BUTTON_LABEL);
    button.addSelectionListener(restartListener);
  }

  /**
   * Creates display of Conductivity ratio.
   * 
   */
  private void createReadOutSection() {
    readOut = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.makeColumnsEqualWidth = false;
    layout.marginHeight = 0;
    this.readOut.setLayout(layout);
    GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
    this.readOut.setLayoutData(data);
    this.readOut.setBackground(WHITE);

    Label label = new Label(readOut, SWT.NONE);
    label.setText(RATIO_LABEL);
    label.setBackground(WHITE);
    label.setFont(this.largeFont);
    ratio = new Label(readOut, SWT.NONE);
    GridData ratioData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    this.ratio.setLayoutData(ratioData);
    this.ratio.setText("-");
    this.ratio.setBackground(WHITE);
    this.ratio.setFont(this.largeFont);

    // Reflows the scrolled form so it recomputes its size after the readout row is added.
    this.getManagedForm().getForm().reflow(true);
  }

  /**
   * Creates the standardiseation size section display.
   */
  private void createStandardisationSizeSection() {
    standardisationSizeGroup = new Group(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    this.standardisationSizeGroup.setLayout(layout);
    GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    this.standardisationSizeGroup.setLayoutData(data);
    this.standardisationSizeGroup.setText("Standardisation");
    this.standardisationSizeGroup.setBackground(this.isWindows ? WHITE : null);

    // Radio Buttons
    onePoint = new Button(this.standardisationSizeGroup, SWT.RADIO);
    onePoint.setText(ONE_POINT_STANDARDISATION_LABEL);
    onePoint.addSelectionListener(radioListener);

    twoPoint = new Button(this.standardisationSizeGroup, SWT.RADIO);
    twoPoint.setText(TWO_POINT_STANDARDISATION_LABEL);
    twoPoint.addSelectionListener(radioListener);

    // The checklist kind is restored from the model when a standardisation is already under way;
    // otherwise one-point is the default and neither radio is locked yet.
    if (salInstrument.isStandarisationStarted()) {
      if (salInstrument.isSinglePointStandardisation()) {
        createOnePointStandardisationListSection();
        onePoint.setSelection(true);
        twoPoint.setSelection(false);
      } else {
        createTwoPointStandardisationListSection();
        onePoint.setSelection(false);
        twoPoint.setSelection(true);
      }
    } else {
      createOnePointStandardisationListSection();
      onePoint.setSelection(true);
      twoPoint.setSelection(false);
    }

    // Runs only after a checklist exists, because populate iterates instructionObjects and
    // checkBoxs.
    populate();
  }

  /**
   * Creates the 1 point standardisation list section displays.
   */
  private void createOnePointStandardisationListSection() {
    // Spans both group columns (horizontal span 2) so the list sits below the two radio buttons;
    // each row is a number label followed by a three-column composite holding the checkbox and,
    // for the K15 row, a text box.
    listComposite = new Composite(this.standardisationSizeGroup, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.verticalSpacing = 2;
    listComposite.setLayout(layout);
    GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
    listComposite.setLayoutData(data);
    listComposite.setBackground(isWindows ? WHITE : null);

    instructionObjects = new Composite[onePointInstructions.length];
    checkBoxs = new Button[onePointInstructions.length];

    for (int i = 0; i < this.onePointInstructions.length; i++) {
      Label label = new Label(listComposite, SWT.NONE);
      label.setText(new Integer(i + 1).toString());
      label.setBackground(this.isWindows ? WHITE : null);

      Composite composite = new Composite(listComposite, SWT.NONE);
      GridLayout instructionLayout = new GridLayout();
      instructionLayout.numColumns = 3;
      instructionLayout.marginHeight = 0;
      composite.setLayout(instructionLayout);
      GridData composite_data = new GridData(SWT.FILL, SWT.FILL, false, false);
      composite.setLayoutData(composite_data);
      composite.setBackground(isWindows ? WHITE : null);

      Button button = new Button(composite, SWT.CHECK);
      button.setText(onePointInstructions[i]);
      button.setBackground(isWindows ? WHITE : null);

      // The hard-coded indexes must match onePointInstructions: row 2 is INSTRUCTION5, which gets
      // the K15 text box prefilled from the model, and row 3 is INSTRUCTION6, the final
      // standardise step.
      if (i == 2) {
        // K15 storage
        k15TextBox = new Text(composite, SWT.BORDER);
        k15TextBox.setText(salInstrument.getNewKValue().toString());
        button.addSelectionListener(k15StoreListener);
      } else if (i == 3) {
        // Standardise.
        button.addSelectionListener(standardiseListener);
      } else {
        button.addSelectionListener(this.checkBoxListener);
      }

      instructionObjects[i] = composite;
      checkBoxs[i] = button;
    }
  }

  /**
   * Creates the 2 point standardisation list display.
   */
  private void createTwoPointStandardisationListSection() {
    listComposite = new Composite(this.standardisationSizeGroup, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.verticalSpacing = 2;
    listComposite.setLayout(layout);
    GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
    listComposite.setLayoutData(data);
    listComposite.setBackground(isWindows ? WHITE : null);

    instructionObjects = new Composite[twoPointInstructions.length];
    checkBoxs = new Button[twoPointInstructions.length];

    for (int i = 0; i < this.twoPointInstructions.length; i++) {
      Label label = new Label(listComposite, SWT.NONE);
      label.setText(new Integer((i + 1)).toString());
      label.setBackground(this.isWindows ? WHITE : null);

      Composite composite = new Composite(listComposite, SWT.NONE);
      GridLayout instructionLayout = new GridLayout();
      instructionLayout.numColumns = 3;
      instructionLayout.marginHeight = 0;
      composite.setLayout(instructionLayout);
      GridData composite_data = new GridData(SWT.FILL, SWT.FILL, false, false);
      composite.setLayoutData(composite_data);
      composite.setBackground(isWindows ? WHITE : null);

      Button button = new Button(composite, SWT.CHECK);
      button.setText(this.twoPointInstructions[i]);
      button.setBackground(isWindows ? WHITE : null);

      // Indexes match twoPointInstructions: row 2 captures the zero reading, row 4 is the K15
      // entry and row 5 standardises; rows 0, 1 and 3 only advance the checklist.
      if (i == 2) {
        // 0 capture
        button.addSelectionListener(this.zeroCaptureListener); // save zero
      } else if (i == 4) {
        // K15 storage
        k15TextBox = new Text(composite, SWT.BORDER);
        k15TextBox.setText(salInstrument.getNewKValue().toString());
        button.addSelectionListener(this.k15StoreListener);
      } else if (i == 5) {
        // Standardise.
        button.addSelectionListener(this.standardiseListener);
      } else {
        // 2 point Standardisation section
        button.addSelectionListener(this.checkBoxListener);
      }

      instructionObjects[i] = composite;
      checkBoxs[i] = button;
    }
  }

  /**
   * Recurses depth-first so every descendant shows its own enabled or disabled state, then sets
   * the control itself; a leaf is simply set.
   */
  private void setControlEnablement(Control control, Boolean enable) {
    if (control instanceof Composite) {
      Composite composite_control = (Composite) control;
      Control[] children = composite_control.getChildren();

      for (Control child : children) {
        setControlEnablement(child, enable);
      }

      control.setEnabled(enable);
    } else {
      control.setEnabled(enable);
    }
  }

  /**
   * Disposes children before their container, walking the same depth-first order as
   * setControlEnablement.
   */
  private void disposeControl(Control control) {
    if (control instanceof Composite) {
      Composite composite_control = (Composite) control;
      Control[] children = composite_control.getChildren();

      for (Control child : children) {
        disposeControl(child);
      }

      control.dispose();
    } else {
      control.dispose();
    }
  }

  /**
   * The page registers as a property change listener but takes no action on any event.
   */
  @Override
  public void propertyChange(PropertyChangeEvent arg0) {
  }

  @Override
  protected void populate() {
    // Once a standardisation has started, only the radio for its kind stays enabled, so the mode
    // cannot be switched mid-run.
    if (salInstrument.isStandarisationStarted()) {
      this.onePoint.setEnabled(salInstrument.isSinglePointStandardisation());
      this.twoPoint.setEnabled(!salInstrument.isSinglePointStandardisation());
    } else {
      this.onePoint.setEnabled(true);
      this.twoPoint.setEnabled(true);
    }

    // Example for a started two-point run at index 2: rows 0 and 1 are ticked, only row 2 is
    // enabled, rows 3 to 5 are disabled. When not started, only row 0 is enabled and every row is
    // unticked.
    for (int i = 0; i < instructionObjects.length; i++) {
      if (this.salInstrument.isStandarisationStarted()) {
        setControlEnablement(instructionObjects[i],
            salInstrument.getInstructionIndex().intValue() == i);
        if (i < salInstrument.getInstructionIndex().intValue()) {
          checkBoxs[i].setSelection(true);
        }
      } else {
        // not yet start.
        setControlEnablement(instructionObjects[i], i <= 0);
        checkBoxs[i].setSelection(false);
      }
    }
  }

  @Override
  protected void update() {
  }

  /**
   * Handles the plain steps; the tick itself comes from the user's click, so only enablement and
   * model state change here.
   */
  private class CheckBoxListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
      for (int i = 0; i < checkBoxs.length; i++) {
        // Matches the checkbox by identity against checkBoxs, which holds the buttons of the
        // current checklist only.
        if (event.widget.equals(checkBoxs[i])) {
          checkBoxs[i].setEnabled(false);
          setControlEnablement(instructionObjects[i], false);
          // The last row has no successor to enable.
          if (i < checkBoxs.length - 1) {
            setControlEnablement(instructionObjects[i + 1], true);
          }

          salInstrument.setIsStandardisationStarted(true);
          // The index stored is the next row to perform, which is what populate uses to rebuild
          // the page.
          salInstrument.setInstructionIndex(i + 1);
          salInstrument.setIsSinglePointStandardisation(onePoint.getSelection());

          // Locks the other radio as soon as the first step is done; the zero-capture and K15 rows
          // always come after such plain rows, so the radios are already locked by the time they
          // run.
          onePoint.setEnabled(salInstrument.isSinglePointStandardisation());
          twoPoint.setEnabled(!salInstrument.isSinglePointStandardisation());

          break;

        }
      }
    }

  }

  /**
   * Reads onePoint's selection rather than which radio fired, so the rebuilt list always matches
   * the selected mode.
   */
  private class RadioListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {

      // The old list must go before the new one is created, because the create methods replace
      // listComposite, instructionObjects, checkBoxs and k15TextBox.
      disposeControl(listComposite);
      if (onePoint.getSelection()) {
        createOnePointStandardisationListSection();
      } else {
        createTwoPointStandardisationListSection();
      }
      populate();
      // Lays out the group and then the page so the new rows are sized and placed.
      standardisationSizeGroup.layout();
      parent.layout();
      parent.redraw();
    }

  }

  private class ZeroCaptureListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
      // Records the current raw sample conductivity as the zero reading before the row is marked
      // done.
      salInstrument.setNewVSample0(salInstrument.getRawSampleConductivity());

      for (int i = 0; i < instructionObjects.length; i++) {
        // Finds the row through the checkbox's parent composite, which is the matching entry of
        // instructionObjects.
        if (((Button) event.widget).getParent().equals(instructionObjects[i])) {
          checkBoxs[i].setSelection(true);
          checkBoxs[i].setEnabled(false);
          setControlEnablement(instructionObjects[i], false);
          if (i < instructionObjects.length - 1) {
            setControlEnablement(instructionObjects[i + 1], true);
          }

          salInstrument.setIsStandardisationStarted(true);
          salInstrument.setInstructionIndex(i + 1);
          salInstrument.setIsSinglePointStandardisation(onePoint.getSelection());

          break;
        }
      }
    }

  }

  private class K15StoreListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
      // Parsing comes first, so text that is not a number throws NumberFormatException before the
      // row is ticked or the index moves.
      salInstrument.setNewKvalue(Double.parseDouble(k15TextBox.getText()));

      for (int i = 0; i < instructionObjects.length; i++) {
        if (((Button) event.widget).getParent().equals(instructionObjects[i])) {
          checkBoxs[i].setSelection(true);
          checkBoxs[i].setEnabled(false);
          setControlEnablement(instructionObjects[i], false);
          if (i < instructionObjects.length - 1) {
            setControlEnablement(instructionObjects[i + 1], true);
          }

          salInstrument.setIsStandardisationStarted(true);
          salInstrument.setInstructionIndex(i + 1);
          salInstrument.setIsSinglePointStandardisation(onePoint.getSelection());

          break;

        }
      }
    }

  }

  private class StandardiseListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {

      // Captures the final sample and standard readings; the reference temperature is truncated to
      // one decimal, e.g. 21.37 becomes 21.3.
      salInstrument.setNewVSample1(salInstrument.getRawSampleConductivity());
      salInstrument.setNewVStandard1(salInstrument.getRawStandardConductivity());
      salInstrument.setNewReferenceTemperature(truncate(salInstrument.getTemperatureValue(), 1));

      // resets the raw readings
      salInstrument.setSalinityValue(null);
      salInstrument.setTemperatureValue(null);
      salInstrument.setSampleConductivity(null);
      salInstrument.setStandardConductivity(null);
      salInstrument.setStandardDeviationOfSalinity(null);

      // Returns the checklist to its starting state: row 0 unticked and enabled.
      checkBoxs[0].setSelection(false);
      checkBoxs[0].setEnabled(true);
      setControlEnablement(instructionObjects[0], true);

      for (int i = 1; i < instructionObjects.length; i++) {
        checkBoxs[i].setSelection(false);
        setControlEnablement(instructionObjects[i], false);
        if (i < instructionObjects.length - 1) {
          setControlEnablement(instructionObjects[i + 1], true);
        }
      }

      // restart standarisation.
      salInstrument.setIsStandardisationStarted(false);
      // get the MS310 editor.
      PropertiesEditor activeEditor =
          (PropertiesEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
              .getService(IPartService.class).getActivePart();

      // Relies on the active workbench part being a PropertiesEditor; after switching it to the
      // "Information" page, logging is started on the instrument.
      activeEditor.setActivePage("Information");
      salInstrument.startMS310Logging();
      // The calibration is stored, once written to the instrument, only when the model has a file path.
      if (salInstrument.getFilePath() != null) {
        salInstrument.storeNewMS310Calibration();
      }
    }

  }

  /**
   * Clears only the started flag; the current list is kept and populate then unticks every row,
   * enables row 0 and unlocks both radios, ignoring the stored index.
   */
  private class RestartListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent e) {
      salInstrument.setIsStandardisationStarted(false);
      populate();
    }
  }

  /**
   * Floors rather than rounds, so the result moves toward negative infinity: truncate(21.37, 1)
   * gives floor(213.7)/10 = 21.3, and truncate(-21.37, 1) gives floor(-213.7)/10 = -21.4.
   */
  private Double truncate(double value, int places) {
    double scale = Math.pow(10, places);
    return Math.floor(scale * value) / scale;
  }

  /**
   * Its fields hold the latest values read on this worker thread; of these, only ratioValue
   * reaches the screen, through the runnable posted to the UI thread.
   */
  class DisplayUpdateThread extends Thread {
    Double salinityValue = null;
    Integer timeAverage = null;
    Double standardDeviation = null;
    Double temperatureValue = null;
    Double ratioValue = null;

    @Override
    public void run() {
      // Polls until runthreads is cleared or the display is disposed.
      while (runthreads && !display.isDisposed()) {
        salinityValue = salInstrument.getSalinityValue();
        timeAverage = salInstrument.getAveragingTime();
        standardDeviation = salInstrument.getStandardDeviationOfSalinity();
        temperatureValue = salInstrument.getTemperatureValue();
        instrument.getNStat();
        salInstrument.getAveragingTime();
        ratioValue = salInstrument.computeCondRatio();

        // Widgets are touched only inside asyncExec, since SWT requires UI-thread access; the
        // runnable reads ratioValue when it runs, so it shows whatever the latest poll stored.
        display.asyncExec(new Runnable() {
          @Override
          public void run() {
            // The page may be disposed between posting and running, so the update is dropped if
            // either composite is gone.
            if (parent == null || parent.isDisposed()) {
              // disposed...
              return;
            }

            if (readOut == null || readOut.isDisposed()) {
              return;
            }
            // Shows "-" when there is no ratio or it is NaN; otherwise five decimals with an
            // English locale so the separator is always a point, e.g. 0.9998765 shows as
            // "0.99988".
            if (ratioValue == null || ratioValue.isNaN()) {
              ratio.setText("-");
            } else {
              ratio.setText(String.format(Locale.ENGLISH, valueFormat5, ratioValue));
            }
          }
        });

        try {
          // Waits one second between polls; an interrupt is only logged and the loop goes on.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          debugLogger.error("Interrupted InformationUpdateThread");
        }
      }
    }
  }
}

/*
 * Lets a user recalibrate one measured channel of an L2Dataset from points picked on its chart.
 * Each picked sample index is turned into the average and standard deviation of the nstat samples
 * ending at it. The user types a reference value for each point, and a polynomial is fitted that
 * maps raw averages to those references. fillTab builds every widget the handlers rely on. Chart
 * clicks arrive through performRequest and updateCalbrationPoints, and reference edits arrive
 * through the cell modifier; all of them write into the shared calibrationData rows and then call
 * calculateCoefficients, which refills the coefficient fields and the residual column. Mediator
 * requests keep the plot view's channel, raw display and marked points in step with the tab.
 */
package com.jalrivio.ruskin.ui.editors.pages.l2;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.core.mediator.Request.RequestType;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.filewriters.CreatePDFCertificate;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Owns no widget of its own at construction time; it holds the folder, the owning analysis page
 * and the dataset, and builds its TabItem and contents only when fillTab is called.
 */
public class L2CalibrationTab
{
	/**
	 * Preference store that is read for the FACTORYAUTHENTICATION flag, which widens the channel
	 * list to every measured channel and adds the pressure plateau and certificate controls.
	 */
	private static final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
	private static Logger debugLogger = Logger.getLogger("ruskin.client");
	
	/**
	 * Background for rows that are disabled in single-point mode; it is fetched through
	 * Display.getCurrent() when the class is loaded, so the class has to be loaded on the SWT
	 * user-interface thread or this value is null.
	 */
	protected static final Color GRAY = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
	
	private TabFolder folder;
	private Integer style;
	private RSKDataAnalysisPage analysisPage;
	private L2Dataset dataset;
	
	private Composite tabComp;
	private TabItem tab;
	
	private Combo channelCombo;
	private Button toggleRawChannel;
	private Button singlePointCalibration;
	private Label nstatLabel;
	private Spinner nstatSpinner;
	private Combo calibrationOrderCombo;
	private Combo pcalGuageRatingCombo;
	private Group currentCalComp, newCalComp;
	
	private Table calibrationTable;
	private TableViewer calibrationTableViewer;
	private Label userFeedback;
	private Button copy, findPlateausButton, createPCalCertificateButton;
	
	/**
	 * Set to true by fillMainSection when at least one channel is offered for calibration;
	 * FolderSelectionAdapter uses it to choose which CALIBRATIONSTATE payload to send and whether
	 * to resync the raw display.
	 */
	private Boolean hasSupportedSensors = false;
	private Boolean showRawChannels = false;
	/**
	 * Index into the dataset's measured channels for the channel being calibrated; it stays null
	 * until the first fill and is kept afterwards, so a later fill reopens the same channel.
	 */
	private Integer channelIndx = null;
	private Boolean isTempChannel = false;
	
	/**
	 * Row count of the table; it starts at 8 and GeneratePCalListener replaces it with the number
	 * of plateaus found, reallocating calibrationData and TableBackgroundColours to match.
	 */
	private Integer calPoints = 8;
	/**
	 * One row per calibration point: [0] sample index (Integer), [1] average and [2] standard
	 * deviation of the nstat-sample window, [3] reference value typed by the user, [4] residual of
	 * the fitted model at that point.
	 */
	private Object[][] calibrationData = new Object[calPoints][6];
	/**
	 * Sample indexes of rows that currently hold a point, passed to the plot view as markers; it
	 * is set to null after a channel change or a first fill, which setUserFeedback treats the same
	 * as too few points.
	 */
	private ArrayList<Integer> calPointsList = new ArrayList<Integer>();
	
	/**
	 * Polynomial order of the fit: 0 means not yet initialised, after which 1, 2 and 3 equal the
	 * order combo's selection index plus one. An order n fit needs n + 1 points.
	 */
	private Integer calibrationOrder = 0;
	private Text[] currentCals;
	private GridData[] currentCalsGD;
	
	private Boolean isSinglePointCalibration = false;
	
	/**
	 * Number of consecutive samples, ending at the chosen sample index, that are averaged into one
	 * calibration point; the spinner limits it to 2 through 1000.
	 */
	private Integer nstat = 100;

	private Text[] newCals;
	private GridData[] newCalsGD;
	/**
	 * Blank text shown in empty coefficient fields; setUserFeedback compares the first field
	 * against it to tell whether a fit exists, so any change here must keep that comparison in
	 * step.
	 */
	private String emptyPlaceholder = "               ";
	/**
	 * Coefficients of the last fit, parallel to newCals; null when no row has both a sample index
	 * and a reference value. The copy button and the certificate read it.
	 */
	private Double[] newCoeffs;
	
	/**
	 * Column widths measured in setupSizing from sample numeric strings, so the widest expected
	 * values fit without truncation.
	 */
	private int widestValueCell, widestAVGCell, widestSTDCell;
	
	private Clipboard calibrationCoeffsClipboard;
	
	/**
	 * x (raw averages) and y (reference values) arrays of the last fit, kept after
	 * calculateCoefficients returns so the certificate generator can reuse them.
	 */
	private double[] rawdata, realdata;
	
	/**
	 * Per-row backgrounds restored when single-point mode is turned off; setting an entry to null
	 * gives the row the table's default background.
	 */
	private Color[] TableBackgroundColours = new Color[calPoints];
	
	private String RAW_CHANNEL_TOGGLE_BUTTON_LABEL = Messages.DataComposite_RAW_CHANNEL_TOGGLE_BUTTON_LABEL;
	private String ONE_POINT_CALIBRATION_BUTTON_LABEL = Messages.DataComposite_ONE_POINT_CALIBRATION_BUTTON_LABEL;
	private String NSTAT_LABEL = Messages.DataComposite_5;
	private String NSTAT_TOOLTIP = Messages.DataComposite_6;
	private String CURRENT_CAL_COEFS_TOOL_TIP = Messages.DataComposite_CURRENT_CAL_COEFS_TOOL_TIP;
	private String CALCULATEDCOEFICIENTS_TITLE = Messages.DataComposite_CALCULATEDCOEFICIENTS_TITLE;
	private String COPY_BUTTON = Messages.DataComposite_COPY_BUTTON;
	
	private String CURRENT_CAL_LABEL = "Current coefficients";
	
	private String AVG_COLUMN = Messages.DataComposite_36;
	
	private String STD_COLUMN = Messages.DataComposite_38;
	private String REAL_AVG_COLUMN = Messages.DataComposite_REAL_AVG_LABEL;
	private String RESIDUAL_COLUMN = Messages.DataComposite_RESIDUAL_LABEL;
	
	private SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();
	private SelectionListener folderSelectionListener = new FolderSelectionAdapter();
	private Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
	private SelectionListener rawChannelToggleSelectionAdapter = new RawChannelToggleSelectionAdapter();
	private SelectionListener onePointCalibrationListener = new OnePointCalibrationListener();

	
	/**
	 * Package-private; the caller later has to call fillTab to build the widgets. In WAVE sampling
	 * mode the page's selected channel is pointed at the pressure channel, and the folder listener
	 * is registered so entering and leaving this tab is reported to the mediator.
	 */
	L2CalibrationTab(RSKDataAnalysisPage rskDataAnalysisPage, 
			L2Dataset dataset, TabFolder folder, int style)
	{
		super();
		this.folder = folder;
		this.style = style;
		this.analysisPage = rskDataAnalysisPage;
		this.dataset = dataset;
		if (this.dataset.getSamplingMode().equals(L2SamplingMode.WAVE))
			rskDataAnalysisPage.selectedChannelIndex = dataset.getEngineeringTypes()
		    		.indexOf(L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
		folder.addSelectionListener(folderSelectionListener);
	}

	/**
	 * Creates the tab item and its single-column composite, then fills it; tabComp has to exist
	 * before fillMainSection runs because setupSizing creates its measuring label inside it.
	 */
	public void fillTab()
	{
		tab = new TabItem(folder, style);
		tab.setText("Calibration");
		
		tabComp = new Composite(folder, style);
		GridData tabLayoutData = new GridData(
		        SWT.FILL, SWT.FILL,
		        false, false);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		tabComp.setLayoutData(tabLayoutData);
		tabComp.setLayout(layout);
		
		tab.setControl(tabComp);
		fillMainSection();
		tabComp.pack();
	}
 
	private void fillMainSection()
	{
		// Measures column widths first, because setupCalibrationTableColumns below uses them.
		setupSizing();
		int measuredChannelCount = dataset.getMeasuredChannelCount();
		
		ArrayList<String> channelNames = new ArrayList<String>();
		
		for (int i = 0; i < measuredChannelCount; i++)
		{
			// Without the factory flag only the listed sensor types are offered; with it every
			// measured channel is offered. Either way the combo keeps the measured-channel order,
			// which the duplicate-name lookups elsewhere rely on.
			if(!dataStore.getBoolean("FACTORYAUTHENTICATION"))
			{
				if (dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.PH.getKey()
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.DEPTH.getKey()
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURBIDITY_SEAPOINT.getKey() 
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_BTEX.getKey() 
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_CDOM.getKey()  
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey() 
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_CRUDE_OIL.getKey()  
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey() 
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey()   
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey() 
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_REFINED_FUELS.getKey()  
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey()
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.TURBIDITY_TURNER.getKey()
						|| dataset.getMeasuredChannel(i).getType().getKey() == L2ChannelKeyEnum.VOLTAGE.getKey())
				{
					channelNames.add(dataset.getMeasuredChannel(i).getType().getCalibrationName());
					hasSupportedSensors = true;// channel does support online calibration
				}
			} else
			{
				channelNames.add(dataset.getMeasuredChannel(i).getType().getCalibrationName());
				hasSupportedSensors = true; // channel does support online calibration
			}
		}
		
		// The calibration controls are built only when some channel qualifies; otherwise the else
		// branch shows an explanatory label instead.
		if (channelNames.size() > 0)
		{
			Composite channelComp = new Composite(tabComp, SWT.NONE);
			GridData channelCompLayoutData = new GridData(
			        SWT.FILL, SWT.FILL,
			        false, false);
			GridLayout layout = new GridLayout(3, false);
			layout.verticalSpacing = 0;
			layout.marginHeight = 0;
			channelComp.setLayout(layout);
			channelComp.setLayoutData(channelCompLayoutData);
			
			channelCombo = new Combo(channelComp, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData channelComboLayoutData = new GridData();
			channelComboLayoutData.verticalIndent = 0;
			channelComboLayoutData.grabExcessVerticalSpace = false;
			channelCombo.setLayoutData(channelComboLayoutData);
			
			for (int i = 0; i < channelNames.size(); i++)
			{
				channelCombo.add(channelNames.get(i));
			}
			channelCombo.addSelectionListener(channelSelectionAdapter);
			
			toggleRawChannel = new Button(channelComp, SWT.CHECK);
			toggleRawChannel.setText(RAW_CHANNEL_TOGGLE_BUTTON_LABEL);
			toggleRawChannel.setSelection(showRawChannels);
			toggleRawChannel.addSelectionListener(rawChannelToggleSelectionAdapter);
			
			GridData layoutData = new GridData();
			toggleRawChannel.setLayoutData(layoutData);
			
			singlePointCalibration = new Button(channelComp, SWT.CHECK);
			singlePointCalibration.setText(ONE_POINT_CALIBRATION_BUTTON_LABEL);
			// A throwaway channel used only to obtain the calibration name of the oxygen
			// saturation type; the combo has no text yet at this point, so the enabled state set
			// here is replaced once a channel is resolved below.
			IRuskinChannel channel = L2RuskinChannel.createChannel(
					L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey());
			singlePointCalibration.setEnabled(channel.getType().getCalibrationName().equals(channelCombo.getText()));
			singlePointCalibration.addSelectionListener(onePointCalibrationListener);
			
			// First fill: select the first combo entry, find the first measured channel whose
			// calibration name matches it (ignoring case), set the temperature flag, allow
			// single-point mode only for oxygen saturation and preset the raw toggle for pressure,
			// then start with empty rows and no point list.
			if (channelIndx == null)
			{
				channelCombo.setText(channelCombo.getItem(0));
				for (int i=0; i < dataset.getMeasuredChannelCount(); i++)
				{
					if(dataset.getMeasuredChannel(i).getType().getCalibrationName().equalsIgnoreCase(channelCombo.getText()))
					{
						channelIndx = i;
						
						if (dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.TEMPERATURE.getKey()))
							isTempChannel = true;
						else 
							isTempChannel = false;
						
						singlePointCalibration.setEnabled( dataset.getMeasuredChannel(i).getType().getKey().equals(
								L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()) );
						
						toggleRawChannel.setSelection(dataset.getMeasuredChannel(i).getType().getKey().equals(
								L2ChannelKeyEnum.PRESSURE.getKey()));
						break;
					}
				}
				for (int i=0; i < calPoints; i++)
				{
					calibrationData[i][0] = null;
					calibrationData[i][1] = null;
					calibrationData[i][2] = null;
					calibrationData[i][3] = null;
					calibrationData[i][4] = null;
					calibrationData[i][5] = null;
				}
				calPointsList = null;
			}
			else
			{
				// Later fill: restore the combo text and flags from the channel index kept from
				// before, leaving calibrationData untouched so existing points survive.
				if (dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.TEMPERATURE.getKey()))
					isTempChannel = true;
				else 
					isTempChannel = false;
				channelCombo.setText(dataset.getMeasuredChannel(channelIndx).getType().getCalibrationName());
				singlePointCalibration.setEnabled( dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(
						L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()) );
			}
			
			Composite calibrationSizeComp = new Composite(tabComp, SWT.NONE);
			GridData calibrationSizeCompData = new GridData(
			        SWT.FILL, SWT.FILL,
			        false, false);
			GridLayout calibrationSizeLayout = new GridLayout(4, false);
			calibrationSizeLayout.verticalSpacing = 0;
			calibrationSizeLayout.marginHeight = 0;
			calibrationSizeComp.setLayout(calibrationSizeLayout);
			calibrationSizeComp.setLayoutData(calibrationSizeCompData);
			nstatLabel = new Label(calibrationSizeComp, SWT.NONE);
			nstatLabel.setText(NSTAT_LABEL);
			nstatLabel.setEnabled(true);

			// The spinner fires SWT.Selection on every change, and updateNstat then recomputes
			// every stored point with the new window length.
			nstatSpinner = new Spinner(calibrationSizeComp, SWT.BORDER);
			nstatSpinner.setToolTipText(NSTAT_TOOLTIP);
			nstatSpinner.setMinimum(2);
			nstatSpinner.setMaximum(1000);
			nstatSpinner.setSelection(nstat);
			nstatSpinner.setEnabled(true);
			nstatSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);
			
			calibrationOrderCombo = new Combo(calibrationSizeComp, SWT.DROP_DOWN | SWT.READ_ONLY);
			calibrationOrderCombo.add("linear");
			// Quadratic and cubic are offered only with the developer command-line option, so the
			// combo position plus one stays equal to the order.
			if(CommandLine.getSingleton().isSet(CommandLine.DEVELOPER))
			{   calibrationOrderCombo.add("quadratic");
			    calibrationOrderCombo.add("cubic");
			}
			
			// Zero marks the first fill; the order defaults to linear, and on later fills the
			// combo is set back from the kept order.
			if(calibrationOrder == 0)
			{   calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
			    calibrationOrder = 1;
			}
			else
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(calibrationOrder-1));
			
			calibrationOrderCombo.addSelectionListener(
					new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent e)
						{
							// Index 0, 1 and 2 give orders 1, 2 and 3; changing the order refits
							// the same points and updates the hint, so rows need not be re-picked.
							calibrationOrder = calibrationOrderCombo.getSelectionIndex()+1;
							calculateCoefficients();
							calibrationTableViewer.refresh();
							setUserFeedback();
						}
					} );
			// Factory mode adds a gauge-rating choice used on pressure certificates, visible only
			// when the resolved channel is pressure.
			if(dataStore.getBoolean(("FACTORYAUTHENTICATION")))
			{
				pcalGuageRatingCombo = new Combo(calibrationSizeComp, SWT.DROP_DOWN | SWT.READ_ONLY);
				pcalGuageRatingCombo.add("20 dbar");
				pcalGuageRatingCombo.add("50 dbar");
				pcalGuageRatingCombo.add("100 dbar");
				pcalGuageRatingCombo.add("200 dbar");
				pcalGuageRatingCombo.add("500 dbar");
				pcalGuageRatingCombo.add("1000 dbar");
				pcalGuageRatingCombo.add("4000 dbar");
				
				pcalGuageRatingCombo.select(0);
				pcalGuageRatingCombo.setVisible(dataset.getMeasuredChannel(channelIndx).getType().getKey()
                        .equals(L2ChannelKeyEnum.PRESSURE.getKey()));
                if (dataset.getMeasuredChannel(channelIndx).getType().getKey()
                        .equals(L2ChannelKeyEnum.PRESSURE.getKey()))
                {
                	// Spinner.setSelection does not fire a selection event, so updateNstat is
                	// called explicitly; the viewer is still null here, so updateNstat only
                	// recomputes the rows and skips the refit.
                	nstatSpinner.setSelection(10);
                	updateNstat();
                }
			}
			
			currentCalComp = new Group(tabComp, SWT.NONE);
			GridData currentCalCompData = new GridData(
					SWT.LEFT, SWT.FILL, false, false);
			GridLayout currentCalLayout = new GridLayout(4, false);
			currentCalLayout.horizontalSpacing = 1;
			currentCalLayout.marginLeft = 0;
			currentCalLayout.marginRight = 0;
			currentCalLayout.marginHeight = 1;
			currentCalComp.setLayout(currentCalLayout);
			currentCalComp.setLayoutData(currentCalCompData);
			currentCalComp.setText(CURRENT_CAL_LABEL);			
			
			// The current calibration's coefficient count fixes how many current and new
			// coefficient fields exist for the life of this tab; later channel changes reuse these
			// fields.
			Double[] coeffs = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx))
					.getCalibration().getCoefficients();
			currentCals = new Text[coeffs.length];
			currentCalsGD = new GridData[coeffs.length];

			for (int i = 0; i<coeffs.length; i++)
			{
				currentCals[i] = new Text(currentCalComp, SWT.BORDER);
				currentCalsGD[i] = new GridData();
				currentCals[i].setLayoutData(currentCalsGD[i]);
				currentCals[i].setEditable(false);
				currentCals[i].setEnabled(true);
				currentCals[i].setToolTipText(CURRENT_CAL_COEFS_TOOL_TIP);
				currentCals[i].setText(StandardDeviation.formatEngineeringNotation(coeffs[i]));
			}
			
			// SWT.CHECK gives each row a check box that decides whether the row takes part in the
			// fit.
			calibrationTable = new Table(tabComp, 
		    		SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK);
			GridData calibrationTableLayoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		    calibrationTable.setLayoutData(calibrationTableLayoutData);
		    calibrationTable.addListener (SWT.Selection, new Listener ()
		    {
		      public void handleEvent (Event event)
		      {
		        // Only check-box clicks are handled here; a plain row click just selects the row,
		        // which is enough for the next chart click to fill it.
		        if (event.detail != SWT.CHECK) { return; }

		        // In single-point mode every row but the first is forced unchecked and grayed
		        // before the rows are scanned, so only the first row can hold a picked point.
		        if (isSinglePointCalibration)
		        {
		        	for (int i=1; i<calibrationTable.getItemCount(); i++)
		        	{
						calibrationTable.getItem(i).setChecked(false);
						calibrationTable.getItem(i).setGrayed(true);
						calibrationTable.getItem(i).setBackground(GRAY);
		        	}
		        	calibrationTable.setSelection(0);
		        	calibrationTableViewer.refresh();
			      }

		        TableItem[] items = calibrationTable.getItems();
		        calPointsList = new ArrayList<Integer>();

				// Rebuilds the point list from checked rows that have a sample index and clears
				// every unchecked row. In single-point mode row 1 is exempt from clearing because
				// toggleRawChannels stores the synthetic 0 or 100 end point in
				// calibrationData[1][1].
				for (int i=0; i<calPoints; i++)
				{
					TableItem item = items[i];

					if (event.item == item)
					{
						// The clicked row becomes the selection, so the next chart sample is
						// written into it by updateCalbrationPoints.
						calibrationTable.setSelection(i);
						calibrationTable.setSelection(i);
						calibrationTableViewer.refresh();
					}

					Object data[] = (Object[])item.getData();
					
					if (isSinglePointCalibration)
					{
						// always want first item checked for single point cal
						items[0].setChecked(true);
						if (items[i].getChecked())
						{
							if (data[0] != null)
								calPointsList.add((Integer)data[0]);
						}
						else if (i != 1)
						{
							calibrationData[i][0] = null;
							calibrationData[i][1] = null;
							calibrationData[i][2] = null;
							calibrationData[i][3] = null;
							calibrationData[i][4] = null;
							calibrationData[i][5] = null;
							calibrationTableViewer.refresh();
						}
					}
					else
					{
						if (items[i].getChecked())
						{
							if (data[0] != null)
								calPointsList.add((Integer)data[0]);
						}
						else
						{
							calibrationData[i][0] = null;
							calibrationData[i][1] = null;
							calibrationData[i][2] = null;
							calibrationData[i][3] = null;
							calibrationData[i][4] = null;
							calibrationData[i][5] = null;
							calibrationTableViewer.refresh();
						}
					}
				}

				// This local array hides the calPoints field; it converts the list to the
				// Integer[] the plot view expects.
				Integer[] calPoints = new Integer[calPointsList.size()];

				for (int i=0; i<calPoints.length; i++)
				{
					calPoints[i] = calPointsList.get(i);
				}
				// Refits before the plot markers are updated, so unchecking a row removes its
				// influence on the coefficients at once.
				calculateCoefficients();

		        dataset.getPlotView().setCalibrationPoints(calPoints);
		        calibrationTableViewer.refresh();
		        setUserFeedback();
		      }
		    });
		    // The viewer's rows are the inner arrays of calibrationData, as the handlers cast item
		    // data to Object[], so a write into calibrationData shows up after refresh without a
		    // new setInput.
		    calibrationTableViewer = new TableViewer(calibrationTable);
		    GridData calibrationTableViewerLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
		    // Keeps about 150 pixels of table visible even when the tab is short.
		    calibrationTableViewerLayoutData.minimumHeight = 150;
		    calibrationTableViewer.getTable().setLayoutData(calibrationTableViewerLayoutData);
			setupCalibrationTableColumns();
			CalibrationPointProvider calPointProvider = new CalibrationPointProvider();
			calibrationTableViewer.setContentProvider(calPointProvider);
			calibrationTableViewer.setLabelProvider(calPointProvider);
			calibrationTableViewer.setInput(calibrationData);
			attachCellEditors(calibrationTableViewer, calibrationTable);
			
			TableItem[] items = calibrationTable.getItems();
			Boolean hasCoeffs = false;
			// Rows that kept a point from an earlier fill are re-checked; with no such row the
			// first row is checked and selected so the first chart click fills it.
			for (int i=0; i < items.length; i++)
			{
				TableItem item = items[i];

				if (calibrationData[i][0] != null)
				{
					item.setChecked(true);
					hasCoeffs = true;
				}
			}
			
			if (!hasCoeffs)
			{
				TableItem item = items[0];
				calibrationTable.setSelection(0);
				item.setChecked(true);
			}
			
			userFeedback = new Label(tabComp, SWT.NONE);
			GridData userFeedbackLayoutData = new GridData(
					SWT.LEFT, SWT.CENTER, false, false);
			userFeedbackLayoutData.widthHint = 350;
			userFeedback.setLayoutData(userFeedbackLayoutData);
			
			newCalComp = new Group(tabComp, SWT.NONE);
			newCalComp.setText(CALCULATEDCOEFICIENTS_TITLE);
			GridData newCalCompData = new GridData(
	        		SWT.LEFT, SWT.TOP, false, false, 2, 1);
			GridLayout newCalLayout = new GridLayout(4, false);
			newCalLayout.horizontalSpacing = 1;
			newCalLayout.marginLeft = 0;
			newCalLayout.marginRight = 0;
			newCalLayout.verticalSpacing = 0;
			newCalLayout.marginHeight = 1;
			newCalComp.setLayout(newCalLayout);
			newCalComp.setLayoutData(newCalCompData);
			
			// One new-coefficient field per current coefficient; calculateCoefficients hides the
			// fields beyond the fitted length.
			newCals = new Text[currentCals.length];
			newCalsGD = new GridData[newCals.length];

			for (int i = 0; i<newCals.length; i++)
			{
				newCals[i] = new Text(newCalComp, SWT.BORDER);
				newCalsGD[i] = new GridData();
				newCals[i].setLayoutData(newCalsGD[i]);
				newCals[i].setText(emptyPlaceholder);
				newCals[i].setEditable(false);
				newCals[i].setEnabled(true);
				newCals[i].setToolTipText("Newly calculated calibration coefficients");
			}
			
			copy = new Button(newCalComp, SWT.PUSH);
			GridData copyButtonData = new GridData();
			copy.setLayoutData(copyButtonData);
			copy.setText(COPY_BUTTON);
			copy.setEnabled(false);
			// Copies the new coefficients tab-separated: for [1.2, 0.5, null] the text is
			// "1.2\t0.5\t", so a null keeps its column position. The button is enabled only after
			// a successful fit, when newCoeffs holds values.
			copy.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent event)
				{
					String data = "";
					for (int i=0; i<newCoeffs.length; i++) {
						if (newCoeffs[i] != null) {
							data = data + newCoeffs[i];
						}
						if (i < newCoeffs.length-1) {
							data = data + "\t";
						}
					}

					TextTransfer textTransfer = TextTransfer.getInstance();
					calibrationCoeffsClipboard.setContents(new Object[]{data}, new Transfer[]{textTransfer});
				}
			});
			copy.setToolTipText("Copy new calibration coefficients to clipboard");
			
			// Factory mode adds plateau detection and certificate buttons, shown only for
			// pressure; the certificate button stays disabled until calculateCoefficients produces
			// coefficients.
			if(dataStore.getBoolean(("FACTORYAUTHENTICATION")))
			{
				Composite pcalComposite = new Composite(newCalComp, SWT.NONE);
				GridData pcalCompData = new GridData(
		        		SWT.LEFT, SWT.TOP, false, false, 3, 1);
				GridLayout pcalLayout = new GridLayout(2, false);
				pcalLayout.horizontalSpacing = 1;
				pcalLayout.marginLeft = 0;
				pcalLayout.marginRight = 0;
				pcalLayout.verticalSpacing = 0;
				pcalLayout.marginHeight = 0;
				pcalComposite.setLayout(pcalLayout);
				pcalComposite.setLayoutData(pcalCompData);
				findPlateausButton = new Button(pcalComposite, SWT.PUSH);
				GridData copyButtonData1 = new GridData(
		        		SWT.LEFT, SWT.TOP, false, false);
				findPlateausButton.setLayoutData(copyButtonData1);
				findPlateausButton.setText("Find plateaus");
				findPlateausButton.addSelectionListener(new GeneratePCalListener());
				findPlateausButton.setVisible(false);
				
				createPCalCertificateButton = new Button(pcalComposite, SWT.PUSH);
				GridData copyButtonData2 = new GridData(
		        		SWT.LEFT, SWT.TOP, false, false);
				createPCalCertificateButton.setLayoutData(copyButtonData2);
				createPCalCertificateButton.setText("Create certificate");
				createPCalCertificateButton.addSelectionListener(new GeneratePCalCertificate());
				createPCalCertificateButton.setVisible(false);
				createPCalCertificateButton.setEnabled(false);
				if (dataset.getMeasuredChannel(channelIndx).getType().getKey()
		                .equals(L2ChannelKeyEnum.PRESSURE.getKey()))
				{
					findPlateausButton.setVisible(true);
					createPCalCertificateButton.setVisible(true);
				}
			}
			tabComp.layout(true);
			newCalComp.layout(true);
			
			// One clipboard is created per tab instance and disposed together with the folder, so
			// repeated fills do not create another.
			if (calibrationCoeffsClipboard == null)
		    {
		    	calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
		    	folder.addListener(SWT.Dispose, new Listener()
		    	{
		    		public void handleEvent(Event event)
		    		{
		    			calibrationCoeffsClipboard.dispose();
		    		}
		    	});
		    }
			
			// Shows the initial hint, for example how many points the chosen order needs.
			setUserFeedback();
		}
		else
		{
			// Cleared so FolderSelectionAdapter sends the reduced CALIBRATIONSTATE payload for
			// this dataset.
			hasSupportedSensors = false; // need to update enabled state based on whether channel supports online calibration
			//When the tab is selected: disable whatever influences the tab table, disable the recalculation button
			Label noPressureLabel = new Label(tabComp, SWT.BORDER | SWT.WRAP);
			GridData laberLayoutData = new GridData(
					SWT.FILL, SWT.FILL, 
					true, true, 2, 1);
			laberLayoutData.minimumWidth = 100;
			laberLayoutData.minimumHeight = 40;
			laberLayoutData.widthHint = 100;
			laberLayoutData.heightHint = 40;
			noPressureLabel.setLayoutData(laberLayoutData);
			noPressureLabel.setText(Messages.DataComposite_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION);
		}
	}

	/**
	 * Handles mediator requests, ignoring every type except chart sample selection and reload, and
	 * ignoring those too unless this tab is the selected folder item.
	 */
	public void performRequest(IRequest request)
	{
		if ( !isIntrestedRequest(request) ) return; 
		if ( ! folder.getItems()[folder.getSelectionIndex()].equals(tab) ) return;
		// The first selection object is read for both handled types, so a request's selection list
		// has to be non-empty; for chart selections it is the sample index.
		final Object selection = request.getSelectionObject().get(0);
		if(request.getType().equals(RequestType.CHARTSAMPELSELECTION) )
		{
			updateCalbrationPoints((Integer)selection);
		}
		
		if (request.getType().equals(RequestType.RELOAD))
		{
			calPointsList = new ArrayList<Integer>();
			TableItem[] items = calibrationTable.getItems();
		    // Reload unchecks and clears every row, then checks and selects the first row and
		    // sends an empty marker list, so the tab starts over for the reloaded data.
		    for (int i=0; i<calPoints; i++)
		    {
		    	items[i].setChecked(false);
		    	calibrationData[i][0] = null;
		    	calibrationData[i][1] = null;
		    	calibrationData[i][2] = null;
		    	calibrationData[i][3] = null;
			    calibrationData[i][4] = null;
			    calibrationData[i][5] = null;
				calibrationTableViewer.refresh();
		    }
		    items[0].setChecked(true);
		    calibrationTable.select(0);
		    
		    Integer[] calPoints = new Integer[calPointsList.size()];

			for (int i=0; i<calPoints.length; i++)
			{
				calPoints[i] = calPointsList.get(i);
			}
				
			dataset.getPlotView().setCalibrationPoints(calPoints);
			// With no row holding both a sample and a reference, this refit blanks the new
			// coefficients and disables copy.
			calculateCoefficients();
		}
		
	}
	
	/**
	 *  
	 * @param request
	 * @return true if the request is of interest to this component.
	 */
	private boolean isIntrestedRequest(IRequest request)
	{
		if (request.getType().equals(RequestType.CHARTSAMPELSELECTION) ||
				request.getType().equals(RequestType.RELOAD))
			return true;
		else
			return false;
	}
	
	/**
	 * Disposes any existing columns first, so calling it again does not add more. Column 2 is the
	 * editable reference column that attachCellEditors targets by index.
	 */
	private void setupCalibrationTableColumns()
	{
		for (TableColumn column : calibrationTable.getColumns())
		{
			column.dispose();
		}
		TableColumn avgColumn = new TableColumn (calibrationTable, SWT.RIGHT);
	    avgColumn.setText(AVG_COLUMN);
	    avgColumn.setWidth(widestAVGCell);
	    TableColumn stdColumn = new TableColumn (calibrationTable, SWT.RIGHT);
	    stdColumn.setText(STD_COLUMN);
	    stdColumn.setWidth(widestSTDCell);
	    TableColumn realAvgColumn = new TableColumn (calibrationTable, SWT.RIGHT);
	    realAvgColumn.setText(REAL_AVG_COLUMN);
	    realAvgColumn.setWidth(widestValueCell);
	    TableColumn resColumn = new TableColumn (calibrationTable, SWT.RIGHT);
	    resColumn.setText(RESIDUAL_COLUMN);
	    resColumn.setWidth(widestSTDCell);
		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);
	}

	/**
	 * Measures the rendered width of sample number strings in a temporary label, adding padding
	 * (10 pixels for value and deviation columns, 20 for the average column), and disposes the
	 * label so it leaves nothing behind in the layout.
	 */
	private void setupSizing() 
	{
		Label sensingLabel = new Label(tabComp,SWT.NONE);
		sensingLabel.setText("-99999.9999999");
		Point labelSize = sensingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestValueCell = labelSize.x +10;
		widestAVGCell = labelSize.x+20;
		sensingLabel.setText("-0.9999999");
		labelSize = sensingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestSTDCell = labelSize.x +10;
		sensingLabel.dispose();
	}
	
	/**
	 * Sends the raw-display state to the mediator, resolves which measured channel the combo
	 * means, recomputes the average and deviation of every filled row from the now-displayed
	 * channel, sets the synthetic single-point end point and refits.
	 */
	private void toggleRawChannels()
    {
    	showRawChannels = toggleRawChannel.getSelection();
		Request request = new Request(this, RequestType.RAWCHANNELDISPLAY, showRawChannels);
		MediatorManager.getInstance().getMediator(dataset).notifyRequest(request);
		int sourceChannelCount = dataset.getMeasuredChannelCount();
		
		Integer chartSelectionIndex = channelCombo.getSelectionIndex();
		String channelName = channelCombo.getItem(chartSelectionIndex);
		
		// Resolves duplicate combo names by position: for combo [Temp, Cond, Temp] with index 2
		// selected, one earlier match gives exactChannelNameCount 1, so the second measured
		// channel named Temp is chosen and shown alone; unique names show all channels of that
		// type instead.
		Integer exactChannelNameCount = 0;
		Boolean hasMultipleNamedChannels = false;
		
		for (int i = 0; i < channelCombo.getItemCount(); i++)
		{   
			if (i < chartSelectionIndex && channelCombo.getItem(i).equals(channelName))
				{ exactChannelNameCount++; hasMultipleNamedChannels = true;  }
		    else if (channelCombo.getItem(i).equals(channelName)&&i > chartSelectionIndex)
		    	hasMultipleNamedChannels = true;
	    }
		
		int subsampleCount = 0;
		for (int i=0; i < sourceChannelCount; i++)
		{
			if ( hasMultipleNamedChannels )
			{
				if (dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(channelName))
				{
					if (subsampleCount==exactChannelNameCount)
					{
						dataset.getPlotView().showOnlyChannel(i);
						channelIndx = i;
						break;
					}
					else subsampleCount++;
				}
				continue;
			}
			
			if (channelName.equals(dataset.getMeasuredChannel(i).getType().getCalibrationName()))
			{
				dataset.getPlotView().showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
				channelIndx = i;
				break;
			}
		}
		
		// The window for row i covers samples indx-nstat+1 through indx; with nstat 100 and indx
		// 150 it covers 51 to 150. An index below nstat or a null or NaN sample returns from the
		// whole method, leaving later rows as they were and skipping the refit below.
		try	{
			for (int i=0; i < calPoints; i++)
			{
				double sum = 0.0;
				double avg = 0.0;
				Integer indx = (Integer) calibrationData[i][0];
				if (indx != null)
				{
					IRuskinChannel channel;
					// The channel is chosen by what the plot view currently shows, so column 1
					// holds raw averages in raw view and engineering averages otherwise.
					if (dataset.getPlotView().areRawChannelsDisplayed())
						channel = dataset.getRawChannel(channelIndx);
					else
						channel = dataset.getMeasuredChannel(channelIndx);

					if (indx<nstat)
					{
						return;
					}
					ArrayList<Double> inputs = new ArrayList<Double>();
					for (int j=0; j<nstat; j++)
					{
						Double value = (Double)channel.getY(indx-j);
						// Double.equals treats NaN as equal to NaN, so this comparison does catch
						// NaN samples, unlike ==.
						if (value == null || value.equals(Double.NaN))
						{
							return;
						}
						inputs.add(value);
					}
					Double[] outputs = StandardDeviation.calculateAVGandSTD(inputs);
					avg = outputs[0];

					Double std = outputs[1];
					calibrationData[i][0] = indx;
					calibrationData[i][1] = avg;
					calibrationData[i][2] = std;
				}
			}
			// Single-point mode builds a second point in row 1: reference below 1 gives 100,
			// otherwise 0. In raw view the value is converted back through the current linear
			// calibration, raw = (real - c0) / c1; with c0 = -5 and c1 = 2, 100 gives 52.5. A null
			// reference in row 0 throws here and is logged.
			if (isSinglePointCalibration)
			{
				Double[] oldCals = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx))
						.getCalibration().getCoefficients();
				if (dataset.getPlotView().areRawChannelsDisplayed())
				{
					if ((Double)calibrationData[0][3] < 1)
						calibrationData[1][1] = (100.0-oldCals[0])/oldCals[1];
					else
						calibrationData[1][1] = (0.0-oldCals[0])/oldCals[1];
				}
				else
				{
					if ((Double)calibrationData[0][3] < 1)
						calibrationData[1][1] = 100.0;
					else
						calibrationData[1][1] = 0.0;
				}
			}
		} catch (Exception e)
		{
			debugLogger.error(e.getMessage());
		}
		// Refits after the rows are recomputed; the null check allows a call before the viewer
		// exists.
		calculateCoefficients();
		if (calibrationTableViewer != null)
			calibrationTableViewer.refresh();
		folder.layout();
	}
    
    /**
     * Fits new coefficients from rows that have both a sample index and a reference value, the
     * rows counted as focused. x comes from the raw channel and y from the references; then the
     * coefficient fields, copy and certificate buttons, user hint and residual column are updated.
     */
    protected void calculateCoefficients()
    {
    	double[] newCoeffsList = null;
    	
		String errorString = "";
		Integer focusedRows = 0;

		for (int i=0; i < calPoints; i++)
		{
			if (calibrationData[i][3] !=null && calibrationData[i][0] != null)
				focusedRows = focusedRows + 1;
		}
		
		if(focusedRows > 0)
		{
			rawdata = new double[focusedRows];
			realdata = new double[focusedRows];
			
			// With the raw check box set, column 1 already holds raw averages and is used
			// directly; otherwise x is recomputed from the raw channel over the same window, so
			// the fit maps raw values to references either way.
			if (toggleRawChannel.getSelection())
			{
				int focusRow = 0;
				for (int i=0; i < calPoints; i++)
				{
					if (calibrationData[i][3] !=null && calibrationData[i][0] != null)
					{
						rawdata[focusRow] = (Double)calibrationData[i][1];
						realdata[focusRow] = (Double)calibrationData[i][3];
						focusRow = focusRow + 1;
					}
				}
			}
			else
			{
				try	
				{
						Integer focusRow = 0;
						for (int i=0; i < calPoints; i++)
						{
							double sum = 0.0;
							double average = 0.0;
							Integer indx = (Integer) calibrationData[i][0];
							
							if (indx != null && calibrationData[i][3] != null)
							{
								IRuskinChannel channel = dataset.getRawChannel(channelIndx);

								// An index below nstat or a missing sample leaves the method
								// early, so the coefficient fields keep their previous contents.
								if (indx<nstat)
								{
									return;
								}
								
								ArrayList<Double> inputs = new ArrayList<Double>();
					        	
								for (int j=0; j<nstat; j++)
					            {
									Double value = (Double)channel.getY(indx-j);
					            	
									if (value == null || value.equals(Double.NaN))
					            	{
					            		return;
					            	}
									inputs.add(value);
					            }
								Double[] outputs = StandardDeviation.calculateAVGandSTD(inputs);
								average = outputs[0];
								rawdata[focusRow] = average;
								realdata[focusRow] = (Double)calibrationData[i][3];
								focusRow = focusRow + 1;
							}
						}
				}catch (Exception e)
				{
					debugLogger.error(e.getMessage());
				}
			}
	    	
			// A linear fit needs two points; with one point and single-point mode off the
			// coefficients are blanked, while single-point mode adds a second point from the
			// current calibration. Example: current c0 = 0, c1 = 1, user enters 0 at raw 3.2, so
			// the points are (100, 100) and (3.2, 0).
			if (calibrationOrder == 1 && rawdata.length<2)
			{
				if (!isSinglePointCalibration)
				{
					newCoeffsList = null;
					
					for (int i=0; i < calibrationData.length; i++)
					{
						calibrationData[i][4] = null;
					}
					errorString = setUserFeedback();
				} 
				else
				{
					double[] b = new double[2];
					double[] a = new double[2];
					Double[] oldCals = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx))
							.getCalibration().getCoefficients();

					if ((Double)calibrationData[0][3] < 1)
					{
						b[0] = (100.0-oldCals[0])/oldCals[1];
						a[0] = 100.0;
					}
					else
					{
						b[0] = (0.0-oldCals[0])/oldCals[1];
						a[0] = 0.0;
					}
					
					b[1] = rawdata[0];
					a[1] = realdata[0];
					
					newCoeffsList = GenerateCalibrationCoefficients.CalculateCoefficients(b, a,
								isTempChannel, calibrationOrder);
				}
			} 
			else if((calibrationOrder == 2 && rawdata.length<3)
					|| (calibrationOrder == 3 && rawdata.length<4))
			{
				newCoeffsList = null;
				
				for (int i=0; i < calibrationData.length; i++)
				{
					calibrationData[i][4] = null;
				}
				
				if (calibrationOrder == 2)
					errorString = setUserFeedback();
				else 
					errorString = setUserFeedback();
			}
			else
			{
				// The temperature flag is passed on; the residual code below evaluates temperature
				// coefficients as a polynomial in ln(1/x - 1) giving 1/T in kelvin, so the two
				// sides have to agree on that form.
				newCoeffsList = GenerateCalibrationCoefficients.CalculateCoefficients(rawdata, realdata,
						isTempChannel, calibrationOrder);
			}
	        
	        // Fields beyond the fitted length are hidden and get 0.0: with four fields and a
	        // linear fit, newCoeffs becomes [c0, c1, 0.0, 0.0].
	        newCoeffs = new Double[newCals.length];
	
	        for (int i = 0; i<newCals.length; i++)
	        {
	        	if (newCoeffsList == null)
	        	{
	        		newCals[i].setText(emptyPlaceholder);
	        		newCals[i].setToolTipText(errorString);
	        		newCoeffs[i] = null;
	        		newCals[i].setVisible(true);
	        	} else
		        {
		        	if (i < newCoeffsList.length)
		        	{
					    newCals[i].setText(StandardDeviation.formatEngineeringNotation(newCoeffsList[i]));
					    newCals[i].setVisible(true);
					    newCoeffs[i] = newCoeffsList[i];
					    newCals[i].setToolTipText("");
		        	} else
		        	{ 
		        		newCoeffs[i] = 0.0;
		        	    newCals[i].setText(" ");
		        	    newCals[i].setVisible(false);
		        	}
		        }
	        }

	        tabComp.layout(true);
			newCalComp.layout(true);
	        
	        // Copy, certificate and residuals are enabled or computed only after a successful fit.
	        if (newCoeffsList != null)
	        {
		        copy.setEnabled(true);
		        if(createPCalCertificateButton != null)
		        {
		        	createPCalCertificateButton.setEnabled(true);
		        }
		        setUserFeedback();
		        calculateResiduals();
	        }
	        	    
	        else
	        {
		        copy.setEnabled(false);
		        if(createPCalCertificateButton != null)
		        {
		        	createPCalCertificateButton.setEnabled(false);
		        }
		        setUserFeedback();
	        }
	        calibrationTableViewer.refresh();
		}
		else
		{
			// No focused rows: nothing can be fitted, so all coefficient fields go blank and
			// residuals are cleared.
			newCoeffs = null;
			for (int i = 0; i<newCals.length; i++)
			{
				newCals[i].setText(emptyPlaceholder);
				newCals[i].setVisible(true);
			}
			for (int i=0; i < calibrationData.length; i++)
				calibrationData[i][4] = null;
			copy.setEnabled(false);
			if(createPCalCertificateButton != null)
				createPCalCertificateButton.setEnabled(false);
			setUserFeedback();
			calibrationTableViewer.refresh();
		}
    }
    
    /**
     * Fills column 4 with the model value minus the reference for every focused row. In
     * engineering view the raw average is recomputed as sum / nstat over the same window. Example
     * (not temperature): coefficients [1, 2], raw average 3, reference 6.5 gives 1 + 2 * 3 - 6.5 =
     * 0.5.
     */
    protected void calculateResiduals()
    {
        if (toggleRawChannel.getSelection() == false)
        {
        	try  
    		{
	        	for (int i=0; i < calPoints; i++)
	        	{
	        		double sum = 0.0;
					Integer indx = (Integer) calibrationData[i][0];
					
					if (indx != null && calibrationData[i][3] != null)
					{
						IRuskinChannel channel = dataset.getRawChannel(channelIndx);

						if (indx < nstat)
						{
							return;
						}
						
						for (int k=0; k<nstat; k++)
			            {
			                Number y = channel.getY(indx - k);
			                if (y == null)
			                {
			                	return;
			                }
			                sum = sum + y.doubleValue();
			            }

						double average = sum / nstat;
						
						if (isTempChannel)
						{
		    		        // Temperature: the polynomial in ln(1/avg - 1) gives the reciprocal of
		    		        // kelvin, and subtracting 273.15 converts the result to Celsius before
		    		        // it is compared with the reference.
		    		        Double xi = Math.log(1/average - 1.0);
		    		        Double reference = 0.0;

		    		        for (int j=0; j < newCoeffs.length; j++) 
		    		        {
		    		            reference = reference + newCoeffs[j] * Math.pow(xi,j);
		    		        }

		    	            Double results = 1/reference - 273.15;
		    	            calibrationData[i][4] = results - (Double)calibrationData[i][3];
						}
						else
						{
			            	Double reference = 0.0;

		    		        for (int j=0; j < newCoeffs.length; j++) 
		    		        {
		    		            reference = reference + newCoeffs[j] * Math.pow(average,j);
		    		        }
		    		        calibrationData[i][4] = reference - (Double)calibrationData[i][3];
						}
					}
	        	}          
            }
        	catch (Exception e)
            {
            	debugLogger.error(e.getMessage());
            }
        } 
        else 
        {
        	calculateResidualsWithRaw();
        }
    }
    
    /**
     * Raw-view residuals use the raw averages already in column 1 instead of re-reading the
     * channel; they use the same two model forms as calculateResiduals.
     */
    protected void calculateResidualsWithRaw()
    {
    	for (int i = 0; i < calPoints; i++)
    	{
			if (calibrationData[i][1] != null && calibrationData[i][3] != null)
			{
				Double single_avg = (Double) calibrationData[i][1];
				Double results = 0.0;

				if (isTempChannel)
				{
		        	Double xi = Math.log(1/single_avg - 1.0);

		            for (int j=0; j < newCoeffs.length; j++) 
		            {
		            	results = results + newCoeffs[j] * Math.pow(xi,j);
		            }
		            results = 1/results - 273.15;
		            calibrationData[i][4] = results - (Double)calibrationData[i][3];
				}
				else
				{
			        for (int j=0; j < newCoeffs.length; j++) 
			        {
			        	results = results + newCoeffs[j] * Math.pow(single_avg,j);
			        }
			        calibrationData[i][4] = results - (Double)calibrationData[i][3];
				}
			}
		}
    }

    /**
     * Chooses the hint text and returns it, so calculateCoefficients can reuse it as the tooltip
     * of blank fields. Outside single-point mode, fewer than order + 1 points gives the
     * minimum-samples message (linear needs 2); with enough points it asks for reference values
     * until the first coefficient field is filled.
     */
    protected String setUserFeedback()
	{
		if (singlePointCalibration.getSelection())
		{	
			if (!newCals[0].getText().equals(emptyPlaceholder)
					&& calibrationData[0][3] !=null)
				userFeedback.setText(Messages.DataComposite_NEW_CALIBRATION_COMPUTED);
			else
				userFeedback.setText(Messages.DataComposite_CALIBRATION_DROPDOWN_HELP);
		} 
		else if (calPointsList == null 
				|| calPointsList != null && calPointsList.size() < (calibrationOrder + 1))
		{
			int minSamples = calibrationOrder + 1;
			userFeedback.setText(String.format(Locale.ENGLISH, 
					Messages.DataComposite_MIN_SAMPLES_FOR_CALIBRATION, minSamples,
					calibrationOrderCombo.getItem(calibrationOrder - 1)));
		} else 
		{
			if (newCals[0].getText().equals(emptyPlaceholder))
				userFeedback.setText(Messages.DataComposite_FILL_REAL_VALUES);
			else
				userFeedback.setText(Messages.DataComposite_NEW_CALIBRATION_COMPUTED);
		}
		return userFeedback.getText();
	}

	/**
	 * Reads the window length, tells the mediator, and recomputes the average and deviation of
	 * every filled row from the displayed channel. The refit runs only when the viewer exists, so
	 * fillMainSection can call this before the table is built.
	 */
	private void updateNstat()
    {
    	nstat = nstatSpinner.getSelection();
		
		Request request = new Request(this, RequestType.CALSTATSCHANGE, nstat);
		MediatorManager.getInstance().getMediator(dataset).notifyRequest(request);
		try	
		{
			for (int i=0; i < calPoints; i++)
			{
				double sum = 0.0;
				double avg = 0.0;
				Integer indx = (Integer) calibrationData[i][0];
				if (indx != null)
				{
					IRuskinChannel channel;
					if (dataset.getPlotView().areRawChannelsDisplayed())
						channel = dataset.getRawChannel(channelIndx);
					else
						channel = dataset.getMeasuredChannel(channelIndx);

					// A row whose window would start before sample 0 stops the update, leaving the
					// remaining rows with averages from the old window length.
					if (indx<nstat)
					{
						return;
					}

					ArrayList<Double> inputs = new ArrayList<Double>();
					
					for (int j=0; j<nstat; j++)
		            {
						Double value = (Double) channel.getY(indx-j);
		            	if (value == null || value.equals(Double.NaN))
		            		return;
						inputs.add(value);
		            }
					Double[] outputs = StandardDeviation.calculateAVGandSTD(inputs);
					avg = outputs[0];
					Double std = outputs[1];
					calibrationData[i][0] = indx;
					calibrationData[i][1] = avg;
					calibrationData[i][2] = std;
				}
			}
		} catch (Exception e)
		{
			debugLogger.error("***************** " + e.getMessage());
		}
		if (calibrationTableViewer != null)
		{
			calibrationTableViewer.refresh();
			calculateCoefficients();
		}
    }

    /**
     * Turns a chart sample index into a calibration point in the selected row. The work runs
     * through syncExec on the workbench display, so widgets are touched on the user-interface
     * thread and the caller waits for it to finish. A negative index only refits.
     */
    public void updateCalbrationPoints(final int sampleIndex)
    {
    	Display display = PlatformUI.getWorkbench().getDisplay();
    	display.syncExec(// run on the display thread that manages our SWT elements.
    			new Runnable()
    			{
    				@Override
    				public void run() 
    				{
    					if (sampleIndex < 0)
    					{
    						calculateCoefficients();
    						return;
    					}
    			    	// Counts the breaks that start at or before the sample time, after
    			    	// dropping a first break that begins at or before the logging start; the
    			    	// count feeds only the trace log.
    			    	ArrayList<Break> breaks = dataset.getBreaks();
    		    		// remove the first break if it starts at or before the logging start
    		    		if (breaks.size() > 0 && dataset.getLoggingStart().toDateTime().getMillis() >= breaks.get(0).getStart())
    		    		{
    		    			
    		    			breaks.remove(0);
    		    		}
    			    	double sampleTime = dataset.getMeasuredChannel(0).getX(sampleIndex).doubleValue();
    			       
    			    	int breakCount = 0;
    					for (Break dataBreak : breaks)
    				    {
    				      if ( dataBreak.getStart() <= sampleTime ) breakCount++;
    				    }
                                        
    		
    					debugLogger.trace("Setting data view sample to sampleIndex "+sampleIndex+" - breakCount "+breakCount);
                                        
    			    	IRuskinChannel channel;
    			    	if (dataset.getPlotView().areRawChannelsDisplayed())
    						channel = dataset.getRawChannel(channelIndx);
    					else
    						channel = dataset.getMeasuredChannel(channelIndx);

    					// A sample with no value on the current channel is ignored without a
    					// refit.
    					if (channel.getY(sampleIndex) == null)
                                                return;
                                        
                        try	
                        {
    						double avg = 0;
    		    			double sum = 0.0;
    						if (sampleIndex < nstat)
    						{
    							return;
    						}
    						ArrayList<Double> inputs = new ArrayList<Double>();
                            for (int i=0; i<nstat; i++)
                            {
	                            	Double value = (Double) channel.getY(sampleIndex-i);

	                            	if (value == null || value.equals(Double.NaN))
	                            	{
	                            		return;
	                            	}

	                            	inputs.add(value);
                            }
                            Double[] outputs = StandardDeviation.calculateAVGandSTD(inputs);
                            avg = outputs[0];
                            Double std = outputs[1];
	                        
	                        // The new point goes only into the selected row and only if that row
	                        // is checked; an unchecked selection leaves the rows unchanged, though
	                        // the refit below still runs.
	                        if (calibrationTable != null && calibrationTable.getSelectionCount() > 0)
	                        {
		                        int row = calibrationTable.getSelectionIndex();
		                        TableItem item = calibrationTable.getItem(row);

		                        if (item.getChecked())
		                        {
			                        calibrationData[row][0] = sampleIndex;
			                        calibrationData[row][1] = avg;
			                        calibrationData[row][2] = std;
			                        calibrationTableViewer.refresh();
			                        
			                        TableItem[] items = calibrationTable.getItems();
	    					        calPointsList = new ArrayList<Integer>();

	    							// The marker list is rebuilt from every row that has a sample
	    							// index; unchecking a row clears it, so these are also the
	    							// checked rows.
	    							for (int i=0; i < calPoints; i++)
	    							{
	    								Object data[] = (Object[])items[i].getData();
	    								
	    								if (data[0] != null)
	    									calPointsList.add((Integer)data[0]);
	    							}

	    							Integer[] calPoints = new Integer[calPointsList.size()];

	    							for (int i=0; i<calPoints.length; i++)
	    							{
	    								calPoints[i] = calPointsList.get(i);
	    							}
				    		        dataset.getPlotView().setCalibrationPoints(calPoints);
				    		        setUserFeedback();
		                        }
	                        }
                        } catch (Exception e)
                        {
                        	debugLogger.error(e.getMessage());
                        }
    			    	
    					calculateCoefficients();
    					
    					
    				}
    			});
    }
    
    
    
	/**
	 * Makes only column 2, the reference value, editable. canModify refuses rows with no sample
	 * index, so a reference can only be typed after a point has been picked. modify stores the
	 * parsed value in column 3 of both the item's row and calibrationData, clears it when the text
	 * does not parse, then refits.
	 */
	private void attachCellEditors(final TableViewer viewer, final Composite parent)
    {
	    viewer.setCellModifier (new ICellModifier ()
	    {
	    	public boolean canModify (Object element, String property)
		    {
		    	if (element!=null && property!=null)
		    	{
			    	Object[] row = (Object[])element;
			    	Object modifyOn = row[0];

			    	if(modifyOn==null)
			    	{
			    		return false;
			    	}
		    	} else {
		    		return false;
		    	}
			    return true;
		    }
	    	
		    public Object getValue (Object element, String property)
		    {
		    	if (element==null || property==null)
		    	{
		    		return "";
		    	}

		    	Object[] row = (Object[])element;
		    	Object value = row[3];

		    	if(value==null)
		    	{
		    		return "";
		    	}
		        
		        return value.toString();
		    }
	
		    public void modify (Object element, String property, Object real_value)
		    {
		    	if (real_value==null || element==null || property==null)
		    	{
		    		return;
		    	}

		    	// JFace passes the TableItem to modify rather than the row element; the row number
		    	// is found by searching the item's table, since calibrationData is indexed by row.
		    	TableItem item = (TableItem)element;
		    	Object[] row = (Object[])item.getData();
		        Integer mod_row = null;
		        for (int i = 0; i < item.getParent().getItemCount(); i++)
		        {
		        	if (item.getParent().getItem(i).equals(item))
		        	{
		        		mod_row = i;
		        		break;
		        	}
		        }
		        try
		        {
			        calibrationData[mod_row][3] = Double.parseDouble(real_value.toString());
			        row[3] = Double.parseDouble(real_value.toString());
		        }
		        catch (NumberFormatException parseError)
		        {
		        	row[3] = null;
		        	calibrationData[mod_row][3] = null;
		        }
				viewer.refresh();
		    	calculateCoefficients();
		    }
	
	    });
	    // Only slot 2 has an editor and a property name; the other columns keep null entries, so
	    // they cannot be edited.
	    CellEditor[] editors = new CellEditor[4];
		editors[2] = new TextCellEditor(parent);
	    viewer.setCellEditors(editors);
	    String[] columns = new String[4];
		columns[2] = REAL_AVG_COLUMN;
	    viewer.setColumnProperties(columns);
    }

    /**
     * Switches calibration to the channel picked in the combo. It resolves channelIndx the same
     * way as toggleRawChannels, resets the single-point and reference-editor state, shows the new
     * channel's current coefficients, clears every point and marker, and in factory mode sets up
     * pressure.
     */
    private class ChannelSelectionAdapter extends SelectionAdapter
    {
    	public void widgetSelected(SelectionEvent event)
		{
			debugLogger.info("Selected a channel");
			
			int sourceChannelCount = dataset.getMeasuredChannelCount();

			Integer chartSelectionIndex = channelCombo.getSelectionIndex();
			String channelName = channelCombo.getItem(chartSelectionIndex);

			Integer exactChannelNameCount = 0;
			Boolean hasMultipleNamedChannels = false;
			
			for (int i = 0; i < channelCombo.getItemCount(); i++)
			{   
				if (i < chartSelectionIndex && channelCombo.getItem(i).equals(channelName))
					{ exactChannelNameCount++; hasMultipleNamedChannels = true;  }
			    else if (channelCombo.getItem(i).equals(channelName)&&i > chartSelectionIndex)
			    	hasMultipleNamedChannels = true;
		    }
			
			for (L2ChannelKeyEnum key : L2ChannelKeyEnum.values())
			{
				if (key.getCalibrationName().equals(channelName))
				{
					break;
				}
			}
			int subsampleCount = 0;
			for (int i=0; i < sourceChannelCount; i++)
			{
				if ( hasMultipleNamedChannels )
				{
					 if (dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(channelName))
					{
						if (subsampleCount==exactChannelNameCount)
						{
							dataset.getPlotView().showOnlyChannel(i);
							channelIndx = i;
							break;
						}
						else subsampleCount++;
					}
					continue;
				}
				
				if (channelName.equals(dataset.getMeasuredChannel(i).getType().getCalibrationName()))
				{
					dataset.getPlotView().showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
					channelIndx = i;
					break;
				}
			}
			
			L2MeasuredChannel channel = (L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx);
			Double[] oldCals = channel.getCalibration().getCoefficients();

			singlePointCalibration.setEnabled( channel.getType().getKey()
					.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()) );
			
			if (!channel.getType().getKey()
					.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()))
			{
				singlePointCalibration.setSelection(false);
				singlePointCalibration.setEnabled(false);
				calibrationOrderCombo.setEnabled(true);
				isSinglePointCalibration = false;
			}
			
			TableViewer viewer = calibrationTableViewer;
			CellEditor[] editors = new CellEditor[4];
			// Restores the free-text reference editor in case single-point mode had replaced it
			// with the 0/100 combo.
			editors[2] = new TextCellEditor(calibrationTable);
		    viewer.setCellEditors(editors);
			
			if (dataset.getMeasuredChannel(channelIndx).getType().getKey()
					.equals(L2ChannelKeyEnum.TEMPERATURE.getKey()))
				isTempChannel = true;
			else
				isTempChannel = false;
			// The number of fields was fixed by the first channel; fields past this channel's
			// coefficient count are hidden, and a channel with more coefficients than fields shows
			// only the leading ones.
			for (int i = 0; i<currentCals.length; i++)
			{
				if (i >= oldCals.length)
				{
					currentCals[i].setText(" ");
				    currentCals[i].setVisible(false);
				}
				else
				{
					currentCals[i].setText(StandardDeviation.formatEngineeringNotation(oldCals[i]));
					currentCals[i].setVisible(true);
				}
			}

			for (int i=0; i < calPoints; i++)
			{
				calibrationData[i][0] = null;
				calibrationData[i][1] = null;
				calibrationData[i][2] = null;
				calibrationData[i][3] = null;
				calibrationData[i][4] = null;
				calibrationData[i][5] = null;
			}
			calPointsList = null;

	        dataset.getPlotView().setCalibrationPoints(null);
	        TableItem[] items = calibrationTableViewer.getTable().getItems();
	        for (int i=0; i<calPoints; i++)
		    	items[i].setChecked(false);
	        calibrationTableViewer.refresh();
			
			for (int i = 0; i<newCals.length; i++)
				newCals[i].setText(emptyPlaceholder);
			
			copy.setEnabled(false);
			tabComp.layout(true);
			tabComp.getParent().layout(true);
			currentCalComp.layout(true);
			TableItem firstRow = calibrationTable.getItems()[0];
			calibrationTable.setSelection(0);
			firstRow.setChecked(true);
			if(dataStore.getBoolean(("FACTORYAUTHENTICATION")))
			{
				if (dataset.getMeasuredChannel(channelIndx).getType().getKey()
		                .equals(L2ChannelKeyEnum.PRESSURE.getKey()))
				{
                	findPlateausButton.setVisible(true);
					createPCalCertificateButton.setVisible(true);
					pcalGuageRatingCombo.setVisible(true);
					// Checkbox setSelection sends no event, so the raw toggle handler is run
					// directly; pressure is then calibrated in raw view with a window of 10
					// samples.
					toggleRawChannel.setSelection(true);
					toggleRawChannels();
					nstatSpinner.setSelection(10);
                	updateNstat();
				}
				else
				{
					findPlateausButton.setVisible(false);
					createPCalCertificateButton.setVisible(false);
					pcalGuageRatingCombo.setVisible(false);
				}
			}
			// Rows after the first are also un-grayed and given their stored backgrounds, undoing
			// the single-point appearance.
			for (int i = 1; i<calibrationTable.getItemCount(); i++)
			{
				calibrationTable.getItem(i).setGrayed(false);
				calibrationTable.getItem(i).setBackground(TableBackgroundColours[i]);
				calibrationTable.getItem(i).setChecked(false);
				calibrationData[i][0] = null;
				calibrationData[i][1] = null;
				calibrationData[i][2] = null;
				calibrationData[i][3] = null;
				calibrationData[i][4] = null;
				calibrationData[i][5] = null;
			}
			calibrationTableViewer.refresh();
			calculateCoefficients();

			setUserFeedback();
		}
    }
	
	/**
	 * Reports to the mediator, on every folder tab change, whether this tab is active. Entering
	 * with a calibratable channel sends the window length, marked points, channel name and
	 * duplicate-name position so the plot can show the same channel and markers. Entering without
	 * one sends only the flags, and leaving sends false.
	 */
	private class FolderSelectionAdapter extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent event)
		{
			Request request = null;
			final TabItem tabItem = folder.getItems()[folder.getSelectionIndex()];
	       
			if (nstatSpinner != null)
			{
				// The spinner text is parsed on every tab change; before the widgets exist nstat
				// is set to 0.
				nstat = Integer.parseInt(nstatSpinner.getText());
			} else 
			{
				nstat = 0;
			}
	       
		    if (tabItem.equals(tab))
		    {
		    	if (hasSupportedSensors)
		    	{
		    		Integer[] calPoints = null;
					if (calPointsList != null
							&& calPointsList.size() > 0)
					{
						calPoints = new Integer[calPointsList.size()];
						for (int i=0; i<calPoints.length; i++)
						{
							calPoints[i] = calPointsList.get(i);
						}
					}

		    		if (channelIndx != null)
		    		{
			    		Integer chartSelectionIndex = channelCombo.getSelectionIndex();
						String channelName = channelCombo.getItem(chartSelectionIndex);
					
						Integer exactChannelNameCount = 0;
						Boolean hasMultipleNamedChannels = false;
						
						for (int i = 0; i < channelCombo.getItemCount(); i++)
						{   
							if (i < chartSelectionIndex && channelCombo.getItem(i).equals(channelName))
								{ exactChannelNameCount++; hasMultipleNamedChannels = true;  }
						    else if (channelCombo.getItem(i).equals(channelName)&&i > chartSelectionIndex)
						    	hasMultipleNamedChannels = true;
					    }	
		    		
				        request = new Request(this, RequestType.CALIBRATIONSTATE, new Object[] {true, hasSupportedSensors,
				        		nstat, calPoints, channelName, hasMultipleNamedChannels, exactChannelNameCount});
		    		}

		    		singlePointCalibration.setSelection(isSinglePointCalibration);
		    		calibrationOrderCombo.setEnabled( !isSinglePointCalibration );
		    		// Single-point mode forces a linear fit and repaints rows after the first gray
		    		// each time the tab is shown.
		    		if (isSinglePointCalibration)
		    		{
		    			calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
						calibrationOrder = 1;
						for (int i=1; i<calibrationTable.getItemCount(); i++)
				        {
							calibrationTable.getItem(i).setBackground(GRAY);
				        }
		    		}
		    	} 
		    	else
		    	{
		    		request = new Request(this, RequestType.CALIBRATIONSTATE, new Object[] {true, hasSupportedSensors});
		    		folder.layout(true);
		    	}
		    	MediatorManager.getInstance().getMediator(dataset).notifyRequest(request);
		        // Resyncs the raw/engineering display and the row averages every time the tab is
		        // entered with a calibratable channel.
		        if (hasSupportedSensors)
		        	toggleRawChannels();
		    }
	        else
	        {
	        	request = new Request(this, RequestType.CALIBRATIONSTATE, new Object[] {false});
	        	MediatorManager.getInstance().getMediator(dataset).notifyRequest(request);
	        }
		}
	}
	
	private class RawChannelToggleSelectionAdapter extends SelectionAdapter
    {
    	public void widgetSelected(SelectionEvent event)
		{
			toggleRawChannels();
		}
    }
	
	private class CalibrationSizeSelectionListener implements Listener
	{
		public void handleEvent (Event event)
		{
			updateNstat();
		}
	}
	
	/**
	 * Turns single-point mode on or off. On: the reference editor becomes a read-only choice of 0
	 * or 100, the order is fixed to linear, row 0 keeps its sample but loses its reference and
	 * residual, and every other row is cleared, unchecked and grayed. Off: the text editor
	 * returns, rows after the first are cleared and re-enabled, and the fit is redone.
	 */
	private class OnePointCalibrationListener extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent event)
		{
			if (singlePointCalibration.getSelection())
			{
				// pick either 0 or 100
				TableViewer viewer = calibrationTableViewer;
				ComboBoxViewerCellEditor editor = new ComboBoxViewerCellEditor(
						calibrationTable, SWT.READ_ONLY);
			    editor.setContenProvider(new ArrayContentProvider());
			    editor.setLabelProvider(new LabelProvider());
			    editor.setInput(new String[]{"0", "100"});
			    CellEditor[] editors = new CellEditor[4];
			    editors[2] = editor;
				viewer.setCellEditors(editors);
				
				
				calPointsList = new ArrayList<Integer>();
				calibrationOrderCombo.setEnabled( false );
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
				calibrationOrder = 1;
				isSinglePointCalibration = true;
				// preselect first row
				calibrationTable.getItem(0).setGrayed(false);
				calibrationTable.getItem(0).setChecked(true);
				// Clears the plot markers before they are set again below from row 0 alone.
				dataset.getPlotView().setCalibrationPoints(null);
				TableBackgroundColours[0] = null;
				
				Object data[] = (Object[])calibrationTable.getItem(0).getData();
				if (data[0] != null)
					calPointsList.add((Integer)data[0]);
				calibrationData[0][3] = null;
				calibrationData[0][4] = null;
				
				for (int i=1; i<calibrationTable.getItemCount(); i++)
				{
					TableBackgroundColours[i] = null;
					calibrationTable.getItem(i).setChecked(false);
					calibrationTable.getItem(i).setGrayed(true);
					calibrationTable.getItem(i).setBackground(GRAY);
					calibrationData[i][0] = null;
					calibrationData[i][1] = null;
					calibrationData[i][2] = null;
					calibrationData[i][3] = null;
					calibrationData[i][4] = null;
					calibrationData[i][5] = null;
				}
				calibrationTableViewer.refresh();
				Integer[] calPoints = new Integer[calPointsList.size()];
				
				for (int i=0; i<calPoints.length; i++)
				{
					calPoints[i] = calPointsList.get(i);
				}
				calibrationTable.setSelection(0);
				dataset.getPlotView().setCalibrationPoints(calPoints);
			}
			else
			{
				TableViewer viewer = calibrationTableViewer;
				CellEditor[] editors = new CellEditor[4];
				editors[2] = new TextCellEditor(calibrationTable);
			    viewer.setCellEditors(editors);
			    calibrationOrderCombo.setEnabled( true );
				isSinglePointCalibration = false;
			    for (int i=1; i<calibrationTable.getItemCount(); i++)
			    {
					calibrationTable.getItem(i).setGrayed(false);
					calibrationTable.getItem(i).setBackground(TableBackgroundColours[i]);
					calibrationTable.getItem(i).setChecked(false);
					calibrationData[i][0] = null;
					calibrationData[i][1] = null;
					calibrationData[i][2] = null;
					calibrationData[i][3] = null;
					calibrationData[i][4] = null;
					calibrationData[i][5] = null;
			    }
			    calibrationTableViewer.refresh();
			    calculateCoefficients();
			}
			setUserFeedback();
		}
	}
	
	/**
	 * Finds plateaus in the raw channel for pressure calibration. It slides an nstat-sample
	 * window, ends a plateau at the window before the first deviation jump above 0.001, and merges
	 * it with the previous plateau when their averages differ by at most 0.002. Each plateau's
	 * lowest-deviation window becomes one checked calibration row.
	 */
	public class GeneratePCalListener extends SelectionAdapter
	{

		public void widgetSelected(SelectionEvent e) 
		{
			Double prevStd = null, prevAvg = null;
			ArrayList<Object[]> plateaus = new ArrayList<Object[]>();
			Boolean writePlateau = false;
			Boolean firstStdChange = false;
			IRuskinChannel channel = dataset.getRawChannel(channelIndx);
			
			// The window for position i covers samples i-nstat+1 through i, so scanning starts at
			// nstat to keep the window inside the channel.
			for (int i=nstat; i<channel.getItemCount(); i++)
			{
				ArrayList<Double> inputs = new ArrayList<Double>();
				for (int j=0; j<nstat; j++)
				{
					inputs.add((Double)channel.getY(i-j));
				}
				
				Double[] outputs = StandardDeviation.calculateAVGandSTD(inputs);
				
				if (prevStd == null)
				{
					prevStd = outputs[1];
					prevAvg = outputs[0];
				}
				else
				{
					// firstStdChange blocks more detections until the deviation falls below 0.001
					// again, so one step between pressure levels is recorded once rather than on
					// every window.
					if (!firstStdChange && Math.abs(prevStd - outputs[1]) > 0.001)
					{
						// only looking for the point of inflection
						Object[] info = new Object[3];
						info[0] = i-1;
						info[1] = prevAvg;
						info[2] = prevStd;
						plateaus.add(info);
						Date date = new Date(channel.getX(i-1).longValue());
						writePlateau = true;
						firstStdChange = true;
						
						if(plateaus.size() > 1)
						{
							Object[] tempInfo = plateaus.get(plateaus.size() - 2);
							if(Math.abs((double)tempInfo[1] - (double)info[1]) <= 0.002)
							{
								plateaus.remove(plateaus.size() - 2);
								date = new Date(channel.getX(((Integer)tempInfo[0])).longValue());
							}
						}
					}
					else if(i+1 == channel.getItemCount())
					{
						// The final window also counts as a plateau when its deviation is below
						// 0.0001, since no later jump would end it.
						if(Math.abs(outputs[1]) < 0.0001)
						{
							Object[] info = new Object[3];
							info[0] = i;
							info[1] = outputs[0];
							info[2] = outputs[1];
							plateaus.add(info);
							writePlateau = true;
						}
					}
					
					// After a detection the previous window is forgotten, so the next comparison
					// starts fresh from the following window.
					if(writePlateau)
					{
						prevStd = null;
						prevAvg = null;
						writePlateau = false;
					}
					else
					{
						prevStd = outputs[1];
						prevAvg = outputs[0];
						
						if(outputs[1] < 0.001)
						{
							firstStdChange = false;
						}
					}
				}
			}
			
			debugLogger.info("Number of Plateaus found = " + plateaus.size());
			
			// The table is resized to one row per plateau by replacing calPoints and the arrays
			// the viewer and the single-point code use.
			calPoints = plateaus.size();
			calibrationData = new Object[calPoints][6];
			TableBackgroundColours = new Color[calPoints];
			Integer[] newCalPointIndex = new Integer[calPoints];
			for (int i=0; i < plateaus.size(); i++)
			{
				Object[] info = plateaus.get(i);

				Object[] newInfo = null;
				Integer previousPoint;
				
				// The refinement search for plateau i starts nstat + 1 samples after the previous
				// plateau's end (at nstat for the first), so windows do not reach back into the
				// earlier plateau; with nstat 10 and a previous end of 499 it starts at 510.
				if(i==0) previousPoint = nstat;
				else previousPoint = (int)plateaus.get(i-1)[0]+nstat+1;
					
				for(int j=previousPoint;j<=(int)info[0]; j++)
				{
					ArrayList<Double> inputs = new ArrayList<Double>();
					
					for (int k=0; k<nstat; k++)
					{
						Double value = (Double) channel.getY(j-k);
						inputs.add(value);
					}
					
					Double[] outputs = StandardDeviation.calculateAVGandSTD(inputs);
					
					if(newInfo == null)
					{
						newInfo = new Object[3];
						newInfo[0] = j;
						newInfo[1] = outputs[0];
						newInfo[2] = outputs[1];
					}
					else
					{
						if(outputs[1] < (Double)newInfo[2])
						{
							newInfo[0] = j;
							newInfo[1] = outputs[0];
							newInfo[2] = outputs[1];
						}
					}
				}
				
				Date date = new Date(channel.getX(((Integer)newInfo[0])).longValue());
				debugLogger.info("Point: " + date);
				newCalPointIndex[i] = (Integer) newInfo[0];
				calibrationData[i][0] = (Integer) newInfo[0];
				calibrationData[i][1] = (Double) newInfo[1];
				calibrationData[i][2] = (Double) newInfo[2];
			}
			
			// In engineering view column 1 has to hold engineering averages like the other
			// handlers store, so the averages and deviations are recomputed from the measured
			// channel at the same indexes.
			if(!dataset.getPlotView().areRawChannelsDisplayed())
			{
				channel = dataset.getMeasuredChannel(channelIndx);
				for(int i=0; i<newCalPointIndex.length; i++)
				{
					ArrayList<Double> inputs = new ArrayList<Double>();
					for (int j=0; j<nstat; j++)
					{
						Double value = (Double) channel.getY(newCalPointIndex[i]-j);
						inputs.add(value);
					}
					
					Double[] outputs = StandardDeviation.calculateAVGandSTD(inputs);
					calibrationData[i][1] = outputs[0];
					calibrationData[i][2] = outputs[1];
				}
			}
			
			// The viewer has to be rebound because calibrationData now refers to a new array.
			calibrationTableViewer.setInput(calibrationData);
			calibrationTableViewer.getTable().select(0);
			calibrationTableViewer.refresh();
			calibrationTableViewer.getTable().select(0);
			
			TableItem[] items = calibrationTableViewer.getTable().getItems();
			
			for(int i=0;i<items.length; i++)
			{
				items[i].setChecked(true);
			}
			
			dataset.getPlotView().setCalibrationPoints(newCalPointIndex);
			setUserFeedback();
			calculateCoefficients();
		}
	}
	
	/**
	 * Writes a pressure calibration certificate from the last fit. The file is named from the
	 * logger serial, "pres" and today's date, offered in a per-serial folder under an OS-specific
	 * default directory, and filled with rows of reference, raw average, residual and coefficient.
	 */
	public class GeneratePCalCertificate extends SelectionAdapter
	{

		public void widgetSelected(SelectionEvent e) 
		{
			DateTimeFormatter dtf = DateTimeFormat.forPattern("ddMMMYYYY");
			LocalDateTime now = new LocalDateTime();
			String platform = Platform.getOS();
			Display display = Display.getCurrent();
			String pdfName = dataset.getLoggerSerial().toString()+ "pres" + now.toString(dtf)+".pdf";
			String dir;
			if(platform.contains("mac"))
				dir = "/Volumes/General/Factory/Calibration/Certificates/PCal/";
			else
				dir = "\\\\fileserver.example\\General\\Factory\\Calibration\\Certificates\\PCal";
			String saveTo = dir+"/"+dataset.getLoggerSerial().toString();
			try
			{
				File certDir = new File(dir);
				// The serial subfolder is created only when the base directory is reachable;
				// failures are logged and the save dialog still opens.
				if(certDir.exists())
					new File(saveTo).mkdirs();
			} catch(Exception e2)
			{
				debugLogger.error("Error: "+e2.getMessage());
			}
			saveTo = FileUtilities.saveWithDialog(display, RBRFileTypeID.PDF, 
					pdfName, saveTo);
			if(saveTo != null)
			{
				Double[][] data = new Double[rawdata.length][4];
				Integer k = 0;
				
				for(int i=0; i<rawdata.length; i++)
				{
					data[i][0] = realdata[i];
					data[i][1] = rawdata[i];
					
					// k carries on across outer iterations, so the residuals are taken from the
					// focused rows in the same order calculateCoefficients used to fill rawdata.
					for(int j=k; j<calibrationData.length; j++)
					{
						k++;
						if(calibrationData[j][0] != null && calibrationData[j][3] != null)
						{
							data[i][2] = (Double)calibrationData[j][4];
							break;
						}
					}
					
					// Certificate row i carries coefficient i, and rows beyond the coefficient
					// count carry null.
					if (i < newCoeffs.length)
				    {
						data[i][3] = newCoeffs[i];
				    } else
				    {
				        data[i][3] = null;
				    }
				}
				debugLogger.error("Hopefully we have all the required data now");
				CreatePDFCertificate pdfCertificate = new CreatePDFCertificate(); 
				String pcalGuageRating = pcalGuageRatingCombo.getItem(pcalGuageRatingCombo.getSelectionIndex());
				//Sort by ascending real values
				for (int i=0; i<data.length; i++)
	  			{
	  				// Bubble sort by reference value, ascending: [50, 10, 20] becomes [10, 20,
	  				// 50], with the raw average and residual moving along while column 3 keeps the
	  				// coefficients in their original order.
	  				for (int index=1; index<data.length; index++)
	  				{
	  					if (data[index][0] < data[index-1][0])
	  					{
	  						double tempData = data[index-1][0];
	  						data[index-1][0] = data[index][0];
	  						data[index][0] = tempData;
	  						tempData = data[index-1][1];
	  						data[index-1][1] = data[index][1];
	  						data[index][1] = tempData;
	  						tempData = data[index-1][2];
	  						data[index-1][2] = data[index][2];
	  						data[index][2] = tempData;
	  					}
	  				}
	  			}
				pdfCertificate.createPCalCertificate(saveTo, dataset.getLoggerModel(), dataset.getLoggerSerial().toString(),
						 data, pcalGuageRating, new LocalDateTime(), dataset.getFilename());
			}
		}
	}
}

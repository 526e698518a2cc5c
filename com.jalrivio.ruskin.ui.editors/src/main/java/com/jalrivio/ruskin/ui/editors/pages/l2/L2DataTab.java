package com.jalrivio.ruskin.ui.editors.pages.l2;

import com.jalrivio.ruskin.common.Activator;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.core.mediator.Request.RequestType;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.database.sqlite.DBVersion;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * <strong>L2DataTab creates the cursor tab of the data analysis page.</strong>
 * 
 * <p>Provides table of raw or engineering values for the selected sample point of the dataset's channels.<br/>
 *    Values can be copied by cell, column, row or the entire table.  
 * <p>Provides reference as to the sample and time of the point selected.<br/>
 * <p>Can show average and standard deviation values and change the sample size for the calculation.<br/> 
 */
public class L2DataTab{
	private IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private static Logger debugLogger = Logger.getLogger("ruskin.client");
	private ColorRegistry colorRegistry = new ColorRegistry();
	
	private TabFolder folder;
	private Integer style;
	private RSKDataAnalysisPage analysisPage;
	private L2Dataset dataset;
	private TabItem tab;
	private Composite tabComp;
	private Composite sampleTimeComp;
	private String SAMPLE = Messages.L2DATATAB_SAMPLE;
	private String AXIS_LABEL =  Messages.L2DATATAB_AXIS_LABEL; 
	
	private String STATISTICS_GROUP_HEADING = Messages.L2DATATAB_STATISTICS_GROUP_HEADING; 
	private String NUM_OF_SAMPLES_LABEL =  Messages.L2DATATAB_NUM_OF_SAMPLES_LABEL;
	private String NUM_OF_SAMPLES_TOOLTIP =  Messages.L2DATATAB_NUM_OF_SAMPLES_TOOLTIP;

	private String COPY_ROWS = Messages.L2DATATAB_COPY_ROWS; 
	private String COPY_ROW = Messages.L2DATATAB_COPY_ROW; 
	private String COPY_CELL = Messages.L2DATATAB_COPY_CELL; 
	private String COPY_SELECTION = Messages.L2DATATAB_COPY_SELECTION; 
	private String COPY_TABLE = Messages.L2DATATAB_COPY_TABLE; 
	
	private String VALUE = Messages.L2DATATAB_VALUE;
	private String COPY_COLUMN = Messages.L2DATATAB_COPY_COLUMN;
	private String AVG_COLUMN = Messages.L2DATATAB_AVG_COLUMN;
	private String STD_COLUMN = Messages.L2DATATAB_STD_COLUMN;
	private String HEX_COLUMN = Messages.L2DATATAB_HEX_COLUMN;
	private String UNIT_COLUMN = Messages.L2DATATAB_UNIT_COLUMN;
	
	private String PRESSURE_DATA_SPOT_MSG = Messages.L2DATATAB_PRESSURE_DATA_SPOT_MSG;
	private String PRESSURE_DATA_AVG_MSG = Messages.L2DATATAB_PRESSURE_DATA_AVG_MSG;
	
	private Label sample;
	private Label axisLabel;
	private Label time;
	private Label nstatLabel;
	private Spinner spinner;
	private Table dataTable = null;
	private TableCursor cursor;
	private Button buttonCopyTable;
	
	private TableItem[] rowSelection;
	
	private SimpleDateFormat formatter;
	
	private Button stats;
	private Boolean statistics = false;
	/** The number of samples used for the statistics */
	private Integer nstat = 100;
	
	/** These are used to store the widest cell width before the table columns are packed */
	private int widestValueCell;
	private int widestHexCell;
	private int calibrationCoeffsSizing;
	
	/** Selected column index of the table. */
	private int selectedColumnIndex;
	
	/** Flag indicating whether rows are selected or not. */
	private boolean areRowsSelected = false;
	
	/** Flag indicating whether columns are selected or not. */
	private boolean areColumnsSelected = false;
	
	/** Flag indicating whether a cell is selected or not. . */
	private boolean isCellSelected = false;
	
	/** Flag indicating that the data table is selected. */
	private boolean isTableSelected = false;
	
	/** A flag to indicate weather the raw or engineering channels are shown */
	private Boolean displayRawChannels = false;
	
	/** Used for copying data */
	private StringBuffer textData;
	
	L2DataTab(RSKDataAnalysisPage page, L2Dataset dataset, TabFolder folder, int style){
		this.folder = folder;
		this.style = style;
		this.analysisPage = page;
		this.dataset = dataset;
		// In wave mode the page's selected channel is set to the pressure channel's position in
		// the engineering types. indexOf gives -1 if there is none.
		if(this.dataset.getSamplingMode().equals(L2SamplingMode.WAVE)) {
			int indexOfPressureChannel = dataset.getEngineeringTypes().indexOf(L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
			page.selectedChannelIndex = indexOfPressureChannel;
		}

	}
	
	public void fillTab(){
		tab = new TabItem(folder, style);
		tab.setText("Cursor");
		tabComp = new Composite(folder, style);
		
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		tabComp.setLayoutData(layoutData);
		tabComp.setLayout(layout);
		tab.setControl(tabComp);
		
		fillMainSection();
		tabComp.pack();
	}
	
	/**
	 * Handles raw channel display and chart sample selection requests while this tab is selected.
	 */
	public void performRequest(IRequest newRequest) {
		if(!isIntrestedRequest(newRequest)){
			return;
		}
		// Requests are ignored unless this tab is the one currently shown in the folder.
		if(!folder.getItems()[folder.getSelectionIndex()].equals(tab)){
			return;
		}
		Object newRequestValue = newRequest.getSelectionObject().get(0);
		if(newRequest.getType().equals(RequestType.RAWCHANNELDISPLAY)){
			displayRawChannels = (Boolean) newRequestValue;
			// Columns are rebuilt before rows so each new row matches the current column set. The
			// rows then hold '-' until they are refilled for the selected sample.
			setupColumns();
			setupChannels();
			int sampleIndex = dataset.getPlotView().getSelectedSampleIndex();
			// An index of -1 means no sample is selected on the chart, so the values stay '-'.
			if(sampleIndex != -1){
				updateValuesAtSample(sampleIndex);
			}
			tabComp.layout();
		}
		if(newRequest.getType().equals(RequestType.CHARTSAMPELSELECTION)){
			int sampleIndex = (Integer)newRequest.getSelectionObject().get(0);
			updateValuesAtSample(sampleIndex);
		}
	}

	private boolean isIntrestedRequest(IRequest newRequest) {
		if(newRequest.getType().equals(RequestType.RAWCHANNELDISPLAY) ||
				newRequest.getType().equals(RequestType.CHARTSAMPELSELECTION)){
			return true;
		}
		return false;
	}

	/**
	 * Sample strings are measured with a temporary label plus 10 pixels of padding to give fixed
	 * column widths.
	 */
	private void setupSizing() {
		// Work out the width of the cells
		Label tempLabel = new Label(tabComp, SWT.NONE);
		tempLabel.setText("-99999.9999999");
		widestValueCell = tempLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x+10;
		tempLabel.setText("0xABCDEFAB");
		widestHexCell = tempLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x+10;
		tempLabel.setText("-999.9999999E-99");
		calibrationCoeffsSizing = tempLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x+10;
		tempLabel.dispose();
	}

	private void fillMainSection() {
		setupSizing();
		sampleTimeComp = new Composite(tabComp, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		sampleTimeComp.setLayout(new GridLayout(2, false));
		sampleTimeComp.setLayoutData(layoutData);
		Label tempSampleLabel = new Label(sampleTimeComp, SWT.NONE);
		tempSampleLabel.setText(SAMPLE);
		sample = new Label(sampleTimeComp, SWT.RIGHT);
		sample.setText("-");
		sample.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		axisLabel = new Label(sampleTimeComp, SWT.NONE);
		axisLabel.setText(AXIS_LABEL);
		time = new Label(sampleTimeComp, SWT.RIGHT);
		time.setText("-");
		sampleTimeComp.layout();
		// The time label uses the dataset's normalized time zone, so times match that zone and not
		// the local one.
		formatter = new SimpleDateFormat("HH:mm:ss, dd-MMM-yyyy"); //$NON-NLS-1$
		formatter.setTimeZone(dataset.getNormalizedTimeZone());
		
		Composite statsComp = new Composite(tabComp, SWT.BORDER);
		statsComp.setLayout(new GridLayout(1, false));
		statsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		stats = new Button(statsComp, SWT.CHECK);
		stats.setText(STATISTICS_GROUP_HEADING);
		// The sample size is read from the plot view only when statistics are on. Otherwise it
		// keeps its default of 100.
		statistics  = dataset.getPlotView().areStatisticsEnabled();
		if(statistics) {
			nstat = dataset.getPlotView().getStatisticsSampleSize();
		}
		stats.setSelection(statistics);
		stats.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		stats.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				statistics = stats.getSelection();
				Object[] data;
				if(statistics) {
					// nstat is updated from the spinner while building the request, so a sample
					// size changed while statistics were off is picked up.
					data = new Object[] {statistics,nstat = spinner.getSelection()};				
				}else{				
					// A sample size of 0 is sent when statistics are switched off.
					data = new Object[] {statistics,0};
				}
				Request.RequestType rType = Request.RequestType.STATSCHANGE;
				Request newRequest = new Request(this, rType, data);
				MediatorManager.getInstance().getMediator(dataset).notifyRequest(newRequest);
				nstatLabel.setEnabled(statistics);
				spinner.setEnabled(statistics);
				// Turning statistics on or off changes the column set, so columns and rows are
				// rebuilt before the values are refilled.
				setupColumns();
				setupChannels();
				int sampleIndex = dataset.getPlotView().getSelectedSampleIndex();
				if(sampleIndex != -1){
					updateValuesAtSample(sampleIndex);
				}
				tabComp.layout();
			}
		});
		
		Composite nstatComp = new Composite(statsComp, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		nstatComp.setLayout(gridLayout);
		nstatComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		nstatLabel = new Label(nstatComp, SWT.NONE);
		nstatLabel.setText(NUM_OF_SAMPLES_LABEL);
		nstatLabel.setEnabled(statistics);
		
		spinner = new Spinner(nstatComp, SWT.BORDER);
		spinner.setToolTipText(NUM_OF_SAMPLES_TOOLTIP);
		// The sample size is kept between 1 and 1000.
		spinner.setMinimum(1);
		spinner.setMaximum(1000);
		spinner.setSelection(nstat);
		spinner.setEnabled(statistics);
		spinner.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// A new sample size only changes the statistic values, not the columns, so only
				// the values are refilled.
				nstat = spinner.getSelection();
				Request.RequestType rType = Request.RequestType.STATSCHANGE;
				Request newRequest = new Request(this, rType, new Object[] {statistics,nstat});
				MediatorManager.getInstance().getMediator(dataset).notifyRequest(newRequest);
				int sampleIndex = dataset.getPlotView().getSelectedSampleIndex();
				if(sampleIndex != -1){
					updateValuesAtSample(sampleIndex);
				}
			}
		});
		
		dataTable = new Table(tabComp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		GridData gridData1 = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 2);
		gridData1.horizontalSpan = 2;
		dataTable.setLayoutData(gridData1);
		
		cursor = new TableCursor(dataTable, SWT.NONE);		
		
		displayRawChannels  = dataset.getPlotView().areRawChannelsDisplayed();
		setupColumns();
		
		setupChannels();
		
		dataTable.setHeaderVisible(true);
		dataTable.setLinesVisible(true);
		
		cursor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				// Exactly Ctrl with no other modifier triggers a copy. The same listener is on the
				// cursor and on the table so it works whichever one has focus.
				if(event.keyCode == 'c' && event.stateMask == SWT.CTRL){
					performCopy();
				}
			}
		});
		
		dataTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if(event.keyCode == 'c' && event.stateMask == SWT.CTRL){
					performCopy();
				}
			}
		});
		
		cursor.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				buttonCopyTable.setEnabled(true);
				// A click in the channel-name column selects whole rows, and any other column
				// selects a single cell.
				if(cursor.getColumn() == 0){
					rowSelection = dataTable.getSelection();
					if(rowSelection.length > 1){
						buttonCopyTable.setText(COPY_ROWS);
					} else {
						buttonCopyTable.setText(COPY_ROW);
					}
					areRowsSelected = true;
					isTableSelected = false;
					areColumnsSelected = false;
					isCellSelected = false;
				} else {
					buttonCopyTable.setText(COPY_CELL);
					cursor.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
					// The table selection follows the cursor's row, because performCopy reads the
					// selected rows.
					dataTable.setSelection(cursor.getRow());
					selectedColumnIndex = cursor.getColumn();
					isCellSelected = true;
					isTableSelected = false;
					areColumnsSelected = false;
					areRowsSelected = false;
				}
			}
		});
		
		buttonCopyTable = new Button(tabComp, SWT.PUSH);
		GridData gridData2 = new GridData();
		gridData2.widthHint = 120;
		buttonCopyTable.setLayoutData(gridData2);
		buttonCopyTable.setText(COPY_SELECTION);
		buttonCopyTable.setEnabled(false);
		buttonCopyTable.addSelectionListener(new CopyListener());
		
		if(dataset.getSamplingMode().equals(L2SamplingMode.WAVE)) {
			Label pressureMsgLabel = new Label(tabComp, SWT.NONE);
			pressureMsgLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
			if(dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_7_0)) {
				pressureMsgLabel.setText(PRESSURE_DATA_SPOT_MSG);
			}else {
				pressureMsgLabel.setText(PRESSURE_DATA_AVG_MSG);
			}
		}
		tabComp.layout(true);
		folder.layout();
		int sampleIndex = dataset.getPlotView().getSelectedSampleIndex();
		if(sampleIndex != -1){
			updateValuesAtSample(sampleIndex);
		}
	}

	public void updateValuesAtSample(final int sampleIndex) {
		// get the channels that at the moment should be displayed
		final List<IRuskinChannel> channels;
		
		if(displayRawChannels){
			channels = dataset.getAllRawChannels();
		} else {
			channels = dataset.getAllEngineeringChannels();
		}
		
		final int n = channels.size();
		// syncExec runs the block on the UI thread and waits for it to finish, since it writes to
		// widgets.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){

			public void run() {
				String[] values = new String[n];
				String[] hexValues = new String[n];
				
				// channels statistics
				String [] calculatedAvg = null;
				String [] calculatedStd = null;
				if(statistics) {
					calculatedAvg = new String[n];
					calculatedStd = new String[n];
				}
				
				// set values to '-', when no data is available
				if(sampleIndex < 0){
					for(int channelIndex = 0; channelIndex < n; channelIndex++){
						
						values[channelIndex] = "-"; //$NON-NLS-1$
						
						if(displayRawChannels && !statistics){
							hexValues[channelIndex] = "-"; //$NON-NLS-1$
						}
						
						if (statistics) {
							calculatedAvg[channelIndex] = "-"; //$NON-NLS-1$
							calculatedStd[channelIndex] = "-"; //$NON-NLS-1$
						}
						if(sample != null && time != null){ // may be null at start up
							sample.setText("-"); //$NON-NLS-1$
							time.setText("-"); //$NON-NLS-1$
						}
					}
				} else {
					// list of breaks
					ArrayList<Break> newBreaksList = dataset.getBreaks(); 
					// remove the break at the start of the dataset from the list
					if(newBreaksList.size()>0 && dataset.getLoggingStart().toDateTime().getMillis() >= newBreaksList.get(0).getStart()){
						newBreaksList.remove(0);
					}
					String sampleNo;
					// Breaks are compared with the first channel's x value at this index, and a
					// break counts when its start is at or before it.
					double sampleAt = channels.get(0).getX(sampleIndex).doubleValue();
					// find the number of breaks before the sample range
					int breaks = 0;
					for(Break b:newBreaksList) {
						if(b.getStart().longValue() <= sampleAt){
							breaks++;
						}
					}
					debugLogger.trace("Setting data view sample to sampleIndex " + sampleIndex + " - breakCount " + breaks); //$NON-NLS-1$ //$NON-NLS-2$
					// take the current sampleIndex from the first and subtract the number of breaks up to and including it
					if(sample != null){ // may be null at start up 
						// The shown sample number is counted from the dataset's first sample and
						// skips one per break at or before this point. For example, first sample
						// 1, sampleIndex 10 and 2 breaks give 9.
						sampleNo = String.valueOf(dataset.getFirstSampleIndex()+sampleIndex-breaks);
						sample.setText(sampleNo);
					}
					// display time text
					if(!dataset.getPlotView().isChannelPlotMode()){
						double sampleTime = channels.get(0).getX(sampleIndex).doubleValue();
						if(time != null){ // may be null at start up
							// The x value is taken as milliseconds since the epoch.
							time.setText(formatter.format(new Date((long)sampleTime)));
						}
					}
					// display channel data for this point in the tab elements ('-' when data is not available)
					int i = 0;
					Boolean allSamplesMissing = true;
					for(IRuskinChannel channel:channels){
						if(channel.getItemCount()>sampleIndex){
							Number number = channel.getY(sampleIndex);
							// Double.equals is used here because it treats NaN as equal to NaN,
							// while a == test against Double.NaN is always false; null and NaN
							// both count as a missing sample.
							if(number != null && !number.equals(Double.NaN)){
								allSamplesMissing = false;
								values[i] = String.format(Locale.ENGLISH, "%.7f",number); //$NON-NLS-1$
							} else {
								values[i]= "-"; //$NON-NLS-1$
							}
							// The hex column exists only for raw channels without statistics,
							// matching setupColumns.
							if(displayRawChannels && !statistics){
								if(number != null && !number.equals(Double.NaN)) {
									double index = number.doubleValue();
									hexValues[i] = dataset.valueToHex(index);
								} else {
									hexValues[i]= "-"; //$NON-NLS-1$
									if(number == null && sample != null && time != null){
										sample.setText("-"); //$NON-NLS-1$
										time.setText("-"); //$NON-NLS-1$
									}
								}
							}
							
							//now work on the statistics
							try {
								if (statistics){
									Boolean nullExists = false;
									double avg=0;
									double st=0;
									ArrayList<Double> samplesList = new ArrayList<Double>();
									// Statistics need sampleIndex to be at least nstat; the window
									// is the nstat samples ending at sampleIndex. For example,
									// nstat 100 at sampleIndex 250 uses indices 151 to 250, and at
									// sampleIndex 80 both cells show '-'.
									if(sampleIndex>=nstat){
										for(int index = 0; index < nstat; index++) {
											// check that all the samples in the range are valid
											if(channel.getY(sampleIndex - index) != null && !channel.getY(sampleIndex - index).equals(Double.NaN)) {
												samplesList.add((Double) channel.getY(sampleIndex - index));
												
											}else{
												// need to set the statistics as '-'
												nullExists = true;
												// One missing sample anywhere in the window blanks
												// both the average and the standard deviation for
												// this channel.
												break;
											}
										}
									}else{
										nullExists = true;
									}
									// if the range contains 'null' values set the values to '-', else calculate standard deviation
									if (nullExists){
										calculatedAvg[i]= "-"; //$NON-NLS-1$
										calculatedStd[i]= "-"; //$NON-NLS-1$
									} else {
										Double[] results = StandardDeviation.calculateAVGandSTD(samplesList);
										avg = results[0];
										st = results[1];
										calculatedAvg[i] = String.format(Locale.ENGLISH, "%.7f", Double.valueOf(avg) ); //$NON-NLS-1$
										calculatedStd[i] = String.format(Locale.ENGLISH, "%.7f", Double.valueOf(st) ); //$NON-NLS-1$
									}
								}
							} catch (Exception e) {
								debugLogger.error(e.getMessage());
							}
							// i advances for every channel in both branches, so each array slot
							// stays aligned with its table row.
							i = i + 1;
						} else {
							// display '-' in each element
							values[i] = "-"; //$NON-NLS-1$
							if(displayRawChannels && !statistics){
								hexValues[i] = "-"; //$NON-NLS-1$
							}
							if(statistics){
								calculatedAvg[i] = "-"; //$NON-NLS-1$
								calculatedStd[i] = "-"; //$NON-NLS-1$
							}
							i = i + 1;
						}
					}
					// If no channel has a value at this sample, the sample number and time are
					// shown as '-'.
					if(allSamplesMissing){
						if(sample != null){
							sample.setText("-"); //$NON-NLS-1$
						}
						if(time != null){
							time.setText("-"); //$NON-NLS-1$
						}
					}
				}
				//Setting all of the Cell Values
				setValues(values, 1);
				if(displayRawChannels && !statistics){
					setValues(hexValues, 2);
				}
				if(statistics) {
					setValues(calculatedAvg, 2);
					setValues(calculatedStd, 3);
				}
				
				//Updating the table to show whatever has been added
				if(cursor != null) {
					cursor.update();
					cursor.redraw();
				}
			}
		});
		// The labels are laid out again so the new sample and time text fits.
		sampleTimeComp.layout();
	}
	
	/**
	 * This method will set all the values of one table column
	 * the numbers must arrive in correct order
	 * 
	 * @param value The array of values to be added, must be in the same order as the table items
	 * @param column The column the values are written to
	 */
	private void setValues(String[] value, int column) {
		// The array is written row by row, so it must not be longer than the table's row count.
		for(int index = 0; index < value.length; index++){
			if(dataTable != null){
				dataTable.getItem(index).setText(column, value[index]);
			}
		}
	}
	
	/**
	 * This sets up the columns that the table uses
	 */
	private void setupColumns(){
		// Removing the columns leaves existing rows laid out for the old columns, so callers
		// rebuild the rows with setupChannels right after.
		for (TableColumn column : dataTable.getColumns()){
				column.dispose();
		}
		
		int columnCount = 0;
		
		TableColumn firstCol = new TableColumn(dataTable, SWT.RIGHT);
		firstCol.setText("Channel"); //$NON-NLS-1$
		
		firstCol.setWidth(22);

		firstCol.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event) {
				buttonCopyTable.setText(COPY_TABLE);
				buttonCopyTable.setEnabled(true);
				dataTable.setSelection(dataTable.getItems());

				isTableSelected = true;
				areColumnsSelected = false;
				areRowsSelected = false;
				isCellSelected = false;
			}
		});
		
		TableColumn secondCol = new TableColumn(dataTable, SWT.RIGHT);
		columnCount++;
		secondCol.setText(VALUE);
		secondCol.setWidth(widestValueCell);
		// columnCount is the table index of the column just added, so a column copy reads the
		// matching cells.
		secondCol.addSelectionListener(new ColumnSelection(COPY_COLUMN, columnCount));
		if(statistics) {
			
			TableColumn avgCol = new TableColumn(dataTable, SWT.RIGHT);
			columnCount++;
			avgCol.setText(AVG_COLUMN);
			avgCol.setWidth(widestValueCell);
			avgCol.addSelectionListener(new ColumnSelection(COPY_COLUMN, columnCount));
			
			TableColumn stdCol = new TableColumn(dataTable, SWT.RIGHT);
			columnCount++;
			stdCol.setText(STD_COLUMN);
			stdCol.setWidth(calibrationCoeffsSizing);
			stdCol.addSelectionListener(new ColumnSelection(COPY_COLUMN, columnCount));
	
		}
		
		// Raw channels with statistics get no third column. Raw without statistics get hex, and
		// engineering channels always get the unit column.
		if(displayRawChannels && !statistics) {
			TableColumn thirdCol = new TableColumn(dataTable, SWT.RIGHT);
			columnCount++;
			thirdCol.setText(HEX_COLUMN);
			thirdCol.addSelectionListener(new ColumnSelection(COPY_COLUMN, columnCount));
			thirdCol.setWidth(widestHexCell);
		} else if (!(displayRawChannels)){
			TableColumn thirdCol = new TableColumn(dataTable, SWT.RIGHT);
			columnCount++;
			thirdCol.setText(UNIT_COLUMN);
			thirdCol.setWidth(50);
			thirdCol.addSelectionListener(new ColumnSelection(COPY_COLUMN, columnCount));
		}
		
		dataTable.layout();
	}
	
	/**
	 * This creates the channels in the table. Once it creates the correct number of
	 * lines in the axis it can change one of the TableItems to have the channel name
	 * on it. It then sets the value to '-' so that there is filler text in the table
	 * until data has been transferred. 
	 */
	private void setupChannels() {
		
		for(TableItem item : dataTable.getItems()){
			item.dispose();
		}
		List<IRuskinChannel> channels;
		
		// raw or engineering?
		if(displayRawChannels){
			channels = dataset.getAllRawChannels();
		} else {
			channels = dataset.getAllEngineeringChannels();
		}
		
		for(IRuskinChannel currentChannel : channels){
			
			TableItem newItem = new TableItem(dataTable, SWT.NONE);
			newItem.setText(0, currentChannel.getLabel());
			
			// temp ends as the last column to fill with '-'. In engineering mode the unit goes one
			// column after it. For example, with statistics on that gives dashes in 1 to 3 and the
			// unit in 4. Without statistics it gives a dash in 1 and the unit in 2.
			int temp = 1;
			if(statistics) {
				temp= temp+2;
			}
			if (displayRawChannels){
				temp = temp+1;
			}else {
				newItem.setText(temp+1, currentChannel.getType().getUnit());
			}
			
			for(int index = 1; index < temp+1; index++){
				newItem.setText(index, "-"); //$NON-NLS-1$
			}
						
			// Get the preference store and the correct colour for this channel
			String key = PreferenceConstants.CHANNELS_KEY[channels.indexOf(currentChannel)%8];
			Color color = colorRegistry.get(key);
			// The colour is built from the preference string the first time it is used and then
			// reused from the registry.
			if(color == null || color.isDisposed()) {
				RGB rgb = StringConverter.asRGB(store.getString(key));
				colorRegistry.put(key, rgb); 
				color = colorRegistry.get(key);
			}
			newItem.setForeground(color); 
		} 
		dataTable.getColumn(0).pack(); 
	}
	
	/**
	 * Sorts a array of integers of any size
	 * 
	 * @param a The values to be sorted
	 * 
	 * @return Returns the array of integer values exactly how it came in but sorted
	 */
	private int[] sortArray(int a[]) {
		// Bubble sort in place, ascending; the same array is returned.
		for (int i = 0; i < a.length; i++) {
			for (int j = 1; j < a.length; j++) {
				if (a[j-1] > a[j]) {
					// this is the bubble sort
					int temp = a[j]; //Temporarily store the
					a[j] = a[j-1]; //swap the values
					a[j-1] = temp; //over
				}
				
			}
			
		}
		return a;
	}
	
	/**
	 * This will place the contents of the selected table into the clipboard
	 */
	private void performCopy() {
		//Create the Clipboard
		Clipboard clipboard = new Clipboard(dataTable.getDisplay());
		//The string buffer will store everything that needs to be added to the clipboard
		textData = new StringBuffer();
		
		// A column copy takes every row, not only the selected ones, with no newline after the
		// last row.
		if(areColumnsSelected) {
			TableItem items[] = dataTable.getItems();
			for(int index = 0; index < items.length; index++){
				TableItem item = items[index];
				textData.append(item.getText(selectedColumnIndex));
				if(index+1 < items.length){
					textData.append("\n"); //$NON-NLS-1$
				}
			}
		
		} else {
			int selectedIndex[];
			
			selectedIndex = dataTable.getSelectionIndices();
			// Rows are put in ascending order so copied text keeps the table's row order.
			selectedIndex = sortArray(selectedIndex);
			
			// Gets the values from the selected rows
			for(int index = 0; index < selectedIndex.length; index++){
				TableItem item = dataTable.getItem(selectedIndex[index]);
				
				if(isCellSelected){
					textData.append(item.getText(selectedColumnIndex));
					
				} else if(isTableSelected || areRowsSelected) {
					textData.append(item.getText(0));
					
					for(int columnIndex = 1; columnIndex < dataTable.getColumnCount(); columnIndex++){
						// Cells within a row are separated by tabs, and rows by newlines.
						textData.append("\t"+item.getText(columnIndex)+""); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if(index+1 < selectedIndex.length){
						textData.append("\n"); //$NON-NLS-1$
					}
				
				} else if(areColumnsSelected) {
					textData.append(item.getText(selectedColumnIndex));
					
					if(index+1 < selectedIndex.length){
						textData.append("\n"); //$NON-NLS-1$
					}
				}
			}
		}
		
		// Get the text transfer with an instance of it
		TextTransfer transfer = TextTransfer.getInstance();
		clipboard.setContents(new Object[] {textData.toString()},
			new Transfer[] {transfer});
		clipboard.dispose();
	}
	
	protected class ColumnSelection extends SelectionAdapter{

		private String columnHeader;
		private int columnNumber;
		
		/**
		 * Constructor for a table selection of a column
		 * 
		 * @param header	The text of the button for the column that was selected
		 * @param number	The number of the column that was selected
		 */
		public ColumnSelection(String header, int number){
			this.columnHeader = header;
			this.columnNumber = number;
		}
		
		public void widgetSelected(SelectionEvent event) {
			
			//Change the text of the copy button to be Column
			buttonCopyTable.setText(columnHeader);
			//Enable the button
			buttonCopyTable.setEnabled(true);
			//Set the selection back to the 0 cell
			dataTable.setSelection(0);
			//Move the cursor to the corrisponding column...
			cursor.setSelection(0, columnNumber);
			
			//Set the control booleans
			areColumnsSelected = true;
			areRowsSelected = false;
			isCellSelected = false;
			isTableSelected = false;
			selectedColumnIndex = columnNumber;
		}
	}
	
	/**
	 * This causes the copy to clipboard to take effect when the button is hit
	 */
	private class CopyListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			performCopy();							
		}
	}
	
}

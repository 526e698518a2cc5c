/*
 * Builds the calibration side tab for a two-channel logger view when the view is not live, and
 * otherwise falls back to the base tabs. Each checked table row holds a sample index, the mean and
 * standard deviation of the first channel over a window of nstat samples ending there, and the
 * mean and standard deviation of the second channel over the same time span. After each update,
 * the rows that hold a sample index are sent to the chart panel as calibration points, and the
 * coefficients are refit from rows that have both means. Save writes one marker per filled row,
 * then a calibration that links those markers to newCoeffs. fillCalibrationSection must run before
 * any update method, because those methods use the table, viewer, buttons and text fields that it
 * creates.
 */
package com.jalrivio.ruskin.charting.logger2.views.tcal;

import com.jalrivio.ruskin.charting.logger2.views.L2AbstractPlotView;
import com.jalrivio.ruskin.charting.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.charting.logger2.views.side.L2DataComposite;
import com.jalrivio.ruskin.charting.views.SWTUtils;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.tcal.L2TCalRuskinDataset;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.utils.DataSetUtils;
import com.jalrivio.ruskin.ui.charting.views.tcal.TCalCalibrationPointProvider;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.joda.time.LocalDateTime;

/**
 * Replaces the base composite's tab creation, coefficient fit, residual calculation and
 * mouse-driven updates with versions that pair a raw channel with a reference channel.
 */
public class L2TCalStaticDataComposite extends L2DataComposite {

	/**
	 * All setup is left to the base constructor.
	 */
	public L2TCalStaticDataComposite(Composite comp, int style, L2RuskinChartPanel chartPanel, boolean tabCollapsed, L2AbstractPlotView plotview) {
		super(comp, style, chartPanel, tabCollapsed, plotview);
	}

	@Override 
	protected void createTabs(){
		// The calibration tab has to exist before it is filled, because fillCalibrationSection
		// attaches its composite with calibrationTab.setControl.
		if (!this.live){
			this.createCalibrationSectionTab();
			this.fillCalibrationSection(); 
		}
		else 
			super.createTabs();
	}

	@Override 
	protected void fillCalibrationSection() {
		///////////////////////CALIBRATION Coeffsfor maintab row////////////////////////////////////////
		caltabMainComp = new Composite(this.folder, SWT.NONE);
		// The minimum height follows the chart panel's current height, so the tab is at least as
		// tall as the chart beside it.
		caltabgd = new GridData(GridData.FILL, GridData.FILL, true, true);
		caltabgd.minimumWidth = 300;
		caltabgd.minimumHeight = this.chartPanel.getHeight();
		caltabMainComp.setLayout(new GridLayout(2, false));
		caltabMainComp.setLayoutData(caltabgd);
		this.calibrationTab.setControl(caltabMainComp);
	
		//figure out the widest cell in the both the value and hex columns on the table column
		Label dummy = new Label(caltabMainComp,SWT.NONE);
		// A throwaway label measures sample strings so columns can be sized in pixels; the value
		// and hex widths get 10 pixels of padding on top of the measured width.
		String str = "-99999.9999";
		dummy.setText(str);

		widestValueCell = dummy.computeSize(-1, -1).x + 10;
		str = "0xABCDEF";
		dummy.setText(str);
		widestHexCell = dummy.computeSize(-1, -1).x + 10;

		str = "-999.9999E-99";
		dummy.setText(str);
		calibrationCoeffsSizing = dummy.computeSize(-1, -1).x;

		str = "9.9999E9";
		dummy.setText(str);
		// The minimum coefficient width is applied to each of the four coefficient text fields
		// created further down.
		calibrationCoeffsMinSizing = dummy.computeSize(-1, -1).x;
		// The label is disposed so that it does not take up a cell in the two-column grid.
		dummy.dispose();

		// Both values are passed to GenerateCalibrationCoefficients.CalculateCoefficients when the
		// fit runs.
		this.calibrationOrder = 3;
		this.isTempChannel = true;
		/////////////////////CALIBRATION TAB///////////////////////////////////////////
		Composite calnComp = new Composite(caltabMainComp, SWT.NONE);
		GridData calnGD=new GridData(SWT.FILL, SWT.FILL, false,false,2,1);
		calnGD.minimumHeight = this.chartPanel.getHeight();
		calnComp.setLayout(new GridLayout(3, false));
		calnComp.setLayoutData(calnGD);

		//get this values from the plot
		this.calnstat = plot.getStdSampleSize();
		// All three window sizes start from the plot's sample size. originalCalNstat is kept
		// unchanged so that "Original points" can restore it.
		this.nstat = this.calnstat;
		this.originalCalNstat = this.calnstat;
		
		calnstatLabel = new Label(calnComp, SWT.NONE);
		calnstatLabel.setText(Messages.DataComposite_5);
		calnstatLabel.setEnabled(true);
		
		calSpinner = new Spinner(calnComp, SWT.BORDER);
		calSpinner.setToolTipText(Messages.DataComposite_6);
		// The window size is limited to 2 through 1000 samples. calibrationSizeSelectionListener
		// is inherited from the base composite.
		calSpinner.setMinimum(2);
		calSpinner.setMaximum(1000);
		calSpinner.setSelection(this.calnstat);
		calSpinner.setEnabled(true);
		calSpinner.addListener(SWT.Selection, this.calibrationSizeSelectionListener);
		// The chart panel gets the same window size and is switched into calibration drawing with
		// averages shown.
		this.getChartPanel().setSTDSampleSize(this.calnstat);
		this.getChartPanel().setDrawAvg(true);
		this.getChartPanel().setNStat(this.calnstat);
		this.getChartPanel().setisCalibration(true);

		// SWT.CHECK gives each row a checkbox, and the check state decides which rows keep their
		// data.
		calibrationTable = new Table(caltabMainComp, SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		GridData calibrationTableData = new GridData(GridData.FILL, GridData.FILL, true, true);
		
		calibrationTable.setLayoutData(calibrationTableData);
		calibrationTable.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event){
				// Only checkbox toggles are handled here. Plain row selection is left to the
				// mouse-up listener.
				if (event.detail == SWT.CHECK){
					// In single-point mode every row after the first is unchecked and greyed, and
					// row 0 is selected, so only the first row can hold a point.
					if(L2TCalStaticDataComposite.this.isSinglePointCalibration){
						for (int j = 1; j < L2TCalStaticDataComposite.this.calibrationTable.getItemCount(); j++){
							L2TCalStaticDataComposite.this.calibrationTable.getItem(j).setChecked(false);
							L2TCalStaticDataComposite.this.calibrationTable.getItem(j).setGrayed(true);
							L2TCalStaticDataComposite.this.calibrationTable.getItem(j).setBackground(L2TCalStaticDataComposite.GRAY);
						}
						
					L2TCalStaticDataComposite.this.calibrationTable.setSelection(0);
					L2TCalStaticDataComposite.this.calibrationTableViewer.refresh();
					}
					
					TableItem[] tableItems = L2TCalStaticDataComposite.this.calibrationTable.getItems();
					// The list of calibration points is rebuilt from scratch on every toggle. The
					// loop assumes the table has at least calPoints rows.
					L2TCalStaticDataComposite.this.calPointsList = new ArrayList<Integer>();
					
					for (int i = 0; i< L2TCalStaticDataComposite.this.calPoints; i++){ //for each row in the table
						
						TableItem tableItem = tableItems[i];
					
						// The toggled row becomes the selected row, so the next chart update
						// writes its statistics into that row.
						if(event.item == tableItem){
							L2TCalStaticDataComposite.this.calibrationTable.setSelection(i);
							L2TCalStaticDataComposite.this.calibrationTable.setSelection(i);
							L2TCalStaticDataComposite.this.calibrationTableViewer.refresh();
						}
						// Element 0 of the row data is the sample index. A checked row without one
						// is skipped.
						Object[] tableColumnData = (Object[])tableItem.getData();
						
						if(L2TCalStaticDataComposite.this.isSinglePointCalibration){
							// In single-point mode row 0 is forced back to checked on every pass,
							// so it cannot be unchecked.
							tableItems[0].setChecked(true);
						if(tableItems[i].getChecked()){
							if(tableColumnData[0] == null)
								continue;
							else
								L2TCalStaticDataComposite.this.calPointsList.add((Integer)tableColumnData[0]);
						}
						else{
							
							// Unchecking a row clears all six fields. The row then leaves the
							// calibration points and no longer counts in calculateCoefficients.
							L2TCalStaticDataComposite.this.calibrationData[i][0] = null;
							L2TCalStaticDataComposite.this.calibrationData[i][1] = null;		
							L2TCalStaticDataComposite.this.calibrationData[i][2] = null;
							L2TCalStaticDataComposite.this.calibrationData[i][3] = null;
							L2TCalStaticDataComposite.this.calibrationData[i][4] = null;
							L2TCalStaticDataComposite.this.calibrationData[i][5] = null;	
							
							L2TCalStaticDataComposite.this.calibrationTableViewer.refresh();
						}
						}// for single point
						else{
							
							if(tableItems[i].getChecked()){
								if(tableColumnData[0] == null)
									continue;
								else
									L2TCalStaticDataComposite.this.calPointsList.add((Integer)tableColumnData[0]);
							}
							else{
								L2TCalStaticDataComposite.this.calibrationData[i][0] = null;
								L2TCalStaticDataComposite.this.calibrationData[i][1] = null;		
								L2TCalStaticDataComposite.this.calibrationData[i][2] = null;
								L2TCalStaticDataComposite.this.calibrationData[i][3] = null;
								L2TCalStaticDataComposite.this.calibrationData[i][4] = null;
								L2TCalStaticDataComposite.this.calibrationData[i][5] = null;	
								
								L2TCalStaticDataComposite.this.calibrationTableViewer.refresh();
							}
						}
						
					}
					
					// The checked sample indices go to the chart as an array, and a CURSOR display
					// change plus a redraw shows them. No refit happens here; the coefficients are
					// recalculated on the next call to updateTCalValuesAtSample.
					Integer[] calPointsArray = new Integer[L2TCalStaticDataComposite.this.calPointsList.size()];
					for (int i = 0; i < calPointsArray.length; ++i)
					    calPointsArray[i] = L2TCalStaticDataComposite.this.calPointsList.get(i);
					L2TCalStaticDataComposite.this.getChartPanel().setCalibrationPoints(calPointsArray);
					L2TCalStaticDataComposite.this.getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
					L2TCalStaticDataComposite.this.getChartPanel().forceRedraw();
					L2TCalStaticDataComposite.this.calibrationTableViewer.refresh();
					
				}
			}
		});
		
		calibrationTableViewer = new TableViewer(this.calibrationTable);
		// The viewer wraps the table created above, and its layout data makes the table span both
		// grid columns.
		final GridData calibrationTableViewerData = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 2);
		calibrationTableViewerData.horizontalSpan = 2;
		calibrationTableViewer.getTable().setLayoutData(calibrationTableViewerData);
		

		// Columns must exist before setInput so the label provider has cells to fill.
		setupCalibrationTableColumns();
		
		TCalCalibrationPointProvider provider =  new TCalCalibrationPointProvider();
		calibrationTableViewer.setContentProvider(provider);
		
		calibrationTableViewer.setLabelProvider(provider);
		
		// The input is the calibrationData array itself, so writes made later in
		// updateTCalValuesAtSample show up after a refresh.
		calibrationTableViewer.setInput(this.calibrationData);
		
		//check the table items that already hold a calibration point
		TableItem[] tableItems = calibrationTable.getItems();
		// Rows that already hold a sample index start checked. The loop indexes calibrationData by
		// table row.
		for(int i = 0; i< tableItems.length; i++){
			TableItem tableItem = tableItems[i];
			if (calibrationData[i][0] != null){
				tableItem.setChecked(true);
				
			}
		}
		
		// On mouse-up the chart's trace line moves to the selected row's sample.
		this.calibrationTable.addListener(SWT.MouseUp, new TCalTableEditorClickListener());
			
		// Buttons section
		Composite buttonComp = new Composite(caltabMainComp, SWT.NONE);
		GridData buttonsGD = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 2);
		GridLayout buttonCompLayout = new GridLayout(3, false);
		buttonCompLayout.verticalSpacing = 0;
		buttonCompLayout.marginTop = 0;
		buttonCompLayout.marginBottom = 0;
		buttonComp.setLayout(buttonCompLayout);

		buttonComp.setLayoutData(buttonsGD);

		// "Original points" and "Find plateaus" start disabled and are enabled below, depending on
		// whether the plot already has calibration points.
		this.resetPoints = new Button(buttonComp, SWT.PUSH);
		this.resetPoints.setText("Original points");
		this.resetPoints.setEnabled(false);
		this.resetPoints.addSelectionListener(new ResetPointsListener());
		

		this.generatePoints = new Button(buttonComp, SWT.PUSH);
		this.generatePoints.setText("Find plateaus");
		this.generatePoints.setEnabled(false);
		this.generatePoints.addSelectionListener(new TCalGeneratePointsListener());
		
		Label buttonSpacerLabel = new Label(buttonComp, SWT.NONE);
		// Save is enabled only after an update that targeted a row, or after plateau generation
		// that produced a fit. It is disabled again at the end of this method.
		calibrationSave = new Button(buttonComp, SWT.PUSH);
		GridData btnCalibrationSaveGridData = new GridData();
		calibrationSave.setLayoutData(btnCalibrationSaveGridData);
		calibrationSave.setText("Save");
		calibrationSave.addSelectionListener(new CalibrationSaveListener());

		// end of buttons section

		newCalComp = new Group(caltabMainComp, SWT.NONE);
		GridData calGD = new GridData(SWT.LEFT,GridData.FILL,false,true,2,1);
		GridLayout calLayout = new GridLayout(4,false);
		calLayout.horizontalSpacing = 1;
		calLayout.marginLeft = 0;
		calLayout.marginRight = 0;
		newCalComp.setLayout(calLayout);
		newCalComp.setLayoutData(calGD);

		// Four read-only fields show the fitted coefficients. newCals and newCoeffs are both
		// indexed 0 to 3.
		for(int i = 0;i<4;i++){
			newCals[i] = new Text(newCalComp, SWT.BORDER);
			newCalsGD[i] = new GridData();
			newCalsGD[i].minimumWidth = calibrationCoeffsMinSizing;
			newCals[i].setLayoutData(newCalsGD[i]);
			newCals[i].setText(emptyPlaceholder);
			newCals[i].setEditable(false);
			newCals[i].setEnabled(true);
			newCals[i].setToolTipText("Newly calculated calibration coefficients");
		}

		caltabMainComp.layout(true);
		newCalComp.layout(true);

		
		// The clipboard is created only once, even if the section is filled again.
		if(this.calibrationCoeffsClipboard == null)
			this.calibrationCoeffsClipboard = new Clipboard(this.calibrationTable.getDisplay());

		// Each existing calibration point i checks row i. Its sample index is turned into a screen
		// x position and passed to updateTCalValuesAtSample, so the row fills as if the user had
		// clicked there. Example: points {120, 480} fill rows 0 and 1.
		Integer[] calArray = this.plot.getCalibrationPoints();
		if (calArray != null){
			for (int i = 0; i < calArray.length; i++){
				this.calibrationTable.getItem(i).setChecked(true);
				this.calibrationTable.setSelection(i);
				// In channel plot mode the domain axis lies on the left edge, so pixel conversion
				// must use LEFT instead of BOTTOM.
				RectangleEdge domainAxisLocation = this.getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
				final XYPlot xyplot = this.getChartPanel().getChart().getXYPlot();
				ValueAxis domAxis = xyplot.getDomainAxis();
				Rectangle2D dataArea = SWTUtils.toAwtRectangle(this.getChartPanel().getScreenDataArea());
				// The x value of sample calArray[i] in series 0 of dataset 0 is converted to a
				// Java2D pixel inside the current screen data area.
				Double xDbl = domAxis.valueToJava2D(this.chartPanel.getChart().getXYPlot().getDataset(0).getXValue(0, calArray[i]), dataArea, domainAxisLocation);
				updateTCalValuesAtSample(xDbl, i);
			}

			this.resetPoints.setEnabled(true); 
			this.generatePoints.setEnabled(true);
		}
		else{
			this.generatePoints.setEnabled(true); //there are no pre-existing cal points, so allow for generating them
		}

		// Clearing the selection means later mouse moves reach updateTCalValuesAtSample with row
		// -1, so they do not overwrite any row.
		this.channelIndx = 0;
		this.calibrationTable.setSelection(-1);
		IRuskinChannel c = this.chartPanel.getVisibleChannels().get(this.channelIndx);
		// The x values are in milliseconds. sampleRate is the spacing of the first two samples in
		// whole seconds: 1000 ms gives 1, while 500 ms gives 0 because of integer division.
		Long l1 = ((Double)c.getX(0)).longValue();
		Integer i1 = l1.intValue();
		l1 = ((Double)c.getX(1)).longValue();
		Integer i2 = l1.intValue();

		this.sampleRate = (i2 - i1)/1000;

		caltabMainComp.layout(true);
		// Save ends up disabled even if restoring the points above enabled it.
		this.calibrationSave.setEnabled(false);
	}

	@Override 
	protected void createCalibrationSectionTab(){
		super.createCalibrationSectionTab();
	}
	
	
	/**
	 * Existing columns are disposed first, so calling this again does not add duplicates. The five
	 * columns are sized with widestValueCell, so the measurement in fillCalibrationSection must
	 * come first.
	 */
	protected void setupCalibrationTableColumns(){
		for(TableColumn tableColumn : this.calibrationTable.getColumns())
			tableColumn.dispose();
		TableColumn tcAliasColumn;
		TableColumn tcRawAVGColumn;
		TableColumn tcRawSTDColumn;
		TableColumn tcRefAVGColumn;
		TableColumn tcIndxColumn;

		int indx = 0;
		tcIndxColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		tcIndxColumn.setText(Messages.DataComposite_36);
		tcIndxColumn.setWidth(widestValueCell);
		// The index given to ColumnSelection is the column's position, counting up from 0 to 4.
		tcIndxColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, indx));

		tcAliasColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		indx++;
		tcAliasColumn.setText(Messages.DataComposite_38);
		tcAliasColumn.setWidth(widestValueCell);
		tcAliasColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, indx));

		tcRawAVGColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		indx++;
		tcRawAVGColumn.setText(Messages.DataComposite_REAL_AVG_LABEL);
		tcRawAVGColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, indx));
		tcRawAVGColumn.setWidth(widestValueCell);

		tcRawSTDColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		indx++;
		tcRawSTDColumn.setText(Messages.DataComposite_REAL_STD_LABEL);
		tcRawSTDColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, indx));
		tcRawSTDColumn.setWidth(widestValueCell);

		tcRefAVGColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		indx++;
		tcRefAVGColumn.setText(Messages.DataComposite_RESIDUAL_LABEL);
		tcRefAVGColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, indx));
		tcRefAVGColumn.setWidth(widestValueCell);

		this.calibrationTable.setHeaderVisible(true);
		this.calibrationTable.setLinesVisible(true);
		
		// After the rebuild, a FocusOut event is sent to this composite's own listeners.
		this.notifyListeners (SWT.FocusOut,  new Event());
	}

	
	/**
	 * forceX is a screen pixel on the domain axis, and null means reuse lastvalue. itemIndx is the
	 * table row to fill, or -1 to refresh without writing any row.
	 */
	public void updateTCalValuesAtSample(Double forceX, int itemIndx){
		if(this.calibrationTable == null)
			return;
		this.statistics = true;

		Double xDbl;
		if (forceX == null){
			xDbl = (double)this.lastvalue;
		}
		else{
			xDbl = forceX;
			// lastvalue keeps the pixel truncated to an int, so the Integer overload and later
			// null calls reuse that position.
			this.lastvalue = xDbl.intValue();
		}

		final XYPlot xyplot = this.chartPanel.getChart().getXYPlot();
		double yValue;
		// With no dataset on the plot there is nothing to measure, and the table is left as it is.
		if(xyplot.getDatasetCount()<1)
			return;
		final XYDataset primaryDataset = xyplot.getDataset(0);
		List<IRuskinChannel> channels = this.chartPanel.getVisibleChannels();

		RectangleEdge domainAxisLocation = this.getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
		ValueAxis domAxis = this.getChartPanel().getChart().getXYPlot().getDomainAxis();
		Rectangle2D dataArea = SWTUtils.toAwtRectangle(this.getChartPanel().getScreenDataArea());
		// The pixel becomes a domain value, and the nearest sample in dataset 0 is found. A
		// negative index skips the whole update.
		yValue = domAxis.java2DToValue(xDbl, dataArea, domainAxisLocation);
		int itemSuggested = DataSetUtils.findNearestSampleValue(primaryDataset, yValue);

		if (itemSuggested >= 0) {
			//Work out the number of breaks before item "i" in the dataset
			ArrayList<Break> breaks = this.chartPanel.getRuskinDataset().getBreaks();
			
			// A first break that starts at the logging start is dropped. breakIndx then counts the
			// breaks that start at or before the sample's x value, and it is only used for the
			// trace log.
			if(breaks.size() > 0){
				if( this.chartPanel.getRuskinDataset().getLoggingStart().toDateTime().getMillis() == breaks.get(0).getStart())
					breaks.remove(0);			}
			
			double xItem = primaryDataset.getX(0, itemSuggested).doubleValue();
			
			int breakIndx = 0;
			for (Break startBreak : breaks){
				if (startBreak.getStart() <= xItem)
					breakIndx += 1;
			}
			
			debugLogger.trace("Setting data view sample to item " +  itemSuggested + " - breakCount " +breakIndx);

			Integer combinedEndItemWhenNull = null;
			Integer elapasedTransitTime = 0;
			
			Integer calculationWidth = 0;
			Double avgValue = null;
			Double stdValue = null;
			Double refAvg = null;
			
			
			// Only the first two visible channels are processed. Channel 0 supplies the raw mean
			// in column 1, and channel 1 supplies the reference mean in column 3, which
			// calculateCoefficients fits against each other.
			int numberChannels = 2;
			
			for (int c = 0; c < numberChannels; c++) {//foreach channel
				//Get the single channel dataset
				IRuskinChannel channel = channels.get(c);
				XYDataset channelDataset = xyplot.getDataset(c);

				//statistics
				//after finding all the values that have the nearest item index, find the one with the smallest x difference
				itemSuggested = DataSetUtils.findNearestSampleValue(channelDataset, new Double(yValue).doubleValue());

				// A zero span marks the first pass; the first branch sets it to the window's time
				// span.
				if(elapasedTransitTime == 0){ //first channel
					Long millis = ((Double)channel.getX(itemSuggested)).longValue();
					// The window end is nstat samples back on the first channel (or the first
					// sample, if fewer precede it), and its span in
					// milliseconds limits the second channel's window. Example: nstat 30 at 1 s
					// spacing gives 30000 ms.
					Double endXValue = (Double)channel.getX(Math.max(itemSuggested -this.nstat, 0)); 
					Long millis2 =  endXValue.longValue();
					elapasedTransitTime  = new  Long(millis - millis2).intValue();

					// sampleRate is taken again from the gap to the previous sample, in whole
					// seconds, and is left unchanged at index 0.
					Double nextXValue = (Double)channel.getX(Math.max(itemSuggested-1, 0)); 
					Long millis3 =  nextXValue.longValue();
					if (itemSuggested > 0)
						this.sampleRate = (millis.intValue() - millis3.intValue()) / 1000; //sampleRate used in calibration set

					// The window covers nstat samples back from the chosen one, inclusive: nstat
					// 30 at item 100 uses samples 71 to 100. Fewer than nstat preceding samples,
					// or any null y value from a break, leaves the mean and std null.
					calculationWidth = this.nstat;

					try {
						Boolean allWithinBreaks = true;
						ArrayList<Double> yValues = new ArrayList<Double>();
						if(itemSuggested >= calculationWidth){
							for (int d = 0; d < calculationWidth; d++) {
								Number yNumberValue = channel.getY(itemSuggested - d);
								if (yNumberValue == null){
									allWithinBreaks = false;
									break;
								}
								yValues.add((Double) yNumberValue);
							}
						}
						else
							allWithinBreaks = false;

						if(!allWithinBreaks){
							avgValue = null;
							stdValue = null;
						}
						else{
							// calculateAVGandSTD returns the mean at index 0 and the standard
							// deviation at index 1.
							Double[] returnValues = StandardDeviation
									.calculateAVGandSTD(yValues);
							avgValue = returnValues[0];
							stdValue = returnValues[1];
						}
					} catch (Exception e) {
						// On an exception the message is logged, and the values keep whatever they
						// held before.
						debugLogger.error(e.getMessage());
					}
				}
				else{ //for a second channel
					// The second channel walks back from its own nearest sample until the time gap
					// exceeds the first channel's span, and the width becomes d-1. Example: a
					// 30000 ms span at 2 s spacing first exceeds at d=16, giving a width of 15. If
					// the gap is never exceeded, the width stays nstat.
					combinedEndItemWhenNull = itemSuggested;

					Long millis = ((Double)channel.getX(combinedEndItemWhenNull)).longValue();
					for (int d = 0; d < elapasedTransitTime; d++) {
						
						// Running past sample 0 also ends the walk, with a width of d-1.
						if (combinedEndItemWhenNull - d < 0){
							calculationWidth = d - 1;
							elapasedTransitTime = 0;
							break;
						}
						
						Double endXValue = (Double)channel.getX(combinedEndItemWhenNull - d); 
						Long millis2 =  endXValue.longValue();
						Long elapasedTransitTime2  = new  Long(millis - millis2);

						if (elapasedTransitTime2.intValue() > elapasedTransitTime){
							calculationWidth = d - 1;
							elapasedTransitTime = 0;
							break;
						}
					}
					try {
						// In this branch the flag is true when the window is incomplete, either
						// because of a null y value or too few samples. In that case avgValue and
						// stdValue are cleared, and refAvg keeps its previous value.
						Boolean allWithinBreaks = false;
						ArrayList<Double> yValues;

						yValues = new ArrayList<Double>();
						if (combinedEndItemWhenNull >= calculationWidth){
							for (int d = 0; d < calculationWidth; d++) {
								Object yObject = channel.getY(combinedEndItemWhenNull
										- d);
								if (yObject == null) {
									allWithinBreaks = true;
									break;
								} else {
									yValues.add((Double) yObject);
								}
							}
						}
						else{
							allWithinBreaks = true;
						}

						if (allWithinBreaks) {
							avgValue = null;
							stdValue = null;
						} else {
							Double[] stdandavg = StandardDeviation.calculateAVGandSTD(yValues);
							refAvg = stdandavg[0];
							stdValue = stdandavg[1];
						}
					} catch (Exception e) {
						debugLogger.error(e.getMessage());
					}
				}
				
				//set calibration points table row
				if (itemIndx >= 0){
					if (this.calibrationTable.getItem(itemIndx).getChecked()) {
						if(c == 0){
							this.calibrationData[itemIndx][0] = itemSuggested;
							this.calibrationData[itemIndx][1] = avgValue;
							this.calibrationData[itemIndx][2] = stdValue;
						}
						
						this.calibrationData[itemIndx][3] = refAvg;
						this.calibrationData[itemIndx][5] = stdValue;
					}
				}
			}

			this.calibrationTableViewer.refresh();
			// The calibration points are rebuilt from every row among the first calPoints rows
			// that holds a sample index; unchecked rows were cleared earlier, so they drop out.
			TableItem[] tableItems = this.calibrationTable.getItems();

			this.calPointsList = new ArrayList<Integer>();
			for (int i = 0; i< this.calPoints; i++){
				TableItem tableItem = tableItems[i]; 
				Object[] tableColumnData = (Object[])tableItem.getData();
				if(tableColumnData[0] == null)
					continue;
				else
					this.calPointsList.add((Integer)tableColumnData[0]);

			}

			Integer[] calPointsArray = new Integer[this.calPointsList.size()];
			for (int i = 0; i < calPointsArray.length; ++i)
			    calPointsArray[i] = this.calPointsList.get(i);
			
			this.getChartPanel().setCalibrationPoints(calPointsArray);

			// Save is turned on whenever a row was targeted. The fit below turns it off again if
			// fewer than four rows qualify.
			if(itemIndx != -1){
				this.calibrationSave.setEnabled(true);
			}


			calculateCoefficients();
		}
	}




	/**
	 * Converts a pixel to a Double for the main overload. With null, lastvalue is used, the same
	 * as the Double overload would do.
	 */
	public void updateTCalValuesAtSample(Integer forceX, int itemIndx){
		Double forceXDbl;

		if (forceX == null){
			forceXDbl = (double)this.lastvalue;
		}
		else{
			forceXDbl = forceX.doubleValue();
		}

		updateTCalValuesAtSample(forceXDbl, itemIndx);
	}



	
	@Override 
	protected void calculateCoefficients() {
		double[] coeffs = (double[]) null;
		String errorString = "" ;

		Integer notNullCalibrationPoints = 0;
		for (int cal = 0; cal < this.calPoints; cal++) {
			// A row counts as a point only if it has a sample index, a raw mean and a reference mean.
			if ((this.calibrationData[cal][3] != null)
					&& (this.calibrationData[cal][0] != null) && (this.calibrationData[cal][1] != null)) {
				notNullCalibrationPoints++;
			}
		}
		
		if (notNullCalibrationPoints>0){
			double[] resistance = new double[notNullCalibrationPoints];
			double[] temperature = new double[notNullCalibrationPoints];
			
			int index = 0;
			for (int i = 0; i < this.calPoints; i++) {
				if ((this.calibrationData[i][3] != null)&& (this.calibrationData[i][0] != null) && (this.calibrationData[i][1] != null)) {
					resistance[index] = (Double)this.calibrationData[i][1];
					temperature[index] = (Double)this.calibrationData[i][3];
					index++;
				}
			}
			// With one to three points the fit is skipped, so coeffs stays null. The fields then
			// show the placeholder with the error as a tooltip, and newCoeffs is nulled.
			if(resistance.length <4){
				this.calibrationSave.setEnabled(false);
				errorString = "A minimum of 4 points are needed for calibration";
			}
			else
				coeffs = GenerateCalibrationCoefficients.CalculateCoefficients(resistance, temperature, this.isTempChannel, this.calibrationOrder);
			
			for (int i = 0; i<this.newCals.length; i++){
				if (coeffs == null){
					this.newCals[i].setText(emptyPlaceholder);
					this.newCals[i].setToolTipText(errorString);
					this.newCoeffs[i] = null;
				}
				else{
					// A fit that returns fewer than four coefficients is padded, and the missing
					// ones are shown and stored as 0.0.
					if (i < coeffs.length){
						this.newCals[i].setText(StandardDeviation.formatEngineeringNotation(coeffs[i]));
						this.newCoeffs[i] = coeffs[i]; 
						this.newCals[i].setToolTipText("");
					}
					else{
						this.newCals[i].setText(StandardDeviation.formatEngineeringNotation(0.0));
						this.newCoeffs[i] = 0.0; 
						this.newCals[i].setToolTipText("");
					}
				}
			}
			caltabMainComp.layout(true);
			newCalComp.layout(true);

			// Residuals are computed only when a fit exists.
			if (coeffs!=null){
				this.calculateResiduals();
			}

			this.calibrationTableViewer.refresh();
		}
		else{
			this.calibrationSave.setEnabled(false);
		}
	}
	
	
	
	@Override 
	public void updateValuesAtMouse(Integer forceX) {
	    int x;
	
	    if (forceX==null){
	    	x = this.lastvalue;
	    }
	    else{
	    	x = forceX.intValue();
	    	this.lastvalue = x;
	    }
	
	    RectangleEdge domainAxisLocation = this.getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
	    ValueAxis domAxis = this.getChartPanel().getChart().getXYPlot().getDomainAxis();
	    Rectangle2D dataArea = SWTUtils.toAwtRectangle(this.getChartPanel().getScreenDataArea());
	    double yValue = domAxis.java2DToValue((double)x, dataArea, domainAxisLocation);

	    final XYPlot xyplot = this.chartPanel.getChart().getXYPlot();
		XYDataset primaryDataset = xyplot.getDataset(0);
		
		int rowIndx = -1;
		if (this.calibrationTable != null)
			rowIndx = this.calibrationTable.getSelectionIndex();
		
	    updateTCalValuesAtSample(forceX, rowIndx);

	}
	
	
	@Override 
	protected void calculateResiduals(){
		calculateResidualsWithRaw();
	}
	
	/**
	 * Writes one marker per row that holds a sample index, covering every row of calibrationData
	 * rather than only the first calPoints rows. It then writes a calibration that references
	 * those markers together with newCoeffs.
	 */
	protected class CalibrationSaveListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			IRuskinChannel channel = L2TCalStaticDataComposite.this.chartPanel.getVisibleChannels().get(0);
			
			L2DatabaseWriter l2DatabaseWriter = new L2DatabaseWriter();
			ArrayList<Integer> marker_ids = new ArrayList<Integer>();
			// The dataset has to be an L2TCalRuskinDataset, because it supplies the immersion ID
			// that keys each marker.
			L2TCalRuskinDataset l2TCalRuskinDataset = (L2TCalRuskinDataset)L2TCalStaticDataComposite.this.dataset;
			for(int i=0; i<L2TCalStaticDataComposite.this.calibrationData.length;i++){//i is the row of the table
				if(L2TCalStaticDataComposite.this.calibrationData[i][0] != null){
					
					// The window is sampleRate times calnstat in seconds, and the marker starts
					// that many seconds before the row's sample. Example: 1 s sampling with
					// calnstat 30 gives a 30 s window that starts 30000 ms earlier.
					Integer timeWindow = L2TCalStaticDataComposite.this.sampleRate * L2TCalStaticDataComposite.this.calnstat;
					Long marker_start_time = ((Double)(channel.getX((Integer)L2TCalStaticDataComposite.this.calibrationData[i][0]))).longValue() - 
							(timeWindow*1000);
					Double reference_avg = (Double)L2TCalStaticDataComposite.this.calibrationData[i][3];
					Double reference_std = (Double)L2TCalStaticDataComposite.this.calibrationData[i][5];
					Double resistance_avg = (Double)L2TCalStaticDataComposite.this.calibrationData[i][1];
					Double resistance_std = (Double)L2TCalStaticDataComposite.this.calibrationData[i][2];
					Integer marker_id = l2DatabaseWriter.getMarkerID(l2TCalRuskinDataset.getImmersionID(), marker_start_time, timeWindow);
					// An existing marker with the same immersion, start and window is reused.
					// Otherwise one is created with the row's means and stds and then looked up to
					// get its ID.
					if(marker_id == null){
						l2DatabaseWriter.createMarker(l2TCalRuskinDataset.getImmersionID(), 
								marker_start_time, timeWindow, reference_avg, reference_std, resistance_avg, resistance_std);
						marker_id = l2DatabaseWriter.getMarkerID(l2TCalRuskinDataset.getImmersionID(), marker_start_time, timeWindow);
						debugLogger.info("New marker created: " + marker_id);
					}
					
					marker_ids.add(marker_id);
				}
			}
			
			Integer[] marker_ids_array = new Integer[marker_ids.size()];
			for (int i = 0; i < marker_ids_array.length; ++i)
				marker_ids_array[i] = marker_ids.get(i);
			
			new Date();
			// The calibration is stamped with the current local time in milliseconds. The same
			// time is then used to look up the new calibration's ID for the log.
			LocalDateTime calibration_time = new LocalDateTime();
	
			l2DatabaseWriter.createCalibration(marker_ids_array, newCoeffs, calibration_time.toDateTime().getMillis());
			
			Integer calibraionID = l2DatabaseWriter.getCalibrationID(calibration_time);
			debugLogger.info("New calibration created: " + calibraionID);
	
			
			// Save stays off after writing until a later update or plateau search enables it.
			L2TCalStaticDataComposite.this.calibrationSave.setEnabled(false);
		}
	}
	
	/**
	 * Restores the original window size and the plot's calibration points the same way
	 * fillCalibrationSection does. Rows beyond those points are unchecked. Any failure is logged
	 * and shown in an error dialog.
	 */
	protected class ResetPointsListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			try {			
				L2TCalStaticDataComposite.this.calnstat = L2TCalStaticDataComposite.this.originalCalNstat;
				L2TCalStaticDataComposite.this.nstat = L2TCalStaticDataComposite.this.calnstat;

				L2TCalStaticDataComposite.this.calSpinner.setSelection(L2TCalStaticDataComposite.this.calnstat);
				L2TCalStaticDataComposite.this.chartPanel.setSTDSampleSize(L2TCalStaticDataComposite.this.calnstat);

				Integer[] calArray = L2TCalStaticDataComposite.this.plot.getCalibrationPoints();
				int indx = L2TCalStaticDataComposite.this.calibrationTable.getItemCount();
				if (calArray != null){
					for (int i = 0; i < calArray.length; i++){
						L2TCalStaticDataComposite.this.calibrationTable.getItem(i).setChecked(true);
						L2TCalStaticDataComposite.this.calibrationTable.setSelection(i);
						RectangleEdge domainAxisLocation = L2TCalStaticDataComposite.this.getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
						final XYPlot xyplot = L2TCalStaticDataComposite.this.getChartPanel().getChart().getXYPlot();
						ValueAxis domAxis = xyplot.getDomainAxis();
						Rectangle2D dataArea = SWTUtils.toAwtRectangle(L2TCalStaticDataComposite.this.getChartPanel().getScreenDataArea());
						Double xDbl = domAxis.valueToJava2D(L2TCalStaticDataComposite.this.chartPanel.getChart().getXYPlot().getDataset(0).getXValue(0, calArray[i]), dataArea, domainAxisLocation);
						// The pixel is truncated to an Integer, and the Integer overload fills row
						// i.
						updateTCalValuesAtSample(Integer.valueOf(xDbl.intValue()), i);
					}
					// Rows beyond the plot's points are unchecked.
					if(indx > calArray.length){ //if there are more items in a table than points in the file then uncheck those points not in the original file
						for(int i = calArray.length; i< indx; i++){
							L2TCalStaticDataComposite.this.calibrationTable.getItem(i).setChecked(false);
						}
					}
				}

				L2TCalStaticDataComposite.this.channelIndx = 0;
				// Clearing the selection stops later mouse moves from writing into a row, and the
				// redraw shows the restored points.
				L2TCalStaticDataComposite.this.calibrationTable.setSelection(-1);
				L2TCalStaticDataComposite.this.calibrationTableViewer.refresh(true);
				
				L2TCalStaticDataComposite.this.getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
				L2TCalStaticDataComposite.this.getChartPanel().forceRedraw();

				L2TCalStaticDataComposite.this.calibrationSave.setEnabled(false);

			} catch (Exception e2) {
				debugLogger.error(e2.getMessage());
				org.eclipse.jface.dialogs.MessageDialog.openError(L2TCalStaticDataComposite.this.getShell(), "Original points", String.valueOf(e2.getMessage()));
			}
		}

	}

	/**
	 * Runs the base plateau search and then sets Save from the outcome.
	 */
	public class TCalGeneratePointsListener extends GeneratePointsListener {

		@Override
		public void widgetSelected(SelectionEvent e) {
			super.widgetSelected(e);		
			// Generated points are new, so Save becomes available when a fit was made.
			L2TCalStaticDataComposite.this.calibrationSave.setEnabled(L2TCalStaticDataComposite.this.newCoeffs[0] != null);
			
		}
		
	}
	
	/**
	 * On mouse-up with a row selected, the chart's vertical trace line jumps to that row's sample
	 * index, if it has one. In single-point mode the selection is first forced to row 0.
	 */
	private class TCalTableEditorClickListener implements Listener{
		public void handleEvent(Event event) {
			L2TCalStaticDataComposite.this.calibrationTable.getClientArea();
			Point pt = new Point(event.x, event.y);
			// index records the table's top visible row at the time of the click.
			L2TCalStaticDataComposite.this.index = L2TCalStaticDataComposite.this.calibrationTable.getTopIndex();
			if(L2TCalStaticDataComposite.this.calibrationTable.getSelectionIndex() >= 0){

					if (L2TCalStaticDataComposite.this.isSinglePointCalibration){
						L2TCalStaticDataComposite.this.calibrationTable.setSelection(0);
						L2TCalStaticDataComposite.this.calibrationTableViewer.refresh();
					}
					
					if(L2TCalStaticDataComposite.this.calibrationData[L2TCalStaticDataComposite.this.calibrationTable.getSelectionIndex()][0] != null){
						L2TCalStaticDataComposite.this.chartPanel.setVerticalTraceLineItem(
								(Integer)L2TCalStaticDataComposite.this.calibrationData[L2TCalStaticDataComposite.this.calibrationTable.getSelectionIndex()][0]);
						L2TCalStaticDataComposite.this.chartPanel.forceRedraw();
					}
			}

		}// end of handleEvent

	}//end of class TCalTableEditorClickListener
}//end of whole class

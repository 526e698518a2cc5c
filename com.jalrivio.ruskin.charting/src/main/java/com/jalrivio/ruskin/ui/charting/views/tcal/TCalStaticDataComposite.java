/*
 * Builds and drives the calibration side panel for a chart of static (non-live) calibration data;
 * in live mode it falls back to the inherited tabs. fillCalibrationSection lays out a sample-size
 * spinner, a checkable table backed by calibrationData rows, action buttons and four read-only
 * coefficient fields. Cursor moves reach updateTCalValuesAtSample, which maps the screen position
 * to a sample and averages the preceding samples of the first two visible channels. It stores the
 * results in the selected checked row, sends the checked sample indices to the chart and refits
 * coefficients through calculateCoefficients. The save listener then writes one marker per row and
 * a calibration built from those coefficients through DatabaseWriter.
 */
package com.jalrivio.ruskin.ui.charting.views.tcal;

import com.jalrivio.ruskin.charting.views.AbstractPlotView;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.SWTUtils;
import com.jalrivio.ruskin.charting.views.side.DataComposite;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.utils.DataSetUtils;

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
import org.eclipse.swt.graphics.Rectangle;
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
 * Static data view
 */
public class TCalStaticDataComposite extends DataComposite {

	/**
	 * Hands every argument to DataComposite; the live flag it keeps decides in createTabs whether
	 * the calibration tab is built.
	 */
	public TCalStaticDataComposite(Composite parent, int style, RuskinChartPanel 
			panel, boolean live, AbstractPlotView plot) {
		super(parent, style, panel, live, plot);
	}

	@Override
	protected void createTabs() {
		// The tab must exist before fillCalibrationSection runs, because that method sets its
		// control on calibrationTab.
		if (!this.live) {
			createCalibrationSectionTab();
			fillCalibrationSection();
		} else {
			super.createTabs();
		}
	}
	
	
	/**
	 * 
	 * Fills the calibration section of the interface.
	 */
	@Override
	protected void fillCalibrationSection() {
		// Set up composite for this tab
				caltabMainComp = new Composite(this.folder, SWT.NONE);
				caltabgd = new GridData(GridData.FILL, GridData.FILL, true, true);
				caltabgd.minimumWidth = 300;
				// The tab's minimum height follows the chart panel's current height, so the panel
				// lines up with the chart beside it.
				caltabgd.minimumHeight = chartPanel.getHeight();
				caltabMainComp.setLayout(new GridLayout(2, false));
				caltabMainComp.setLayoutData(caltabgd);
				this.calibrationTab.setControl(caltabMainComp);

				// Set up control cell sizes
				Label label = new Label(caltabMainComp, SWT.NONE);
				// A single throwaway label measures sample strings to size the table cells and
				// coefficient fields; 10 pixels of padding are added to the cell widths only.
				label.setText("-99999.9999");
				widestValueCell = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;

				label.setText("0xABCDEF");
				widestHexCell = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
				
				label.setText("-999.9999E-99");
				calibrationCoeffsSizing = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
				
				label.setText("9.9999E9");
				calibrationCoeffsMinSizing = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
				
				// The measuring label is disposed so that it does not stay as a child in the tab's
				// two-column grid.
				label.dispose();
				
				// The fit order and the temperature-channel flag are fixed here and later passed
				// unchanged to GenerateCalibrationCoefficients.
				calibrationOrder = 3;
				isTempChannel = true;

				// Calibration - NSTAT
				Composite calNstatComp = new Composite(caltabMainComp, SWT.NONE);
				GridData nstatgd = new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1);
				nstatgd.minimumHeight = chartPanel.getHeight();
				calNstatComp.setLayout(new GridLayout(3, false));
				calNstatComp.setLayoutData(nstatgd);

				// The starting sample size comes from the plot view; originalCalNstat keeps it so
				// that the reset button can restore it later.
				calnstat = this.plot.getStdSampleSize();
				this.nstat = calnstat;
				// original value of NSTAT (cal tab)
				originalCalNstat = calnstat;

				this.calnstatLabel = new Label(calNstatComp, SWT.NONE);
				this.calnstatLabel.setText(Messages.DataComposite_5);
				this.calnstatLabel.setEnabled(true);

				this.calSpinner = new Spinner(calNstatComp, SWT.BORDER);
				this.calSpinner.setToolTipText(Messages.DataComposite_6);
				// The spinner limits the averaging window to 2 through 1000 samples, which keeps
				// nstat at 2 or more for the averaging code below.
				this.calSpinner.setMinimum(2);
				this.calSpinner.setMaximum(1000);
				this.calSpinner.setSelection(this.calnstat);
				this.calSpinner.setEnabled(true);
				this.calSpinner.addListener(SWT.Selection, this.calibrationSizeSelectionListener);

				// The chart panel is told the same window size and is switched into calibration
				// drawing, so it can show the averaged span next to each point.
				this.getChartPanel().setSTDSampleSize(this.calnstat);
				this.getChartPanel().setDrawAvg(true);
				this.getChartPanel().setNStat(calnstat);
				this.getChartPanel().setisCalibration(true);

				// Calibration table
				calibrationTable = new Table(caltabMainComp, SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

				GridData calgd = new GridData(GridData.FILL, GridData.FILL, true, true);

				calibrationTable.setLayoutData(calgd);

				// Runs on each checkbox toggle: it rebuilds the list of checked sample indices,
				// clears the data of rows that are no longer checked and pushes the list to the
				// chart.
				calibrationTable.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						// only react to check box toggles
						if (event.detail != SWT.CHECK) {
							return;
						}
						
						// In single-point mode only the first row may take part, so every later
						// row is unchecked, greyed and shaded whatever the user clicked.
						if (isSinglePointCalibration){
							// only one point can be used in single point calibration mode,
							// so uncheck and grey out every row but the first
							for (int i=1; i<calibrationTable.getItemCount();i++){
								calibrationTable.getItem(i).setChecked(false);
								calibrationTable.getItem(i).setGrayed(true);
								calibrationTable.getItem(i).setBackground(GRAY);
							}
							// highlight first row
							calibrationTable.setSelection(0);
							calibrationTableViewer.refresh();
						}
						
						TableItem[] items = calibrationTable.getItems();
						calPointsList = new ArrayList<Integer>();
						// Only the first calPoints rows are visited, so calPoints must not exceed
						// the number of table items, or items[i] would go out of bounds.
						for (int i = 0; i < calPoints; i++) {
							
							TableItem item = items[i];
							if (event.item == item) {
								calibrationTable.setSelection(i);
								calibrationTable.setSelection(i);
								calibrationTableViewer.refresh();
							}
							Object[] data = (Object[]) item.getData();
							// Row 0 is forced back to checked on each pass in single-point mode,
							// so it cannot be switched off.
							if (isSinglePointCalibration){
								items[0].setChecked(true);
								if (items[i].getChecked()) {
									if (data[0] != null) {
									
										calPointsList.add((Integer) data[0]);
									}
								} else {
									
									// Unchecking a row clears all six cells of its row, so a later
									// re-check has no stale averages until the cursor sets the row
									// again.
									calibrationData[i][0] = null;
									calibrationData[i][1] = null;
									calibrationData[i][2] = null;
									calibrationData[i][3] = null;
									calibrationData[i][4] = null;
									calibrationData[i][5] = null;
									calibrationTableViewer.refresh();
								}
							}
							else{
								if (items[i].getChecked()) {
									if (data[0] != null) {
									
										calPointsList.add((Integer) data[0]);
									}
								} else {
									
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
						
						// The chart panel takes an array, so the list is copied out; the cursor
						// event and redraw then update the point markers at once.
						Integer[] calibrationPointsArray = new Integer[calPointsList.size()];

						for (int i = 0; i < calibrationPointsArray.length; i++) {
							calibrationPointsArray[i] = calPointsList.get(i);
						}
						getChartPanel().setCalibrationPoints(calibrationPointsArray);
						getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
						getChartPanel().forceRedraw();
						
						calibrationTableViewer.refresh();

					}
					

				});

				// Set up table
				calibrationTableViewer = new TableViewer(calibrationTable);

				// Set layout data to the table viewer
				GridData calg0 = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 2);
				calg0.horizontalSpan = 2;
			
				calibrationTableViewer.getTable().setLayoutData(calg0);

				// Setup columns
				setupCalibrationTableColumns();

				// Set content provider and data recorder
				final TCalCalibrationPointProvider provider = new TCalCalibrationPointProvider();

				// One provider object serves as both content and label provider, and its input is
				// the shared calibrationData array that the listeners change in place.
				calibrationTableViewer.setContentProvider(provider);
				calibrationTableViewer.setLabelProvider(provider);
				calibrationTableViewer.setInput(this.calibrationData);
				
			
				// selects the checkboxes for all points that already have data in them
				TableItem[] items;
				// Rows that already hold a sample index start checked, so the checkbox state
				// matches the data loaded into the table.
				items=calibrationTable.getItems();
				for(int i=0; i<items.length;i++){
					TableItem item = items[i];
					if (calibrationData[i][0] != null){
						item.setChecked(true);
					}
				}
				
				
				// Mouse-up clicks on a row move the chart's trace line to that row's sample.
				calibrationTable.addListener(SWT.MouseUp, new TCalTableEditorClickListener());


				// Button for resetting to the original calibration points
				Composite buttonAndSaveComp = new Composite(caltabMainComp, SWT.NONE);

				// The grid has three columns but takes four children (two buttons, a filler and
				// Save), so Save wraps onto a second row.
				GridData bgd = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 2);
				GridLayout butLayout = new GridLayout(3, false);
				butLayout.verticalSpacing = 0;
				butLayout.marginTop = 0;
				butLayout.marginBottom = 0;
				buttonAndSaveComp.setLayout(butLayout);
				buttonAndSaveComp.setLayoutData(bgd);

				this.resetPoints = new Button(buttonAndSaveComp, SWT.PUSH);
				this.resetPoints.setText("Original points");
				// Stays disabled unless the plot supplies original points; it is enabled in the
				// branch further down.
				this.resetPoints.setEnabled(false);
				this.resetPoints.addSelectionListener(new ResetPointsListener());
				
			
				// re-finds calibration points from standard deviation data
				this.generatePoints = new Button(buttonAndSaveComp, SWT.PUSH);
				this.generatePoints.setText("Find plateaus");
				this.generatePoints.setEnabled(false);
				this.generatePoints.addSelectionListener(new TCalGeneratePointsListener());
				
				// empty filler cell
				new Label(buttonAndSaveComp, SWT.NONE);

				// cal save button
				this.calibrationSave = new Button(buttonAndSaveComp, SWT.PUSH);
				GridData calsgd = new GridData();
				calibrationSave.setLayoutData(calsgd);
				calibrationSave.setText("Save");
				this.calibrationSave.addSelectionListener(new CalibrationSaveListener());
				
				// Create new coefficients composite
				this.newCalComp = new Group(caltabMainComp, SWT.NONE);
				GridData newCalgd = new GridData(SWT.LEFT, GridData.FILL, false, true, 2, 1);
				
				GridLayout newCallayout = new GridLayout(4, false);
				newCallayout.horizontalSpacing = 1;
				newCallayout.marginLeft = 0;
				newCallayout.marginRight = 0;
				this.newCalComp.setLayout(newCallayout);
				this.newCalComp.setLayoutData(newCalgd);
				
				// Four fields are always made, which matches the four slots that
				// calculateCoefficients fills and the zero padding it uses when the fit returns
				// fewer values.
				for(int i=0; i<4; i++){
					newCals[i] = new Text(newCalComp, SWT.BORDER);
					newCalsGD[i] = new GridData();
					newCalsGD[i].minimumWidth = this.calibrationCoeffsMinSizing;
					newCals[i].setLayoutData(newCalsGD[i]);
					newCals[i].setText(emptyPlaceholder);
					newCals[i].setEditable(false);
					newCals[i].setEnabled(true);
					newCals[i].setToolTipText("Newly calculated calibration coefficients");
				}


				// Update control layout
				caltabMainComp.layout(true);
				newCalComp.layout(true);

				// Setup clipboard
				if (this.calibrationCoeffsClipboard == null) {
					// Created only once, so calling fillCalibrationSection again reuses the
					// existing clipboard.
					this.calibrationCoeffsClipboard = new Clipboard(this.calibrationTable.getDisplay());
				}

				// Get initial conditions for existing calibration points
				Integer[] cals = plot.getCalibrationPoints();
				
				// For each existing point k, row k is checked and selected so that the update call
				// below writes that point's averages into row k.
				if (cals != null) {
					for(int k=0; k< cals.length; k++){
						
					
					calibrationTable.getItem(k).setChecked(true);
					 calibrationTable.setSelection(k);
					
					
					//set initial conditions
					RectangleEdge axis = RectangleEdge.BOTTOM;
					if(this.getChartPanel().isChannelPlotMode())
						axis = RectangleEdge.LEFT;

					ValueAxis upperAxis=this.getChartPanel().getChart().getXYPlot().getDomainAxis();
					Rectangle2D tmp = SWTUtils.toAwtRectangle(this.getChartPanel().getScreenDataArea());
				
					// The sample's x value is turned into a screen position, because
					// updateTCalValuesAtSample expects a pixel coordinate and converts it back to
					// a data value.
					double initialChannelCursorIndex = upperAxis.valueToJava2D(this.chartPanel.getChart()
							.getXYPlot().getDataset(0).getXValue(0,cals[k]), tmp, axis);
					
					this.updateTCalValuesAtSample(Double.valueOf(initialChannelCursorIndex),k);
					}
					
					
					// Both buttons are usable once original points exist; without them only
					// plateau finding is offered.
					this.resetPoints.setEnabled(true);
					this.generatePoints.setEnabled(true);
				} else {
					this.generatePoints.setEnabled(true);
				}
				

				this.channelIndx = 0;
				// The selection is cleared (-1) so that later mouse moves do not overwrite any row
				// until the user picks one.
				this.calibrationTable.setSelection(-1);
			
				
				// sampleRate is the gap between the first two samples of the first visible channel
				// divided by 1000 with integer division, for example 1500 then 1 second; it sets
				// the marker length when saving.
				IRuskinChannel chan1 = this.chartPanel.getVisibleChannels().get(0);
				Long tempTime=chan1.getX(0).longValue();
				Long secondTime=chan1.getX(1).longValue();
				sampleRate = (secondTime.intValue() - tempTime.intValue())/1000;

			
				// Allow updating of the layout
				caltabMainComp.layout(true);
				// The update calls above enable Save whenever a row cursor is given, so the button
				// is turned off again here until the user changes a point.
				calibrationSave.setEnabled(false); 
	
	}
	
	
	/**
	 * 
	 * Creates the calibration section of the interface.
	 */
	@Override
	protected void createCalibrationSectionTab() {
		super.createCalibrationSectionTab();
	}


	/**
	 * Configures the columns within the calibration table to have the correct lengths, titles and functionality.
	 */
	protected void setupCalibrationTableColumns() {
		
		// Existing columns are disposed first, so calling this again does not add a second set.
		for (TableColumn col : this.calibrationTable.getColumns()) {
			col.dispose();
		}
		
		int num = 0;
		TableColumn column = new TableColumn(this.calibrationTable, SWT.RIGHT);
		column.setText(Messages.DataComposite_36);
		column.setWidth(widestValueCell);
		// Each column's selection listener gets its own position (0 to 4), which matches the order
		// of the values the provider shows.
		column.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, num));

		num++;
		column = new TableColumn(this.calibrationTable, SWT.RIGHT);
		column.setText(Messages.DataComposite_38);
		column.setWidth(widestValueCell);
		column.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, num));

		num++;
		column = new TableColumn(this.calibrationTable, SWT.RIGHT);
		column.setText(Messages.DataComposite_REAL_AVG_LABEL);
		column.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, num));
		column.setWidth(widestValueCell);
		

		num++;
		column = new TableColumn(this.calibrationTable, SWT.RIGHT);
		column.setText(Messages.DataComposite_REAL_STD_LABEL);
		column.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, num));
		column.setWidth(widestValueCell);
		
		
		num++;
		column = new TableColumn(this.calibrationTable, SWT.RIGHT);
		column.setText(Messages.DataComposite_RESIDUAL_LABEL);
		column.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, num));
		column.setWidth(widestValueCell);

		this.calibrationTable.setHeaderVisible(true);
		this.calibrationTable.setLinesVisible(true);

		// A FocusOut event is sent to this composite's listeners once the columns are rebuilt.
		this.notifyListeners(SWT.FocusOut, new Event());
	}
	

	/**
	 * Updates the standard-deviation calculations used in calibration, based 
	 * on the point position Double.
	 */
	public void updateTCalValuesAtSample(Double point, int cursor) {
		// Mouse moves can arrive before the calibration tab is built; without a table there is
		// nowhere to store results.
		if(this.calibrationTable == null){
			return;
		}

		statistics = true;

		Double lastPoint;
		//Ranges for the trace and averaging for standard deviation
		if (point == null) {
			// A null point reuses the last remembered pixel position; a given point is also
			// stored, cut to an int, as lastvalue.
			lastPoint = lastvalue.doubleValue();
		} else {
			lastPoint = point;
			lastvalue = lastPoint.intValue();
		}
		
		XYPlot plot0 = (XYPlot) chartPanel.getChart().getPlot();

		if (plot0.getDatasetCount() < 1) {
			return;
		}
		
		XYDataset topSet = plot0.getDataset(0);
		
		List<IRuskinChannel> displayableChannels = chartPanel.getVisibleChannels();
		
		//Ranges for the zoom box selection
		RectangleEdge averagingAxis = RectangleEdge.BOTTOM;
		if(this.getChartPanel().isChannelPlotMode())
			averagingAxis = RectangleEdge.LEFT;

		ValueAxis axis=this.getChartPanel().getChart().getXYPlot().getDomainAxis();
		Rectangle2D tmp = SWTUtils.toAwtRectangle(this.getChartPanel().getScreenDataArea());
		// The pixel is converted with the plot's data area and the edge of the domain axis: the
		// left edge in channel-plot mode, otherwise the bottom edge.
		double realVal = axis.java2DToValue(lastPoint, tmp, averagingAxis);
		// A negative index means no nearby sample, and then nothing is averaged or stored.
		int i = DataSetUtils.findNearestSampleValue(topSet, realVal);

		Double avg = null;
		Double std = null;
		Double realAvg = null;
		
		if (i >= 0) {
		
			ArrayList<Break> breaks = chartPanel.getRuskinDataset().getBreaks();
			if (breaks.size()>0){
				// A break that starts exactly at the logging start is dropped, so it does not
				// count as a gap before the first sample.
				if (chartPanel.getRuskinDataset().getLoggingStart().toDateTime().getMillis() == breaks.get(0).getStart()){
					breaks.remove(0);
				}
			}
			
			double timePara = topSet.getX(0, i).doubleValue();
			int breakNumber=0;
			// Counts the breaks that start at or before the chosen sample; the count is only
			// written to the trace log.
			for(Break breakItem : breaks){
				if(breakItem.getStart() <= timePara){
					breakNumber++;
				}
			}
			debugLogger.trace("Setting data view sample to item " + i + " - breakCount " + breakNumber);
			Integer nTime = 0;
			Integer nstat = 0;
			
			// loop through the first two channels on the current graph
			for (int dsi = 0; dsi < 2; dsi++) {
			
				// The first two visible channels line up with plot datasets 0 and 1, so at least
				// two channels and datasets must be present.
				IRuskinChannel channel = displayableChannels.get(dsi);
					
					XYDataset ds = plot0.getDataset(dsi);
					int chanI = DataSetUtils.findNearestSampleValue(ds, realVal);

					// The second channel takes this branch once the first channel has set nTime,
					// the time in milliseconds covered by its window.
					if (nTime != 0 && chanI >= 0) {
						Long currentTime = channel.getX(chanI).longValue();

						// Walks back from the matching sample until the time gap exceeds nTime.
						// For example, with nstat 10 at one-second samples nTime is 10000, the gap
						// first exceeds it at k = 11, and nstat becomes 10, the same count as the
						// first channel.
						for (int k = 0; k < nTime; k++) {
							
							if(chanI-k < 0){
								nstat = k-1; 
								nTime = 0;
								break;
							}
							Long sampleTime = channel.getX(chanI-k).longValue();
							
							if(Long.valueOf(currentTime.longValue() - sampleTime.longValue()).intValue() > nTime){
								nstat = k - 1;
								nTime = 0;
								break;
							}


						}
						try {
							Boolean fillInGap = false;
							ArrayList<Double> data = new ArrayList<Double>();
							// Collects the nstat values that end at chanI; any null value, or too
							// few samples before chanI, leaves the results unset instead of
							// averaging a partial window.
							if(chanI >= nstat){
								for (int y=0; y<(nstat);y++){
									Number d = channel.getY(chanI - y);
									
									if(d != null){
										data.add((Double) d);
									}else{
										fillInGap = true;
										break;
									}
								}
							}else{
								fillInGap = true;
							}
							
							if(fillInGap){
								avg = null;
								std = null;
							}else{
								Double[] tempRealAvgAndStd = StandardDeviation.calculateAVGandSTD(data);
								realAvg = tempRealAvgAndStd[0];
								std = tempRealAvgAndStd[1];
							}
						}catch (Exception e) {
							debugLogger.error(e.getMessage());
						}	
					}else{
						// The first channel sets the window length from the time between chanI and
						// the sample nstat steps earlier; if there are too few samples, nTime
						// stays 0 and the second channel also uses this branch.
						if (chanI >= this.nstat && chanI >= 1) {
						Long currentTime = channel.getX(chanI).longValue();
						Long oldTime = channel.getX(chanI - this.nstat).longValue();
						nTime = Long.valueOf(currentTime.longValue() - oldTime.longValue()).intValue();
						
						Long tempTime=channel.getX(chanI-1).longValue();
						// The sample rate is refreshed from the last two samples before the chosen
						// one, in the same seconds unit as in fillCalibrationSection.
						sampleRate = (currentTime.intValue() - tempTime.intValue())/1000;
						}
					
						nstat = this.nstat;
					
						try {
							Boolean fillInGap = false;
							ArrayList<Double> data = new ArrayList<Double>();
							if (chanI >= nstat){
								for (int y=0; y<(nstat);y++){
									Number d = channel.getY(chanI - y);
									
									if(d != null){
										data.add((Double) d);
									}else{
										fillInGap = true;
										break;
									}
								}
							}else{
								fillInGap = true;
							}
							
							if(fillInGap){
								avg = null;
								std = null;
								
							}else{
								// The first channel's mean and deviation become the row's average
								// and std cells.
								Double[] tempAvgAndStd = StandardDeviation.calculateAVGandSTD(data);
								avg = tempAvgAndStd[0];
								std = tempAvgAndStd[1];
							}
						} catch (Exception e1) {
							debugLogger.error(e1.getMessage());
						}
					}

					// Results are written only to the row under the cursor, and only when that row
					// is checked; cursor -1 (no selection) stores nothing.
					if (cursor >= 0 && calibrationTable.getItem(cursor).getChecked()) {
						if(dsi == 0){
							calibrationData[cursor][0] = chanI;
							calibrationData[cursor][1] = avg;
							calibrationData[cursor][2] = std;
						}
						// Cell 3 takes the second channel's mean; cell 5 takes whichever std was
						// computed last, which on the second pass is the second channel's.
						calibrationData[cursor][3] = realAvg;
						calibrationData[cursor][5] = std;
						
					}
				} 

			
				calibrationTableViewer.refresh();
				TableItem[] items = calibrationTable.getItems();
				calPointsList = new ArrayList<Integer>();

				// After any change, the chart's calibration points are rebuilt from every row that
				// holds a sample index, matching what the table now shows.
				for (int k = 0; k < calPoints; k++) {

					Object[] data = (Object[]) items[k].getData();
					if (data[0] != null) {
						calPointsList.add((Integer) data[0]);
					}
				}

				Integer[] calibrationPointsArray = new Integer[calPointsList.size()];
				for (int k = 0; k < calibrationPointsArray.length; k++) {
					calibrationPointsArray[k] = calPointsList.get(k);
				}
				getChartPanel().setCalibrationPoints(calibrationPointsArray);
				// Only an actual row edit makes the calibration savable; a plain hover with no
				// selected row leaves Save as it is.
				if(cursor != -1){
					calibrationSave.setEnabled(true); 
				}
				// Coefficients are refitted on every update, so the fields always reflect the
				// current table.
				calculateCoefficients();
			} 	
		
	}

	
	/**
	 * Updates the standard-deviation calculations used in calibration, based 
	 * on the point position Integer.
	 */
	public void updateTCalValuesAtSample(Integer point, int cursor) {
		
		// Converts the pixel position to a Double and delegates, so this overload picks up all the
		// behaviour of the Double version.
		Double lastPoint;
		
		//Ranges for the trace and averaging for standard deviation
		if (point == null) {
			lastPoint = lastvalue.doubleValue();
		} else {
			lastPoint = point.doubleValue();
		}
		updateTCalValuesAtSample(lastPoint,cursor);
		
	}
	
	/**
	 * Compute and display the values for new calibration coefficients.
	 * 
	 */
	@Override
	protected void calculateCoefficients() {
		
		double[] coeffVector = null;
		String emptyString = "";
		
		// dont run algorithm unless actual data points are present

		Integer datapointcount = 0;
		// A row counts only when it has a sample index, a first-channel average (used as the
		// sensor value) and a second-channel average (used as the reference temperature).
		for (int j = 0; j < calPoints; j++) {
			if (calibrationData[j][3] != null
					&& calibrationData[j][0] != null && calibrationData[j][1] != null) {
				datapointcount++;
			}
		}

		// With no complete rows the fields keep their previous text and only Save is disabled.
		if (datapointcount > 0) {
			double[] tempSensorFreq; 
			double[] sensorTemps;

			tempSensorFreq = new double[datapointcount];
			sensorTemps =new double[datapointcount];


			int dpc = 0;

			for (int j = 0; j < calPoints; j++) {
				if (calibrationData[j][3] != null && calibrationData[j][0] != null && calibrationData[j][1] != null) {
					
					// The pairs are packed in row order, with incomplete rows skipped, so dpc ends
					// equal to datapointcount.
					tempSensorFreq[dpc] = (Double) calibrationData[j][1];
					sensorTemps[dpc] = (Double) calibrationData[j][3];

						dpc++;
					}
				}


			// Fewer than four pairs (for example three complete rows out of five) leave
			// coeffVector null, so every field shows the placeholder with this message as its
			// tooltip.
			if(tempSensorFreq.length < 4)
			{
				
				calibrationSave.setEnabled(false); 
				emptyString = "A minimum of 4 points are needed for calibration";
			}
			else
			{
				// Fits sensor values against reference temperatures at calibrationOrder 3 for a
				// temperature channel.
				coeffVector = GenerateCalibrationCoefficients.CalculateCoefficients(tempSensorFreq, sensorTemps, isTempChannel, calibrationOrder);
			}
				
			// Each of the four fields shows the fitted value where one exists and 0.0 beyond the
			// returned length; newCoeffs mirrors the fields and is what Save writes.
			for(int i=0;i<newCals.length;i++){
				if (coeffVector == null) {
					newCals[i].setText(this.emptyPlaceholder);
					newCals[i].setToolTipText(emptyString);
					this.newCoeffs[i] = null;
				} 
				else if(i < coeffVector.length){
					newCals[i].setText(StandardDeviation.formatEngineeringNotation(coeffVector[i]));
					this.newCoeffs[i] = coeffVector[i];
					newCals[i].setToolTipText("");
				}
				else {
					newCals[i].setText(StandardDeviation.formatEngineeringNotation(0.0));
					this.newCoeffs[i] = 0.0;
					newCals[i].setToolTipText("");
				}
			}
			
			// Allow updating of the layout
			
			caltabMainComp.layout(true);
			newCalComp.layout(true);
			// Residuals are only worked out for a successful fit, since they depend on the new
			// coefficients.
			if(coeffVector != null){
				this.calculateResiduals();
			}
				this.calibrationTableViewer.refresh();
		
		
		} 
		else 
			calibrationSave.setEnabled(false); 
		
	
	}

	
	/**
	 * Remembers the mouse position in the static lastvalue, shared by all instances, so that later
	 * null calls reuse it.
	 */
	@Override
	public void updateValuesAtMouse(Integer mouse) {
		
		Integer point;
		if (mouse == null) {
			point = TCalStaticDataComposite.lastvalue;
		} else {
			point = mouse;
			TCalStaticDataComposite.lastvalue = mouse;
		}
		
		Rectangle2D tmp;
		
		RectangleEdge channelAxis = RectangleEdge.BOTTOM;
		if(this.getChartPanel().isChannelPlotMode())
			channelAxis = RectangleEdge.LEFT;

		ValueAxis axis=getChartPanel().getChart().getXYPlot().getDomainAxis();
		tmp = SWTUtils.toAwtRectangle(this.getChartPanel().getScreenDataArea());
		double realVal = axis.java2DToValue(point, tmp, channelAxis);

		XYPlot plot0 = (XYPlot) this.chartPanel.getChart().getPlot();
		XYDataset topSet = plot0.getDataset(0);
		
		int calibrationCursorIndex;
		// The selected table row becomes the target row; with no table or no selection the update
		// computes averages but stores nothing.
		if (calibrationTable != null) {
			calibrationCursorIndex = calibrationTable.getSelectionIndex();
		} else {
			calibrationCursorIndex = -1;
		}

		// The mouse value is an Integer, so the Integer overload handles the null case and
		// delegates.
		this.updateTCalValuesAtSample(mouse,calibrationCursorIndex);
		
	}

	
	/**
	 * Residuals for this view come from the inherited raw-data variant.
	 */
	@Override
	protected void calculateResiduals() {
		calculateResidualsWithRaw();	
	}
	
	/**
	 * Listener that stores the checked calibration points as markers and saves a new
	 * calibration with the computed coefficients.
	 * 
	 */
	protected class CalibrationSaveListener extends SelectionAdapter{

		/**
		 * Turns every row with a sample index into a marker and then records one calibration that
		 * links those markers to newCoeffs.
		 */
		public void widgetSelected(SelectionEvent e) {
			IRuskinChannel channel =chartPanel.getVisibleChannels().get(0);
			DatabaseWriter dbWriter = new DatabaseWriter();

			
			ArrayList<Integer> newMarkerIds = new ArrayList<Integer>();
			
			TCalRuskinDataset rd = ((TCalRuskinDataset) dataset);
			
			for (int i = 0; i < calibrationData.length; i++) {


				if (calibrationData[i][0] != null) {

					
					// The marker covers the averaging window and ends at the sample: for example,
					// with sampleRate 1 and calnstat 10 it starts 10000 ms before the sample and
					// lasts 10.
					Integer markerInterval = sampleRate*calnstat;
					Long markerStamp = channel.getX((Integer) calibrationData[i][0]).longValue() - (markerInterval*1000);
					Double dataLogReference = (Double) calibrationData[i][3];
					Double dataLogReferenceStd = (Double) calibrationData[i][5];
					Double timeSeriesAverage = (Double) calibrationData[i][1];
					Double timeSeriesStandardDeviation = (Double) calibrationData[i][2];

					// An existing marker with the same immersion, start and length is reused, so
					// saving the same points again does not create duplicates.
					Integer markerId = dbWriter.getMarkerID(rd.getImmersionID(), markerStamp, markerInterval);
					if (markerId == null) {
						dbWriter.createMarker(rd.getImmersionID(), markerStamp, markerInterval, dataLogReference,
								dataLogReferenceStd, timeSeriesAverage, timeSeriesStandardDeviation);
						
						// createMarker does not return the new id here, so the id is read back
						// with the same key.
						markerId = dbWriter.getMarkerID(rd.getImmersionID(), markerStamp, markerInterval);
						debugLogger.info("New marker created: " + markerId);
					}
					
					newMarkerIds.add(markerId);		
				}
			}
			
			
			// Convert list of ints to array
			Integer [] mIds;
			mIds = new Integer[newMarkerIds.size()];
			for(int i=0; i<mIds.length; i++){
				mIds[i] = newMarkerIds.get(i);
			}
			
			Date currentDate = new Date();
			LocalDateTime now = new LocalDateTime();
	
	
			// The calibration is stamped with the current local time in milliseconds, and the same
			// moment is used to look up its id for the log.
			dbWriter.createCalibration(mIds, newCoeffs, now.toDateTime().getMillis());
	
			Integer calId = dbWriter.getCalibrationID(now);
		
			debugLogger.info("New calibration created: " + calId);
			
			// Disabled after saving so the same calibration is not written twice; a later point
			// change enables it again.
			calibrationSave.setEnabled(false);
		}
		
	}

	// Listener assigned to the reset points button
	protected class ResetPointsListener extends SelectionAdapter {
		

		public void widgetSelected(SelectionEvent event) {

			try {
			
				// restore the original sample size
				calnstat = originalCalNstat;
				// Both the tab's sample size and the shared nstat go back to the value read when
				// the tab was built, before any points are recomputed with it.
				nstat = calnstat;

				calSpinner.setSelection(calnstat);
			
				chartPanel.setSTDSampleSize(calnstat);

				// calibration point array
				Integer[] calibrationPoints = plot.getCalibrationPoints();
				// number of rows in the calibration table
				int previousNoCalPts = calibrationTable.getItemCount();

				// Each original point is checked, selected and recomputed with the restored
				// window, in the same way as the initial load.
				if (calibrationPoints != null) {

					for (int i = 0; i < calibrationPoints.length; i++) {
						calibrationTable.getItem(i).setChecked(true);
						calibrationTable.setSelection(i);
					
						// initial cursor position
						RectangleEdge axis = RectangleEdge.BOTTOM;
						if(getChartPanel().isChannelPlotMode())
							axis = RectangleEdge.LEFT;

						ValueAxis upperAxis=getChartPanel().getChart().getXYPlot().getDomainAxis();
						Rectangle2D tmp = SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea());
						// The point's x value is turned into a screen position and cut to an int,
						// which sends the call to the Integer overload.
						int test=(int)upperAxis.valueToJava2D(((XYPlot)
								chartPanel.getChart().getPlot()).getDataset(0).
								getXValue(0,calibrationPoints[i]), tmp, axis);
						
			
						updateTCalValuesAtSample(test,i);	
					}
					// uncheck the rows beyond the original calibration points
					if(previousNoCalPts > calibrationPoints.length){
						// Rows after the original points are unchecked when the table is longer
						// than the original list.
						for(int k = calibrationPoints.length; k<previousNoCalPts; k++){
							calibrationTable.getItem(k).setChecked(false);
						}
					}
				}
				
				channelIndx = 0;
				// Clearing the selection stops later mouse moves from overwriting the restored
				// rows.
				calibrationTable.setSelection(-1);
				
				calibrationTableViewer.refresh(true);

				getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
				getChartPanel().forceRedraw();

				// Restored points match what was loaded, so Save is disabled again even though the
				// update calls enabled it.
				calibrationSave.setEnabled(false);
			

		} catch (Exception e) {
				System.out.println(e.getMessage());
				e.getStackTrace();
			}
		}
	}
	
		
	/**
	 * 
	 * Listener for the "Find plateaus" button; also enables saving.
	 */
	public class TCalGeneratePointsListener extends GeneratePointsListener {
		
		/**
		 * Runs the inherited plateau search first, then allows the points it found to be saved.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			super.widgetSelected(e);
			
			calibrationSave.setEnabled(true); 
		}
	
	}

	
	/**
	 * Listener for mouse clicks in the calibration table.
	 * Moves the chart's vertical trace line to the sample of the selected calibration point.
	 */
	private class TCalTableEditorClickListener implements Listener {

		/**
		 * Acts on mouse-up only when a row is selected, and moves the chart trace to that row's
		 * stored sample.
		 */
		@Override
		public void handleEvent(Event event) {

			Rectangle clientArea = calibrationTable.getClientArea();
			Point pt = new Point(event.x, event.y);
			index = calibrationTable.getTopIndex();
			
			if (calibrationTable.getSelectionIndex() >= 0) {

				// In single-point mode any click is sent back to row 0, so the trace always
				// follows the first point.
				if (isSinglePointCalibration){
					calibrationTable.setSelection(0);
					
					calibrationTableViewer.refresh();
				}
			
				// If the calibration point is valid,
				// move the cursor to its sample
				if (calibrationData[calibrationTable.getSelectionIndex()][0] != null) {
					// Rows without a sample index are ignored, so clicking an empty row leaves the
					// trace where it was.
					chartPanel.setVerticalTraceLineItem((Integer)	calibrationData[calibrationTable.getSelectionIndex()][0]);
					chartPanel.forceRedraw();
				}
			}
		}
	}
	
}

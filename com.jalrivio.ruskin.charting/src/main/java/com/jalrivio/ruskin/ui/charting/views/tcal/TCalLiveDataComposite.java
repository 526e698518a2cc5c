/*
 * Shows a side panel next to a chart with one table row per visible channel: the value under the
 * crosshair, the latest logged value, and the average and standard deviation of the most recent
 * nstat samples. The constructor builds the labels, the sample-count spinner and the table, whose
 * columns and rows are rebuilt together by setupColumns and then setupChannels. Cursor display
 * events go to updateValuesAtMouse, which fills the Value column on the UI thread. Changes to the
 * first measured series go to updateLastChannelValues, which posts the Last, Avg and Std text
 * asynchronously. Parallel copy arrays keep higher-precision strings, and the Copy Table button
 * puts those on the clipboard instead of the shown text.
 */
package com.jalrivio.ruskin.ui.charting.views.tcal;

import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.SWTUtils;
import com.jalrivio.ruskin.charting.views.side.AbstractSideComposite;
import com.jalrivio.ruskin.common.Activator;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.charting.utils.DataSetUtils;

import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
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
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.RectangleEdge;

/**
 * The south composite displays a table which shows the current sensor values.
 */
public class TCalLiveDataComposite extends AbstractSideComposite implements Preferences.IPropertyChangeListener, SeriesChangeListener {
	
	// Container to hold the sample and time
	private Label sample;
	/**
	 * Holds the domain axis label, read once when the composite is built.
	 */
	private Label axisLabel;
	private Label time;
	/**
	 * Formats sample timestamps in the dataset's normalized time zone, which is set in the
	 * constructor.
	 */
	private SimpleDateFormat formatter;
	private DecimalFormat scientificformatter;
	/**
	 * Number of most recent samples used for Avg and Std. The spinner keeps UI changes within 2 to
	 * 1000, and each change is also pushed to the chart panel.
	 */
	private int nstat = 20;
	private Table dataTable;
	
	/**
	 * Decides whether the Avg and Std columns exist and, for raw channels, whether a Hex column
	 * exists instead; changing it reaches the table only after resetTable.
	 */
	private boolean statistics = true;
	private Label nstatLabel;
	private Spinner spinner;
	/**
	 * The copy arrays are indexed by table row and hold 7-decimal or full double strings that
	 * CopyListener uses in place of the 4-decimal display text.
	 */
	String[] avrCopy;
	String[] valCopy;
	String[] hexCopy;
	String[] stdCopy;
	String[] lastCopy;

	/**
	 * The widths are measured in the constructor from sample text plus 10 pixels and must be set
	 * before setupColumns first runs.
	 */
	final int widestValueCell;
	final int stdValueCell;
	final int widestHexCell;
	
	// Whether or not to show the waves
	protected boolean showWaves = false; 

	/**
	 * Last crosshair pixel x, reused when updateValuesAtMouse gets null; it is static, so all
	 * instances share it.
	 */
	private static Integer lastvalue = 0;
	/**
	 * Index of the last item of the last visible channel handled in updateLastChannelValues; it is
	 * sent to the chart as a count (index + 1).
	 */
	private Integer lastItemndx = 0;
	
	/**
	 * Caches row colours by preference key so that each row with the same colour slot reuses one
	 * Color.
	 */
	private ColorRegistry colorRegistry = new ColorRegistry();
		
	public TCalLiveDataComposite(Composite parent, int style, RuskinChartPanel rcp, boolean live) {
		// The composite is always created with SWT.BORDER.
		super(parent, SWT.BORDER);
		
		// The chart panel must be set first, because the axis label, the time zone and the table
		// setup below all read from it.
		setChartPanel(rcp);
		
		// Two columns, so each caption label is followed by its value label on the same line.
		this.setLayout(new GridLayout(2, false));
		
		// Add a label for the sample number.
		final Label l = new Label(this, SWT.NONE);
		l.setText("Sample");
    
		sample = new Label(this, SWT.RIGHT);
		sample.setText("-");
		sample.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		  
		axisLabel = new Label(this, SWT.NONE);
		axisLabel.setText(this.chartPanel.getChart().getXYPlot().getDomainAxis().getLabel());
		
		time = new Label(this, SWT.RIGHT);
		time.setText("-");
		
		// The minimum width is measured from the pattern string itself so the time label keeps
		// room for a full timestamp; the GC is disposed at once to release its native resource.
		GridData timeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		final String dateFormat = "HH:mm:ss, dd-MMM-yyyy";
		GC gc = new GC(parent);
		timeData.minimumWidth = gc.textExtent(dateFormat).x;
		gc.dispose();
		time.setLayoutData(timeData);
		
		formatter = new SimpleDateFormat(dateFormat);
		formatter.setTimeZone(chartPanel.getRuskinDataset().getNormalizedTimeZone());
		
		Group group = new Group(this, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Puts the chart panel into TCal mode with averages drawn.
		getChartPanel().setisTCal(true);
		getChartPanel().setDrawAvg(true);
		
		Composite nstatcomposite = new Composite(group, SWT.NONE);
		final GridLayout nstatcompositeLayout = new GridLayout(2, false);
		nstatcompositeLayout.marginHeight = 0;
		nstatcompositeLayout.marginWidth = 0;
		nstatcomposite.setLayout(nstatcompositeLayout);
		nstatcomposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nstatLabel = new Label(nstatcomposite, SWT.NONE);
		nstatLabel.setText("Number of samples");
		nstatLabel.setEnabled(statistics);
		spinner = new Spinner (nstatcomposite, SWT.BORDER);
		spinner.setToolTipText("Adjust the number of points used to compute statistics");
		spinner.setMinimum(2);
		spinner.setMaximum(1000);
		spinner.setSelection(nstat);
		spinner.setEnabled(statistics);
		// Stores the new count, passes it to the chart, then fires a CURSOR event so the crosshair
		// values refresh before the forced redraw.
		spinner.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				nstat = spinner.getSelection();
				getChartPanel().setNStat(nstat);
				getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
				getChartPanel().forceRedraw();
	       }
		});
		
		// Throwaway labels measure the widest expected text, such as "999.9999E-99" for Std, plus
		// 10 pixels of padding; they are disposed so they take no grid cells.
		final Label stdLabel = new Label(this, SWT.NONE);
		stdLabel.setText("999.9999E-99");
		stdValueCell = stdLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
		stdLabel.dispose();		
		
		final Label valueLabel = new Label(this, SWT.NONE);
		valueLabel.setText("-99.9999");
		widestValueCell = valueLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
		valueLabel.setText("0xABC");
		widestHexCell = valueLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
		valueLabel.dispose();
		
		// Create the table to display the channel data.
		dataTable = new Table(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// The table spans both grid columns and grows vertically.
		dataTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 2));
		// Columns must exist before setupChannels writes cell text by column index.
		setupColumns();
		setupChannels();
		dataTable.setHeaderVisible(true);
		dataTable.setLinesVisible(true);

		// Create button to copy data from table to clipboard
        Button copyTable = new Button(this, SWT.PUSH);
        copyTable.setText ("Copy Table");
        copyTable.addSelectionListener(new CopyListener());

        // Force an update of the channel colours when preferences change
		Activator.getDefault().getPluginPreferences().addPropertyChangeListener(this);
		
		// Be notified of dataset updates (not display changed events)
		final XYSeries series = (XYSeries) getChartPanel().getRuskinDataset().getMeasuredChannel(0);
		series.addChangeListener(this);
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				Activator.getDefault().getPluginPreferences().removePropertyChangeListener(TCalLiveDataComposite.this);
				series.removeChangeListener(TCalLiveDataComposite.this);
			}
		});
		
		// Fills the Value column at construction using the stored crosshair x, which starts at 0.
		updateValuesAtMouse(null);
	}
	
	/**
	 * Rebuilds the whole table; needed after a raw toggle or a statistics change, because both
	 * alter the column set.
	 */
	public void resetTable() {
		setupColumns();
		setupChannels();
	}

	/**
	 * Dispose of existing TableItems and create a new set.
	 */
	private void setupChannels() {
	
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();

		// Dispose of existing TableItems
		for (TableItem item : dataTable.getItems()) {
			item.dispose();
		}

		List<IRuskinChannel> visibleChannels = chartPanel.getVisibleChannels();
	
		List<IRuskinChannel> channels = chartPanel.getAllChannels();
		for (IRuskinChannel c : visibleChannels) {
	
			TableItem item = new TableItem(dataTable, SWT.NONE);
			// The first column is the 1-based index among all channels, not the visible position:
			// with only channels 1 and 3 visible, the rows read 1 and 3.
			item.setText(0, String.valueOf(channels.indexOf(c) + 1));	
			// i ends at the last data column before Unit. For example, with statistics on and
			// non-raw data: 2 (Value, Last) + 2 = 4, Unit goes to column 5, and columns 1 to 4 get
			// "-".
			int i = 1;
			i++;
			if (statistics) {
				i+=2;
			}
			if (chartPanel.isRawChannels()) {
				i+=1;
			} else {
				item.setText(i+1, c.getType().getUnit());
			}
			for (int j = 1; j < i+1; j++)
			{
				item.setText(j, "-");
			}

			// Set the color of the row in the table to be the same as the wave form	
			String channelColorName = PreferenceConstants.CHANNELS_KEY[channels.indexOf(c) % 8];
			Color color = colorRegistry.get(channelColorName);
			if ((color == null) || (color.isDisposed())) {
				RGB rgb = StringConverter.asRGB(prefs.getString(channelColorName));
				colorRegistry.put(channelColorName, rgb);
				color = colorRegistry.get(channelColorName);
			}
			item.setForeground(color);
		}		
	}

	/**
	 * Dispose of existing TableColumns and create a new set.
	 */
	private void setupColumns() {
		for (TableColumn column : dataTable.getColumns()) {
			column.dispose();
		}
		// The "#" column has a fixed width of 22 pixels.
		TableColumn tableColumn = new TableColumn(dataTable, SWT.RIGHT);
		tableColumn.setText("#");
		tableColumn.setWidth(22);
	
		tableColumn = new TableColumn(dataTable, SWT.RIGHT);
		tableColumn.setText("Value");
		tableColumn.setWidth(widestValueCell);
		tableColumn = new TableColumn(dataTable, SWT.RIGHT);
		tableColumn.setText("Last");
		tableColumn.setWidth(widestValueCell);
		if (statistics) {
			tableColumn = new TableColumn(dataTable, SWT.RIGHT);
			tableColumn.setText("Avg");
			tableColumn.setWidth(widestValueCell);
			tableColumn = new TableColumn(dataTable, SWT.RIGHT);
			tableColumn.setText("Std");
			tableColumn.setWidth(stdValueCell);
		}
		// Hex appears only for raw data without statistics, and Unit only for non-raw data, so for
		// raw data with statistics neither column is added.
		if (chartPanel.isRawChannels() && !statistics) {
			tableColumn = new TableColumn(dataTable, SWT.RIGHT);
			tableColumn.setText("Hex");
			tableColumn.setWidth(widestHexCell);
		} else if (!chartPanel.isRawChannels()) {
			tableColumn = new TableColumn(dataTable, SWT.RIGHT);
			tableColumn.setText("Unit");
			tableColumn.setWidth(50);
		}

		// Sends a resize so the layout is recomputed for the new column widths.
		notifyListeners(SWT.Resize, new Event());
	}
	
	/**
	 * Writes values[k] into row k of the given column, so the array may not be longer than the
	 * table's item count.
	 */
	private void setValues(String[] values, int column) {
		int row = 0;
		for (String value : values) {
			dataTable.getItem(row++).setText(column, value);
		}
	}

	/**
	 * Updates the last value (in the UI thread) and the average and standard deviation of the last nstat samples
	 * for every visible channel.
	 */
	public void updateLastChannelValues() {
		// Reads channel data on the calling thread and posts all widget changes through asyncExec.
		String sampleFormatSpecifier = "%.4f";
		final List<IRuskinChannel> visibleChannels = chartPanel.getVisibleChannels();
		String[] avValues = new String[visibleChannels.size()];
		String[] stdValues = new String[visibleChannels.size()];
		String[] avCopies = new String[visibleChannels.size()];
		String[] stdCopies = new String[visibleChannels.size()];
		
		int j = 0;
		for (final IRuskinChannel c : visibleChannels) {
			int row = j;
			// The Last cell is set only when the channel has at least 3 items (last index greater
			// than 1).
			final Integer lastItem = c.getItemCount() - 1;				
			lastItemndx = lastItem;
			if (lastItem > 1) {
				final Double lastY = (Double) c.getY(lastItem);
				final String n = String.format (Locale.ENGLISH,  "%.4f", lastY);
				
				// The row index is captured by value, because the async runnable runs after the
				// loop has moved on.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						dataTable.getItem(row).setText(2, n);
					}
				});
			}

			int count = 0;
			Boolean NaN = false;
			ArrayList<Double> nTL = new ArrayList<Double>();
			
        	// Statistics need more than nstat items. With nstat 20 and 25 items, lastItem is 24
        	// and items 24 down to 5 are used; a null Y aborts the run and shows "-".
        	if (lastItem >= nstat) {
				while (count < nstat) {
					final Number y = c.getY(lastItem - count);
	
					if (y == null) {
						NaN = true;
						break;
					}	
					nTL.add((Double) y);
					count++;
				}
        	} else {
        		NaN = true;
        	}
			// only update average and std if we have samples
        	avValues[row] = "9.9999";
			if (NaN) {
				avValues[row] = "-";
				stdValues[row] = "-";
			} else {
				// The returned array holds the average at index 0 and the standard deviation at
				// index 1.
				Double avstd[] = StandardDeviation.calculateAVGandSTD(nTL);
				double avg = avstd[0];
				avValues[row] = String.format(Locale.ENGLISH, sampleFormatSpecifier, avg);
				stdValues[row] = StandardDeviation.formatEngineeringNotation(avstd[1]);
				// The copies keep 7 decimals for the average and the full double text for the
				// standard deviation; rows shown as "-" leave them null.
				avCopies[row] = String.format(Locale.ENGLISH, "%.7f", avg);
				stdCopies[row] = String.valueOf(avstd[1]);
			}
			j++;
		}
		
		// The Last column is always present, so Avg and Std sit at columns 3 and 4. The table is
		// changed on the UI thread, as for the last value above.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (dataTable.isDisposed()) {
					return;
				}
				// The copy arrays are swapped in the same UI runnable that writes the cells, so
				// the clipboard text matches what is shown.
				avrCopy = avCopies;
				stdCopy = stdCopies;
				setValues(avValues, 3);
				setValues(stdValues, 4);
			}
		});
		getChartPanel().setNStat(nstat);
		getChartPanel().setLastvalue(lastItemndx+1);
	}

	/**
	 * Shows the last value of a channel.
	 * @param row table row of the channel.
	 * @param y new value.
	 */
	public void updateLastChannelValue(int row, double y) {
		String sampleFormatSpecifier = "%.4f";
		int size = chartPanel.getVisibleChannels().size();
		// Rows beyond the current item count are ignored, for example when the table is rebuilt
		// with fewer channels.
		if (row >= dataTable.getItemCount()) {
			return;
		}
		// Raw channels are shown with 7 decimals instead of 4.
		if (chartPanel.isRawChannels()){
			sampleFormatSpecifier = "%.7f";
		
		}
		dataTable.getItem(row).setText(2, String.format(Locale.ENGLISH, sampleFormatSpecifier, y));
	    // lastCopy keeps one entry per row and is reallocated only when the row count changes.
	    if (lastCopy == null || lastCopy.length != size) {
	    	lastCopy = new String[size];
	    }
	    lastCopy[row] = String.format(Locale.ENGLISH, "%.7f", y);
	}

	@Override
	public void updateValuesAtMouse(Integer x) {
		final Integer q;

		// A null x means refresh at the last known crosshair position, as done at construction.
		if (x == null) {
			q = lastvalue;
		} else {
			q = x;
			lastvalue = q;
		}
		
		String sampleFormatSpecifier = "%.4f";
		if (chartPanel.isRawChannels()){
			sampleFormatSpecifier = "%.7f";
		
		}
		final String format = sampleFormatSpecifier;
		
		final XYPlot plot = chartPanel.getChart().getXYPlot();
		// Without a dataset there is no sample to look up, so the table is left unchanged.
		if (plot.getDatasetCount() < 1) {
			return;
		}
		final XYDataset dset = plot.getDataset(0);
		final List<IRuskinChannel> visibleChannels = chartPanel.getVisibleChannels();
		final int vcs = visibleChannels.size();
		// syncExec runs the update on the UI thread and blocks the caller until it finishes.
		PlatformUI.getWorkbench().getDisplay().syncExec( new Runnable() {
			@Override
			public void run() {
				// In channel plot mode the domain axis lies on the left edge, so the pixel is
				// converted against LEFT instead of BOTTOM.
				RectangleEdge domainAxisEdge = getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
				ValueAxis domainAxis = getChartPanel().getChart().getXYPlot().getDomainAxis();		
				Rectangle2D dataArea = SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea());
				// Converts the crosshair pixel to a domain value and then to the nearest sample
				// index; a negative index means no sample, and the cells show "-".
				double crosshairDatasetDistance = domainAxis.java2DToValue(q, dataArea, domainAxisEdge);	
				int sampleValue = DataSetUtils.findNearestSampleValue(dset, crosshairDatasetDistance);
				String[] avValues = new String[vcs];
				String[] stdValues = new String[vcs];
				valCopy = new String[vcs];
				hexCopy = new String[vcs];
				if (sampleValue < 0) {
					for (int j = 0; j < vcs; j++) {
						avValues[j] = "-";
						if (chartPanel.isRawChannels() && !statistics) {
							stdValues[j] = "-";
						}
					sample.setText("-");
					time.setText("-");
					}
				} else {
					// this is used to correct the sample number for breaks.
					ArrayList<Break> breaks = chartPanel.getRuskinDataset().getBreaks();
					if (breaks.size() > 0) {
						// If there is a break with a start time equal to the logging start time, remove it, 
						// otherwise (since this is the first break), you will always get and additional 
						// break displayed 
						if (chartPanel.getRuskinDataset().getLoggingStart().toDateTime().getMillis() ==
								breaks.get(0).getStart()) {
							breaks.remove(0);
						}
					}
					
					// The displayed sample number is the index minus the breaks that start before
					// that sample, plus 1. For example, index 100 with two earlier breaks shows
					// sample 99.
					int breakCount = 0;
					// count the breaks starting before the x value of the nearest sample
					double cs = dset.getX(0, sampleValue).doubleValue();
					for (Break break1 : breaks) {
						if (break1.getStart() < cs) {
							breakCount += 1;
						}
					}
					debugLogger.trace("Setting data view sample to item " + sampleValue + " - breakCount " + breakCount);
					
					sample.setText(String.valueOf((sampleValue - breakCount) + 1));
			
					// The X value is used as milliseconds for the timestamp.
					double time2 = plot.getDataset(0).getX(0, sampleValue).doubleValue();
					time.setText(formatter.format(new Date((long)time2)));
					int i = 0;
					for (IRuskinChannel ic : visibleChannels) {
						// What to do if value is null? For now shows "-"
						final Number y = ic.getDataItem(sampleValue).getY();
						// A null value at this index shows "-" and also blanks the sample and time
						// labels.
						if (y == null) {
							avValues[i] = "-";
							valCopy[i] = "-";
							sample.setText("-");
							time.setText("-");
						} else {
							avValues[i] = String.format(Locale.ENGLISH, format, y);
							valCopy[i] = String.format(Locale.ENGLISH, "%.7f", y);
							}
						if (chartPanel.isRawChannels() &&  !statistics) 	{
							if (y != null) {
								stdValues[i] = getChartPanel().getRuskinDataset().valueToHex(y.doubleValue());
								hexCopy[i] = stdValues[i];
							} else {
								stdValues[i] = "-";
								hexCopy[i] = "-";
								sample.setText("-");
								time.setText("-");
							}
						}
						i++;
					}
				}
				// Value is column 1; Hex is column 3 because there are no statistics columns when
				// it exists.
				setValues(avValues, 1);
				if (chartPanel.isRawChannels() && !statistics) {
					setValues(stdValues, 3);
				}
			}
		});
	}

	public boolean isStatistics() {
		return statistics;
	}

	/**
	 * Only stores the flag; call resetTable for the columns to follow.
	 */
	public void setStatistics(boolean statistics) {
		this.statistics = statistics;
	}
	
	/**
	 * @return the nstat
	 */
	public int getNstat() {
		return nstat;
	}

	/**
	 * @param nstat the nstat to set
	 */
	public void setNstat(int nstat) {
		this.nstat = nstat;
	}

	/**
	 * Respond to changes in the preference store.  Specifically interested in channel colors.
	 */
	@Override
	public void propertyChange(Preferences.PropertyChangeEvent event) {
		// The store may keep notifying after disposal, so a disposed panel returns at once.
		if (isDisposed()) return;
		
		String property = event.getProperty();
		// The property's position in CHANNELS_KEY is the colour slot, or -1 for unrelated
		// properties. Only rows whose channel index mod 8 equals that slot are recoloured.
		int indx = Arrays.asList(PreferenceConstants.CHANNELS_KEY).indexOf(property);
		
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();

		if (indx >= 0) {
			List<IRuskinChannel> visibleChannels = chartPanel.getVisibleChannels();
			List<IRuskinChannel> channels = chartPanel.getAllChannels();
			for (int finalRow = 0; finalRow < visibleChannels.size(); finalRow++) {
				// Row positions follow the visible-channel order that setupChannels used when it
				// created the items.
				final TableItem[] finalItems = dataTable.getItems();
				
				// Only care about changes in color of existing channels since changing the number of table items is handled
				// elsewhere
				if ((channels.indexOf(visibleChannels.get(finalRow)) % 8) == indx) {

					// Set the color of the row in the table to be the same as the wave form
					String channelColorName = PreferenceConstants.CHANNELS_KEY[indx];
					Color color = colorRegistry.get(channelColorName);
					if ((color == null) || (color.isDisposed())) {
						RGB rgb = StringConverter.asRGB(prefs.getString(channelColorName));
						colorRegistry.put(channelColorName, rgb);
						color = colorRegistry.get(channelColorName);
					}
					finalItems[finalRow].setForeground(color);
				}
			}
		}
	}
	@Override
	public void setDepthMode(Boolean d) {}

	@Override
	public void displayChanged(DisplayChangeEvent e) {
		if (isDisposed()) return;

		// CURSOR events carry the crosshair pixel x in the event type's value; RAW_TOGGLE rebuilds
		// the columns. Other event types are ignored.
		switch (e.getType()) {
		case CURSOR:
			Integer x = (Integer) e.getType().getValue();
			updateValuesAtMouse(x);
			break;
		case RAW_TOGGLE:
			resetTable();
			break;
		}
	}

	@Override
	public void seriesChanged(SeriesChangeEvent arg0) {
		// Fired for changes to the watched series, and refreshes the Last, Avg and Std columns.
		updateLastChannelValues();		
	}
	
	 /**
	  * Builds tab-separated text with one line per row and no trailing newline. The column index j
	  * advances in the same order that setupColumns used to create the columns.
	  */
	 class CopyListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
	          // The clipboard holds a native resource and is disposed once its contents are set.
	          Clipboard clipboard = new Clipboard(dataTable.getDisplay());
	          StringBuffer value = new StringBuffer();
	          TableItem[] items = dataTable.getItems();
	          int rows = items.length;
	          int columns = dataTable.getColumnCount(); 
	          for (int i = 0; i < rows; i++) {
	        	  int j = 0;
	        	  TableItem item = dataTable.getItem(i);
                  value.append(item.getText(j++));
                  value.append("\t" + getCopyValue(item.getText(j++),i));
                  value.append("\t" + getCopyLast(item.getText(j++),i));
                  // Hex and Avg/Std never exist together, so checking Hex before statistics still
                  // matches the column order.
                  if (chartPanel.isRawChannels() && !statistics)	{
                 	value.append("\t" + getCopyHex(item.getText(j++),i));
                  }
                  if (statistics) {
                     value.append("\t" + getCopyAverage(item.getText(j++),i));
                     value.append("\t" + getCopySTD(item.getText(j++),i));
                  }
                  if (!chartPanel.isRawChannels()) {
                	  value.append("\t" + item.getText(j++));
                  }
                  if (i != rows - 1) {
                	  value.append("\n");
                  }
	          }
	          TextTransfer textTransfer = TextTransfer.getInstance();
	          clipboard.setContents(new Object[] { value.toString() }, new Transfer[] { textTransfer });
	          clipboard.dispose();
		}

		/**
		 * Keeps "-" as it is; otherwise it returns the 7-decimal value stored for that row.
		 */
		private String getCopyValue(String text, int i) {
			if (!text.equals("-")) {
			 text = valCopy[i];
		   }
			return text;
		}

		/**
		 * Keeps "-" as it is; otherwise it returns the hex string stored for the row.
		 */
		private String getCopyHex(String text, int i) {
			if (!text.equals("-")) {
				 text = hexCopy[i];
			}
			return text;
		}

		/**
		 * Keeps "-" as it is; otherwise it returns the 7-decimal average.
		 */
		private String getCopyAverage(String text, int i) {
			if (!text.equals("-")) {
				 text = avrCopy[i];
			}
			return text;
		}

		/**
		 * Keeps "-" as it is; otherwise it returns the full standard deviation text.
		 */
		private String getCopySTD(String text, int i) {
			if (!text.equals("-")) {
				 text = stdCopy[i];
			}
			return text;
		}

		/**
		 * The Last entry comes from lastCopy, or from the cell when no value was kept for the row.
		 */
		private String getCopyLast(String text, int i) {
			if (lastCopy == null || i >= lastCopy.length || lastCopy[i] == null) {
				return text;
			}
			return(lastCopy[i]);
		}
	}
}

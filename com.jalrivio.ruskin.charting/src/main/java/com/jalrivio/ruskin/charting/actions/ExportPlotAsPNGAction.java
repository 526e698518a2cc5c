package com.jalrivio.ruskin.charting.actions;

import com.jalrivio.ruskin.charting.ExportPlotDialog;
import com.jalrivio.ruskin.charting.views.AbstractPlotView;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.ChartUtilities;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Exports a chart as PNG. The chart comes from a plot view, from the window's active part, or from a
 * panel given directly.
 */
public class ExportPlotAsPNGAction extends Action implements IViewActionDelegate, IWorkbenchWindowActionDelegate, ISelectionListener {
	
	static Logger debugLogger = Logger.getLogger("ruskin.client");
	protected AbstractPlotView view = null;
	private IWorkbenchWindow window = null;
	private final boolean suggestFileName = true;
	/**
	 * The date pattern gives an eight-digit date, an underscore, then hour and minute, for example
	 * "_0930" at the end.
	 */
	private static final String DATE_FORMAT = "YYYYMMdd_HHmm";
	private RuskinChartPanel chartPanel;

	/**
	 * Constructor that exports the chart selected in the given window.
	 */
	public ExportPlotAsPNGAction(IWorkbenchWindow window) {
		super("PNG", IAction.AS_PUSH_BUTTON);
		this.setImageDescriptor(FileUtilities.getImageDescription(RBRFileTypeID.PNG));
		this.window = window;
		// Only this constructor listens to the selection, so the enabled state follows it.
		this.window.getSelectionService().addSelectionListener(this);
	}
	
	/**
	 * Constructor that exports the given chart panel.
	 */
	public ExportPlotAsPNGAction(RuskinChartPanel chartPanel) {
		super("PNG", IAction.AS_PUSH_BUTTON);
		this.setImageDescriptor(FileUtilities.getImageDescription(RBRFileTypeID.PNG));
		// With no view or window set, main() exports this fixed panel.
		this.chartPanel = chartPanel;
	}
	
	@Override
	public void init(IViewPart view) {
		if (view instanceof AbstractPlotView) this.view = (AbstractPlotView)view;
		debugLogger.trace("init export action, window=" + this.window + ", view=" + view);
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
		// The view is looked up only to be logged.
		IViewPart sessionExplorerView = window.getActivePage().findView("StaticPlotView");
		debugLogger.trace("init export action, window=" + window + ", view=" + sessionExplorerView);
	}
	
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Enabled while the active part (a static plot view) adapts to its chart panel, which main()
		// exports.
		if (part != null && part.getAdapter(RuskinChartPanel.class) != null) {
			this.setEnabled(true);
		} else {
			this.setEnabled(false);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		debugLogger.info("export action notified by selection change: action=" + action + ", selection=" + selection);
	}
	
	@Override
	public void dispose() {
		// No-op
	}

	@Override
	public void run(IAction action) {
		this.main();
	}
	
	@Override
	public void run() {
		this.main();
	}
	
	/**
	 * Exports the currently select plot as a PNG file.
	 */
	private void main(){
		ISelection selection = null;

		// A plot view set by init(IViewPart) wins over the window's active part. When neither is set,
		// the panel from the constructor is used.
		if (view != null) {
			chartPanel = view.getChartPanel();
		} else if (window != null) {
			IAdaptable adaptableSelection = window.getPartService().getActivePart();
			if (adaptableSelection == null) return;
			chartPanel = adaptableSelection.getAdapter(RuskinChartPanel.class);
			if (chartPanel == null) {
				debugLogger.info("Could not find RuskinChartPanel to export");
				return;
			}
		}
		
		String suggestedName = chartPanel.getRuskinDataset().getFilename();
		// A null file name marks a dataset not loaded from a file, so a name is built from the
		// logger serial and the current time.
		if (suggestedName == null) {
			suggestedName = getSuggestedFilename(chartPanel.getRuskinDataset());
			debugLogger.info("A DYNAMIC PLOT IS BEING EXPORTED");
		} else {
			debugLogger.info("A STATIC PLOT IS BEING EXPORTED");
		}

		ExportPlotDialog dialog = new ExportPlotDialog(PlatformUI.getWorkbench().getDisplay(), suggestedName, RBRFileTypeID.PNG);
		String[] userSelection = dialog.open();
		// Null means the user cancelled the dialog.
		if (userSelection == null) return;
		// Element 1 holds the absolute path the user chose. Element 0 is the stored image type and
		// is not used here.
		String exportFName = userSelection[1];
		File exportFile = new File(exportFName);
		try {
			// The image takes the panel's current on-screen width and height, so resizing the view
			// changes the exported size.
			ChartUtilities.saveChartAsPNG(exportFile, chartPanel.getChart(), chartPanel.getWidth(), chartPanel.getHeight());
		} catch (Exception e) {
			// Failures are logged and reported to the user.
			debugLogger.error("Exception occured while exporting chart");
			e.printStackTrace();
			MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Export failed",
					"The chart could not be exported to " + exportFName + ".\n" + e.getMessage());
		}
	}
	
	/**
	 * Build a suggested file name for this file.
	 * @return file name
	 */
	private String getSuggestedFilename(IDataset dataset) {
		// For example, serial "012345" gives "012345_" followed by the formatted time.
		String loggerSerial = dataset.getLoggerSerial().toString();
		return loggerSerial + "_" + getCurrentTime();
	}
	
	/**
	 * Return the current time as a string, using the date format specified in this class.
	 * @return current time as a string
	 */
	private String getCurrentTime() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern(DATE_FORMAT);
		return (new LocalDateTime()).toString(fmt);
	}

}

/*
 * Drop-down toolbar action whose menu holds a "Time" entry, a separator, and one numbered entry
 * for each series on the chart. Each entry switches the plot mode and then calls actionRan with
 * its index. The menu is built on the first getMenu(Control) and reused until dispose() clears it.
 */
package com.jalrivio.ruskin.charting.views.toolbar.actions;

import com.jalrivio.ruskin.charting.Activator;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class PlotByChannelActionMenu extends Action implements IMenuCreator {

    private StaticPlotView plotView;
    private RuskinChartPanel panel;
	private MenuManager menuManager = null;
	/**
	 * Collects every entry in the order it is added to the menu, with the time entry first.
	 */
	private Vector<Action> actions = new Vector<Action>();
	
    public PlotByChannelActionMenu(StaticPlotView plotView) {
        super("", Action.AS_DROP_DOWN_MENU);
        setImageDescriptor(Activator.getImageDescriptor("icons/depth_plot.png"));
        setToolTipText(Messages.PlotByChannelActionMenu_Label);
		this.plotView = plotView;
		this.panel = this.plotView.getChartPanel();
    }
    
    private void createMenuManager(){
    	menuManager = new MenuManager();
    	// Registered before the dataset check, so with no dataset the drop-down still opens, just
    	// with an empty menu.
    	setMenuCreator(this);
    	
    	IDataset dataset = panel.getRuskinDataset();
    	if (dataset == null) {
    		return;
    	}
    	
    	PlotByTimeAction action = new PlotByTimeAction(plotView, this);
    	menuManager.add(action);
    	menuManager.add(new Separator());
    	actions.add(action);
    	
    	// Numbering runs across all plot datasets and is incremented before use, so channel
    	// entries start at 1 and 0 is left to the time entry. For example, datasets with 2 and 1
    	// series give entries 1, 2 and 3.
    	int actionIndex = 0;
    	/*
    	 * Add one entry per series plotted on the chart
    	 */
        for (int datasetIndex = 0; datasetIndex < dataset.getEngineeringChannelCount(); datasetIndex++) {
        	// Plot dataset slots are scanned up to the engineering channel count, and empty slots
        	// are skipped.
        	XYDataset plotDataset = panel.getChart().getXYPlot().getDataset(datasetIndex);
        	if (plotDataset != null) {
        	    for (int seriesIndex = 0; seriesIndex < plotDataset.getSeriesCount(); seriesIndex++) {
        	    	actionIndex++;
        	    	// Each plot dataset is cast to XYSeriesCollection, and each of its series is
        	    	// cast to IRuskinChannel to get the channel type.
        	    	IChannelType channelType = ((IRuskinChannel)((XYSeriesCollection)plotDataset).getSeries(seriesIndex)).getType();
        	    	
        	    	PlotByChannelAction channelAction = new PlotByChannelAction(plotView, channelType, actionIndex, this);
        	    	
        	    	// Gives text such as "3: " followed by the channel type's calibration name.
        	    	String actionText = String.valueOf(actionIndex) + ": " + channelType.getCalibrationName();
        	    	if(isFaultyUnicodeOS() && actionText.contains("\u2082")) {
                    	// Channel names can contain a subscript two;
                    	// replace it with a plain 2 on systems that can't display it
        	    		actionText = actionText.replace("\u2082", "2");
                    }        	    	
        	    	channelAction.setText(actionText);
        	    	
        	    	/*
        	    	 * Keep track of the created actions
        	    	 */
        	    	menuManager.add(channelAction);
        	    	actions.add(channelAction);
        	    }
        	}
        }	
    }

    public void dispose() {
		if(menuManager != null) {
			menuManager.dispose();
			menuManager = null;
		}
	}
	
	public Menu getMenu(Control parent) {
		// Built lazily and kept, so the entries reflect the chart as it was at the first opening
		// after construction or dispose().
		if(menuManager == null) {
			this.createMenuManager();
		}
		return menuManager.createContextMenu(parent);
	}
    
	public Menu getMenu(Menu parent) {
		return null;
	}
    
	public void run() {
		this.getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell()).setVisible(true);
	}
	
	public void actionRan(int actionIndex) {		
	}
	
	/**
	 * Matches when os.name contains "XP", ignoring case. For example, "Windows XP" gives true and
	 * "Windows 10" gives false.
	 */
	private boolean isFaultyUnicodeOS() {
		String os = System.getProperty("os.name");
		for (String faultyOS : new String[] {"XP"}) {
			if (os.toUpperCase().contains(faultyOS.toUpperCase())) {
				return true;
			}
		}
		return false;
	}
}

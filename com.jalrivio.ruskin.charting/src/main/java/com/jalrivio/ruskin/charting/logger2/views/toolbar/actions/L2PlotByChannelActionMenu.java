/*
 * Toolbar drop-down offering a Time entry and one entry per plotted channel series. The first
 * getMenu call builds the menu from the chart's current dataset and plot datasets, and later calls
 * reuse it until dispose clears it. Each entry calls actionRan with its index: Time is 0 and the
 * series are numbered from 1.
 */
package com.jalrivio.ruskin.charting.logger2.views.toolbar.actions;

import com.jalrivio.ruskin.charting.Activator;
import com.jalrivio.ruskin.charting.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.charting.logger2.views.L2StaticPlotView;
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

public class L2PlotByChannelActionMenu extends Action implements IMenuCreator {
	private L2StaticPlotView plotView;
	private L2RuskinChartPanel panel;
	private MenuManager menuManager = null;

	private Vector<Action> actions = new Vector<Action>();

	public L2PlotByChannelActionMenu(L2StaticPlotView plot_view) {
		super("", AS_DROP_DOWN_MENU); //$NON-NLS-1$
		setImageDescriptor(Activator.getImageDescriptor("icons/depth_plot.png")); //$NON-NLS-1$
		setToolTipText(Messages.PlotByChannelActionMenu_Label);
		plotView = plot_view;
		panel = plotView.getChartPanel();
	}

	private void createMenuManager() {
		menuManager = new MenuManager();
		setMenuCreator(this);

		IDataset ds  = panel.getRuskinDataset();
		// With no dataset the menu stays empty, and since menuManager is already set it is not
		// rebuilt until dispose.
		if (ds == null) return;
		L2PlotByTimeAction action = new L2PlotByTimeAction(plotView, this);
		menuManager.add(action);
		menuManager.add(new Separator());

		actions.add(action);
	
			int index = 0;
			// Channel c indexes the plot's datasets and null ones are skipped. Numbering runs
			// across all datasets, e.g. datasets with 2 and 1 series give entries 1, 2 and 3.
			for (int c = 0; c < ds.getEngineeringChannelCount(); c++) {
				XYDataset data = panel.getChart().getXYPlot().getDataset(c);
				if (data == null) continue;
				for (int i = 0; i < data.getSeriesCount(); i++) {
					index++;
					// Assumes each plot dataset is an XYSeriesCollection whose series are
					// IRuskinChannel; anything else throws ClassCastException.
					IRuskinChannel s = (IRuskinChannel)((XYSeriesCollection)data).getSeries(i);
					IChannelType channel = s.getType();
					L2PlotByChannelAction a = new L2PlotByChannelAction(plotView, channel, index, this); 
					String menuText = index+": "+channel.getCalibrationName(); //$NON-NLS-1$
					// On OS names containing XP, the subscript-two character in the entry text is
					// replaced by an ordinary 2.
					if (isFaultyUnicodeOS()) {
						if (menuText.contains("\u2082")) { //$NON-NLS-1$
							menuText = menuText.replace("\u2082", "2"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					a.setText(menuText);
					menuManager.add(a);
					actions.add(a);
				} 
			}
	}

	public void dispose() {
		if (menuManager != null) {
			menuManager.dispose();
			menuManager = null;
		}
	}

	public Menu getMenu(Control parent) {
		if (menuManager == null) createMenuManager();
		return menuManager.createContextMenu(parent);
	}

	public Menu getMenu(Menu parent) {
		return null;
	}
	public void run() {
		// Opens the menu on the active shell when the button itself is pressed.
		getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell()).setVisible(true);
	}

	public void actionRan(int actionIndex) { }

	private boolean isFaultyUnicodeOS() {
		String os = System.getProperty("os.name"); //$NON-NLS-1$
		String [] faultOS = new String[] {"XP"}; //$NON-NLS-1$
		for (int i = 0; i < faultOS.length; i++) {
			// Case-insensitive substring match, so "Windows XP" matches.
			if (os.toUpperCase().contains(faultOS[i].toUpperCase())) return true;
		}
		return false;
	}
}

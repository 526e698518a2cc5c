/*
 * Provides a drop-down action that offers PNG and PDF export of a single chart panel. The action
 * acts as its own menu creator. Each request for its menu disposes the previous MenuManager and
 * builds a new one, holding fresh PNG and PDF export actions bound to the same panel. Running the
 * action opens that menu on the workbench's active shell.
 */
package com.jalrivio.ruskin.charting.actions;

import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

public class ExportPlotAction extends Action implements IMenuCreator {

	private MenuManager menuMgr = null;
	static Logger debugLogger = Logger.getLogger("ruskin.client");
	private RuskinChartPanel chartPanel;

	/**
	 * Creates a new {@link ExportPlotAction}
	 */
	public ExportPlotAction(RuskinChartPanel chartPanel) {
		super(Messages.PlotView_EXPORT_PLOT, IAction.AS_DROP_DOWN_MENU);
		this.chartPanel = chartPanel;
		createMenuManager();
		setEnabled(true);
	}

	public void run(IAction action) {
		getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell()).setVisible(true);
	}

	@Override
	public void run() {
		getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell()).setVisible(true);
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
		debugLogger.info("export action notified by selection change: action=" + action + ", selection=" + selection);
	}
	
	@Override
	public void dispose() {
		if (menuMgr != null) {
			menuMgr.dispose();
			menuMgr = null;
		}
	}

	@Override
	public Menu getMenu(Control parent) {
		// The menu manager is rebuilt on every call, and dispose() nulls menuMgr first, so each
		// shown menu gets new export actions.
		dispose();
		createMenuManager();
		return menuMgr.createContextMenu(parent);
	}

	@Override
	public Menu getMenu(Menu parent) {
		// When the action is asked for a cascading menu, it offers none and returns null.
		return null;
	}
	
	/**
	 * Creates the {@link MenuManager} that holds submenus for
	 * export plot actions. 
	 */
	private void createMenuManager() {
		menuMgr = new MenuManager();
		ExportPlotAsPNGAction exportAsPNGAction = new ExportPlotAsPNGAction(this.chartPanel);
		menuMgr.add(exportAsPNGAction);
		ExportPlotAsPDFAction exportAsPDFAction = new ExportPlotAsPDFAction(this.chartPanel);
		menuMgr.add(exportAsPDFAction);
		// Registering this object as its own creator is what lets the drop-down style show the PNG
		// and PDF entries.
		setMenuCreator(this);
	}
}

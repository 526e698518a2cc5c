/*
 * Drop-down toolbar action with two check boxes that toggle line drawing and marker drawing for
 * the chart's first renderer. The menu is rebuilt from the current renderer state by update() and
 * on every getMenu(Control), so the check marks show what is drawn now. Turning markers on for a
 * series with more than 10000 items first asks the user to confirm in a warning dialog.
 */
package com.jalrivio.ruskin.charting.views.toolbar.actions;

import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.RuskinDatasetRenderer;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

public class RenderAction extends Action implements IMenuCreator{

	private static String CANCEL_BUTTON = Messages.RenderAction_CANCEL_BUTTON;
	private static String DRAW_LINES = Messages.RenderAction_DRAW_LINES;
	private static String DRAW_MARKERS = Messages.RenderAction_DRAW_MARKERS;
	private static String OK_BUTTON = Messages.RenderAction_OK_BUTTON;
	private static String SYMBOLS_SLOW_SYSTEM = Messages.RenderAction_SYMBOLS_SLOW_SYSTEM;
	private static String WARNING = Messages.RenderAction_WARNING;

	private MenuManager menuMgr;
	private RuskinChartPanel chartPanel;

	public RenderAction(String name, RuskinChartPanel chartPanel){
		// The drop-down style makes JFace take the arrow's menu from the menu creator that
		// createMenuManager registers.
		super(name, Action.AS_DROP_DOWN_MENU);
		this.chartPanel = chartPanel;
		this.createMenuManager();
		this.setEnabled(true);
	}

	public void run(){
		// getMenu rebuilds first, so the menu opened from the button body reads the renderer's
		// current flags.
		this.getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell()).setVisible(true);
	}

	public void update() {
		this.createMenuManager();
	}

	public void dispose() {
		if(menuMgr != null) {
			menuMgr.dispose();
			menuMgr = null;
		}
	}

	public Menu getMenu(Control parent) {
		this.createMenuManager();
		return menuMgr.createContextMenu(parent);
	}

	public Menu getMenu(Menu parent) {
		return null;
	}

	private void createMenuManager(){	
		//Dispose of any previous menu manager before building a new one
		this.dispose();
		menuMgr = new MenuManager();
		if (chartPanel.getRuskinDataset() == null){	
			return;
		}

		// The renderer in slot 0 is captured when the menu is built. The toggles read its flags at
		// click time, so each click flips whatever is shown then rather than relying on the check
		// mark.
		final RuskinDatasetRenderer renderer = (RuskinDatasetRenderer)chartPanel.getChart().getXYPlot().getRenderer(0);
		Action a = new Action(DRAW_LINES, Action.AS_CHECK_BOX){
			public void run(){
				// With no renderer, the item was shown checked and clicking turns the option off.
				if(renderer == null){
					chartPanel.setRenderDataLines(false);
				} else {
					chartPanel.setRenderDataLines(!renderer.getBaseLinesVisible());		
				}
				chartPanel.forceRedraw();
			}
		};

		if(renderer == null){
			a.setChecked(true);
		} else {
			a.setChecked(renderer.getBaseLinesVisible());
		}
		menuMgr.add(a);

		a = new Action(DRAW_MARKERS, Action.AS_CHECK_BOX){
			public void run(){
				if(renderer == null){
					chartPanel.setRenderDataPoints(false);
				} else {
					boolean proceed = true;

					// The warning only guards turning markers on; turning them off never prompts.
					if(!renderer.getBaseShapesVisible()){
						// Counts the items of series 0 in dataset 0. For example, 12000 items
						// opens the dialog, while exactly 10000 does not.
						int datasetSize = chartPanel.getChart().getXYPlot().getDataset(0).getItemCount(0);

						if(datasetSize > 10000){
							String[] labels = {OK_BUTTON, CANCEL_BUTTON};

							MessageDialog msg = new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), WARNING, 
									null, SYMBOLS_SLOW_SYSTEM, 
									MessageDialog.WARNING, labels, 0);
							msg.setBlockOnOpen(true);
							// Only the OK button, index 0 in labels, goes on with the change; Cancel
							// or closing the dialog stops it.
							if(msg.open() != 0){
								proceed = false;
							}
						}
					}
					if(proceed)
						chartPanel.setRenderDataPoints(!renderer.getBaseShapesVisible());
				}
				// The redraw runs even when the user cancels, in which case the chart is redrawn
				// unchanged.
				chartPanel.forceRedraw();
			}
		};

		if(renderer == null){
			a.setChecked(true);
		} else {
			a.setChecked(renderer.getBaseShapesVisible());
		}
		menuMgr.add(a);

		this.setMenuCreator(this);
	}
}

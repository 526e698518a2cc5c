/*
 * Builds a drop-down toolbar action whose menu has two check boxes, one showing or hiding the
 * chart panel's timestamp events and one showing or hiding its error events. update() sets the
 * tooltip and icon from which of the two event lists are non-empty. The menu is rebuilt from the
 * panel's current dataset by update() and on every getMenu(Control). Each rebuild disposes the
 * previous MenuManager before making a new one. run() opens that same menu under the active shell
 * when the button body is clicked.
 */
package com.jalrivio.ruskin.charting.views.toolbar.actions;

import com.jalrivio.ruskin.charting.Activator;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

public class LoggerEventsAction extends Action implements IMenuCreator {

	static Logger debugLogger = Logger.getLogger("ruskin.client");
	
	private static String DISPLAY_ERROR = Messages.LoggerEventsAction_DISPLAY_ERROR;
	private static String DISPLAY_TIM = Messages.LoggerEventsAction_DISPLAY_TIM;
	private static String ERROR_AND_TIM_DETECTED = Messages.LoggerEventsAction_ERROR_AND_TIM_DETECTED;
	private static String ERRORS_DETECTED = Messages.LoggerEventsAction_ERRORS_DETECTED;
	private static String NO_EVENTS = Messages.LoggerEventsAction_NO_EVENTS;
	private static String TIM_DETECTED = Messages.LoggerEventsAction_TIM_DETECTED;
	private static String DISPLAY_COMMENTS = Messages.LoggerEventsAction_DISPLAY_COMMENTS;
	
	/**
	 * Holds the manager for the menu built most recently; it is replaced on every rebuild and set
	 * to null by dispose().
	 */
	private MenuManager menuMgr = null;
    private RuskinChartPanel chartPanel;
    
 
	/**
	 * The menu is built straight away. If the panel has no dataset yet, the menu is empty.
	 */
	public LoggerEventsAction(String name, RuskinChartPanel chartPanel){
        // The drop-down style makes JFace ask the registered menu creator, this object, for the
        // arrow's menu.
        super(name, Action.AS_DROP_DOWN_MENU);
        this.chartPanel = chartPanel;
        createMenuManager();
    }
	
	public void run(){		
		// getMenu rebuilds the items first, so the menu opened here shows the dataset's current
		// check states.
		this.getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell()).setVisible(true);
	}
	
	/**
	 * Nulling the field makes a second call do nothing, and createMenuManager calls this before
	 * every rebuild.
	 */
	public void dispose() {
		if(menuMgr != null) {
			menuMgr.dispose();
			menuMgr = null;
		}
	}
	
	public void update(){
		// The two flags pick one of four tooltip and icon pairs. For example, 3 errors and 0
		// timestamps give ERRORS_DETECTED, and errors get the same icon whether or not timestamps
		// are present.
		boolean b_timestamps = chartPanel.getRuskinDataset().getTimestamps().size() > 0;
		boolean b_errors = chartPanel.getRuskinDataset().getErrors().size() > 0;

    	if(b_errors && b_timestamps) {
            this.setToolTipText(ERROR_AND_TIM_DETECTED);
            this.setImageDescriptor(Activator.getImageDescriptor("icons/methpri_obj.gif"));
    	} else if(b_errors && !b_timestamps) {
            this.setToolTipText(ERRORS_DETECTED);
            this.setImageDescriptor(Activator.getImageDescriptor("icons/methpri_obj.gif"));
        } else if(b_timestamps && !b_errors) {
        	this.setToolTipText(TIM_DETECTED);
            this.setImageDescriptor(Activator.getImageDescriptor("icons/methpro_obj.gif"));
        } else {
        	this.setToolTipText(NO_EVENTS);
            this.setImageDescriptor(Activator.getImageDescriptor("icons/methpub_obj.gif"));
        }
    	// Rebuilding here keeps the check marks and enabled flags in step with the lists just
    	// counted.
    	this.createMenuManager();
    }
	
	public Menu getMenu(Control parent){
		// Every opening rebuilds, which disposes the manager whose menu was created last time.
		this.createMenuManager();
		return menuMgr.createContextMenu(parent);
	}
    
	public Menu getMenu(Menu parent) {
		return null;
	}
    
    private void createMenuManager(){	
        this.dispose();
        menuMgr = new MenuManager();

        // With no dataset the menu stays empty, and this returns before setMenuCreator is reached.
        if (chartPanel.getRuskinDataset() == null) {
        	return;
        }	
		
		Action a;			

		a = new Action(DISPLAY_TIM, Action.AS_CHECK_BOX){
			public void run(){

				// The new check state is applied to every timestamp event and also becomes the
				// panel's default event visibility before the redraw.
				for (RuskinEvent e : chartPanel.getRuskinDataset().getTimestamps()) {
					e.setVisible(this.isChecked());
				}
				chartPanel.setEventsVisibleDefault(this.isChecked());
                chartPanel.forceRedraw(true);
			}
		};

		// The check mark follows the first timestamp's visibility only. An empty list
		// short-circuits before get(0), leaving the item unchecked and, by the next line,
		// disabled.
		a.setChecked((chartPanel.getRuskinDataset().getTimestamps().size() > 0) && chartPanel.getRuskinDataset().getTimestamps().get(0).isVisible());
		a.setEnabled(chartPanel.getRuskinDataset().getTimestamps().size() > 0);
		menuMgr.add(a);
        
		boolean isL2Dataset = chartPanel.getRuskinDataset() instanceof L2Dataset; 
        
		a = new Action(DISPLAY_ERROR, Action.AS_CHECK_BOX){
			public void run(){

				// Unlike the timestamp toggle, this changes only the error events and leaves the
				// panel's default event visibility as it was.
				for (RuskinError e : chartPanel.getRuskinDataset().getErrors()) {
					e.setVisible(this.isChecked());
				}
				chartPanel.forceRedraw(true);
			}
		};

		// Same rule as for timestamps: the first error decides the check mark, and an empty list
		// gives an unchecked, disabled item.
		a.setChecked((chartPanel.getRuskinDataset().getErrors().size() > 0) && chartPanel.getRuskinDataset().getErrors().get(0).isVisible());
		a.setEnabled(chartPanel.getRuskinDataset().getErrors().size() > 0);
		menuMgr.add(a);
		
		// Registered only after a dataset has been seen, so the drop-down arrow has a menu creator
		// only from then on.
		this.setMenuCreator(this);
		
	}	
    
    private class UpdateCommentsThread extends Thread {
    	private RuskinChartPanel chartPanel;
    	private boolean isChecked;
    	
    	public UpdateCommentsThread(RuskinChartPanel chartPanel, boolean isChecked) {
    		super("UpdateCommentsThread");
    		this.chartPanel = chartPanel;
    		this.isChecked = isChecked;
    	}
    	
    	@Override
    	public void run() {
    		final L2Dataset dataset = (L2Dataset)chartPanel.getRuskinDataset();
    		chartPanel.addDBAnnotations(chartPanel.getRuskinDataset());
    		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
    			public void run() {
					for (RuskinEvent e : dataset.getSampleCommentEvents()) {
						e.setVisible(isChecked);
					}
					chartPanel.setEventsVisibleDefault(isChecked);
					chartPanel.forceRedraw(true);
    			}
    		});
    	}
    }

}

package com.jalrivio.ruskin.navigator.view.actions;

import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.navigator.model.TCalTreeNode;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action to remove a TCal instrument from the Navigator. The action becomes
 * available when a TCal instrument is selected.
 */
public class RemoveTCalInstrumentAction extends Action implements ISelectionListener {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	private ITCalInstrument instrumentToRemove;
	
	public RemoveTCalInstrumentAction() {
		super("Remove TCal Instrument");
		setEnabled(false);
	}

	/**
	 * Picks up the selected TCal instrument and enables the action for it.
	 * 
	 * @param part
	 *            The workbench part that generated the selection.
	 * 
	 * @param selection
	 *            The selected elements in the workbench part that notified this
	 *            listener.
	 * 
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Ensures that this is a structured selection
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		
		// An empty selection disables removal; a non-structured one is ignored so the last choice
		// stays active.
		if (selection.isEmpty()) {
			setEnabled(false);
			return;
		}
		
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		Object selectedObject = structuredSelection.getFirstElement();

		// Enable the action to remove the currently selected TCal instrument 
		if (selectedObject instanceof TCalTreeNode) {
			TCalTreeNode instrumentNode = (TCalTreeNode) selectedObject;
			
			// Allows the user to remove the TCal instrument
			setInstrument( instrumentNode.getInstrument());
		} else {
			setInstrument(null);
		} // end if 
		
	}// end selectionChanged
	
	/**
	 * This sets the currently selected instrument for removal.
	 * 
	 * @param instrument
	 *            The instrument to remove
	 */
	public void setInstrument(ITCalInstrument instrument) {
		instrumentToRemove = instrument;
		setEnabled(instrument != null);
	}// end setInstrument

	/**
	 * Removes the TCal instrument via the removeTCal method of the
	 * TCal instrument registry.
	 * 
	 * Before that, its update thread is stopped and the TCal is removed
	 * from the application manager by its bath port.
	 */
	public void run() {
		
		// Stops the update thread
		debugLogger.info("TRrying to remove the TCal instrument"); 
		// The update thread is stopped and joined first, so it is no longer running against the
		// instrument while it is removed below.
		instrumentToRemove.getUpdateThread().interrupt();
		try {
			// join() blocks the calling thread until the update thread exits.
			instrumentToRemove.getUpdateThread().join();
		} catch (InterruptedException e) {
			// If the wait is interrupted, removal still goes ahead.
			debugLogger.info(e.getMessage());
		}
		
		// Removes the TCal by its bath port
		RuskinApplicationManager.getApplicationManager().getManager().removeTCal( instrumentToRemove.getBathPort());
		debugLogger.info("Passed the first hurdle in removing"); 
		// Actually removes it from the Navigator
		TCalInstrumentManager.getSingleton().getRegistry().removeTCal( instrumentToRemove );
		debugLogger.info("Passed the second hurdle in removing"); 
		
	}// end run

}// end RemoveTCalInstrumentAction.java

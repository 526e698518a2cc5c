/*
 * Action that enables itself only while a simulated instrument is selected, and then removes it.
 * Workbench selection events reach selectionChanged, which takes the instrument from a live plot
 * or an instrument tree node and stores it through setInstrument, which also enables the action.
 * run then takes that instrument out of the registry that holds it. Paths that disable the action
 * leave the last stored instrument in place.
 */
package com.jalrivio.ruskin.navigator.view.actions;

import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.core.mlm.MLMManager;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instrument.RemoteInstrumentManager;
import com.jalrivio.ruskin.navigator.model.HEMInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.model.InstrumentTreeNode;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.liveplot.LivePlotView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action to remove an instrument from the Navigator. 
 * This is a context sensitive action which will only operate on simulated instruments.
 */
public class RemoveSimulatedInstrumentAction extends Action implements
		ISelectionListener {
	/**
	 * Label read from Messages once, when the class loads, and handed to the constructor.
	 */
	private static String REMOVE_MENU_ITEM = Messages.RemoveSimulatedInstrumentAction_REMOVE_MENU_ITEM;
	private IInstrument instrumentToRemove;

	public RemoveSimulatedInstrumentAction() {
		super(REMOVE_MENU_ITEM);
		setEnabled(false);
	}

	public void setInstrument(IInstrument instrument) {
		instrumentToRemove = instrument;
		// The enabled state follows whether an instrument is held, so passing null disables the
		// action.
		setEnabled(instrument != null);
	}

	// Removes the instrument from its registry and also
	// removes its transport if it is a local instrument
	public void run() {
		// For local instruments the transport is dropped by service name first; they then leave
		// the MLM registry if they are ClientMLMModel instances, and the local registry otherwise.
		// Every other instrument leaves the remote registry.
		if (instrumentToRemove.isLocal()) {
			RuskinApplicationManager
					.getApplicationManager()
					.getManager()
					.removeTransportByName(instrumentToRemove.getServiceName());
			if (instrumentToRemove instanceof ClientMLMModel)
				MLMManager.getSingleton().getRegistry()
					.removeInstrument(instrumentToRemove);
			else
				LocalInstrumentManager.getSingleton().getRegistry()
					.removeInstrument(instrumentToRemove);
		} else
			RemoteInstrumentManager.getSingleton().getRegistry()
					.removeInstrument(instrumentToRemove);
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// enable action only at the right times
		if (part instanceof StaticPlotView) {
			StaticPlotView plot = (StaticPlotView) part;
			// A static plot whose part name lacks "sim" disables the action; one whose name
			// contains it falls through to the selection checks below.
			if (!(plot.getPartName().contains("sim"))) {
				setEnabled(false);
				return;
			}
		}
		if (part instanceof LivePlotView) {
			LivePlotView plot = (LivePlotView) part;
			try {
				if (plot.getInstrument() != null) {
					if (!(plot.getInstrument().isSimulated()))
						setEnabled(false);
					else
						setInstrument(plot.getInstrument());
				} else
					setEnabled(false);
			} catch (RBRInstrumentException e) {
				e.printStackTrace();
			}
			// Live plot events stop here, whatever the selection. If isSimulated throws, the trace
			// is printed and the enabled state is left as it was.
			return;
		}

		// we want this action to be actionable only on a structured selection
		if (!(selection instanceof IStructuredSelection)) {
			// A selection that is not structured leaves the current state and instrument
			// unchanged.
			return;
		}

		if (selection.isEmpty()) {
			setEnabled(false);
			return;
		}

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		// Only the first element counts, so a multi-selection that starts with a simulated
		// instrument makes just that one removable.
		Object selectedObject = structuredSelection.getFirstElement();
		if (selectedObject instanceof InstrumentTreeNode) {
			IInstrument instrument = ((InstrumentTreeNode) selectedObject)
					.getInstrument();
			try {
				if (instrument.isSimulated()) {
					setInstrument(instrument);
				} else {
					setEnabled(false);
				}
			} catch (RBRInstrumentException e) {
				e.printStackTrace();
			}
		} else if( selectedObject instanceof HEMInstrumentTreeNode){
			IInstrument instrument = ((HEMInstrumentTreeNode) selectedObject).getInstrument();
			try {
				if (instrument.isSimulated()) {
					setInstrument(instrument);
				} else {
					setEnabled(false);
				}
			} catch (RBRInstrumentException e) {
				e.printStackTrace();
			}
		}
		else {
			setEnabled(false);
		}
	}
}

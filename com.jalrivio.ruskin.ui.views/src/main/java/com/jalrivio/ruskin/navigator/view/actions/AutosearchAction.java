/*
 * Action that flips the local instrument manager's autosearch flag. The constructor reads the flag
 * once, through a lazily cached manager, to choose the label and checked state. run reads and
 * inverts the flag through the ApplicationManager singleton. The label and checked state are set
 * only in the constructor.
 */
package com.jalrivio.ruskin.navigator.view.actions;

import com.jalrivio.ruskin.instrument.interfaces.ILocalInstrumentManager;
import com.jalrivio.ruskin.navigator.controller.ApplicationManager;

import org.eclipse.jface.action.Action;

public class AutosearchAction extends Action {
	private ILocalInstrumentManager manager;
	
	public AutosearchAction() {
		if(getLocalInstrumentManager().isAutoSearch()){
			this.setText("Disable Autosearch");
			this.setChecked( false );
		} else {
			this.setText("Enable Autosearch");
			this.setChecked( true );
		}

	}
	
	private ILocalInstrumentManager getLocalInstrumentManager() {
		if(manager == null){
			manager = ApplicationManager.getSingleton().getLocalInstrumentManager();
		}
		return manager;
	}

	// Toggles the auto search state
	public void run() {
		boolean flag = ApplicationManager.getSingleton().getLocalInstrumentManager().isAutoSearch();
		ApplicationManager.getSingleton().getLocalInstrumentManager().setAutoSearch(!flag);
	}
}

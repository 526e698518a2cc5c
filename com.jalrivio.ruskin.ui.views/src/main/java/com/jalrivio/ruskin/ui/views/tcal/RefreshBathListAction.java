/*
 * A JFace action that, when run, asks the shared RBRManager instance to refresh its TCal bath
 * list.
 */
package com.jalrivio.ruskin.ui.views.tcal;

import com.jalrivio.ruskin.server.common.RBRManager;

import org.eclipse.jface.action.Action;

public class RefreshBathListAction extends Action {
	
	public RefreshBathListAction() {
		setText("Refresh bath list");
	}

	@Override
	public void run() {
		RBRManager.getInstance().refreshTCalBathList();
	}

}

/*
 * Menu action that starts the p2 update check when it is run.
 */
package com.jalrivio.ruskin.rcp.actions;

import com.jalrivio.ruskin.rcp.P2Util;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.action.Action;

/**
 * Checks for Ruskin updates
 */
public class UpdateRuskinAction extends Action
{

	private static String UPDATE_RUSKIN = Messages.UpdateRuskinAction_0;

	public UpdateRuskinAction()
	{
		super();
		setText(UPDATE_RUSKIN);
	}

	@Override
	public void run()
	{
		// Passing true makes P2Util show a dialog even when no update is found.
		P2Util.checkForUpdates(true);
	}
}

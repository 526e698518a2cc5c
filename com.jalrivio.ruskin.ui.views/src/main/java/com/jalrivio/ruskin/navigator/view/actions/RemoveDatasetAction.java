/*
 * Action that removes a caller-chosen group of datasets: setDatasetToRemove stores the array, and
 * run passes each element, in array order, to the shared IDatasetRegistry, so the array must be
 * set before run.
 */
package com.jalrivio.ruskin.navigator.view.actions;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.ui.views.l10n.Messages;

import org.eclipse.jface.action.Action;

public class RemoveDatasetAction extends Action 
{
	
	private IDataset[] datasetsToRemove;
	
	public RemoveDatasetAction() 
	{
		super(Messages.RemoveDatasetAction_0);
	}

	public void setDatasetToRemove(IDataset[] datasets) 
	{
		this.datasetsToRemove = datasets;
	}
	
	@Override
	public void run() 
	{
		for (IDataset dataset : datasetsToRemove) 
		{
			IDatasetRegistry.INSTANCE.removeDataset(dataset);
		}
	}
	
}

/*
 * Workbench action delegate that removes the currently selected datasets. selectionChanged stores
 * the selection and enables the action only when every selected element is a DatasetTreeNode,
 * IDataset or DataSetEditorInput. run then converts those elements to IDatasets and passes them to
 * a RemoveDatasetAction. The stored array is shared between the two calls, so run depends on
 * selectionChanged having been called first.
 */
package com.jalrivio.ruskin.rcp.actions;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.navigator.model.DatasetTreeNode;
import com.jalrivio.ruskin.navigator.view.actions.RemoveDatasetAction;
import com.jalrivio.ruskin.ui.DataSetEditorInput;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Used for removing a database from the navigator
 */
public class RemoveDataBaseAction implements IWorkbenchWindowActionDelegate {
	/**
	 * Last structured selection. It is written only by selectionChanged and stays null until one
	 * arrives.
	 */
	private Object[] array;

	@Override
	public void dispose() {
	}
	
	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		
		// Prevents removal when selectionChanged has disabled the action for the stored selection.
		if(action.isEnabled())
		{
			RemoveDatasetAction removeAction = new RemoveDatasetAction();
			removeAction.setDatasetToRemove(convertToDataset(array));
			removeAction.run();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		boolean enabled;
		// A non-structured selection returns early. Both the stored array and the enabled state
		// stay as they were.
		if(!(selection instanceof IStructuredSelection))
		{
			return;
		}
		IStructuredSelection structuredSelection = (IStructuredSelection)selection; 
		array = structuredSelection.toArray();
		// An empty selection disables the action, so run never receives an empty array.
		if(array.length==0)
		{
			action.setEnabled(false);
			return;
		}
		
		enabled = false;
		// Any other element type disables the action and stops the loop. For example, a
		// DatasetTreeNode followed by a String ends disabled.
		for(Object element : array)
		{
			if(element instanceof DatasetTreeNode)
			{
				enabled = true;
			}
			else if(element instanceof IDataset)
			{
				enabled = true;
			}
			else if(element instanceof DataSetEditorInput)
			{
				enabled = true;
			}
			else
			{
				enabled = false;
				break;
			}
		}
		action.setEnabled(enabled);
	}
	
	/**
	 * Converts the array of objects into IDatasets
	 * @param elementArray
	 * @return
	 * 		the converted array
	 */
	private IDataset[] convertToDataset(Object[] elementArray)
	{
		// The result keeps each element's index. The final else casts directly, which relies on
		// selectionChanged allowing only the three types.
		IDataset[] datasets = new IDataset[elementArray.length];
		
		for(int i=0; i<elementArray.length;i++)
		{
			if(elementArray[i] instanceof DatasetTreeNode)
			{
				DatasetTreeNode node = (DatasetTreeNode) elementArray[i];
				datasets[i] = node.getDataset();
			}
			else if(elementArray[i] instanceof DataSetEditorInput)
			{
				DataSetEditorInput node = (DataSetEditorInput) elementArray[i];
				datasets[i] = node.getDataset();
			}
			else
			{
				datasets[i] = (IDataset)elementArray[i];
			}
		}
		return datasets;
	}
}

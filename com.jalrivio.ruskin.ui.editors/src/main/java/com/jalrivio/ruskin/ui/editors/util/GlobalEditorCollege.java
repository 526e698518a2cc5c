/*
 * Opens the properties editor for whatever a mediator request points at. performRequest drops any
 * request that is not a selection, addition or initialisation-finished request, then schedules a
 * UIJob so that openPropertiesEditor runs on the UI thread. openPropertiesEditor turns the first
 * selected object into an editor input and hands it to the EditorManager singleton, unless that
 * same input is already showing.
 */
package com.jalrivio.ruskin.ui.editors.util;

import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mediator.IColleague;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.Request.RequestType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.navigator.model.CCalGroupNode;
import com.jalrivio.ruskin.navigator.model.LocalInstrumentGroupNode;
import com.jalrivio.ruskin.navigator.model.TCalGroupNode;
import com.jalrivio.ruskin.ui.DataSetEditorInput;
import com.jalrivio.ruskin.ui.EditorManager;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;
import com.jalrivio.ruskin.ui.ObjectEditorInput;
import com.jalrivio.ruskin.ui.UIConstants;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.progress.UIJob;

public class GlobalEditorCollege implements IColleague
{
	public void performRequest(final IRequest request)
	{
		if (!this.isIntrestedRequest(request))
		{
			return;
		}

		// The editor is opened from a UIJob because the request may arrive off the UI thread; the
		// job runs only after this method has returned, so the caller never waits for the editor.
		final UIJob uiJob = new UIJob("Open editor")
		{
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor)
			{
				GlobalEditorCollege.this.openPropertiesEditor(request);
				return Status.OK_STATUS;
			}
		};
		uiJob.schedule();
	}

	private boolean isIntrestedRequest(final IRequest request)
	{
		if ((request.getType() != RequestType.SELECTION) && (request.getType() != RequestType.ADDITION) && (request.getType() != RequestType.INITIALISATIONFINISHED))
		{
			return false;
		}

		return true;
	}

	private void openPropertiesEditor(final IRequest request)
	{
		// Only the first selected object is used, so the request must carry at least one.
		final Object selectedObject = request.getSelectionObject().get(0);
		Object input = null;

		// Branch order matters: an object matching several of these types gets the input of the
		// first branch it matches, so an ITCalInstrument is wrapped as a plain ObjectEditorInput
		// before the IInstrument test is reached.
		if (selectedObject instanceof IDataset)
		{
			input = new DataSetEditorInput((IDataset) selectedObject);
		}
		else if (selectedObject instanceof ITCalInstrument)
		{
			input = new ObjectEditorInput(selectedObject);
		}
		else if (selectedObject instanceof IInstrument)
		{
			input = new InstrumentEditorInput((IInstrument) selectedObject);
		}
		else if (selectedObject instanceof LocalInstrumentGroupNode)
		{
			input = new ObjectEditorInput("Local instruments");
		}
		else if (selectedObject instanceof TCalGroupNode)
		{
			input = new ObjectEditorInput("TCal instruments");
		}
		else if (selectedObject instanceof CCalGroupNode)
		{
			input = new ObjectEditorInput("CCal instruments");
		}
		else if (LocalInstrumentManager.getSingleton().isAutoSearch())
		{
			input = new ObjectEditorInput(UIConstants.AUTO_SEARCH);
		}
		else
		{
			input = new ObjectEditorInput(UIConstants.NOT_AUTO_SEARCH);
		}

		if (input != null)
		{
			final IEditorPart editorPart = EditorManager.getManager().getCurrentEditor();
			// A repeat of the current editor's input is ignored, except on an
			// initialisation-finished request, which always reopens the editor.
			if ((editorPart != null) && (editorPart.getEditorInput()).equals(input) && (request.getType() != RequestType.INITIALISATIONFINISHED))
			{
				return;
			}
			EditorManager.getManager().openEditor((IEditorInput) input, "com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor");
		}
	}

}

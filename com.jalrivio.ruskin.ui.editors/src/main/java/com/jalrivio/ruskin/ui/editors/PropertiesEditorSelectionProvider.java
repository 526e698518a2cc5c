package com.jalrivio.ruskin.ui.editors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;

/**
 * A selection provider for the properties editor that always provides the editor input as the selection
 * 
 *
 */

public class PropertiesEditorSelectionProvider implements ISelectionProvider {

	private PropertiesEditor editor;
	
	public PropertiesEditorSelectionProvider(PropertiesEditor editor) {
		this.editor = editor;
	}
	
	/*
	 * These methods are empty because there wouldn't be anything to update if the selection changed.
	 * This is different than having a static selection.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	@Override
	public ISelection getSelection() {
		// A new selection is built from the current editor input on every call, so it always
		// reflects the editor's input without any change events.
		IEditorInput editorInput = editor.getEditorInput();
		return new StructuredSelection(editorInput);
	}

	/**
	 * External selection changes are ignored; the selection is always the editor input.
	 */
	@Override
	public void setSelection(ISelection selection) {
	}
}

package com.jalrivio.ruskin.ui;

import java.util.HashMap;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Keeps track of the editors opened for objects.
 *
 */
public class EditorManager {
	/**
	 * Created on the first getManager call without locking, so use it from one thread only.
	 */
	private static EditorManager instance;

	private boolean inProcessing = false;
	/**
	 * Keyed by editor id, so at most one editor is kept per id. A later input for the same id
	 * reloads that editor.
	 */
	private HashMap<String,IEditorPart> editorMap = new HashMap<String, IEditorPart>();//String editorId , IEditorPart editorPart
	
	private EditorManager() {
	}
	
	public static EditorManager getManager() {
		if (instance == null) {
			instance = new EditorManager();
		}
		
		return instance;
	}
	
	public void active() {
	}
	
	/**
	 * Returns the editor already kept for the id, reloading it with the input,
	 * or opens a new one and keeps it until it is removed.
	 * @param IEditorInput editorInput, String editorId
	 * @return IEditorPart
	 */
	public IEditorPart openEditor(IEditorInput editorInput, String editorId) {
		// Blocks reentry while an editor is being opened or reloaded; a nested call returns null.
		if (this.inProcessing == true) {
			return null;
		}
		IEditorPart ret = editorMap.get(editorId);
		inProcessing = true;
		try {
		if (ret  == null){
			try {
				ret = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(editorInput,editorId);
				// Stored only when opening succeeded. After a PartInitException, ret stays null
				// and nothing is kept.
				editorMap.put(editorId,ret);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		} else {
			if(ret instanceof IReloadableEditor){
				((IReloadableEditor)ret).reloadPage(editorInput);
			}
		}
		} finally {
			inProcessing = false;
		}
		return ret;
	}
	public void removeEditor(String editorId) {
		// Once the entry is removed, the next openEditor call for this id opens a new editor.
		editorMap.remove(editorId);
	}
	
	public void close() {
		editorMap.clear();
		
	}
	/**
	 * Returns the active editor.
	 */
	public IEditorPart getCurrentEditor() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}

}

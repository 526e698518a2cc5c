/*
 * Lets an open editor take new input in place; EditorManager reuses such editors through
 * reloadPage.
 */
package com.jalrivio.ruskin.ui;

import org.eclipse.ui.IEditorInput;

public interface IReloadableEditor {
	public void reloadPage(IEditorInput input);
	public void setPageName(Integer page, String name);
}

/*
 * Wraps an arbitrary object as an Eclipse editor input and uses its toString for the name and
 * tooltip. Two inputs are equal when their wrapped objects are equal, and the hash is the wrapped
 * object's hash, so workbench lookups treat inputs on equal objects as one.
 */
package com.jalrivio.ruskin.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ObjectEditorInput implements IEditorInput{
	private Object model;
	public ObjectEditorInput(Object o){
		this.model = o;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#exists()
	 */
	@Override
	public boolean exists() {
		if(model!=null)
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
	 */
	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	@Override
	public String getName() {
		// Requires a non-null model; the text shown is whatever the object's toString returns.
		return model.toString();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getPersistable()
	 */
	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getToolTipText()
	 */
	@Override
	public String getToolTipText() {
		return getName();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class arg0) {
		return null;
	}

	public Object getModel(){
		return this.model;
	}

	public boolean equals(Object o){
		// Any other type falls back to identity comparison from Object.
		if(o instanceof ObjectEditorInput){
			return this.model.equals(((ObjectEditorInput)o).getModel());
		}
		else{
			return super.equals(o);
		}
	}

	public int hashCode(){
		return this.model.hashCode();
	}

}

/*
 * Wraps an instrument as an Eclipse editor input, and names both the input and its tooltip after
 * the instrument's name. Equality and hashing follow the wrapped instrument, so opening an editor
 * for an equal instrument matches the existing input.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.core.logger.IInstrument;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class InstrumentEditorInput implements IEditorInput{
	private IInstrument model;
	public InstrumentEditorInput(IInstrument instrument){
		this.model = instrument;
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
		return model.getInstrumentName();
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
	public Object getAdapter(Class arg0) {
		return null;
	}

	public IInstrument getInstrument(){
		return this.model;
	}
 
	@SuppressWarnings("unchecked")
	public boolean equals(Object o){
		// Only a non-null instrument is compared by value; otherwise identity from Object decides.
		if(o instanceof InstrumentEditorInput  && this.model!=null)
			return this.model.equals(((InstrumentEditorInput)o).getInstrument());
		else
			return super.equals(o);
	}

	public int hashCode(){
		// Falls back to the identity hash when no instrument is wrapped, which keeps hashCode in
		// step with the identity fallback in equals.
		if(this.model!=null)
			return this.model.hashCode();
		return super.hashCode();
	}
}

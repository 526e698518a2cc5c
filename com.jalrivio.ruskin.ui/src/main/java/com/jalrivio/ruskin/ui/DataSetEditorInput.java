/*
 * Adapts a data set to the Eclipse editor-input contract so an editor can be opened on it and read
 * its file as a stream. The name and the tooltip both come from the data set's filename.
 * getContent opens the data set's full path for reading, which is how SimpleDocumentProvider loads
 * the text. Equality and hashing follow the wrapped data set, so two inputs on equal data sets
 * count as the same editor input.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.data.dataset.IDataset;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

public class DataSetEditorInput implements IInputStreamEditorInput{
	private IDataset model;
	public DataSetEditorInput(IDataset ds){
		this.model = ds;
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
		return model.getFilename();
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
 
	@SuppressWarnings("unchecked")
	public boolean equals(Object o){
		// With a data set present, equality is delegated to the data sets; with none, it falls
		// back to identity from Object.
		if(o instanceof DataSetEditorInput  && this.model!=null)
			return this.model.equals(((DataSetEditorInput)o).getDataset());
		else
			return super.equals(o);
	}
	
	public IDataset getDataset(){
		return this.model;
	}

	@Override
	public InputStream getContent() throws IOException {
		if(this.model != null){
			// Each call opens a fresh stream that the caller must close; SimpleDocumentProvider
			// closes it after reading.
			return new FileInputStream(model.getFileFullPath());
		}
		// Null when no data set is wrapped.
		return null;
	}

	public int hashCode(){
		return this.model.hashCode();
		
	}
}

/*
 * Builds a text document for an editor by reading the whole content stream of an input that
 * implements IInputStreamEditorInput. createDocument stores the new empty document, the input and
 * the encoding in fields, and setDocumentContent then reads those fields, so they must be set
 * first. Saving writes nothing, and any other kind of input yields no document.
 */
package com.jalrivio.ruskin.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

public class SimpleDocumentProvider extends AbstractDocumentProvider {

	private IDocument document;
	private IEditorInput element;
	private String encoding;
	
	/**
	 * Initial capacity of 15 * 1024 = 15360 characters, used for both the reader buffer and the
	 * text buffer.
	 */
	protected static final int DEFAULT_FILE_SIZE= 15 * 1024;

	@Override
	protected IDocument createDocument(Object layoutEditorInput) throws CoreException{
		if (layoutEditorInput instanceof IEditorInput) {
			document = createEmptyDocument();
			element = (IEditorInput) layoutEditorInput;
			encoding = getEncoding(layoutEditorInput);
			// When the content cannot be read, null is returned instead of the empty document.
			if (setDocumentContent()) {
				return document;
			}
		}
		return null;
	}

	public boolean setDocumentContent() throws CoreException{
		
		if(element instanceof IInputStreamEditorInput){
			InputStream stream;
			try {
				stream = ((IInputStreamEditorInput)element).getContent();
				Reader reader= null;
				try {
					// getEncoding always returns null here, so the platform default from the
					// file.encoding system property is used.
					if (encoding == null)
						encoding= getDefaultEncoding();
					reader= new BufferedReader(new InputStreamReader(stream, encoding), DEFAULT_FILE_SIZE);
					StringBuffer buffer= new StringBuffer(DEFAULT_FILE_SIZE);
					char[] readBuffer= new char[2048];
					int n= reader.read(readBuffer);
					// read returns -1 at the end of the stream, which ends the loop; a
					// 5000-character file is read as 2048, 2048 and 904 characters.
					while (n > 0) {
						buffer.append(readBuffer, 0, n);
						n= reader.read(readBuffer);
					}
					document.set(buffer.toString());
					// The save goes through doSaveDocument, which is empty here, so nothing is
					// written back to the file.
					saveDocument(getProgressMonitor(), element, document, true);
				} catch (IOException x) {
					String msg= x.getMessage();
					// Read failures become a CoreException carrying an error status, with an empty
					// message when the exception has none.
					IStatus s = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.OK, msg == null ? "" : msg, x); //$NON-NLS-1$ //$NON-NLS-2$
					throw new CoreException(s);
				} finally {
					try {
						if (reader != null)
						reader.close();
						else
						stream.close();
					} catch (IOException doubleException) {
					}
				}
				stream.close();
			} catch (IOException e) {
				// A failure to open the stream is printed and reported as false rather than
				// thrown.
				e.printStackTrace();
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	public String getDefaultEncoding() {
		return System.getProperty("file.encoding");
	}

	public String getEncoding(Object arg0) {
		return null;
	}

	protected IAnnotationModel createAnnotationModel(Object arg0) throws CoreException {
		return null;
	}

	protected IDocument createEmptyDocument() {
		return new Document();
	}

	@Override
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
	}

	@Override
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		return null;
	}

}

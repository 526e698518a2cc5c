package com.jalrivio.ruskin.ui;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.ui.IEditorInput;

/**
 * An editor input whose content can be read as a stream (the source text of a dataset).
 */
public interface IInputStreamEditorInput extends IEditorInput {
	public InputStream getContent() throws IOException;
}

/*
 * Shows the editor input's content as read-only-looking plain text: createFormContent lays out a
 * single wrapping StyledText in the form body and fills it with the whole input stream, decoded
 * with the JVM default encoding. The constructor records the dataset's full file path, and the
 * text is cached in source after the first read.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.ui.IInputStreamEditorInput;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Page showing the editor input's content as plain text.
 */
public class SourceTextPage extends FormPage 
{
    private Logger debugLogger = Log4JLogger.getDebugLogger();

	PropertiesEditor propEditor;
	String fileName;
	StyledText sourceText;
	String source;

	public SourceTextPage(FormEditor editor, String id, String title, IDataset dataset) 
	{
		super(editor, id, title);
		// The editor must be a PropertiesEditor and the dataset a RuskinDataset; anything else
		// throws ClassCastException.
		propEditor = (PropertiesEditor) editor;
		fileName = ((RuskinDataset) dataset).getFileFullPath();
	}

	@Override
	protected void createFormContent(IManagedForm mform) 
	{
		super.createFormContent(mform);
		ScrolledForm form = mform.getForm();
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		sourceText = new StyledText(form.getBody(), SWT.MULTI | SWT.WRAP);

		try 
		{
			// The editor input must implement IInputStreamEditorInput; any other input throws
			// ClassCastException, which the IOException handler below does not catch.
			InputStream is = ((IInputStreamEditorInput) propEditor.getEditorInput()).getContent();
			// Decodes with the platform default encoding.
			String encoding = System.getProperty("file.encoding");
			BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));

			// The content is read once and cached in source; later calls reuse it without reading
			// the stream again.
			if(source == null)
			{
				StringBuffer sb = new StringBuffer();
			    char[] b = new char[2048];
			    int n;
			    try {
			    // Reads in chunks of up to 2048 chars until read returns -1 at end of stream; for
			    // example, 5000 chars arrive as 2048, 2048 and 904.
			    while( (n= br.read(b)) > 0 )
			    {
			        sb.append(b,0,n);
			    }
			    } catch (IOException e) {
			        // A read failure partway through keeps the chars read so far, so the page
			        // shows partial text.
			        e.printStackTrace();
			    }
			    source = sb.toString();
			}
			br.close();
			sourceText.setText(source);

			sourceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			sourceText.redraw();
		} 
		catch (IOException e) 
		{
			// An IOException from getContent or the reader setup skips setText and close, so the
			// text area stays empty.
			e.printStackTrace();
		}
	}

	public final void viewupdate() 
	{
	}

	@Override
	public void dispose() 
	{
		super.dispose();
	}

}

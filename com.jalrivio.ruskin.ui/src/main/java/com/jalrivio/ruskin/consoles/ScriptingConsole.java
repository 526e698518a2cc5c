/*
 * Provides an Eclipse input/output console named "Scripting" with blue output and red typed input;
 * the constructor stores the instance statically so that displayOutAsync can queue text for the UI
 * thread, where displayOut writes it.
 */
package com.jalrivio.ruskin.consoles;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleInputStream;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class ScriptingConsole extends IOConsole
{
	private IOConsoleOutputStream outMessageStream;
	private IOConsoleInputStream inMessageStream;
	/**
	 * Holds the most recently constructed console; displayOutAsync writes through this field
	 * rather than through the instance it was called on.
	 */
	public static ScriptingConsole thisConsole = null;
	public static final String ID = "com.jalrivio.ruskin.console.scriptingconsole"; 

	public ScriptingConsole()
	{
		super("Scripting", null);
		
		thisConsole = this;

		
		outMessageStream = this.newOutputStream();		
		// Display.getCurrent() is null off the UI thread, so this constructor must run on that
		// thread.
		outMessageStream.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));

		inMessageStream = this.getInputStream();
		inMessageStream.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
	}
	

	public void displayOut(String message)
	{
		try {
			// No line break is added, so callers supply their own.
			outMessageStream.write(message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void displayOutAsync(String message)
	{
		
		// final version of the message so that the asyncExec run() method can access it
		final String newMessage = message;

		// Updates the console in the UI thread
		if (!PlatformUI.getWorkbench().getDisplay().isDisposed()) {
			// asyncExec returns at once and the text appears later, in the order the calls were
			// queued.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					thisConsole.displayOut(newMessage);
				}
			});
		}
	}

}

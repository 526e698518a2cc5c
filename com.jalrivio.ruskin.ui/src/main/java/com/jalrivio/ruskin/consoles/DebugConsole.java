package com.jalrivio.ruskin.consoles;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Message console titled "Debug" that shows timestamped in/out traffic and also takes over
 * System.out, System.err and the three log4j loggers. The most recently constructed instance is
 * kept in thisConsole.
 */
public class DebugConsole extends MessageConsole
{
	private MessageConsoleStream outMessageStream;
	private MessageConsoleStream inMessageStream;
	private MessageConsoleStream systemMessageStream;
	private SimpleDateFormat simpledateTimeFormat;
	public static DebugConsole thisConsole = null;
	public static final String ID = "com.jalrivio.ruskin.console.debugconsole"; 

	// Logging appenders direct log4j logging over to the console window
    Appender debugAppender;
	Appender clientAppender;
	Appender serverAppender;

	public DebugConsole()
	{
		super("Debug", null);
		
		// Set first because displayOutAsync reaches the console only through this static field.
		thisConsole = this;
		
		// The maximum number of characters held in the console 
		this.setWaterMarks(66000,66132);
		
		outMessageStream = this.newMessageStream();
		// Display.getCurrent() is null off the UI thread, so this constructor has to run on the UI
		// thread.
		outMessageStream.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));

		inMessageStream = this.newMessageStream();
		inMessageStream.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));

		simpledateTimeFormat = new SimpleDateFormat("MMM dd HH:mm:ss");
		
		systemMessageStream = this.newMessageStream();
		systemMessageStream.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		
		// Sets the DebugConsole as the output for any System.out/err calls
		System.setOut(new PrintStream(systemMessageStream));
		// This replaces both streams for the whole JVM; from here on both go to the red stream.
		System.setErr(new PrintStream(systemMessageStream));
		
		// Each log4j logger (debug, client, server) gets a console appender using its own layout
		
		// TODO: set these up from the root logger - config without a specific category will output here
		debugAppender = new ConsoleAppender(Log4JLogger.debugLayout);
		// ConsoleAppender targets System.out as it stands when the appender is created, so the
		// redirection above must come first for log output to reach this console.
		Log4JLogger.getDebugLogger().addAppender(debugAppender);
		Log4JLogger.getDebugLogger().trace("added new console appender");

		clientAppender = new ConsoleAppender(Log4JLogger.clientLayout);
		Log4JLogger.getClientLogger().addAppender(clientAppender);
		Log4JLogger.getClientLogger().trace("added new console appender");
		
		serverAppender = new ConsoleAppender(Log4JLogger.serverLayout);
		Log4JLogger.getServerLogger().addAppender(serverAppender);
		Log4JLogger.getServerLogger().trace("added new console appender");

	}
	
	/**
	 * Green; each line reads like "Mar 05 14:02:09:message".
	 */
	public void displayIn(String message)
	{
		Date date = new Date();
		String timestamp = simpledateTimeFormat.format(date);

		// prepend the timestamp to the output
        inMessageStream.println(timestamp+":"+message);
      }
	
	public void displayOut(String message)
	{
		Date date = new Date();
		String timestamp = simpledateTimeFormat.format(date);
		
		outMessageStream.println(timestamp+":"+message);
	}
	
	/**
	 * May be called from any thread. The timestamp is taken now, the write happens later on the UI
	 * thread, and the message is dropped if the display is already disposed.
	 */
	public void displayOutAsync(String message)
	{
		Date date = new Date();
		String timestamp = new SimpleDateFormat("MMM dd HH:mm:ss").format(date);
		
		// final version of the message so that the asyncExec run() method can access it
		final String newMessage = timestamp+":"+message;

		// Updates the console in the UI thread
		if (!PlatformUI.getWorkbench().getDisplay().isDisposed()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					thisConsole.displayOut(newMessage);
				}
			});
		}
	}

}

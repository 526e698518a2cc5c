package com.jalrivio.ruskin.rcp.actions;

import com.jalrivio.ruskin.rcp.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Display for the About option
 */
public class AboutAction extends Action {

	public AboutAction(String text) {
		// The label is fixed; the constructor argument is used only as the action id.
		super("About Ruskin", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		setId(text);
	}

	@SuppressWarnings("unused")
	public void run() 
	{	
		// Centres splash in monitor
		Rectangle displayBounds = PlatformUI.getWorkbench().getDisplay().getPrimaryMonitor().getBounds();

		// Create the shell to open an about ruskin" dialouge
		Shell parent = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		// APPLICATION_MODAL blocks input to all other windows while the splash is open.
		final Shell shellMain = new Shell(parent, SWT.APPLICATION_MODAL);

		//Size and Position the window
		shellMain.setBounds(displayBounds.width / 2 - 209, displayBounds.height / 2 - 143, 418, 287);

		//the windows box and image are off setting too much these settings fix to better image
		if(System.getProperty("os.name").toLowerCase().contains("mac")) //$NON-NLS-1$ //$NON-NLS-2$ Mac and Window are processing windows differently
		{
			// This uses the same centring for a 420x288 shell: the offsets are half the size, 210
			// and 144, whereas 418x287 elsewhere gives 209 and 143.
			shellMain.setBounds(displayBounds.width / 2 - 210, displayBounds.height / 2 - 144, 420, 288);
		}
		
		//Layout of the shell
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		shellMain.setLayout(layout);
	
		//Display
		final Display display = shellMain.getDisplay();

		// Background image
		shellMain.setBackgroundImage(Activator.getDefault().getImageRegistry().get("splash.bmp")); //$NON-NLS-1$

		//Listeners for the display
		shellMain.addListener (SWT.MouseDown, new Listener () {
			@Override
			public void handleEvent (Event event) {
				// A click anywhere on the shell closes it; there is no other way out.
				shellMain.dispose ();
			}
		});

		//open the about dialog. dispose of it on mouse click
		shellMain.open();
		// This nested event loop keeps run from returning until the shell is disposed.
		while (!shellMain.isDisposed ()) {
			if (!display.readAndDispatch ())
			{
				// When no event is pending, the thread sleeps rather than spinning.
				shellMain.getDisplay ().sleep ();
			}
		}
	}

}

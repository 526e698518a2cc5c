/*
 * Switches SWT controls between a usable look and a greyed-out look. Buttons, text fields, date
 * pickers and spinners are only enabled or disabled, labels are only recolored black or gray, and
 * combos get both; any other control type is left unchanged.
 */
package com.jalrivio.ruskin.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.PlatformUI;

public class WidgetUtilities {
	/**
	 * Taken from the workbench when the class loads, so the workbench must be running before
	 * either method is first used.
	 */
	static Display display = PlatformUI.getWorkbench().getDisplay();
	
	@SuppressWarnings("deprecation")
	public static void activate(Control control){
		if (control instanceof org.eclipse.swt.widgets.Button){
			control.setEnabled(true);
		} else if (control instanceof Label) {
			// Labels stay enabled; only their text color signals their state.
			control.setForeground(display.getSystemColor(SWT.COLOR_BLACK));			
		} else if(control instanceof Combo){
			control.setEnabled(true);			
			control.setForeground(display.getSystemColor(SWT.COLOR_BLACK));			
		} else if(control instanceof org.eclipse.swt.widgets.Text){
			control.setEnabled(true);
		} else if(control instanceof org.eclipse.swt.widgets.DateTime){
			control.setEnabled(true);
		} else if(control instanceof org.eclipse.nebula.widgets.cdatetime.CDateTime){
			control.setEnabled(true);
		}else if(control instanceof Spinner){
			control.setEnabled(true);			
		}
	}
	
	public static void deactivate(Control control){
		if (control instanceof org.eclipse.swt.widgets.Button){
			control.setEnabled(false);
		} else if (control instanceof Label) {
			// Gray text marks an inactive label.
			control.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
		} else if(control instanceof Combo){
			control.setEnabled(false);
			control.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
		} else if(control instanceof org.eclipse.swt.widgets.Text){
			control.setEnabled(false);
		}else if(control instanceof org.eclipse.swt.widgets.DateTime){
			control.setEnabled(false);
		} else if(control instanceof org.eclipse.nebula.widgets.cdatetime.CDateTime){
			control.setEnabled(false);
		}else if(control instanceof Spinner){
			control.setEnabled(false);
		}
	}
	
}

/*
 * Installs the logger USB driver from a menu action without blocking the UI. Run starts a
 * background thread that calls L2Driver.install, and the outcome is reported in a message box. The
 * thread is not the SWT UI thread, so each dialog is posted with asyncExec onto the workbench
 * display. An InterruptedException or IOException shows an error box and returns early, so the
 * success box appears only when install returns normally.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.update.driver.L2Driver;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class InstallL2DriverAction extends Action {

    private final IWorkbenchWindow window;

    public InstallL2DriverAction(IWorkbenchWindow window) {
        super("Install logger USB driver");
        this.window = window;
        setId("updateFirmware");
    }

    @Override
    public void run() {
        // Each run starts a fresh thread, so the calling UI thread returns immediately.
        new InstallDriverThread().start();
    }

    /** Thread to handle installing the driver in the background */
    private class InstallDriverThread extends Thread {
        @Override
        public void run() {
            try {
                L2Driver.install();
            } catch (final InterruptedException e) {
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // The active shell is looked up inside the runnable, on the UI thread,
                        // when the box opens.
                        MessageBox error = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.ICON_ERROR);
                        error.setText("Install logger USB driver");
                        // A message containing error=740 gets an added hint to run with
                        // administrator privileges.
                        error.setMessage("Failed to install driver: " + e.getMessage()
                                + (e.getMessage().contains("error=740") ? "\n\n" +
                                        "Please run Ruskin with administrator privileges in order to install the driver." : ""));
                        error.open();
                    }
                });
                // Returning skips the success message below.
                return;
            } catch (final IOException e) {
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        MessageBox error = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.ICON_ERROR);
                        error.setText("Install logger USB driver");
                        error.setMessage("Failed to install driver: " + e.getMessage()
                                + (e.getMessage().contains("error=740") ? "\n\n" +
                                        "Please run Ruskin with administrator privileges in order to install the driver." : ""));
                        error.open();
                    }
                });
                return;
            }
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    MessageBox info = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.OK);
                    info.setText("Install logger USB driver");
                    info.setMessage("Logger driver has been installed");
                    info.open();
                }
            });
        }
    }
}

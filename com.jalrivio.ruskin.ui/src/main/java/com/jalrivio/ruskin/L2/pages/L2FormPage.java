package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * Base for pages that a background thread refreshes once per second, but only while the page is
 * active.
 */
public abstract class L2FormPage extends FormPage {
    protected volatile boolean runthreads;
    protected volatile boolean refreshvalues;

    protected final UpdateThread updateThread;

    protected final ClientL2Model instrument;

    protected Display display = Display.getCurrent();

    public L2FormPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
        super(editor, id, title);

        this.instrument = instrument;

        this.runthreads = true;
        this.refreshvalues = false;

        this.updateThread = new UpdateThread();
        // The thread starts at construction, but refreshvalues is false until setActive(true), so
        // update() is not called before the page is first shown.
        this.updateThread.start();
    }

    /**
     * Enables periodic updates and populates the page while it is active; disables updates
     * otherwise.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);

        if (active) {
            refreshvalues = true;
            // The flag is set before populate(), so the thread may call update() at its next
            // wake-up even while populate() is still running.
            populate();
        } else {
            refreshvalues = false;
        }
    }

    /**
     * Base method that forces all child pages to be able to populate themselves.
     */
    protected abstract void populate();

    /**
     * Base method that forces all child pages to be able to update themselves.
     */
    protected abstract void update();

    @Override
    public void dispose() {
        super.dispose();

        // ask the background thread to exit
        runthreads = false;
        refreshvalues = false;
    }

    protected class UpdateThread extends Thread {
        @Override
        public void run() {
            while (runthreads) {
                if (display.isDisposed()) {
                    break;
                }

                if (refreshvalues && instrument != null) {
                    // This call runs on the background thread, so subclasses must move any widget
                    // access onto the UI thread.
                    update();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}

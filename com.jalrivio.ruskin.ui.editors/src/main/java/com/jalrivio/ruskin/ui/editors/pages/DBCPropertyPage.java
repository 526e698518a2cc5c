/*
 * Shows the ports a DBC model reports, sorted, in a list, and shows the selected port's name,
 * status and mode beside it, with a button that pauses or resumes the port only when its label
 * reads Stop or Start. Two background threads are started once the page content is built, and they
 * share state through public fields. One asks the model every second for the selected port's state
 * and mode and stores them in statusRPCResult and modeRPCResult. The other, every half second,
 * queues updateData on the display thread to copy those strings into the text fields. Disposing
 * the client composite clears the loop flags so both threads end.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.dbc.DBCModel;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class DBCPropertyPage extends FormPage implements IStructuredContentProvider, ISelectionListener, DisposeListener
{
    private Logger debugLogger = Log4JLogger.getClientLogger();
    private FormToolkit formToolkit;
    /**
     * Null means no port is selected. Both background threads read this field, and the selection
     * handlers write it on the UI thread.
     */
    private String curSelectedPortName = null;
    private Text nameText = null;
    private Text statusText = null;
    private Text modeText = null;
    private Button buttonStartStop;
    private Display display;
    private Composite parent;
    /**
     * Both polling loops keep running while this is true, and widgetDisposed clears it.
     */
    public boolean runthreads = true;
    public boolean refreshvalues = true;
    public boolean refreshprogress = false;
    private ListViewer portsViewer;
    private DBCModel dbc;
    /**
     * Written by the RefreshRPCValues thread and read by updateData on the UI thread.
     */
    public String statusRPCResult = "";
    public String modeRPCResult = "";
    private Section infoSection;

    /**
     * The model given here fills the port list and answers the state, mode, pause and resume
     * calls.
     */
    public DBCPropertyPage(FormEditor editor, String id, String title, DBCModel dbc)
    {
        super(editor, id, title);
        this.dbc = dbc;
    }

    /**
     * Builds a title-bar section, and its client composite holds the port list and the detail
     * fields.
     */
    protected void createFormContent(IManagedForm managedForm)
    {

        ScrolledForm form = managedForm.getForm();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        // PROPERTIES
        infoSection = getToolkit().createSection(form.getBody(), Section.TITLE_BAR);
        infoSection.setText("Properties                               ");
        infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Composite infoClient = getToolkit().createComposite(infoSection);
        infoSection.setClient(infoClient);
        infoClient.setLayout(new FillLayout());

        createTabSection(infoClient);

    }

    private void createTabSection(Composite infoClient)
    {
        parent = infoClient;
        // Display.getCurrent returns a display only on a UI thread. Both background threads depend
        // on this value for isDisposed and asyncExec.
        display = Display.getCurrent();

        FillLayout fillLayout = new FillLayout();
        // FillLayout puts the port list and the detail composite side by side, each taking an
        // equal share.
        parent.setLayout(fillLayout);

        GridLayout tlayout = new GridLayout();
        tlayout.numColumns = 2;

        portsViewer = new ListViewer(parent);
        portsViewer.setLabelProvider(new LabelProvider());
        portsViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {

                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                // An empty selection gives null here, and updateData then shows the "Select a port
                // in the list" prompt.
                curSelectedPortName = (String) selection.getFirstElement();
                updateData();

            }
        });

        Composite tabMainComposite = new Composite(parent, SWT.NONE);
        tabMainComposite.setLayout(tlayout);

        Label nameLabel1 = new Label(tabMainComposite, SWT.NONE);
        nameLabel1.setText("Port:");
        nameText = new Text(tabMainComposite, SWT.BORDER | SWT.READ_ONLY);
        nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        nameText.setText("No port selected");

        Label statusLabel = new Label(tabMainComposite, SWT.NONE);
        statusLabel.setText("Status");
        statusText = new Text(tabMainComposite, SWT.BORDER | SWT.READ_ONLY);
        statusText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        statusText.setText("No port selected");

        Label modeLabel = new Label(tabMainComposite, SWT.NONE);
        modeLabel.setText("Mode");
        modeText = new Text(tabMainComposite, SWT.BORDER | SWT.READ_ONLY);
        modeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        modeText.setText("No port selected");

        Label controlLabel = new Label(tabMainComposite, SWT.NONE);
        buttonStartStop = new Button(tabMainComposite, SWT.NONE);
        buttonStartStop.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buttonStartStop.setText("No Port selected");
        // The button stays hidden with a placeholder label, so the click handler below does
        // nothing until the label becomes exactly Stop or Start.
        buttonStartStop.setVisible(false);

        buttonStartStop.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // The action comes from the current label: Stop pauses the selected port and Start
                // resumes its thread. Any other label is ignored.
                if (buttonStartStop.getText().equals("Stop"))
                {
                    dbc.setPortStatePause(curSelectedPortName);
                }
                else
                    if (buttonStartStop.getText().equals("Start"))
                    {
                        dbc.setPortThreadResume(curSelectedPortName);
                    }
            }
        });

        // Once the client composite is disposed, widgetDisposed clears the flags that keep both
        // polling loops running.
        parent.addDisposeListener(this);
        UpdateDynamicParameterThread udpThead = new UpdateDynamicParameterThread(curSelectedPortName);
        Thread thread1 = new Thread(udpThead);
        thread1.start();
        RefreshRPCValues rpcv = new RefreshRPCValues();
        thread1 = new Thread(rpcv);
        thread1.start();
        // The content provider is set before the input. setInput then calls inputChanged and fills
        // the list through getElements.
        portsViewer.setContentProvider(this);
        portsViewer.setInput(dbc);

    }

    /**
     * Must run on the UI thread because it sets SWT text. It is called directly from the selection
     * handlers and through asyncExec from the updater thread. It shows whatever strings the poller
     * last stored. For example, right after switching ports, the status may still show the old
     * port's values for up to one second, until the next poll.
     */
    public void updateData()
    {

        debugLogger.info("INS: " + dbc.getInstrumentName() + ": " + curSelectedPortName);
        if (curSelectedPortName == null)
        {
            nameText.setText("Select a port in the list");
            statusText.setText("");
            modeText.setText("");
        }
        else
        {
            debugLogger.info("Updating UI with DBC values");
            nameText.setText(curSelectedPortName);
            statusText.setText(statusRPCResult);
            modeText.setText(modeRPCResult);
        }
    }

    /**
     * Creates the toolkit on the workbench display the first time it is asked for, then reuses it
     * until dispose.
     */
    private FormToolkit getToolkit()
    {
        if (formToolkit == null)
            formToolkit = new FormToolkit(PlatformUI.getWorkbench().getDisplay());
        return formToolkit;
    }

    /**
     * Disposes only the toolkit this page created and nulls it, so a later getToolkit call would
     * build a new one.
     */
    public void dispose()
    {
        if (formToolkit != null)
        {
            formToolkit.dispose();
            formToolkit = null;
        }
        super.dispose();
    }

    /**
     * Ignores inputElement and asks the model field for its ports. The array is sorted in place in
     * natural String order, so "COM10" comes before "COM2".
     */
    public Object[] getElements(Object inputElement)
    {
        String[] ports = dbc.getHardwareAllAvailablePorts();
        Arrays.sort(ports);
        return ports;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        // This replaces the model used by the button actions and pollers with the viewer's new
        // input, when there is one.
        if (newInput != null)
            dbc = (DBCModel) newInput;
    }

    /**
     * Reacts to workbench selections whose first element is a String. Choosing the same port again
     * returns early, which skips a redundant update.
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection)
    {
        debugLogger.warn("Got select change");
        if (selection instanceof IStructuredSelection)
        {
            Object object = ((IStructuredSelection) selection).getFirstElement();
            if (object instanceof String)
            {
                debugLogger.warn("looks good...");
                String portName = (String) object;

                if (portName.equals(curSelectedPortName))
                {
                    return;
                }
                curSelectedPortName = portName;

                updateData();
            }

        }
    }

    /**
     * Only the flags change here. Each thread notices on its next loop check, which can be up to a
     * full sleep later: one second for the poller, half a second for the updater.
     */
    public void widgetDisposed(DisposeEvent e)
    {
        debugLogger.warn("DBC TAB DISPOSED");
        refreshvalues = false;
        runthreads = false;
    }

    // Polls the DBC once a second for the selected port's state and mode
    class RefreshRPCValues implements Runnable
    {
        public RefreshRPCValues()
        {

        }

        /**
         * Ends when the display is disposed or runthreads is cleared. Without a selected port, or
         * while refreshing is off, it blanks both results so a later selection does not show stale
         * values from before.
         */
        public void run()
        {
            while (runthreads)
            {
                if (display.isDisposed())
                    return;

                else
                    if (refreshvalues && (curSelectedPortName != null))
                    {
                        debugLogger.warn("refreshing DBC status");
                        // The model calls run on this background thread, which keeps any delay
                        // they cause off the UI thread. State and mode are fetched one after the
                        // other for the same port name.
                        statusRPCResult = dbc.getPortThreadState(curSelectedPortName);
                        modeRPCResult = dbc.getPortThreadMode(curSelectedPortName);
                    }
                    else
                    {
                        statusRPCResult = "";
                        modeRPCResult = "";

                    }
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt is printed and the loop carries on, so only the flags or a
                    // disposed display stop this thread.
                    e.printStackTrace();
                }
            }
        }
    }

    // Pushes the polled values to the UI on the display thread
    class UpdateDynamicParameterThread implements Runnable
    {
        String portName = "";

        public UpdateDynamicParameterThread(String pn)
        {
            portName = pn;
        }

        /**
         * Every 500 ms it queues a UI update, but only while a port is selected and refreshing is
         * on.
         */
        public void run()
        {
            while (runthreads)
            {
                if (display.isDisposed())
                    return;
                else
                {
                    if (refreshvalues && (curSelectedPortName != null))
                    {
                        display.asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                // The widget can be disposed between queuing and running this
                                // runnable, so the check avoids setting text on a disposed field.
                                if (!nameText.isDisposed())
                                    updateData();
                            }
                        });
                    }
                }
                try
                {
                    // An interrupt only cuts this sleep short, and the loop continues.
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {

                }
            }
        }
    }
}

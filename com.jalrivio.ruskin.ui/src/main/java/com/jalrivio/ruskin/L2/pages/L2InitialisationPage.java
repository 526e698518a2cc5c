package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * FormPage that shows the initialisation progress of a connected instrument.
 * 
 */
public class L2InitialisationPage extends L2FormPage {

    /**
     * This needs construction on the UI thread, since getCurrent returns null elsewhere. System
     * colours belong to the display and are not disposed here.
     */
    private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

    private Section infoSection;

    private FormToolkit ftk;

    private Composite composite_parent;

    protected ProgressBar progressBar;

    /**
     * Channels measured by the instrument.
     */
    protected RuskinChannel[] measuredChannels = null;

    /**
     * Constructor for a Initialisation Page. This is responsible for providing a place for the
     * a connected L2 to deisplay progress as it is initialised.
     * 
     * @param editor
     * @param id
     * @param title
     * @param instrument the connected ClientL2
     */
    public L2InitialisationPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
        super(editor, id, title, instrument);
    }

    /**
     * Creates a Section inside this page.
     * 
     * @param managedForm
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        // Let FormPage do its own setup before the form body is laid out.
        super.createFormContent(managedForm);

        // let's get some of the basics
        ScrolledForm form = managedForm.getForm();
        ftk = managedForm.getToolkit();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        // create Info section
        int sectionStyle = ExpandableComposite.NO_TITLE;

        infoSection = ftk.createSection(form.getBody(), sectionStyle);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        infoSection.setLayoutData(gd);
        // The section holds all of the page content, which is a single label above the progress
        // bar.
        form.setContent(infoSection);

        composite_parent = ftk.createComposite(infoSection);
        // Without setClient the section would not lay out or show the composite.
        infoSection.setClient(composite_parent);

        composite_parent.setLayout(new GridLayout());
        composite_parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label initializeLabel = new Label(composite_parent, SWT.NONE);
        initializeLabel.setText(Messages.InstrumentInitialisationPage_INITIALIZE_LABEL);
        // The label is made with new Label rather than the toolkit, so its background is set here
        // to white.
        initializeLabel.setBackground(WHITE);

        createProgressBar(composite_parent);
    }

    /**
     * Creates a progress bar.
     * 
     * @param parent
     */
    private void createProgressBar(Composite parent) {
        // Indeterminate style: no progress value is ever set, and the bar just animates while the
        // page is shown.
        progressBar = new ProgressBar(parent, SWT.SMOOTH | SWT.INDETERMINATE);
        GridData pbGridData = new GridData(GridData.FILL_HORIZONTAL);
        pbGridData.horizontalSpan = 1;
        pbGridData.grabExcessHorizontalSpace = true;
        pbGridData.heightHint = 10;
        progressBar.setLayoutData(pbGridData);
        progressBar.setVisible(true);
    }

    /**
     * Nothing to fill; the page shows only static content.
     */
    @Override
    protected void populate() {
    }

    /**
     * Left empty, so the base class's once-per-second update calls do nothing on this page.
     */
    @Override
    protected void update() {
    }

}

/*
 * Builds a read-only form page for an instrument the application cannot work with. The page shows
 * the instrument's name, firmware version and connection speed, plus the minimum supported
 * firmware version in orange. The instrument model is passed to the constructor and read once,
 * when the form content is created. The section title says why the instrument is unsupported:
 * either it is a micro salinometer, or its firmware is the cause. The orange colour lives as long
 * as the page and is released in dispose.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class UnsupportedInstrumentPropertyPage extends FormPage {

    /**
     * Allocated from Display.getCurrent() when the page is constructed, so the page must be built
     * on the UI thread; the colour is released in dispose.
     */
    private final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
    
    private static final String LOGGER = Messages.InstrumentInformationPage_LOGGER;
    private static final String LOGGER_NAME = Messages.InstrumentInformationPage_LOGGER_NAME;
    private Section infoSection;

    private Text loggerText;
    private Text firmwareVersionText;
    private Text connectionSpeedText;
    
    /**
     * Only read in createFormContent, which fills every value field from it.
     */
    private ClientLoggerModel instrument;

    /**
     * @wbp.parser.constructor
     */
    public UnsupportedInstrumentPropertyPage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
        super(editor, id, title);
        this.instrument = instrument;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);

        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        //Main Section
        infoSection = toolkit.createSection(form.getBody(), Section.EXPANDED);
        infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        form.setContent(infoSection);
        
        Composite client = toolkit.createComposite(infoSection);
        infoSection.setClient(client);
        client.setLayout(new GridLayout());
        client.setLayoutData(new GridData(GridData.FILL_BOTH));

        //Logger Section
        Section sctnLogger = toolkit.createSection(client, Section.EXPANDED);

        sctnLogger.setText(LOGGER);
        sctnLogger.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        sctnLogger.setLayout(new FillLayout());

        Composite loggerClient = toolkit.createComposite(sctnLogger);
        // Two columns, one label and one value per row; each row must add exactly two widgets or
        // the following rows shift out of alignment.
        loggerClient.setLayout(new GridLayout(2,false));
        sctnLogger.setClient(loggerClient);
        
        toolkit.createLabel(loggerClient, LOGGER_NAME+": ");
        loggerText = toolkit.createText(loggerClient, "", SWT.READ_ONLY);
        loggerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        /* fw version row */
        toolkit.createLabel(loggerClient, com.jalrivio.ruskin.ui.editors.l10n.Messages.UnsupportedInstrumentPropertyPage_FIREMWARE_VERSION);
        firmwareVersionText = toolkit.createText(loggerClient, "", SWT.READ_ONLY);
        firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        /* connection speed row */
        Label label = new Label(loggerClient, SWT.NONE);
        toolkit.adapt(label, true, true);
        label.setText(com.jalrivio.ruskin.ui.editors.l10n.Messages.UnsupportedInstrumentPropertyPage_CONNECTIONSPEED_LABEL);

        // Built with plain SWT and then adapted, so it takes the toolkit's colours, unlike the
        // toolkit-created texts above.
        connectionSpeedText = new Text(loggerClient, SWT.BORDER);
        connectionSpeedText.setEditable(false);
        toolkit.adapt(connectionSpeedText, true, true);
        GridData gd_connectionSpeedText = new GridData(SWT.FILL, SWT.FILL, true, false);
        connectionSpeedText.setLayoutData(gd_connectionSpeedText);
        // This placeholder fills one cell of a new row. The label below spans two columns, so it
        // cannot fit beside the placeholder and wraps to the next row, leaving a blank line above
        // it.
        new Label(loggerClient, SWT.NONE);

        Label firmwareRequiredLabel = new Label(loggerClient, SWT.NONE);
       
        String firmwareRequiredLabelString = com.jalrivio.ruskin.ui.editors.l10n.Messages.UnsupportedInstrumentPropertyPage_MIN_FW_SUPPORTED + " " +
                String.format(Locale.ENGLISH, "%2.02f", Version.MIN_SUPPORTED_FIRMWARE_VERSION);
        firmwareRequiredLabel.setText(firmwareRequiredLabelString);

        firmwareRequiredLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        // Orange sets the minimum-version note apart from the plain value rows above it.
        firmwareRequiredLabel.setForeground(ORANGE);

        /*
         * Is this instrument micro salinometer ?
         */
        String insName = instrument.getInstrumentName();
        loggerText.setText(insName);
        // Uses the same format as the minimum version, so the two numbers can be compared digit
        // for digit.
        String firmwareLabel = String.format(Locale.ENGLISH, "%2.02f", instrument.getFirmwareVersion());
        firmwareVersionText.setText(firmwareLabel);
        connectionSpeedText.setText(instrument.getConnectionSpeed().toString());

        // The title is the instrument name followed by one of two messages: one for a micro
        // salinometer, the other for firmware that is too old.
        if(this.instrument.isMicroSalinometer()) {
            infoSection.setText(instrument.getInstrumentName() + com.jalrivio.ruskin.ui.editors.l10n.Messages.UnsupportedInstrumentPropertyPage_UNSUPPORTED_MS310);    
        } else {
            infoSection.setText(instrument.getInstrumentName() + com.jalrivio.ruskin.ui.editors.l10n.Messages.UnsupportedInstrumentPropertyPage_UNSUPPORTED_FW);
        }
        
        // The title is set after the section was laid out, so the section is repainted to show it.
        infoSection.redraw();
    }

    public void dispose() {
        super.dispose();
        // The toolkit did not create this colour, so disposing the page's widgets does not free
        // it; it has to be disposed here.
        ORANGE.dispose();
    }
}

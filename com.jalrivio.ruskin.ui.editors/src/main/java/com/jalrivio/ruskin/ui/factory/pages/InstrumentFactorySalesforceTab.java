/*
 * Builds a "Salesforce" tab for an instrument model as one row of three groups: detail pickers, a
 * subassembly table and a sensor table. The caller constructs the tab and then calls fillTab,
 * which creates the tab item and its grid composite, then adds the groups through
 * createTabContent. The details group first waits until the instrument stops fetching Salesforce
 * data. It then fills three read-only drop-downs from the instrument's manager and preselects each
 * one from the instrument's sfDescription, or writes the first item back into it. The inner
 * listeners copy each later selection or comment edit into that same sfDescription, which is the
 * only state the tab shares with the model.
 */
package com.jalrivio.ruskin.ui.factory.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.data.database.SalesforceManager;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class InstrumentFactorySalesforceTab {

    private Logger debugLogger = Log4JLogger.getClientLogger();
    protected Display display = Display.getCurrent();

    private ClientFactoryModel instrument;
    private TabFolder folder;
    /**
     * The same style bits are passed to both the tab item and the composite created in fillTab.
     */
    private Integer style;

    Button storeButton;

    //details
    private Group detailsGroup;

    private Label bodyLabel;
    private Combo bodyDropDown;

    private Label pressureRatingLabel;
    private Combo pressureRatingDropDown;

    private Label thermistorTypeLabel;
    private Combo thermistorTypeDropDown;

    private Group subAssembliesGroup;

    private Group sensorTableGroup;
    private Group extraInfoGroup;
    private Text commentText;

    private SalesforceManager sfConnection;

    private static final String DETAILS_GROUP_LABEL = "Details";
    private static final String SUBASSEMBLIE_GROUP_LABEL = "Subassemblies";
    private static final String SENSORS_GROUP_LABEL = "Sensors";
    private static final String EXTRA_INFO_GROUP_LABEL = "Extra information";

    /**
     * Single listener instances, attached in createDetailsDisplay only after populate has set the
     * initial values.
     */
    private BodyTypeDropDownListener bodyTypeDropDownListener = new BodyTypeDropDownListener();
    private PressureRatingDropDownListener pressureRatingDropDownListener = new PressureRatingDropDownListener();
    private ThermistorTypeDropDownListener thermistorTypeDropDownListener = new ThermistorTypeDropDownListener();
    private TextBoxListener textBoxListener = new TextBoxListener();

    public InstrumentFactorySalesforceTab(ClientFactoryModel instrument, TabFolder folder, int style){
        this.instrument = instrument;
        this.folder = folder;
        this.style = style;
    }

    public void fillTab(){
        final TabItem tab = new TabItem(this.folder, this.style);
        tab.setText("Salesforce");

        // The composite is parented on the folder, not on the tab item, and is then attached to
        // the tab with setControl.
        Composite composite = new Composite(folder, style);

        GridData compositeData = new GridData(SWT.FILL, SWT.FILL, false, false);
        GridLayout compositeLayout = new GridLayout();
        compositeLayout.marginHeight = 1;
        compositeLayout.marginTop = 5;
        compositeLayout.verticalSpacing = 2;
        // Three columns so the details, subassembly and sensor groups, added in that order, sit
        // side by side in one row.
        compositeLayout.numColumns = 3;

        composite.setLayoutData(compositeData);
        composite.setLayout(compositeLayout);

        tab.setControl(composite);

        createTabContent(composite);

        composite.pack();
    }

    /**
     * The order of the three calls is the left-to-right order of the groups in the parent's
     * three-column grid.
     */
    public void createTabContent(Composite composite){
        createDetailsDisplay(composite);

        createSubAssemblyDisplay(composite);

        createSensorDisplay(composite);
    }

    private void createSubAssemblyDisplay(Composite composite) {
        subAssembliesGroup = new Group(composite, SWT.NONE);
        GridLayout subAssemblies = new GridLayout();
        subAssemblies.numColumns = 1;

        subAssembliesGroup.setLayout(subAssemblies);
        GridData subAssemblyData = new GridData(SWT.FILL, SWT.FILL, false, false);
        subAssembliesGroup.setLayoutData(subAssemblyData);

        subAssembliesGroup.setText(SUBASSEMBLIE_GROUP_LABEL);

        // The table object is not kept; it builds its widgets inside the group it is given.
        new InstrumentFactorySalesforceSubAssemblyTable(subAssembliesGroup, instrument);
    }

    private void createSensorDisplay(Composite composite) {
        sensorTableGroup = new Group(composite, SWT.NONE);
        GridLayout sensors = new GridLayout();
        sensors.numColumns = 1;

        sensorTableGroup.setLayout(sensors);
        GridData sensorTableData = new GridData(SWT.FILL, SWT.FILL, false, false);
        sensorTableGroup.setLayoutData(sensorTableData);

        sensorTableGroup.setText(SENSORS_GROUP_LABEL);

        new InstrumentFactorySalesforceSensorTable(sensorTableGroup, instrument);
    }

    private void createDetailsDisplay(Composite composite) {
        detailsGroup = new Group(composite, SWT.NONE);
        GridLayout body= new GridLayout();
        // Two columns so each label sits to the left of its drop-down, one pair per row.
        body.numColumns = 2;

        detailsGroup.setLayout(body);
        GridData bodyData = new GridData(SWT.FILL, SWT.FILL, false, false);
        detailsGroup.setLayoutData(bodyData);

        detailsGroup.setText(DETAILS_GROUP_LABEL);

        bodyLabel = new Label(detailsGroup, SWT.NONE);
        bodyLabel.setText("Logger Body:");

        // Read-only so the combo can only hold one of its list items, which is what the selection
        // listeners read back through getSelectionIndex.
        bodyDropDown = new Combo(detailsGroup, SWT.READ_ONLY);

        /*
            ---------
                Waits until the info has been obtained from Salesforce
            ----------
         */
        while (instrument.isObtainingSFInfo){
            try {
                // Polls the model's flag every millisecond, and no widget below is created until
                // the flag turns false; an interrupt is only logged and the loop keeps polling.
                Thread.sleep(1l);
            } catch (InterruptedException e) {
                debugLogger.info(e.getMessage());
            }
        }

        // The manager is read only after the wait, because its lists are what the three drop-downs
        // are filled from.
        sfConnection = instrument.sfManager;



        bodyDropDown.setItems(sfConnection.getBodyTypeListOptions());

        pressureRatingLabel = new Label(detailsGroup, SWT.NONE);
        pressureRatingLabel.setText("Pressure rating:");

        pressureRatingDropDown = new Combo(detailsGroup, SWT.READ_ONLY);
        pressureRatingDropDown.setItems(sfConnection.getPressureRatingListOptions());

        thermistorTypeLabel = new Label(detailsGroup, SWT.NONE);
        thermistorTypeLabel.setText("Thermistor type:");

        thermistorTypeDropDown = new Combo(detailsGroup, SWT.READ_ONLY);
        thermistorTypeDropDown.setItems(sfConnection.getThermistorTypeListOptions());


        extraInfoGroup = new Group(detailsGroup, SWT.NONE);
        GridLayout extraInfo = new GridLayout();
        extraInfo.numColumns = 1;

        extraInfoGroup.setLayout(extraInfo);
        // A horizontal span of 2 makes the extra-information group take a whole row of the
        // two-column details grid, below the three pickers.
        GridData extraInfoData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        extraInfoGroup.setLayoutData(extraInfoData);

        extraInfoGroup.setText(EXTRA_INFO_GROUP_LABEL);

        commentText = new Text(extraInfoGroup,   SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData commentData = new GridData(SWT.FILL, SWT.FILL, true, false);
        // The 40 px height hint and minimum keep the multi-line comment box a few lines tall even
        // when the group is packed.
        commentData.heightHint = 40;
        commentData.minimumHeight = 40;
        commentText.setLayoutData(commentData);

        // populate runs before the listeners are added, so setting the stored comment text does
        // not fire the modify listener back into the model.
        populate();

        thermistorTypeDropDown.addSelectionListener(thermistorTypeDropDownListener);
        bodyDropDown.addSelectionListener(bodyTypeDropDownListener);
        pressureRatingDropDown.addSelectionListener(pressureRatingDropDownListener);
        commentText.addModifyListener(textBoxListener);
    }

    /**
     * For each picker, a stored value in sfDescription selects the matching list item, and a null
     * value selects the first item and stores it, so after this call all three fields are
     * non-null. The default branch relies on the list having at least one item. The comment is
     * copied into the box only when it is non-null.
     */
    private void populate() {
        if(instrument.sfDescription.getBodyType()!=null) {
            bodyDropDown.select(bodyDropDown.indexOf(instrument.sfDescription.getBodyType()));
        }else{
            bodyDropDown.select(0);
            instrument.sfDescription.setBodyType(bodyDropDown.getItem(bodyDropDown.getSelectionIndex()));
        }

        if(instrument.sfDescription.getPressureRating()!=null) {
            pressureRatingDropDown.select(pressureRatingDropDown.indexOf(instrument.sfDescription.getPressureRating()));
        }else{
            pressureRatingDropDown.select(0);
            instrument.sfDescription.setPressureRating(pressureRatingDropDown.getItem(pressureRatingDropDown.getSelectionIndex()));
        }

        if(instrument.sfDescription.getThermistorType()!=null) {
            thermistorTypeDropDown.select(thermistorTypeDropDown.indexOf(instrument.sfDescription.getThermistorType()));
        }else{
            thermistorTypeDropDown.select(0);
            instrument.sfDescription.setThermistorType(thermistorTypeDropDown.getItem(thermistorTypeDropDown.getSelectionIndex()));
        }

        if(instrument.sfDescription.getComment()!=null){
            commentText.setText(instrument.sfDescription.getComment());
        }

    }

    /**
     * Writes the chosen body type into the model's description each time the user picks an item;
     * the other two selection listeners do the same for their own fields.
     */
    public class BodyTypeDropDownListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            instrument.sfDescription.setBodyType(bodyDropDown.getItem(bodyDropDown.getSelectionIndex()));
        }
    }

    public class PressureRatingDropDownListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            instrument.sfDescription.setPressureRating(pressureRatingDropDown.getItem(pressureRatingDropDown.getSelectionIndex()));
        }
    }

    public class ThermistorTypeDropDownListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            instrument.sfDescription.setThermistorType(thermistorTypeDropDown.getItem(thermistorTypeDropDown.getSelectionIndex()));
        }
    }

    /**
     * Fires on every edit, so the description's comment follows the box text keystroke by
     * keystroke.
     */
    public class TextBoxListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent modifyEvent) {
            instrument.sfDescription.setComment(commentText.getText());
        }
    }

}

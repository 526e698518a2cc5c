/*
 * Builds the "Salesforce" tab of a factory setup folder: three read-only drop-downs (body type,
 * pressure rating, thermistor type), a free-text comment box, and subassembly and sensor tables.
 * fillTab creates the tab item and its composite, then createTabContent adds the details,
 * subassembly and sensor groups in that order. The details step polls until the model has finished
 * fetching Salesforce data, loads the option lists from the model's manager, and writes current or
 * default selections through populate. Listeners are attached last, so each later user change is
 * written straight into the model's sfDescription.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.factory.L2FactoryModel;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.logger2.database.L2SalesforceManager;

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

/**
 * Receives L2FactoryModel and displays all the editable fields relative to the Salesforce
 * information part of the factory setup.
 *
 */
public class L2FactorySalesforceTab {
    private Logger debugLogger = Log4JLogger.getClientLogger();
    protected Display display = Display.getCurrent();
    /**
     * Shared model: the tables receive it, and every listener below writes the user's choices into
     * its sfDescription.
     */
    private L2FactoryModel instrument;
    private TabFolder folder;
    /**
     * The same style bits go to both the TabItem and the Composite constructors in fillTab.
     */
    private Integer style;

    Button storeButton;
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

    /**
     * Read from instrument.sfManager only after isObtainingSFInfo has cleared; it supplies the
     * option lists for all three drop-downs.
     */
    private L2SalesforceManager sfConnection;

    // Labels assigned to the different group types.
    private static final String DETAILS_GROUP_LABEL = "Details";
    private static final String SUBASSEMBLIE_GROUP_LABEL = "Subassemblies";
    private static final String SENSORS_GROUP_LABEL = "Sensors";
    private static final String EXTRA_INFO_GROUP_LABEL = "Extra information";

    // Listeners.
    private BodyTypeDropDownListener bodyTypeDropDownListener = new BodyTypeDropDownListener();
    /**
     * Listener instances are built with the tab but registered only at the end of
     * createDetailsDisplay, after populate has run.
     */
    private PressureRatingDropDownListener pressureRatingDropDownListener =
            new PressureRatingDropDownListener();
    private ThermistorTypeDropDownListener thermistorTypeDropDownListener =
            new ThermistorTypeDropDownListener();
    private TextBoxListener textBoxListener = new TextBoxListener();

    /**
     * Constructs a L2FactorySalesforceTab container.
     *
     * @param instrument - L2FactoryModel, which contains all internal L2 configuration data.
     * @param folder {@link TabFolder} - to which the tab has to be attached.
     * @param style - any SWT style that applies to Tab Item class.
     */
    public L2FactorySalesforceTab(L2FactoryModel instrument, TabFolder folder, int style) {
        this.instrument = instrument;
        this.folder = folder;
        this.style = style;
    }

    /**
     * Creates Salesforce information tab item.
     */
    public void fillTab() {
        // Create the tab item, the composite, layout and layout data.
        TabItem item = new TabItem(folder, style);
        item.setText("Salesforce");

        Composite composite = new Composite(folder, style);
        GridData composite_gd = new GridData(GridData.FILL, GridData.FILL, false, false);

        GridLayout composite_layout = new GridLayout();
        composite_layout.marginHeight = 1;
        composite_layout.marginTop = 5;
        composite_layout.verticalSpacing = 2;
        // Three columns put the details, subassemblies and sensors groups side by side in one row,
        // in the order createTabContent creates them.
        composite_layout.numColumns = 3; // Ammount of columns.

        composite.setLayoutData(composite_gd);
        composite.setLayout(composite_layout);

        item.setControl(composite);
        createTabContent(composite);
        // Packing must follow createTabContent, because the preferred size depends on the groups
        // and tables added there.
        composite.pack();
    }

    /**
     * Groups the content in the Salesforce tab and fills it.
     *
     * @param composite {@link Composite}
     */
    public void createTabContent(Composite composite) {
        // Details must come first: it waits for the Salesforce fetch and assigns sfConnection, and
        // the column order follows this call order.
        createDetailsDisplay(composite);
        createSubAssemblyDisplay(composite);
        createSensorDisplay(composite);
    }

    private void createSubAssemblyDisplay(Composite composite) {
        subAssembliesGroup = new Group(composite, SWT.NONE);
        GridLayout subAssembliesGroup_layout = new GridLayout();
        subAssembliesGroup_layout.numColumns = 1;
        subAssembliesGroup.setLayout(subAssembliesGroup_layout);
        GridData subAssembliesGroup_gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        subAssembliesGroup.setLayoutData(subAssembliesGroup_gd);
        subAssembliesGroup.setText(SUBASSEMBLIE_GROUP_LABEL);

        // Only the group keeps the table; this class holds no reference to it.
        new L2FactorySalesforceSubAssemblyTable(subAssembliesGroup, instrument);
    }

    private void createSensorDisplay(Composite composite) {
        sensorTableGroup = new Group(composite, SWT.NONE);
        GridLayout instrument_layout = new GridLayout();
        instrument_layout.numColumns = 1;
        sensorTableGroup.setLayout(instrument_layout);
        GridData inst_data = new GridData(SWT.FILL, SWT.FILL, false, false);
        sensorTableGroup.setLayoutData(inst_data);
        sensorTableGroup.setText(SENSORS_GROUP_LABEL);

        new L2FactorySalesforceSensorTable(sensorTableGroup, instrument);
    }

    private void createDetailsDisplay(Composite composite) {
        // Details group.
        GridData mainGroup_gd;
        detailsGroup = new Group(composite, SWT.NONE);
        GridLayout instrument_layout = new GridLayout();
        // Children fill the grid row by row, so each Label is followed by its Combo on the same
        // row.
        instrument_layout.numColumns = 2; // Amount of columns. First one for labels.
        detailsGroup.setLayout(instrument_layout);
        mainGroup_gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        detailsGroup.setLayoutData(mainGroup_gd);
        detailsGroup.setText(DETAILS_GROUP_LABEL);

        bodyLabel = new Label(detailsGroup, SWT.NONE);
        bodyLabel.setText("Logger Body:");
        // READ_ONLY restricts the combo to listed items, so getItem(getSelectionIndex()) returns
        // one of the option strings once something is selected.
        bodyDropDown = new Combo(detailsGroup, SWT.READ_ONLY);

        // Wait until the instrument has finished obtaining the Salesforce information.
        while (instrument.isObtainingSFInfo) {
            // Polls the model flag every 1 ms on the thread creating these widgets, so the tab
            // does not finish building until the fetch ends. An interrupt is only logged, and
            // polling continues.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                debugLogger.info(e.getMessage());
            }
        }

        sfConnection = instrument.sfManager;
        // The option lists must be set before populate, because populate looks values up by index
        // in them.
        bodyDropDown.setItems(sfConnection.getBodyTypeListOptions());

        pressureRatingLabel = new Label(detailsGroup, SWT.NONE);
        pressureRatingLabel.setText("Pressure rating:");
        pressureRatingDropDown = new Combo(detailsGroup, SWT.READ_ONLY);
        pressureRatingDropDown.setItems(sfConnection.getPressureRatingListOptions());

        thermistorTypeLabel = new Label(detailsGroup, SWT.NONE);
        thermistorTypeLabel.setText("Thermistor type:");
        thermistorTypeDropDown = new Combo(detailsGroup, SWT.READ_ONLY);
        thermistorTypeDropDown.setItems(sfConnection.getThermistorTypeListOptions());

        // Extra information group.
        extraInfoGroup = new Group(detailsGroup, SWT.NONE);
        GridLayout extraInfoGroupGridLayout = new GridLayout();
        extraInfoGroupGridLayout.numColumns = 1; // Amount of columns.
        extraInfoGroup.setLayout(extraInfoGroupGridLayout);
        GridData extraInfoGroup_data = new GridData(SWT.FILL, SWT.FILL, false, false);
        // Spanning both columns puts the extra information group on its own row, under the
        // thermistor row and across the label and combo columns.
        extraInfoGroup_data.horizontalSpan = 2;
        extraInfoGroup_data.verticalSpan = 1;
        extraInfoGroup.setLayoutData(extraInfoGroup_data);
        extraInfoGroup.setText(EXTRA_INFO_GROUP_LABEL);

        commentText = new Text(extraInfoGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData commentsComposite = new GridData(SWT.FILL, SWT.FILL, true, false);
        // Fixes the comment box at 40 pixels tall while it grabs the group's spare width.
        commentsComposite.heightHint = 40;
        commentsComposite.minimumHeight = 40;
        commentText.setLayoutData(commentsComposite);

        // Now we insert the data:
        populate();

        // Add listeners.
        thermistorTypeDropDown.addSelectionListener(thermistorTypeDropDownListener);
        // Attaching listeners after populate means the initial setText on commentText, which fires
        // a ModifyEvent in SWT, does not write the same comment back into the model.
        bodyDropDown.addSelectionListener(bodyTypeDropDownListener);
        pressureRatingDropDown.addSelectionListener(pressureRatingDropDownListener);
        commentText.addModifyListener(textBoxListener);
    }

    /**
     * Sets the values for the drop down boxes and the comment field. If not set in
     * the instrument configuration, set to the first option and store the current value
     * of the combo box in the instrument configuration.
     */
    private void populate() {
        // A stored value is looked up by its text. If it is not in the list, indexOf gives -1, SWT
        // ignores select(-1), and the model keeps its old value; for example, a stored "X" missing
        // from the options leaves the combo unselected and "X" in sfDescription.
        if (instrument.sfDescription.getBodyType() != null) {
            bodyDropDown.select(bodyDropDown.indexOf(instrument.sfDescription.getBodyType()));
        } else {
            // With nothing stored, the first option becomes the default and is written into the
            // model immediately, so sfDescription holds a value even if the user never touches
            // this combo.
            bodyDropDown.select(0);
            instrument.sfDescription.setBodyType(
                    bodyDropDown.getItem(bodyDropDown.getSelectionIndex()));
        }

        // Same lookup-or-default rule as body type, applied to pressure rating.
        if (instrument.sfDescription.getPressureRating() != null) {
            pressureRatingDropDown.select(pressureRatingDropDown.indexOf(
                    instrument.sfDescription.getPressureRating()));
        } else {
            pressureRatingDropDown.select(0);
            instrument.sfDescription.setPressureRating(
                    pressureRatingDropDown.getItem(pressureRatingDropDown.getSelectionIndex()));
        }

        // Same lookup-or-default rule, applied to thermistor type.
        if (instrument.sfDescription.getThermistorType() != null) {
            thermistorTypeDropDown.select(thermistorTypeDropDown.indexOf(
                    instrument.sfDescription.getThermistorType()));
        } else {
            thermistorTypeDropDown.select(0);
            instrument.sfDescription.setThermistorType(
                    thermistorTypeDropDown.getItem(thermistorTypeDropDown.getSelectionIndex()));
        }

        // A null comment leaves the box empty, and the model's comment stays null until the user
        // types.
        if (instrument.sfDescription.getComment() != null) {
            commentText.setText(instrument.sfDescription.getComment());
        }
    }

    /**
     * On each selection, writes the chosen thermistor type string into the model.
     */
    public class ThermistorTypeDropDownListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            instrument.sfDescription.setThermistorType(
                    thermistorTypeDropDown.getItem(thermistorTypeDropDown.getSelectionIndex())
            );
        }
    }

    /**
     * On each selection, writes the chosen pressure rating string into the model.
     */
    public class PressureRatingDropDownListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            instrument.sfDescription.setPressureRating(
                    pressureRatingDropDown.getItem(pressureRatingDropDown.getSelectionIndex())
            );
        }
    }

    /**
     * On each selection, writes the chosen body type string into the model.
     */
    public class BodyTypeDropDownListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            instrument.sfDescription.setBodyType(
                    bodyDropDown.getItem(bodyDropDown.getSelectionIndex())
            );
        }
    }

    /**
     * Fires on every edit, including each keystroke, and replaces the model's comment with the
     * full current text of the box.
     */
    public class TextBoxListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent event) {
            instrument.sfDescription.setComment(commentText.getText());
        }
    }
}

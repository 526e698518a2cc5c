/*
 * Builds one SWT tab of a simulation dialog where the user picks one of three 2050-series models
 * and sets two options, then turns those choices into a LoggerDescription. fillTab creates the
 * TabItem, its composite and every button, and the listener, initialize, getDescription and
 * isSelected all read those widgets. The three model radio buttons share one listener that clears
 * both channel check boxes, ticks them again for whichever model is now selected, and records that
 * model in the selection field. getDescription maps that field to a description object and stores
 * the option check box states on it.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.instruments.ID_TDR2050;
import com.jalrivio.ruskin.instruments.ID_TGR2050;
import com.jalrivio.ruskin.instruments.ID_TWR2050;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.simulator.l10n.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * 
 * 
 *  A 2050-series simulation dialog tab class.
 *
 */

public class L1_2050SimulationTab implements IL1SimulationTab {

    /**
     * folder and style come from the constructor, and the same style value is passed to both the
     * TabItem and its composite.
     */
    private TabFolder folder;
    private Integer style;
    private TabItem tab;
    private Composite tabComp;
    
    /**
     * The button fields are assigned in createTabContent and stay null until fillTab has run.
     */
    private Button TDRButton;
    private Button TGRButton;
    private Button TWRButton;
    private Button temperatureButton;
    private Button pressureGeneralButton;
    private Button samplingLEDButton;
    private Button externalDataButton;
    
    /**
     * The tab caption is a fixed text that is not localized.
     */
    private static String L1_2050 = "2050";  //$NON-NLS-1$
    private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
    private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;

    private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
    private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
    private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;
    
    private  ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
    
    /**
     * Each constant carries the text shown on its radio button.
     */
    enum Model { TDR ("TDR-2050"), TGR ("TGR-2050"), TWR ("TWR-2050"); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    
        private String label;
        
        Model(String label) {
    
            this.label = label;
        }
        
        String getLabel() {
            
            return label;
        }
    }
    
    /**
     * This is the model that getDescription builds from. initialize sets it to TDR and the
     * listener changes it; it is null before fillTab.
     */
    private Model selection;
    
    /**
     * SWT radio buttons report a selection event both on the button losing selection and on the
     * one gaining it, so the handler reads the current state of all three buttons rather than the
     * event source.
     */
    public class ModelSelectionListener extends SelectionAdapter {
       
        public void widgetSelected(SelectionEvent e) {
             
            // Both channels are cleared first. If no radio button is selected they stay cleared
            // and selection keeps its previous value.
            deselectAllChannels();
            
            if  (TDRButton.getSelection()) {
                
                temperatureButton.setSelection(true);
                pressureGeneralButton.setSelection(true);
                selection = Model.TDR;
            } else if (TGRButton.getSelection()) {
            
                temperatureButton.setSelection(true);
                pressureGeneralButton.setSelection(true);
                selection = Model.TGR;
            } else if (TWRButton.getSelection()) {
                temperatureButton.setSelection(true);
                pressureGeneralButton.setSelection(true);
                selection = Model.TWR;
            }
        }
    }
    
    /**
     * The constructor only stores its arguments; no widgets exist until fillTab is called.
     */
    public L1_2050SimulationTab(TabFolder fld, int tabStyle) {
       
        folder = fld;
        style = tabStyle;
    }
    
    
    @Override
    public void fillTab() {
     
        // create the tab
        tab = new TabItem(folder, style);
        tab.setText(L1_2050);
        
        // create the tab's composite
        tabComp = new Composite(folder, style);
        
        // create layout for the tab
        GridData data = new GridData();
        // Single column with a 5-pixel top margin and no other margins or vertical spacing.
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginTop = 5;
        layout.marginBottom = 0;
        layout.verticalSpacing = 0;
        layout.numColumns = 1;
        tabComp.setLayoutData(data);
        tabComp.setLayout(layout);

        // set tab content
        tab.setControl(tabComp);

        // create the content of the tab
        createTabContent();


        // Sizes the composite to the content just added by createTabContent.
        tabComp.pack();

    }
    
    private void createTabContent() {
        
            // create the top-level control which serves as a top-level container for the contents of this tab
            final Composite composite = new Composite(tabComp, SWT.NONE);
            final GridLayout compositeLayout = new GridLayout();
            compositeLayout.numColumns = 2;
            compositeLayout.makeColumnsEqualWidth = false;
            // The container fills the tab horizontally and grabs extra width but no extra height.
            final GridData compositeData = new GridData(SWT.FILL, SWT.FILL, true, false);
            composite.setLayout(compositeLayout);
            composite.setLayoutData(compositeData);
        
            
            // create the models selection group
            Group modelGroup = new Group(composite, SWT.NONE);
            GridLayout modelGroupLayout = new GridLayout();
            modelGroupLayout.numColumns = 1;
            modelGroupLayout.makeColumnsEqualWidth = false;
            GridData modelGroupData = new GridData(SWT.FILL, SWT.FILL, false, false);
            modelGroup.setLayout(modelGroupLayout);
            modelGroup.setLayoutData(modelGroupData);
            // The group title is not localized.
            modelGroup.setText("Model"); //$NON-NLS-1$
            
            // button: TDR
            TDRButton = new Button(modelGroup, SWT.RADIO);
            TDRButton.setEnabled(true);
            // All three radios share one listener instance, so any model change runs the same
            // channel-reset logic.
            TDRButton.addSelectionListener(modelSelectionListener);
            TDRButton.setText(Model.TDR.getLabel());
            
            // button: TGR
            TGRButton = new Button(modelGroup, SWT.RADIO);
            TGRButton.setEnabled(true);
            TGRButton.addSelectionListener(modelSelectionListener);
            TGRButton.setText(Model.TGR.getLabel());
            
            // button: TWR
            TWRButton = new Button(modelGroup, SWT.RADIO);
            TWRButton.setEnabled(true);
            TWRButton.addSelectionListener(modelSelectionListener);
            TWRButton.setText(Model.TWR.getLabel());
            
            // create the channel group
            Group channelsGroup = new Group(composite, SWT.NONE);
            GridLayout channelsGroupLayout = new GridLayout();
            channelsGroupLayout.numColumns = 1;
            channelsGroupLayout.makeColumnsEqualWidth = false;
            GridData channelsGroupData = new GridData(SWT.FILL, SWT.FILL, false, false);
            channelsGroup.setLayout(channelsGroupLayout);
            channelsGroup.setLayoutData(channelsGroupData);
            channelsGroup.setText("Channels"); //$NON-NLS-1$

            // channel option: temperature
            temperatureButton = new Button(channelsGroup, SWT.CHECK);
            temperatureButton.setText(TEMP);
            // The channel boxes are disabled, so the user cannot toggle them; only initialize and
            // the listener change their state.
            temperatureButton.setEnabled(false);
            
            // channel option: pressure
            pressureGeneralButton = new Button(channelsGroup, SWT.CHECK);
            pressureGeneralButton.setText(PRESS_GENERIC);
            pressureGeneralButton.setEnabled(false);
            
            final Group optionsGroup = new Group(composite, SWT.NONE);
            GridLayout optionsGroupLayout = new GridLayout();
            optionsGroupLayout.numColumns = 1;            
            optionsGroup.setLayout(optionsGroupLayout);
            optionsGroup.setText(OPTIONS);
            // The options group spans both columns, so it sits below the model and channel groups.
            final GridData optionsGroupData = new GridData(SWT.FILL, SWT.FILL, false, false, 
                    2, 1);
            optionsGroup.setLayoutData(optionsGroupData);
            
            // option: external data
            externalDataButton = new Button(optionsGroup, SWT.CHECK);
            externalDataButton.setSelection(false);
            externalDataButton.setText(EXTERNAL_DATA);
            
            // option: Enable sampling LED
            samplingLEDButton = new Button(optionsGroup, SWT.CHECK);
            samplingLEDButton.setSelection(false);
            samplingLEDButton.setText(SAMPLING_LED);

            optionsGroup.pack();
                     
            // initialize must run last because it sets the selection state of buttons created
            // above.
            initialize();
        
    }

    private void initialize() {
        
        // default selection: TDR
        selection = Model.TDR;
        temperatureButton.setSelection(true);
        pressureGeneralButton.setSelection(true);
        TDRButton.setSelection(true);
    }

    public void deselectAllChannels() {
        
        temperatureButton.setSelection(false);
        pressureGeneralButton.setSelection(false);
    }

    @Override
    public LoggerDescription getDescription() {
        
        
        LoggerDescription ld = null;
        
        // Each model constant builds its own description type with a false argument.
        switch (selection) {
            
        case TDR:
            ld = new  ID_TDR2050(false);
            break;
        case TGR:
            ld = new  ID_TGR2050(false);
            break;
        case TWR:
            ld = new  ID_TWR2050(false);
            break;
        default:
            ld = new CreateGenericInstrument();
            break;
        }
        
        // update the properties
        if (ld != null) {
            
            // The external data box controls only whether streaming is available; streaming itself
            // is always stored as disabled.
            ld.store(LDKey.HASSTREAMING, externalDataButton.getSelection());
            ld.store(LDKey.ISSAMPLINGLEDENABLED, samplingLEDButton.getSelection());
            ld.store(LDKey.ISSTREAMINGENABLED, false);
        }
        
        return ld;
        
    }

    @Override
    public Boolean isSelected() {
        
        // The tab counts as selected when the folder's currently selected item is this tab's item.
        return tab.equals(folder.getItem(folder.getSelectionIndex()));
    }

}

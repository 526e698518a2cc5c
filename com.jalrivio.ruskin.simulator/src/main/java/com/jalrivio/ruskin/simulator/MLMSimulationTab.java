/*
 * Adds an MLM tab to a given tab folder with a radio group for choosing the model to simulate, and
 * turns that choice into a simulated instrument description. fillTab must run first: it creates
 * the tab and the button and sets the default selection that getDescription and isSelected rely
 * on.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.SimulateMLM;

import org.apache.log4j.Logger;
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

public class MLMSimulationTab implements IMLMSimulationTab {

	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	private TabFolder folder;
	private Integer style;
	private TabItem tab;
	private Composite tabComp;

	private Button MLM1000Button;
	
	private static String MLM = "MLM";

	private ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

	/**
	 * Current model; it is null until fillTab runs, and switching on a null enum in getDescription
	 * would throw a NullPointerException.
	 */
	private Model selection;

	public MLMSimulationTab(TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
	}

	public void fillTab() {
		
		tab = new TabItem(folder, style);
		tab.setText(MLM);
		
		tabComp = new Composite(folder, style);
		GridData data = new GridData();
		GridLayout layout =  new GridLayout();
		
		layout.marginHeight = 0;
		layout.marginTop = 5;
		layout.marginBottom = 0;
		layout.verticalSpacing = 0;
		layout.numColumns = 1;
		
		tabComp.setLayoutData(data);
		tabComp.setLayout(layout);
		tab.setControl(tabComp);
		
		createTabContent ();
		tabComp.pack();
	}


	private void createTabContent () {

		Composite composite = new Composite(tabComp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
	    GridData data =  new GridData(SWT.FILL, SWT.FILL, true, false);
		composite.setLayout(layout);
		composite.setLayoutData(data);
		
		Group group  =  new Group(composite, SWT.NULL);
		layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		data =  new GridData(SWT.FILL, SWT.FILL, false, false);
		group.setLayout(layout);
		group.setLayoutData(data);
		group.setText("Model");
		

		MLM1000Button = new Button(group, SWT.RADIO);
		MLM1000Button.setEnabled(true);
		MLM1000Button.addSelectionListener(modelSelectionListener);
		MLM1000Button.setText(Model.MLM1000.getLabel());

		initialize();
	}

	/**
	 * MLM-1000 is the default, so a description is available even if the user never clicks.
	 */
	private void initialize () {
		selection = Model.MLM1000;
		MLM1000Button.setSelection(true);
	}


	public HEMDescription getDescription() {
		HEMDescription description;
		description = null;
		
		// Both the listed case and the default build the MLM-1000 description, so any model value
		// maps to it.
		switch (selection)
		{
		case MLM1000:	
			description = SimulateMLM.simulateMLMD_MLM1000();
			break;
		default:
			description = SimulateMLM.simulateMLMD_MLM1000();				
		}
		return description;
	}


	public Boolean isSelected() {
		// True when this tab is the folder's currently chosen tab.
		return (tab.equals(folder.getItem(folder.getSelectionIndex())));
	}


	// enum or control vars for
	// selection
	
	enum Model {
		/**
		 * Each model carries the label shown on its radio button.
		 */
		MLM1000 ("MLM-1000");
		
		private String label;
		Model(String label) {
			this.label = label;
		}
		
		String getLabel() {
			return label;
		}
	}
    
	
	public class ModelSelectionListener extends SelectionAdapter {
		
		public void widgetSelected(SelectionEvent event) {
			// Radio buttons also report deselection, so the choice is updated only when the button
			// ends up selected.
			if (MLM1000Button.getSelection()) selection = Model.MLM1000;
			return;
		}
	}

}

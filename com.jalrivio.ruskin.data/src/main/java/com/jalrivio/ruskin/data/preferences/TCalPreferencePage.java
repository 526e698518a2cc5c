/*
 * Shows a workbench preference page for TCal settings: the operator name, the vertical axis bound
 * of the calibration graph, and the five calibration host names. createContents builds the widgets
 * and loads them from the data plugin's store; performOk writes them back, and performDefaults
 * refills them from the store defaults without saving. Both later methods use the widget fields,
 * so createContents must have run first. An inner ModifyListener filters the axis bound field as
 * the user types, so that it holds only digits and at most one decimal point.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TCalPreferencePage extends PreferencePage implements IWorkbenchPreferencePage 
{
	/**
	 * Used only by ScaleListener to log each filtered input.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	private static final String DESCRIPTION = "TCal preference page is under construction";
	private static final String OPERATOR_LABEL = "Operator: ";
	private static final String SCALE_LABEL = "Vertical axis bounds: ";
	private static final String GROUP_PARAMETERS = "Calibration certificate parameters";
	private static final String GROUP_HOSTS = "Calibration hosts";
	/** Host preference keys with their labels */
	private static final String[][] HOSTS = {
		{PreferenceConstants.TCAL_DATABASE_HOST, "TCal database: "},
		{PreferenceConstants.CALIBRATION_DATABASE_HOST, "CCal and translation database: "},
		{PreferenceConstants.TCAL_BATH_HOST, "Bath controller: "},
		{PreferenceConstants.CCAL_RELAY_HOST, "CCal relay box: "},
		{PreferenceConstants.CCAL_CONTROLLER_HOST, "CCal controller: "}};

	private Text operator;
	private Text scale;
	/**
	 * Index i holds the text field for row i of HOSTS; createContents fills the array, and
	 * performOk and performDefaults walk it in the same order.
	 */
	private Text[] hosts = new Text[HOSTS.length];

	public TCalPreferencePage() {
		super();

		// Uses the same store that PreferencesInitializer fills with defaults.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(DESCRIPTION);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * Kept in a field so that ScaleListener can remove and re-add this exact instance around its
	 * own setText call.
	 */
	ScaleListener scaleListener = new ScaleListener();
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {

		IPreferenceStore preferenceStore = getPreferenceStore();

		//Control area
		Composite mainComp = new Composite(parent,SWT.NONE);
		mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 20;
		layout.verticalSpacing = 10;
		mainComp.setLayout(layout);
		
		Group group = new Group(mainComp, SWT.NONE);
		// The group uses two columns, so each label is followed by its text field on the same row.
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 20;
		layout.verticalSpacing = 10;
		group.setLayout(layout);
		
		group.setText(GROUP_PARAMETERS);
		group.setEnabled(true);
		
		new Label(group, SWT.NONE).setText(OPERATOR_LABEL);//Operator Name       
		operator = new Text(group, SWT.BORDER);//Operator Name       
		GridData gda = new GridData();
		gda.widthHint = 200;
		operator.setLayoutData(gda);
				
		new Label(group, SWT.NONE).setText(SCALE_LABEL); //Vertical axis bounds of the graph
		scale = new Text(group, SWT.BORDER);
		GridData gdb = new GridData();
		gdb.widthHint = 50;
		scale.setLayoutData(gdb);
		// The listener is attached before the stored value is loaded, so the loaded text is
		// filtered too; for example, 0.002 gives "0.002" and passes unchanged.
		scale.addModifyListener(scaleListener);		

		//Load preference values; fall back to the system user name when no operator is stored
		String storedOperator = preferenceStore.getString("TCAL_OPERATOR");
		// When no operator has been saved, the user name is written into the store right away,
		// before the user presses OK, so it stays even if the dialog is cancelled.
		if(storedOperator.length() < 1 || storedOperator.equals(""))
			preferenceStore.setValue("TCAL_OPERATOR", System.getProperty("user.name"));
		operator.setText(preferenceStore.getString("TCAL_OPERATOR"));		

		Double scaleRange = preferenceStore.getDouble("TCAL_GRAPH_VERTICAL_RANGE");
		scale.setText(scaleRange.toString());

		Group hostGroup = new Group(mainComp, SWT.NONE);
		hostGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		hostGroup.setLayout(new GridLayout(2, false));
		hostGroup.setText(GROUP_HOSTS);
		// One label and one text field per HOSTS row, with each field loaded from the stored value
		// of that row's key.
		for (int i = 0; i < HOSTS.length; i++) {
			new Label(hostGroup, SWT.NONE).setText(HOSTS[i][1]);
			hosts[i] = new Text(hostGroup, SWT.BORDER);
			hosts[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			hosts[i].setText(preferenceStore.getString(HOSTS[i][0]));
		}
		
		return mainComp;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferenceNode#performOk()
	 */
	@Override
	public boolean performOk() {

		IPreferenceStore preferenceStore = getPreferenceStore();
		
		// Values are stored in order: operator, hosts, then the axis bound. If the axis text
		// cannot be parsed (for example "" or "."), parseDouble throws; the operator and hosts are
		// already stored, and the axis bound keeps its previous value.
		try{
  			//Store the values in the preference store
  			preferenceStore.setValue("TCAL_OPERATOR", operator.getText());
  			for (int i = 0; i < HOSTS.length; i++)
  				preferenceStore.setValue(HOSTS[i][0], hosts[i].getText());
  			preferenceStore.setValue("TCAL_GRAPH_VERTICAL_RANGE", Double.parseDouble(scale.getText()));
  		}
  		catch(Exception ex){
  			// The failure is only printed, and the result still comes from super.performOk().
  			ex.printStackTrace();
  		}
		
		return super.performOk();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		IPreferenceStore preferenceStore = getPreferenceStore();
		
		// Only the widgets change; the store is written when OK is pressed. The operator default
		// is empty, and this path does not fall back to the user name.
		operator.setText(preferenceStore.getDefaultString("TCAL_OPERATOR"));

		Float scaleRange = preferenceStore.getDefaultFloat("TCAL_GRAPH_VERTICAL_RANGE");
		// Setting the text fires ScaleListener, which filters this string like any typed input.
		scale.setText(scaleRange.toString());
		for (int i = 0; i < HOSTS.length; i++)
			hosts[i].setText(preferenceStore.getDefaultString(HOSTS[i][0]));
	}
	
	/**
	 * Rebuilds the axis text from digits plus the first '.', and drops every other character; for
	 * example "1.2.3a" becomes "1.23". Minus signs and exponent letters are dropped too.
	 */
	class ScaleListener implements ModifyListener {
	      
		public void modifyText( ModifyEvent e ) {
				
			// setText fires another ModifyEvent, so the listener detaches first to avoid calling
			// itself again and again; it is re-attached once the text has been replaced.
			scale.removeModifyListener(scaleListener);
			String inputString = scale.getText();
			debugLogger.info("Called: "+inputString);
			String cleanString = "";
			Integer everPresent = 0; //count whether there's already a . so we can catch the case where there are two or more
			for(int i = 0; i < inputString.length(); i++)
			{
				if(inputString.charAt(i) >= '0' && inputString.charAt(i) <= '9')
				{
					cleanString = cleanString + inputString.charAt(i);
				}
				else if(inputString.charAt(i) == '.' && everPresent == 0)
				{
					cleanString =  cleanString + inputString.charAt(i);
					everPresent = everPresent + 1;
				}
			}
			scale.setText(cleanString);
			
			scale.addModifyListener(scaleListener);	
	  	}
	}
}

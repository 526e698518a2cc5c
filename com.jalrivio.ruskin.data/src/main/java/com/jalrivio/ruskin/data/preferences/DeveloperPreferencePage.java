/*
 * Builds a developer settings page as a two-column grid of label and text rows. Each box is filled
 * from one of two preference stores and written back when OK is pressed. The log file size uses a
 * literal key in the common plug-in's store. The rest use PreferenceConstants keys in this
 * plug-in's store. createContents must run before performOk or performDefaults, because both read
 * or set the Text fields it creates. Number boxes are parsed only on OK, so any text is accepted
 * while typing.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.common.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Edits settings in two stores. The file-size limit goes to the common plug-in's store, and the
 * other fields go to this plug-in's store. Only OK writes the fields.
 */
public class DeveloperPreferencePage extends PreferencePage implements
                IWorkbenchPreferencePage {

        private static final String LOG_FILE_SIZE_LABEL = "Maximum Log file size (MB):* "; //$NON-NLS-1$

        private static final String NOTIFICATION_LABEL = "*All changes require a restart to take effect"; //$NON-NLS-1$

        /**
         * Common plug-in's store. The constructor also passes it to setPreferenceStore, so
         * getPreferenceStore() returns this same store.
         */
        IPreferenceStore store;
        
        /**
         * This plug-in's store, which holds the chart limit, coefficient, samples-to-load and
         * address keys.
         */
        IPreferenceStore localStore;
        
        private Text filesize;

        private static final String PLOTSIZE_LABEL = "Maximum samples to chart(per channel):* "; //$NON-NLS-1$
        
        private static final String COEFF_FOR_RINKO_DO_W_RBR_TEMP_LABEL = "Coefficient for Rinko DO using RBR Temperature: "; //$NON-NLS-1$
        
        private static final String SIZE_OF_DATA_TO_LOAD = "Number of contiguous samples to load: ";

		private Text livePlotLimit;

		private Text coefficientForRinkoDOUsingRBRTemp;
		
		private Text numberOfSamplesToLoad;

		/** Address preference keys (this plug-in's store) with their labels */
		private static final String[][] ADDRESSES = {
			{PreferenceConstants.PUBLIC_ADDRESS_URL, "Public address check: "},
			{PreferenceConstants.USAGE_REPORT_URL, "Usage report address: "}};
		/**
		 * Filled in createContents. Index i always matches row i of ADDRESSES, and performOk and
		 * performDefaults rely on that pairing.
		 */
		private Text[] addresses = new Text[ADDRESSES.length];

        public DeveloperPreferencePage() {
                this.store = Activator.getDefault().getPreferenceStore();
                this.localStore = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore();
                // The page's own store is the common one, the same object as the store field.
                setPreferenceStore(Activator.getDefault().getPreferenceStore());
        }

        /**
         * @see PreferencePage#createControl(Composite)
         */
        @Override
        protected Control createContents(Composite parent) {               		
                // Outer single-column panel: the settings grid takes the first row and the restart
                // notice sits below it.
                Composite panel = new Composite(parent, SWT.NULL);
                panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                GridLayout layout = new GridLayout();
                layout.numColumns = 1;
                layout.marginWidth = 20;
                layout.verticalSpacing = 10;
                panel.setLayout(layout);
                
                // With two columns, controls pair up in creation order, each label followed by its
                // Text in the same row. Adding a control to myComposite out of turn shifts every
                // later pair.
                Composite myComposite = new Composite(panel, SWT.NULL);
                myComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
                GridLayout controlsGrid = new GridLayout();
                controlsGrid.numColumns = 2;
                controlsGrid.marginWidth = 20;
                controlsGrid.verticalSpacing = 10;
                myComposite.setLayout(controlsGrid);
                
                Label fileSizeLbl = new Label(myComposite, SWT.NONE);
                fileSizeLbl.setText(LOG_FILE_SIZE_LABEL);
                filesize = new Text(myComposite, SWT.BORDER);
                GridData filesizeLayout = new GridData();
                filesizeLayout.widthHint = 60;
                filesize.setLayoutData(filesizeLayout); 
                // Bad text here is caught only when performOk parses it.
                filesize.addModifyListener(fileSizeListener);
                
                Label livePlotLbl = new Label(myComposite, SWT.NONE);
                livePlotLbl.setText(PLOTSIZE_LABEL);
                livePlotLimit = new Text(myComposite, SWT.BORDER);
                GridData livePlotLayout = new GridData();
                livePlotLayout.widthHint = 60;
                livePlotLimit.setLayoutData(livePlotLayout);
                livePlotLimit.addModifyListener(fileSizeListener);
                
                // getInt gives 0 for a key with no stored value and no default, so a missing size
                // is replaced here. This writes to the store as soon as the page is built, not on
                // OK.
                if(store.getInt("LOG_FILE_SIZE") == 0)
                	store.setValue("LOG_FILE_SIZE", 1); // Min filesize 1M

                Integer value = store.getInt("LOG_FILE_SIZE");
                String tempSize = value.toString();
                filesize.setText(tempSize);
                
				// An unset chart limit reads as 0, and the box then shows "0".
				Integer value2 = localStore
						.getInt(PreferenceConstants.LIVE_PLOT_SAMPLECOUNT_LIMIT);
                String chartLimit = value2.toString();
                livePlotLimit.setText(chartLimit);
                
                Label cfRinkoTempLbl = new Label(myComposite, SWT.NONE);
                cfRinkoTempLbl.setText(COEFF_FOR_RINKO_DO_W_RBR_TEMP_LABEL);
                
                // Added to the outer panel rather than the grid, so it lands below the grid and
                // the coefficient label created just before still pairs with the coefficient box.
                Label notificationLbl = new Label(panel, SWT.NONE);
                notificationLbl.setText(NOTIFICATION_LABEL);
                
                coefficientForRinkoDOUsingRBRTemp = new Text(myComposite, SWT.BORDER);
                GridData coeffLayout = new GridData();
                coeffLayout.widthHint = 60;
                coefficientForRinkoDOUsingRBRTemp.setLayoutData(coeffLayout);
                coefficientForRinkoDOUsingRBRTemp.addModifyListener(fileSizeListener);
                
                // An unset coefficient reads as 0.0 and shows as "0.0". Double.toString always
                // keeps a decimal point, so a stored 2 shows as "2.0", and parseDouble reads that
                // back.
                Double coeff = localStore.getDouble(PreferenceConstants.COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP);
                String rbrCoeff = coeff.toString();
                coefficientForRinkoDOUsingRBRTemp.setText(rbrCoeff);
                
                Label sizeOfDataLabel = new Label(myComposite, SWT.NONE);
                sizeOfDataLabel.setText(SIZE_OF_DATA_TO_LOAD);
                
                numberOfSamplesToLoad = new Text(myComposite, SWT.BORDER);
                GridData sampleTextLayout = new GridData();
                sampleTextLayout.widthHint = 60;
                numberOfSamplesToLoad.setLayoutData(sampleTextLayout);
                numberOfSamplesToLoad.addModifyListener(fileSizeListener);
                                
                Integer sampleInt = localStore.getInt(PreferenceConstants.SIZE_OF_DATA_TO_LOAD);
                String sampleString = sampleInt.toString();
                numberOfSamplesToLoad.setText(sampleString);

                // One label and box per ADDRESSES entry; the box stretches across the grid's
                // second column.
                for (int i = 0; i < ADDRESSES.length; i++) {
                	new Label(myComposite, SWT.NONE).setText(ADDRESSES[i][1]);
                	addresses[i] = new Text(myComposite, SWT.BORDER);
                	addresses[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                	addresses[i].setText(localStore.getString(ADDRESSES[i][0]));
                }
                
                return panel;
        }

        /**
         * Both stores are obtained in the constructor, so there is nothing to set up here.
         */
        @Override
        public void init(IWorkbench workbench) {
        }

        @Override
        public boolean performOk() {
        	// Writes run in order: coefficient, file size, chart limit, samples. A parse failure
        	// stops the rest but keeps what was already written. For example, a file size of "1.5"
        	// saves the coefficient only. The exception is printed and OK leaves the page open.
        	for (int i = 0; i < ADDRESSES.length; i++)
        		localStore.setValue(ADDRESSES[i][0], addresses[i].getText());
        	// The address loop above runs outside this block, so addresses are saved even when a
        	// parse below fails.
        	try
        	{
        		localStore.setValue(PreferenceConstants.COEFFICIENT_FOR_RINKO_DO_W_RBR_TEMP, Double.parseDouble(coefficientForRinkoDOUsingRBRTemp.getText()));     	
	            // The only write to the common store; the other keys in this block go to
	            // localStore.
	            store.setValue("LOG_FILE_SIZE", Integer.parseInt(filesize
	                            .getText()));
	            localStore.setValue(PreferenceConstants.LIVE_PLOT_SAMPLECOUNT_LIMIT, Integer.parseInt(livePlotLimit.getText()));
	            localStore.setValue(PreferenceConstants.SIZE_OF_DATA_TO_LOAD, Integer.parseInt(numberOfSamplesToLoad.getText()));
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		return false;
        	}
            
            // Reached only when all four parses succeed. The parent's performOk returns true, so
            // the dialog can close.
            return super.performOk();
        }

    /**
     * Resets only the file size, chart limit and address fields. The coefficient and samples-to-load keep
     * their text, and nothing is stored until OK.
     */
    @Override
    protected void performDefaults() {

        // getDefaultInt returns the registered default, or 0 if none was registered. Values only
        // go into the boxes here.
        Integer value = store
                        .getDefaultInt("LOG_FILE_SIZE");
        String tempSize = value.toString();
        filesize.setText(tempSize);
        
        Integer liveValue = localStore
				.getDefaultInt(PreferenceConstants.LIVE_PLOT_SAMPLECOUNT_LIMIT);
        String livePlotValue = liveValue.toString();

        livePlotLimit.setText(livePlotValue);
        for (int i = 0; i < ADDRESSES.length; i++)
        	addresses[i].setText(localStore.getDefaultString(ADDRESSES[i][0]));
    }

        // Shared by all text fields; performs no validation
        ModifyListener fileSizeListener = new ModifyListener() {

                // Empty body: edits are neither checked nor changed as they are typed.
                @Override
                public void modifyText(ModifyEvent e) {
                }
        };

}

/*
 * Builds the MS310 settings page: four number boxes and an automatic-store checkbox, all tied to
 * this plug-in's store. One shared ScaleListener rewrites each box as it changes. It keeps digits
 * only, or digits and one dot for the threshold, so the boxes never hold signs or letters. The
 * interval box is enabled only while the checkbox is ticked, whether the user clicks it or the
 * page loads or resets values. performOk parses every box before writing any key, and
 * performDefaults only refills the boxes.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MS310PreferencePage extends PreferencePage implements
                IWorkbenchPreferencePage {

    /**
     * Logs each raw graph limit text before it is filtered.
     */
    private Logger debugLogger = Log4JLogger.getClientLogger();

        private Text avgSampleSize;
        private Text graphLimit;
        private Text threshold;
        
        private Button autoSampleStore;
        private Text autoSampleInterval;
        
        /**
         * A single instance is added to all four boxes, so the listener can remove and re-add this
         * exact object by reference.
         */
        ScaleListener scaleListener = new ScaleListener();

        public MS310PreferencePage() {
                setPreferenceStore(Activator.getDefault().getPreferenceStore());
        }

        @Override
        public void init(IWorkbench workbench) {
        }

        /**
         * @see PreferencePage#createControl(Composite)
         */
        @Override
        protected Control createContents(Composite parent) {               		
        	IPreferenceStore store = getPreferenceStore();
        	Composite panel = new Composite(parent, SWT.NULL);
            panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            GridLayout layout = new GridLayout();
            layout.numColumns = 2;
            layout.marginWidth = 20;
            layout.verticalSpacing = 10;
            panel.setLayout(layout);
                
            new Label(panel, SWT.NONE).setText(Messages.MS310PreferencePage_AVERAGE_LABEL);  
            avgSampleSize = new Text(panel, SWT.BORDER);
            GridData avgData = new GridData();
            avgData.widthHint = 60;
            avgSampleSize.setLayoutData(avgData);
            avgSampleSize.addModifyListener(scaleListener);
            
            new Label(panel, SWT.NONE).setText(Messages.MS310PreferencePage_GRAPHLIMIT_LABEL);
            graphLimit = new Text(panel, SWT.BORDER);
            GridData gData = new GridData();
            gData.widthHint = 60;
            graphLimit.setLayoutData(gData);
            graphLimit.addModifyListener(scaleListener);
    
            new Label(panel, SWT.NONE).setText(Messages.MS310PreferencePage_THRESHOLD_LABEL);                
                threshold = new Text(panel, SWT.BORDER);
                GridData layout3 = new GridData();
                layout3.widthHint = 60;
                threshold.setLayoutData(layout3);
                threshold.addModifyListener(scaleListener);
                
                new Label(panel, SWT.NONE).setText(Messages.MS310PreferencePage_SAMPLE_STORE_AUTO);
                autoSampleStore = new Button(panel, SWT.CHECK);
                autoSampleStore.addSelectionListener(new SelectionAdapter()
                {
                		@Override
                		public void widgetSelected(SelectionEvent e) {
                				// Runs only on user clicks; calling setSelection in code fires no
                				// selection event.
                				autoSampleInterval.setEnabled(autoSampleStore.getSelection());
                		}
                });
                
                // Automatic sample store interval text box
                new Label(panel, SWT.NONE).setText(Messages.MS310PreferencePage_SAMPLE_STORE_AUTO_INTERVAL);
                autoSampleInterval = new Text(panel, SWT.BORDER);
                GridData gData2 = new GridData();
                gData2.widthHint = 60;
                autoSampleInterval.setLayoutData(gData2);
                autoSampleInterval.addModifyListener(scaleListener);
                
                // The filters are already attached, so these stored values are filtered as they
                // are set. A stored -5 would show as 5.
                Integer value = store.getInt(PreferenceConstants.MS310_AVG_TIME);
                String tempSize = value.toString();
                avgSampleSize.setText(tempSize);

                value = store.getInt(PreferenceConstants.MS310_GRAPH_LIMIT);
                tempSize = value.toString();
                graphLimit.setText(tempSize);           
                
                // Read as raw text rather than a number. performOk stores it with the double
                // setter, so the box shows whatever string form the store holds, after filtering.
                threshold.setText(store.getString(PreferenceConstants.MS310_VALID_DATA_THRESHOLD));
                autoSampleStore.setSelection(store.getBoolean(PreferenceConstants.MS310_SAMPLE_STORE_AUTO));
                autoSampleInterval.setText(((Integer) store.getInt(PreferenceConstants.MS310_SAMPLE_STORE_INTERVAL)).toString());
                // Set by hand because the setSelection above did not trigger the checkbox
                // listener.
                autoSampleInterval.setEnabled(autoSampleStore.getSelection());
                
                return panel;
        }

        /**
         * All fields are parsed before any write, so an unparseable field stops every write. A
         * box filtered down to "" fails parseInt. The exception is printed and OK leaves the
         * page open.
         */
        @Override
        public boolean performOk() {
        	IPreferenceStore store = getPreferenceStore();
        	try
        	{
        		int avg = Integer.parseInt(avgSampleSize.getText());
        		double thr = Double.parseDouble(threshold.getText());
        		int limit = Integer.parseInt(graphLimit.getText());
        		// Parsed even when the box is disabled, so an empty interval blocks OK while auto
        		// store is off.
        		int interval = Integer.parseInt(autoSampleInterval.getText());
        		store.setValue(PreferenceConstants.MS310_AVG_TIME, avg);
        		store.setValue(PreferenceConstants.MS310_VALID_DATA_THRESHOLD, thr);             	
        		store.setValue(PreferenceConstants.MS310_GRAPH_LIMIT, limit);
        		// The checkbox needs no parse, but it is written only after all four parses
        		// succeed.
        		store.setValue(PreferenceConstants.MS310_SAMPLE_STORE_AUTO, autoSampleStore.getSelection());
        		store.setValue(PreferenceConstants.MS310_SAMPLE_STORE_INTERVAL, interval);
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		return false;
        	}
            
            return super.performOk();
        }

    @Override
    protected void performDefaults() {
    	IPreferenceStore store = getPreferenceStore();
        // Defaults pass through the same filters as typed text, because the listener is still
        // attached.
        Integer value = store.getDefaultInt(PreferenceConstants.MS310_AVG_TIME);
        String tempSize = value.toString();
        avgSampleSize.setText(tempSize);
        
        value = store
        		.getDefaultInt(PreferenceConstants.MS310_GRAPH_LIMIT);
        tempSize = value.toString();
        graphLimit.setText(tempSize);
        
        threshold.setText(store.getDefaultString(PreferenceConstants.MS310_VALID_DATA_THRESHOLD));
        autoSampleStore.setSelection(store.getDefaultBoolean(PreferenceConstants.MS310_SAMPLE_STORE_AUTO));
        autoSampleInterval.setText(((Integer) store.getDefaultInt(PreferenceConstants.MS310_SAMPLE_STORE_INTERVAL)).toString());
        // Keeps the interval box in step with the default checkbox state, since setSelection fires
        // no event.
        autoSampleInterval.setEnabled(autoSampleStore.getSelection());
    }

        /**
         * Each branch detaches the listener, rewrites the text, then reattaches it. Without the
         * detach, setText would raise another ModifyEvent and re-enter this method with its own
         * output.
         */
        class ScaleListener implements ModifyListener {
                @Override
                public void modifyText(ModifyEvent e) {
                        
                	//Modify Listener for the Graph limit text box
                        if(e.widget.equals(graphLimit)) {
                                graphLimit.removeModifyListener(scaleListener);
                                
                                String temp = graphLimit.getText();
                            
                                debugLogger.info("Called: " + temp); //$NON-NLS-1$
                                
                                String newstr = ""; //$NON-NLS-1$
                                // Keeps ASCII digits only. For example, "1,2a3" becomes "123" and
                                // "-5" becomes "5".
                                for(int i = 0; i < temp.length(); i++) {
                                   if(temp.charAt(i) >= '0' && temp.charAt(i) <= '9') {
                                           newstr += temp.charAt(i);
                                   }
                               }
                                graphLimit.setText(newstr);
                                
                                graphLimit.addModifyListener(scaleListener);
                        }
                        
                        //Modify Listener for the average time and automatic sample store interval text boxes
                        else if(e.widget.equals(avgSampleSize) || e.widget.equals(autoSampleInterval)) {
                        	// Average time and interval share one digit filter, so the widget from
                        	// the event is the one that gets rewritten.
                        	Text digitsOnly = (Text) e.widget;
                        	digitsOnly.removeModifyListener(scaleListener);
                                
                                String temp = digitsOnly.getText();
                                String rawStr = ""; //$NON-NLS-1$
                                for(int i = 0; i < temp.length(); i++) {
                                	if(temp.charAt(i) >= '0' && temp.charAt(i) <= '9') {
                                        rawStr += temp.charAt(i);
                                	}
                                }
                                digitsOnly.setText(rawStr);
                                
                                digitsOnly.addModifyListener(scaleListener);
                        }
                        
                        // Any other field: filter the threshold text to digits and a single '.'
                        else {
                        	// Only the threshold box reaches this branch, because the other three
                        	// boxes with this listener are caught above.
                        	threshold.removeModifyListener(scaleListener);
                            
                            String temp = threshold.getText();
                            // Counts dots kept in this pass: the first dot stays and later ones
                            // are dropped, so "1.2.3" becomes "1.23". A lone "." survives the
                            // filter but fails parseDouble on OK.
                            Integer countOfDots = 0;
                            String rawStr = "";
                            for(int i = 0; i < temp.length(); i++) {
                               if(temp.charAt(i) >= '0' && temp.charAt(i) <= '9') {
                                       rawStr += temp.charAt(i);
                               }
                               else {
                                       if(temp.charAt(i) == '.' && countOfDots == 0) {
                                               rawStr += temp.charAt(i);
                                               countOfDots++;
                                       }
                               }
                           }
                            threshold.setText(rawStr);
                            
                            threshold.addModifyListener(scaleListener);
                        }
                        
                        
                }
        }


}

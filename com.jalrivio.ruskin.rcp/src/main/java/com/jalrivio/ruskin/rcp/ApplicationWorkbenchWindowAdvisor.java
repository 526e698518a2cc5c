/*
 * Sets up the main window and, once it is showing, starts the RBR manager from stored port
 * preferences. preWindowOpen sizes the window from the primary monitor and hides the cool bar and
 * status line. postWindowOpen builds the per-port tide list and RF map, passes them to
 * configureAndStart, publishes the manager and registers the global colleagues. It logs any
 * exception and skips the remaining steps.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.mediator.ViewMediator;
import com.jalrivio.ruskin.data.factory.StartUpFactory;
import com.jalrivio.ruskin.navigator.view.GlobalViewsCollege;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.editors.util.GlobalEditorCollege;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Configures the main window and starts the RBR manager
 * once the window has opened
 *
 */
public class ApplicationWorkbenchWindowAdvisor extends
		WorkbenchWindowAdvisor {
	
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
       
    }

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }
    
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        Rectangle rect = PlatformUI.getWorkbench().getDisplay().getPrimaryMonitor().getBounds();
        // The window is 90% of the monitor's width and 95% of its height, truncated to int; a
        // 1920x1080 monitor gives 1728x1026.
        configurer.setInitialSize(new Point((int)(rect.width*0.9),(int)(rect.height*0.95)));
        configurer.setShowCoolBar(false);
        configurer.setShowStatusLine(false);
        StartUpFactory.checkEnableFactory();
    }
    
    /**
     * Suffix added to a port name to form the key for that port's RF value; port COM3 reads
     * COM3RF.
     */
    public static String RF_KEY = "RF";
    
    public void postWindowOpen(){
    	
    	//create rbr manager
    	IPreferenceStore clientPreferenceStore = com.jalrivio.ruskin.ui.Activator.getDefault()
				.getPreferenceStore();
    	IPreferenceStore dataPreferenceStore = com.jalrivio.ruskin.data.Activator
				.getDefault().getPreferenceStore();
    	ArrayList usesTideKeys = new ArrayList();
    	HashMap rfKeys = new HashMap();
    	try
    	{
    		RBRManager rbrManager = RBRManager.getInstance();
    		// read the preference set and assign to the manager for data
    		int noOfPorts = dataPreferenceStore.getInt("NUMBER_OF_PORTS");
    		// IPreferenceStore returns 0 for an unset int, so with no NUMBER_OF_PORTS stored the
    		// loop is skipped and empty collections are passed on.
    		for(int i=0; i<noOfPorts; i++)
    		{
    			String portName = dataPreferenceStore.getString(("port"+i));
    			// Entries port0 to portN-1 with an empty name are skipped; getString returns an
    			// empty string, not null, for unset keys.
    			if(portName != null && !portName.equals(""))
    			{
    					boolean tideOrDepth = dataPreferenceStore.getBoolean(portName);
    					// A false boolean under the port's own name puts the port in the tide
    					// list; an unset key also reads false, so that port counts as tide.
    					if(tideOrDepth == false)
    						usesTideKeys.add(portName);
    					int rf = dataPreferenceStore.getInt(portName+RF_KEY);
    					rfKeys.put(portName, new Integer(rf));
    			}
   				
    		}

    		  rbrManager.configureAndStart(
    				 clientPreferenceStore.getBoolean("SHARE_MANAGER_KEY"),
    				 usesTideKeys,
    				 rfKeys);
    		  RuskinApplicationManager.getApplicationManager().setManager(rbrManager);
    		  //create the global colleagues that are fixed
              GlobalViewsCollege globalViewsCollege = new GlobalViewsCollege();
    		  ViewMediator.addGlobalColleague(globalViewsCollege);
    		  ViewMediator.addGlobalColleague(new GlobalEditorCollege());
    		  // Added last, so the colleague gets part events only after the manager has started;
    		  // if any earlier step throws, no listener is added.
    		  getWindowConfigurer().getWindow().getActivePage().addPartListener(globalViewsCollege);
    		
    	}
    	catch(Exception e )
    	{
    		debuglogger.error("failed to start RBRManager, reason :\n"+e.toString());
    	}
    	
    }
    
    public Logger debuglogger = Log4JLogger.getClientLogger();
}

package com.jalrivio.ruskin.common;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.jalrivio.ruskin.common"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	/**
	 * Logger name shared under "ruskin.client", not the plug-in ID.
	 */
	static Logger debugLogger = Logger.getLogger("ruskin.client");
	
	private static Locale locale = Locale.ENGLISH;

	/**
	 * The constructor
	 */
	public Activator() {
		debugLogger.trace("Activating common plugin");
	}
		
	/**
	 * Adds the standard workbench info image to our image registry.
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// Needs a running workbench when the registry is first built; the shared info image is
		// stored under its own key.
		registry.put("IMG_OBJS_INFO_TSK", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_INFO_TSK"));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault returns null before start and after
		// stop.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so code running during shutdown gets null from getDefault.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	public static Locale getLocale() {
		return locale;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	public String getVersion(){
		// Reads the manifest header; null if the bundle has no Bundle-Version.
		return getBundle().getHeaders().get("Bundle-Version");  // $NON-NLS-1$
	}
	
	public void logException(Exception e){
		Status statusException = new Status(IStatus.ERROR, PLUGIN_ID , "Exception happenned", e);
		getLog().log(statusException);
	}
}

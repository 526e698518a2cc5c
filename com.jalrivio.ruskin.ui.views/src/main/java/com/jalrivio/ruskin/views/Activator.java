/*
 * Manages this plug-in's lifecycle and its images. start stores the running instance in a static
 * field that getDefault returns, and stop clears it again. initializeImageRegistry registers a
 * descriptor for every IImageKeys path, keyed by the path itself. getImageDescriptor resolves
 * those paths relative to this bundle through PLUGIN_ID, so the icon files must ship inside the
 * plug-in.
 */
package com.jalrivio.ruskin.views;

import com.jalrivio.ruskin.ui.views.util.IImageKeys;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.jalrivio.ruskin.ui.views";


	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault returns null until the bundle has
		// started.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// Cleared after stopping; callers of getDefault must handle null once the bundle is
		// stopped.
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// imageDescriptorFromPlugin looks the path up inside the bundle named by PLUGIN_ID and
		// returns null when the bundle or file cannot be found.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// AbstractUIPlugin calls this once, when getImageRegistry first creates the registry.
		super.initializeImageRegistry(registry);
		
		// Only descriptors are stored; the registry creates each Image lazily on its first get.
		registry.put(IImageKeys.BG, 		getImageDescriptor(IImageKeys.BG) );
		
		registry.put(IImageKeys.TCAL, 		getImageDescriptor(IImageKeys.TCAL) );
		registry.put(IImageKeys.CCAL, 		getImageDescriptor(IImageKeys.CCAL) );
		
		registry.put(IImageKeys.DATABASES, 	getImageDescriptor(IImageKeys.DATABASES) );
		registry.put(IImageKeys.DATASETS, 	getImageDescriptor(IImageKeys.DATASETS) );
		
		registry.put(IImageKeys.BUILD_EXEC, 		getImageDescriptor(IImageKeys.BUILD_EXEC) );
		
		registry.put(IImageKeys.LOCAL_INSTRUMENT, 	getImageDescriptor(IImageKeys.LOCAL_INSTRUMENT) );
		registry.put(IImageKeys.REMOTE_INSTRUMENT, 	getImageDescriptor(IImageKeys.REMOTE_INSTRUMENT) );
		registry.put(IImageKeys.MLM, 				getImageDescriptor(IImageKeys.MLM) );
		registry.put(IImageKeys.EMPTY, 				getImageDescriptor(IImageKeys.EMPTY) );
		
		registry.put(IImageKeys.BACKGROUND,			getImageDescriptor(IImageKeys.BACKGROUND));
		registry.put(IImageKeys.PRIVATE, 			getImageDescriptor(IImageKeys.PRIVATE));
		registry.put(IImageKeys.PUBLIC, 			getImageDescriptor(IImageKeys.PUBLIC));
		
		registry.put(IImageKeys.BATTERY,			getImageDescriptor(IImageKeys.BATTERY));
		registry.put(IImageKeys.AC, 				getImageDescriptor(IImageKeys.AC));
		
		registry.put(IImageKeys.STREAMING_ENABLED,		getImageDescriptor(IImageKeys.STREAMING_ENABLED));
		registry.put(IImageKeys.STREAMING_STOPPED, 		getImageDescriptor(IImageKeys.STREAMING_STOPPED));
		
		registry.put(IImageKeys.SLEEPING, 		getImageDescriptor(IImageKeys.SLEEPING));
		
		registry.put(IImageKeys.SA9, 		getImageDescriptor(IImageKeys.SA9));
		registry.put(IImageKeys.SD9, 		getImageDescriptor(IImageKeys.SD9));
		registry.put(IImageKeys.SD15, 		getImageDescriptor(IImageKeys.SD15));

	}

}

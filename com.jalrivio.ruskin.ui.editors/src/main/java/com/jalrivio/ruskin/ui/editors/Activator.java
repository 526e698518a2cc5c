package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.ui.editors.util.IImageKeys;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.jalrivio.ruskin.ui.editors";

	// The shared instance
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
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

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// The registry is keyed by the path itself, so callers look images up with the IImageKeys
		// constant.
		super.initializeImageRegistry(registry);
		registry.put(IImageKeys.BATTERY, getImageDescriptor(IImageKeys.BATTERY));
		registry.put(IImageKeys.CLOCK, getImageDescriptor(IImageKeys.CLOCK));
		registry.put(IImageKeys.ORANGE_CALIBRATION, getImageDescriptor(IImageKeys.ORANGE_CALIBRATION));
	}
}

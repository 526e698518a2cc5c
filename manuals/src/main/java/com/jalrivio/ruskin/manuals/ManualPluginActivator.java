package com.jalrivio.ruskin.manuals;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the manuals plug-in, whose bundle holds the PDF manuals under docs/.
 */
public class ManualPluginActivator extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.jalrivio.ruskin.manuals"; //$NON-NLS-1$

	// The shared instance
	private static ManualPluginActivator plugin;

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
	public static ManualPluginActivator getDefault() {
		return plugin;
	}
}

/*
 * Plugin lifecycle holder for the data bundle. start publishes the running instance in a static
 * field that getDefault returns, and stop clears it before the superclass shuts down, so
 * getDefault gives null before start and after stop. It also registers a shared workbench info
 * image and offers a fixed English locale, image lookup inside this bundle and the bundle's
 * version header.
 */
package com.jalrivio.ruskin.data;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.jalrivio.ruskin.data"; //$NON-NLS-1$
	private static Activator plugin;
	private static Locale locale = Locale.ENGLISH;
	/**
	 * Package-visible logger on the "ruskin.client" category; used here only to trace
	 * construction.
	 */
	static Logger debugLogger = Logger.getLogger("ruskin.client");

	public Activator() {
		Activator.debugLogger.trace("Activating data plugin");
	}

	@Override
	protected void initializeImageRegistry(final ImageRegistry reg) {
		// Stores the workbench's shared info-task image under a string key, so the workbench must
		// already be running when the registry is first built.
		reg.put("IMG_OBJS_INFO_TSK",
				PlatformUI.getWorkbench().getSharedImages()
						.getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		// Published only after super.start succeeds, so callers of getDefault never see a
		// half-started plugin.
		Activator.plugin = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null while the superclass shuts down.
		Activator.plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return Activator.plugin;
	}

	public static Locale getLocale() {
		// Always English, because the field is only set where it is declared.
		return Activator.locale;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(final String path) {
		// The literal matches PLUGIN_ID, so the path is resolved inside this bundle.
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.jalrivio.ruskin.data", path);
	}

	/**
	 * Returns the Bundle-Version header of this plug-in.
	 */
	public String getVersion() {
		// Dictionary.get returns null when the manifest has no Bundle-Version header.
		return getBundle().getHeaders().get(Constants.BUNDLE_VERSION);
	}

}

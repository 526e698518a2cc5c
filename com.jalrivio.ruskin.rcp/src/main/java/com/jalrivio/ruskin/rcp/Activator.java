package com.jalrivio.ruskin.rcp;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * The RCP plugin to start the application.
 */
public class Activator extends AbstractUIPlugin
{

	// The plug-in ID
	public static final String PLUGIN_ID = "com.jalrivio.ruskin.rcp";

	// The shared instance
	private static Activator plugin;

    /**
     * Set in start(). It stays null until the framework starts this bundle.
     */
    static BundleContext bundleContext;
    private static PackageAdmin packageAdmin = null;
    private static ServiceReference packageAdminRef = null;

	
	/**
	 * The constructor
	 */
	public Activator()
	{
		// Set at construction, so getDefault() works once the framework creates the plug-in. It
		// returns null again after stop().
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		Activator.bundleContext = context;

		// Start the equinox bundles the application depends on
		packageAdminRef = bundleContext.getServiceReference(PackageAdmin.class.getName());
		// Every later lookup depends on this service. If it is unavailable, getBundle returns
		// null.
		packageAdmin = (PackageAdmin) bundleContext.getService(packageAdminRef);
		// Each named bundle must be installed and resolved. Otherwise getBundle returns null and
		// this call throws, aborting start(). START_TRANSIENT leaves the persistent autostart
		// setting unchanged, so these bundles are started again on each launch by this code.
		getBundle("org.eclipse.equinox.ds").start(Bundle.START_TRANSIENT);
		getBundle("org.eclipse.equinox.p2.core").start(Bundle.START_TRANSIENT);
		getBundle("org.eclipse.equinox.p2.transport.ecf").start(Bundle.START_TRANSIENT);

	}

    /**
     * Returns null when the PackageAdmin service is missing, when no bundle has the symbolic name,
     * or when none is resolved.
     */
    private static Bundle getBundle(String symbolicName)
    {
        if (packageAdmin == null) { return null; }

        Bundle[] bundles = packageAdmin.getBundles(symbolicName, null);
        if (bundles == null) { return null; }

        // Return the first bundle that is neither uninstalled nor merely installed
        for (int i = 0; i < bundles.length; i++)
        {
            // Bundle states are single bits, so one mask test rejects both states. RESOLVED,
            // STARTING, ACTIVE and STOPPING all pass.
            if ((bundles[i].getState() & (Bundle.UNINSTALLED | Bundle.INSTALLED)) == 0) { return bundles[i]; }
        }

        return null;
    }
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		// Cleared before super.stop(), so getDefault() returns null while the bundle shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault()
	{
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Runs lazily when the image registry is first requested. The file name serves as both the
	 * registry key and the plug-in relative path.
	 */
	@Override
	/**
	 * Registers the plug-in's images when the image registry is first created.
	 */
	protected void initializeImageRegistry(ImageRegistry reg)
	{
		super.initializeImageRegistry(reg);
		String opsplash = "splash.bmp";
		reg.put(opsplash, getImageDescriptor(opsplash));
	}
}

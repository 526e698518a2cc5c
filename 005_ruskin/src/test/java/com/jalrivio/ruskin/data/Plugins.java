package com.jalrivio.ruskin.data;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Starts the common and data plug-ins outside OSGi, as the framework would: each gets a bundle
 * context whose bundle has the plug-in's name and version and finds its entries in the jar root
 * of the test class path. Their preferences live in memory (the instance scope needs a running
 * platform), filled by the plug-in's own preference initializer. The log goes to a temporary file.
 */
public final class Plugins {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		// The log file the application names at start-up
		File log = File.createTempFile("ruskin-test", ".log");
		log.deleteOnExit();
		com.jalrivio.ruskin.common.Log4JLogger.setlogFileName(log.getPath());
		start(new com.jalrivio.ruskin.common.Activator() {
			final IPreferenceStore store = new PreferenceStore();

			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		}, com.jalrivio.ruskin.common.Activator.PLUGIN_ID);
		start(new Activator() {
			final IPreferenceStore store = new PreferenceStore();

			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		}, Activator.PLUGIN_ID);
		new com.jalrivio.ruskin.data.preferences.PreferencesInitializer().initializeDefaultPreferences();
		started = true;
	}

	private static void start(AbstractUIPlugin plugin, String name) throws Exception {
		Hashtable<String, String> headers = new Hashtable<>();
		headers.put(Constants.BUNDLE_VERSION, "1.0.0");
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Plugins.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getSymbolicName" -> name;
					case "getHeaders" -> headers;
					case "getEntry", "getResource" -> Plugins.class.getResource(((String) args[0]).startsWith("/") ? (String) args[0] : "/" + args[0]);
					case "getState" -> Bundle.ACTIVE;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> null;
				});
		BundleContext context = (BundleContext) Proxy.newProxyInstance(Plugins.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
		plugin.start(context);
	}
}

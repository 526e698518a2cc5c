package com.jalrivio.ruskin.update;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the update plug-in the way the framework would, with a bundle whose entries are the
 * built bundle folder and, as for the fragment com.jalrivio.ruskin.update.tools, the stand-ins in
 * stubs/update-tools.
 */
public final class UpdateBundle {

	private static final File[] ROOTS = { new File("target/classes"), new File("../stubs/update-tools/src/main/resources") };

	public static synchronized void start() throws Exception {
		if (Activator.getDefault() != null)
			return;
		final Object[] context = new Object[1];
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getEntry":
						for (File root : ROOTS) {
							File file = new File(root, (String) args[0]);
							if (file.exists())
								return file.toURI().toURL();
						}
						return null;
					case "getSymbolicName":
						return Activator.PLUGIN_ID;
					case "getBundleContext":
						return context[0];
					case "getHeaders":
						return new Hashtable<String, String>();
					case "getState":
						return Bundle.ACTIVE;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				});
		context[0] = Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getBundle":
						return bundle;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				});
		new Activator().start((BundleContext) context[0]);
	}

	private UpdateBundle() {
	}
}

package com.jalrivio.ruskin.views;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;

/**
 * Runs this bundle in Equinox with a workbench, inside the test JVM: every bundle on the test class
 * path, this module's classes as the bundle com.jalrivio.ruskin.ui.views and the test classes as its
 * fragment, which adds the application TestApplication. Tests call static methods of the classes
 * that the framework loads (see {@link #call}).
 */
public final class Workbench {

	private static Bundle views;
	private static Throwable failure;

	public static synchronized void start() throws Exception {
		if (views != null) {
			return;
		}
		File classes = new File("target/classes");
		File manifest = new File(classes, "META-INF/MANIFEST.MF");
		manifest.getParentFile().mkdirs();
		Files.copy(new File("META-INF/MANIFEST.MF").toPath(), manifest.toPath(), StandardCopyOption.REPLACE_EXISTING);

		List<String> bundles = new ArrayList<String>();
		bundles.add("reference:file:" + classes.getAbsolutePath());
		bundles.add("reference:file:" + new File("target/test-classes").getAbsolutePath());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.endsWith(".jar") || entry.contains("org.eclipse.osgi-") || !isBundle(entry)) {
				continue;
			}
			String start = entry.contains("org.apache.felix.scr") || entry.contains("org.eclipse.equinox.common")
					|| entry.contains("org.eclipse.equinox.event") ? "@2:start"
					: entry.contains("org.eclipse.core.runtime-") ? "@start" : "";
			bundles.add("reference:file:" + entry + start);
		}
		File area = Files.createTempDirectory("p008wb").toFile();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", String.join(",", bundles));
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		properties.put("osgi.compatibility.bootdelegation", "true");
		properties.put("osgi.clean", "true");
		properties.put("eclipse.application", "com.jalrivio.ruskin.ui.views.tests");
		properties.put("eclipse.consoleLog", "true");
		EclipseStarter.setInitialProperties(properties);

		CountDownLatch started = new CountDownLatch(1);
		System.getProperties().put(TestApplication.STARTED, started);
		Thread ui = new Thread(() -> {
			try {
				EclipseStarter.startup(new String[0], null);
				EclipseStarter.run(null);
			} catch (Throwable t) {
				failure = t;
				started.countDown();
			}
		}, "workbench");
		ui.setDaemon(true);
		ui.start();
		if (!started.await(120, TimeUnit.SECONDS) || failure != null) {
			throw new IllegalStateException("the workbench did not start", failure);
		}
		for (Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles()) {
			if (Activator.PLUGIN_ID.equals(bundle.getSymbolicName())) {
				views = bundle;
			}
		}
	}

	private static boolean isBundle(String jar) {
		try (JarFile file = new JarFile(jar)) {
			return file.getManifest() != null && file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** Calls the static method of a class as the framework loads it, and returns what it returns. */
	public static Object call(String className, String method, Object... args) throws Throwable {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i].getClass();
		}
		try {
			return views.loadClass(className).getMethod(method, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private Workbench() {
	}
}

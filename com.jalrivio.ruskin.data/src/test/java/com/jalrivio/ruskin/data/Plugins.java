package com.jalrivio.ruskin.data;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * What the program's start gives the plug-ins before their jobs run, on the plain class path of a
 * module's tests (every module's tests use it, through this module's test jar): the log files (as
 * com.jalrivio.ruskin.rcp's Application names them), the properties Platform.getOS() and getWS() answer with (as the
 * launcher sets them), and plug-ins started as the framework starts them: each gets a bundle
 * context whose bundle has the plug-in's name and version and finds its entries in the given
 * folders, else at the jar root of the class path. Preferences live in memory (the instance scope
 * needs a running platform): a plug-in's getPreferenceStore is overridden to answer a store of
 * its own.
 */
public final class Plugins {

	private static File dir;
	private static boolean started;

	/** The folder of the log files of this JVM, named once as the program names them at start-up; the tests' files go there too. */
	public static synchronized File logs() throws IOException {
		if (dir == null) {
			dir = Files.createTempDirectory("ruskin-test").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
			Log4JLogger.setlogFileName(new File(dir, "ruskin.log").getPath());
			Log4JLogger.setlogFileForInstrument(new File(dir, "ruskin_instrument.log").getPath());
			Log4JLogger.setSerialPortLogFileNameAndTelnetPort(new File(dir, "ruskin_serial.log").getPath(), null);
			Log4JLogger.setFactoryLogFileName(new File(dir, "factory.log").getPath());
		}
		return dir;
	}

	private static void delete(File folder) {
		try (Stream<Path> files = Files.walk(folder.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		} catch (IOException e) {
			// left to the system's temporary files
		}
	}

	/**
	 * The log files, the launcher's OS and windowing system, and the common and data plug-ins with their
	 * preferences in memory (without their defaults: DataTestSupport.start adds the data plug-in's); once a JVM.
	 */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		logs();
		System.setProperty("osgi.os", System.getProperty("os.name").toLowerCase());
		System.setProperty("osgi.ws", "gtk");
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
		started = true;
	}

	/**
	 * Starts the plug-in as the framework does, with a bundle of the given name at version 1.0.0 whose
	 * entries are the files below the given folders or, without folders, the plug-in's resources on the
	 * class path (handed out as files, as the framework hands out a bundle's files).
	 */
	public static <T extends Plugin> T start(T plugin, String name, File... roots) throws Exception {
		Hashtable<String, String> headers = new Hashtable<>();
		headers.put(Constants.BUNDLE_VERSION, "1.0.0");
		Object[] context = new Object[1];
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Plugins.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getSymbolicName" -> name;
					case "getVersion" -> new Version(1, 0, 0);
					case "getHeaders" -> headers;
					case "getEntry", "getResource" -> entry(plugin.getClass(), (String) args[0], roots);
					case "getBundleContext" -> context[0];
					case "getState" -> Bundle.ACTIVE;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> null;
				});
		context[0] = Proxy.newProxyInstance(Plugins.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getBundle" -> bundle;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> null;
				});
		plugin.start((BundleContext) context[0]);
		return plugin;
	}

	private static URL entry(Class<?> pluginClass, String path, File[] roots) throws IOException {
		for (File root : roots) {
			File file = new File(root, path);
			if (file.exists())
				return file.toURI().toURL();
		}
		URL resource = roots.length > 0 ? null : pluginClass.getResource(path.startsWith("/") ? path : "/" + path);
		if (resource == null || !resource.getProtocol().equals("jar"))
			return resource;
		File file = new File(logs(), "bundle" + (path.startsWith("/") ? path : "/" + path));
		file.getParentFile().mkdirs();
		try (InputStream in = resource.openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.toURI().toURL();
	}

	/** Polls until the condition holds, for at most the given time. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call()))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** A TCP port that nothing listens on now. */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private Plugins() {
	}
}

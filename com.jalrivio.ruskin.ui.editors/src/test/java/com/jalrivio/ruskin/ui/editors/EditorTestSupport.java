package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.bridge.L1ProxyManager;
import com.jalrivio.ruskin.bridge.L2ProxyManager;
import com.jalrivio.ruskin.bridge.MLMProxyManager;
import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.core.mlm.IMLMRegistryListener;
import com.jalrivio.ruskin.core.mlm.MLMManager;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener;
import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.instruments.SimulateMLM;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;

/**
 * What the program's start gives this part before the editor opens, on a plain class path: what it
 * gives the ui part (com.jalrivio.ruskin.UiTestSupport), the common and data defaults, this
 * plug-in, the client side of simulated instruments (as the application, com.jalrivio.ruskin.rcp, starts the bridge), and an editor site
 * standing in for the workbench's.
 */
public final class EditorTestSupport {

	public static Display display;

	public static synchronized void setUp() throws Exception {
		if (display != null) {
			return;
		}
		UiTestSupport.setUp();
		DataTestSupport.start();
		display = Display.getDefault();
		Plugins.start(new Activator(), Activator.PLUGIN_ID);
		new com.jalrivio.ruskin.common.preferences.PreferencesInitializer().initializeDefaultPreferences();
		UiTestSupport.uiStore.setDefault("LOGFILE_DIRECTORY_KEY", Plugins.logs().getPath());
		L1ProxyManager.getInstance();
		L2ProxyManager.getInstance();
		MLMProxyManager.getInstance();
	}

	/**
	 * Adds a simulated logger as the simulate dialog does and returns its client model once the
	 * bridge has registered it and it has read its configuration. The data stream socket that
	 * initialisation opens goes to a free port.
	 */
	public static IInstrument addSimulatedLogger(LoggerDescription description, String serial) throws Exception {
		description.store(com.jalrivio.ruskin.instruments.LDKey.SERIALNUMBER, Integer.valueOf(serial));
		UiTestSupport.dataStore.setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", Plugins.freePort());
		return addSimulated(() -> RBRManager.getInstance().addSimulatedTransport(description));
	}

	/** Adds a simulated logger of the second generation, as the simulate dialog does. */
	public static ClientL2Model addSimulatedL2(String serial, String... channels) throws Exception {
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(channels);
		description.setSerialID(serial);
		return (ClientL2Model) addSimulated(() -> RBRManager.getInstance().addSimulatedTransport(description));
	}

	/** Adds a simulated multiplexer network (head-end modem and its SSMs), as the simulate dialog does. */
	public static ClientMLMModel addSimulatedMLM() throws Exception {
		AtomicReference<IInstrument> added = new AtomicReference<IInstrument>();
		IMLMRegistryListener listener = new IMLMRegistryListener() {
			public void mlmAdded(IInstrument model) {
				added.compareAndSet(null, model);
			}

			public void mlmRemoved(IInstrument model) {
			}
		};
		MLMManager.getSingleton().getRegistry().addRegistryListener(listener);
		RBRManager.getInstance().addSimulatedMLMTransport(SimulateMLM.simulateMLMD_MLM1000());
		waitFor(() -> added.get() != null, 20000);
		MLMManager.getSingleton().getRegistry().removeRegistryListener(listener);
		return (ClientMLMModel) added.get();
	}

	private static IInstrument addSimulated(Runnable add) throws Exception {
		AtomicReference<IInstrument> added = new AtomicReference<IInstrument>();
		IInstrumentRegistryListener listener = new IInstrumentRegistryListener() {
			public void instrumentAdded(IInstrument instrument) {
				added.compareAndSet(null, instrument);
			}

			public void instrumentRemoved(IInstrument instrument) {
			}
		};
		LocalInstrumentManager.getSingleton().getRegistry().addRegistryListener(listener);
		add.run();
		waitFor(() -> added.get() != null && !added.get().isInitialising(), 20000);
		LocalInstrumentManager.getSingleton().getRegistry().removeRegistryListener(listener);
		return added.get();
	}

	/**
	 * Lets the simulated logger record for a few seconds and downloads its memory into the .rsk
	 * file as the L2 download page does, then opens that file as File > Open reads it.
	 */
	public static L2Dataset recordRsk(ClientL2Model logger, File rsk) throws Exception {
		logger.setLoggingEnabled(true);
		Thread.sleep(3000);
		logger.setLoggingEnabled(false);
		L2Dataset download = new L2Dataset();
		download.setFileFullPath(rsk.getPath());
		download.setFilename(rsk.getName());
		logger.startDownload(download, false, false, true);
		waitFor(() -> !logger.isDownloading() && rsk.length() > 0, 20000);
		Thread.sleep(500);
		RSKDBReader reader = new RSKDBReader(rsk);
		reader.readPreliminaryData();
		reader.run(new org.eclipse.core.runtime.NullProgressMonitor());
		return reader.getDataset();
	}

	/** Opens the properties editor on the input in a shell, as the workbench opens an editor. */
	public static PropertiesEditor openEditor(IEditorInput input) throws Exception {
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		PropertiesEditor editor = new PropertiesEditor();
		editor.init(site(shell), input);
		editor.createPartControl(shell);
		shell.setSize(1200, 900);
		shell.layout(true, true);
		shell.open();
		return editor;
	}

	/** The tab texts of the editor's pages, in order. */
	public static String[] tabs(PropertiesEditor editor, Composite shell) {
		CTabFolder folder = find(shell, CTabFolder.class);
		String[] texts = new String[folder.getItemCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = folder.getItem(i).getText();
		}
		return texts;
	}

	/** The first control of the given type below the composite, depth first. */
	public static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A field of the object, declared in its class or a superclass, however private. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Presses the button as the user does: a check box or radio button changes its state first. */
	public static void click(org.eclipse.swt.widgets.Button button) {
		if ((button.getStyle() & (org.eclipse.swt.SWT.CHECK | org.eclipse.swt.SWT.RADIO)) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Answers the next native save dialog as a user does: once the dialog has opened, the path is
	 * typed over the suggested name and Enter pressed (X keyboard events through the AWT robot).
	 * The dialog's windows are counted with xdotool, where there is one.
	 */
	public static void answerFileDialog(String path) {
		answerDialog(false, path + "\n");
	}

	private static void answerDialog(boolean location, String keys) {
		java.util.Set<String> before = visibleWindows();
		display.timerExec(200, () -> new Thread(() -> {
			try {
				java.util.Set<String> dialog = new java.util.HashSet<String>();
				for (int i = 0; i < 300 && before != null && dialog.isEmpty(); i++) {
					Thread.sleep(100);
					dialog.addAll(visibleWindows());
					dialog.removeAll(before);
				}
				Thread.sleep(before == null ? 3000 : 1000);
				java.awt.Robot robot = new java.awt.Robot();
				robot.setAutoDelay(20);
				if (location) {
					press(robot, java.awt.event.KeyEvent.VK_ALT, java.awt.event.KeyEvent.VK_HOME);
					press(robot, java.awt.event.KeyEvent.VK_CONTROL, java.awt.event.KeyEvent.VK_L);
					press(robot, java.awt.event.KeyEvent.VK_CONTROL, java.awt.event.KeyEvent.VK_A);
				}
				for (char c : keys.toCharArray()) {
					boolean shift = c == '_' || Character.isUpperCase(c);
					int key = c == '\n' ? java.awt.event.KeyEvent.VK_ENTER
							: c == '/' ? java.awt.event.KeyEvent.VK_SLASH
							: c == '.' ? java.awt.event.KeyEvent.VK_PERIOD
							: c == '-' || c == '_' ? java.awt.event.KeyEvent.VK_MINUS
							: java.awt.event.KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
					if (shift) {
						press(robot, java.awt.event.KeyEvent.VK_SHIFT, key);
					} else {
						robot.keyPress(key);
						robot.keyRelease(key);
					}
					if (c == '/') {
						// the dialog looks the folder up as it is typed
						Thread.sleep(300);
					}
				}
				// a folder dialog may have gone into the folder rather than chosen it: Enter
				// again chooses it; a dialog that stays open is cancelled, so that the test fails
				// rather than waits
				for (int i = 0; i < 3 && before != null; i++) {
					Thread.sleep(2000);
					java.util.Set<String> open = visibleWindows();
					open.retainAll(dialog);
					if (open.isEmpty()) {
						return;
					}
					int key = i == 0 && location ? java.awt.event.KeyEvent.VK_ENTER : java.awt.event.KeyEvent.VK_ESCAPE;
					robot.keyPress(key);
					robot.keyRelease(key);
				}
			} catch (java.awt.AWTException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}).start());
	}

	private static void press(java.awt.Robot robot, int modifier, int key) throws InterruptedException {
		robot.keyPress(modifier);
		robot.keyPress(key);
		robot.keyRelease(key);
		robot.keyRelease(modifier);
		Thread.sleep(300);
	}

	/** The windows the X server shows, or null without xdotool. */
	private static java.util.Set<String> visibleWindows() {
		try {
			Process xdotool = new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", "").start();
			String windows = new String(xdotool.getInputStream().readAllBytes()).trim();
			xdotool.waitFor();
			return new java.util.HashSet<String>(java.util.Arrays.asList(windows.split("\n")));
		} catch (java.io.IOException | InterruptedException e) {
			return null;
		}
	}

	/** Types the text into the field from the keyboard, so that its verify listeners see each key. */
	public static void type(org.eclipse.swt.widgets.Text field, String text) {
		field.getShell().forceActive();
		field.setFocus();
		settle();
		for (char c : text.toCharArray()) {
			for (int type : new int[] { org.eclipse.swt.SWT.KeyDown, org.eclipse.swt.SWT.KeyUp }) {
				org.eclipse.swt.widgets.Event key = new org.eclipse.swt.widgets.Event();
				key.type = type;
				key.character = c;
				display.post(key);
			}
			settle();
		}
	}

	/** Chooses the item of the combo, as the user picks it from the list. */
	public static void select(org.eclipse.swt.widgets.Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/** Runs the work the page has posted to the display, as the event loop does before the next click. */
	public static void settle() {
		while (display.readAndDispatch()) {
			// dispatch the next event
		}
	}

	/** Runs the display's event loop until the condition holds, for at most the given time. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Boolean ok = condition.call();
			if (ok != null && ok) {
				return true;
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		return false;
	}

	/**
	 * The editor site the workbench would give: its shell, and for everything else a stand-in of
	 * the asked interface that accepts calls and answers with nothing.
	 */
	static IEditorSite site(Shell shell) {
		return (IEditorSite) standIn(IEditorSite.class, shell);
	}

	private static Object standIn(Class<?> type, Shell shell) {
		return Proxy.newProxyInstance(EditorTestSupport.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> returned = method.getReturnType();
			switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return type.getSimpleName();
			case "getShell":
				return shell;
			case "getId":
				return "com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor";
			case "getService":
			case "getAdapter":
				return ((Class<?>) args[0]).isInterface() ? standIn((Class<?>) args[0], shell) : null;
			default:
				break;
			}
			if (returned == boolean.class) {
				return false;
			} else if (returned == int.class) {
				return 0;
			} else if (returned == org.eclipse.ui.IKeyBindingService.class) {
				return standIn(org.eclipse.ui.INestableKeyBindingService.class, shell);
			} else if (returned.isInterface()) {
				return standIn(returned, shell);
			}
			return null;
		});
	}

	private EditorTestSupport() {
	}
}

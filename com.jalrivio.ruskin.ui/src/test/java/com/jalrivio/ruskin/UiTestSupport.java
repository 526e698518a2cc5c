package com.jalrivio.ruskin;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.core.mlm.MLMManager;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.Workbench;

/**
 * What the program's start gives the ui part before its jobs run: what it gives every part
 * (com.jalrivio.ruskin.data.Plugins), the ui plug-in with its preference store and defaults (as
 * OSGi starts it), the workbench the models check while they notify views, and the bridge
 * (com.jalrivio.ruskin.bridge) that turns server instruments into client models. The modules above
 * use it through this module's test jar.
 */
public final class UiTestSupport {

	public static IPreferenceStore dataStore;
	public static final PreferenceStore uiStore = new PreferenceStore();

	public static synchronized void setUp() throws Exception {
		if (dataStore != null) {
			return;
		}
		Plugins.start();
		Plugins.start(new com.jalrivio.ruskin.ui.Activator() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return uiStore;
			}
		}, com.jalrivio.ruskin.ui.Activator.PLUGIN_ID);
		new com.jalrivio.ruskin.preferences.PreferenceInitializer().initializeDefaultPreferences();

		// the running workbench, as far as the models ask it: not closing, on this display
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Workbench workbench = (Workbench) unsafe.getClass().getMethod("allocateInstance", Class.class)
				.invoke(unsafe, Workbench.class);
		Field display = Workbench.class.getDeclaredField("display");
		display.setAccessible(true);
		display.set(workbench, Display.getDefault());
		Field instance = Workbench.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, workbench);
		dataStore = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore();
	}

	/**
	 * Adds a simulated L1 logger through RBRManager, as the simulate dialog does, and joins its client
	 * model into the local registry as the bridge's L1ProxyManager does on the server's event.
	 */
	public static IInstrument addL1(LoggerDescription description, int serial) throws Exception {
		description.store(LDKey.SERIALNUMBER, serial);
		return addL1(String.valueOf(serial), () -> RBRManager.getInstance().addSimulatedTransport(description), model -> true);
	}

	/**
	 * Adds an L1 logger through add (a simulated transport, or the Connect action's TCP/IP connect),
	 * waits for the server's announcement and then up to 30 s for ready, and joins its client model.
	 */
	public static IInstrument addL1(String serial, Runnable add, Predicate<L1ServerModel> ready) throws Exception {
		AtomicReference<L1ServerModel> added = new AtomicReference<L1ServerModel>();
		AtomicReference<HashMap> properties = new AtomicReference<HashMap>();
		com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener listener = new com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener() {
			public void instrumentFinishedInitialisation(String instrumentName) {
			}

			public void instrumentAdded(L1ServerModel model, HashMap map) {
				if (model.getSerialID().equals(serial)) {
					properties.set(map);
					added.set(model);
				}
			}

			public void instrumentRemoved(String instrumentName) {
			}
		};
		com.jalrivio.ruskin.L1.events.ServerEvent.getListenerManager().addListenerObject(listener);
		add.run();
		if (!Plugins.waitFor(() -> added.get() != null, 10000)) {
			throw new AssertionError("L1 logger not announced");
		}
		if (!Plugins.waitFor(() -> ready.test(added.get()), 30000)) {
			throw new AssertionError("L1 logger not ready");
		}
		com.jalrivio.ruskin.L1.events.ServerEvent.getListenerManager().removeListenerObject(listener);
		HashMap map = properties.get();
		dataStore.setValue(serial + "OUTGOING_SOCKET_DATA_STREAM", Plugins.freePort());
		IInstrument instrument = Boolean.TRUE.equals(map.get("isFactory"))
				? new com.jalrivio.ruskin.core.factory.ClientFactoryModel(added.get(), map)
				: new ClientLoggerModel(added.get(), map);
		join(instrument, map);
		return instrument;
	}

	/**
	 * Adds a simulated L2 logger through RBRManager and joins it as the bridge's L2ProxyManager
	 * does: on the server's announcement, then on its end of initialisation.
	 */
	public static ClientL2Model addL2(L2Description description) throws Exception {
		AtomicReference<ClientL2Model> joined = new AtomicReference<ClientL2Model>();
		AtomicReference<Boolean> finished = new AtomicReference<Boolean>();
		com.jalrivio.ruskin.L2.events.IServerBroadcastEventListener listener = new com.jalrivio.ruskin.L2.events.IServerBroadcastEventListener() {
			public void instrumentAdded(L2ServerModel model, HashMap map) {
				if (model.getSerialID().equals(description.getSerialID())) {
					try {
						ClientL2Model instrument = new ClientL2Model(model, map);
						join(instrument, map);
						joined.set(instrument);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}

			public void instrumentFinishedInitialisation(String serviceName, Boolean isSupported) {
				ClientL2Model instrument = joined.get();
				if (instrument != null && serviceName.equals(instrument.getServiceName())) {
					instrument.setIsSupported(isSupported);
					instrument.setisInitialising(false);
					finished.set(isSupported);
				}
			}

			public void instrumentRemoved(String serviceName) {
			}
		};
		com.jalrivio.ruskin.L2.events.ServerEvent.getListenerManager().addListenerObject(listener);
		RBRManager.getInstance().addSimulatedTransport(description);
		if (!Plugins.waitFor(() -> finished.get() != null, 10000)) {
			throw new AssertionError("L2 logger not announced and initialised");
		}
		com.jalrivio.ruskin.L2.events.ServerEvent.getListenerManager().removeListenerObject(listener);
		return joined.get();
	}

	/**
	 * Adds a simulated MLM hub through RBRManager and joins it into the MLM registry as the bridge's
	 * MLMProxyManager does.
	 */
	/** The server model of the hub that addMLM joined last. */
	public static MLMServerModel mlmServer;

	public static ClientMLMModel addMLM(HEMDescription description) throws Exception {
		AtomicReference<MLMServerModel> added = new AtomicReference<MLMServerModel>();
		AtomicReference<HashMap> properties = new AtomicReference<HashMap>();
		com.jalrivio.ruskin.MLM.events.IServerBroadcastEventListener listener = new com.jalrivio.ruskin.MLM.events.IServerBroadcastEventListener() {
			public void instrumentAdded(MLMServerModel model, HashMap map) {
				properties.set(map);
				added.set(model);
			}

			public void instrumentRemoved(String serviceName) {
			}
		};
		com.jalrivio.ruskin.MLM.events.ServerEvent.getListenerManager().addListenerObject(listener);
		RBRManager.getInstance().addSimulatedMLMTransport(description);
		if (!Plugins.waitFor(() -> added.get() != null, 10000)) {
			throw new AssertionError("MLM not announced");
		}
		com.jalrivio.ruskin.MLM.events.ServerEvent.getListenerManager().removeListenerObject(listener);
		mlmServer = added.get();
		ClientMLMModel mlm = new ClientMLMModel(added.get(), properties.get());
		mlm.initialise();
		mlm.setServiceName((String) properties.get().get("serviceName"));
		mlm.setLocal(true);
		mlm.setConnected(true);
		mlm.setConnectionTime(new Date());
		mlm.startup();
		MLMManager.getSingleton().getRegistry().addInstrument(mlm);
		return mlm;
	}

	/** The bridge's join: initialise, name, register, initialising flag, startup. */
	public static void join(IInstrument instrument, HashMap map) throws Exception {
		instrument.initialise();
		instrument.setServiceName(map.containsKey("serviceName") ? (String) map.get("serviceName")
				: instrument.getInstrumentName());
		instrument.setLocal(true);
		instrument.setConnected(true);
		instrument.setConnectionTime(new Date());
		registry().addInstrument(instrument);
		if (map.containsKey("isInitialising")) {
			instrument.setisInitialising((Boolean) map.get("isInitialising"));
		}
		instrument.startup();
	}

	public static InstrumentRegistry registry() {
		return (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
	}

	private UiTestSupport() {
	}
}

package com.jalrivio.ruskin.update;

import com.jalrivio.ruskin.data.Plugins;

import java.io.File;

/**
 * Starts the update plug-in the way the framework would (after the log files), with a bundle whose
 * entries are the built bundle folder and, as for the fragment com.jalrivio.ruskin.update.tools,
 * the stand-ins in stubs/update-tools.
 */
public final class UpdateBundle {

	public static synchronized void start() throws Exception {
		Plugins.logs();
		if (Activator.getDefault() == null)
			Plugins.start(new Activator(), Activator.PLUGIN_ID, new File("target/classes"), new File("../stubs/update-tools/src/main/resources"));
	}

	private UpdateBundle() {
	}
}

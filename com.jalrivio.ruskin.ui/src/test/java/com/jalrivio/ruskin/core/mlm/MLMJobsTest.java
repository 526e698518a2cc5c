/*
 * Checks two paths of the MLM client model. Edits made on its dirty copy reach the simulated hub
 * only when saveHEMChanges runs, and saving also clears the dirty flag. A local-mode change fires
 * exactly one property event. The shared setUp runs once for the class, so both tests see the same
 * simulated server and registry.
 */
package com.jalrivio.ruskin.core.mlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.UiTestSupport;
import com.jalrivio.ruskin.instruments.SimulateMLM;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A simulated MLM hub as the bridge joins it and the HEM page edits it. */
class MLMJobsTest {

	@BeforeAll
	static void setUp() throws Exception {
		UiTestSupport.setUp();
	}

	@Test
	void hubSettingsEditedOnTheDirtyModelAreWrittenToTheHub() throws Exception {
		ClientMLMModel mlm = UiTestSupport.addMLM(SimulateMLM.simulateMLMD_MLM1000());
		// The model returned by addMLM must be the very instance the manager's registry holds, so
		// the edits below go to the registered object.
		assertTrue(mlm == MLMManager.getSingleton().getRegistry().getInstrumentByServiceName(mlm.getServiceName()));
		DirtyMLMModel dirty = mlm.getDirtyModel();
		dirty.getHEMDescription().setPollLatency(7);
		dirty.getHEMDescription().setChannelTimeout(4.5);
		dirty.getHEMDescription().setDisplayNACKEnable(true);
		// The flag is set by hand here, and the assertion after the save expects saving to reset
		// it.
		dirty.setIsHEMDirty(true);
		mlm.saveHEMChanges();
		assertFalse(dirty.isHEMDirty());
		assertEquals(7, UiTestSupport.mlmServer.getHEMDetails().getPollLatency().intValue());
		assertEquals(4.5, UiTestSupport.mlmServer.getHEMChannelTimeout(), 1e-9);
		assertTrue(UiTestSupport.mlmServer.getHEMDetails().getDisplayNACKEnable());
		assertFalse(UiTestSupport.mlmServer.getHEMDetails().getDisplayACKEnable());
	}

	@Test
	void aLocalChangeTellsTheModelsListeners() throws Exception {
		UIMLMModel model = new UIMLMModel(null);
		List<String> events = new ArrayList<String>();
		model.addPropertyChangeListener(event -> events.add(event.getProperty()));
		model.setIsLocal(true);
		assertEquals(List.of("USER_CHANGE"), events);
	}
}

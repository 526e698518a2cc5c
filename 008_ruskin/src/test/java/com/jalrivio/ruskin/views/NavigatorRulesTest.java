package com.jalrivio.ruskin.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules the navigator's jobs rest on (see {@link Rules}). */
class NavigatorRulesTest {

	private static final String RULES = "com.jalrivio.ruskin.views.Rules";

	@BeforeAll
	static void startWorkbench() throws Exception {
		Workbench.start();
	}

	@Test
	void aDatasetNodeDropsOnlyAKnownExtensionAndShowsItInTheToolTip() throws Throwable {
		assertEquals("run.01|run.01.HEX", Workbench.call(RULES, "datasetNode", "run.01.HEX"));
		assertEquals("notes.abc|notes.abc", Workbench.call(RULES, "datasetNode", "notes.abc"));
		assertEquals(".rsk|.rsk", Workbench.call(RULES, "datasetNode", ".rsk"));
	}

	@Test
	void aTCalBathAndItsSprtNeedTwoPorts() throws Throwable {
		assertEquals(false, Workbench.call(RULES, "tcalPortsAccepted", 8000, 8000));
		assertEquals(true, Workbench.call(RULES, "tcalPortsAccepted", 8000, 8001));
	}
}

/*
 * Switches the active workbench page through three perspectives after recording the one it starts
 * in, and checks each perspective's id along with whether it shows the navigator and the editor
 * area. All the switching and reading happens in one UI-thread block. A finally block always
 * returns the page to the Instrument perspective, so later tests start from the initial layout.
 */
package com.jalrivio.ruskin.uitests.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.navigator.view.NavigatorView;
import com.jalrivio.ruskin.uitests.UI;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The program's four perspectives open with their layouts; the Instrument one is the initial one. */
class PerspectivesTest {

	/**
	 * Id of the perspective the program starts in; it is expected first and restored at the end.
	 */
	private static final String INSTRUMENT = "com.jalrivio.ruskin.perspectives.Instrument";

	/** The id of the page's perspective, whether it shows the navigator and the editor area */
	private static String layout(IWorkbenchPage page) {
		// Folds the id and both visibility flags into one string such as "<id> navigator false
		// editors true", so a single list comparison checks every layout; findView gives null when
		// the navigator is not in the perspective.
		return page.getPerspective().getId() + " navigator " + (page.findView(NavigatorView.ID) != null) + " editors " + page.isEditorAreaVisible();
	}

	@Test
	void eachPerspectiveOpensWithItsLayout() throws Exception {
		List<String> layouts = UI.sync(() -> {
			IWorkbenchPage page = UI.window().getActivePage();
			List<String> seen = new ArrayList<>();
			seen.add(layout(page));
			try {
				for (String id : new String[] { "com.jalrivio.ruskin.perspectives.LocalInstrument", "com.jalrivio.ruskin.perspectives.LabInstrument",
						"com.jalrivio.ruskin.rcp.perspectives.DataBuoy" }) {
					page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id));
					seen.add(layout(page));
				}
			} finally {
				// Runs even if a switch throws, so the following tests still see the starting
				// layout.
				page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(INSTRUMENT));
			}
			return seen;
		});
		// The order follows the visits: the initial perspective first, then the three in the
		// loop's order.
		assertEquals(List.of(INSTRUMENT + " navigator true editors true",
				"com.jalrivio.ruskin.perspectives.LocalInstrument navigator false editors false",
				"com.jalrivio.ruskin.perspectives.LabInstrument navigator false editors true",
				"com.jalrivio.ruskin.rcp.perspectives.DataBuoy navigator false editors false"), layouts);
	}
}

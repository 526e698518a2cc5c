/*
 * Chooses Help menu items and checks what each one reaches: the welcome screen shown in full, each
 * manual handed to the browser as a PDF file, and the update check finding nothing.
 */
package com.jalrivio.ruskin.uitests.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.uitests.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.junit.jupiter.api.Test;

/** The Help menu. */
class HelpMenuTest {

	@Test
	void releaseNotesShowTheWelcomeScreen() throws Exception {
		IIntroManager intro = PlatformUI.getWorkbench().getIntroManager();
		Menus.choose("Help", "Release notes");
		UI.waitFor("the welcome screen", () -> intro.getIntro() != null && !intro.isIntroStandby(intro.getIntro()));
		UI.sync(() -> intro.closeIntro(intro.getIntro()));
	}

	/** Each manual goes, as a PDF file taken out of the manuals bundle, to the user's web browser (releng/uitest.sh). */
	@Test
	void theManualsOpenInTheBrowser() throws Exception {
		// Each browser request is read back from this file as one line, in order.
		Path log = Path.of(System.getProperty("ruskin.uitests.browser"));
		List<String> opened = new ArrayList<>();
		for (String manual : new String[] { "User manual (PDF)", "Duo manual (PDF)", "MS310 manual (PDF)" }) {
			Menus.choose("Help", manual);
			// Lines before n belong to earlier manuals, so line n is this manual's request.
			int n = opened.size();
			String url = UI.waitFor("the browser asked for " + manual, () -> {
				if (!Files.exists(log))
					return null;
				List<String> lines = Files.readAllLines(log);
				return lines.size() > n ? lines.get(n) : null;
			});
			Matcher file = Pattern.compile("file:/*(/[^ )]+\\.pdf)").matcher(url);
			assertTrue(file.find(), url);
			// A PDF file starts with %PDF, so this proves the file was written out, not just
			// named.
			assertTrue(Files.readString(Path.of(file.group(1))).startsWith("%PDF"), url);
			opened.add(Path.of(file.group(1)).getFileName().toString());
		}
		// Order matters: the names must come in the order the menu items were chosen.
		assertEquals(List.of("Manual.pdf", "RBRDuoManual.pdf", "MS310eManual.pdf"), opened);
	}

	/** Help > Check for updates asks the local update repository, which holds the installed version. */
	@Test
	void checkForUpdatesFindsNone() throws Exception {
		Menus.choose("Help", "Check for updates");
		Shell dialog = Menus.dialog("Check for updates");
		assertTrue(UI.sync(() -> UI.find(dialog, Label.class, l -> l.getText().startsWith("No updates were found.")) != null));
		Menus.press(dialog, "OK");
	}
}

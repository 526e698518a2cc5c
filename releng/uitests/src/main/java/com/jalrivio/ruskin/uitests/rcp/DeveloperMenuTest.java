/*
 * Chooses items from the Developer menu and waits for the views they open. It checks that the
 * console view shows the program's Debug console and receives a fresh log line, then hides each
 * view again.
 */
package com.jalrivio.ruskin.uitests.rcp;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.consoles.DebugConsole;
import com.jalrivio.ruskin.uitests.UI;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.junit.jupiter.api.Test;

/** The Developer menu (the program runs with -developer here, see releng/uitest.sh). */
class DeveloperMenuTest {

	/**
	 * Hides the view on the UI thread, so later tests start without it.
	 */
	private static void close(IViewPart view) throws Exception {
		UI.sync(() -> {
			view.getSite().getPage().hideView(view);
			return null;
		});
	}

	/** Developer > Debug console: the console view shows the program's Debug console, with its log lines. */
	@Test
	void debugConsoleShowsTheLog() throws Exception {
		Menus.choose("Developer", "Debug console");
		// Waits until a console view exists and already shows a console; a null result keeps the
		// wait going.
		IConsoleView view = UI.waitFor("the console view", () -> {
			for (IViewReference ref : UI.window().getActivePage().getViewReferences())
				if (ref.getId().equals(IConsoleConstants.ID_CONSOLE_VIEW) && ref.getView(false) instanceof IConsoleView v && v.getConsole() != null)
					return v;
			return null;
		});
		try {
			assertSame(DebugConsole.thisConsole, view.getConsole());
			// The nanoTime suffix makes the line unique, so text logged earlier cannot satisfy the
			// wait.
			String line = "debug console test " + System.nanoTime();
			Log4JLogger.getClientLogger().warn(line);
			UI.waitFor("the log line in the console", () -> DebugConsole.thisConsole.getDocument().get().contains(line));
		} finally {
			close(view);
		}
	}

	@Test
	void showProgressViewOpensIt() throws Exception {
		Menus.choose("Developer", "Show progress view");
		IViewPart view = UI.waitFor("the progress view", () -> UI.window().getActivePage().findView(IPageLayout.ID_PROGRESS_VIEW));
		close(view);
	}
}

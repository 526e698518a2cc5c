package com.jalrivio.ruskin.uitests.rcp;

import com.jalrivio.ruskin.uitests.UI;

import java.util.Arrays;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchWindow;

/** The menu bar of the program's window and the dialogs its items open (test code; UI thread). */
public final class Menus {

	/** A menu or item text without its mnemonic and ellipsis */
	private static String plain(String text) {
		return text == null ? "" : text.replace("&", "").replace("...", "").trim();
	}

	private static IContributionItem item(IMenuManager menu, String text) {
		for (IContributionItem item : menu.getItems()) {
			IContributionItem inner = item instanceof SubContributionItem sub ? sub.getInnerItem() : item;
			if (inner instanceof MenuManager m && plain(m.getMenuText()).equals(text)
					|| inner instanceof ActionContributionItem a && plain(a.getAction().getText()).equals(text))
				return inner;
		}
		throw new AssertionError("no menu item " + text);
	}

	/** The menu at the given path of menu texts, from the menu bar */
	public static MenuManager menu(String... path) {
		IMenuManager menu = ((WorkbenchWindow) UI.window()).getMenuBarManager();
		for (String text : path)
			menu = (MenuManager) item(menu, text);
		return (MenuManager) menu;
	}

	/** The action of the item at the given path of menu texts, the item's own text last */
	public static IAction action(String... path) {
		return ((ActionContributionItem) item(menu(Arrays.copyOf(path, path.length - 1)), path[path.length - 1])).getAction();
	}

	/** Runs an enabled item as a click on it does (a modal dialog it opens keeps running: see {@link UI#async}). */
	public static void choose(String... path) throws Exception {
		IAction action = UI.sync(() -> {
			IAction a = action(path);
			if (!a.isEnabled())
				throw new AssertionError(String.join(" > ", path) + " is not enabled");
			return a;
		});
		UI.async(action::run);
	}

	/**
	 * Repeats a step (the selection the item acts on) until the item is enabled, then chooses it at once, as a user
	 * who clicks it then does.
	 */
	public static void chooseAfter(Runnable step, String... path) throws Exception {
		UI.waitFor(String.join(" > ", path) + " enabled", () -> {
			step.run();
			IAction action = action(path);
			if (action.isEnabled())
				UI.async(action::run);
			return action.isEnabled();
		});
	}

	/** The visible shell with the given title, or null */
	public static Shell shell(String title) {
		for (Shell shell : Display.getCurrent().getShells())
			if (shell.isVisible() && title.equals(shell.getText()))
				return shell;
		return null;
	}

	/** Waits for the dialog with the given title. */
	public static Shell dialog(String title) throws Exception {
		return UI.waitFor("the dialog " + title, () -> shell(title));
	}

	/** Presses the button of a dialog with the given text, as a click does (a modal dialog it opens keeps running). */
	public static void press(Shell dialog, String text) throws Exception {
		Button button = UI.sync(() -> UI.find(dialog, Button.class, b -> plain(b.getText()).equals(text)));
		if (button == null)
			throw new AssertionError("no button " + text + " in " + dialog.getText());
		UI.async(() -> UI.select(button));
	}

	private Menus() {
	}
}

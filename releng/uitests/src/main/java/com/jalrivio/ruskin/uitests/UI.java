package com.jalrivio.ruskin.uitests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Steps of the in-program tests (test code): the tests run in a thread of their own, each UI step runs in the
 * workbench's UI thread.
 */
public final class UI {

	/** Runs a step in the UI thread and returns its result; what it throws, the test throws. */
	public static <T> T sync(Callable<T> step) throws Exception {
		Object[] result = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = step.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		if (result[1] instanceof Exception e)
			throw e;
		if (result[1] instanceof Error e)
			throw e;
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** Queues a step that blocks the UI thread (a modal dialog), as a click on a button does. */
	public static void async(Runnable step) {
		Display.getDefault().asyncExec(step);
	}

	/** Polls a step in the UI thread until it gives a value other than null and false (30 s at the most). */
	public static <T> T waitFor(String what, Callable<T> step) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (System.nanoTime() < end) {
			T value = sync(step);
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(100);
		}
		return fail("timed out waiting for " + what);
	}

	public static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	/** The first widget of a type below a control (itself included) that meets a condition, depth first. */
	public static <T extends Widget> T find(Control root, Class<T> type, Predicate<T> condition) {
		if (type.isInstance(root) && condition.test(type.cast(root)))
			return type.cast(root);
		if (root instanceof Composite composite)
			for (Control child : composite.getChildren()) {
				T found = find(child, type, condition);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Sends a widget the event a user's click (or a typed-in change) sends. */
	public static void select(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Answers the native file dialog (GTK) whose title starts with the given text, as a user does: types the path
	 * into its name field and presses Enter (xdotool, in the X display of the program).
	 */
	public static void answerFileDialog(String title, String path) throws Exception {
		String window = "";
		for (int i = 0; i < 100 && window.isEmpty(); i++) {
			Thread.sleep(100);
			window = xdotool("search", "--onlyvisible", "--name", "^" + title).trim();
		}
		assertFalse(window.isEmpty(), "no file dialog '" + title + "'");
		String id = window.lines().findFirst().get();
		xdotool("windowfocus", "--sync", id);
		xdotool("key", "--window", id, "ctrl+a");
		xdotool("type", "--window", id, "--delay", "5", path);
		xdotool("key", "--window", id, "Return");
	}

	private static String xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	private UI() {
	}
}

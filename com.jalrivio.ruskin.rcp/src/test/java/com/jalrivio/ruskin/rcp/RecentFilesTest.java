/*
 * Fills a File menu from the recent-file history kept in Java user preferences. The action bar
 * configurer is a proxy that answers every call with the window proxy, which in turn answers every
 * call with null. The history node is cleared before and after the test so no entries are left
 * behind.
 */
package com.jalrivio.ruskin.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.actions.LoadFileAction;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.junit.jupiter.api.Test;

/** File menu: the recent files that File > Open stored, numbered by their place in the history. */
class RecentFilesTest
{
	@Test
	void listsTheStoredFilesInOrder() throws Exception
	{
		Plugins.logs();
		Preferences history = Preferences.userNodeForPackage(LoadFileAction.class);
		history.clear();
		history.put("1", "/data/run1.rsk");
		// The empty entry under key 2 is left out of the menu. The remaining labels keep their
		// keys 1 and 3 rather than being renumbered.
		history.put("2", "");
		history.put("3", "/data/old/012343.hex");

		IWorkbenchWindowConfigurer window = (IWorkbenchWindowConfigurer) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IWorkbenchWindowConfigurer.class }, (p, m, a) -> null);
		IActionBarConfigurer bars = (IActionBarConfigurer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IActionBarConfigurer.class }, (p, m, a) -> window);
		ApplicationActionBarAdvisor advisor = new ApplicationActionBarAdvisor(bars);

		Shell shell = new Shell(Display.getDefault());
		try
		{
			Menu menu = new Menu(shell, SWT.DROP_DOWN);
			// Exit exists beforehand so the test can see where the recent items go; filling at
			// index 0 places them ahead of it.
			new MenuItem(menu, SWT.PUSH).setText("Exit");
			advisor.new MRUItem().fill(menu, 0);
			List<String> items = Arrays.stream(menu.getItems()).map(MenuItem::getText).toList();
			// Each label is the history key followed by the file name without its directory, such
			// as 1 and run1.rsk.
			assertEquals(List.of("1 run1.rsk", "3 012343.hex", "Exit"), items);
		}
		finally
		{
			shell.dispose();
			history.clear();
		}
	}
}

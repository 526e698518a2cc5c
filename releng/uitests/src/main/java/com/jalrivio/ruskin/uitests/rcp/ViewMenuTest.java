package com.jalrivio.ruskin.uitests.rcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.uitests.UI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/** The View menu. */
class ViewMenuTest {

	private static void pages(TreeItem[] items, List<String> names) {
		for (TreeItem item : items) {
			names.add(item.getText());
			pages(item.getItems(), names);
		}
	}

	/**
	 * View > Preferences lists the pages of every part; the property testers of the command-line flags show the
	 * Developer page (the program runs with -developer here) and hide the Factory and TCal pages.
	 */
	@Test
	void preferencesListThePagesOfEveryPartUnderTheirFlags() throws Exception {
		Menus.choose("View", "Preferences");
		Shell dialog = Menus.dialog("Preferences");
		List<String> names = UI.sync(() -> {
			Method tree = PreferenceDialog.class.getDeclaredMethod("getTreeViewer");
			tree.setAccessible(true);
			((TreeViewer) tree.invoke(dialog.getData())).expandAll();
			List<String> found = new ArrayList<>();
			pages(UI.find(dialog, Tree.class, t -> true).getItems(), found);
			return found;
		});
		Menus.press(dialog, "Cancel");
		assertTrue(names.containsAll(List.of("Charting", "Channel Colours", "Derived channels", "Developer", "General", "Debug", "Instrument", "MS310")),
				names.toString());
		assertFalse(names.contains("Factory") || names.contains("TCal"), names.toString());
	}
}

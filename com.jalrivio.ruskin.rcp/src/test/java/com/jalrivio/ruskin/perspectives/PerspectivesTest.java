/*
 * Runs the real perspective factories against a page layout built from dynamic proxies. The
 * proxies record what each factory does: folders and the ids added to them, closeable and moveable
 * flags for each view, the fixed and editor-area flags, and perspective shortcuts. Each test gets
 * a new instance with empty records. The assertions read these records after createInitialLayout.
 */
package com.jalrivio.ruskin.perspectives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewLayout;
import org.junit.jupiter.api.Test;

/**
 * Builds the perspectives on a page layout that follows the Eclipse 4 workbench: a view layout
 * exists only for an id that the layout holds as a view or placeholder. (The Instrument perspective
 * asks the running workbench for the monitor size; releng/smoke.sh opens it as the initial one.)
 */
class PerspectivesTest
{
	/** folder id -> ids placed in it; view id -> [closeable, moveable] */
	private final Map<String, List<String>> folders = new LinkedHashMap<>();
	/**
	 * Index 0 holds closeable and index 1 moveable; both start true when a folder receives the id.
	 */
	private final Map<String, boolean[]> viewLayouts = new HashMap<>();
	private final List<String> shortcuts = new ArrayList<>();
	/**
	 * This flag and the next keep these defaults unless the factory calls the matching setter.
	 */
	private boolean fixed;
	private boolean editorAreaVisible = true;

	private Object proxy(Class<?> type, java.lang.reflect.InvocationHandler handler)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, handler);
	}

	private IFolderLayout folder(String id)
	{
		folders.put(id, new ArrayList<>());
		// Every call on a folder is treated as adding an id, whatever the method, with the first
		// argument as that id.
		return (IFolderLayout) proxy(IFolderLayout.class, (p, m, a) -> {
			folders.get(id).add((String) a[0]);
			viewLayouts.put((String) a[0], new boolean[] { true, true });
			return null;
		});
	}

	private IPageLayout layout()
	{
		return (IPageLayout) proxy(IPageLayout.class, (p, m, a) -> switch (m.getName())
		{
		case "getEditorArea" -> IPageLayout.ID_EDITOR_AREA;
		case "createFolder" -> folder((String) a[0]);
		case "setFixed" -> { fixed = (Boolean) a[0]; yield null; }
		case "setEditorAreaVisible" -> { editorAreaVisible = (Boolean) a[0]; yield null; }
		case "addPerspectiveShortcut" -> { shortcuts.add((String) a[0]); yield null; }
		// An id never added to a folder gets null, so a factory that configures a view before
		// placing it receives no view layout here.
		case "getViewLayout" -> {
			boolean[] flags = viewLayouts.get((String) a[0]);
			yield flags == null ? null : proxy(IViewLayout.class, (vp, vm, va) -> {
				// Any call other than setCloseable is taken as setMoveable and writes index 1.
				flags[vm.getName().equals("setCloseable") ? 0 : 1] = (Boolean) va[0];
				return null;
			});
		}
		// Any layout method not listed fails the test with its name, so a factory that starts
		// using more of the layout shows up here.
		default -> throw new UnsupportedOperationException(m.getName());
		});
	}

	private void build(IPerspectiveFactory factory)
	{
		factory.createInitialLayout(layout());
	}

	private static final List<String> PLOTS = List.of("LivePlotView:*", "L2LivePlotView:*", "StaticPlotView:*",
			"L2StaticPlotView:*", "L2StaticPlotViewWithThumbnailView:*");

	@Test
	void labPerspectiveLocksItsPlotViewsAndHasNoNavigator()
	{
		build(new LabInstrumentPerspective());
		assertEquals(List.of("bottom"), List.copyOf(folders.keySet()));
		assertEquals(PLOTS, folders.get("bottom"));
		for (String id : PLOTS)
			assertFalse(viewLayouts.get(id)[0] || viewLayouts.get(id)[1], id);
		assertFalse(fixed);
		assertTrue(editorAreaVisible);
		assertEquals(List.of(LocalInstrumentPerspective.ID, LabInstrumentPerspective.ID, DataBuoyPerspective.ID), shortcuts);
	}

	@Test
	void localAndDataBuoyPerspectivesAreFixedWithoutEditorArea()
	{
		build(new LocalInstrumentPerspective());
		assertEquals(PLOTS, folders.get("bottom"));
		assertEquals(List.of("bottom", "topLeft", "topRight"), List.copyOf(folders.keySet()));
		assertTrue(fixed);
		assertFalse(editorAreaVisible);

		// Only the folders are cleared. The fixed and editor-area flags still hold the local
		// perspective's values unless the second factory sets them again.
		folders.clear();
		build(new DataBuoyPerspective());
		assertEquals(List.of("LivePlotView:*", "StaticPlotView:*"), folders.get("bottom"));
		assertTrue(fixed);
		assertFalse(editorAreaVisible);
	}
}

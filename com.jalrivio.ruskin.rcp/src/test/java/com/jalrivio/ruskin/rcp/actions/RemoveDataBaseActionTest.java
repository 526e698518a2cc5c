/*
 * Builds proxy datasets that answer their name and compare by identity, and registers three of
 * them in the global registry. The test then drives the action delegate with selectionChanged
 * followed by run. The registry is a shared singleton, so the test removes the dataset it kept at
 * the end.
 */
package com.jalrivio.ruskin.rcp.actions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;

import java.lang.reflect.Proxy;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

/** File > Remove selected datasets takes the selected datasets out of the dataset registry. */
class RemoveDataBaseActionTest
{
	private static IDataset dataset(String name)
	{
		return (IDataset) Proxy.newProxyInstance(IDataset.class.getClassLoader(), new Class<?>[] { IDataset.class },
				(p, m, a) -> switch (m.getName())
				{
				case "getFilenamePlain", "toString" -> name;
				// With identity equality the registry can tell the proxies apart, although most of
				// their methods return null.
				case "equals" -> p == a[0];
				case "hashCode" -> System.identityHashCode(p);
				default -> null;
				});
	}

	@Test
	void removesOnlyWhenEverySelectedElementIsADataset() throws Exception
	{
		// as Application.start does before the first client log line
		Plugins.logs();
		IDataset first = dataset("first.rsk");
		IDataset second = dataset("second.rsk");
		IDataset kept = dataset("kept.rsk");
		for (IDataset d : List.of(first, second, kept))
			IDatasetRegistry.INSTANCE.addDataset(d);
		RemoveDataBaseAction delegate = new RemoveDataBaseAction();
		IAction action = new Action() {};

		// A selection that mixes a dataset with a string disables the action, and running it
		// anyway removes nothing.
		delegate.selectionChanged(action, new StructuredSelection(new Object[] { first, "not a dataset" }));
		assertFalse(action.isEnabled());
		delegate.run(action);
		assertTrue(List.of(IDatasetRegistry.INSTANCE.getAllDatasets()).contains(first));

		// With only datasets selected, run removes exactly those two and leaves the third.
		delegate.selectionChanged(action, new StructuredSelection(new Object[] { first, second }));
		assertTrue(action.isEnabled());
		delegate.run(action);
		List<IDataset> left = List.of(IDatasetRegistry.INSTANCE.getAllDatasets());
		assertFalse(left.contains(first) || left.contains(second));
		assertTrue(left.contains(kept));
		IDatasetRegistry.INSTANCE.removeDataset(kept);
	}
}

/*
 * Supplies a JFace structured viewer with the hardware port names that the DBCModel passed at
 * construction reports, sorted into natural string order.
 */
package com.jalrivio.ruskin.views.properties.localinstruments;

import com.jalrivio.ruskin.core.dbc.DBCModel;

import java.util.Arrays;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PortListProvider implements IStructuredContentProvider {
	private String     iDBCname = null;
	DBCModel dbc;

	public PortListProvider (DBCModel dbc)
	{this.dbc=dbc;}

	public void dispose() {} /* Part of interface */

	/**
	 * The new input must be a String or null, or the cast throws ClassCastException.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, 
			Object newInput) {iDBCname = (String) newInput;}

	/* public Object[] getElements(Object analysis) 
	 * Returns all available hardware ports, sorted.
	 * */
	public Object[] getElements(Object analysis) {
		String[] ports = dbc.getHardwareAllAvailablePorts();
		// Sorts the returned array in place; a null array or element throws NullPointerException.
		Arrays.sort(ports);
		return ports;
	}
}

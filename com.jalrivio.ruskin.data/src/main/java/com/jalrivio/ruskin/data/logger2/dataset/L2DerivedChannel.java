/*
 * Series of computed values; its indented text form shows the type, every label from the type's
 * getRParents then getCParents lists, and the formulae string.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import java.util.Iterator;

public class L2DerivedChannel extends L2RuskinChannel {
	private static final long serialVersionUID = 4001682101376737162L;
	private String formulae;

	/**
	 * Starts from the UNKNOWN type, then replaces it only if the channel map has an entry for the
	 * given key.
	 */
	public L2DerivedChannel(String type) {
		super(L2ChannelKeyEnum.UNKNOWN.getKey());
		setType(type);
	}

	@Override
	public String toString(String indent) {
		String result = "";
		result += indent + "Derived Ruskin Channel\n";
		result += getType().toString(indent + "\t") + "\n";
		result += indent + "Derived from:\n";
		Object label = null;
		for (Iterator it = getType().getRParents().iterator(); it.hasNext();) {
			label = it.next();
			result += indent + "\t" + label + "\n";			
		}
		for (Iterator it = getType().getCParents().iterator(); it.hasNext();) {
			label = it.next();
			result += indent + "\t" + label +"\n";			
		}
		result += indent + "Formulae: " + formulae +"\n";
		return result;
	}

}

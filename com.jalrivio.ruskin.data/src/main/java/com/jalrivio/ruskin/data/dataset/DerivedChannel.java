package com.jalrivio.ruskin.data.dataset;

import java.util.Iterator;

/**
 * Class to implement a channel that is derived from others
 */
public class DerivedChannel extends RuskinChannel {

	private static final long serialVersionUID = 4001682101376737162L;
	/**
	 * Formulae used to derive these data.
	 */
	private String formulae;

	/**
	 * @param derivationKey Key of the derived channel type
	 */
	public DerivedChannel(final String derivationKey) {

		// The type starts as UNKNOWN and is replaced by the derivation key, for example a
		// conductivity key followed by "Corr".
		super(ChannelKeyEnum.UNKNOWN.getKey());
		setType(derivationKey);

	}

	/**
	 * Output is the heading, the type, then one tab-indented line per parent and the formulae
	 * line.
	 */
	@Override
	public String toString(
			final String indent
			) {

		/*
		 * Build up the string from parts 
		 */
		String x = "";

		x += indent + "Derived Ruskin Channel" + "\n";

		x += getType().toString(indent + "\t") + "\n";

		x += indent + "Derived from:" + "\n";

		Object y = null;

		/*
		 * Add the identifiers of any rParents
		 */
		Iterator rParents = getType().getRParents().iterator();
		// R parents are listed before C parents.
		while (rParents.hasNext()) {
			x += indent + "\t" + rParents.next() + "\n";
		}

		/*
		 * Add the identifiers of any cParents
		 */
		Iterator cParents = getType().getCParents().iterator();
		while (cParents.hasNext()) {
			x += indent + "\t" + cParents.next() + "\n";
		}

		x += indent + "Formulae: " + this.formulae + "\n";

		return x;

	}

}

/*
 * Returns true when any of the command line options TCAL, TCALFACTORY or TCALSERVER is set, and
 * false when none is. The arguments passed to test are ignored.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.common.CommandLine;

import org.eclipse.core.expressions.PropertyTester;

public class TcalPropertyTester extends PropertyTester {
	public TcalPropertyTester() {

	}

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		if (!CommandLine.getSingleton().isSet(CommandLine.TCAL)
				&& !CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY)
				&& !CommandLine.getSingleton().isSet(CommandLine.TCALSERVER)) {
			return false;

		}
		return true;
	}

}

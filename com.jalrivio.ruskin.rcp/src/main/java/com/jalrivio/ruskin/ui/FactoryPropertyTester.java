/*
 * Lets Eclipse expressions enable contributions only when the MASTERMODE command line option is
 * set. The receiver, property, arguments and expected value are ignored.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.common.CommandLine;

import org.eclipse.core.expressions.PropertyTester;

public class FactoryPropertyTester extends PropertyTester {

	public FactoryPropertyTester() {

	}

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		return CommandLine.getSingleton().isSet(CommandLine.MASTERMODE);

	}

}

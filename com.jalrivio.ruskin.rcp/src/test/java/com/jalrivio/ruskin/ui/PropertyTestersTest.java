/*
 * Sets the arguments of the command-line singleton, then asks three property testers, in the order
 * developer, factory and TCal, each with a null receiver and a dummy property name. After each
 * test the arguments are reset to none, so the singleton carries no flags into other tests.
 */
package com.jalrivio.ruskin.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.common.CommandLine;

import java.util.List;

import org.eclipse.core.expressions.PropertyTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The developer, factory and TCal menu items show only under their command-line flags. */
class PropertyTestersTest
{
	private final List<PropertyTester> testers = List.of(new DeveloperPropertyTester(), new FactoryPropertyTester(),
			new TcalPropertyTester());

	@AfterEach
	void noFlags()
	{
		CommandLine.getSingleton().setCurrentCommandLine(new String[0]);
	}

	private List<Boolean> under(String... args)
	{
		CommandLine.getSingleton().setCurrentCommandLine(args);
		return testers.stream().map(t -> t.test(null, "any", null, null)).toList();
	}

	@Test
	void eachTesterFollowsItsFlag()
	{
		// An unrelated argument turns none of the testers on.
		assertEquals(List.of(false, false, false), under("-data", "/tmp/ws"));
		// Compared with the lowercase -developer below, this shows that the flag is matched
		// regardless of case.
		assertEquals(List.of(true, false, false), under("-DEVELOPER"));
		assertEquals(List.of(false, true, false), under("-factory"));
		assertEquals(List.of(false, false, true), under("-tcal"));
		assertEquals(List.of(false, false, true), under("-tcalserver"));
		// Any of -tcal, -tcalserver and -tcalfactory turns on the TCal tester; -tcalfactory still
		// leaves the factory tester off.
		assertEquals(List.of(true, false, true), under("-developer", "-tcalfactory"));
	}
}

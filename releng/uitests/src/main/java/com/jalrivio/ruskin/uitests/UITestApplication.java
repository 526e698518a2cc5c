package com.jalrivio.ruskin.uitests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Test harness (test code): starts the program's own application and, once its workbench window is up, runs
 * every class of this bundle whose name ends in "Test" (or only those whose name contains the system property
 * ruskin.uitests) on the JUnit Platform in a thread of its own, prints a summary and closes the workbench. The exit
 * code is the program's (0) when every test passed, 1 otherwise. The workbench calls runTests through its testable
 * object, as for Eclipse's own UI tests.
 */
public class UITestApplication implements IApplication, ITestHarness {

	private static final String PROGRAM = "com.jalrivio.ruskin.rcp.application";
	private TestableObject testable;
	private boolean passed;
	/** the program's console view takes System.out over: the results go to the standard output of the start */
	private final PrintWriter out = new PrintWriter(System.out, true);

	@Override
	public Object start(IApplicationContext context) throws Exception {
		IApplication program = (IApplication) Platform.getExtensionRegistry()
				.getExtension("org.eclipse.core.runtime.applications", PROGRAM).getConfigurationElements()[0]
				.getChildren("run")[0].createExecutableExtension("class");
		testable = PlatformUI.getTestableObject();
		testable.setTestHarness(this);
		Object result = program.start(context);
		return passed ? result : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}

	@Override
	public void runTests() {
		testable.testingStarting();
		try {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
					.enableTestExecutionListenerAutoRegistration(false).addTestEngines(new JupiterTestEngine()).build());
			SummaryGeneratingListener summary = new SummaryGeneratingListener();
			launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(testClasses()).build(), summary,
					new TestExecutionListener() {
						@Override
						public void executionFinished(TestIdentifier test, TestExecutionResult result) {
							if (test.isTest() && test.getSource().orElse(null) instanceof MethodSource m)
								out.println("uitest: " + result.getStatus() + " " + m.getClassName().substring(m.getClassName().lastIndexOf('.') + 1)
										+ "." + m.getMethodName() + "()");
						}
					});
			TestExecutionSummary s = summary.getSummary();
			StringWriter text = new StringWriter();
			s.printFailuresTo(new PrintWriter(text), 20);
			s.printTo(new PrintWriter(text));
			text.toString().lines().forEach(line -> out.println("uitest: " + line));
			passed = s.getTestsFoundCount() > 0 && s.getTotalFailureCount() == 0;
		} catch (Throwable t) {
			t.printStackTrace(out);
		} finally {
			testable.testingFinished();
		}
	}

	private List<DiscoverySelector> testClasses() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		String only = System.getProperty("ruskin.uitests", "");
		List<DiscoverySelector> selectors = new ArrayList<>();
		for (Enumeration<URL> e = bundle.findEntries("/", "*Test.class", true); e != null && e.hasMoreElements();) {
			String name = e.nextElement().getPath().substring(1).replace(".class", "").replace('/', '.');
			if (name.contains(only))
				selectors.add(selectClass(bundle.loadClass(name)));
		}
		return selectors;
	}
}

package com.jalrivio.ruskin.views;

import com.jalrivio.ruskin.bridge.L1ProxyManager;
import com.jalrivio.ruskin.bridge.L2ProxyManager;
import com.jalrivio.ruskin.bridge.MLMProxyManager;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.mediator.ViewMediator;
import com.jalrivio.ruskin.navigator.view.GlobalViewsCollege;
import com.jalrivio.ruskin.navigator.view.NavigatorView;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The application of the test fragment. It joins the parts as the program's own application and
 * window advisor (part 006) do: log files, the proxies of the in-process server's instruments, the
 * server manager, and GlobalViewsCollege as global colleague and part listener; its one
 * perspective holds the navigator and the places of the plot views.
 */
public class TestApplication implements IApplication, IPerspectiveFactory {

	static final String STARTED = "p008.workbench.started";
	static final String PERSPECTIVE = "com.jalrivio.ruskin.views.tests.Instrument";
	static File dir;

	public Object start(IApplicationContext context) throws Exception {
		dir = Files.createTempDirectory("p008").toFile();
		Log4JLogger.setlogFileName(new File(dir, "ruskin.log").getPath());
		Log4JLogger.setlogFileForInstrument(new File(dir, "ruskin_instrument.log").getPath());
		Log4JLogger.setSerialPortLogFileNameAndTelnetPort(new File(dir, "ruskin_serial.log").getPath(), null);
		Log4JLogger.setFactoryLogFileName(new File(dir, "factory.log").getPath());
		L2ProxyManager.getInstance();
		L1ProxyManager.getInstance();
		MLMProxyManager.getInstance();

		Display display = PlatformUI.createDisplay();
		return PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return PERSPECTIVE;
			}

			@Override
			public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
				return new WorkbenchWindowAdvisor(configurer) {
					@Override
					public void postWindowOpen() {
						RuskinApplicationManager.getApplicationManager().setManager(RBRManager.getInstance());
						GlobalViewsCollege globalViewsCollege = new GlobalViewsCollege();
						ViewMediator.addGlobalColleague(globalViewsCollege);
						getWindowConfigurer().getWindow().getActivePage().addPartListener(globalViewsCollege);
					}
				};
			}

			@Override
			public void postStartup() {
				((CountDownLatch) System.getProperties().get(STARTED)).countDown();
			}
		});
	}

	public void stop() {
	}

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		IFolderLayout plots = layout.createFolder("plots", IPageLayout.BOTTOM, 0.1f, editorArea);
		plots.addPlaceholder("LivePlotView:*");
		plots.addPlaceholder("L2LivePlotView:*");
		plots.addPlaceholder("StaticPlotView:*");
		plots.addPlaceholder("L2StaticPlotView:*");
		layout.addView(NavigatorView.ID, IPageLayout.LEFT, 0.3f, editorArea);
	}
}

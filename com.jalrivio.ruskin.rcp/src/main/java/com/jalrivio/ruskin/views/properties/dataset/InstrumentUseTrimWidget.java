/*
 * Adds a small workbench trim area that holds a label and an indeterminate progress bar, hidden
 * until access is reported. Callers reach the most recently constructed instance through the
 * static inst field and call accessing(true). That call schedules one UI job that shows the area
 * and a second job that hides it 300 ms later. The jobs only act after fill has created the
 * composite, and dispose clears it so that later jobs skip it.
 */
package com.jalrivio.ruskin.views.properties.dataset;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.menus.AbstractWorkbenchTrimWidget;
import org.eclipse.ui.progress.UIJob;

public class InstrumentUseTrimWidget extends AbstractWorkbenchTrimWidget {

	private Composite comp = null;
	private String msg = "Accessing ClientLoggerModel ";
	/**
	 * Both jobs check for a null or disposed composite because they run later on the UI thread,
	 * possibly before fill or after dispose.
	 */
	private UIJob updateJob = new UIJob("updating") {

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			if (comp != null && !comp.isDisposed()) {
				comp.setVisible(true);
			}
			return Status.OK_STATUS;
		}
	};
	private UIJob endUpdateJob = new UIJob("end updating") {

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			if (comp != null && !comp.isDisposed()) {
				comp.setVisible(false);
			}
			return Status.OK_STATUS;
		}
	};
	private Label label;
	private ProgressBar bar;
	public static InstrumentUseTrimWidget inst;

	public InstrumentUseTrimWidget() {
		// Each new instance overwrites the static reference, so inst always points at the most
		// recently constructed widget.
		inst = this;
		// Marking the jobs as non-user jobs keeps the workbench from showing progress dialogs for
		// them.
		updateJob.setUser(false);
		endUpdateJob.setUser(false);
	}

	public void dispose() {
		// Dispose the receiver, if necessary...
		if (comp != null && !comp.isDisposed()) {
			comp.dispose();
		}
		comp = null;
	}

	public void fill(Composite parent) {
		// The 1024 by 1024 values are passed through, but the three-argument fill never reads
		// them.
		fill(parent, 1024, 1024);
	}

	public void accessing(boolean accessing) {
		// accessing(false) does nothing, so hiding depends only on the delayed endUpdateJob.
		if (accessing) {
			updateJob.schedule();
			endUpdateJob.schedule(300);
		}
	}

	public void fill(Composite parent, int availableVerticalSpace,
			int availableHorizontalSpace) {
		comp = new Composite(parent, SWT.NONE);
		FillLayout layout = new FillLayout();
		layout.marginHeight = 4;
		layout.marginWidth = 4;
		comp.setLayout(layout);
		label = new Label(comp, SWT.CENTER | SWT.BORDER);
		label.setText(msg);
		bar = new ProgressBar(comp, SWT.INDETERMINATE);
		bar.setSize(15, label.getBounds().height);
		Point p = comp.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		comp.setSize(p);
		// The composite is sized to its preferred size and then hidden, and it stays invisible
		// until updateJob shows it.
		comp.setVisible(false);
	}

}

package com.jalrivio.ruskin.rcp.scrolling.views;

import com.jalrivio.ruskin.rcp.scrolling.Activator;
import com.jalrivio.ruskin.rcp.scrolling.MouseMode;
import com.jalrivio.ruskin.rcp.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.rcp.scrolling.core.ScrollControl;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomRangType;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomStatus;
import com.jalrivio.ruskin.rcp.scrolling.core.ZoomType;
import com.jalrivio.ruskin.ui.scrolling.l10n.Messages;

import java.util.EmptyStackException;
import java.util.Stack;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * The base view which defines the controller of the objects displayed in it.
 * It has hosted a scroll controller.
 * 
 */
public abstract class ScrollView extends ViewPart {
	/** Objects are controlled by this view */
	protected ScrollControl sc;

	private Action resetZoom;
	private Action unZoom;

	private Action vZoomIn;
	private Action vZoomOut;

	private Action hZoomIn;
	private Action hZoomOut;

	protected Action enableZoomMode;
	protected Action enablePanMode;
	protected Action enableCursorMode;
	/**
	 * Records zoom steps in last-in, first-out order, so undo always pops the most recent step. A
	 * reset clears it.
	 */
	private Stack<ZoomStatus> zoomActionStatck = new Stack<ZoomStatus>();

	public Stack<ZoomStatus> getZoomActionStack() {
		return zoomActionStatck;
	}

	/**
	 * sc is created here, so setFocus and hookSliderControlableObject must not run before this. A
	 * null contributeActions throws on unboxing.
	 */
	public void createScrollPartControl(Composite parent,
			Boolean contributeActions) {
		sc = new ScrollControl(parent, SWT.BORDER);
		if (contributeActions) {
			contributeToActionBars();
		}
	}

	@Override
	public void setFocus() {
		// pass focus to child immediately
		sc.setFocus();
	}

	/**
	 * Contribute buttons to Eclipse ToolBar
	 */
	private void contributeToActionBars() {
		// Must run before the fill methods, because they add these action fields and would
		// otherwise add nulls.
		makeActions();
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * override this method to include more buttons.
	 */
	protected void fillLocalPullDown(IMenuManager manager) {
	}

	/**
	 * Add buttons to Eclipse ToolBar. This method could be overridden by
	 * subclass.
	 */
	protected void fillLocalToolBar(IToolBarManager manager) {
		manager.add(hZoomIn);
		manager.add(hZoomOut);
		manager.add(vZoomIn);
		manager.add(vZoomOut);
		manager.add(unZoom);
		manager.add(resetZoom);
		// The named "additions" group is where other contributions can insert their items after
		// the zoom buttons.
		manager.add(new Separator("additions"));
	}

	/**
	 * Define the action done when press toolbar buttons.
	 */
	protected void makeActions() {
		// Pops the step before undoing it, so each step is undone once. On an empty stack nothing
		// happens.
		unZoom = new Action() {
			@Override
			public void run() {
				ZoomStatus status = null;
				try {
					status = getLastZoomStatus();
				} catch (EmptyStackException e) {

				}
				if (status != null) {
					sc.getScrollableObject().unZoom(status);
				}
			}
		};
		unZoom.setText("Undo Zoom");
		unZoom.setToolTipText(Messages.ScrollView_UNDO_ZOOM_TOOL_TIP);
		unZoom.setImageDescriptor(Activator
				.getImageDescriptor("icons/zoom_undo.png")); //$NON-NLS-1$

		resetZoom = new Action() {
			@Override
			public void run() {
				sc.getScrollableObject().resetZoom();
				// History is cleared after the reset so that undo cannot step back past it.
				resetZoomHistory();
			}
		};
		resetZoom.setText("Reset zoom");
		resetZoom.setToolTipText(Messages.ScrollView_RESET_ZOOM_TOOL_TIP);
		resetZoom.setImageDescriptor(Activator
				.getImageDescriptor("icons/reset_zoom.png")); //$NON-NLS-1$

		vZoomIn = new Action() {
			@Override
			public void run() {
				// The zoom is applied first and then recorded for undo. The other zoom actions
				// follow the same order.
				sc.getScrollableObject().zoomInVerRange();
				ZoomStatus status = new ZoomStatus();
				status.setRangType(ZoomRangType.VERTICAL);
				status.setZoomType(ZoomType.ZOOMIN);
				setLastZoomStatus(status);
			}
		};
		vZoomIn.setText("vZoom in");
		vZoomIn.setToolTipText(Messages.ScrollView_V_ZOOM_IN_TOOL_TIP);
		vZoomIn.setImageDescriptor(Activator
				.getImageDescriptor("icons/v_zoom_in.png")); //$NON-NLS-1$

		vZoomOut = new Action() {
			@Override
			public void run() {
				sc.getScrollableObject().zoomOutVerRange();
				ZoomStatus status = new ZoomStatus();
				status.setRangType(ZoomRangType.VERTICAL);
				status.setZoomType(ZoomType.ZOOMOUT);
				setLastZoomStatus(status);
			}
		};
		vZoomOut.setText("vZoom out");
		vZoomOut.setToolTipText(Messages.ScrollView_V_ZOOM_OUT_TOOL_TIP);
		vZoomOut.setImageDescriptor(Activator
				.getImageDescriptor("icons/v_zoom_out.png")); //$NON-NLS-1$

		hZoomIn = new Action() {
			@Override
			public void run() {
				sc.getScrollableObject().zoomInHorRange();
				ZoomStatus status = new ZoomStatus();
				status.setRangType(ZoomRangType.HORIZONTAL);
				status.setZoomType(ZoomType.ZOOMIN);
				setLastZoomStatus(status);
			}
		};
		hZoomIn.setText("hZoom in");
		hZoomIn.setToolTipText(Messages.ScrollView_H_ZOOM_IN_TOOL_TIP);
		hZoomIn.setImageDescriptor(Activator
				.getImageDescriptor("icons/h_zoom_in.png")); //$NON-NLS-1$

		hZoomOut = new Action() {
			@Override
			public void run() {
				sc.getScrollableObject().zoomOutHorRange();
				ZoomStatus status = new ZoomStatus();
				status.setRangType(ZoomRangType.HORIZONTAL);
				status.setZoomType(ZoomType.ZOOMOUT);
				setLastZoomStatus(status);
			}
		};
		hZoomOut.setText("hZoom out");
		hZoomOut.setToolTipText(Messages.ScrollView_H_ZOOM_OUT_TOOL_TIP);
		hZoomOut.setImageDescriptor(Activator
				.getImageDescriptor("icons/h_zoom_out.png")); //$NON-NLS-1$

		enableZoomMode = new Action("enableZoomMode", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			@Override
			public void run() {
				// JFace runs a radio action both when it is checked and when it is unchecked. This
				// guard acts only for the mode being selected.
				if (isChecked()) {
					enableMouseMode(MouseMode.ZOOM);
				}
			}
		};
		enableZoomMode.setToolTipText(Messages.ScrollView_ENABLE_ZOOM_TOOL_TIP);
		enableZoomMode.setImageDescriptor(Activator
				.getImageDescriptor("icons/mode_zoom.png")); //$NON-NLS-1$

		enablePanMode = new Action("enablePanMode", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			@Override
			public void run() {
				if (isChecked()) {
					enableMouseMode(MouseMode.PAN);
				}
			}
		};
		enablePanMode.setToolTipText(Messages.ScrollView_ENABLE_PAN_TOOL_TIP);
		enablePanMode.setImageDescriptor(Activator
				.getImageDescriptor("icons/mode_pan.png")); //$NON-NLS-1$

		enableCursorMode = new Action("enableCursorMode", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			@Override
			public void run() {
				if (isChecked()) {
					enableMouseMode(MouseMode.CURSOR);
				}
			}
		};
		enableCursorMode.setToolTipText(Messages.ScrollView_ENABLE_CURSOR_TOOL_TIP);
		enableCursorMode.setImageDescriptor(Activator
				.getImageDescriptor("icons/mode_cursor.png")); //$NON-NLS-1$
		
		// Makes cursor mode the default. The subclass's enableMouseMode runs here, during
		// makeActions, before the toolbar is filled.
		enableMouseMode(MouseMode.CURSOR);
	}

	/**
	 * Used to enable certain mouse mode, including zoom, pan and cursor mode.
	 * 
	 * @param mouseMode
	 *            Currently support zoom, pan and cursor mode.
	 */
	protected abstract void enableMouseMode(MouseMode mouseMode);

	/**
	 * When doing Unzoom, get the last zoom status.
	 * 
	 * @return ZoomStatus
	 * @throws EmptyStackException
	 */
	private synchronized ZoomStatus getLastZoomStatus()
			throws EmptyStackException {
		// Throws EmptyStackException when there is no history. The unZoom action catches it.
		return zoomActionStatck.pop();
	}

	/**
	 * When doing Reset zoom, clean zoom history.
	 */
	private synchronized void resetZoomHistory() {
		zoomActionStatck.clear();
	}

	/**
	 * When doing Zoom-in or Zoom-out or Selection, save this action. If a NULL
	 * action is submitted, it will not work.
	 * 
	 * @param status
	 */
	private synchronized void setLastZoomStatus(ZoomStatus status) {
		// A null status is ignored so that undo never pops a null.
		if (status != null) {
			zoomActionStatck.push(status);
		}
	}

	/**
	 * Used to quickly apply certain available actions to current view.
	 * 
	 * @param enable
	 *            whether actions are available or not.
	 */
	public void enableActions(boolean enable) {
	}

	public void hookSliderControlableObject(IScrollableObject sco) {
		sc.setScrollableObject(sco);
	}
}

package com.jalrivio.ruskin.core.mediator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.PlatformUI;

/**************************************************
 * Broadcast <code>IRequests</code> to a <code>IColleague</code>.
 * 
 * The mediator holds a list of Colleague objects that can be notified of
 * request.
 * 
 ***************************************************/
public class ViewMediator {

	/**
	 * Set during dispatch, for the dispatching thread only. Requests a colleague raises on this
	 * mediator while it is set are dropped, not queued; a request from another thread is still
	 * dispatched.
	 */
	private final ThreadLocal<Boolean> m_isDispatching = ThreadLocal.withInitial(() -> false);

	private List<IColleague> listeners = new ArrayList<IColleague>();

	// This listener list is static, so it is shared by all mediators
	private static List<IColleague> globalListener = new ArrayList<IColleague>();

	public static void addGlobalColleague(IColleague globalColleague) {
		if (!globalListener.contains(globalColleague)) {
			globalListener.add(globalColleague);
		}
	}

	public static void removeGlobalColleague(IColleague globalColleague) {
		globalListener.remove(globalColleague);
	}

	public void addColleague(IColleague colleague) {
		if (!listeners.contains(colleague)) {
			listeners.add(colleague);
		}
	}

	public void removeColleague(IColleague colleague) {
		listeners.remove(colleague);
	}

	/**
	 * Broadcasts an request to all registered listeners.
	 * 
	 * @param request
	 */
	public void notifyRequest(IRequest request) {

		// Ignore requests raised while this mediator is already dispatching
		if (m_isDispatching.get()) {
			return;
		}

		if (!isInterestRequest(request)) {
			return;
		}

		// Abort if we're shutting down
		if (PlatformUI.getWorkbench().isClosing()) {
			return;
		}

		m_isDispatching.set(true);
		try {

			// Global colleagues are notified before this mediator's own. The lists are copied
			// first, so a colleague added during dispatch is first called on the next request.
			final List<IColleague> globals = new ArrayList<IColleague>(globalListener);
			int globlen = globals.size();
			for (int i = 0; i < globlen; i++) {
				IColleague iColleague = globals.get(i);
				iColleague.performRequest(request);
			}

			final List<IColleague> locals = new ArrayList<IColleague>(listeners);
			final int len = locals.size();
			for (int i = 0; i < len; i++) {
				IColleague iColleague = locals.get(i);
				iColleague.performRequest(request);
			}

		} finally {
			m_isDispatching.set(false);
		}

	}

	/**
	 * 
	 * @param request
	 * @return if the notification will be broadcasted to other views.
	 */
	protected boolean isInterestRequest(IRequest request) {
		return true;
	}

	/**
	 * Clears the colleagues
	 */
	public void dispose() {
		listeners.clear();
	}

	/**
	 * Clears the global colleagues
	 */
	static public void clear() {
		globalListener.clear();
	}

}

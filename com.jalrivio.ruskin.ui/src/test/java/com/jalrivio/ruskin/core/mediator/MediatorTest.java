/*
 * Tests ViewMediator dispatch. MediatorManager keeps one mediator per key object, and global
 * colleagues hear each request before the key's own colleagues. A request raised on the same
 * mediator during dispatch is dropped, and removing a key discards its colleagues. An exception
 * from a colleague reaches the caller but leaves the mediator working. The global colleague is
 * static state, so it is removed in a finally block.
 */
package com.jalrivio.ruskin.core.mediator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.UiTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The view notification bus: one mediator per dataset or instrument, and the global colleagues. */
class MediatorTest {

	@BeforeAll
	static void setUp() throws Exception {
		UiTestSupport.setUp();
	}

	@Test
	void requestsReachTheGlobalThenTheKeysColleaguesAndEchoesAreDropped() {
		// Plain objects serve as keys; a request sent on other must reach only the global
		// colleague.
		Object dataset = new Object();
		Object other = new Object();
		List<String> heard = new ArrayList<String>();
		ViewMediator mediator = MediatorManager.getInstance().getMediator(dataset);
		IColleague global = request -> heard.add("global " + ((Request) request).getType());
		IColleague plot = new IColleague() {
			public void performRequest(IRequest request) {
				heard.add("plot " + ((Request) request).getType());
				// a colleague answering on the same mediator while it dispatches is not heard
				mediator.notifyRequest(new Request(this, Request.RequestType.RELOAD, dataset));
			}
		};
		ViewMediator.addGlobalColleague(global);
		try {
			mediator.addColleague(plot);
			mediator.notifyRequest(new Request(this, Request.RequestType.ZOOM, dataset));
			MediatorManager.getInstance().getMediator(other).notifyRequest(new Request(this, Request.RequestType.SELECTION, other));
			// The order checks that global comes before plot. The RELOAD raised inside plot is
			// absent, and SELECTION on the other key reaches only global.
			assertEquals(List.of("global ZOOM", "plot ZOOM", "global SELECTION"), heard);

			// a removed key gets a fresh mediator without the old colleagues
			MediatorManager.getInstance().removeMedator(dataset);
			heard.clear();
			MediatorManager.getInstance().getMediator(dataset).notifyRequest(new Request(this, Request.RequestType.ZOOM, dataset));
			assertEquals(List.of("global ZOOM"), heard);
		} finally {
			// Removes the global colleague even on failure so later tests do not feed this list.
			ViewMediator.removeGlobalColleague(global);
		}
	}

	@Test
	void aColleagueThatFailsDoesNotSilenceLaterRequests() {
		Object dataset = new Object();
		List<String> heard = new ArrayList<String>();
		ViewMediator mediator = MediatorManager.getInstance().getMediator(dataset);
		// Throws only on the first call, when the list holds one entry.
		mediator.addColleague(request -> {
			heard.add("plot " + ((Request) request).getType());
			if (heard.size() == 1)
				throw new IllegalStateException("plot failed");
		});
		try {
			mediator.notifyRequest(new Request(this, Request.RequestType.ZOOM, dataset));
		} catch (IllegalStateException e) {
			// the failure reaches the caller
		}
		// The mediator must still deliver after the earlier failure.
		mediator.notifyRequest(new Request(this, Request.RequestType.RELOAD, dataset));
		assertEquals(List.of("plot ZOOM", "plot RELOAD"), heard);
		// Drops this key's mediator and its colleague.
		MediatorManager.getInstance().removeMedator(dataset);
	}
}

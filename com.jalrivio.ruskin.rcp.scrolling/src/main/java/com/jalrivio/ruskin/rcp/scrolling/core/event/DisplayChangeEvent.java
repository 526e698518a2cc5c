/*
 * Display-change notification that carries the scrollable object whose view changed and the kind
 * of change. The SWT source fields come from the wrapped Event.
 */
package com.jalrivio.ruskin.rcp.scrolling.core.event;

import com.jalrivio.ruskin.rcp.scrolling.core.IScrollableObject;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Event;

public class DisplayChangeEvent extends TypedEvent {
	private static final long serialVersionUID = 5254766789982676360L;
	private IScrollableObject sco;
	private DisplayChangeEventType type;

	public DisplayChangeEvent(Event e, IScrollableObject sco) {
		super(e);
		this.sco = sco;
		// The two-argument form always reports a GENERAL change.
		this.type = DisplayChangeEventType.GENERAL;
	}

	public DisplayChangeEvent(Event e, IScrollableObject sco,
			DisplayChangeEventType type) {
		super(e);
		this.sco = sco;
		this.type = type;
	}

	public IScrollableObject getSco() {
		return sco;
	}

	public DisplayChangeEventType getType() {
		return type;
	}

}

package com.jalrivio.ruskin.rcp.scrolling.core.event;

/**
 * What a display change event reports. A CURSOR event carries the cursor's pixel position as
 * its value (set by the sender before dispatch, read back by the listeners).
 */
public enum DisplayChangeEventType {
	GENERAL, H_RANGE_CHANGED, V_RANGE_CHANGED, CURSOR, CHANNEL, KEY, RAW_TOGGLE, RESET;

	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}

package com.jalrivio.ruskin.core.mediator;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic request class that holds the object node and a request
 * type (eg selection, addition, ...).
 * 
 */
public class Request implements IRequest {

	private Object source;
	private List<Object> selectionObject;
	private RequestType type;

	/**
	 * 
	 * @param source
	 *            the object that sent this request.
	 * @param type
	 *            the type of request.
	 * @param selectionItem
	 *            the object that this request applies to.
	 */
	public Request(Object source, RequestType type, Object selectionItem) {
		super();
		this.source = source;
		this.type = type;
		// A single item is wrapped in a new list. A null item still gives a list of one element.
		selectionObject = new ArrayList<Object>();
		selectionObject.add(selectionItem);
	}

	public void setSelectionObject(List<Object> item) {
		// Checked only when assertions are enabled; otherwise a null list is stored.
		assert (item != null);
		selectionObject = item;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object node) {
		source = node;
	}

	/**
	 * The list itself is returned, so changes made by one colleague are seen by the colleagues
	 * notified after it.
	 */
	public List<Object> getSelectionObject() {
		return selectionObject;
	}

	public RequestType getType() {
		return type;
	}

	/*****************************************************
	 * Request Types These requests types are sent between each sub system of our
	 * feature set.
	 ******************************************************/
	public enum RequestType {
		SELECTION,
		ADDITION,
		INITIALISATIONFINISHED,
		DELETION,
		CHARTSAMPELSELECTION,
		ZOOM,
		RELOAD,
		STATSCHANGE,
		CALSTATSCHANGE,
		CALIBRATIONSTATE,
		RAWCHANNELDISPLAY,
		CHANNELDISPLAY
	}
}

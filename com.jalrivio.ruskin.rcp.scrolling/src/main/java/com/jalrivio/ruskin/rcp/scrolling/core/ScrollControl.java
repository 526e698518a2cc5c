/*
 * An SWT composite that holds the scrollable object it controls, plus a bordered child composite
 * meant to host content; assigning an object makes it notify its own display listeners.
 */
package com.jalrivio.ruskin.rcp.scrolling.core;

import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ScrollControl extends Composite implements ScrollControler {
	
	public static double zoomFactor = 2;

	private double vScale = 1;
	private double hScale = 1;
	public Composite composite;

	private IScrollableObject object;

	public ScrollControl(Composite p, int style) {
		super(p, style);

		// Two columns of unequal width; the bordered child fills the first cell and grows both
		// ways, and its FillLayout stretches whatever is placed in it.
		this.setLayout(new GridLayout(2, false));
		composite = new Composite(this, SWT.BORDER);
		composite.setLayout(new FillLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * @return the scrollableObject
	 */
	public IScrollableObject getScrollableObject() {
		return object;
	}

	@Override
	public void setScrollableObject(IScrollableObject scrollableObject) {
		this.object = scrollableObject;
		// Fires GENERAL right after assignment so listeners already on the object refresh; a null
		// argument throws NullPointerException here.
		this.object.fireDisplayChanged(DisplayChangeEventType.GENERAL);
	}

}

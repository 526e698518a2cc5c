/*
 * Carries one progress notice: the standard event source plus an IOProgressEventType that says
 * which stage was reached.
 */
package com.jalrivio.ruskin.data.io.event;

import java.util.EventObject;

public class IOProgressEvent extends EventObject
{
	private static final long serialVersionUID = 4908875470825933083L;

    private IOProgressEventType type;

    public IOProgressEvent(Object Source, IOProgressEventType type)
    {
		super(Source);
		this.type = type;
	}
	
	public IOProgressEventType getType()
	{
		return type;
	}
}

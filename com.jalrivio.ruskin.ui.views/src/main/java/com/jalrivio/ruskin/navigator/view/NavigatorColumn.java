package com.jalrivio.ruskin.navigator.view;

/**
 * The columns of the navigator tree. NavigatorView creates the first four; PROPERTY_7 has no
 * column of its own, so it is never asked for.
 */
public enum NavigatorColumn implements ITreeColumn
{
	NODE("Name", 0),
	PROPERTY_1("Serial number", 1),
	PROPERTY_3("", 2),
	PROPERTY_4("Streaming", 3),
	PROPERTY_7("", 4);

	private final String label;
	private final int index;

	private NavigatorColumn(String label, int index)
	{
		this.label = label;
		this.index = index;
	}

	public String getLabel()
	{
		return label;
	}

	public int getIndex()
	{
		return index;
	}
}

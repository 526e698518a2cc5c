/*
 * Records one event at a time and sample index, tagged with a RuskinTimestamp, an L2Event or
 * neither, depending on which constructor is used. Details and visibility stay mutable after
 * creation.
 */
package com.jalrivio.ruskin.data.io.event;

import com.jalrivio.ruskin.data.logger2.L2Event;

public class RuskinEvent
{

	private long time;
	private RuskinTimestamp ts;
    private L2Event l2event;
	private int sampleNdx;
	private String details;
	private boolean visible = true;

	/*
	 * Basic constructor.
	 */
	public RuskinEvent(long time, int sampleNdx)
	{
		this.time = time;
		this.sampleNdx = sampleNdx;
		this.ts = null;
        this.l2event = null;
	}
	
	/*
	 * Extended constructor for Timestamps.
	 */
	public RuskinEvent(long time, RuskinTimestamp ts, int sampleNdx)
	{
		// The l2event field keeps its default null here, so getL2Event returns null for timestamp
		// events.
		this.time = time;
		this.ts = ts;
		this.sampleNdx = sampleNdx;
	}
	
	public RuskinEvent(long time, L2Event l2event, int sampleNdx)
    {
	       // Likewise ts stays null, so getTimeStamp returns null for L2 events.
	       this.time = time;
	       this.l2event = l2event;
	       this.sampleNdx = sampleNdx;	      
	}
	
	public long getTime()
	{
		return time;
	}

	public RuskinTimestamp getTimeStamp()
	{
		return ts;
	}
	
	public L2Event getL2Event()
	{
        return l2event;
    }
	
	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public int getSampleIndex()
	{
		return sampleNdx;
	}

	public String getDetails()
	{
        return details == null ? "" : details;
	}
	
	public void setDetails(String details)
	{
		this.details = details;
	}
}

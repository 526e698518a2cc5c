/*
 * Records one error found in the data: when it happened, its L2Error, and the sample and channel
 * it applies to. Visibility and a details string can be changed after creation; everything else is
 * fixed by the constructor.
 */
package com.jalrivio.ruskin.data.io.event;

import com.jalrivio.ruskin.data.logger2.L2Error;

public class RuskinError
{

	private long time;
    private L2Error l2error;
	private int sampleNdx;
    private int channelIndex;
	private String details;
	private boolean visible = true;

	public RuskinError(long time, L2Error l2error, int sampleNdx, int channelIndex)
    {
		this.time = time;
        this.l2error = l2error;
		this.sampleNdx = sampleNdx;
        this.channelIndex = channelIndex;
    }
	
	public long getTime()
	{
		return time;
	}

    public L2Error getL2Error()
    {
        return l2error;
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

    public int getChannelIndex()
    {
        return channelIndex;
    }
	
	/**
	 * Never returns null; details that were never set read as an empty string.
	 */
	public String getDetails()
	{
        return details == null ? "" : details;
	}
	
	public void setDetails(String details)
	{
		this.details = details;
	}

}

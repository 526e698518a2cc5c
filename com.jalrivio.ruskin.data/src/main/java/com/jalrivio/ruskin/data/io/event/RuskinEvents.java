/*
 * JFreeChart XY series base that is unsorted and accepts repeated x values.
 */
package com.jalrivio.ruskin.data.io.event;

import org.jfree.data.xy.XYSeries;

public abstract class RuskinEvents extends XYSeries
{
    public RuskinEvents(String timestamp)
    {
        super(timestamp, false, true);
    }
}

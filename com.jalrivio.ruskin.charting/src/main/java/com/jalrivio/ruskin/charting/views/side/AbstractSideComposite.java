package com.jalrivio.ruskin.charting.views.side;

import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.rcp.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

/**
 * The class <b>AbstractSideComposite</b> is the base class for the side composites attached to a RuskinChartPanel. The side composites listen to
 * display changes of the chart panel and to mouse movements on its chart, which are turned into cursor events.
 * 
 */
public abstract class AbstractSideComposite extends Composite implements DisplayChangeListener, ChartMouseListener
{
    /** The log4j logger for this (or generic) class */
    protected static Logger debugLogger = Logger.getLogger( "ruskin.client" );
    
    protected RuskinChartPanel chartPanel;
    

    /**
     * Instantiates a new abstract side composite.
     * 
     * @param parent
     *            the parent Composite
     * @param style
     *            the style of this Composite
     */
    public AbstractSideComposite( final Composite parent, final int style )
    {
        super( parent, style );
    }
    
    
    /**
     * Registers this composite for both display changes and chart mouse events of the panel, so
     * the panel must be non-null.
     */
    public void setChartPanel( RuskinChartPanel chartPanel_ )
    {
        chartPanel = chartPanel_;
        chartPanel.addDisplayChangeListener( this );
        chartPanel.addChartMouseListener( this );
    }
    public RuskinChartPanel getChartPanel(){
        return chartPanel;
    }
    
    /**
     * mouseX is a pixel position along the domain axis; in channel plot mode it is the vertical
     * position.
     */
    abstract public void updateValuesAtMouse( final Integer mouseX );

    /**
     * {@inheritDoc}
     */
    @Override
    abstract public void displayChanged( final DisplayChangeEvent event );

    
    // Clicks are handled the same way as moves
    public void chartMouseClicked( ChartMouseEvent event )
    {
        chartMouseMoved(event);
    }
    
    
    // Last cursor position passed on, in pixels
    int previous_xmouse=-999;
    /**
     * While the domain crosshair is visible, mouse moves are ignored. A repeated pixel position is
     * dropped. A new position is sent to this composite's own displayChanged as a CURSOR event.
     */
    public void chartMouseMoved(final ChartMouseEvent event) {
        // Only handle mouse move events if the scroller is not active
        if ( chartPanel.getChart().getXYPlot().isDomainCrosshairVisible() ) {
            return;
        }
        
        int xraw;
        xraw=event.getTrigger().getX();
        if (getChartPanel().isChannelPlotMode()) {
            xraw=event.getTrigger().getY(); // Switched to Y axis for values in channel mode
        }
        
        // Only update if the mouse has actually moved (in pixels)
        if (xraw==previous_xmouse) {
            // Don't update if the mouse hasn't moved
            return;
        }
                
        Event ev = new Event();
        ev.widget = this;
        // The pixel position travels as the CURSOR type's value, and displayChanged reads it back
        // from there.
        DisplayChangeEventType pointer = DisplayChangeEventType.CURSOR;
        pointer.setValue(xraw);
        // The position is recorded before dispatch, so the same position arriving again during or
        // after the update is skipped.
        previous_xmouse=xraw;
        displayChanged( new DisplayChangeEvent( ev, getChartPanel(), pointer ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        // chartPanel stays null until setChartPanel has been called.
        if ( chartPanel != null ) {
            chartPanel.removeDisplayChangeListener( this );
            chartPanel.removeChartMouseListener( this );
        }
        super.dispose();
    }


	public abstract void setDepthMode(Boolean newdepthmode);
}

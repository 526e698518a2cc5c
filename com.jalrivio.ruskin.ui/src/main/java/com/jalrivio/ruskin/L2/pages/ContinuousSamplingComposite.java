/*
 * Builds an SWT group that lets the user set the instrument's logging sampling period, either as a
 * whole-second duration in a CDateTime or as a sub-second rate picked from a Combo of
 * SubSecondPeriod values. Two extra buttons compute a period from battery or memory limits. Only
 * one input control exists at a time inside periodComp, and samplingControl holds it. Switching
 * disposes that control and builds the other, and each builder writes the model's logging period
 * and refreshes the setup page's resource estimates. A background thread polls the instrument
 * state once a second; when the state changes, it posts updateState to the UI thread so the
 * controls are disabled while logging is enabled.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.joda.time.Duration;
import org.joda.time.Period;

public class ContinuousSamplingComposite implements ISamplingControl 
{
	private ClientL2Model instrument;
	private L2SetupPage setupPage;
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	/**
	 * The pattern shows only hours, minutes and seconds, so periods entered here have one-second
	 * resolution.
	 */
	private String simpletimeformat = "hh:mm:ss";
	/**
	 * Display.getCurrent() returns null off the UI thread, and the polling thread posts work
	 * through this reference, so the constructor must run on the UI thread.
	 */
	private Display display = Display.getCurrent();
		
	private static final String SET_MAXIMUM_SAMPLING_SPEED = Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;
	private static final String SAMPLING_SPEED_GROUP_LABEL = Messages.ContinuousSamplingComposite_SAMPLING_SPEED_GROUP_LABEL;
	private static final String PERIOD_RADIO_LABEL = Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL;
	private static final String RATE_RADIO_LABEL = Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL;
	

	/**
	 * Reused as the style of every group and composite built below.
	 */
	private Integer style;
	private Composite parent;

	/*
	 * Main layout components.
	 */
	
	private Group mainComposite;
	
	private Composite periodComp;
	private Composite samplingComp;
	
	private Composite typeSelectionComposite;
	
	private Button samplingPeriodSelectionButton;
	private Button samplingRateSelectionButton;
	
	private Button samplingMinButton;
	private Button batterySamplingButton;
	
	/*
	 * The control currently plugged in to the sampling area (a CDateTime for periods, a Combo for sub-second rates).
	 */
	
	private Control samplingControl;
	
	/*
	 * Listeners.
	 */
	
	private SamplingPeriodSelectionListener samplingPeriodSelectionListener = new SamplingPeriodSelectionListener();
	private SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
	
	private PeriodChangeListener periodChangeListener = new PeriodChangeListener();
	private SubSecondComboListener subSecondComboListener = new SubSecondComboListener();
	
	private MainUpdateThread mainUpdateThread;
	/**
	 * Set by dispose(); the polling loop checks it and ends on its next pass.
	 */
	private boolean isDisposed = false;
	
	/*
	 * Constructors and Initializers
	 */
	public ContinuousSamplingComposite( Composite parent, int style, ClientL2Model instrument, L2SetupPage setupPage)
	{
		this.parent = parent;
		this.style = style;
		this.instrument = instrument;
		this.setupPage = setupPage;
		
		// Controls must exist before the thread starts, because the thread's callback reads
		// mainComposite and updateState touches the buttons and samplingControl.
		buildControls();
		
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
	}
	
	public Composite getMainComposite()
	{
		return mainComposite;
	}
	
	private void buildControls()
	{
		
		// The main composite to return
		mainComposite = new Group( parent, style );		
		mainComposite.setText( SAMPLING_SPEED_GROUP_LABEL );

		GridLayout ml = new GridLayout();
		ml.numColumns = 1;
		ml.makeColumnsEqualWidth = false;
		mainComposite.setLayout( ml );
		
		GridData md = new GridData( SWT.LEFT, SWT.TOP, false, false );
		mainComposite.setLayoutData( md );

		// A null background makes SWT fall back to the default colour.
		mainComposite.setBackground( null );
		
		// Period vs Rate selection composite
				
		typeSelectionComposite = new Composite( mainComposite, style );
		
		GridLayout tsl = new GridLayout();
		tsl.numColumns = 2;
		tsl.makeColumnsEqualWidth = false;
		tsl.marginHeight = 0;
		tsl.marginWidth = 0;
		typeSelectionComposite.setLayout( tsl );
		
		GridData tsd = new GridData( SWT.FILL, SWT.TOP, false, false );
		typeSelectionComposite.setLayoutData( tsd );
		
		typeSelectionComposite.setBackground( null );
		
		samplingPeriodSelectionButton = new Button( typeSelectionComposite, SWT.RADIO ); 
		
		// Default choice only; populate() resets both radios to match the model's current period.
		samplingPeriodSelectionButton.setSelection( true );
		samplingPeriodSelectionButton.setText( PERIOD_RADIO_LABEL );
		samplingPeriodSelectionButton.addSelectionListener( samplingPeriodSelectionListener);
		
		samplingRateSelectionButton = new Button( typeSelectionComposite, SWT.RADIO );
		
		samplingRateSelectionButton.setText( RATE_RADIO_LABEL );
		samplingRateSelectionButton.addSelectionListener( samplingRateSelectionListener);
		// The rate choice is offered only when the instrument reports fast sampling.
		samplingRateSelectionButton.setEnabled( instrument.hasFastSampling() && true);
		
		// Sampling rate components
		
		samplingComp = new Composite( mainComposite, style );

		samplingComp.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
		GridLayout lsampling = new GridLayout( 1, false );
		lsampling.marginWidth = 0;
		lsampling.horizontalSpacing = 1;
		lsampling.marginHeight = 0;
		
		samplingComp.setLayout( lsampling );

		// The single active input control is placed here; samplingComp has one column, so the
		// button row sits below it.
		periodComp = new Composite( samplingComp, style );
		
		GridLayout lp = new GridLayout();
		lp.numColumns = 1;
		lp.makeColumnsEqualWidth = false;
		lp.marginWidth = 0;
		lp.marginRight = 3;
		lp.marginHeight = 0;
		periodComp.setLayout( lp );
		
		GridData lpd = new GridData( SWT.LEFT, SWT.TOP, false, false );
		periodComp.setLayoutData( lpd );
		
		periodComp.setBackground( null );
		
		// Set up the main sampling speed button
		Composite buttonComposite = new Composite( samplingComp, style );
		buttonComposite.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
		// Two equal-width columns, one for the battery button and one for the memory button.
		GridLayout buttonLayout = new GridLayout( 2, true );
		buttonLayout.marginWidth = 0;
		buttonLayout.marginHeight = 0;
		buttonComposite.setLayout( buttonLayout );
		
		batterySamplingButton = new Button( buttonComposite, SWT.NONE );
		batterySamplingButton.setImage( Activator.getDefault().getImageRegistry().get( "icons/duracell.png" ) );
		batterySamplingButton.setToolTipText( SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_BATTERY_CAPACITY );
		batterySamplingButton.addSelectionListener( new BatterySamplingButtonListener() );
		
		samplingMinButton = new Button( buttonComposite, SWT.NONE );
		samplingMinButton.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );
		samplingMinButton.setImage( Activator.getDefault().getImageRegistry().get( "icons/hardware_chip_16.png" ) );
		samplingMinButton.setToolTipText( SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_MEMORY_CAPACITY );
		samplingMinButton.addSelectionListener( new MinimiseSamplingPeriodListener() );

		populate();
		
	}
	

	private void createPeriodControl()
	{	
		CDateTime cDateTime = new CDateTime( periodComp, 67108865 );
 
		cDateTime.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false ));
		
		cDateTime.setPattern( simpletimeformat );
		
		/*
		 * Set the period at 1s minimum.  Note this will enforce a 1s period even when the
		 * Instrument has selected a fast, sub-second period.
		 */
		
		if (  instrument.getLoggingSamplingPeriod().getMillis() < 1000L )
		{
			cDateTime.setSelection( new Duration( 1000L ) );
			instrument.setLoggingSamplingPeriod( new Duration( 1000L ) );
		}
		else
		{
			cDateTime.setSelection( instrument.getLoggingSamplingPeriod() );
		}
		
		cDateTime.addSelectionListener( periodChangeListener );
	
		samplingControl = cDateTime;
		
		// The model period may have just changed, so the page's estimates are recomputed.
		setupPage.updateResourceEstimates();
	}
	
	private void createRateControl()
	{
		Combo samplingPeriodCombo = new Combo(periodComp, SWT.DROP_DOWN | SWT.READ_ONLY );
		
		samplingPeriodCombo.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
		
		for ( SubSecondPeriod ssp : SubSecondPeriod.values() )
		{
			samplingPeriodCombo.add( ssp.getName() );
		}
		
		// If no SubSecondPeriod matches the model's millisecond value, the combo is left with no
		// selection.
		if (  instrument.getLoggingSamplingPeriod().getMillis() < 1000L )
		{
			for (SubSecondPeriod ssp : SubSecondPeriod.values() )
			{
				if ( ssp.getPeriod().longValue() == instrument.getLoggingSamplingPeriod().getMillis() )
				{
					// Items were added in values() order, so an enum ordinal equals its combo
					// index.
					samplingPeriodCombo.select( ssp.ordinal() );
					break;
				}
			}
		}
		else
		{
			// A whole-second period has no combo entry, so the model is switched to the first
			// SubSecondPeriod value.
			samplingPeriodCombo.select( 0 );
			instrument.setLoggingSamplingPeriod( new Duration( SubSecondPeriod.values()[samplingPeriodCombo.getSelectionIndex()].getPeriod().longValue() ) );
		}
		
		samplingPeriodCombo.addSelectionListener( subSecondComboListener );
		
		samplingControl = samplingPeriodCombo;
		
		setupPage.updateResourceEstimates();
	}
	
	/**
	 * The control is chosen from the model period. For example, 500 ms builds the rate combo and
	 * selects the rate radio, while 2000 ms builds the CDateTime. updateState runs last because it
	 * needs samplingControl to be set.
	 */
	private void populate()
	{
		if ( instrument.getLoggingSamplingPeriod().getMillis() < 1000L )
		{
			createRateControl();
			
			samplingPeriodSelectionButton.setSelection( false );
			samplingRateSelectionButton.setSelection( true );
		}
		else
		{
			createPeriodControl();
			
			samplingPeriodSelectionButton.setSelection( true );
			samplingRateSelectionButton.setSelection( false );
		}
		
		updateState();	
	}
	
	@Override
	public void dispose()
	{
		isDisposed = true;
		//Dispose all children of this composite.
		disposeControls( mainComposite );
	}
	
	/**
	 * Disposes depth-first, children before their parent; any non-composite control is disposed
	 * directly.
	 */
	private void disposeControls( Control control )
	{
		if ( control instanceof Composite )
		{
			for ( Control t_control : ( (Composite) control ).getChildren() )
			{
				disposeControls( t_control );
			}
			
			control.dispose();
		}
		else
		{
			control.dispose();
		}
	}
	
	/**
	 * Relays out from the innermost composite outward so the size of a newly swapped control
	 * reaches the parent.
	 */
	private void updateLayouts()
	{
		periodComp.update();
		periodComp.layout();
		
		samplingComp.update();
		samplingComp.layout();
		
		mainComposite.update();
		mainComposite.layout();
		
		parent.update();
		parent.layout();
	}
		
	
	@Override
	public void updateState()
	{
		// While logging is enabled every input is disabled. Otherwise all are enabled, except the
		// rate radio, which depends on fast sampling. If an instrument query throws, the error is
		// logged and the controls keep whatever state they had when it threw.
		try
		{
			if ( instrument.isLoggingEnabled() )
			{
				samplingPeriodSelectionButton.setEnabled( false );
				samplingRateSelectionButton.setEnabled( false );
				
				samplingControl.setEnabled( false );
	
				batterySamplingButton.setEnabled( false );
				samplingMinButton.setEnabled( false );
			}
			else
			{
				samplingPeriodSelectionButton.setEnabled( true );
				samplingRateSelectionButton.setEnabled( instrument.hasFastSampling() && true );
				
				samplingControl.setEnabled( true );
				
				batterySamplingButton.setEnabled( true );
				samplingMinButton.setEnabled( true );
			}
		}
		catch ( RBRInstrumentException e )
		{
			debugLogger.error( e.getMessage() );
		}
	}
	
	
	/**
	 * Rebuilds the input control from the model's current period, discarding what the widget
	 * showed.
	 */
	@Override
	public void revert()
	{
		disposeControls( samplingControl );
		populate();
		updateLayouts();
	}
	
	/*
	 * Listeners and runnables.
	 */
	
	protected class BatterySamplingButtonListener extends SelectionAdapter
	{

		/**
		 * Asks the instrument for a battery-based period in milliseconds. On failure it only logs
		 * a warning, but it still rebuilds the controls from the unchanged model period.
		 */
		@Override
		public void widgetSelected( SelectionEvent e )
		{
			try
			{
				Integer samplingRate = instrument.minimizeSamplingPeriodForBatteryUsage();
				Duration optimum = new Duration( samplingRate.longValue() );
				instrument.setLoggingSamplingPeriod( optimum );
			}
			catch ( RBRInstrumentException ex )
			{
				debugLogger.warn( ex.getSeverity() + ":" + ex.getMessage() );
			}
			
			disposeControls( samplingControl );
			
			populate();
			updateLayouts();
			setupPage.updateResourceEstimates();
		}		
	}
	
	/**
	 * Polls once a second while the page's runthreads flag is set, the display is alive and this
	 * component is not disposed. The first poll only records the state, and later polls act only
	 * when the state differs from the one recorded.
	 */
	class MainUpdateThread extends Thread 
	{
		private L2State previousState = null;
		
		public void run()
		{
			while ( setupPage.runthreads && !display.isDisposed() && !isDisposed)
			{
				if  ( setupPage.refreshvalues && instrument != null )
				{	
					try {
						if ( previousState == null )
						{
							previousState = instrument.getInstrumentState();
						}
						else if ( !previousState.equals( instrument.getInstrumentState() ) )
						{
							previousState = instrument.getInstrumentState();
							display.asyncExec( new Runnable() {						
								@Override
								public void run() {
									// The widget may be disposed between posting this runnable and
									// its execution on the UI thread.
									if ( !mainComposite.isDisposed() )
									{
										updateState();
									}
								}
							});
						}
					} 
					catch (RBRInstrumentException e) 
					{
						debugLogger.error( e.getMessage() );
					}
				}
				
				try 
				{
					// A one-second poll interval; an interruption is logged and the loop carries
					// on.
					Thread.sleep( 1000L );
				} 
				catch (InterruptedException e) 
				{
					debugLogger.error( e.getMessage() );
				}
			}
		}
	}


/**
 * Automatically set the per-channel samping speed to meet but not exceed the memory
 * capacity of the instrument.  By extension, this also minimises the time between 
 * the start of one sample and the start of the next, thus also maximising samples 
 * per second.
 */
	
	protected class MinimiseSamplingPeriodListener extends SelectionAdapter
	{

		/**
		 * Spreads the samples the memory can hold across the logging window. For example, capacity
		 * 1,000,000 and 5 channels give 1,000,000 / (5 × 4) = 50,000 samples. A 10,000,000 ms
		 * window then gives an interval of 200 ms, before bursting and range limits are applied.
		 */
		@Override
		public void widgetSelected( SelectionEvent e )
		{
			Long startTime = instrument.getLoggingStartTime().toDateTime().getMillis();
			
			Long endTime = instrument.getLoggingEndTime().toDateTime().getMillis();
			Long memoryCapacity = instrument.getMemoryCapacity().longValue();
			Long channelLength = Integer.valueOf( instrument.getInstrumentChannels().length ).longValue();
			
			Long maxSamples = memoryCapacity / ( channelLength * 4L );
// For bursting, account for the burst count also
			if ( instrument.hasBursting() && instrument.isBurstingEnabled() )
			{
				// Each sample slot holds a whole burst, so the count is divided by the burst
				// count.
				maxSamples = maxSamples / instrument.getBurstingCount().intValue();
			}

				Long interval = ( endTime - startTime ) / maxSamples;

// For bursting, sampling interval cannot be within the range when [burst-interval] * [burst-count] < [sampling interval]
// Set an appropriate value (without reducing maxSamples).
				if ( ( instrument.hasBursting() && instrument.isBurstingEnabled() ) && 
						interval <= instrument.getBurstingCount().intValue() * instrument.getBurstingInterval().intValue() )
				{
					// For example, burst count 4 and burst interval 500 give 2000; an interval of
					// 1800 is ≤ 2000, so it becomes 3000 ms.
					interval = instrument.getBurstingCount().intValue() * instrument.getBurstingInterval().intValue() + 1000L;
				}

// Constrain minimum and maximum sampling intervals.

				Integer minInterval = instrument.hasFastSampling() ? 167 : 1000;
				
				// The interval is clamped between 167 ms (fast sampling) or 1000 ms, and
				// 86,400,000 ms, which is one day.
				if ( interval < minInterval )
				{
					interval = minInterval.longValue();
				}
				else if ( interval > 86400000L )
				{
					interval = 86400000L;
				}
	
				Period optimum = null;
				
				if ( interval <= 1000 )
				{
					// Up to 1sec, pick a sub-second period.
					
					optimum = new Period( 0, 0, 1, 0);
					
					// Every match overwrites optimum, so the result is the last SubSecondPeriod in
					// declaration order whose period is at least interval. If none matches, it
					// stays at one second.
					for ( SubSecondPeriod subSecond : SubSecondPeriod.values() )
					{
						if ( interval <= subSecond.getPeriod().intValue() )
						{
							optimum = new Period( 0, 0, 0, subSecond.getPeriod().intValue() );
						}
					}
				}
				else
				{
					// Rounds up to whole seconds: 2500 ms gives 2, and since 2000 < 2500 the
					// result is 3 s.
					int seconds = interval.intValue() / 1000;
					if ( seconds * 1000 < interval )
					{
						// Round up
						seconds = seconds + 1;
					}
					
					optimum = new Period( 0, 0, seconds, 0 );
				}
				
				instrument.setLoggingSamplingPeriod( optimum.toStandardDuration() );
				
				disposeControls( samplingControl );
				
				populate();
				updateLayouts();
				setupPage.updateResourceEstimates();
		}		
	}
	
	
	/*
	 * Listeners
	 */
	
	private class SamplingPeriodSelectionListener extends SelectionAdapter
	{
		/**
		 * SWT sends selection events to both the radio being cleared and the one being set. The
		 * guard acts only when the period radio becomes selected while the combo is showing.
		 * Swapping the current and previous periods lets toggling back restore the earlier value;
		 * createPeriodControl then raises it to at least one second.
		 */
		public void widgetSelected(SelectionEvent event)
		{
			if ( samplingPeriodSelectionButton.getSelection() && samplingControl != null && samplingControl instanceof Combo )
			{
				
				//Swap in and out the previous sampling period
				
				Duration currentPeriod = instrument.getLoggingSamplingPeriod();
				Duration fallbackPeriod = instrument.getPreviousSamplingPeriod();

				instrument.setLoggingSamplingPeriod( fallbackPeriod );
				instrument.setPreviousSamplingPeriod( currentPeriod );
				
				disposeControls( samplingControl );
				
				createPeriodControl(); 
				
				updateLayouts();
			}
		}		
	}
	
	private class SamplingRateSelectionListener extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent event)
		{
			// Mirror of the period listener. It acts only when the rate radio becomes selected
			// while the CDateTime is showing, and swaps the current and previous periods before
			// building the combo.
			if ( samplingRateSelectionButton.getSelection() && samplingControl != null && samplingControl instanceof CDateTime )
			{
				//Swap in and out the previous sampling period for the rate conrol
				
				Duration currentPeriod = instrument.getLoggingSamplingPeriod();
				Duration fallbackPeriod = instrument.getPreviousSamplingPeriod();

				instrument.setLoggingSamplingPeriod( fallbackPeriod );
				instrument.setPreviousSamplingPeriod( currentPeriod );
				
				disposeControls( samplingControl );
				
				createRateControl(); 
				
				updateLayouts();
			}
		}
	}
	
	private class PeriodChangeListener extends SelectionAdapter
	{
		/**
		 * Notifications from the model are suppressed while the period and estimates are updated,
		 * then switched back on.
		 */
		public void widgetSelected(SelectionEvent event)
		{
			instrument.suppressNotifications( true );
			
			Duration selection = ((CDateTime)samplingControl).getSelection();
			
			// Truncate any millisecond sampling period down to one second resolution.
			Duration newPeriod = new Duration( ( selection.getMillis() / 1000L ) * 1000L );
			
			instrument.setLoggingSamplingPeriod( newPeriod );
			
			setupPage.updateResourceEstimates();
			
			instrument.suppressNotifications( false );
		}
	}
	
	private class SubSecondComboListener extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent event)
		{
			// The combo index maps to the enum through values(), matching the order in which the
			// items were added.
			instrument.setLoggingSamplingPeriod( 
					new Duration( SubSecondPeriod.values()[ ( (Combo)samplingControl).getSelectionIndex() ].getPeriod().longValue() ) );
			
			setupPage.updateResourceEstimates();
		}
	}

}

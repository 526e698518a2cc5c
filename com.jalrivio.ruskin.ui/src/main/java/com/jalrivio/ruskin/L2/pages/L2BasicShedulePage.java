/*
 * Builds a scheduling form with a sampling-rate slider and an end date and time picker that drive
 * each other. Moving the slider turns its position into a sample period, shows that period as
 * text, and sets the end to now plus the time needed to fill the instrument's memory at that
 * period. Picking an end date does the reverse: it derives the period that would fill memory by
 * then and moves the slider to match. Both directions size memory in samples as capacity divided
 * by four bytes per channel, and both cap the end at the last second of 2099.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.common.Log4JLogger;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.LocalDateTime;

/**
 * 
 * L2BasicShedulePage creates the actual scheduling screen of the UI
 * 
 *
 */
public class L2BasicShedulePage extends FormPage {
	
	
	//Background color
	private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	//debugging
	private Logger debugLogger = Log4JLogger.getClientLogger();	
	
	protected ClientL2Model instrument;
    private Composite parent;
      
    /**
     * Label under the slider showing the current period, such as "6Hz" or, for 60,000 ms, "1
     * minutes".
     */
    protected Label samplingRate;
    protected Scale scale;
    protected DateTime endLoggingDate;
    protected DateTime endLoggingTime;
    
    protected ScaleListener scaleListener = new ScaleListener();
	protected EndDateListener endDateListener = new EndDateListener();

    
	
	/**
	 * Keeps the model used for memory capacity and channel count; the widgets are created later,
	 * when the form framework calls createFormContent.
	 */
	public L2BasicShedulePage(FormEditor editor, String id, String title, ClientL2Model instrument) {
		super(editor, id, title);
		this.instrument = instrument;
	}


	/**
	 * Lays out a single-column composite holding the slider section above the end date/time
	 * section.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {

		ScrolledForm form = managedForm.getForm();
		
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.marginWidth = 0; 
		buttonLayout.verticalSpacing = 0;
		buttonLayout.marginHeight = 0;

		form.getBody().setLayout(buttonLayout);
		// The same layout object is applied to both the form body and its parent, giving both zero
		// margins and spacing.
		form.getParent().setLayout(buttonLayout);
		
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		parent = managedForm.getToolkit().createComposite(form.getBody());

		GridLayout compLayout = new GridLayout(); 
		compLayout.numColumns = 1;
		compLayout.verticalSpacing = 0;
		compLayout.marginWidth = 0;
		compLayout.marginTop = 5;
		compLayout.marginHeight = 0;

		parent.setLayout(compLayout);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		createScaleSection(parent);	
		
		createEndDateTimeSection(parent);
	}
	
	
	/**
	 * Generates the scale based UI elements
	 * 
	 * @param parent
	 */
	protected void createScaleSection(Composite parent) {
		
		Composite comp = new Composite(parent, SWT.BORDER);
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		GridLayout gLay = new GridLayout();
		gLay.numColumns = 1;
		comp.setLayout(gLay);
		comp.setLayoutData(data);
		comp.setBackground(WHITE);
		
		// Positions 0, 1 and 2 stand for 166, 250 and 500 ms. Each position n from 3 up stands for
		// n − 2 seconds, so 3 is one second and 86402 is 86,400 seconds.
		scale = new Scale(comp, SWT.BORDER);
			
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		scale.setLayoutData(data);
			
		// max 86402, i.e. 24 hours between samples
		scale.setMaximum(86402);
			
		// min 0 is the fastest rate (6Hz)
		scale.setMinimum(0);
		scale.setIncrement(1);
		
		// A page step moves 500 positions, which is 500 seconds once past position 2.
		scale.setPageIncrement(500);
		
		scale.addSelectionListener(scaleListener);
		scale.setBackground(WHITE);
		
		samplingRate = new Label(comp, SWT.NONE);
		samplingRate.setText("TESTING THIS THING                ");
		samplingRate.setBackground(WHITE);
	}
	
	
	/**
	 * A two-column row with the date picker beside the time picker; both report to the same
	 * listener.
	 */
	protected void createEndDateTimeSection(Composite parent) {
		Composite comp = new Composite(parent, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		
		GridLayout gLay = new GridLayout();
		gLay.numColumns = 2;
		comp.setLayout(gLay);
		comp.setLayoutData(data);
		comp.setBackground(WHITE);
		
		endLoggingDate = new DateTime(comp, SWT.DATE | SWT.BORDER);
		endLoggingDate.addSelectionListener(endDateListener);
		endLoggingTime = new DateTime(comp, SWT.TIME | SWT.BORDER);
		endLoggingTime.addSelectionListener(endDateListener);
		
		LocalDateTime ldt = new LocalDateTime();
		// Joda months run 1–12, while the SWT DateTime month is zero-based, hence the minus one;
		// both pickers start at the current local date and time.
		endLoggingDate.setDate(ldt.toDateTime().getYear(), ldt.toDateTime().getMonthOfYear() - 1, ldt.toDateTime().getDayOfMonth());
		endLoggingTime.setHours(ldt.toDateTime().getHourOfDay());
		endLoggingTime.setMinutes(ldt.toDateTime().getMinuteOfHour());
		endLoggingTime.setSeconds(ldt.toDateTime().getSecondOfMinute());
	}

	
	/**
	 * given the end date/time, calculate the scale slider selection value
	 * whose sample period fills the instrument memory by then.
	 *
	 * @param endDateTimeMillis
	 * @return the numeric selector option on the UI
	 */
	protected Integer calculateScaleSelection(Long endDateTimeMillis) {
		// "Now" is read afresh, so the result depends on when the call runs.
		LocalDateTime ldt = new LocalDateTime();
		Long memoryCapacity = instrument.getMemoryCapacity().longValue();
		Long numberOfChannels = Integer.valueOf(instrument.getInstrumentChannels().length).longValue();
		// Four bytes per channel per sample; 8,000,000 bytes and 2 channels give 1,000,000
		// samples. A capacity below channels × 4, or zero channels, makes a divisor zero, and the
		// long division throws ArithmeticException.
		Long numberOfSamples = memoryCapacity / (numberOfChannels * 4L);
		
		// The milliseconds left until the end are spread over every sample; an end in the past
		// gives a negative period, which falls to position 0.
		Long samplePeriod = (endDateTimeMillis - ldt.toDateTime().getMillis()) / numberOfSamples;
		
		// Periods under 166 ms map to 0, 166–249 to 1 and 250–499 to 2. Periods of 500–999 fall
		// through to the final formula, where integer division gives 0 + 2, so position 2.
		if (samplePeriod < 1000) {
			if (samplePeriod < 166) {
				return 0;
			} else if (samplePeriod < 250) {
				return 1;
			} else if (samplePeriod < 500){
				return 2;
			}
		} else {
			// Capped at 24 hours, so the position never passes the slider maximum of 86402.
			if (samplePeriod > 86400000){
			    samplePeriod = 86400000L;
			}
		}
		
		// Whole seconds, truncated, plus 2. With 30 days ahead and 1,000,000 samples the period is
		// 2,592 ms, giving 2 + 2 = 4, which calculateSamplingRate turns back into 2,000 ms.
		return (samplePeriod.intValue() / 1000) + 2;
	}
	
	
	/**
	 * takes the scale slider number and figures out an appropriate sample rate period for use with
	 * the UI and with the log interval on the instrument
	 * @param selection
	 * @return long sampleRate (millis)
	 */
	protected Long calculateSamplingRate(Integer selection) {
		// Inverse of the mapping in calculateScaleSelection. The default branch reads the slider
		// directly instead of selection, so it agrees with the argument only when that is the
		// slider's current value, as both listeners pass.
		Long sampleRate;
		switch (selection) {
			case 0:
				sampleRate = 166L;
				break;
			case 1:
				sampleRate = 250L;
				break;
			case 2:
				sampleRate = 500L;
				break;
			default:
				// (n − 2) × 1000 is computed in int; at the maximum of 86402 it is 86,400,000,
				// within int range.
				sampleRate = new Long((scale.getSelection() - 2) * 1000);
				break;
		}
		
		return sampleRate;
	}

	
	/**
	 * Whole-second periods are written as hours, minutes and seconds, leaving out zero parts;
	 * 3,661,000 ms gives "1 hours 1 minutes 1 seconds" and 7,200,000 ms gives "2 hours".
	 * Sub-second remainders of 166, 250 and 500 become 6Hz, 4Hz and 2Hz, and any other remainder,
	 * or a period of zero, yields an empty string.
	 */
	protected String getSamplingRateText(Long millisTime) {
		String samplingRateText = "";
		// Equal to millisTime % 1000 on the int value.
		Integer remainderMillis = millisTime.intValue() - (Integer.valueOf(millisTime.intValue()).intValue() / 1000 * 1000);
		
		if (remainderMillis == 0) {
			Integer hours = 0, minutes = 0;
			Integer seconds = millisTime.intValue() / 1000;

			if (seconds >= 3600) {
				hours = seconds / 3600;
				seconds = seconds - (hours * 3600);
				samplingRateText = "" + hours + " hours";
			}
			if (seconds >= 60) {
				// A space goes between parts only when an earlier part was written.
				if (hours != 0){
					samplingRateText += " ";
				}
				minutes = seconds / 60;
				seconds = seconds - (minutes * 60);
				samplingRateText += minutes + " minutes";
			}
			if (seconds != 0) {
				if (hours != 0 || minutes != 0){
					samplingRateText += " ";
				}
				samplingRateText += "" + seconds + " seconds";
			}
		} else {
			switch (remainderMillis) {
				case 166:
					samplingRateText = "6Hz";
				break;
			case 250:
				samplingRateText = "4Hz";
				break;
			case 500:
				samplingRateText = "2Hz";
				break;
			default:
				break;
			}
		}

		return samplingRateText;
	}
	

	/**
	 * Sets the end pickers to now plus sampleRate × the number of samples memory holds. For
	 * example, 1000 ms × 1,000,000 samples puts the end 1,000,000,000 ms, about 11.6 days, ahead.
	 * Ends in 2100 or later are clamped to 23:59:59 on 31 December 2099, with month 11 because SWT
	 * counts months from zero.
	 */
	protected void maximizeLoggingDuration(Long sampleRate) {
		debugLogger.info("maximising length of schedule");
		Long startDateTimeMillis = new LocalDateTime().toDateTime().getMillis();
		Long memoryCapacity = instrument.getMemoryCapacity().longValue();
	    int numChannels = Integer.valueOf(instrument.getInstrumentChannels().length);
	    Long channelCount = (long) numChannels;
		Long numberOfSamples = memoryCapacity / (channelCount * 4L);
		Long sampleInterval = sampleRate * numberOfSamples;
		Long endDateTimeMillis = startDateTimeMillis + sampleInterval;
		LocalDateTime endDateTime = new LocalDateTime(endDateTimeMillis);
		if (endDateTime.getYear() >= 2100 ) {
			endLoggingDate.setDate(2099, 11, 31);
			endLoggingTime.setTime(23, 59, 59);
			// The logged month is SWT's zero-based value, so December prints as 11.
			debugLogger.fatal("writing new end time: " + endLoggingDate.getYear() + "/" + endLoggingDate.getMonth() + "/" + endLoggingDate.getDay());
		} else {
			// SWT months are zero-based
			endLoggingDate.setDate(endDateTime.getYear(), endDateTime.getMonthOfYear() - 1, endDateTime.getDayOfMonth());
			endLoggingTime.setTime(endDateTime.getHourOfDay(), endDateTime.getMinuteOfHour(), endDateTime.getSecondOfMinute());
			debugLogger.fatal("writing new end time: " + endDateTime);
		}
	}

	
    /**
     * Slider to end date: the end is recomputed on every user move of the slider.
     */
    protected class ScaleListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            Long sampleRate = calculateSamplingRate(scale.getSelection());
            
            samplingRate.setText(getSamplingRateText(sampleRate));
            
            maximizeLoggingDuration(sampleRate);
        }
    }
    
    /**
     * End date to slider. Years after 2099 are first reset to 31 December 2099, 23:59:59. Calendar
     * months are zero-based like SWT's, so the picker values go in unchanged.
     */
    protected class EndDateListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
		    if (endLoggingDate.getYear() > 2099) {
				endLoggingDate.setYear(2099);
				endLoggingDate.setMonth(11);
				endLoggingDate.setDay(31);
				endLoggingTime.setTime(23, 59, 59);
			}
		    Calendar calendar = Calendar.getInstance();
		    calendar.set(endLoggingDate.getYear(),endLoggingDate.getMonth(),endLoggingDate.getDay(),endLoggingTime.getHours(),endLoggingTime.getMinutes(),endLoggingTime.getSeconds());  
		    Long endDateTimeMillis = calendar.getTimeInMillis();             				
		    Integer scaleSelection = calculateScaleSelection(endDateTimeMillis);
		    // In SWT, setting the slider from code does not fire its selection listener, so
		    // maximizeLoggingDuration does not run and the chosen end date stays; the label is
		    // refreshed by hand instead.
		    scale.setSelection(scaleSelection);
		    
		    Long sampleRate = calculateSamplingRate(scale.getSelection());
		    samplingRate.setText(getSamplingRateText(sampleRate));
        }
    }
    

}

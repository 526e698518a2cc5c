/*
 * Lets the user pick one time slice of an RSK dataset that holds too many samples to open at once.
 * createDialogArea estimates the logging duration from the sample count and sampling mode, splits
 * it into numOfChunks equal, back-to-back ranges starting at the first stored timestamp, and shows
 * one radio button per range. The choice is passed back by changing the supplied dataset: the
 * first range is written to it while the dialog area is built, and RadioListener overwrites the
 * chunk start, chunk end and "_setN" filename whenever the selection changes. The listener indexes
 * chunks and radioButtons, which createDialogArea fills.
 */
package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This dialog is used to choose a chunk of an RSK database file to read
 */
public class L2RSKReadChunkDialog extends TitleAreaDialog {

	// 	Dialog OK and cancel buttons
	private Button okButton;

	private Button cancelButton;

	private RadioListener radioListener;

	// Array of radio buttons - set by user and set for closing dialog
	private Button[] radioButtons;

	// Dataset parts chunks
	private Chunk[] chunks;
	// 	Date formats for showing start and end times
	static final String simpledateformat = "dd/MMM/yyyy HH:mm:ss";
	/**
	 * Shared by the logging start and end labels and by every radio button label.
	 */
	final DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern(simpledateformat);
	// Ruskin 2 dataset to be imported
	private L2Dataset dataset;

	/**
	 * Sizes both arrays and divides the duration; a value of zero makes the Long division in
	 * createDialogArea throw ArithmeticException.
	 */
	private Integer numOfChunks;

	public L2RSKReadChunkDialog(Shell parentShell, L2Dataset dataset, int numOfChunks) {

		super(parentShell);
		// Modal with a title bar and close box but no resize style, so the scrolled list below has
		// a fixed viewport.
		setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
		this.dataset = dataset;
		this.numOfChunks = numOfChunks;
		radioListener = new RadioListener();

	}

	@Override
	protected Control createContents(Composite parent) {
		
		Control control = super.createContents(parent);
		getShell().setText("Load dataset parts");
		setTitle("Too many datapoints to open all at once. \r\n" 
				+ "Please select a portion of the dataset to open.");
		return control;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		// Start and end times labels
		Label label = new Label(composite, SWT.NONE);
		label.setText("Logging start: " + datetimeformatter.print(dataset.getLoggingStart()));
		label = new Label(composite, SWT.NONE);
		label.setText("Logging end: " + datetimeformatter.print(dataset.getLoggingEnd()));
		Long duration;
		radioButtons = new Button[numOfChunks];
		chunks = new Chunk[numOfChunks];
		// Chunks begin at the first stored timestamp rather than at getLoggingStart, so the
		// timestamp list must not be empty.
		LocalDateTime startTime = new LocalDateTime(dataset.getTimestamps().get(0).getTime());
		// Get duration of file
		if (dataset.getSamplingMode().equals(L2SamplingMode.BURST)
				|| dataset.getSamplingMode().equals(L2SamplingMode.WAVE)) {
			// Number of whole bursts times the burst interval, used as milliseconds below; a
			// partial burst is dropped, e.g. 1000 samples with a burst count of 8 and interval
			// 60000 gives 125 * 60000 = 7,500,000.
			duration = (dataset.getNSamples() / dataset.getBurstingCount().longValue())
					* dataset.getBurstingInterval().intValue();
		} else {
			// Sub-second periods are converted through samples per second, so the result is whole
			// seconds times 1000 and leftover samples are dropped.
			if (dataset.getSamplePeriod().getMillis() < 1000) {
				// handle special case for 167ms and 333ms sample periods
				if (dataset.getSamplePeriod().getMillis() == 167) {
					// 167 and 333 do not divide 1000 evenly (1000 / 167 would be 5), so 6 and 3
					// samples per second are used instead.
					duration = (dataset.getNSamples() / 6) * 1000L;
				} else if (dataset.getSamplePeriod().getMillis() == 333) {
					duration = (dataset.getNSamples() / 3) * 1000L;
				} else {
					// For example, 250 ms gives 4 samples per second, so 10 samples give (10 / 4)
					// * 1000 = 2000 ms.
					duration = (dataset.getNSamples() / (1000L / dataset.getSamplePeriod().getMillis())) * 1000L;
				}
			} else {
				// Periods of one second or more are exact: 3600 samples at 1000 ms give 3,600,000
				// ms.
				duration = (dataset.getNSamples() * dataset.getSamplePeriod().getMillis());
			}
		}
		
		// Integer division drops the remainder, e.g. 10,000,003 / 4 = 2,500,000, so the last chunk
		// ends a few milliseconds before the estimated end.
		Long durationMs = duration / numOfChunks;
		ScrolledComposite scrolling = new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		Composite selectionComp = new Composite(scrolling, SWT.NONE);
		// create a layout for the composite
		GridLayout layout = new GridLayout(1, true);
		selectionComp.setLayout(layout);
		GridData g = new GridData(SWT.FILL, SWT.TOP, false, false);
		selectionComp.setLayoutData(g);
		scrolling.setContent(selectionComp);
		for (int i = 0; i < numOfChunks.intValue(); i++) {
			// first calc the end time of the chunk
			if (i == 0) {
				chunks[i] = new Chunk(startTime, startTime.plus(new Duration(durationMs.longValue())));
			} else {
				// Each chunk starts where the previous one ended, so the ranges are contiguous;
				// index i matches radioButtons[i] and label "Set i+1".
				chunks[i] = new Chunk(chunks[i - 1].getEndTime(),
						chunks[i - 1].getEndTime().plus(new Duration(durationMs.longValue())));
			}
			final Button radiobutton = new Button(selectionComp, SWT.RADIO);
			radiobutton.setText("Set " + (i + 1) +
					": Start: " + datetimeformatter.print(chunks[i].getStartTime())
					+ "  End: " + datetimeformatter.print(chunks[i].getEndTime()));
			if (i == 0) {
				// setSelection does not fire a selection event, so the default choice is written
				// to the dataset directly below.
				radiobutton.setSelection(true);
				// set the first one as being the selected, but we'll check in the listener
				dataset.setChunkStartTime(chunks[i].getStartTime());
				dataset.setChunkEndTime(chunks[i].getEndTime());
				// Case-insensitive replacement of every ".rsk", e.g. "dive.RSK" becomes
				// "dive_set1.rsk"; the listener later cuts at the last "_" to change the set
				// number.
				dataset.setFilename(dataset.getFilename().replaceAll("(?i)\\.rsk", "_set" + (i + 1) + ".rsk"));
			}
			radiobutton.addSelectionListener(radioListener);
			radioButtons[i] = radiobutton;
		}

		selectionComp.setVisible(true);
		scrolling.setVisible(true);

		scrolling.setExpandHorizontal(true);
		scrolling.setExpandVertical(true);
		// The content's natural size becomes the scroll minimum, and the viewport is that width
		// with a fixed height of 200 pixels.
		Point point = selectionComp.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrolling.setMinSize(point);
		GridData g1 = new GridData(point.x, 200);
		scrolling.setLayoutData(g1);

		composite.pack();
		return composite;
	}


	/**
	 * Holds one range's start and end; both are set only in the constructor.
	 */
	private class Chunk {
		private LocalDateTime startTime;
		private LocalDateTime endTime;

		public Chunk(LocalDateTime startT, LocalDateTime endT) {
			startTime = startT;
			endTime = endT;
		}

		public LocalDateTime getStartTime() {
			return startTime;
		}

		public LocalDateTime getEndTime() {
			return endTime;
		}
	}

	private class RadioListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent evtRadio) {
			for (int i = 0; i < radioButtons.length; i++) {
				// SWT fires radio events for both the button being cleared and the one being set,
				// so the loop looks for the selected button, and both events write the same
				// values.
				if (radioButtons[i].getSelection()) {
					dataset.setChunkStartTime(chunks[i].getStartTime());
					dataset.setChunkEndTime(chunks[i].getEndTime());
					// update the filename to have the correct _chunk number
					String newFilename = dataset.getFilename().substring(0, dataset.getFilename().lastIndexOf("_"));
					dataset.setFilename(newFilename + "_set" + (i + 1) + ".rsk");
					break;
				}
			}
		}
	}
}

/*
 * Shows a live temperature-calibration plot for one registered instrument by polling its bath
 * readings from a database and appending them to a three-channel chart dataset. setInstrumentName
 * looks the instrument up in the registry, registers the view as registry listener and mediator
 * colleague, and calls addInstrumentPlot, which builds the dataset and starts a background thread
 * running TCalReadDataRunnable. That thread fetches readings newer than its previous query every
 * fetchingPeriod seconds, hands each row to the UI thread with syncExec, then posts one
 * asynchronous refresh per batch. Mediator requests and workbench selections naming the same
 * instrument instance bring the view to the front, and dispose undoes both registrations.
 */
package com.jalrivio.ruskin.ui.views.liveplot.tcal;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.calibration.ITCalRegistryListener;
import com.jalrivio.ruskin.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.charting.views.AbstractPlotView;
import com.jalrivio.ruskin.charting.views.side.AbstractSideComposite;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.charting.views.tcal.TCalLiveDataComposite;
import com.jalrivio.ruskin.ui.views.l10n.Messages;
import com.jalrivio.ruskin.views.liveplot.LivePlotView;

import java.util.Date;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.jfree.data.xy.XYSeriesCollection;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class TCalLivePlotView extends LivePlotView implements ITCalRegistryListener {
	public final static String ID = "TCalLivePlotView";

	/**
	 * Instrument found by setInstrumentName; null before that, if the name is unknown, and after
	 * dispose.
	 */
	private ClientTCalModel tcalInstrument;

	@Override
	protected AbstractSideComposite getDataComposite() {
		return new TCalLiveDataComposite(mainComposite, SWT.NONE, panel, isLive);
	}

	@Override
	public void addInstrumentPlot() throws RBRFatalException, RBRErrorException, RBRWarningException {

		getViewSite().getActionBars().getToolBarManager();

		debugLogger.info("LIVEPLOT START");

		TCalRuskinDataset dataset = new TCalRuskinDataset();

		// Channel order is bath reading, SPRT reading, setpoint; the read loop maps database
		// channel i to engineering channel i and subtracts the offset from every index except 0,
		// so reordering these changes which series is corrected.
		RuskinChannel c = RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey());
		c.setDescription("bathReading");
		// keyed as the loggers' channels are: the chart takes no two series of one key
		c.setKey("1: " + c.getType().getCalibrationName());
		dataset.addChannel(c);

		c = RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey());
		c.setDescription("sprtReading");
		c.setKey("2: " + c.getType().getCalibrationName());
		dataset.addChannel(c);

		c = RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey());
		c.setDescription("Setpoint");
		c.setKey("3: " + c.getType().getCalibrationName());
		dataset.addChannel(c);

		dataset.setLoggerModel("TCal");
		dataset.setLoggerSerial(999999);
		dataset.setHostTime(new LocalDateTime());
		dataset.setLoggerTime(new LocalDateTime());
		dataset.setLoggingStart(new LocalDateTime());
		dataset.setSamplePeriod(new Duration(4000));

		// Must equal the number of channels added above, because the read loop sizes its arrays
		// and loops by this count.
		numChannels = 3;

		// The overridden setDataset returns without storing anything when panel is null.
		setDataset(dataset);

		// Both flags are set before the thread starts, so the loop condition holds on its first
		// check.
		isLiveModeStreaming = true;
		runthreads = true;

		enableActions(false);

		// No reference to the thread is kept; it ends on its own when runthreads is cleared, the
		// view is disposed or the workbench closes.
		Thread thread = new Thread(getReadDataRunnable());
		thread.start();

	}

	@Override
	public void setInstrumentName(String name) {
		// An unknown name yields null, which skips the listener and plot but not the mediator
		// registration below.
		tcalInstrument = (ClientTCalModel) TCalInstrumentManager.getSingleton().getRegistry().getInstrument(name);

		try {
			if (tcalInstrument != null) {
				TCalInstrumentManager.getSingleton().getRegistry().addRegistryListener(this);

				addInstrumentPlot();
			}

		} catch (RBRInstrumentException e) {
			// Only RBRInstrumentException is caught here; it is logged and the view still joins
			// the mediator.
			debugLogger.error(e.getSeverity() + ":" + e.getMessage());
		}

		// add to mediator
		MediatorManager.getInstance().getMediator(tcalInstrument).addColleague(this);
	}

	public ClientTCalModel getTCalInstrument() {
		return tcalInstrument;
	}

	@Override
	public void performRequest(IRequest request) {
		// Ignore requests coming from plot views
		if (request.getSource() instanceof AbstractPlotView) {
			return;
		}

		// Only the first element of the request's selection list is examined.
		Object selectionObject = request.getSelectionObject().get(0);

		if (selectionObject instanceof ITCalInstrument) {
			ITCalInstrument selectedTCalInstrument = (ITCalInstrument) selectionObject;

			if (selectedTCalInstrument != null) {
				// This is an identity check: only the exact registered instance brings this view
				// to the front; its deletion does not (the views' global colleague closes the view).
				if (selectedTCalInstrument == this.getTCalInstrument() && request.getType() != Request.RequestType.DELETION) {
					this.getSite().getPage().bringToTop(this);
				}
			}
		}
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection iss = (IStructuredSelection) selection;

			// Multi-element selections are ignored even if one element is this view's instrument.
			if (iss.size() == 1) {
				Object adaptable = iss.getFirstElement();

				if (adaptable instanceof IAdaptable) {
					ITCalInstrument selectedInstrument = ((IAdaptable) adaptable).getAdapter(ITCalInstrument.class);

					if (selectedInstrument != null) {
						if (selectedInstrument == this.getTCalInstrument()) {
							this.getSite().getPage().bringToTop(this);
						}
					}
				}
			}
		}
	}

	@Override
	public void dispose() {
		// The mediator is looked up by tcalInstrument, so clearing the field must stay the last
		// step.
		super.dispose();

		// remove listener
		TCalInstrumentManager.getSingleton().getRegistry().removeRegistryListener(this);

		// remove from mediator
		MediatorManager.getInstance().getMediator(tcalInstrument).removeColleague(this);

		tcalInstrument = null;
	}

	//
	// Allow adaption to the TCal instrument and the chart panel
	//
	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		// isInstance(null) is false, so with no instrument set the lookup falls through to the
		// chart panel and then to the platform adapter manager.
		if (adapter.isInstance(this.getTCalInstrument())) {
			return this.getTCalInstrument();
		}

		if (adapter.isInstance(this.getChartPanel())) {
			return this.getChartPanel();
		}

		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	//
	// ITCalRegistryListener Implementation
	//
	public void instrumentAdded(ITCalInstrument instrument) {
		// Do nothing
	}

	/**
	 * Registry changes trigger no action here; removing the instrument does not stop the read
	 * thread.
	 */
	public void instrumentRemoved(ITCalInstrument instrument) {
		// Do nothing
	}

	public void setDataset(TCalRuskinDataset dataset) {
		if (panel == null) {
			// Should not be null at point of trying to set its dataset
			return;
		}

		// Calibration points and standard sample size are copied from the dataset before the
		// superclass stores it.
		setCalibrationPoints(dataset.getCalibrationPoints());

		setStdSampleSize(dataset.getStdSampleSize());

		// Do super's method

		super.setDataset(dataset);
	}

	@Override
	protected Runnable getReadDataRunnable() {
		return new TCalReadDataRunnable();
	}

	public class TCalReadDataRunnable implements Runnable {
		private final String LIVE_DATA = Messages.LivePlotView_LIVE_DATA;
		IWorkbench workbench;

		public TCalReadDataRunnable() {
			// Captured on the constructing thread so the background loop can test isClosing
			// without touching the site.
			workbench = getSite().getWorkbenchWindow().getWorkbench();
		}

		public void run() {

			// for tcal
			Date latestDate = null;
			Date oldDate = null;
			Double[] innerTcal = null;

			// Seconds; the sleep below multiplies by 1000, so 5 gives a 5000 ms pause between
			// queries.
			fetchingPeriod = 5;
			debugLogger.info("Live plot sampling period: " + samplingPeriod + "s");
			IDataset dataset = getDataset();
			DatabaseWriter databaseWriter = new DatabaseWriter();
			IDataset tcaliDataset = null;
			// IDs and the model are read once, so dispose clearing tcalInstrument does not affect
			// the running loop.
			String bathID = tcalInstrument.getBathID();
			String sprtId = tcalInstrument.getSPRTID();
			final ClientTCalModel tcalModel = tcalInstrument;

			
			while (runthreads && !isDisposed && !workbench.isClosing()) {
				// While channel 0 is empty the else branch asks for the last three hours,
				// 3*60*60*1000 = 10,800,000 ms before now; an empty answer leaves it empty, so the
				// next pass asks again. Once data exists, each query starts one millisecond after
				// the previous end time.
				if (dataset != null && !dataset.getMeasuredChannel(0).isEmpty()) {
					latestDate = new Date();

					tcaliDataset = databaseWriter.retrieveBathData(oldDate.getTime() + 1, latestDate.getTime(), bathID, sprtId);
					oldDate = latestDate;
				} else {
					// no data yet: fetch the last three hours
					oldDate = new Date();
					tcaliDataset = databaseWriter.retrieveBathData(oldDate.getTime() - 3 * 60 * 60 * 1000, oldDate.getTime(), bathID, sprtId);

				}

				if (tcaliDataset != null && !tcaliDataset.getMeasuredChannel(0).isEmpty()) {
					// The row count comes from channel 0 and every channel is read at the same
					// index, so the fetched dataset must hold equal counts per channel.
					int limit = tcaliDataset.getMeasuredChannel(0).getItemCount();
					// Allocated once per batch and overwritten per row; this is workable only
					// because syncExec blocks until the UI thread has consumed the row.
					final Double[][] array = new Double[numChannels][];
					for (int tcalIndex = 0; tcalIndex < limit; tcalIndex++) {
						boolean needsRedraw = false;
						// Only the last row of a batch requests a redraw; with limit 4, rows 0 to
						// 2 pass false and row 3 passes true.
						if (tcalIndex == limit - 1) {
							needsRedraw = true;
						}
						double offset = 0;
						// Read on every row, so toggling the offset takes effect mid-batch. With
						// offset 0.02 an SPRT reading of 25.000 is stored as 24.980, while channel
						// 0 keeps its raw value.
						if (tcalModel.isUsingOffset()) {
							offset = tcalModel.getOffset();
						}
						for (int tcalChannels = 0; tcalChannels < numChannels; tcalChannels++) {

							// A fresh pair per channel keeps array entries from sharing one
							// object.
							innerTcal = new Double[2];

							innerTcal[0] = tcaliDataset.getMeasuredChannel(tcalChannels).getDataItem(tcalIndex).getXValue();
							if (tcalChannels != 0)
								innerTcal[1] = tcaliDataset.getMeasuredChannel(tcalChannels).getDataItem(tcalIndex).getYValue() - offset;
							else
								innerTcal[1] = tcaliDataset.getMeasuredChannel(tcalChannels).getDataItem(tcalIndex).getYValue();

							array[tcalChannels] = innerTcal;

						}
						final boolean needRedraw = needsRedraw;

						getSite().getShell().getDisplay().syncExec(new Runnable() {
							public void run() {

								// avoid crash on disposed view !
								if (!isDisposed && !workbench.isClosing()) {

									for (int channelIndex = 0; channelIndex < numChannels; channelIndex++) {
										MeasuredChannel channel = (MeasuredChannel) getDataset().getEngineeringChannel(channelIndex);
										channel.add(array[channelIndex][0].doubleValue(), array[channelIndex][1].doubleValue(), needRedraw);

										// remove stale data, keeping at most 86400 samples
										
										int maxItems = 60 * 60 * 24 * 1;
										// Removing index 0 drops the oldest points first until
										// 86400 remain.
										while (channel.getItemCount() > maxItems) {
											channel.remove(0);
										}
									}
								}
							}
						});

					}

					// Display changed, fire refresh event
					getSite().getShell().getDisplay().asyncExec(new Runnable() {
						// Runs asynchronously so the poll thread does not wait for the repaint; it
						// fires once per batch rather than per row.
						public void run() {
							// avoid crash on disposed view !
							if (!isDisposed && !workbench.isClosing()) {

								((XYSeriesCollection) panel.getChart().getXYPlot().getDataset(0)).getSeries(0).fireSeriesChanged();
								panel.fireDisplayChanged(DisplayChangeEventType.GENERAL);
								// fit the temperature axis to the readings, as the loggers' live plot does
								if (!panel.isZoomed())
									panel.adjustRange();
							}
						}
					});
				} else {
					// Both a null and an empty result land here, and the loop still sleeps before
					// retrying.
					debugLogger.warn("NULL data received");
				}

				try {
					// Interruption only cuts the sleep short; the loop stops only through its own
					// conditions.
					Thread.sleep(fetchingPeriod * 1000);
				} catch (InterruptedException e) {
					// nothing to do here
				}
			}

			try {

				// After the loop ends, and only when the inherited instrument exists with hardware
				// streaming off while live streaming is flagged, one cached sample is read and
				// each channel gets a point at that time with no y value.
				if ((instrument != null) && (instrument.isStreamingEnabledHW() == false) && isLiveModeStreaming) {
					// only do if slow-fetching

					Object[] sampleObj = null;
					try {
						sampleObj = instrument.getHWCachedSampleAllChannels();
					} catch (RBRFatalException e) {
						// A fatal error reports and returns, so no point is appended.
						instrument.iwh.notifyClientProblem("Fatal Error", e.getMessage());
						debugLogger.error("fatal error - getCachedSampleAllChannels()");
						return;
					} catch (RBRInstrumentException e) { // TODO Handle better

						// Other instrument errors are reported, leaving sampleObj null so nothing
						// is appended.
						instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
					}

					if (sampleObj != null) {
						// The first element of the cached sample is a timestamp held as a string.
						long time = Long.parseLong((String) sampleObj[0]);

						for (int channelIndex = 0; channelIndex < numChannels; ++channelIndex)
							getDataset().getEngineeringChannel(channelIndex).add(time, null, false);
					}
				}
			} catch (RBRFatalException e) {
				// These outer handlers cover exceptions thrown elsewhere in the block, such as by
				// the streaming check.
				instrument.iwh.notifyClientProblem("Fatal Error", e.getMessage());
				debugLogger.error("fatal error - getCachedSampleAllChannels()");
			} catch (RBRInstrumentException e) { // TODO Handle better

				debugLogger.error(e.getSeverity() + ":" + e.getMessage());
				instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
			}

		}
	}

}

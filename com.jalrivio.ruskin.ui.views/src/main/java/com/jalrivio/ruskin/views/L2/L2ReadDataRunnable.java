/*
 * Each pass of the loop reads a batch from the instrument and turns it into rows, each a timestamp
 * followed by one value per channel. Those points are added to the view's dataset. For the BETA
 * and RAWTEXT01 output formats, raw integers are stored as voltage ratios and calibrated into
 * engineering values; other formats deliver engineering doubles. Timestamp gaps longer than the
 * sample period get an extra point or a null break, and those counts feed
 * incrementNStreamedSamples and updateDerivedChannelSamples. A single series change is then fired
 * on the UI thread.
 */
package com.jalrivio.ruskin.views.L2;

import com.jalrivio.ruskin.charting.views.ErrorAnnotation;
import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Polls the instrument once per period for streamed or sampled values. It appends them to the
 * dataset channels and refreshes the chart on the UI thread. It runs until the view stops its
 * threads or starts a newer reader, is disposed, or the workbench closes. A fatal error ends it early.
 */
public class L2ReadDataRunnable implements Runnable {
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	IWorkbench workbench;

	L2LivePlotView view;
	private final int generation;
	
	public L2ReadDataRunnable(L2LivePlotView sView) {
		view = sView;
		this.workbench = view.getSite().getWorkbenchWindow().getWorkbench();
		// Pre-incrementing claims the newest generation: if readerGeneration was 3, this reader
		// holds 4, and a reader holding 3 fails the loop test on its next pass and stops.
		generation = ++view.readerGeneration;
	}
	
	@Override
	public void run() {

		boolean isStreaming = false;
		int livePlotModuleSamplingTime = 1;		// seconds between reads
		debugLogger.info("Live plot sampling period: " + livePlotModuleSamplingTime + "s");
		
		// tide and average modes use the bursting interval as the expected sample period
		long sampleStreamPeriod;
		// The period is only compared with differences between row timestamps and with 1000 in the
		// gap logic, so it must share their unit.
		if (view.instrument.getSamplingMode().equals(L2SamplingMode.TIDE)
				|| view.instrument.getSamplingMode().equals(L2SamplingMode.AVERAGE)) {
			sampleStreamPeriod = view.instrument.getBurstingInterval();
		}
		else {
			sampleStreamPeriod = view.instrument.getLoggingSamplingPeriod().getMillis();
		}
		
		while (view.getRunThreads() && generation == view.readerGeneration && !view.isDisposed && !workbench.isClosing()) {
			
			Object[] newSet = null;
			Object[][] data_2dim = null;
			
			// sample data
			try {
				// The outer handlers below catch instrument errors from calls outside the inner
				// try statements, such as the mode checks. With a disposed chart panel nothing is
				// read, and newSet stays null for the pass.
				if (!view.getChartPanel().isDisposed()) {
					if ((view.instrument.isStreamingEnabled())
							&& (view.instrument.isLoggingEnabled())
							&& view.liveModeDropDown.isLiveModeStreaming()) {
						
						debugLogger.debug("Reading streamed data");
	
						isStreaming = true;
						
						view.getDataset().setIsLive(true);
						
						// get latest time from dataset to only fetch newer ones
						int nItems = view.getDataset().getEngineeringChannel(0).getItemCount();
						Long latestTime;
						// An empty channel gives 0, so the request is not tied to any stored
						// point.
						if (nItems == 0) {
							latestTime = 0L;
						}
						else {
							latestTime = view.getDataset().getEngineeringChannel(0).getX(nItems-1).longValue();
						}

						debugLogger.trace("LPV: lastitem # " + nItems + " at latestTime " + latestTime);
						
						// A fatal error ends the thread; any other instrument exception is
						// reported, and the pass goes on with newSet null.
						try {
							newSet = view.instrument.getStreamedData(latestTime);
						} 
						catch (RBRFatalException e) {
							if(view.instrument != null) {
								view.instrument.iwh.notifyClientProblem("Fatal Error", e.getMessage());
							}
							debugLogger.fatal("fatal error - getStreamedData");
							return;
						} 
						catch (RBRInstrumentException e) {
							debugLogger.error(e.getSeverity() + ":" + e.getMessage());
							view.instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
						}
					}
					else if (!view.instrument.isLoggingEnabled() && view.liveModeDropDown.isLiveModeStreaming()){			
						// logging is disabled while streaming is selected: let the drop-down update its mode
						view.getSite().getShell().getDisplay().syncExec(new Runnable() { public void run() {
							// syncExec blocks this thread until the drop-down has handled the
							// event on the UI thread; newSet stays null for this pass.
							view.liveModeDropDown.propertyChange(new PropertyChangeEvent(this, AbstractLoggerModel.InstrumentOperation.START_STOP_CHANGE.toString(), null, null));
						}});
					}
					else {
						debugLogger.debug("Reading sampled data");

						try {
							newSet = view.instrument.sampleAllChannels();
						} 
						catch (RBRFatalException e) {
							if(view.instrument != null) {
								view.instrument.iwh.notifyClientProblem("Fatal Error", e.getMessage());
							}
							debugLogger.error("fatal error - getCachedSampleAllChannels()");
							return;
						}
						catch (RBRWarningException e) {
							// Warnings are only logged and not reported to the client, and they
							// leave no data for this pass.
							debugLogger.error("warning - getCachedSampleAllChannels()");
							newSet = null;
						}
						catch (RBRInstrumentException e) {
							if(view.instrument != null) {
								view.instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
							}
							debugLogger.error(e.getSeverity() + " getCachedSampleAllChannels()");
						}
					}
				}
			} 
			catch (RBRFatalException e) {
				if(view.instrument != null) {
					view.instrument.iwh.notifyClientProblem("Fatal Error", e.getMessage());
				}
				debugLogger.error("fatal error - getCachedSampleAllChannels()");
				return;
			}
			catch (RBRInstrumentException e) {
				debugLogger.error(e.getSeverity() + ":" + e.getMessage());
				if(view.instrument != null) {
					view.instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());	
				}
			}

			// process the received data			
			if (newSet != null) {
				// An empty array is tolerated only while streaming is enabled and selected; in any
				// other mode it ends the thread.
				if (newSet.length == 0) {
					if (view.instrument.isStreamingEnabled() && view.liveModeDropDown.isLiveModeStreaming()) {
						debugLogger.info("No data received - buffer may be empty");
					}
					else {
						debugLogger.error("Shouldn't get here");
						return;
					}
				}
				else {     
					debugLogger.trace("Data received");

					try {

						Integer[] newHexChannelValues = new Integer[view.numChannels];
						ICalibration[] calibrations = new ICalibration[view.numChannels];
						ICalibration[] allCals = view.instrument.getCalibrationCoefficients();
						// allCals is read by channel index, so it needs at least numChannels
						// entries, each an AbstractL2Calibration for the casts. Temperature
						// channels get a new L2TemperatureCalibration built from the same
						// coefficients and calibration time plus the channel index.
						for(int i=0;i<view.numChannels;i++) {
							if (((L2MeasuredChannel)view.getDataset().getEngineeringChannel(i)).getType().getKey().contains(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
								calibrations[i] = new L2TemperatureCalibration(allCals[i].getCoefficients(), ((AbstractL2Calibration) allCals[i]).getCalibrationTime(), i);
							}
							else {
								calibrations[i] = (AbstractL2Calibration) allCals[i];
							}
						}
						
						if(view.instrument.isStreamingEnabled() && view.instrument.isLoggingEnabled() && view.liveModeDropDown.isLiveModeStreaming()) {
							// streamed data may come as rows (2-dim) or as a single sample (1-dim)
							data_2dim = new Object[newSet.length][];
							for(int i=0;i<newSet.length;i++) {	// iterate through the rows (data)
								// try to get it 2-dimensional, if so, assign it
								try {
									// cast as 2-dimensional array
									data_2dim[i] = ((Object[])newSet[i]);
								}
								// if it's only 1-d, then it's just getting the most recent data
								catch(ClassCastException cce) {									
									// put it back with minimal changes
									data_2dim = new Object[1][];
									// For a single sample such as {"5000", 1.2, 3.4}, the cast of
									// the String at index 0 fails, so this one row holds the whole
									// array. A failure at a later index also drops the rows
									// already copied.
									data_2dim[0] = newSet;
									break;
								}
								
							}
						}
						else {
							// sampled data is a single row
							data_2dim = new Object[1][];
							data_2dim[0] = newSet;
						}
						
						List<Integer> listGaps = new ArrayList<Integer>();
						
						// Counts gap points added to engineering channel 0, so
						// updateDerivedChannelSamples can be told how many points were added
						// beyond the rows themselves.
						Integer lastOnTheFlyDerivedIndex = 0;
						IRuskinChannel lastOnTheFlyDerivedChannel = view.getDataset().getMeasuredChannel(0);
						
						// isStreaming is never reset during a run, so after one streamed read,
						// sampled reads also go through gap detection.
						if (isStreaming) {
							
							int lastIdx = lastOnTheFlyDerivedChannel.getItemCount()-1;
														
							// Example: with a period of 250, a last stored x of 10000 and a first
							// new timestamp of 10600, the difference 600 exceeds 250, so row 0 is
							// marked as a gap. The stored x values must be Long objects for this
							// cast.
							if (lastIdx >= 0 && Long.parseLong((String)data_2dim[0][0]) - (Long)lastOnTheFlyDerivedChannel.getX(lastIdx) > sampleStreamPeriod) {
								listGaps.add(0);
							}
							
							for (int i = 1; i < data_2dim.length; i++) {
								long currentTime = Long.parseLong((String)data_2dim[i][0]);
								long lastUnixTime = Long.parseLong((String)data_2dim[i-1][0]);
								long diff = currentTime - lastUnixTime;
								
								if (diff > sampleStreamPeriod) {
									listGaps.add(i);
								}
							}
						}
						
						// count the new samples, plus one extra sample per gap
						IDataset currentDataset = view.getDataset();
						currentDataset.incrementNStreamedSamples(data_2dim.length);
						if(listGaps.size() > 0) {
							currentDataset.incrementNStreamedSamples(listGaps.size());
						}
						
						boolean onTheFly = false;
						if(view.instrument.getHWOutputFormat().equals(L2OutputFormat.BETA) || view.instrument.getHWOutputFormat().equals(L2OutputFormat.RAWTEXT01)) {
							onTheFly = true;
						}

						for(int j=0; j<data_2dim.length; j++) {
	
							Long unixtime = Long.parseLong((String)(data_2dim[j][0]));
							view.instrument.setLastDataReceivedTime(System.currentTimeMillis());							
							
							debugLogger.trace("PLOT: just received: " + unixtime);
							
							Double[] calibratedData = new Double[view.numChannels];
	
							// raw values are calibrated here; otherwise they arrive as engineering values
							if(onTheFly) {
								debugLogger.trace("Computing streamed/sampled raw values on the fly");
	
								for (int i=0;i<view.numChannels;i++) {
									// Values must be Integer objects here; a ClassCastException is
									// caught by no handler in run and ends the thread.
									newHexChannelValues[i] = (Integer)(data_2dim[j][i+1]);
								}

							}
							else {
								debugLogger.trace("CHANL VALUES START***********");
								// values come back as engineering values
								for (int i=0;i<view.numChannels;i++) {
									calibratedData[i] = (Double)data_2dim[j][i+1];
								}
								
								debugLogger.trace("CHANL VALUES END***********");
							}
	
							int gapCnt = j; 
							// Comparing against channel 0 counts each gap once per row, not once
							// per channel.
							L2MeasuredChannel n00thChannel = (L2MeasuredChannel)view.getDataset().getEngineeringChannel(0);
	
							// for all engineering channels
							for (int i=0;i<view.numChannels;i++) {
	
								L2MeasuredChannel engChannel = (L2MeasuredChannel) view.getDataset().getEngineeringChannel(i);
								// 1st raw/conput, 2nd eng
								if(onTheFly) {									
									L2RawChannel rawChannel = (L2RawChannel) view.getDataset().getRawChannel(i);

									int newRawData = newHexChannelValues[i];
									// The mask is needed because the shift is signed: a raw value
									// of 0xF6000000 is negative, shifts to 0xFFFFFFF6, and masks
									// to 246.
									int errorFlag = (newRawData >> 24) & 0xFF;

									// Example: with a period of 500 and a last raw x of 10000, a
									// row at 10800 is 800 after it, which is less than 1000, so a
									// copy of the last y is added at 10300. A row at 11200 is 1200
									// after it and gets a null point instead. Periods of 1000 or
									// more always take the null.
									if (listGaps.contains(gapCnt)) {
										// short period and last point less than two intervals back: repeat it just before the new one, else break the line
										if (sampleStreamPeriod < 1000 && unixtime - (Long)rawChannel.getX(rawChannel.getItemCount() - 1) < 2 * sampleStreamPeriod) {
											rawChannel.add(unixtime - sampleStreamPeriod, (Double) rawChannel.getY(rawChannel.getItemCount() - 1), false);

										}
										else {
											rawChannel.add(unixtime, null, false);
										}
									
									}									
									if (errorFlag == 246) {
										// An error sample becomes a null raw point and a null
										// engineering value, which breaks both lines at that time.
										rawChannel.add(unixtime, null, false);
										calibratedData[i] = null;

										L2Error error = L2Error.getForHex(newRawData);

										List<RuskinError> eventList = new ArrayList<RuskinError>();

										final RuskinError re = new RuskinError(unixtime, error, rawChannel.getItemCount(), i);
										
										eventList.add(re);
										currentDataset.addErrors(eventList);
										
										Display.getDefault().asyncExec(new Runnable() {
											public void run() {
												view.getChartPanel().getChart().getXYPlot().addAnnotation(new ErrorAnnotation(re), false);
												
												List<RuskinError> errors = currentDataset.getErrors();
												// Every error, including the new one, takes the
												// visibility of the first error, so the new
												// annotation matches the ones already shown; the
												// list is not empty because addErrors ran before
												// this.
												Boolean areVisible = errors.get(0).isVisible();
												for (RuskinError error : errors) {
													error.setVisible(areVisible);
												}
											}
											
										});
									}
									else { 
										
										// The raw channel keeps the value as a fraction of full
										// scale; the engineering value comes from the channel's
										// calibration.
										rawChannel.add(unixtime, toVoltageRatio(newRawData), false);
										calibratedData[i] = ((AbstractL2Calibration) calibrations[i]).computeValueFromInt(newHexChannelValues[i]);
								
									}
									debugLogger.trace("Compute on the fly: " + newHexChannelValues[i] + " -> " + calibratedData[i]);
									debugLogger.trace(engChannel.getType() + " !!! " + calibrations[i].getClass().getName());
								}
	
								Double rawOrCalibratedValue = calibratedData[i];	
								
								// Check if within gap
								if (listGaps.contains(gapCnt)) {
									// short period and last point less than two intervals back: repeat it just before the new one, else break the line
									if (sampleStreamPeriod < 1000 && unixtime - (Long)engChannel.getX(engChannel.getItemCount() - 1) < 2 * sampleStreamPeriod) {
										// Same rule as on the raw channel, measured against this
										// channel's own last x.
										engChannel.add(unixtime - sampleStreamPeriod, (Double) engChannel.getY(engChannel.getItemCount() - 1), false);

									}
									else {
										engChannel.add(unixtime, null, false);
									}									
									
									if (engChannel.equals(n00thChannel)) {
										lastOnTheFlyDerivedIndex++;
									}
									
								}
								
								// Points are added with the flag false, and the series change is
								// fired once for the whole batch below.
								engChannel.add(unixtime, rawOrCalibratedValue, false);
								
								debugLogger.trace(unixtime + " added liveplot value " + calibratedData[i]);
							}
						}
						
						// The rows plus the gap points on channel 0: for example, 3 rows with 2
						// gaps give 5.
						currentDataset.updateDerivedChannelSamples(data_2dim.length + lastOnTheFlyDerivedIndex);
						
					} 
					catch (RBRFatalException e) {
						if(view.instrument != null) {
							view.instrument.iwh.notifyClientProblem("Fatal Error", e.getMessage());
						}
						debugLogger.error("fatal error - getHWCachedSampleAllChannels()");
						return;
					} 
					catch (RBRInstrumentException e) {
						// A non-fatal error here still lets the redraw below run, so points added
						// before the failure are shown.
						debugLogger.error(e.getSeverity() + ":" + e.getMessage());
						if(view.instrument != null) {
							view.instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
						}
					}

					view.getSite().getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							// The view may have been disposed while this thread waited, so the
							// check is repeated on the UI thread.
							if(!view.isDisposed && !workbench.isClosing()) {
								XYSeries series;
								series = ((XYSeriesCollection)view.getChartPanel().getChart().getXYPlot().getDataset(0)).getSeries(0);
								series.fireSeriesChanged();
								view.getChartPanel().fireDisplayChanged(DisplayChangeEventType.GENERAL);
								// If it's not zoomed, adjust range with new data
								if (!view.getChartPanel().isZoomed()) {
									view.getChartPanel().adjustDomain();
									view.getChartPanel().adjustRange();
								}
							} 
						}	
					});
				}
			}
			else {
				// Reached on every pass without data, such as a disposed panel, a caught
				// exception, a warning or the drop-down refresh branch.
				debugLogger.warn("NULL data received and (isHWCurrentlyStreaming = true)");
			}	
			
			// Sleeps one second after each pass; an interrupt cuts the sleep short but is
			// otherwise ignored, so only the loop condition ends the thread.
			try {
				Thread.sleep(livePlotModuleSamplingTime * 1000);
			} 
			catch (InterruptedException e) {}
		}

		debugLogger.debug("Exited loop in ReadDataRunnable");

		// Runs only when the loop ends through its condition; every return above skips it.
		if (view.instrument != null && !view.instrument.isStreamingEnabled() && view.liveModeDropDown.isLiveModeStreaming()) {
			// take one more sample and break the plotted lines at its time
			Object[] sample = null;
			
			try {
				sample = view.instrument.sampleAllChannels();
			} 
			catch (RBRFatalException e) {
				view.instrument.iwh.notifyClientProblem("Fatal Error", e.getMessage());
				debugLogger.error("fatal error - getCachedSampleAllChannels()");
				return;
			} 
			catch (RBRInstrumentException e) {
				view.instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
			}
			
			if (sample != null) {
				// if any samples were retrieved...
				Long unixtime = Long.parseLong((String)sample[0]);
				// Each engineering channel gets a null point at the sample's timestamp; no redraw
				// is fired here.
				for(int i=0;i<view.numChannels;i++) {
					((L2MeasuredChannel) view.getDataset().getEngineeringChannel(i)).add(unixtime, null, false);
				}
			}
		}
	}
	
	/**
	 * Divides the whole int, error byte included, so it must only get values without that byte;
	 * run calls it only when the top byte is not 246.
	 */
	public Double toVoltageRatio(int sampleValue)
	{
		return new Double( ((double)sampleValue) / DataSize.L2_FULLSCALE);
	}

}

package com.jalrivio.ruskin.data.twr;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.DerivedChannel;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import org.apache.log4j.Logger;
import org.jfree.data.statistics.Regression;

/**
 * Methods and algorithms for the analysis of wave data.
 */
public class Waves {

	// Constants
	static double gravity = 9.780318;
	static double density = 1.0281;

	static Logger debugLogger = Logger.getLogger("ruskin.client");

	static private IRuskinChannel depthChannel;

	/**
	 * Performs wave analysis on wave bursts. Wave analysis is performed
	 * on burst data, tidal slope and various wave channels are added to a
	 * dataset.
	 * 
	 * @param dataset
	 *            dataset to be analyzed
	 */
	public static void analyzeWaveData(RuskinDataset dataset) {
		if (!dataset.hasWaveData()) {
			debugLogger.warn("Can analyze wave data only for TWR loggers.");
			return;
		}

		if (dataset.getBursts().size() == 0) {
			debugLogger.warn("The dataset does not contain any wave bursts.");
			return;
		}

		for (IBurst burst : dataset.getBursts()) {

			if (((Burst) burst).getData().length != dataset
					.getWaveBurstSampleLength()) {
				debugLogger.info("skipping unfinished burst");
				continue;
			}

			analyzeWaveBurst((Burst) burst, dataset.getWaveBurstSampleLength(),
					dataset.getWaveBurstSampleRate(), dataset.getLoggerHeight(),
					dataset);
		}
		

		// Analyze tidal slope
		// Retrieve depth channel from dataset's engineering channels
		ChannelType depthChannelType = ChannelMap.getInstance().get(
				ChannelKeyEnum.DEPTH.getKey());
		int depthIndex = dataset.getEngineeringTypes().indexOf(
				depthChannelType);
		// Retrieve pressure channel from dataset's engineering channels
		ChannelType pressureChannelType = ChannelMap.getInstance().get(
				ChannelKeyEnum.PRESSURE.getKey());
		int pressureIndex = dataset.getEngineeringTypes().indexOf(
				pressureChannelType);
		// Assign depth channel
		depthChannel = dataset.getEngineeringChannel((depthIndex == -1) ? pressureIndex
				: depthIndex);

		// Creating new tidal slope channel and adding to the dataset
		RuskinChannel tidalslope = new DerivedChannel(
				ChannelKeyEnum.TIDAL_SLOPE.getKey());
		tidalslope.setKey(generateKey(dataset, tidalslope));
	
		for (int i = 0; i < depthChannel.getItemCount(); i++) {
			try {
				tidalslope.add(depthChannel.getX(i), 
								calculateTidalSlopeValue(i, dataset.getSamplePeriod().getMillis()));
			} catch (Exception e) {
					debugLogger.error("Error occured while calculating tidal slope from depth -> depth point number " + i);
					debugLogger.error(e.getMessage());
					tidalslope.add(depthChannel.getX(i), null);
			}
		}
		dataset.addChannel(tidalslope);
		
		// The different follwing lines are for the addition of the different
		// channels to the dataset
		RuskinChannel sigwaveheight = new DerivedChannel(
				ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey());
		sigwaveheight.setKey(generateKey(dataset, sigwaveheight));
		dataset.addChannel(sigwaveheight);
		
		RuskinChannel maxwaveheight = new DerivedChannel(
				ChannelKeyEnum.MAX_WAVE_HEIGHT.getKey());
		maxwaveheight.setKey(generateKey(dataset, maxwaveheight));
		dataset.addChannel(maxwaveheight);
		
		RuskinChannel avgwaveheight = new DerivedChannel(
				ChannelKeyEnum.AVG_WAVE_HEIGHT.getKey());
		avgwaveheight.setKey(generateKey(dataset, avgwaveheight));
		dataset.addChannel(avgwaveheight);
		
		RuskinChannel tenthwaveheight = new DerivedChannel(
				ChannelKeyEnum.ONETENTH_WAVE_HEIGHT.getKey());
		tenthwaveheight.setKey(generateKey(dataset, tenthwaveheight));
		dataset.addChannel(tenthwaveheight);
		
		RuskinChannel waveenergy = new DerivedChannel(
				ChannelKeyEnum.WAVE_ENERGY.getKey());
		waveenergy.setKey(generateKey(dataset, waveenergy));
		dataset.addChannel(waveenergy);
		
		// The number of samples to add should be computed first
		// This section add values to the channels at the different
		// burst times plus intermediate values between
		// these different bursts
		Integer bstpb = Long.valueOf((dataset.getWaveBurstSamplingPeriod() / dataset.getSamplePeriod().getMillis())).intValue();
		for (int i = 0; i < dataset.getBstEvents().size(); i++) {
			try {
				long burstTime = dataset.getBursts().get(i).getTime();
				sigwaveheight.add(burstTime, dataset
						.getBursts().get(i).getSigheight());
				maxwaveheight.add(burstTime, dataset
						.getBursts().get(i).getMaxheight());
				avgwaveheight.add(burstTime, dataset
						.getBursts().get(i).getAvgheight());
				tenthwaveheight.add(burstTime, dataset
						.getBursts().get(i).getTenthHeight());
				waveenergy.add(burstTime, dataset
						.getBursts().get(i).getEnergy());
				boolean hasNewBurst;
				for (int j = 1; j < bstpb; j++) {
					if (j <= bstpb / 2) {
						hasNewBurst = false;
					} else {
						try {
							dataset.getBursts().get(i + 1).getSigheight();
							hasNewBurst = true;
						} catch (IndexOutOfBoundsException e) {
							hasNewBurst = false;
						}
					}
					if (hasNewBurst) {
						burstTime = dataset.getBursts().get(i + 1).getTime();
						sigwaveheight.add(burstTime, dataset.getBursts()
								.get(i + 1).getSigheight());
						maxwaveheight.add(burstTime, dataset.getBursts().get(
								i + 1).getMaxheight());
						avgwaveheight.add(burstTime, dataset.getBursts().get(
								i + 1).getAvgheight());
						tenthwaveheight.add(burstTime, dataset.getBursts().get(
								i + 1).getTenthHeight());
						waveenergy.add(burstTime, dataset.getBursts().get(
								i + 1).getEnergy());

					} else {
						sigwaveheight.add(burstTime, dataset.getBursts()
								.get(i).getSigheight());
						maxwaveheight.add(burstTime, dataset.getBursts().get(i)
								.getMaxheight());
						avgwaveheight.add(burstTime, dataset.getBursts().get(i)
								.getAvgheight());
						tenthwaveheight.add(burstTime, dataset.getBursts()
								.get(i).getTenthHeight());
						waveenergy.add(burstTime, dataset.getBursts().get(i)
								.getEnergy());

					}
				}
			} catch (IndexOutOfBoundsException e) {
				debugLogger.fatal("HMMMM there was supposed to be "
						+ dataset.getBstEvents().size()
						+ " samples but we could only find " + i);
				return;
			}
		}
	}
	
	public static Double calculateTidalSlopeValue(int i, double samplePeriod) {
		double result = 0.0;
		double filter[] = { -0.010292142, 0.000000000, -0.014320589, 0.000000000,
				-0.032075668, 0.000000000, -0.260125065, 0.000000000,
				0.260125065, 0.000000000, 0.032075668, 0.000000000,
				0.014320589, 0.000000000, 0.010292142 };
		for (int j = 0; j < filter.length; j += 2) {
			if (i + j - (filter.length - 1) / 2 < 0
					|| i + j - (filter.length - 1) / 2 >= depthChannel
							.getItemCount())
				return null;
			Number depth = depthChannel.getY(i + j - (filter.length - 1) / 2);
			if (depth == null)
				return null;
			result += depth.doubleValue() * filter[j];
		}
		return result * 60 / (samplePeriod / 60000.0);
	}

	/**
	 * This method analyzes a given burst. Hann windowing is performed,
	 * data of the dataset are used in the sampling. Calculation of significant,
	 * one-tenth, average and maximum heights and periods is carried out.
	 * 
	 * @param burst
	 *            The burst to be analyzed
	 * @param length
	 *            Number of samples in the burst
	 * @param samplerate
	 *            Sample rate of ADC
	 * @param loggerheight
	 *            location of logger on frame
	 * @param dataset
	 *            Dataset to which the burst was downloaded
	 */
	public static void analyzeWaveBurst(Burst burst, int length,
			int samplerate, double loggerheight, IDataset dataset) {
		int PTSNL = length; // number of sample points
		double[] rawzero = new double[PTSNL]; // height samples (detrended)
		double tmp, angl;
		double[][] xd = new double[PTSNL][2]; // buffer for zero meaned data and
												// FFT
		double[][] gample;
		double[][] highsamples = burst.getData();
		if(burst.getChannelType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey())){
			gample = new double[PTSNL][2];
			for(int count=0; count<PTSNL; count++){
				gample[count][0] = count;
				gample[count][1] = dataset.computeDepth(highsamples[count][1]);
			}
		}
		else
		{
			gample = highsamples;
		}
		double[] lslm = Regression.getOLSRegression(gample);
		// Find water depth and remove linear trend
		double meandepth = ((double) PTSNL) / 2.0 * lslm[1] + lslm[0];
		for (int count = 0; count < PTSNL; count++) {
			rawzero[count] = gample[count][1] - (count * lslm[1] + lslm[0]);
		}

		double sf = hannWindowScale(PTSNL, 96, rawzero);
		rawzero = hannWindow(PTSNL, 96, rawzero);


		DoubleFFT_1D fft = new DoubleFFT_1D(PTSNL);
		double[] reftmp = new double[2 * PTSNL];

		for (int count = 0; count < PTSNL; count++)
			reftmp[count] = rawzero[count];
		fft.realForwardFull(reftmp);
		for (int count = 0; count < PTSNL; count++) {
			xd[count][0] = reftmp[2 * count];
			xd[count][1] = reftmp[2 * count + 1];
		}

		double sigwaveheight = 0.0;
		double sigwaveperiod = 0.0;
		double avgwaveheight = 0.0;
		double avgwaveperiod = 0.0;
		double maxwaveheight = 0.0;
		double maxwaveperiod = 0.0;
		double tenthwaveheight = 0.0;
		double tenthwaveperiod = 0.0;
		double waveenergy = 0.0;
		// If there is a calculatable wave depth
		if ((meandepth > 0)) {

			// Limit frequencies to those that exist at reasonable pressure
			double maxfreq = waveFindMaxFreq(meandepth+loggerheight,
					meandepth, PTSNL, samplerate);
			int highestfreq = (int) Math.ceil(maxfreq
					* (double) PTSNL / (double) samplerate);

			// Suppress everything above that frequency
			highestfreq = Math.min(highestfreq, PTSNL / 2);
			for (int count = highestfreq + 1; count <= PTSNL / 2; count++) {
				xd[count][0] = 0.0;
				xd[count][1] = 0.0;
				xd[PTSNL - count][0] = 0.0;
				xd[PTSNL - count][1] = 0.0;
			}

			// Convert from Pressure to Height by pressure correction
			double k, kd, km;
			double M = 0.0;
			for (int count = 1; count <= highestfreq; count++) {
				k = waveFindK(meandepth+loggerheight,
						1.0 / ((double) count * samplerate / PTSNL));

				km = 1.0 / (Math.cosh(k * loggerheight)
						/ Math.cosh(k * (meandepth+loggerheight)));

				if (km < 20) {
					xd[count][0] = xd[count][0] * km;
					xd[count][1] = xd[count][1] * km;

					xd[PTSNL - count][0] = xd[PTSNL - count][0] * km;
					xd[PTSNL - count][1] = xd[PTSNL - count][1] * km;
				}

				// magnitude at this frequency
				kd = Math.sqrt(xd[count][0] * xd[count][0] + xd[count][1]
						* xd[count][1]);

				// magnitude of peak frequency
				if (kd > M) {
					M = kd;
				}
			}
			
			reftmp = new double[2 * PTSNL];
			for (int count = 0; count < PTSNL; count++) {
				reftmp[2 * count] = xd[count][0];
				reftmp[2 * count + 1] = xd[count][1];
			}
			fft.complexInverse(reftmp, true);
			for (int count = 0; count < PTSNL; count++) {
				tmp = Math.sqrt(reftmp[2 * count] * reftmp[2 * count]
						+ reftmp[2 * count + 1] * reftmp[2 * count + 1]);
				if (reftmp[2 * count + 0] < 0)
					tmp = -tmp;
				rawzero[count] = tmp;
			}
			double[] results = new double[PTSNL];
			rawzero = ihannWindow(PTSNL, 96, sf, rawzero);
			burst.setWave(rawzero);
			double high = -1000.0, hsum = 0.0, low = 1000.0;
			for (int count = 0; count < PTSNL; count++) {
				angl = Math.sqrt(rawzero[count] * rawzero[count]);
				if (rawzero[count] < 0)
					angl = -angl;
				rawzero[count] = angl;
				low = Math.min(low, angl);
				high = Math.max(high, angl);
				hsum += angl * angl;
			}

			waveenergy = hsum / (PTSNL - 1) * gravity * density * 1000;

			double[] heights = waveCalculateHeightPeriod(rawzero, PTSNL);
			sigwaveheight = heights[0];
			sigwaveperiod = heights[1];
			tenthwaveheight = heights[2];
			tenthwaveperiod = heights[3];
			maxwaveheight = heights[4];
			maxwaveperiod = heights[5];
			avgwaveheight = heights[6];
			avgwaveperiod = heights[7];
			sigwaveperiod /= samplerate;
			tenthwaveperiod /= samplerate;
			maxwaveperiod /= samplerate;
			avgwaveperiod /= samplerate;
		}
		if (sigwaveheight > meandepth) {
			sigwaveheight = 0.0;
		}
		
		burst.setMeanDepth(meandepth+loggerheight);
		burst.setSigheight(sigwaveheight);
		burst.setSigperiod(sigwaveperiod);
		burst.setTenthheight(tenthwaveheight);
		burst.setTenthperiod(tenthwaveperiod);
		burst.setMaxheight(maxwaveheight);
		burst.setMaxperiod(maxwaveperiod);
		burst.setAvgheight(avgwaveheight);
		burst.setAvgperiod(avgwaveperiod);
		burst.setEnergy(waveenergy);
		
		
	}

	/**
	 * Calculate the factor required for Hann windowing
	 * 
	 * @param m
	 *            number of elements in burst
	 * @param h
	 *            window width
	 * @param y
	 *            burst data
	 * @return
	 */
	public static double hannWindowScale(int m, int h, double y[]) {
		int wlen = h / 2;
		double n, n2;
		double sf2 = m - h;
		double hwnd;

		for (n = 0; n < wlen; n++) {
			hwnd = 0.5 - 0.5 * Math.cos(2 * Math.PI * n / h);
			sf2 += 2 * (hwnd * hwnd);
		}

		return Math.sqrt((double) m / sf2);
	}

	/**
	 * @param m
	 *            number of elements in burst
	 * @param h
	 *            window width
	 * @param y
	 *            burst data
	 * @return return hann windowed data
	 */
	public static double[] hannWindow(int m, int h, double y[]) {
		int wlen = h / 2;
		double n;
		double[] yout = new double[m];
		double hwnd;

		for (n = 0; n < wlen; n++) {
			hwnd = 0.5 - 0.5 * Math.cos(2 * Math.PI * n / h);
			yout[(int) n] = y[(int) n] * hwnd;
			yout[(int) (m - n - 1)] = y[(int) (m - n - 1)] * hwnd;
		}

		// Now set the remaining points
		for (int j = wlen; j < (m - wlen); j++)
			yout[j] = y[j];

		return yout;
	}

	/**
	 * return inverse hann windowed data
	 * 
	 * @param total
	 * @param h
	 * @param sf2
	 * @param y
	 * @return
	 */
	public static double[] ihannWindow(int total, int h, double sf2, double y[]) {
		int wlen = h / 2;
		int n;
		double[] yout = new double[total];

		double hwnd;

		for (n = 0; n < wlen; n++) {
			hwnd = 0.5 - 0.5 * Math.cos(2 * Math.PI * n / h);
			if (hwnd > 0.1) {
				yout[n] = y[n] * sf2 / hwnd;
				yout[total - n - 1] = y[total - n - 1] * sf2 / hwnd;
			} else {
				yout[n] = y[n] * sf2;
				yout[total - n - 1] = y[total - n - 1] * sf2;
			}
		}

		// Now set the remaining points
		for (int j = wlen; j < (total - wlen); j++)
			yout[j] = y[j] * sf2;

		return yout;
	}

	/**
	 * Find frequency where kh = 0.3 (limit of pressure fluctuations at sensor
	 * depended on instrument)
	 * 
	 * @param depth
	 *            Total depth
	 * @param loggerheight
	 *            Pressure sensor height from seabed
	 * @param samples
	 *            Wave Samples per burst
	 * @param rate
	 *            Sample rate of ADC
	 * @return
	 */
	public static double waveFindMaxFreq(double depth, double loggerheight,
			int samples, double rate) {
		// Floating point values can have slight rounding issues
		// so do everything +/- a tolerance
		double TOL = 0.025;
		double FTOL = rate * TOL;
		double MTOL = FTOL / 1000.0;

		// Period in seconds
		double period = (double) samples / rate;

		// First < fmax is to prevent lower limit of frequency
		double maxfreq = period;
		double fmax = rate / 2.0;
		double k;

		double logbest = maxfreq;
		double fstep = period / 2.0;

		// This is a binary search. It starts with a large step that
		// is halved on every iteration.
		// The intention is to find the max. permitted freq at sensor depth

		boolean done = false;
		while (!done) {
			k = waveFindK(depth, maxfreq);
			double logkhd = Math.cosh(k * (depth - loggerheight))
					/ Math.cosh(k * depth);

			if (logkhd > (FTOL + MTOL))
			{
				if ((loggerheight / (2.0 * Math.PI / k)) < 0.3) // additional
																// condition to
																// make
																// sure we get a
																// valid wave
																// number
				{
					logbest = maxfreq;
				}

				maxfreq -= fstep; // searching for lower samplerate
				if (maxfreq < fmax) // Hit bottom, get out and set the limit
					done = true;
			} else if (logkhd < (FTOL - MTOL)) {
				maxfreq += fstep;
			} else {
				if ((loggerheight / (2.0 * Math.PI / k)) < 0.3) // additional
																// condition to
																// make
																// sure we get a
																// valid wave
																// number
				{
					logbest = maxfreq;
				}
				done = true;
			}
			fstep = fstep / 2.0;
		}

		// We now have a good guess at the max frequency to prevent problems
		// with spectral leakage, if it is suggested that we need to reduce
		// the max frequency then try that first, but decrease it in steps
		// of 0.01 at a time

		if (logbest > maxfreq) {
			done = false;
			while (!done && (logbest > maxfreq)) {
				k = waveFindK(depth, logbest);
				if ((loggerheight / (2.0 * Math.PI / k)) > 0.3) // make sure we
																// keep using a
																// valid wave
																// number
					done = true;
				logbest = logbest - 0.01;
			}
		}

		if (logbest > maxfreq)
			maxfreq = logbest;

		// Convert from freq to period
		maxfreq = 1.0 / maxfreq;

		return maxfreq;
	}

	/**
	 * 
	 * @param depth
	 *            Total water depth in m
	 * @param period
	 *            Wave period in (s)
	 * @return
	 */
	public static double waveFindK(double depth, double period) {
		// Iteratively solves the dispersion relation for k, averaging
		// successive estimates

		double A = 4.02567825 / (period * period);

		double avg = 100;
		double next = 1;
		double last = 1;

		int j = 0;

		while ((Math.abs(avg - next) > 0.000001) & (j < 2000)) {
			avg = (next + last) / 2.0;
			last = next;
			next = A / Math.tanh(depth * avg);
			j++;
		}

		return next;
	}

	/**
	 * Return average maximum and significant heights and periods measured in
	 * data points from wave height fluctuations
	 * 
	 * @param pwd
	 * @param len
	 * @return
	 */
	public static double[] waveCalculateHeightPeriod(double[] pwd, int len) {

		double[] waveperiods = new double[len];
		double[] waveheights = new double[len];

		double[] result = new double[8];

		double sigwaveheight = 0.0;
		double sigwaveperiod = 0.0;
		double avgwaveheight = 0.0;
		double avgwaveperiod = 0.0;
		double tenthwaveheight = 0.0;
		double tenthwaveperiod = 0.0;
		double maxwaveheight = 0.0;
		double maxwaveperiod = 0.0;

		double high, low, meanc;
		int count, sigd, lastpos = 0;
		int wavecount = 0;

		high = low = pwd[0];
		meanc = pwd[0];

		double mean_height = 0.0, mean_period = 0.0;

		for (count = 1; count < len; count++) {
			high = Math.max(high, pwd[count]);
			low = Math.min(low, pwd[count]);

			// If we get an upcrossing
			if ((pwd[count] > 0.0) & (meanc < 0.0)) {
				waveperiods[wavecount] = count - lastpos;
				waveheights[wavecount] = high - low;
				if (wavecount > 0) {
					mean_period += waveperiods[wavecount];
					mean_height += waveheights[wavecount];
				}
				high = low = 0;
				lastpos = count;
				wavecount++;
			}
			meanc = pwd[count];
		}

		if (wavecount > 1) {
			mean_period /= (double) (wavecount - 1);
			mean_height /= (double) (wavecount - 1);
		}

		// Bubble sort the wave heights and periods
		waveBubbleSort(waveheights, waveperiods, wavecount);

		maxwaveheight = waveheights[0];
		maxwaveperiod = waveperiods[0];

		sigd = (int) Math.floor((double) wavecount / 3.0);
		if (sigd > 0) {
			for (count = 0; count < sigd; count++) {
				sigwaveheight += waveheights[count];
				sigwaveperiod += waveperiods[count];
			}
			sigwaveheight /= (double) sigd;
			sigwaveperiod /= (double) sigd;
		}

		sigd = (int) Math.floor((double) wavecount / 10.0);
		if (sigd > 0) {
			for (count = 0; count < sigd; count++) {
				tenthwaveheight += waveheights[count];
				tenthwaveperiod += waveperiods[count];
			}
			tenthwaveheight /= (double) sigd;
			tenthwaveperiod /= (double) sigd;
		}

		avgwaveheight = mean_height;
		avgwaveperiod = mean_period;

		// Create the array to be returned
		result[0] = sigwaveheight;
		result[1] = sigwaveperiod;
		result[2] = tenthwaveheight;
		result[3] = tenthwaveperiod;
		result[4] = maxwaveheight;
		result[5] = maxwaveperiod;
		result[6] = avgwaveheight;
		result[7] = avgwaveperiod;

		return result;
	}

	/** Wave Height Analysis Bubble Sort * */
	private static void waveBubbleSort(
			double[] data, double[] aux, int count) {
		int i, j;
		double swapd;

		for (i = count; i > 0; i--)
			for (j = 0; j < (i - 1); j++)
				if (data[j] < data[j + 1]) {
					swapd = data[j];
					data[j] = data[j + 1];
					data[j + 1] = swapd;
					swapd = aux[j];
					aux[j] = aux[j + 1];
					aux[j + 1] = swapd;
				}
	}
	
	/**
	 * Generates a key for a given dataset and channel. Keys are used as channel
	 * names.
	 * 
	 * @param dataset
	 * @param chnnl
	 * @return generated key
	 */
	private static String generateKey(RuskinDataset dataset, RuskinChannel chnnl){
		return (dataset.getMeasuredChannelCount() + dataset.getDerivedChannelCount() + 1) + ": " + chnnl.getType().getCalibrationName();
	}
	
}

package com.jalrivio.ruskin.data.logger2.wave;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.twr.Waves;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.jfree.data.statistics.Regression;
import org.jfree.data.xy.XYSeries;

/**
 * Depth series of one burst. The derived statistics are computed lazily by analyzeWaveBurst, and
 * one call fills every cached field.
 */
public class L2Wave {
	protected IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	private ArrayList<L2WaveSample> samples;
	private Double burstRate;
	private double loggerHeight;
	private double waterDensity;

	private double[] waveData;
	private Double maxGraphValue;

	private double gravity = 9.780318;

	// values that are calculated from wave data
	private Double meandepth;
	private Double sigheight;
	private Double sigperiod;
	private Double tenthheight;
	private Double tenthperiod;
	private Double maxheight;
	private Double maxperiod;
	private Double avgheight;
	private Double avgperiod;
	private Double energy;

	public L2Wave(Double samplesPerSecond, double loggerHeight) {
		this.samples = new ArrayList<L2WaveSample>();
		this.burstRate = samplesPerSecond;
		this.loggerHeight = loggerHeight;

		waterDensity = store.getFloat("DENSITY_KEY");

	}

	public void addSampleToWave(L2WaveSample sample) {
		samples.add(sample);
	}

	public double getMaxheight() {
		// A null field means the burst has not been analysed yet.
		if (maxheight == null) {
			analyzeWaveBurst();
		}

		return maxheight;
	}

	public double getMaxperiod() {
		if (maxperiod == null) {
			analyzeWaveBurst();
		}
		return maxperiod;
	}

	public double getAvgheight() {
		if (avgheight == null) {
			analyzeWaveBurst();
		}
		return avgheight;
	}

	public double getAvgperiod() {

		if (avgperiod == null) {
			analyzeWaveBurst();
		}
		return avgperiod;
	}

	public double getEnergy() {
		if (energy == null) {
			analyzeWaveBurst();
		}
		return energy;
	}

	// Significant height (sig), tenth (tenth) and max (max)
	public double getSigheight() {
		if (sigheight == null) {
			analyzeWaveBurst();
		}
		return sigheight;
	}

	public double getSigperiod() {
		if (sigperiod == null) {
			analyzeWaveBurst();
		}
		return sigperiod;
	}

	public double getTenthHeight() {
		if (tenthheight == null) {
			analyzeWaveBurst();
		}
		return tenthheight;
	}

	public double getTenthperiod() {
		if (tenthperiod == null) {
			analyzeWaveBurst();
		}
		return tenthperiod;
	}

	public double getMeanDepth() {
		if (meandepth == null) {
			analyzeWaveBurst();
		}
		return (double) meandepth;
	}

	public ArrayList<L2WaveSample> getDepthSamples() {
		return samples;
	}

	public double[] getWave() {
		return waveData;
	}

	/**
	 * Does the FFT and wave analysis of the burst, using the helpers in Waves
	 */
	public void analyzeWaveBurst() {
		double sigHeight = 0.0, sigPeriod = 0.0, avgHeight = 0.0, avgPeriod = 0.0, maxHeight = 0.0, maxPeriod = 0.0,
				tenthHeight = 0.0, tenthPeriod = 0.0, energy = 0.0;

		int burstSize = samples.size();

		double depth[] = new double[burstSize];
		double depth2[][] = new double[burstSize][2];

		for (int i = 0; i < burstSize; i++) {
			depth2[i][0] = i;
			depth2[i][1] = samples.get(i).getDepthValue();
		}

		double b[];
		// Fits depth against sample index. b[0] is the intercept and b[1] the slope.
		b = Regression.getOLSRegression(depth2);

		// Trend value at mid-burst. For 1024 samples, b[0] = 5 and b[1] = 0.001 it is 512 * 0.001
		// + 5 = 5.512.
		double avgSeaLevel = burstSize / 2.0 * b[1] + b[0];
		for (int i = 0; i < depth.length; i++) {
			// Removes the linear trend, leaving only the oscillation about it.
			depth[i] = depth2[i][1] - (b[0] + b[1] * i);
		}

		// Spectral analysis runs only for bursts longer than 48 samples whose length is a power of
		// two. Every other burst gets zero statistics and an all-zero waveData.
		if ((double) burstSize > 48 && isPowerOfTwo(burstSize)) {

			/* -----Apply a Hann window to the sea surface elevation parameter.------- */
			double hannScale = Waves.hannWindowScale(burstSize, 96, depth);
			depth = Waves.hannWindow(burstSize, 96, depth);

			/* --------------Transform to frequency domain to obtain S(f)--------------- */
			DoubleFFT_1D fft = new DoubleFFT_1D(burstSize);
			double fft2[] = new double[2 * burstSize];
			for (int i = 0; i < burstSize; i++) {
				fft2[i] = depth[i];
			}
			// realForwardFull writes interleaved real/imaginary pairs, one pair per bin, into the
			// 2 * burstSize array.
			fft.realForwardFull(fft2);
			for (int i = 0; i < burstSize; i++) {
				depth2[i][0] = fft2[2 * i];
				depth2[i][1] = fft2[2 * i + 1];
			}

			if (avgSeaLevel > 0.0)
			{

				/* ----Define discrimination limits to distinguish waves from swell.----- */
				int disLim = (int) Math.ceil(Waves.waveFindMaxFreq(avgSeaLevel + loggerHeight, avgSeaLevel, burstSize, burstRate) * burstSize / burstRate);
				// Clamped to the Nyquist bin burstSize / 2.
				disLim = Math.min(disLim, burstSize / 2);

				/* -----Removes high frequency noise by setting Sw frequencies above the discrimination limit to zero.------- */
				for (int i = disLim + 1; i <= burstSize / 2; i++)
				{
					depth2[i][0] = 0;
					depth2[i][1] = 0;
					depth2[burstSize - i][0] = 0;
					depth2[burstSize - i][1] = 0;
				}

				/*----------Corrects Sw for the presence of orbital pressure effects-------*/
				double maxSampleValue = 0.0;
				double wavePeriod = 0.0;
				for (int i = 1; i <= disLim; i++)
				{
					// Bin index to frequency. At 4 samples per second and 1024 samples, bin 8 is 4
					// * 8 / 1024 = 0.03125 Hz, a 32 s period.
					double freq = burstRate * i / burstSize;
					double k = Waves.waveFindK(avgSeaLevel + loggerHeight, 1 / freq);
					double presFac = 1 / (Math.cosh(k * loggerHeight) / Math.cosh(k * (avgSeaLevel + loggerHeight)));

					// Factors of 20 or more are not applied, and the bin keeps its filtered value.
					if (presFac < 20)
					{
						depth2[i][0] *= presFac;
						depth2[i][1] *= presFac;
						depth2[burstSize - i][0] *= presFac;
						depth2[burstSize - i][1] *= presFac;
					}

					double temp = Math.sqrt(depth2[i][0] * depth2[i][0] + depth2[i][1] * depth2[i][1]);
					if (temp > maxSampleValue)
					{
						maxSampleValue = temp;
						wavePeriod = i;
					}
				}

				/*-------Convert Sw(f) to the time domain using an inverse fft.--------- */
				double inverseFFT[] = new double[2 * burstSize];
				for (int i = 0; i < burstSize; i++)
				{
					inverseFFT[2 * i] = depth2[i][0];
					inverseFFT[2 * i + 1] = depth2[i][1];
				}
				// The true flag scales the inverse by 1 / burstSize, so the amplitudes match the
				// input.
				fft.complexInverse(inverseFFT, true);

				/*------------------------------------------------------------------------*/
				depth = new double[burstSize];
				for (int i = 0; i < burstSize; i++)
				{
					// Magnitude carrying the sign of the real part.
					depth[i] = Math.sqrt(inverseFFT[2 * i] * inverseFFT[2 * i] + inverseFFT[2 * i + 1] * inverseFFT[2 * i + 1]);
					if (inverseFFT[2 * i] < 0)
						depth[i] *= -1.0;
				}

				double[] temp = new double[burstSize];

				/*------------Apply an inverse Hann window to the recovered signal-------*/
				depth = Waves.ihannWindow(burstSize, 96, hannScale, depth);
				waveData = depth.clone();

				/*------- Finds max/min value of the time history of surface elevation.----------*/
				double lowestVal = 1000.0;		   //To find lowest value contained in array of surface elevation
				double highestVal = -1000.0;	  //To find highest value contained in array of surface elevation
				// elevation can be positive or negative.
				double invsSquare = 0.0;	  //Sum of squares of surface elevation
				for (int i = 0; i < burstSize; i++)
				{
					double temp2 = Math.sqrt(depth[i] * depth[i]);
					if (depth[i] < 0)
						temp2 = -temp2;
					depth[i] = temp2;
					lowestVal = Math.min(lowestVal, temp2);
					highestVal = Math.max(highestVal, temp2);
					invsSquare += temp2 * temp2;
				}

				// make this 1000 a variable
				energy = invsSquare / (burstSize - 1) * gravity * waterDensity * 1000.0;

				/*------------Calculate significant wave height and the corresponding -------- */
				/*------------period, as well as max, tenth and average wave height and period.---- */
				double array[] = Waves.waveCalculateHeightPeriod(depth, burstSize);
				sigHeight = array[0];
				sigPeriod = array[1];
				tenthHeight = array[2];
				tenthPeriod = array[3];
				maxHeight = array[4];
				maxPeriod = array[5];
				avgHeight = array[6];
				avgPeriod = array[7];

				// Divided by burstRate to turn periods counted in samples into seconds.
				sigPeriod /= burstRate;
				tenthPeriod /= burstRate;
				maxPeriod /= burstRate;
				avgPeriod /= burstRate;

			} else {
				sigHeight = 0;
				waveData = new double[burstSize];
			}
		} else {
			sigHeight = 0;
			waveData = new double[burstSize];
		}

		// A significant height above the mean level is discarded as zero.
		if (sigHeight > avgSeaLevel)
		{
			sigHeight = 0.0; // in case of nonsensical FFT result
		}

		// Set on every path, including the zeroed ones.
		this.meandepth = avgSeaLevel + loggerHeight;

		this.sigheight = sigHeight;
		this.sigperiod = sigPeriod;
		this.tenthheight = tenthHeight;
		this.tenthperiod = tenthPeriod;
		this.maxheight = maxHeight;
		this.maxperiod = maxPeriod;
		this.avgheight = avgHeight;
		this.avgperiod = avgPeriod;
		this.energy = energy;

	}

	public long getTime() {
		return 0;
	}

	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries("wave");

		if (waveData == null) {
			analyzeWaveBurst();
		}

		// maxGraphValue is only assigned here, so getGraphMaximum returns null until this has run.
		maxGraphValue = 0.0;
		for (int i = 0; i < waveData.length; i++) {
			series.add(i, waveData[i]);
			maxGraphValue = Math.max(maxGraphValue, Math.abs(waveData[i]));
		}

		return series;
	}

	public Double getGraphMaximum() {
		return maxGraphValue;
	}

	private Boolean isPowerOfTwo(Integer num) {

		Boolean isEq = null;

		// Halves while even. 0 is false and 1 is true, e.g. 96 → 48 → 24 → 12 → 6 → 3 gives false.
		if (num.intValue() == 1) {
			isEq = true;
		} else {
			if (num.intValue() == 0) {
				isEq = false;
			} else {
				double r = (double) num.intValue() % 2;
				if (r == 0.0) {
					isEq = isPowerOfTwo(num.intValue() / 2);
				} else {
					isEq = false;
				}
			}
		}

		return isEq;
	}
}

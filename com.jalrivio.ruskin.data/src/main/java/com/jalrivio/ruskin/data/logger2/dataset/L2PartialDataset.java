/*
 * Holds the state of one partial logger readout: raw, measured and derived channel lists, event
 * and burst lists, time breaks, logger identity and timing, wave-burst settings and site values.
 * Channel types are looked up from the shared channel map once per instance, and the preference
 * store and version text are taken from the plugin activator when the object is built. Within this
 * class only setComment changes a field after construction.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.twr.Burst;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Model class containing the data collected from the logger by a partial readout.
 *
 */
public class L2PartialDataset {
	private static final long serialVersionUID = 8660740046967338619L;

	static Logger debugLogger = Logger.getLogger("ruskin.client");

	// working variables within the dataset
	protected List<IRuskinChannel> rawChannels;
	/**
	 * Like rawChannels above, these lists and the event and burst lists start as null; only
	 * timeBreaks starts as an empty list.
	 */
	protected List<IRuskinChannel> measuredChannels;
	protected List<IRuskinChannel> derivedChannels;
	private Double[] condCorrCoefficients;
	private List<RuskinEvent> timestamps;
	private List<RuskinEvent> errors;
	private List<RuskinEvent> bstEvents;
	private List<Burst> bursts;

	ArrayList<Break> timeBreaks = new ArrayList<Break>();

	private boolean isInstrumentEU = true;

	protected IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	/**
	 * Each type is fetched from the channel map singleton once per instance, during field
	 * initialisation.
	 */
	private IChannelType pressureType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey());
	private IChannelType condElectrodeType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey());
	private IChannelType condInductiveType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey());
	private IChannelType temperatureType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.TEMPERATURE.getKey());
	private IChannelType optodeConType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON.getKey());
	private IChannelType optodeSatType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT.getKey());
	private IChannelType oxyguardSatType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey());
	private IChannelType rinkoO2Type = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.DISSOLVED_O2_RINKO.getKey());
	private IChannelType rinkoTempType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.TEMPERATURE_RINKO.getKey());
	private IChannelType condCorrectionSType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.CONDUCTIVITY_CORRECTION_S.getKey());
	private IChannelType condCorrectionCType = L2ChannelMap.getInstance().get(L2ChannelKeyEnum.CONDUCTIVITY_CORRECTION_C.getKey());

	private String loggerModel;
	private Integer loggerSerial;
	private Double loggerFirmware;
	private String loggerMemoryType;
	/**
	 * Starts with two spaces and wraps the activator's version in parentheses.
	 */
	private String version = "  (Ruskin version number - " + Activator.getDefault().getVersion() + ")";
	/**
	 * Text defaults: averaging is "NONE", and the start, range and comment strings are empty
	 * rather than null.
	 */
	private String averaging = "NONE";
	private String loggerStart = "";
	private String extendedDataRange = "";
	private String comment = "";
	private int offset;
	private LocalDateTime hostTime;
	private LocalDateTime loggerTime;
	private LocalDateTime loggingStart;
	private LocalDateTime loggingEnd;
	private Duration samplePeriod;
	private boolean isProfiling;
	private int nSamples;
	private String mode;
	private boolean isSimulated;
	private String filename;
	private int nBytesInMemoryHeader;
	private int waveBurstSampleRate;
	private long waveBurstSamplingPeriod;
	private int waveBurstSampleLength;
	private float loggerHeight;
	private int[] memoryimage;

	/**
	 * Site values start as null, distinct from any measured value; atmPressure is protected so
	 * subclasses can reach it.
	 */
	protected Float atmPressure = null;
	private Float waterDensity = null;
	private Float latitude = null;
	private Float longitude = null;

	/**
	 * Stores the reference as given; null is accepted and replaces the empty default.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

}

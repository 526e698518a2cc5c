package com.jalrivio.ruskin.ui.factory.model;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Logger models offered on the factory page, with the internal channels and the default feature
 * selections of each (from the instrument descriptions in com.jalrivio.ruskin.instruments). XR
 * models take their channels from the front-end card interrogation instead.
 */
public enum LoggerModels
{
	DO1050("DO-1050", false, "D"),
	DO1060("DO-1060", false, "D"),
	DR1050("DR-1050", false, "P"),
	DR1060("DR-1060", false, "P"),
	TGR1050("TGR-1050", false, "A"),
	TGR1050HT("TGR-1050-HT", false, "P", Feature.AVERAGING),
	TGR1050P("TGR-1050-P", false, "P"),
	TR1050("TR-1050", false, "T"),
	TR1060("TR-1060", false, "T"),
	TDO2050("TDO-2050", false, "TD"),
	TDR2050("TDR-2050", false, "TP"),
	TGR2050("TGR-2050", false, "TP", Feature.AVERAGING),
	TWR2050("TWR-2050", false, "TP", Feature.AVERAGING, Feature.WAVES),
	TWR2050HT("TWR-2050-HT", false, "TA", Feature.WAVES),
	MS310("MS-310", false, "CT"),
	MS315("MS-315", false, "CT"),
	XR420("XR-420", true, "", Feature.AVERAGING),
	XRX420("XRX-420", true, "", Feature.AVERAGING),
	XR620("XR-620", true, "", Feature.AVERAGING, Feature.PROFILING, Feature.THRESHOLDING, Feature.HYSTERESIS, Feature.HIGH_SAMPLING),
	XRX620("XRX-620", true, "", Feature.AVERAGING, Feature.PROFILING, Feature.THRESHOLDING, Feature.HYSTERESIS, Feature.HIGH_SAMPLING);

	private enum Feature { AVERAGING, PROFILING, THRESHOLDING, HYSTERESIS, HIGH_SAMPLING, WAVES }

	private final String name;
	private final boolean xrSeries;
	/** The internal channels, one ChannelKeyEnum key character each (T temperature, P pressure, ...). */
	private final String channelKeys;
	private final EnumSet<Feature> features = EnumSet.noneOf(Feature.class);

	LoggerModels(final String name, final boolean xrSeries, final String channelKeys, final Feature... features)
	{
		this.name = name;
		this.xrSeries = xrSeries;
		this.channelKeys = channelKeys;
		this.features.addAll(Arrays.asList(features));
	}

	public String getName()
	{
		return name;
	}

	public Boolean isXRSeries()
	{
		return xrSeries;
	}

	/**
	 * The basic configuration table of the model: index 0 the channel count, 1 to 4 latency and
	 * conversion time (set by the logger's own factory calls), then per channel its key character
	 * at 5+2i and its address (the channel's position) at 5+2i+1, and a last slot for the checksum.
	 */
	public char[] getConfigurationTable()
	{
		char[] table = new char[5 + (channelKeys.length() * 2) + 1];
		table[0] = (char) channelKeys.length();
		for (int index = 0; index < channelKeys.length(); index++) {
			table[5 + (2 * index)] = channelKeys.charAt(index);
			table[5 + (2 * index) + 1] = (char) index;
		}
		return table;
	}

	public Boolean getDefaultAveragingSelection()
	{
		return features.contains(Feature.AVERAGING);
	}

	public Boolean getDefaultProfilingSelection()
	{
		return features.contains(Feature.PROFILING);
	}

	public Boolean getDefaultThresholdingSelection()
	{
		return features.contains(Feature.THRESHOLDING);
	}

	public Boolean getDefaultHysteresisSelection()
	{
		return features.contains(Feature.HYSTERESIS);
	}

	public Boolean getDefaultHighSamplingSelection()
	{
		return features.contains(Feature.HIGH_SAMPLING);
	}

	public Boolean getDefaultWavesSelection()
	{
		return features.contains(Feature.WAVES);
	}

	/** Every model outputs engineering units. */
	public Boolean getDefaultEngUnitsSelection()
	{
		return true;
	}
}

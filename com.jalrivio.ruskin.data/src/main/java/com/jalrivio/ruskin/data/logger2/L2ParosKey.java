package com.jalrivio.ruskin.data.logger2;

/**
 * Keys of an L2ParosDescription.
 */
public enum L2ParosKey {
	SERIALID,
	CALDATE,
	TEMPERATURECOEFFICIENTS,
	PRESSURECOEFFICIENTS,
	RANGE,
	ISRECOGNIZED,
}

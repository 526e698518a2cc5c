package com.jalrivio.ruskin.data.logger2.factory;

/**
 * Keys of an L2ParosFactoryDescription.
 */
public enum L2ParosFDKey {
	SENSORSETTLINGTIME,
	CRYSTALSETTLINGTIME,
	MEASUREMENTPERIOD,
	MEASUREMENTAVG,
	POTSETTING,
}

package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

/**
 * Keys of the wave settings an instrument holds: burst length, logger height, wave sampling period
 * and the tide/wave sampling frequency.
 */
public enum WaveConst {

    WAVES_BURST_LENGTH,
    LOGGER_HEIGHT,
    SAMPLING_PERIOD_WAVE,
    SAMPLE_FREQ_TIDE_WAVE;

}

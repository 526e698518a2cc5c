package com.jalrivio.ruskin.instrument.interfaces;

/**
 * Instrument manager for remote instruments
 */
public interface IRemoteInstrumentManager extends IInstrumentManager {


}

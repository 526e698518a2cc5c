package com.jalrivio.ruskin.data.dataset;

/**
 * Lookup from a channel key or short name to its channel type.
 */
public interface IChannelMap {

	public IChannelType get(String key);
}

package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.server.rbrinstrument.logger.IRBRLogger;

/**
 * A logger reached through an MLM rather than on a port of its own.
 */
public interface IMLMPhysicalLogger extends IRBRLogger {
}

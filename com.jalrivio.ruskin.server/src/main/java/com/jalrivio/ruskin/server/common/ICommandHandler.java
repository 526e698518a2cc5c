/*
 * Declares an empty interface with no methods, so implementing it adds no behaviour.
 */
package com.jalrivio.ruskin.server.common;

public interface ICommandHandler {
}

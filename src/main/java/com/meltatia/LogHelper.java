/*
 * Marker type that POSTerminal.getLogHelper returns, implemented by LogHelperImpl.
 */
package com.meltatia;

public interface LogHelper {
}

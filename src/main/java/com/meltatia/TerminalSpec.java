/*
 * Terminal facts; the serial number is read from ro.serialno at call time.
 */
package com.meltatia;

public interface TerminalSpec {
    String getSerialNumber();
}

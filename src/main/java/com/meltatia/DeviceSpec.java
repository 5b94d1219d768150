/*
 * Marker type that getDeviceSpec returns; PrinterDeviceSpecImpl is the printer's.
 */
package com.meltatia;

public interface DeviceSpec {
}

/*
 * Marker type that getDevice returns for each named terminal device.
 */
package com.meltatia;

public interface Device {
}

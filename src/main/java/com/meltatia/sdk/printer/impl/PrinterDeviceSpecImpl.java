/*
 * The DeviceSpec returned for the printer name; it has no members.
 */
package com.meltatia.sdk.printer.impl;

import com.meltatia.DeviceSpec;

public class PrinterDeviceSpecImpl implements DeviceSpec {
}

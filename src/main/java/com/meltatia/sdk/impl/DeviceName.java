/*
 * Holds the fixed list of 18 device names that listDevices reports, each with the
 * "meltatia.device." prefix.
 */
package com.meltatia.sdk.impl;

/**
 * The device names listDevices returns: the "meltatia." keys of POSTerminalImpl's devicesMap.
 */
public class DeviceName {

    /**
     * Builds a new array on each call, so a caller that changes it affects no other caller. The
     * list spells led_group with an underscore, while isDeviceExist also accepts
     * com.meltatia.device.ledgroup.
     */
    public static String[] getAllDeviceNames() {
        return new String[]{
                "meltatia.device.cashdrawer",
                "meltatia.device.hsm",
                "meltatia.device.led",
                "meltatia.device.msr",
                "meltatia.device.pinpad",
                "meltatia.device.printer",
                "meltatia.device.rfcardreader",
                "meltatia.device.secondarydisplay",
                "meltatia.device.serialport",
                "meltatia.device.serialportext",
                "meltatia.device.smartcardreader",
                "meltatia.device.fingerprint",
                "meltatia.device.signature",
                "meltatia.device.advancepinpad",
                "meltatia.device.usbext",
                "meltatia.device.customerdisplay",
                "meltatia.device.extboard",
                "meltatia.device.led_group"
        };
    }
}

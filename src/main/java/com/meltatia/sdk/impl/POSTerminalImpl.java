/*
 * Implements the terminal entry point: it reports which devices the terminal has and builds device
 * and device-spec objects by name. Two static tables, filled once when the class loads, map device
 * names to implementation class names. getDevice and getDeviceSpec look a name up there and create
 * the object by reflection, returning null on a miss or on any failure. isDeviceExist picks a name
 * list by terminal series, then lets system properties override the answer for the customer
 * display and the MSR. getDeviceLastAccessTime reads per-device timestamps from system properties.
 */
package com.meltatia.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.meltatia.Device;
import com.meltatia.DeviceException;
import com.meltatia.DeviceSpec;
import com.meltatia.LogHelper;
import com.meltatia.POSTerminal;
import com.meltatia.TerminalSpec;
import com.meltatia.sdk.helper.TerminalHelper;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.HexUtil;
import com.meltatia.sdk.util.Logger;
import com.meltatia.sdk.util.PosSeriesHelper;
import com.meltatia.sdk.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps no per-instance state: every instance reads the same static tables and the static
 * androidContext that it inherits.
 */
public class POSTerminalImpl extends POSTerminal {

    /**
     * Only the starting capacity of both maps. The static blocks add many more entries than this,
     * and the HashMap resizes itself as they are added.
     */
    private static final int DEVICES_MAP_DEFAULT_SIZE = 12;
    /**
     * Maps a device name, in both the "meltatia." and the older "com.meltatia." spelling, to the
     * class name getDevice loads. Filled only by the static block below and only read afterwards.
     */
    private static final Map<String, String> devicesMap = new HashMap<>(DEVICES_MAP_DEFAULT_SIZE);
    /**
     * Maps a device name to the DeviceSpec class that getDeviceSpec creates with its no-argument
     * constructor. It has no "signature" or "advancepinpad" entries, so getDeviceSpec returns null
     * for those names even though getDevice resolves them.
     */
    private static final Map<String, String> deviceSpecsMap = new HashMap<>(DEVICES_MAP_DEFAULT_SIZE);
    private static final String TAG = POSTerminal.class.getSimpleName();

    @Override
    public TerminalSpec getTerminalSpec() {
        Debug.debug("<<<<< POSTerminalImpl getTerminalSpec");
        TerminalSpec terminalSpec = new TerminalSpecImpl(androidContext);
        Debug.debug(" POSTerminalImpl getTerminalSpec>>>>>");
        return terminalSpec;
    }

    @Override
    public String[] listDevices() {
        Debug.debug("<<<<< POSTerminalImpl listDevices");
        return DeviceName.getAllDeviceNames();
    }

    /**
     * Returns true when deviceName occurs in devicesName, then passes that answer through the
     * customer-display and MSR property checks, which can overwrite it. A null or empty list, or a
     * null name, returns false before those checks run. This also keeps checkCustomDisplay and
     * checkMSR from calling equals on a null name.
     */
    private boolean isExist(String[] devicesName, String deviceName) {
        if (devicesName == null || devicesName.length == 0 || deviceName == null) {
            return false;
        }

        boolean hasExist = false;
        String name;
        for (int i = 0, devicesNameLength = devicesName.length; i < devicesNameLength; i++) {
            name = devicesName[i];
            if (deviceName.equals(name)) {
                Debug.debug("<<<<< POSTerminalImpl isExist " + deviceName);
                hasExist = true;
                break;
            }
        }
        hasExist = checkCustomDisplay(deviceName, hasExist);
        return checkMSR(deviceName, hasExist);
    }

    /**
     * For either spelling of the customer display, the answer comes only from the system property:
     * it is true when the value is exactly "exist" and false for any other value, even if the name
     * was in the list. For any other name, hasExist passes through unchanged. If reading the
     * property throws, the incoming value is kept.
     */
    private boolean checkCustomDisplay(String deviceName, boolean hasExist) {
        if (deviceName.equals("meltatia.device.customerdisplay") || deviceName.equals("com.meltatia.device.customerdisplay")) {
            try {
                hasExist = Objects.equals(SystemUtil.getProperty("ro.wp.hw.customerdisplay"), "exist");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasExist;
    }

    /**
     * For either spelling of the MSR, the answer comes from the persist.wp.hw.msr property,
     * compared without regard to case. On terminal types 8 and 9, only "true" counts as present,
     * so a value of "none", "false" or "TRUE" gives false, false and true. On other types, every
     * value except "none" counts as present, so "true" and "1" both give true. Other names pass
     * hasExist through unchanged.
     */
    private boolean checkMSR(String deviceName, boolean hasExist) {
        if (deviceName.equals("meltatia.device.msr") || deviceName.equals("com.meltatia.device.msr")) {
            String msrState = SystemUtil.getProperty("persist.wp.hw.msr");
            // terminal types 8 and 9 report MSR presence as "true"
            if(TerminalHelper.getTerminalType() == 8 || TerminalHelper.getTerminalType() == 9){
                return msrState.equalsIgnoreCase("true");
            } else {
                hasExist = !msrState.equalsIgnoreCase("none");
            }
        }
        return hasExist;
    }

    @Override
    public boolean isDeviceExist(String deviceName) {
        Debug.debug("<<<<< POSTerminalImpl isDeviceExist");
        if (TerminalHelper.isQ3Series()){
            boolean hasExist = isExist(PosSeriesHelper.q3SeriesDevicesName(), deviceName);
            if (hasExist) {
                return hasExist;
            } else {
                return isExist(PosSeriesHelper.q3SeriesDevicesComName(), deviceName);
            }
        } else if (TerminalHelper.isQ2Series()){
            boolean hasExist = isExist(PosSeriesHelper.q2SeriesDevicesName(), deviceName);
            if (hasExist) {
                return hasExist;
            } else {
                return isExist(PosSeriesHelper.q2SeriesDevicesComName(), deviceName);
            }
        }



        // The terminal is in neither the Q3 nor the Q2 series, so the general device list from
        // listDevices is checked first.
        String[] devicesName = listDevices();
        String name;
        boolean hasExist = false;
        for(int i = 0, length = devicesName.length; i < length; i++){
            name = devicesName[i];
            if(deviceName.equals(name)){
                hasExist = true;
                break;
            }
        }
        if(!hasExist){
            // These "com.meltatia." spellings are accepted as existing even when listDevices does
            // not return them. This list is searched only when the general list had no match.
            String[] oldDeviceName = new String[]{
                    "com.meltatia.device.cashdrawer",
                    "com.meltatia.device.hsm",
                    "com.meltatia.device.idcardreader",
                    "com.meltatia.device.led",
                    "com.meltatia.device.msr",
                    "com.meltatia.device.pinpad",
                    "com.meltatia.device.printer",
                    "com.meltatia.device.rfcardreader",
                    "com.meltatia.device.secondarydisplay",
                    "com.meltatia.device.serialport",
                    "com.meltatia.device.serialportext",
                    "com.meltatia.device.smartcardreader",
                    "com.meltatia.device.fingerprint",
                    "com.meltatia.device.usbext",
                    "com.meltatia.device.emv",
                    "com.meltatia.device.signature",
                    "com.meltatia.device.advancepinpad",
                    "com.meltatia.device.customerdisplay",
                    "com.meltatia.device.extboard",
                    "com.meltatia.device.ledgroup"
            };
            for(int i = 0, length = oldDeviceName.length; i < length; i++){
                name = oldDeviceName[i];
                if(deviceName.equals(name)){
                    hasExist = true;
                    break;
                }
            }
        }

        // These run last because they can turn a match into false, or a miss into true, based on
        // system properties. Swapping their order would not change the result, since each one
        // touches only its own device names.
        hasExist =  checkCustomDisplay(deviceName, hasExist);

        hasExist = checkMSR(deviceName, hasExist);

        Debug.debug(" POSTerminalImpl isDeviceExist deviceName = " + deviceName + ", hasExist = " + hasExist + ">>>>>");
        return hasExist;
    }

    @Override
    public Device getDevice(String deviceName) {
        // Logs a hex-encoded build label on each call, before the lookup.
        Debug.debug("MeltaTia SDK release version is "
                + HexUtil.stringToHex("cloudpossdkV1.7.7.13"));
        Debug.debug("<<<<< POSTerminalImpl getDevice" + deviceName);
        String implClsName = devicesMap.get(deviceName);
        Device device = null;
        if (null != implClsName) {
            try {
                Class<?> clazz = Class.forName(implClsName);
                Method getInstanceMtd = clazz.getMethod("getInstance");
                device = (Device) getInstanceMtd.invoke(null);
            } catch (Exception e) {
                Debug.debug(e.getMessage());
            }
        }
        Debug.debug(" POSTerminalImpl getDevice>>>>>");
        return device;
    }

    @Override
    public Device getDevice(String deviceName, int logicalID){
        Debug.debug("MeltaTia SDK release version is "
                + HexUtil.stringToHex("cloudpossdkV1.7.7.13"));
        Debug.debug("<<<<< POSTerminalImpl getDevice = " + deviceName + ",  logicalID = " + logicalID);
        String implClsName = devicesMap.get(deviceName);
        Device device = null;
        if (null != implClsName) {
            try {
                Class<?> clazz = Class.forName(implClsName);
                Method getInstanceMtd = clazz.getMethod("getInstance",int.class);
                device = (Device) getInstanceMtd.invoke(null,logicalID);
            } catch (Exception e) {
                Debug.debug(e.getMessage());
                // Reflection wraps any exception thrown inside getInstance in
                // InvocationTargetException. Its own message is usually null, so the cause's
                // message is logged to the Android log, where it shows even when Debug output is
                // off.
                if (e  instanceof InvocationTargetException) {
                    InvocationTargetException exception = (InvocationTargetException) e;
                    if (exception.getTargetException() != null && exception.getTargetException().getMessage() != null) {
                        Log.e("POSTerminalImpl", "error: " + exception.getTargetException().getMessage());
                    }
                }
            }
        }
        Debug.debug("POSTerminalImpl getDevice >>>>>");
        return device;
    }

    @Override
    public DeviceSpec getDeviceSpec(String deviceName) {
        Debug.debug("<<<<<POSTerminalImpl getDeviceSpec");
        String implClsName = deviceSpecsMap.get(deviceName);
        DeviceSpec deviceSpec = null;
        if (null != implClsName) {
            try {
                Class<?> clazz = Class.forName(implClsName);
                deviceSpec = (DeviceSpec) clazz.newInstance();
            } catch (Exception e) {
                Debug.debug(e.getMessage());
            }
        }
        Debug.debug(" POSTerminalImpl getDeviceSpec>>>>>");
        return deviceSpec;
    }

    @Override
    public LogHelper getLogHelper() {
        return new LogHelperImpl();
    }

    /**
     * Static accessor for the inherited context, so that code without a POSTerminal instance, such
     * as getDeviceLastAccessTime here, can reach it.
     */
    public static Context getAndoridContext() {
        return androidContext;
    }

    /**
     * Only the three "com." spellings below are supported; any other name, including the shorter
     * "meltatia." spelling, throws DeviceException(-2).
     */
    @Override
    public long getDeviceLastAccessTime(String name) throws DeviceException {
        // Reads the installed version code of the agent package. When it is 54041 or higher, the
        // method logs an error and throws DeviceException(-2) before any device name is checked.
        int version = SystemUtil.getAPPVersionCodeFromAPP(POSTerminalImpl.getAndoridContext(),"com.wizarpos.wizarviewagent");
        if (version >= 54041) {
            Logger.error("getDeviceLastAccessTime(%s) failed! reason: Lack of special app", version);
            throw new DeviceException(-2);
        }

        long result;
        // Each supported name maps to its own persist property. The default of -1 is returned when
        // the property is not set, so callers receive -1 rather than an exception for a device
        // that has never been accessed.
        if ("com.meltatia.device.rfcardreader".equals(name)) {
            result = SystemUtil.getProperty("persist.wp.hw.rf.time", -1);
        } else if ("com.meltatia.device.msr".equals(name)) {
            result = SystemUtil.getProperty("persist.wp.hw.msr.time", -1);
        } else if ("com.meltatia.device.smartcardreader".equals(name)) {
            result = SystemUtil.getProperty("persist.wp.hw.ic.time", -1);
        } else {
            throw new DeviceException(-2);
        }

        Logger.debug("getDeviceLastAccessTime(%s = %s)", name, result);
        return result;
    }

    static {
        // new classes name
        // device impl class name list
        devicesMap.put("meltatia.device.cashdrawer",
                "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceImpl");
        devicesMap.put("meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceImpl");
        devicesMap.put("meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceImpl");
        devicesMap.put("meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceImpl");
        devicesMap.put("meltatia.device.pinpad",
                "com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl");
        devicesMap.put("meltatia.device.printer",
                "com.meltatia.sdk.printer.impl.PrinterDeviceImpl");
        devicesMap.put("meltatia.device.rfcardreader",
                "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl");
        devicesMap.put("meltatia.device.secondarydisplay",
                "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceImpl");
        devicesMap.put("meltatia.device.serialport",
                "com.meltatia.sdk.serialport.impl.SerialPortDeviceImpl");
        devicesMap.put("meltatia.device.serialportext",
                "com.meltatia.sdk.serialportext.impl.SerialPortExtDeviceImpl");
        devicesMap.put(
                "meltatia.device.smartcardreader",
                "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl");
        devicesMap.put("meltatia.device.fingerprint",
                "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl");
        devicesMap.put("meltatia.device.signature", "com.meltatia.sdk.signature.impl.SignatureDeviceImpl");
        devicesMap.put("meltatia.device.advancepinpad", "com.meltatia.sdk.advancepinpad.impl.AdvancePINPadDeviceImpl");
        devicesMap.put("meltatia.device.usbext", "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceImpl");
        devicesMap.put("meltatia.device.customerdisplay",
                "com.meltatia.sdk.customerdisplay.impl.CustomerDisplayDeviceImpl");

        devicesMap.put("meltatia.device.extboard", "com.meltatia.sdk.extboard.impl.ExtBoardDeviceImpl");
        // Under the "meltatia." prefix the LED group is keyed with an underscore ("led_group").
        // Under the "com." prefix it is keyed without one ("ledgroup"), so only these exact
        // strings resolve.
        devicesMap.put("meltatia.device.led_group", "com.meltatia.sdk.led.impl.LEDGroupDeviceImpl");

        // old name
        devicesMap.put("com.meltatia.device.cashdrawer",
                "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceImpl");
        devicesMap.put("com.meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceImpl");
        devicesMap.put("com.meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceImpl");
        devicesMap.put("com.meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceImpl");
        devicesMap.put("com.meltatia.device.pinpad",
                "com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl");
        devicesMap.put("com.meltatia.device.printer",
                "com.meltatia.sdk.printer.impl.PrinterDeviceImpl");
        devicesMap.put("com.meltatia.device.rfcardreader",
                "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl");
        devicesMap.put("com.meltatia.device.secondarydisplay",
                "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceImpl");
        devicesMap.put("com.meltatia.device.serialport",
                "com.meltatia.sdk.serialport.impl.SerialPortDeviceImpl");
        devicesMap.put("com.meltatia.device.serialportext",
                "com.meltatia.sdk.serialportext.impl.SerialPortExtDeviceImpl");
        devicesMap.put(
                "com.meltatia.device.smartcardreader",
                "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl");
        devicesMap.put("com.meltatia.device.fingerprint",
                "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl");
        devicesMap.put("com.meltatia.device.signature",
                "com.meltatia.sdk.signature.impl.SignatureDeviceImpl");
        devicesMap.put("com.meltatia.device.advancepinpad", "com.meltatia.sdk.advancepinpad.impl.AdvancePINPadDeviceImpl");
        devicesMap.put("com.meltatia.device.usbext",
                "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceImpl");

        devicesMap.put("com.meltatia.device.customerdisplay",
                "com.meltatia.sdk.customerdisplay.impl.CustomerDisplayDeviceImpl");
        devicesMap.put("com.meltatia.device.extboard", "com.meltatia.sdk.extboard.impl.ExtBoardDeviceImpl");
        devicesMap.put("com.meltatia.device.ledgroup", "com.meltatia.sdk.led.impl.LEDGroupDeviceImpl");
    }

    static {
        // device spec impl class name list
        deviceSpecsMap.put("meltatia.device.cashdrawer",
                "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.usbext", "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.pinpad",
                "com.meltatia.sdk.pinpad.impl.PINPadDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.printer",
                "com.meltatia.sdk.printer.impl.PrinterDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.rfcardreader",
                "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.secondarydisplay",
                "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.serialport",
                "com.meltatia.sdk.serialport.impl.SerialPortDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.serialportext",
                "com.meltatia.sdk.serialportext.impl.SerialPortExtDeviceSpecImpl");
        deviceSpecsMap.put(
                "meltatia.device.smartcardreader",
                "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceSpecImpl");
        deviceSpecsMap
                .put("meltatia.device.fingerprint",
                        "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceSpecImpl");
        deviceSpecsMap
                .put("meltatia.device.customerdisplay",
                        "com.meltatia.sdk.customerdisplay.impl.CustomerDisplayDeviceSpecImpl");
        deviceSpecsMap
                .put("meltatia.device.extboard",
                        "com.meltatia.sdk.extboard.impl.ExtBoardDeviceSpecImpl");
        // As in devicesMap, the LED group uses "led_group" under this prefix and "ledgroup" under
        // the "com." prefix.
        deviceSpecsMap.put("meltatia.device.led_group", "com.meltatia.sdk.led.impl.LEDGroupDeviceSpecImpl");

        // add old device name
        deviceSpecsMap.put("com.meltatia.device.cashdrawer",
                "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.pinpad",
                "com.meltatia.sdk.pinpad.impl.PINPadDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.printer",
                "com.meltatia.sdk.printer.impl.PrinterDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.rfcardreader",
                "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.secondarydisplay",
                "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.serialport",
                "com.meltatia.sdk.serialport.impl.SerialPortDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.serialportext",
                "com.meltatia.sdk.serialportext.impl.SerialPortExtDeviceSpecImpl");
        deviceSpecsMap.put(
                "com.meltatia.device.smartcardreader",
                "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.fingerprint",
                "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.usbext",
                "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceSpecImpl");

        deviceSpecsMap
                .put("com.meltatia.device.customerdisplay",
                        "com.meltatia.sdk.customerdisplay.impl.CustomerDisplayDeviceSpecImpl");

        deviceSpecsMap
                .put("com.meltatia.device.extboard",
                        "com.meltatia.sdk.extboard.impl.ExtBoardDeviceSpecImpl");

        deviceSpecsMap
                .put("com.meltatia.device.ledgroup",
                        "com.meltatia.sdk.led.impl.LEDGroupDeviceSpecImpl");
    }
}

/*
 * Checks POSTerminalImpl through the POSTerminal API. Robolectric shadows set system properties,
 * the build model and installed packages to select each case. Device presence, device and spec
 * lookup, the device list and last-access times are each checked against the property or model
 * they depend on. isDeviceExist and getDevice accept names with and without the "com." prefix, but
 * getDeviceLastAccessTime accepts only the "com." form.
 */
package com.meltatia.sdk.impl;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.meltatia.DeviceException;
import com.meltatia.POSTerminal;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.sdk.printer.impl.PrinterDeviceSpecImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class POSTerminalImplTest {
    private Context context;
    private POSTerminal terminal;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // getInstance returns the process-wide terminal, so every test shares one instance, and
        // each call stores the application context.
        terminal = POSTerminal.getInstance(context);
    }

    @Test
    public void terminalSpecReadsTheSerialNumber() {
        // With no ro.serialno the result is the empty string; the override is seen on the next
        // call because the property is read each time.
        assertEquals("", terminal.getTerminalSpec().getSerialNumber());
        ShadowSystemProperties.override("ro.serialno", "PQ3A01234");
        assertEquals("PQ3A01234", terminal.getTerminalSpec().getSerialNumber());
    }

    @Test
    public void listDevicesGivesTheEighteenNames() {
        String[] names = terminal.listDevices();
        // The 18 names come from DeviceName.getAllDeviceNames.
        assertEquals(18, names.length);
        assertTrue(Arrays.asList(names).contains("meltatia.device.printer"));
    }

    @Test
    public void isDeviceExistOnTheGenericTerminal() {
        assertTrue(terminal.isDeviceExist("meltatia.device.printer"));
        // The "com." form is accepted, and led_group is asked for here as ledgroup.
        assertTrue(terminal.isDeviceExist("com.meltatia.device.ledgroup"));
        assertFalse(terminal.isDeviceExist("meltatia.device.toaster"));
    }

    @Test
    public void customerDisplayAndMsrFollowTheirProperties() {
        // customerdisplay stays absent until ro.wp.hw.customerdisplay is "exist".
        assertFalse(terminal.isDeviceExist("meltatia.device.customerdisplay"));
        ShadowSystemProperties.override("ro.wp.hw.customerdisplay", "exist");
        assertTrue(terminal.isDeviceExist("com.meltatia.device.customerdisplay"));

        // msr is present by default and hidden when persist.wp.hw.msr is "NONE".
        assertTrue(terminal.isDeviceExist("meltatia.device.msr"));
        ShadowSystemProperties.override("persist.wp.hw.msr", "NONE");
        assertFalse(terminal.isDeviceExist("meltatia.device.msr"));

        // With ro.wp.terminal.type at 9, "NONE" still hides the reader and "true" shows it.
        ShadowSystemProperties.override("ro.wp.terminal.type", "9");
        assertFalse(terminal.isDeviceExist("meltatia.device.msr"));
        ShadowSystemProperties.override("persist.wp.hw.msr", "true");
        assertTrue(terminal.isDeviceExist("com.meltatia.device.msr"));
    }

    @Test
    public void seriesModelsAnswerFromTheirOwnLists() {
        // A model starting with Q3 answers from PosSeriesHelper's Q3 list, which has the printer
        // but no cash drawer; the Q2 list lacks the printer.
        ShadowBuild.setModel("Q3A");
        assertTrue(terminal.isDeviceExist("com.meltatia.device.printer"));
        assertFalse(terminal.isDeviceExist("meltatia.device.cashdrawer"));

        ShadowBuild.setModel("Q2");
        assertFalse(terminal.isDeviceExist("meltatia.device.printer"));
        assertTrue(terminal.isDeviceExist("meltatia.device.pinpad"));
    }

    @Test
    public void getDeviceLoadsThePrinterByReflection() {
        // Either name form with logical ID 0 gives the PrinterDeviceImpl singleton. ID 1, for
        // which PrinterDeviceImpl.getInstance throws, gives null, as do the cash drawer and an
        // unknown name.
        assertSame(PrinterDeviceImpl.getInstance(), terminal.getDevice("meltatia.device.printer"));
        assertSame(PrinterDeviceImpl.getInstance(), terminal.getDevice("com.meltatia.device.printer", 0));
        assertNull(terminal.getDevice("meltatia.device.printer", 1));
        assertNull(terminal.getDevice("meltatia.device.cashdrawer"));
        assertNull(terminal.getDevice("meltatia.device.toaster", 0));
    }

    @Test
    public void getDeviceSpecAndLogHelper() {
        // Only the printer has a spec here; hsm and unknown names give null.
        assertTrue(terminal.getDeviceSpec("meltatia.device.printer") instanceof PrinterDeviceSpecImpl);
        assertNull(terminal.getDeviceSpec("meltatia.device.hsm"));
        assertNull(terminal.getDeviceSpec("meltatia.device.toaster"));
        assertTrue(terminal.getLogHelper() instanceof LogHelperImpl);
    }

    @Test
    public void getDeviceLastAccessTimeReadsTheDevicesProperty() throws DeviceException {
        // msr reads persist.wp.hw.msr.time and rfcardreader reads persist.wp.hw.rf.time, each
        // returned as a long.
        ShadowSystemProperties.override("persist.wp.hw.msr.time", "1765987200");
        assertEquals(1765987200L, terminal.getDeviceLastAccessTime("com.meltatia.device.msr"));
        // smartcardreader gives -1 when unset, and still -1 after persist.wp.hw.ic.time is set to
        // the non-numeric "soon".
        assertEquals(-1L, terminal.getDeviceLastAccessTime("com.meltatia.device.smartcardreader"));
        ShadowSystemProperties.override("persist.wp.hw.rf.time", "1765990800");
        assertEquals(1765990800L, terminal.getDeviceLastAccessTime("com.meltatia.device.rfcardreader"));
        ShadowSystemProperties.override("persist.wp.hw.ic.time", "soon");
        assertEquals(-1L, terminal.getDeviceLastAccessTime("com.meltatia.device.smartcardreader"));
    }

    @Test
    public void getDeviceLastAccessTimeRefusesOtherNamesAndNewAgents() throws DeviceException {
        // Without the "com." prefix the call throws DeviceException with code -2.
        assertLastAccessRefused("meltatia.device.msr");

        // With the agent package installed at version code 54040 the read still goes through,
        // returning -1 here.
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.wizarpos.wizarviewagent";
        agent.versionCode = 54040;
        shadowOf(context.getPackageManager()).installPackage(agent);
        assertEquals(-1L, terminal.getDeviceLastAccessTime("com.meltatia.device.rfcardreader"));

        // From version code 54041 the same call is refused with -2.
        agent.versionCode = 54041;
        shadowOf(context.getPackageManager()).installPackage(agent);
        assertLastAccessRefused("com.meltatia.device.rfcardreader");
    }

    /**
     * fail throws AssertionError, which the DeviceException catch does not swallow, so a missing
     * exception fails the test.
     */
    private void assertLastAccessRefused(String name) {
        try {
            terminal.getDeviceLastAccessTime(name);
            fail("DeviceException expected for " + name);
        } catch (DeviceException e) {
            assertEquals(-2, e.getCode());
        }
    }
}

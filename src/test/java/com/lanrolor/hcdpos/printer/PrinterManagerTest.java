/*
 * Tests the printer manager against a local PrinterService that Robolectric hands out when the
 * manager binds with the service's action and package. The binder is delivered only when the main
 * looper runs, so readiness follows an idle, and calls then reach the local service, whose
 * recorded prints the test checks. The other tests cover a bind whose binder never comes, the
 * value each call gives with no service, the machine properties that decide support and paper
 * size, and a Parcel round trip of the extra data.
 */
package com.lanrolor.hcdpos.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.lanrolor.hcdprinterservice.PrinterService;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    @Test
    public void printsThroughTheBoundService() {
        Application app = RuntimeEnvironment.getApplication();
        PrinterService service = new PrinterService();
        Intent intent = new Intent("com.lanrolor.hcdprinterservice.AIDL_SERVICE")
                .setPackage("com.lanrolor.hcdprinterservice");
        // The intent must match the one the manager binds with, both action and package, or the
        // shadow does not deliver this service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.lanrolor.hcdprinterservice", "PrinterService"), service);

        PrinterManager printer = new PrinterManager(app);
        assertTrue(printer.attach());
        // attach only requests the bind; the connection callback waits on the main looper until it
        // is idled.
        assertFalse("binder not delivered yet", printer.isServiceReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.isServiceReady());

        byte[] ticket = "Total 12.50\n".getBytes(StandardCharsets.UTF_8);
        assertTrue(printer.doPrintUTF8(ticket));
        assertArrayEquals(ticket, service.printed.get(0));
        printer.setMCUStatus(1);
        assertEquals(1, printer.getMCUStatus());
        assertTrue(printer.isMCUStatusNormal(printer.getMCUStatus()));
        assertTrue(printer.setMCUReady(true));
        assertTrue(printer.getMCUReady());
        // The extra data counts this one print and its length in bytes.
        assertEquals(1, printer.getPrinterExtraData().getPrinterNum());
        assertEquals(ticket.length, printer.getPrinterExtraData().getPrinterLength());

        printer.detach();
        assertFalse(printer.isServiceReady());
        // After detach the call fails without reaching the service, so the service's record still
        // holds one print.
        assertFalse(printer.doPrint(ticket));
        assertEquals(1, service.printed.size());
    }

    @Test
    public void ensureGivesUpWhenTheBinderNeverArrives() throws InterruptedException {
        // The bind is accepted, but the main looper that would deliver the binder never runs.
        PrinterManager printer = new PrinterManager(RuntimeEnvironment.getApplication());
        // Starts as true, so a false afterwards shows the call returned false rather than never
        // finished.
        boolean[] attached = {true};
        Thread caller = new Thread(() -> attached[0] = printer.ensurePrinterManagerAttached());
        caller.start();
        // The join bounds the wait at ten seconds; the call must give up and return within that
        // time.
        caller.join(10000);
        assertFalse("still waiting for the binder", caller.isAlive());
        assertFalse(attached[0]);
    }

    @Test
    public void withoutServiceEachCallGivesItsSentinel() {
        PrinterManager printer = new PrinterManager(RuntimeEnvironment.getApplication());
        assertEquals(-1, printer.getMCUStatus());
        assertEquals(-1, printer.getMCUFlashSize());
        assertEquals(-1, printer.doCutterStep(true, 0));
        assertFalse(printer.doPrint(new byte[] {1}));
        assertFalse(printer.setMCUReady(true));
        assertFalse(printer.checkMCUFlashIntegrity());
        assertEquals("", printer.getPrinterVendorAndVersion());
        assertNull(printer.getPrinterExtraData());
        // The cutter status is the one query here that reports true with no service.
        assertTrue(printer.getPrinterCutterStatus());
        // With no service the value is dropped, so the getter still gives -1.
        printer.setMCUStatus(1);
        assertEquals(-1, printer.getMCUStatus());
    }

    @Test
    public void supportAndSizeFollowTheMachineProperties() {
        // With neither property set, the printer counts as unsupported and not 58 mm.
        assertFalse(PrinterManager.isSupport());
        assertFalse(PrinterManager.is58Printer());
        ShadowSystemProperties.override("ro.rk.hw.mcu_tty", "/dev/ttyS1");
        ShadowSystemProperties.override("ro.rk.hw.printer_size", "58");
        assertTrue(PrinterManager.isSupport());
        assertTrue(PrinterManager.is58Printer());
        ShadowSystemProperties.override("ro.rk.hw.printer_size", "80");
        assertFalse(PrinterManager.is58Printer());
    }

    @Test
    public void extraDataKeepsItsCountersAcrossAParcel() {
        Parcel parcel = Parcel.obtain();
        new PrinterExtraData(1, 2, 3, 4, 5, 6).writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; it is rewound so createFromParcel
        // reads from the start.
        parcel.setDataPosition(0);
        PrinterExtraData data = PrinterExtraData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(1, data.getPrinterNum());
        assertEquals(2, data.getPrinterLength());
        assertEquals(3, data.getCutterNum());
        assertEquals(4, data.getCutterExcNum());
        assertEquals(5, data.getTempExcNum());
        assertEquals(6, data.getCoverExcNum());
    }
}

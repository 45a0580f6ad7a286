/*
 * Exercises UsbSerialAPI's JSON answers against the CdcAcmDevice shadows. It covers listing,
 * connecting, line-coding setup, sending, blocking reads, listener events and disconnect, plus
 * HexDump's string forms. Every answer carries a numeric code, 200 on success and 500 on refusal,
 * and a data value the tests compare exactly. Each test starts from plugIn, which clears the
 * shared device state and gives the module a UniSDKInstance whose usbListener events are added to
 * events. Tests list devices before connecting.
 */
package com.selnedor.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrolor.hcdpos.MainLooper;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CdcAcmDevice.class, CdcAcmDevice.Manager.class})
public class UsbSerialAPITest {
    // Copy-on-write, because the listener adds events from its own thread while the test polls the
    // list.
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private UsbDevice device;
    private UsbSerialAPI module;

    @Before
    public void plugIn() throws Exception {
        CdcAcmDevice.reset();
        device = CdcAcmDevice.create(0x2341, 0x0043);
        module = new UsbSerialAPI();
        // Only usbListener events are kept; any other event the module emits is dropped.
        module.mUniSDKInstance = new UniSDKInstance((name, params) -> {
            if ("usbListener".equals(name)) {
                events.add(params);
            }
        });
    }

    private void attach(boolean permission) {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The boolean decides whether the Manager shadow will open the device.
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
    }

    private static void assertAnswer(int code, Object data, JSONObject answer) {
        // The whole answer is the failure message, so a wrong code also shows the module's data.
        assertEquals(answer.toString(), code, answer.getIntValue("code"));
        assertEquals(data, answer.get("data"));
    }

    @Test
    public void listConnectSendReadAndListen() throws Exception {
        attach(true);
        JSONObject list = module.getUsbDevices();
        assertEquals(200, list.getIntValue("code"));
        JSONObject entry = ((JSONArray) list.get("data")).getJSONObject(0);
        assertEquals("CdcAcm", entry.getString("name"));
        assertEquals(0, entry.getIntValue("port"));
        assertEquals(0x2341, entry.getIntValue("vendor"));
        assertEquals(0x0043, entry.getIntValue("product"));

        assertAnswer(200, "CdcAcm is connected", module.connect("CdcAcm"));
        // Line coding is four little-endian bytes of the rate (9600 = 0x2580 gives 80 25 00 00),
        // then stop-bit code 0 for one stop bit, parity 0 for none, and 8 data bits. It is sent
        // during connect.
        assertArrayEquals("9600 8N1", new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, CdcAcmDevice.lineCodings.get(0));

        // The answer's data is the hex dump of the bytes sent; "HexString" input 0102FF goes out
        // as the three bytes 01 02 FF.
        assertAnswer(200, HexDump.dumpHexString("hello".getBytes()), module.snedData("hello", "String"));
        assertAnswer(200, HexDump.dumpHexString(new byte[] {1, 2, (byte) 0xFF}), module.snedData("0102FF", "HexString"));
        // Both sends reach the bulk OUT endpoint, in order.
        assertArrayEquals(new byte[] {'h', 'e', 'l', 'l', 'o', 1, 2, (byte) 0xFF}, CdcAcmDevice.receivedBytes());

        CdcAcmDevice.send("ABC".getBytes(StandardCharsets.US_ASCII));
        // Queued before the read, the three bytes come back as hex text with no separators.
        assertAnswer(200, "414243", module.readData("HexString", 3));

        assertAnswer(200, "Usb listener is Open", module.addUsblistener("HexString"));
        CdcAcmDevice.send(new byte[] {0x55, (byte) 0xAA});
        // Waits up to 300 × 10 ms, about three seconds, for the listener thread to pick up the
        // chunk.
        for (int i = 0; i < 300 && events.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("55AA", events.get(0).get("data"));
        // The time must be a date, a time and milliseconds, in the form yyyy-MM-dd HH:mm:ss.SSS.
        assertTrue(events.get(0).get("time").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));

        assertAnswer(200, "usbDevice is disconnected", module.disconnect());
        // After disconnect, sending is refused just as it is before connect.
        assertAnswer(500, "not connected", module.snedData("x", "String"));
    }

    @Test
    public void eachListHoldsTheSerialDeviceOnceBesideAKeyboard() {
        attach(true);
        UsbInterface hid = new UsbInterface(0, 0, "keyboard", UsbConstants.USB_CLASS_HID, 1, 1);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // A HID keyboard at another path, with only an interrupt endpoint, which the list must
        // leave out.
        shadowOf(usb).addOrUpdateUsbDevice(CdcAcmDevice.device("/dev/bus/usb/001/003", 0x046D, 0xC31C, hid), true);

        // Listing twice checks that a second call doesn't add the serial device again.
        for (int call = 0; call < 2; call++) {
            JSONArray list = (JSONArray) module.getUsbDevices().get("data");
            assertEquals(1, list.size());
            assertEquals(0x2341, list.getJSONObject(0).getIntValue("vendor"));
        }
    }

    @Test
    public void refusedCallsAnswerWhy() throws Exception {
        // No device is attached yet, so each call is refused with its own reason.
        assertAnswer(500, "usb driver not found", module.getUsbDevices());
        assertAnswer(500, "connection failed: no driver for device", module.connect("CdcAcm"));
        assertAnswer(500, "not connected", module.snedData("x", "String"));
        assertAnswer(500, "not connected", module.snedData("x", "String", 10));
        assertAnswer(500, "not connected", module.readData("String", 4));

        attach(false);
        // The list now finds the device, but the Manager shadow refuses to open it.
        module.getUsbDevices();
        assertAnswer(500, "connection failed: permission denied", module.connect("CdcAcm"));
        // A refused open sends no line coding.
        assertTrue(CdcAcmDevice.lineCodings.isEmpty());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Re-adding the device with permission lets the same module connect without listing again.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        assertAnswer(200, "CdcAcm is connected", module.connect("CdcAcm"));
        module.disconnect();
    }

    @Test
    public void setUsbConfReachesTheDevice() throws Exception {
        attach(true);
        module.getUsbDevices();
        module.connect("CdcAcm");
        assertAnswer(200, "OK", module.setUsbConf("{\"baudRate\":115200,\"dataBits\":7,\"stopBits\":2,\"parity\":2}"));
        // Index 1 because index 0 is the 9600 8N1 coding sent at connect. 115200 = 0x0001C200
        // gives 00 C2 01 00, then stop-bit code 2 for two stop bits, parity 2 for even, and 7 data
        // bits.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 2, 2, 7}, CdcAcmDevice.lineCodings.get(1));
        // Compared as parsed JSON, so the key order in getUsbConf's string doesn't matter.
        assertEquals(JSON.parseObject("{\"baudRate\":115200,\"dataBits\":7,\"stopBits\":2,\"parity\":2}"),
                JSON.parseObject(module.getUsbConf().getString("data")));
        // Nine data bits are refused with 500.
        assertEquals(500, module.setUsbConf("{\"baudRate\":9600,\"dataBits\":9,\"stopBits\":1,\"parity\":0}")
                .getIntValue("code"));
        module.disconnect();
    }

    @Test
    public void setUsbConfBeforeConnectIsAppliedOnConnect() throws Exception {
        attach(true);
        module.getUsbDevices();
        assertAnswer(200, "OK", module.setUsbConf("{\"baudRate\":115200,\"dataBits\":7,\"stopBits\":2,\"parity\":2}"));
        assertAnswer(200, "CdcAcm is connected", module.connect("CdcAcm"));
        // Index 0 this time: the configuration set before connect replaces the default at connect.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 2, 2, 7}, CdcAcmDevice.lineCodings.get(0));
        module.disconnect();
    }

    @Test
    public void explainReadsTheDataWhateverTheFormat() throws Exception {
        attach(true);
        module.getUsbDevices();
        module.connect("CdcAcm");
        // With explain on, the listener's String format does not decide the event text, as the
        // assertions below show.
        module.setExplain(true);
        module.addUsblistener("String");
        CdcAcmDevice.send(new byte[] {0x55, (byte) 0xAA});
        MainLooper.await(() -> events.size() == 1);
        // Two bytes are too few to explain, so the event falls back to the hex dump.
        assertEquals("too short to explain", HexDump.dumpHexString(new byte[] {0x55, (byte) 0xAA}), events.get(0).get("data"));
        CdcAcmDevice.send(new byte[] {0x01, 0x02, 0x03, 0x40, 0x49, 0x0F, (byte) 0xDB});
        MainLooper.await(() -> events.size() == 2);
        // The expected text is the float whose bits are the last four bytes, read big-endian.
        assertEquals(String.valueOf(Float.intBitsToFloat(0x40490FDB)), events.get(1).get("data"));
        module.disconnect();
    }

    @Test
    public void repeatedSendEndsQuietlyWhenThePortCloses() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions escaping any thread, the module's sending thread included, so the
        // test can assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            attach(true);
            module.getUsbDevices();
            module.connect("CdcAcm");
            // Starts sending repeatedly, then waits until at least one send has reached the device
            // before closing.
            module.snedData("01", "HexString", 10);
            MainLooper.await(() -> CdcAcmDevice.receivedBytes().length > 0);
            module.disconnect();
            // sendThread is the module's private field. The join is bounded at 5 s, so a stuck
            // thread fails the assertion instead of hanging the run.
            Thread sender = ReflectionHelpers.getField(module, "sendThread");
            sender.join(5000);
            assertFalse(sender.isAlive());
            assertTrue(uncaught.toString(), uncaught.isEmpty());
        } finally {
            // Restored so that later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void hexDumpForms() {
        // Spaces are skipped and both letter cases are accepted.
        byte[] bytes = HexDump.hexStringToByteArray("00 7f41fF");
        assertArrayEquals(new byte[] {0, 0x7F, 0x41, (byte) 0xFF}, bytes);
        assertEquals("007F41FF", HexDump.toHexString(bytes));
        assertEquals("7F41", HexDump.toHexString(bytes, 1, 2));
        // Each dump line is a 0x-prefixed eight-digit offset and 16 columns of "XX ". The four
        // missing bytes here are padded with 12 × 3 = 36 spaces. Then come the bytes as ASCII,
        // with 00, 7F and FF shown as '.'.
        assertEquals("0x00000000 00 7F 41 FF " + " ".repeat(36) + "..A.\n", HexDump.dumpHexString(bytes));
        // Offset 2 with count 1 dumps only 41, padding the 15 missing columns with 45 spaces, and
        // the printed offset still reads zero.
        assertEquals("0x00000000 41 " + " ".repeat(45) + "A\n", HexDump.dumpHexString(bytes, 2, 1));
        byte[] seventeen = new byte[17];
        // The 17th byte starts a second line, whose offset is 0x10.
        assertTrue(HexDump.dumpHexString(seventeen).contains("\n0x00000010 00 "));
    }
}

/*
 * Checks a customer display driver against a temporary file that the tty property points at, so
 * every byte the driver writes can be read back and compared. One test runs a full session of
 * sends and then the stop, one feeds refused values and a missing node, and one starts the USB
 * path with no device and expects a disconnect status through the main looper.
 */
package com.lanrolor.hcdpos.digitaldisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DigitalDisplayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File nodeFile() throws Exception {
        File node = folder.newFile("display");
        // Overriding the property is what makes startDigitalDisplayTty open this file; without it
        // the start fails, as the second test's first assertion shows.
        ShadowSystemProperties.override("ro.rk.hw.digital_display_tty", node.getPath());
        return node;
    }

    @Test
    public void displaysTypeAndValueOnTheNode() throws Exception {
        File node = nodeFile();
        DigitalDisplay display = new DigitalDisplay(RuntimeEnvironment.getApplication());
        assertTrue(display.startDigitalDisplayTty());
        assertTrue(display.sendClearData());
        assertTrue(display.sendTypeData(DigitalDisplay.DigitalCmdType.COLLECTION));
        assertTrue(display.sendValueData("12.5"));
        assertTrue(display.sendResetData());
        display.stopDigitalDisplay();

        // The file is compared whole, so the bytes of the four sends must appear in call order,
        // with nothing between them and nothing after the last one.
        assertArrayEquals(new byte[] {0x0C, 0x1B, 0x73, 0x33,
                0x1B, 0x51, 0x41, 0x31, 0x32, 0x2E, 0x35, 0x0D, 0x1B, 0x40},
                Files.readAllBytes(node.toPath()));
        // After stopDigitalDisplay the port is released, so a send that worked before now returns
        // false.
        assertFalse("released port", display.sendClearData());
    }

    @Test
    public void refusedDataAndMissingNodesWriteNothing() throws Exception {
        DigitalDisplay display = new DigitalDisplay(RuntimeEnvironment.getApplication());
        assertFalse("no node configured", display.startDigitalDisplayTty());
        assertFalse("not started", display.sendValueData("1"));

        File node = nodeFile();
        assertTrue(display.startDigitalDisplayTty());
        assertFalse(display.sendTypeData(5));
        assertFalse(display.sendTypeData(-1));
        assertFalse("nine digits", display.sendValueData("123456789"));
        assertFalse("leading point", display.sendValueData(".5"));
        assertFalse("not a number", display.sendValueData("1a"));
        assertTrue("eight digits and a point", display.sendValueData("1234567.8"));
        display.stopDigitalDisplay();
        // Only the one accepted value reaches the node: the refused types and values, and the send
        // made before start, add no bytes to it.
        assertEquals("1B5141313233343536372E380D", hex(Files.readAllBytes(node.toPath())));
    }

    @Test
    public void usbDisplayAbsentReportsDisconnect() {
        DigitalDisplay display = new DigitalDisplay(RuntimeEnvironment.getApplication());
        List<Integer> statuses = new ArrayList<>();
        assertFalse(display.startDigitalDisplayUsb(statuses::add));
        // The disconnect status is posted to the main looper, so it reaches the list only after
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DigitalDisplay.DigitalConnectStatus.DISCONNECT), statuses);
        assertFalse(display.isDeviceConnection());
        display.stopDigitalDisplay();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}

/*
 * Drives the scale reader through a temporary file set as its DB9 tty node: each test appends
 * frame bytes to the file, the reader takes them in, and reports, scale types and connection
 * statuses reach a recording listener once MainLooper.await runs the main looper. The same file
 * also receives what the scale writes, such as the TuoLiDuo start command and the zero and peel
 * commands, so those tests read the node back and check its bytes. The @After hook stops reading,
 * so no reader or heartbeat thread outlives its test.
 */
package com.lanrolor.hcdpos.elecscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanrolor.hcdpos.MainLooper.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ElecScaleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Listener listener = new Listener();
    private ElecScale scale;

    static class Listener implements ElecScale.ElecScaleListener {
        final List<String> reports = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<Integer> statuses = new ArrayList<>();

        @Override
        public void onDataReport(String value) {
            reports.add(value);
        }

        /** Keeps changes of status only: the heartbeat repeats CONNECT_NO_DATA. */
        @Override
        public void onDeviceConnect(int status) {
            // The last entry is unboxed for the comparison with the int status, so statuses
            // compare by value; a list ending in CONNECT grows only when a different status
            // arrives.
            if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status) {
                statuses.add(status);
            }
        }

        @Override
        public void onDeviceElecScaleType(String elecscaleType) {
            types.add(elecscaleType);
        }
    }

    @After
    public void stop() {
        if (scale != null) {
            scale.stopGetElecScaleData();
        }
    }

    /**
     * Frames are written before the scale is made and started, so the reader finds them at its
     * first read; the node is returned so the test can append more frames or read back what the
     * scale wrote.
     */
    private File startOnNode(int type, String... frames) throws Exception {
        File node = folder.newFile();
        for (String frame : frames) {
            append(node, frame);
        }
        ShadowSystemProperties.override("ro.rk.hw.elecscale_tty", node.getPath());
        scale = new ElecScale(RuntimeEnvironment.getApplication());
        assertTrue(scale.startGetElecScaleData(listener, type, ElecScale.ELECSCALE_INTERFACE_DB9TTY));
        return node;
    }

    private static void append(File node, String frame) throws Exception {
        Files.write(node.toPath(), frame.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
    }


    /** Plays a frame on the node and returns the report it gives. */
    private String report(File node, String frame) throws Exception {
        // The size is taken before appending, so the returned report is the first one the new
        // frame produced, not an earlier one.
        int count = listener.reports.size();
        append(node, frame);
        await(() -> listener.reports.size() > count);
        return listener.reports.get(count);
    }

    /** Waits until the reader has taken every byte on the node, so the next frame is read apart. */
    private void awaitRead(File node) throws Exception {
        // The private input stream's channel position shows how far the reader has consumed the
        // file; equality with the file length means nothing is left unread.
        FileChannel channel = ReflectionHelpers.<FileInputStream>getField(scale, "mInputStream").getChannel();
        await(() -> {
            try {
                return channel.position() == node.length();
            } catch (IOException e) {
                // A BooleanSupplier cannot throw a checked exception, so the IOException is
                // wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void db9ScaleReportsTheFrameOnItsNode() throws Exception {
        startOnNode(ElecScale.ELEC_TYPE_COMMON, "00042  00100  000042\n\r");
        // The frame was already on the node at start, so await only has to run the looper until
        // its report is delivered.
        await(() -> !listener.reports.isEmpty());

        // The three space-separated fields come out joined by &&, keeping their widths of five,
        // five and six digits.
        assertEquals("00042&&00100&&000042", listener.reports.get(0));
        assertEquals(List.of(ElecScale.ELECSCALE_TYPE_COMMON), listener.types);
        assertTrue(listener.statuses.contains(ElecScale.CONNECT_STATUS_CONNECT));
        assertTrue(scale.isInterfaceDB9TTY());
        assertTrue(scale.isDeviceConnection());

        String value = listener.reports.get(0);
        assertEquals("00042", scale.getWeightFromReportString(value));
        assertEquals("00100", scale.getUnitPriceFromReportString(value));
        assertEquals("000042", scale.getTotalPriceFromReportString(value));
        // A three-field report has no fourth field, so the status getter gives an empty string
        // instead of failing.
        assertEquals("common frames carry no status", "", scale.getStableStatusFromReportString(value));
    }

    @Test
    public void eachFrameFormatGivesItsReport() throws Exception {
        File node = startOnNode(ElecScale.ELEC_TYPE_COMMON);

        // A weight-only frame gives its weight with zeros in the unit price and total price
        // fields.
        assertEquals("00033&&00000&&000000", report(node, "\n\r00033\n\r\n\r00033\n\r\n\r00033\n\r"));
        assertEquals("all spaces: MaiKun's zero", "00000&&00000&&000000",
                report(node, "                    \n\r"));

        // \1\2 and \3\4 are Java octal escapes for the bytes 1, 2, 3 and 4; every Aclas, TScale,
        // XK3118T1 and TX60 frame in this test is appended twice in one write.
        String aclasKg = "\1\2S 01.250kg \3\4  ";
        // Aclas reports carry four fields: a six-character weight, five- and seven-digit price
        // fields of zeros, and the status letter; 01.250 kg comes out as 001250.
        assertEquals("001250&&00000&&0000000&&S", report(node, aclasKg + aclasKg));
        assertEquals(ElecScale.ELECSCALE_TYPE_ACLAS, last(listener.types));
        assertEquals("S", scale.getStableStatusFromReportString(last(listener.reports)));
        String aclasG = "\1\2U  12345 g \3\4  ";
        // A gram frame keeps its number padded to six digits: 12345 g gives 012345.
        assertEquals("012345&&00000&&0000000&&U", report(node, aclasG + aclasG));
        String aclasSj = "\1\2S  01.50sj  \3\4 ";
        assertEquals("1.50 sj is 750 g", "000750&&00000&&0000000&&S", report(node, aclasSj + aclasSj));
        String aclasTj = "\1\2S 01,05,2tj \3\4 ";
        assertEquals("1.052 tj is 795 g", "000795&&00000&&0000000&&S", report(node, aclasTj + aclasTj));
        String aclasNegative = "\1\2S-01.250kg \3\4  ";
        // The minus sign takes the first of the six weight characters, so 01.250 kg gives -01250
        // rather than -001250.
        assertEquals("-01250&&00000&&0000000&&S", report(node, aclasNegative + aclasNegative));

        String tscale = "\u00a8\u00fe\0\2\0ST,GS:+001.250kg";
        // TScale keeps its plus sign in a seven-character weight, and its status letter here is S.
        assertEquals("+001250&&00000&&0000000&&S", report(node, tscale + tscale));
        assertEquals(ElecScale.ELECSCALE_TYPE_TSCALE, last(listener.types));
        assertEquals("S", scale.getStableStatusFromReportString(last(listener.reports)));

        String xk3118t1 = "=0012.50(kg)\r\n";
        // XK3118T1 reports the weight alone, with no && fields: 0012.50 kg gives 012500.
        assertEquals("012500", report(node, xk3118t1 + xk3118t1));
        assertEquals(ElecScale.ELECSCALE_TYPE_XK3118T1, last(listener.types));

        String tx60 = "WU-001.25\r\n";
        // TX60 keeps the sign and the decimal point as written in the frame, and its status letter
        // is U.
        assertEquals("-001.25&&00000&&0000000&&U", report(node, tx60 + tx60));
        assertEquals(ElecScale.ELECSCALE_TYPE_TX60, last(listener.types));
        assertEquals("U", scale.getStableStatusFromReportString(last(listener.reports)));
    }

    @Test
    public void refusedFramesGiveNoReport() throws Exception {
        // Each refused frame is followed by awaitRead, so the reader consumes it before the next
        // bytes arrive and no two frames share a read; the single report counted at the end then
        // proves all three gave nothing.
        File node = startOnNode(ElecScale.ELEC_TYPE_COMMON);
        // Letters stand where the common frame carries its weight digits.
        append(node, "abcde  00100  000042\n\r");
        awaitRead(node);
        // A pound unit, where the accepted Aclas frames carry kg, g, sj or tj.
        String aclasPounds = "\1\2S 01.250lb \3\4  ";
        append(node, aclasPounds + aclasPounds);
        awaitRead(node);
        // Blanks stand where the weight should be.
        String tx60NoWeight = "WS+      \r\n";
        append(node, tx60NoWeight + tx60NoWeight);
        awaitRead(node);

        assertEquals("00001&&00002&&000003", report(node, "00001  00002  000003\n\r"));
        assertEquals(1, listener.reports.size());
    }

    @Test
    public void tuoLiDuoScaleGetsItsInitCommandAndReports() throws Exception {
        // For this type the scale writes to its node on start, so the file begins with those bytes
        // and the frame played afterwards follows them.
        File node = startOnNode(ElecScale.ELEC_TYPE_TUOLIDUO);
        String value = report(node, "\2" + "00\u001b1\u001b02500\u001b001280\u001b03200");
        byte[] written = Files.readAllBytes(node.toPath());
        // Only the first five bytes are checked, the ones the scale wrote before any frame was
        // appended.
        assertEquals("04023130 03", String.format("%02X%02X%02X%02X %02X",
                written[0], written[1], written[2], written[3], written[4]));
        // The ESC-separated fields are fitted to the common widths: 001280 becomes 01280 and 03200
        // becomes 003200.
        assertEquals("2.500 kg at 12.80 is 32.00", "02500&&01280&&003200", value);
        assertEquals(ElecScale.ELECSCALE_TYPE_TUOLIDUO, last(listener.types));
    }

    @Test
    public void zeroAndPeelWriteTheScaleCommands() throws Exception {
        File node = startOnNode(ElecScale.ELEC_TYPE_COMMON);
        byte[] aclasZero = {(byte) 0xfd};
        byte[] aclasPeel = {(byte) 0xfe};
        byte[] tscaleZero = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, 0x03, 0x01, 0x00, 0x01, (byte) 0x9C};
        byte[] tscalePeel = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, 0x04, 0x01, 0x00, (byte) 0x84, 0x0C};

        // Started as a common scale with no report yet, so the no-argument calls also write
        // nothing.
        scale.doElecScaleZero();
        scale.doElecScaleZero(ElecScale.ELEC_TYPE_COMMON);
        assertEquals("a common scale has no zero command", 0, node.length());

        // Every command appends to the same file, so only the tail written by the latest call is
        // compared.
        assertEndsWith(node, aclasZero, () -> scale.doElecScaleZero(ElecScale.ELEC_TYPE_ACLAS));
        assertEndsWith(node, aclasPeel, () -> scale.doElecScalePeel(ElecScale.ELEC_TYPE_ACLAS));
        assertEndsWith(node, tscaleZero, () -> scale.doElecScaleZero(ElecScale.ELEC_TYPE_TSCALE));
        assertEndsWith(node, tscalePeel, () -> scale.doElecScalePeel(ElecScale.ELEC_TYPE_TSCALE));

        String tscale = "\u00a8\u00fe\0\2\0US,GS:+001.250kg";
        // Once a TScale frame has been reported, the no-argument peel and zero follow that
        // detected type and write the TScale commands.
        report(node, tscale + tscale);
        assertEndsWith(node, tscalePeel, scale::doElecScalePeel);
        assertEndsWith(node, tscaleZero, scale::doElecScaleZero);
    }

    private static void assertEndsWith(File node, byte[] tail, Runnable command) throws Exception {
        command.run();
        byte[] all = Files.readAllBytes(node.toPath());
        // Keeps copyOfRange from being given a negative start index.
        assertTrue(all.length >= tail.length);
        assertEquals(Arrays.toString(tail),
                Arrays.toString(Arrays.copyOfRange(all, all.length - tail.length, all.length)));
    }

    @Test
    public void heartbeatReportsNoDataUntilDataComes() throws Exception {
        File node = startOnNode(ElecScale.ELEC_TYPE_COMMON);
        // With a node but no frame, the heartbeat reports CONNECT_NO_DATA; the listener keeps it
        // once however often it repeats.
        await(() -> !listener.statuses.isEmpty()
                && last(listener.statuses) == ElecScale.CONNECT_STATUS_CONNECT_NO_DATA);

        // Statuses recorded before this index are ignored, so the CONNECT must be a change that
        // comes after the no-data status.
        int noData = listener.statuses.size();
        report(node, "00042  00100  000042\n\r");
        await(() -> listener.statuses.subList(noData, listener.statuses.size())
                .contains(ElecScale.CONNECT_STATUS_CONNECT));
    }

    @Test
    public void aSecondStartEndsTheFirstHeartbeat() throws Exception {
        scale = new ElecScale(RuntimeEnvironment.getApplication());
        // The start's result is not checked here; only the heartbeat thread it leaves in
        // mHeartBeatThread matters.
        scale.startGetElecScaleData(listener);
        Thread first = ReflectionHelpers.getField(scale, "mHeartBeatThread");
        scale.startGetElecScaleData(listener);
        // The second start must end the first heartbeat thread; join gives it up to five seconds
        // before the check.
        first.join(5000);
        assertFalse("the first heartbeat still runs", first.isAlive());
    }

    @Test
    public void noScaleStartsNothingAndReportsDisconnect() throws Exception {
        scale = new ElecScale(RuntimeEnvironment.getApplication());
        // With neither a DB9 node nor a USB scale the start fails, and it leaves the USB interface
        // selected, as the next assertion shows.
        assertFalse("no DB9 node, no USB scale", scale.startGetElecScaleData(listener));
        assertTrue(scale.isInterfaceUSBTTY());
        scale.stopGetElecScaleData();
        assertFalse(scale.startGetElecScaleDataInterface(listener, ElecScale.ELECSCALE_INTERFACE_DB9TTY));
        // The disconnect status is posted, so the looper is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ElecScale.CONNECT_STATUS_DISCONNECT, (int) listener.statuses.get(0));
        assertFalse(listener.statuses.contains(ElecScale.CONNECT_STATUS_CONNECT));
        assertTrue(listener.reports.isEmpty());
    }
}

/*
 * Tests the meter counter over a temporary file: a shadow replaces the device-node lookup so the
 * counter opens that file, writes its trigger there, and reads answer frames appended to it. A
 * recording listener collects reports and connection statuses, and each test checks the &&-joined
 * report and the getters that split it. The @After hook clears the shadow's static node and
 * deinits the counter, so the next test starts with neither.
 */
package com.lanrolor.hcdpos.metercounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanrolor.hcdpos.MainLooper.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * instrumentedPackages lets Robolectric apply the shadow to a class in the app's own package,
 * which it does not instrument by default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeterCounterTest.ShadowMeterCounterUtil.class,
        instrumentedPackages = "com.lanrolor.hcdpos.metercounter")
public class MeterCounterTest {
    /** Stands in for the /sys/class/tty lookup alone: the counter's node is a test file. */
    @Implements(MeterCounterUtil.class)
    public static class ShadowMeterCounterUtil {
        static String node;

        @Implementation
        protected static MeterCounterUtil.NodesInfo getDeviceNodeInfoTimes() {
            // A null node makes the lookup return null, which is how the absent-counter test gets
            // no device.
            if (node == null) {
                return null;
            }
            MeterCounterUtil.NodesInfo info = new MeterCounterUtil.NodesInfo();
            info.devicenode = node;
            return info;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> reports = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();
    private final MeterCounter.MeterCounterListener listener = new MeterCounter.MeterCounterListener() {
        @Override
        public void onDataReport(String dataString) {
            reports.add(dataString);
        }

        @Override
        public void onDeviceConnect(int status) {
            statuses.add(status);
        }
    };
    private MeterCounter counter;
    private File node;

    @After
    public void deinit() {
        // The node is static, so it is cleared to keep one test's file path from reaching the next
        // test.
        ShadowMeterCounterUtil.node = null;
        if (counter != null) {
            counter.deinitMeterCounter();
        }
    }

    private void init() throws Exception {
        node = folder.newFile();
        ShadowMeterCounterUtil.node = node.getPath();
        counter = new MeterCounter(RuntimeEnvironment.getApplication());
        assertTrue(counter.initMeterCounter(listener));
    }

    /**
     * Takes ints so values above 0x7F need no cast at each call; each is cut to its low eight
     * bits.
     */
    private void play(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        Files.write(node.toPath(), data, StandardOpenOption.APPEND);
    }


    @Test
    public void triggerAndAnswerGiveAReport() throws Exception {
        init();
        assertTrue(counter.doTriggerData());
        // The trigger goes to the same file the counter reads, so the node holds exactly these six
        // bytes before any answer is played.
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 0x02, 0x00, 0x00, 0x01}, Files.readAllBytes(node.toPath()));

        // status 0x20, type 3 precision 1, count 0x000102, speed 0x01F4, class 5
        play(0x55, 0xAA, 0x20, 0x0C, 0x31, 0x00, 0x01, 0x02, 0x01, 0xF4, 0x05, 0x00);
        await(() -> !reports.isEmpty());

        // Traced: status 0x20 is 32, count 0x000102 is 258, and speed 0x01F4 is 500, times 100
        // divided by 10 for precision 1, giving 5000; the report orders them status, type, class,
        // count, speed.
        assertEquals("32&&3&&5&&258&&5000", reports.get(0));
        // The whole list is compared, so exactly one CONNECT must have arrived by the time of the
        // report.
        assertEquals(List.of(MeterCounter.CONNECT_STATUS_CONNECT), statuses);
        String report = reports.get(0);
        assertEquals("32", counter.getStatusCodeFromReportString(report));
        assertEquals("3", counter.getCountTypeFromReportString(report));
        assertEquals("5", counter.getClassIdFromReportString(report));
        assertEquals("258", counter.getCountValueFromReportString(report));
        assertEquals("5000", counter.getSpeedValueFromReportString(report));
    }

    @Test
    public void framesAreFoundAmongNoiseAndWrongHeadersIgnored() throws Exception {
        init();
        // This frame differs from the accepted ones only in its third byte, 0x21 instead of 0x20,
        // and must give no report; the sleep lets the reader take it alone before the next bytes
        // come.
        play(0x55, 0xAA, 0x21, 0x0C, 0x30, 0x00, 0x00, 0x09, 0x00, 0x10, 0x01, 0x00);
        Thread.sleep(300);
        // A stray 0x01 comes before the next header and is skipped, so this frame still gives the
        // first report.
        play(0x01, 0x55, 0xAA, 0x20, 0x0C, 0x30, 0x00, 0x00, 0x07, 0x00, 0x11, 0x02, 0x00);
        await(() -> !reports.isEmpty());
        // Precision 0 leaves the speed at 0x11 = 17, times 100, giving 1700.
        assertEquals("precision 0", "32&&3&&2&&7&&1700", reports.get(0));

        play(0x55, 0xAA, 0x20, 0x0C, 0x13, 0x00, 0x00, 0x01, 0x30, 0x39, 0x03, 0x00);
        await(() -> reports.size() > 1);
        assertEquals("precision 3 truncates: 12345 * 100 / 1000", "32&&1&&3&&1&&1234", reports.get(1));
        // Exactly two reports means the 0x21 frame added none.
        assertEquals(2, reports.size());
    }

    @Test
    public void shortReportsAndAbsentCounter() throws Exception {
        MeterCounter absent = new MeterCounter(RuntimeEnvironment.getApplication());
        assertFalse(absent.initMeterCounter(listener));
        // With no port opened, the trigger cannot be sent and the call returns false.
        assertFalse(absent.doTriggerData());
        shadowOf(Looper.getMainLooper()).idle();
        // The failed init posts a single DISCONNECT, which reaches the list once the looper is
        // idled.
        assertEquals(List.of(MeterCounter.CONNECT_STATUS_DISCONNECT), statuses);
        absent.deinitMeterCounter();

        // A two-field report gives its fields by position, and an empty string for each of the
        // three it lacks.
        assertEquals("32", absent.getStatusCodeFromReportString("32&&3"));
        assertEquals("3", absent.getCountTypeFromReportString("32&&3"));
        assertEquals("", absent.getClassIdFromReportString("32&&3"));
        assertEquals("", absent.getCountValueFromReportString("32&&3"));
        assertEquals("", absent.getSpeedValueFromReportString("32&&3"));
    }
}

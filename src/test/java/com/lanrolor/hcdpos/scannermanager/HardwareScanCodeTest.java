/*
 * Tests the static scanner reader against three temporary files set as the scanner tty and its two
 * LED control files. Starting writes "1" to both LED files and runs a reader thread that first
 * drops what already waits and then polls the tty, passing each code to the listener; stopping
 * writes "0" and ends delivery. A helper thread keeps Robolectric's clock moving so the reader's
 * timed waits finish, and pastTheDrain holds each test back until the drain is over before a code
 * is played.
 */
package com.lanrolor.hcdpos.scannermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanrolor.hcdpos.MainLooper.await;

import android.os.SystemClock;

import com.lanrolor.hcdpos.scannermanager.scannerdecode.HardwareScanCode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HardwareScanCodeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The listener appends from a thread other than the test's while awaitValues reads the list,
     * so it must be safe to share.
     */
    private final List<String> values = new CopyOnWriteArrayList<>();
    private File node;
    private File trigger;
    private File flicker;
    /** Robolectric's clock stands still unless moved: this moves it as real time passes. */
    private final Thread clock = new Thread(() -> {
        // The loop ends only through the interrupt sent in the @After hook.
        try {
            while (true) {
                SystemClock.sleep(10);
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // the test is over
        }
    });

    @Before
    public void nodes() throws Exception {
        // The clock starts before anything else, so the reader's first sleeps already see time
        // pass.
        clock.start();
        node = folder.newFile("scanner");
        trigger = folder.newFile("trigger");
        flicker = folder.newFile("flicker");
        ShadowSystemProperties.override("ro.rk.hw.scanner_tty", node.getPath());
        ShadowSystemProperties.override("ro.rk.hw.scanner_led_trigger", trigger.getPath());
        ShadowSystemProperties.override("ro.rk.hw.scanner_led_flicker", flicker.getPath());
    }

    @After
    public void stop() throws Exception {
        // The reader is stopped before the clock, so its last timed waits can still end.
        HardwareScanCode.stopHardwareScanCode();
        clock.interrupt();
        clock.join();
    }

    private void scan(String code) throws Exception {
        Files.write(node.toPath(), code.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
    }

    /**
     * The reader first drops what waits, for 50 ms of the device's clock, then polls; each of its
     * sleeps moves Robolectric's clock on at once, so a clock a minute ahead shows it is polling.
     */
    private static void pastTheDrain() throws Exception {
        long start = SystemClock.uptimeMillis();
        // Sixty seconds of device time is far beyond the 50 ms drain.
        await(() -> SystemClock.uptimeMillis() - start > 60_000);
    }

    private void awaitValues(int count) throws Exception {
        // Up to 500 sleeps of 10 ms, about five seconds; the count is then checked exactly, so
        // extra values fail too.
        for (int i = 0; i < 500 && values.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, values.size());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void scanReachesTheListenerWhileTheLedsAreOn() throws Exception {
        HardwareScanCode.startHardwareScanCode(values::add);
        // The LED files are written during start, before any code is scanned.
        assertEquals("1", read(trigger));
        assertEquals("1", read(flicker));

        pastTheDrain();
        scan("6901234567892\r\n");
        awaitValues(1);
        // The value keeps its \r\n line ending.
        assertEquals("6901234567892\r\n", values.get(0));

        HardwareScanCode.stopHardwareScanCode();
        assertEquals("0", read(trigger));
        assertEquals("0", read(flicker));
        scan("123\r\n");
        // The sleep gives a still-running reader time to deliver the code, so the unchanged count
        // shows that delivery has ended.
        Thread.sleep(300);
        assertEquals("stopped", 1, values.size());
    }

    @Test
    public void startAfterTheReaderEndedStartsAnother() throws Exception {
        // Pointing the tty property at a file that does not exist keeps the port from opening.
        ShadowSystemProperties.override("ro.rk.hw.scanner_tty", new File(folder.getRoot(), "absent").getPath());
        HardwareScanCode.startHardwareScanCode(values::add);
        Thread reader = ReflectionHelpers.getStaticField(HardwareScanCode.class, "mReadThread");
        reader.join(5000);
        // The reader thread ends by itself when the port does not open; the second start must then
        // make a new reader rather than treat the ended one as running.
        assertFalse("the port did not open", reader.isAlive());

        ShadowSystemProperties.override("ro.rk.hw.scanner_tty", node.getPath());
        HardwareScanCode.startHardwareScanCode(values::add);
        pastTheDrain();
        scan("6901234567892\r\n");
        awaitValues(1);
    }

    @Test
    public void bytesWaitingBeforeStartAreDropped() throws Exception {
        // Written before start, so the drain drops it and only FRESH reaches the listener.
        scan("STALE\r\n");
        HardwareScanCode.startHardwareScanCode(values::add);
        pastTheDrain();
        scan("FRESH\r\n");
        awaitValues(1);
        assertEquals("FRESH\r\n", values.get(0));
    }
}

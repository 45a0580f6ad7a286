package com.lanrolor.hcdpos.digitaldisplay;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Example, not a test: shows a value on a customer display played by a node file and prints the
 * bytes that reached the node. Run: mvn -q test -Dtest=DisplayExample [-Dvalue=88.8]
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayExample {
    @Test
    public void show() throws Exception {
        // Not a TemporaryFolder, so the printed path still exists when the run ends; it is deleted
        // on JVM exit.
        File node = File.createTempFile("digital_display", ".tty");
        node.deleteOnExit();
        ShadowSystemProperties.override("ro.rk.hw.digital_display_tty", node.getPath());
        // Default "12.5" when -Dvalue is not given.
        String value = System.getProperty("value", "12.5");

        DigitalDisplay display = new DigitalDisplay(RuntimeEnvironment.getApplication());
        // Results are printed, not asserted, so a refused value shows as false instead of failing
        // the run.
        System.out.println("start: " + display.startDigitalDisplayTty());
        System.out.println("type TOTALPRICE: " + display.sendTypeData(DigitalDisplay.DigitalCmdType.TOTALPRICE));
        System.out.println("value " + value + ": " + display.sendValueData(value));
        display.stopDigitalDisplay();

        StringBuilder sb = new StringBuilder();
        for (byte b : Files.readAllBytes(node.toPath())) {
            sb.append(String.format("%02X ", b));
        }
        System.out.println("bytes on " + node + ": " + sb.toString().trim());
    }
}

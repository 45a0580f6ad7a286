/*
 * Walks UsbSerialAPI through a page's sequence of calls and prints each JSON answer and every
 * event the module emits. The sequence covers listing, connecting, configuring, sending in both
 * formats, a blocking read, a listener, a UDP target with explain on, and disconnect. The
 * CdcAcmDevice shadows supply the device and capture what it receives. Fixed sleeps give the
 * listener's thread time to emit events before the next step.
 */
package com.selnedor.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Example, not a test: does the uni-app host's part for the USB serial module. A CDC-ACM device
 * stand-in is plugged in, the module is created as the runtime creates it, and it is called as a
 * page's JavaScript would call it. Run: mvn -q test -Dtest=UsbSerialExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CdcAcmDevice.class, CdcAcmDevice.Manager.class})
public class UsbSerialExample {
    @Test
    public void page() throws Exception {
        // Clears anything left in the shared static stores by tests run earlier in the same JVM.
        CdcAcmDevice.reset();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(CdcAcmDevice.create(0x2341, 0x0043), true);

        UsbSerialAPI module = new UsbSerialAPI();
        module.mUniSDKInstance = new UniSDKInstance((name, params) ->
                System.out.println("event " + name + ": " + params));

        System.out.println("getUsbDevices: " + module.getUsbDevices());
        System.out.println("connect: " + module.connect("CdcAcm"));
        System.out.println("setUsbConf: " + module.setUsbConf(
                "{\"baudRate\":115200,\"dataBits\":8,\"stopBits\":1,\"parity\":0}"));
        System.out.println("getUsbConf: " + module.getUsbConf());
        System.out.println("snedData String: " + module.snedData("hello", "String"));
        System.out.println("snedData HexString: " + module.snedData("55AA0102", "HexString"));
        System.out.println("device received: " + HexDump.toHexString(CdcAcmDevice.receivedBytes()));

        CdcAcmDevice.send("OK\r\n".getBytes(StandardCharsets.US_ASCII));
        System.out.println("readData: " + module.readData("String", 4));

        System.out.println("addUsblistener: " + module.addUsblistener("HexString"));
        CdcAcmDevice.send(new byte[] {0x10, 0x20, 0x30});
        // Half a second for the listener to emit the event for the bytes 10 20 30.
        Thread.sleep(500);

        // Binding port 0 lets the system pick a free port. The probe is closed so that number can
        // be handed to setUDPSend.
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        System.out.println("setUDPSend: " + module.setUDPSend("carCode", "127.0.0.1", port, true));
        System.out.println("setExplain: " + module.setExplain(true));
        // Three header bytes, then the bits of a float: 40490FDB is about 3.14159.
        CdcAcmDevice.send(new byte[] {0x01, 0x02, 0x03, 0x40, 0x49, 0x0F, (byte) 0xDB});
        // The datagram is read on the module's own socket field. The 3 s timeout makes receive
        // throw instead of blocking forever if nothing arrives.
        DatagramSocket socket = ReflectionHelpers.getField(module, "datagramSocket");
        socket.setSoTimeout(3000);
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        socket.receive(packet);
        System.out.println("UDP datagram: " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        Thread.sleep(200);

        System.out.println("disconnect: " + module.disconnect());
        socket.close();
    }
}

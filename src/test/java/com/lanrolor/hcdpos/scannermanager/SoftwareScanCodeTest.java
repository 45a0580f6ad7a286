/*
 * Drives SoftwareScanCode through Robolectric's camera shadow. A QR code is drawn into an NV21
 * preview frame and handed to the camera's preview callback, and the decoded text is expected in
 * values through the listener. await idles the main looper and sleeps between checks, so each
 * result has time to arrive. The tests cover one-shot scanning, where the camera is released after
 * a result and the trigger reopens it, a blank frame that keeps the camera open, continuous
 * preview, and the beep played through the app's media player. stop runs after every test and
 * stops the scanner whatever state the test left it in.
 */
package com.lanrolor.hcdpos.scannermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.SoftwareScanCode;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.CameraManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoftwareScanCodeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /**
     * Collects decoded texts in arrival order; every listener these tests pass appends here.
     */
    private final List<String> values = new ArrayList<>();
    private final SoftwareScanCode scanner = new SoftwareScanCode(RuntimeEnvironment.getApplication());

    @After
    public void stop() {
        scanner.stopSoftwareScanCode();
    }

    /** An NV21 preview frame showing the text as a QR code, or a blank one for null. */
    private static byte[] frame(String text) throws Exception {
        // The Y plane is 640 × 480 = 307200 bytes, plus half that again for interleaved chroma,
        // giving 460800 bytes in all. Chroma 128 is neutral, and luma 235 fills the Y plane with
        // white.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 235);
        if (text != null) {
            // The 300 × 300 matrix is centred: left = (640 − 300) / 2 = 170 and top = (480 − 300)
            // / 2 = 90. Dark modules are written as luma 16 on the Y plane only.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            int left = (WIDTH - 300) / 2;
            int top = (HEIGHT - 300) / 2;
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        nv21[(top + y) * WIDTH + left + x] = 16;
                    }
                }
            }
        }
        return nv21;
    }

    private static Camera camera(CameraManager manager) {
        // Reads the CameraManager's private camera, so its shadow can feed frames and report
        // preview and release state.
        return ReflectionHelpers.getField(manager, "mCamera");
    }

    private void show(CameraManager manager, String text) throws Exception {
        shadowOf(camera(manager)).invokePreviewCallback(frame(text));
    }

    /** Runs the main looper for a while, or until count values came. */
    private void await(int count) throws Exception {
        // At most 100 rounds of 10 ms, so a missing result fails the next assertion after about a
        // second instead of hanging.
        for (int i = 0; i < 100 && values.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void qrCodeInAPreviewFrameReachesTheListener() throws Exception {
        scanner.startSoftwareScanCode(values::add);
        CameraManager manager = scanner.getCameraManager();
        Camera camera = camera(manager);
        assertTrue(shadowOf(camera).isPreviewing());

        show(manager, "6901234567892");
        await(1);
        assertEquals(List.of("6901234567892"), values);
        // In this mode the camera is released and the manager dropped after one result, so a later
        // frame needs the trigger first.
        assertTrue("released after the result", shadowOf(camera).isReleased());
        assertNull(scanner.getCameraManager());

        // The trigger creates a new CameraManager; the old camera stays released.
        scanner.doSoftwareScanTrigger();
        CameraManager next = scanner.getCameraManager();
        assertTrue("the trigger opens the camera again", next.isOpen());
        show(next, "second");
        await(2);
        assertEquals(List.of("6901234567892", "second"), values);
    }

    @Test
    public void decodedCodePlaysTheAppsBeep() throws Exception {
        File beep = folder.newFile("beep.mp3");
        // The content doesn't matter: 64 zero bytes only give the shadow media player a file
        // descriptor to match against the registered media info.
        Files.write(beep.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(beep, ParcelFileDescriptor.MODE_READ_ONLY), 0, beep.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, beep.length());
        // The shadow player only accepts sources it has media info for; here that is a 100 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(100, 0));

        // The beep asset is passed in, so the player is already prepared before any frame arrives,
        // as the assertions below check.
        scanner.startSoftwareScanCode(values::add, 1, new SurfaceTexture(10), null, asset, false);
        MediaPlayer player = ReflectionHelpers.getField(scanner, "mMediaPlayer");
        assertEquals(source, shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());

        show(scanner.getCameraManager(), "beep");
        await(1);
        assertEquals(List.of("beep"), values);
        // Playback may already have completed by the time the looper idles, so either state counts
        // as played.
        assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                .contains(shadowOf(player).getState()));
    }

    @Test
    public void frameWithoutCodeAsksForTheNext() throws Exception {
        scanner.startSoftwareScanCode(values::add);
        CameraManager manager = scanner.getCameraManager();
        show(manager, null);
        await(1);
        // A frame without a code gives no result and keeps the camera open, so the next frame
        // still decodes.
        assertTrue(values.isEmpty());
        assertTrue(manager.isOpen());

        show(manager, "after blank");
        await(1);
        assertEquals(List.of("after blank"), values);
    }

    @Test
    public void continuousPreviewKeepsTheCameraForTheNextCode() throws Exception {
        // Unlike the default start, true here keeps the camera open after each result, as the
        // checks below show.
        scanner.startSoftwareScanCode(values::add, 1, new SurfaceTexture(10), null, null, true);
        CameraManager manager = scanner.getCameraManager();
        show(manager, "first");
        await(1);
        assertTrue(manager.isOpen());
        show(manager, "second");
        await(2);
        assertEquals(List.of("first", "second"), values);

        scanner.stopSoftwareScanCode();
        // Stopping closes the camera even in continuous mode.
        assertFalse(manager.isOpen());
    }
}

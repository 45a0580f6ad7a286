/*
 * Decodes barcodes from a camera preview and delivers the text to a listener, with a beep. A start
 * call stores the listener, switches the scanner LED on, and opens the camera through
 * CameraManager in up to three attempts. It then creates a CaptureActivityHandler that reports
 * results back through handleDecodeResult, prepares a MediaPlayer beep and starts a
 * ScannerBuzzerThread. Each result sets a flag that thread reads, releases the camera unless
 * preview is continuous, plays the beep and passes the text on. doSoftwareScanTrigger reopens the
 * camera for the next single scan, and stopSoftwareScanCode releases the camera, texture and
 * buzzer thread.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.CaptureActivityHandler;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.CameraManager;
import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.Util;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class SoftwareScanCode implements CaptureActivityHandler.DecodeSuccessListener {
    private static final String TAG = "HCDPOSJAR." + SoftwareScanCode.class.getSimpleName();

    /**
     * Message codes handled by the constructor's Handler; each becomes a fixed result string
     * passed through handleDecode.
     */
    private static int SOFTWARE_SCAN_TEST_OPEN_CLOSE_CAMERA = 101;
    private static int SOFTWARE_SCAN_TEST_START_STOP_PREVIEW = 102;
    public static final boolean SOFTWARE_SCAN_TEST_OPEN_CLOSE_ONLY = false;
    public static final boolean SOFTWARE_START_STOP_PREVIEW_ONLY = false;
    public static final boolean SOFTWARE_SCAN_TEST_FORCE_PREVIEW_CONTINOUS = false;

    /**
     * Fixed results delivered for the two test message codes in place of a decoded barcode.
     */
    public static final String SOFTWARE_SCAN_TEST_OPEN_CLOSE_ONLY_RESULT = "Just test open and close camera only.";
    public static final String SOFTWARE_START_STOP_PREVIEW_ONLY_RESULT = "Just test start and stop preview only.";

    private Context mContext;
    private ScannerDecode.ScannerValueListener mScannerValueListener;
    private final int TRIGGER_ACTIVE_TIMES = 100;
    private final int BUZZER_ACTIVE_TIMES = 100;
    private Handler mSoftwareScanCodeTestHandle;

    private CaptureActivityHandler mCaptureActivityHandler;

    /**
     * When false, doHardwareScanBuzzer pauses 100 ms per result; stopSoftwareScanCode sets it back
     * to true.
     */
    private boolean mBuzzedEnable = true;
    private MediaPlayer mMediaPlayer;

    private CameraManager mCameraManager;

    /**
     * Passed as they stand into each new CaptureActivityHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private Map<DecodeHintType, ?> decodeHints;
    /**
     * Offscreen texture for the no-argument start and for restart; built on demand and released by
     * doSoftwareScanRelease.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * When true the camera stays open across results; when false each result releases it and
     * doSoftwareScanTrigger reopens it.
     */
    private boolean mPreviewContinous;

    /**
     * Set by handleDecode and cleared by the buzzer thread after it acts; volatile because the two
     * run on different threads.
     */
    private volatile boolean buzzerThreadRing = false;
    private ScannerBuzzerThread mScannerBuzzerThread;
    private final int BUZZER_THREAD_INTERVAL = 60;
    /**
     * Fallback beep file, loaded only when no player was already prepared.
     */
    private String beepPathInSystem = "/system/etc/scanner_beep.mp3";


    public SoftwareScanCode(Context context) {
        mContext = context;
        // A no-argument Handler binds to the Looper of the thread that constructs this object.
        mSoftwareScanCodeTestHandle = new Handler() {
            public void handleMessage(final Message msg) {
                if (msg.what == SOFTWARE_SCAN_TEST_OPEN_CLOSE_CAMERA) {
                    handleDecode(SOFTWARE_SCAN_TEST_OPEN_CLOSE_ONLY_RESULT);
                } else if (msg.what == SOFTWARE_SCAN_TEST_START_STOP_PREVIEW) {
                    handleDecode(SOFTWARE_START_STOP_PREVIEW_ONLY_RESULT);
                } else {
                    Log.d(TAG, "SoftwareScanCodeTestHandle handleMessage unknown.");
                }
            }
        };
    }

    // showType: 1 = SHOW_NULL (offscreen texture), 2 = SHOW_PREVIEW (surface holder)
    public boolean initCamera(int showType, SurfaceTexture texture, SurfaceHolder surfaceHolder, boolean previewContinous, int cameraIndex) {
        // Rejects an unknown showType, or a missing texture or holder for the chosen type, before
        // touching the camera.
        if (1 != showType && 2 != showType) {
            Log.e(TAG, "initCamera showType unknown. Error return!!!");
            return false;
        }

        if (1 == showType && texture == null) {
            Log.e(TAG, "initCamera Type->SHOW_NULL but surfaceTexture is null. Error return!!!");
            return false;
        }

        if (2 == showType && surfaceHolder == null) {
            Log.e(TAG, "initCamera Type->SHOW_PREVIEW but surfaceHolder is null. Error return!!!");
            return false;
        }

        // tryCount stays below 3 only when the loop exits through break, which the result check
        // below depends on.
        int tryCount = 0;
        // Up to three attempts, 500 ms apart; each failed attempt releases the handler and camera
        // so the next one starts from a new CameraManager.
        do {
            Log.d(TAG, "initCamera try num: " + tryCount);

            try {
                mPreviewContinous = previewContinous;
                // An existing manager is reused and an already open camera is accepted, so a
                // repeat call does not reopen it.
                if (mCameraManager == null) {
                    mCameraManager = new CameraManager(mContext);
                }
                if (!mCameraManager.isOpen()) {
                    if (!mCameraManager.openDriver(showType, texture, surfaceHolder, cameraIndex)) {
                        Log.w(TAG, "initCamera openDriver fail. Error return!!! num: " + tryCount);
                    } else {
                        Log.d(TAG, "initCamera openDriver success.");
                    }
                } else {
                    Log.w(TAG, "initCamera while camera already open.");
                }

                if (mCameraManager.isOpen()) {
                    Log.d(TAG, "initCamera double check camera is open");
                    // One decode handler per open camera, with this object as its success
                    // listener.
                    if (null == mCaptureActivityHandler) {
                        mCaptureActivityHandler = new CaptureActivityHandler(decodeFormats,
                                decodeHints, characterSet, mCameraManager, mPreviewContinous, this);
                    }
                    break;
                }
                Log.w(TAG, "initCamera double check camera is not open!");
            } catch (IOException ioe) {
                Log.w(TAG, "initCamera() IOException: " + ioe);
            } catch (RuntimeException e) {
                Log.w(TAG, "initCamera() RuntimeException: " + e);
            }
            // Attempt failed: release everything and retry
            Log.w(TAG, "initCamera openDriver fail. num: " + tryCount);
            doSoftwareScanDriverRelease();
            tryCount++;
            SystemClock.sleep(500);
        } while (tryCount < 3);
        if (tryCount < 3) {
            Log.d(TAG, "initCamera() Success!");
            return true;
        } else {
            Log.d(TAG, "initCamera() Fail!");
        }
        return false;
    }

    /**
     * Releases the handler and camera but leaves the LED and texture alone, unlike
     * doSoftwareScanRelease; used between retries.
     */
    private void doSoftwareScanDriverRelease() {
        if (mCaptureActivityHandler != null) {
            mCaptureActivityHandler.quitSynchronously();
            mCaptureActivityHandler = null;
        }
        if (mCameraManager != null) {
            mCameraManager.closeDriver();
            mCameraManager = null;
        }
    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param result The contents of the barcode.
     */
    public void handleDecode(String result) {
        // Raised first so the buzzer thread picks it up on its next 60 ms poll.
        buzzerThreadRing = true;
        // Without continuous preview the camera is released after each result
        if (!mPreviewContinous) {
            doSoftwareScanRelease();
        }

        playBeepSound();

        onResultHandler(result);

    }

    private void onResultHandler(String result) {
        // A null or empty result shows a toast instead of reaching the listener.
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(mContext, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            mScannerValueListener.onScannerValue(result);
        }
    }

    /**
     * Same steps as the overload below, with camera index -1. The listener is stored even when
     * showType is rejected.
     */
    public void startSoftwareScanCode(ScannerDecode.ScannerValueListener listener, int showType, SurfaceTexture texture, SurfaceHolder surfaceHolder, AssetFileDescriptor assetFileDescriptor, boolean previewContinous) {
        mScannerValueListener = listener;
        if (1 != showType && 2 != showType) {
            Log.e(TAG, "startSoftwareScanCode showType unknown. Error return!!!");
            return;
        }
        doHardwareLed(true);

        initCamera(showType, texture, surfaceHolder, previewContinous, -1);

        // The asset beep wins: initBeepSoundSystem skips once mMediaPlayer is set.
        if (assetFileDescriptor != null) {
            initBeepSound(assetFileDescriptor);
        }

        initBeepSoundSystem(beepPathInSystem);

        // stopSoftwareScanCode nulls the thread, so a start after a stop builds a new one, since a
        // Thread object cannot be started twice.
        if (mScannerBuzzerThread == null) {
            mScannerBuzzerThread = new ScannerBuzzerThread();
        }

        if (mScannerBuzzerThread != null && !mScannerBuzzerThread.isAlive()) {
            mScannerBuzzerThread.start();
        }
    }

    /**
     * Same start sequence as above, but with a chosen camera index.
     */
    public void startSoftwareScanCode(ScannerDecode.ScannerValueListener listener, int showType, SurfaceTexture texture, SurfaceHolder surfaceHolder, AssetFileDescriptor assetFileDescriptor, boolean previewContinous, int cameraIndex) {
        mScannerValueListener = listener;
        if (1 != showType && 2 != showType) {
            Log.e(TAG, "startSoftwareScanCode showType unknown. Error return!!!");
            return;
        }
        doHardwareLed(true);

        initCamera(showType, texture, surfaceHolder, previewContinous, cameraIndex);

        if (assetFileDescriptor != null) {
            initBeepSound(assetFileDescriptor);
        }

        initBeepSoundSystem(beepPathInSystem);

        if (mScannerBuzzerThread == null) {
            mScannerBuzzerThread = new ScannerBuzzerThread();
        }

        if (mScannerBuzzerThread != null && !mScannerBuzzerThread.isAlive()) {
            mScannerBuzzerThread.start();
        }
    }

    public void startSoftwareScanCode(ScannerDecode.ScannerValueListener listener) {
        // Uses an offscreen texture, the SHOW_NULL type and single-scan mode, with no asset beep.
        mScannerValueListener = listener;
        if (mSurfaceTexture == null) {
            int SurfaceTextureID = 10;
            mSurfaceTexture = new SurfaceTexture(SurfaceTextureID);
        }

        doHardwareLed(true);
        initCamera(1, mSurfaceTexture, null, false, -1);

        initBeepSoundSystem(beepPathInSystem);

        if (mScannerBuzzerThread == null) {
            mScannerBuzzerThread = new ScannerBuzzerThread();
        }

        if (mScannerBuzzerThread != null && !mScannerBuzzerThread.isAlive()) {
            mScannerBuzzerThread.start();
        }
    }

    public void restartSoftwareScanCode() {
        // Reopens the camera in the same mode as the no-argument start, leaving the listener, beep
        // and buzzer thread untouched.
        if (mSurfaceTexture == null) {
            int SurfaceTextureID = 10;
            mSurfaceTexture = new SurfaceTexture(SurfaceTextureID);
        }

        doHardwareLed(true);
        initCamera(1, mSurfaceTexture, null, false, -1);
    }

    /**
     * Releases and drops mSurfaceTexture; the next start or restart builds a new one.
     */
    public void doSoftwareScanRelease() {
        // Turns the LED off, then quits the decode handler before closing the camera it reads
        // from.
        doHardwareLed(false);

        if (mCaptureActivityHandler != null) {
            mCaptureActivityHandler.quitSynchronously();
            mCaptureActivityHandler = null;
        }
        if (mCameraManager != null) {
            mCameraManager.closeDriver();
            mCameraManager = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }


    public void stopSoftwareScanCode() {
        // Re-enables the buzzer flag for the next session and clears any pending ring before
        // interrupting the thread.
        mBuzzedEnable = true;
        doSoftwareScanRelease();

        buzzerThreadRing = false;
        if (null != mScannerBuzzerThread) {
            // The buzzer thread checks isInterrupted on each loop, so it ends after its current
            // poll.
            mScannerBuzzerThread.interrupt();
            mScannerBuzzerThread = null;
        }
    }

    public void doSoftwareScanTrigger() {
        // Only single-scan mode needs this: the camera was released after the last result, so it
        // is closed, given 100 ms, and reopened on the offscreen texture. In continuous mode the
        // camera is still running and nothing happens.
        if (!mPreviewContinous) {
            doSoftwareScanRelease();
            SystemClock.sleep(100);
            restartSoftwareScanCode();
        }
    }

    private void initBeepSound(AssetFileDescriptor assetFileDescriptor) {
        // The player is built only once; an existing one is kept.
        if (assetFileDescriptor != null && mMediaPlayer == null) {
            // Play on the music stream.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(beepListener);
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                // The descriptor is closed once the data source is set, before prepare.
                assetFileDescriptor.close();
                mMediaPlayer.prepare();
            } catch (IOException e) {
                // On failure the player is released and dropped, so playBeepSound stays silent and
                // the system beep may fill in; the descriptor is closed too.
                mMediaPlayer.release();
                mMediaPlayer = null;
                try {
                    assetFileDescriptor.close();
                } catch (IOException closeError) {
                    Log.w(TAG, "initBeepSound close error: " + closeError);
                }
            }
        }
    }

    private void initBeepSoundSystem(String path) {
        // Same setup from a file path; any exception leaves mMediaPlayer null, so playBeepSound
        // stays silent.
        if (path != null && mMediaPlayer == null) {
            // Play on the music stream.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(beepListener);
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepare();
            } catch (Exception e) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    private void playBeepSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */

    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each play so the next start begins at the top.
            if (mMediaPlayer != null && mMediaPlayer.getCurrentPosition() != 0) {
                mMediaPlayer.seekTo(0);
            }
        }
    };

    private void doHardwareScanBuzzer() {
        // Runs on the buzzer thread: with the buzzer disabled it only waits 100 ms; otherwise it
        // returns at once.
        if (!mBuzzedEnable) {
            SystemClock.sleep(100);
        }

    }

    private void doHardwareLed(boolean enable) {
        doLedTrigger(enable);
        Util.doSetScannerLedFlicker(enable);
    }

    private static void doLedTrigger(boolean trrigger) {
        if (Util.isSupportScannerLedTrigger()) {
            Util.SetGpio(Nodes.getScannerLedTrigger(), trrigger);
        }
    }

    @Override
    public void handleDecodeResult(String result) {
        // Callback from CaptureActivityHandler with the decoded text.
        handleDecode(result);
    }

    /**
     * Sets the flag read by doHardwareScanBuzzer.
     */
    public void enableHardwareBuzzer(boolean trriger) {
        if (trriger) {
            mBuzzedEnable = true;
        } else {
            mBuzzedEnable = false;
        }

    }

    public boolean getBuzzedEnable() {
        return mBuzzedEnable;
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public Handler getHandler() {
        // Null before the camera is opened and after any release.
        return mCaptureActivityHandler;
    }

    public boolean getPreviewContinous() {
        return mPreviewContinous;
    }

    /**
     * Polls every 60 ms. A raised ring flag triggers doHardwareScanBuzzer once and is then
     * cleared, so several results within one poll collapse into one.
     */
    private class ScannerBuzzerThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                if (true == buzzerThreadRing) {
                    doHardwareScanBuzzer();
                    buzzerThreadRing = false;
                }
                SystemClock.sleep(BUZZER_THREAD_INTERVAL);
            }
        }
    }
}

/*
 * Decodes barcodes from camera preview frames with ZXing, using two threads. The constructor sets
 * the reader's hints, starts a decode thread, starts the preview and asks for one frame.
 * CameraManager sends that frame to mDecodeHandler as DECODE, with arg1 the width, arg2 the height
 * and obj the bytes. The decode thread posts the outcome back to this handler, which requests the
 * next frame after each failure, and after a success only in continuous mode, so at most one frame
 * request is pending at a time. quitSynchronously breaks the cycle.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the camera preview and a decode thread: each requested preview frame is decoded with ZXing
 * and a found text goes to the listener on this handler's looper.
 */
public class CaptureActivityHandler extends Handler {
    private static final String TAG = "HCDPOSJAR.CaptureActivityHandler";
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final CameraManager mCameraManager;
    private final boolean mPreviewContinous;
    private final DecodeSuccessListener mListener;
    /**
     * Used only from mDecodeHandler, so every decode runs on the decode thread.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final HandlerThread mDecodeThread = new HandlerThread("HCDPOSJAR.decode");
    private final Handler mDecodeHandler;

    public interface DecodeSuccessListener {
        void handleDecodeResult(String result);
    }

    public CaptureActivityHandler(Vector<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints,
                                  String characterSet, CameraManager cameraManager,
                                  boolean previewContinous, DecodeSuccessListener listener) {
        mCameraManager = cameraManager;
        mPreviewContinous = previewContinous;
        mListener = listener;

        // baseHints are copied first, so an explicit format list or character set replaces the
        // same keys from them.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // With a null or empty format list, POSSIBLE_FORMATS stays as baseHints left it.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mReader.setHints(hints);

        // The thread has to be started before getLooper can hand the looper to mDecodeHandler.
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                    if (text != null) {
                        CaptureActivityHandler.this.obtainMessage(DECODE_SUCCEEDED, text).sendToTarget();
                    } else {
                        CaptureActivityHandler.this.sendEmptyMessage(DECODE_FAILED);
                    }
                }
            }
        };

        // The preview has to run first: requestPreviewFrame does nothing while the camera isn't
        // previewing, and the cycle would then never begin.
        mCameraManager.startPreview();
        mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
    }

    /**
     * The whole frame is the crop, with no mirroring, and only its leading luminance plane is
     * read.
     */
    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException re) {
            return null;
        } finally {
            // reset in finally clears the reader's state between frames, whether the decode
            // succeeds or fails.
            mReader.reset();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper this handler was created on, so the listener is called there and
        // never on the decode thread.
        if (msg.what == DECODE_SUCCEEDED) {
            Log.d(TAG, "decode succeeded.");
            mListener.handleDecodeResult((String) msg.obj);
            // Without continuous preview, no further frame is requested after a success, and
            // decoding stops until a new handler is built.
            if (mPreviewContinous) {
                mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
            }
        } else if (msg.what == DECODE_FAILED) {
            // No code in that frame: ask for the next one.
            mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
        }
    }

    /**
     * stopPreview clears the pending frame request first, so no new DECODE arrives. Quitting the
     * looper drops the messages still queued, and the join waits up to 500 ms for a decode in
     * progress. Results posted before that are then removed, so the listener is not called after
     * this returns.
     */
    public void quitSynchronously() {
        mCameraManager.stopPreview();
        mDecodeThread.quit();
        try {
            mDecodeThread.join(500);
        } catch (InterruptedException e) {
            Log.w(TAG, "quitSynchronously interrupted.");
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}

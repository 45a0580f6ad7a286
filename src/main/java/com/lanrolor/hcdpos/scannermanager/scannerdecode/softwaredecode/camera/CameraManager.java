package com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the camera for the software scanner, runs its preview and hands preview frames on
 * request.
 */
public class CameraManager {
    private static final String TAG = "HCDPOSJAR.CameraManager";
    /**
     * Only showType 2 uses the surface holder; any other value uses the texture.
     */
    private static final int SHOW_PREVIEW = 2;

    private final Context mContext;
    private Camera mCamera;
    private boolean mPreviewing;
    /** The handler waiting for the next preview frame, null when no frame is requested. */
    private Handler mPreviewHandler;
    private int mPreviewMessage;

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler;
            Camera.Size size;
            int what;
            // The request is read and cleared under the same lock as requestPreviewFrame, so each
            // request yields at most one frame. The message is sent outside the lock.
            synchronized (CameraManager.this) {
                handler = mPreviewHandler;
                what = mPreviewMessage;
                // Cleared here, so a frame that comes after stopPreview or a second frame on one
                // request is dropped.
                mPreviewHandler = null;
                size = mCamera != null ? mCamera.getParameters().getPreviewSize() : null;
            }
            if (handler != null && size != null) {
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
            } else {
                Log.d(TAG, "onPreviewFrame no frame requested, dropped.");
            }
        }
    };

    public CameraManager(Context context) {
        mContext = context;
    }

    /**
     * @param showType    1: preview on the texture, 2: preview on the surface holder
     * @param cameraIndex the camera to open, -1 for the default one
     * @return whether the camera opened
     * @throws IOException when the preview can't be set on the texture or holder
     */
    public synchronized boolean openDriver(int showType, SurfaceTexture texture, SurfaceHolder surfaceHolder,
                                           int cameraIndex) throws IOException {
        // Camera.open() gives null when the device has no back-facing camera.
        Camera camera = cameraIndex < 0 ? Camera.open() : Camera.open(cameraIndex);
        if (camera == null) {
            Log.w(TAG, "openDriver no camera " + cameraIndex);
            return false;
        }
        // Held before the preview target is set. If that throws, the camera stays open until
        // closeDriver.
        mCamera = camera;
        if (SHOW_PREVIEW == showType) {
            mCamera.setPreviewDisplay(surfaceHolder);
        } else {
            mCamera.setPreviewTexture(texture);
        }
        return true;
    }

    public synchronized boolean isOpen() {
        return mCamera != null;
    }

    public synchronized void closeDriver() {
        if (mCamera != null) {
            // The preview stops before release.
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public synchronized void startPreview() {
        // A second call while previewing does nothing.
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        // Cleared even when no preview runs, so a frame still pending gets dropped.
        mPreviewHandler = null;
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as message what: arg1 width, arg2 height, obj
     * the NV21 bytes.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        // Without a running preview the request is ignored and the handler never gets a message.
        if (mCamera != null && mPreviewing) {
            mPreviewHandler = handler;
            mPreviewMessage = what;
            // One-shot: every frame needs its own request.
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }
}

/*
 * Wraps a bound connection to the printer service package, so callers can drive the printer, cash
 * box, buzzer and MCU through plain method calls. attach binds with an explicit intent, and the
 * ServiceConnection callback stores the binder in mService. detach unbinds and clears it, while
 * ensurePrinterManagerAttached repeats attach until the binder arrives. Each wrapper forwards its
 * call to mService; when that field is null or the call throws RemoteException, it returns a fixed
 * fallback instead of throwing (setMCUStatus returns nothing). Static and helper methods read
 * device properties or compare status codes without the service.
 */
package com.lanrolor.hcdpos.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.SystemProperties;
import com.lanrolor.hcdpos.utils.Values;

public class PrinterManager {

    private static final String TAG = "HCDPOSJAR.PrinterManager";
    private Context mContext;
    /**
     * Written on the thread that runs the connection callbacks and read from any caller thread,
     * including the polling loop in ensurePrinterManagerAttached. volatile makes a newly stored or
     * cleared binder visible to those readers.
     */
    public volatile IPrinterManager mService;
    /**
     * True from an accepted bind until detach. detach calls unbindService only while this is true,
     * so no unbind runs for a bind that was refused.
     */
    private boolean mAttached = false;

    private ServiceConnection mPrinterServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into the AIDL interface. From here on
            // isServiceReady returns true and the wrappers stop returning fallbacks.
            mService = IPrinterManager.Stub.asInterface(service);
            Log.d(TAG, "mPrinterServiceConnection connect.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until detach; with mService cleared, a later attach rebinds
            // instead of taking the "already attached" early return.
            mService = null;
            Log.d(TAG, "mPrinterServiceConnection disconnect.");
        }
    };

    public PrinterManager(Context context) {
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        mContext = context;
    }

    /**
     * Returns true when the bind is accepted, not when the binder has arrived. mService may still
     * be null right after a true result, so a caller that needs the service at once should use
     * ensurePrinterManagerAttached.
     */
    public boolean attach() {
        // do init connect to service;
        if(mAttached && mService != null) {
            Log.w(TAG, "PrinterManager attach already.");
            return true;
        }

        Intent intent = new Intent();
        // Setting the package makes the intent explicit, which Android requires for binding a
        // service; the action selects the service within that package.
        intent.setAction("com.lanrolor.hcdprinterservice.AIDL_SERVICE");
        intent.setPackage("com.lanrolor.hcdprinterservice");
        // BIND_AUTO_CREATE starts the service if it is not running. A call made while mAttached is
        // true but mService is null binds again with the same connection object.
        mAttached = mContext.bindServiceAsUser(intent, mPrinterServiceConnection,
                Context.BIND_AUTO_CREATE, UserHandle.OWNER);
        if (!mAttached) {
            Log.e(TAG, "unable to bind UsartProtocolService");
        }
        Log.d(TAG, "PrinterManager attach final.");
        return mAttached;
    }
    /**
     * Unbinds whenever a bind was accepted, also while the binder is still pending.
     */
    public void detach() {
        if(mAttached) {
            // unbindService does not deliver onServiceDisconnected, so the next lines reset the
            // state themselves; otherwise isServiceReady would keep reporting a binder that is no
            // longer bound.
            mContext.unbindService(mPrinterServiceConnection);
            mAttached = false;
            mService = null;
            Log.d(TAG, "PrinterManager detach final.");
        } else {
            Log.w(TAG, "PrinterManager detach already.");
        }
    }

    /**
     * Blocks the calling thread, so it should not run on the main thread, whose callback delivers
     * the binder. Failed binds and the wait for the binder share up to 100 tries, 100 ms apart,
     * giving about 10 s before returning false.
     */
    public synchronized boolean ensurePrinterManagerAttached() {
        if (isServiceReady()) {
            return true;
        }
        int retries = 100;
        // Example: three refused binds use three tries and 300 ms. A fourth, accepted bind then
        // waits in the inner loop with the 97 tries left, at most about 9.7 s more.
        while (retries > 0 && !isServiceReady()) {
            if (!attach()) {
                retries--;
                SystemClock.sleep(100);
            } else {
                // Once a bind succeeds, this waits for onServiceConnected with the tries left.
                while (retries > 0 && !isServiceReady()) {
                    retries--;
                    SystemClock.sleep(100);
                }
                return isServiceReady();
            }
        }
        return false;
    }

    /**
     * These AIDL described as follow for hcdprinterservice.
     */

    public int getNormalMCUChipID() {
        // Pattern of the wrappers below: with no binder the call is skipped and -1 is returned,
        // and a RemoteException is logged and also mapped to -1, so the caller sees the same value
        // in both cases.
        try {
            return mService != null ? mService.getNormalMCUChipID() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getNormalMCUChipID : " + e);
            return -1;
        }
    }

    public int getMCUChipID() {
        try {
            return mService != null ? mService.getMCUChipID() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getMCUChipID : " + e);
            return -1;
        }
    }

    public int getMCUVersion() {
        try {
            return mService != null ? mService.getMCUVersion() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getMCUVersion : " + e);
            return -1;
        }
    }

    public boolean verifyMCUMagicNumber() {
        try {
            return mService != null ? mService.verifyMCUMagicNumber() : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in verifyMCUMagicNumber : " + e);
            return false;
        }
    }

    public boolean doMCUCheckAndUpdate(boolean isForceUpdate) {
        try {
            // isForceUpdate is passed through unchanged. This layer does no version check of its
            // own and returns the service's result, or false with no binder or on RemoteException.
            return mService != null ? mService.doMCUCheckAndUpdate(isForceUpdate) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doMCUCheckAndUpdate : " + e);
            return false;
        }
    }

    public boolean openCashBox(int delay) {
        try {
            // delay is forwarded as given, with no range check here.
            return mService != null ? mService.openCashBox(delay) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in openCashBox : " + e);
            return false;
        }
    }

    public boolean openBuzzer(int hz, boolean clean, int on_time, int off_time) {
        try {
            // The four buzzer arguments go to the service unchanged; this method does not check
            // them.
            return mService != null ? mService.openBuzzer(hz, clean, on_time, off_time) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in openBuzzer : " + e);
            return false;
        }
    }

    public boolean setSpeakIO(boolean high) {
        try {
            return mService != null ? mService.setSpeakIO(high) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in setSpeakIO : " + e);
            return false;
        }
    }

    public boolean doPrint(byte[] msg) {
        try {
            // doPrint and its variants below only hand the byte array to the service, and this
            // class does no encoding or parsing of msg. false means no binder, a RemoteException
            // or a false result from the service.
            return mService != null ? mService.doPrint(msg) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doPrint : " + e);
            return false;
        }
    }

    public boolean doPrintNew(byte[] msg) {
        try {
            return mService != null ? mService.doPrintNew(msg) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doPrintNew : " + e);
            return false;
        }
    }

    public boolean doPrintUTF8(byte[] msg) {
        try {
            return mService != null ? mService.doPrintUTF8(msg) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doPrintUTF8 : " + e);
            return false;
        }
    }

    public boolean doPrintUTF8New(byte[] msg) {
        try {
            return mService != null ? mService.doPrintUTF8New(msg) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doPrintUTF8New : " + e);
            return false;
        }
    }

    public boolean doPrintUTF8NewFlag(int flag, byte[] msg) {
        try {
            return mService != null ? mService.doPrintUTF8NewFlag(flag, msg) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doPrintUTF8NewFlag : " + e);
            return false;
        }
    }

    public boolean doPrintBmp(byte[] msg) {
        try {
            return mService != null ? mService.doPrintBmp(msg) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doPrintBmp : " + e);
            return false;
        }
    }

    public boolean doUsartTest(byte[] msg) {
        try {
            return mService != null ? mService.doUsartTest(msg) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doUsartTest : " + e);
            return false;
        }
    }

    public int getMCUStatus() {
        try {
            return mService != null ? mService.getMCUStatus() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getMCUStatus : " + e);
            return -1;
        }
    }

    public void setMCUStatus(int status) {
        // Logs every request first, so the status appears in the log even when no binder exists.
        Log.d(TAG, "do setMCUStatus status: " + status);
        try {
            // Nothing is returned to the caller, so it cannot learn whether the status was
            // applied. A missing binder is only logged as a warning and a RemoteException as an
            // error.
            if (mService != null) {
                mService.setMCUStatus(status);
            }
            else {
                Log.w(TAG, "setMCUStatus status:"+status+", but mService is null.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in setMCUStatus : " + e);
        }
    }

    public boolean getMCUReady() {
        try {
            return mService != null ? mService.getMCUReady() : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getMCUReady : " + e);
            return false;
        }
    }

    public boolean setMCUReady(boolean ready) {
        Log.d(TAG, "do setMCUStatus ready: " + ready);
        try {
            // true only says the call reached the service without a RemoteException; nothing from
            // the service side is passed back.
            if (mService != null) {
                mService.setMCUReady(ready);
                return true;
            }
            else {
                Log.w(TAG, "setMCUReady ready:"+ready+", but mService is null.");
                return false;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in setMCUReady : " + e);
            return false;
        }
    }

    public int getPrinterStatus() {
        try {
            return mService != null ? mService.getPrinterStatus() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getPrinterStatus : " + e);
            return -1;
        }
    }

    public boolean getPrinterCutterStatus() {
        try {
            // Unlike the other boolean getters, this falls back to true with no binder or on
            // RemoteException, so a true here does not prove that the service answered.
            return mService != null ? mService.getPrinterCutterStatus() : true;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getPrinterCutterStatus : " + e);
            return true;
        }
    }

    public int getPrinterBufferSize() {
        try {
            return mService != null ? mService.getPrinterBufferSize() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getPrinterBufferSize : " + e);
            return -1;
        }
    }

    public int getDockHWVersion() {
        try {
            return mService != null ? mService.getDockHWVersion() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getDockHWVersion : " + e);
            return -1;
        }
    }

    public int getFeedKeyValue() {
        try {
            return mService != null ? mService.getFeedKeyValue() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getFeedKeyValue : " + e);
            return -1;
        }
    }

    public boolean checkMCUFileNameVersion() {
        try {
            return mService != null ? mService.checkMCUFileNameVersion() : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in checkMCUFileNameVersion : " + e);
            return false;
        }
    }

    public String getPrinterVendorAndVersion() {
        try {
            // Falls back to an empty string rather than null, so callers can use the result
            // without a null check.
            return mService != null ? mService.getPrinterVendorAndVersion() : "";
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getPrinterVendorAndVersion : " + e);
            return "";
        }
    }

    public long getMCUFlashSize() {
        try {
            // The int -1 fallback is widened to the long return type.
            return mService != null ? mService.getMCUFlashSize() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getMCUFlashSize : " + e);
            return -1;
        }
    }

    public boolean checkMCUFlashIntegrity() {
        try {
            // Unlike most wrappers, this logs a warning when the binder is missing, so an
            // integrity check skipped for lack of a service shows up in the log.
            if (mService != null){
                return mService.checkMCUFlashIntegrity();
            } else {
                Log.w(TAG, "checkMCUFlashIntegrity, but mService is null.");
                return false;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in checkMCUFlashIntegrity : " + e);
            return false;
        }
    }

    public int doCutterStep(boolean finalcut, int delay) {
        try {
            return mService != null ? mService.doCutterStep(finalcut, delay) : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doCutterStep : " + e);
            return -1;
        }
    }

    public int getPrinterHeaterTemperature() {
        try {
            return mService != null ? mService.getPrinterHeaterTemperature() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getPrinterHeaterTemperature : " + e);
            return -1;
        }
    }

    public boolean checkPrinterCutter() {
        try {
            return mService != null ? mService.checkPrinterCutter() : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in checkPrinterCutter : " + e);
            return false;
        }
    }

    public boolean setFeedKeyEnable(boolean enable) {
        try {
            return mService != null ? mService.setFeedKeyEnable(enable) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in setFeedKeyEnable : " + e);
            return false;
        }
    }

    public int getBuzzerEnable() {
        try {
            return mService != null ? mService.getBuzzerEnable() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getBuzzerEnable : " + e);
            return -1;
        }
    }

    public boolean setBuzzerEnable(boolean enable) {
        try {
            return mService != null ? mService.setBuzzerEnable(enable) : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in setBuzzerEnable : " + e);
            return false;
        }
    }

    public int doCommonSetting(int action, int key) {
        try {
            return mService != null ? mService.doCommonSetting(action, key) : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in doCommonSetting : " + e);
            return -1;
        }
    }

    public PrinterExtraData getPrinterExtraData() {
        try {
            // Returns null with no binder or on RemoteException, so callers must check for null
            // before reading the counters.
            return mService != null ? mService.getPrinterExtraData() : null;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getPrinterExtraData : " + e);
            return null;
        }
    }

    public boolean resetPrinterExtraData() {
        try {
            return mService != null ? mService.resetPrinterExtraData() : false;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in resetPrinterExtraData : " + e);
            return false;
        }
    }

    /**
     * These static functions described as follow.
     */
    public static final boolean isSupport() {
        // Static, so it works without attach. The device counts as supported when
        // Nodes.isNodeAbnormalString does not flag the TTY device string from Nodes.
        String str = Nodes.getMCUTTYDevice();
        return !Nodes.isNodeAbnormalString(str);
    }

    public static final boolean is58Printer() {
        // An unset property falls back to the default and gives false; only the exact value "58"
        // gives true.
        String size = SystemProperties.get("ro.rk.hw.printer_size", "");
        return "58".equals(size)? true: false;
    }

    /**
     * These following functions for internal use.
     */
    public boolean isMCUStatusMCUUpdateFail(int status) {
        // Plain comparison on a code from getMCUStatus. The -1 that getMCUStatus returns without a
        // service gives false here and in isMCUStatusNormal.
        return status == 10;
    }

    public boolean isMCUStatusNormal(int status) {
        return status == 1;
    }

    public boolean isServiceReady() {
        // Checks only that a binder has been stored. A service that has died but not yet delivered
        // onServiceDisconnected still counts as ready, and the next wrapper call then returns its
        // fallback.
        return mService != null;
    }
}

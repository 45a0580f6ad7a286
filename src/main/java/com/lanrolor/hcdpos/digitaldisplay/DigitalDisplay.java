/*
 * Drives a price display over a serial port at 2400 baud, reached either through a fixed tty node
 * or through a USB-serial node looked up at run time. Callers start it with startDigitalDisplayUsb
 * or startDigitalDisplayTty, which record the interface type and call startTask to open the port.
 * The send methods then validate their input and write escape-sequence byte commands to the open
 * output stream, returning false when no port is open or the input is rejected. In USB mode a
 * broadcast receiver watches attach and detach events, reports connect status to the listener
 * through a Handler, and schedules port reopening or release on a second Handler.
 * stopDigitalDisplay undoes the registration and releases the port.
 */
package com.lanrolor.hcdpos.digitaldisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.Values;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * for digital display.
 */
public class DigitalDisplay {
    private static final String TAG = "HCDPOSJAR.DigitalDisplay";
    private static final boolean DEBUG = false;

    /**
     * Selects how openDataPort finds the device node: TTY reads a fixed node path and TTYUSB looks
     * up a USB-serial node. The chosen value is kept in a static field set by the start methods.
     */
    public static class DigitalInterfaceType {
        public static final int TTY = 0;
        public static final int TTYUSB = 1;
    }

    /**
     * Values passed to DigitalDisplayListener.onDeviceConnect and kept by setCurrentConnectStatus.
     */
    public static class DigitalConnectStatus {
        public static final int CONNECT = 0;
        public static final int DISCONNECT = 1;
    }

    public static class DigitalCmd {
        public static final int CLEAR = 0;
        public static final int TYPE = 1;
        public static final int VALUE = 2;
    }

    /**
     * Type codes accepted by sendTypeData; generateTypeData sends each one as its ASCII digit, so
     * CHANGE (4) goes out as byte 0x34.
     */
    public static class DigitalCmdType {
        public static final int NULL = 0x00; //null
        public static final int UNITPRICE = 0x01;
        public static final int TOTALPRICE = 0x02;
        public static final int COLLECTION = 0x03;
        public static final int CHANGE = 0x04;
    }

    /**
     * Baud rate used for every port opened by openDataPort.
     */
    private static final int DEFAULT_BAUDRATE = 2400;
    /**
     * Bytes added around a value: the three-byte value prefix plus the one-byte suffix.
     */
    private static final int DIGITAL_VALUE_APPEND_LEN = 4;
    private static int DIGITAL_COMMAND_CLEAR_LENGTH = 1;
    /**
     * Size of a type command: two prefix bytes and one type digit.
     */
    private static int DIGITAL_COMMAND_TYPE_LENGTH = 3;
    /**
     * Longest value accepted when it contains a decimal point; without a point the limit is one
     * less, so eight characters.
     */
    private static final int DIGITAL_LENGTH_THRESHOLD = 9;

    /**
     * CONNECT messages go to mHandler; the two USB codes go to mUsbTaskHandler.
     */
    private static int DIGITAL_DISPLAY_HANDLE_CONNECT = 101;
    private static int DIGITAL_DISPLAY_HANDLE_USB_ATTACHED = 201;
    private static int DIGITAL_DISPLAY_HANDLE_USB_DETACHED = 202;
    /**
     * Delay before the port is reopened after an attach event.
     */
    private static int DIGITAL_DISPLAY_HANDLE_USB_DELAY_TIME = 100; //ms

    /**
     * Static, so this status and the interface type below are shared by every DigitalDisplay
     * instance, even though the setters are instance methods.
     */
    private  static int mCurrentConnectStatus;
    private static int mCurrentInterfaceType;
    private Context mContext;
    /**
     * Non-null only while a port is open; every send method checks it and returns false when it is
     * null.
     */
    private OutputStream mOutputStream = null;
    private SerialPortBase mSerialPortBase = null;
    private SerialPort mSerialPort = null;
    private DigitalDisplayListener mDigitalDisplayListener;

    /**
     * Node and USB ids of the last opened USB port, set in openDataPort and reset by
     * clearCurrentNodesInfo.
     */
    private String mCurrentDeviceNode = "";
    private int mCurrentIdVendor = 0;
    private int mCurrentIdProduct = 0;

    private UsbManager mUsbManager;

    // Receives usb attach and detach broadcasts
    private UsbDeviceReceiver mUsbDeviceReceiver;
    /**
     * Guards registerUsbReceiver and unRegisterUsbReceiver, so the receiver is registered at most
     * once and is never unregistered twice.
     */
    private boolean bUsbReceiverRegister = false;

    /**
     * Command byte sequences that the send methods write unchanged.
     */
    private byte[] comandClear = {0x0C};
    private byte[] comandReset = {0x1B, 0x40};

    private byte[] comandTypePrefix = {0x1B, 0x73};

    /**
     * A value command is this prefix, then the value's ASCII characters, then this suffix.
     */
    private byte[] comandValuePrefix = {0x1B, 0x51, 0x41};
    private byte[] comandValueSuffix = {0x0D};

    /**
     * The Handler field initializers run here, so the instance must be created on a thread that
     * has a Looper, because the no-argument Handler constructor requires one.
     */
    public DigitalDisplay(Context context) {
        mContext = context;
    }

    private String filterHexByteToString(byte b) {
        // Masks the byte to 0..255 and ORs in 0xFFFFFF00 so that toHexString yields eight digits,
        // then keeps the last two; for example 0x0C gives "ffffff0c" and returns "0c".
        return Integer.toHexString(0xFF & b | 0xFFFFFF00).substring(6);
    }

    /**
     * Send clear  message and display. 
     *
     * @return send clear message status.
     */
    public boolean sendClearData() {
        // Stays false when no port is open or the write throws; only a completed write returns
        // true.
        boolean bResult = false;
        if (mOutputStream != null) {
            Log.d(TAG, "sendClearData --> 0x0C ");
            try {
                mOutputStream.write(comandClear);
                bResult = true;
            } catch (IOException e) {
                Log.e(TAG, "sendClearData IOException");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "sendClearData mOutputStream is null, so ignore.");
        }
        return bResult;
    }

    /**
     * Send reset command.
     *
     * @return reset command status
     */
    public boolean sendResetData() {
        // Writes ESC @ (0x1B 0x40), with the same open-port check and result rules as
        // sendClearData.
        boolean bResult = false;
        if (mOutputStream != null) {
            Log.d(TAG, "sendResetData --> 0x0C ");
            try {
                mOutputStream.write(comandReset);
                bResult = true;
            } catch (IOException e) {
                Log.e(TAG, "sendResetData IOException");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "sendResetData mOutputStream is null, so ignore.");
        }
        return bResult;
    }

    private byte[] generateTypeData(int type) {
        // Sized for the prefix plus one type byte; after the loop typeLength is 2, which is the
        // slot for the digit.
        byte[] typeData = new byte[DIGITAL_COMMAND_TYPE_LENGTH];
        int typeLength = 0;
        for (int i = 0; i < comandTypePrefix.length; i++) {
            typeData[i] = comandTypePrefix[i];
            typeLength++;
        }
        // Adds 0x30 to turn the type into its ASCII digit; for example TOTALPRICE 2 becomes 0x32,
        // giving 1B 73 32. isLegalTypeData keeps the type within 0..4.
        typeData[typeLength] = (byte) (type + 0x30);

        return typeData;
    }

    /**
     * Sending Display Type Command - Display prefix , updating value.
     *
     * @param type 0: Null
     *        1: Unit Price
     *        2: Total Price
     *        3: Collection
     *        4: Change
     * @return
     *        true: the data send to serial port success.
     *        false: the data send to serial port fail.
     */
    public boolean sendTypeData(int type) {
        boolean bResult = false;
        byte[] typeData;

        // The type is checked before the port, so an unknown type is rejected even when no port is
        // open.
        if (isLegalTypeData(type)) {
            if (mOutputStream != null) {
                Log.d(TAG, "sendTypeData --> type: " + type);
                try {
                    typeData = generateTypeData(type);
                    mOutputStream.write(typeData);
                    bResult = true;
                } catch (IOException e) {
                    Log.e(TAG, "sendTypeData IOException");
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "sendTypeData mOutputStream is null, so ignore.");
            }
        } else {
            Log.w(TAG, "sendTypeData not support type command (" + type + "), so ignore.");
        }

        return bResult;
    }

    private boolean isValueNumber(String value) {
        // Accepts digits, underscores and dots in any order and number; the empty string also
        // matches.
        Pattern p = Pattern.compile("[0-9_.]*");
        Matcher m = p.matcher(value);
        return m.matches();
    }

    private boolean isValueLengthLegal(String value) {
        boolean bResult = false;
        // With a point, the value may be up to nine characters and must not begin with the point:
        // "12345.67" passes, ".5" fails.
        if (value.contains(".")) {
            if (value.length() <= DIGITAL_LENGTH_THRESHOLD) {
                if (value.startsWith(".")) {
                    bResult = false;
                } else {
                    bResult = true;
                }
            }
        } else {
            // Without a point, the value may be up to eight characters: "12345678" passes,
            // "123456789" fails. An empty value also passes here.
            if (value.length() <= (DIGITAL_LENGTH_THRESHOLD - 1)) {
                bResult = true;
            }
        }
        return bResult;
    }

    private boolean isLegalValueData(String value) {
        return isValueNumber(value) && isValueLengthLegal(value);
    }

    private byte[] generateValueData(String value) {
        // Uses the platform default charset; the characters allowed by isValueNumber take one byte
        // each in ASCII-compatible charsets, so the array length matches the character count.
        byte[] valueByteBuf = value.getBytes();
        // Worked example: "12.5" gives 4 + 4 = 8 bytes, namely 1B 51 41 31 32 2E 35 0D.
        byte[] valueData = new byte[valueByteBuf.length + DIGITAL_VALUE_APPEND_LEN];

        for (int i = 0; i < comandValuePrefix.length; i++) {
            valueData[i] = comandValuePrefix[i];
        }

        for (int j = 0; j < valueByteBuf.length; j++) {
            // The value bytes start right after the three prefix bytes.
            valueData[j + comandValuePrefix.length] = valueByteBuf[j];
        }

        for (int k = 0; k < comandValueSuffix.length; k++) {
            // The suffix goes right after the last value byte.
            valueData[k + comandValuePrefix.length + valueByteBuf.length] = comandValueSuffix[k];
        }
        return valueData;
    }

    /**
     * Sending Data Command - Maximum 8 digits.
     *
     * @param value maybe "0", "000"
     * @return send command Fails and successes .
     */
    public boolean sendValueData(String value) {
        boolean bResult = false;
        byte[] valueData;

        // Validation runs first, so a rejected value is logged and returns false whether or not a
        // port is open.
        if (isLegalValueData(value)) {
            if (mOutputStream != null) {
                Log.d(TAG, "sendValueData --> value: " + value);
                try {
                    valueData = generateValueData(value);
                    mOutputStream.write(valueData);
                    bResult = true;
                } catch (IOException e) {
                    Log.e(TAG, "sendValueData IOException");
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "sendValueData mOutputStream is null, so ignore.");
            }
        } else {
            Log.w(TAG, "sendValueData not support value (" + value + "), so ignore.");
        }

        return bResult;
    }

    private boolean initService() {
        // Called only in USB mode; a failure here stops startDigitalDisplayUsb before the receiver
        // is registered.
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            Log.d(TAG, "getService USB_SERVICE Fail!");
            return false;
        }
        Log.d(TAG, "getService USB_SERVICE Success!");
        return true;
    }

    /**
     * Report the device attach state to the listener as connect status.
     */
    private void handleReportDeviceStatus(boolean bDeviceAttached) {
        // The static status is updated first, so getCurrentConnectStatus already shows the change
        // when the listener is later called on the handler's thread.
        int currentConnectStatus = DigitalConnectStatus.CONNECT;
        if (!bDeviceAttached) {
            currentConnectStatus = DigitalConnectStatus.DISCONNECT;
        }
        setCurrentConnectStatus(currentConnectStatus);
        handleReportConnect(getCurrentConnectStatus());
    }

    private boolean openDataPort() {
        boolean bResult = false;
        String deviceNodePath = null;
        // An already open port counts as success, so repeated startTask calls do not reopen it;
        // releaseSerialPort must null mSerialPort before a new open can happen.
        if (mSerialPort != null) {
            Log.d(TAG, "openDataPort mSerialPort exist yet.");
            return true;
        }
        try {

            int interfaceType = getInterfaceType();
            if (DigitalInterfaceType.TTYUSB == interfaceType) {
                // Important: Clear all information first.
                clearCurrentNodesInfo();
                // Node info comes from DigitalDisplayUtil; a null result or a null node leaves
                // deviceNodePath null, and the open then fails below.
                DigitalDisplayUtil.NodesInfo nodesInfo
                        = DigitalDisplayUtil.getDeviceNodeInfoTimes();
                if (nodesInfo == null) {
                    Log.w(TAG, "openDataPort ttyUSB nodesInfo is null.");
                } else {
                    Log.d(TAG, "openDataPort ttyUSB IdVendor: " + nodesInfo.idvendor
                            + " IdVendor: " + nodesInfo.idproduct
                            + " devicenode: " + nodesInfo.devicenode);
                    if (nodesInfo.devicenode != null) {
                        deviceNodePath = nodesInfo.devicenode;
                        mCurrentDeviceNode = nodesInfo.devicenode;
                        mCurrentIdVendor = nodesInfo.idvendor;
                        mCurrentIdProduct = nodesInfo.idproduct;
                    }
                }

            } else if (DigitalInterfaceType.TTY != getInterfaceType()) {
                Log.w(TAG, "openDataPort interface type unknown"
                        + "--> " + getInterfaceType());
            } else {
                // Fixed tty node path; Nodes.isNodeAbnormalString decides whether it can be used.
                String ttyNodePath = Nodes.getDigitalDiaplayTty();
                if (Nodes.isNodeAbnormalString(ttyNodePath)) {
                    Log.w(TAG, "openDataPort tty nodesInfo is null.");
                } else {
                    Log.d(TAG, "openDataPort tty deviceNodePath: "
                            + ttyNodePath);
                    deviceNodePath = ttyNodePath;
                }
            }

            // When no node is found, the listener (if set) hears DISCONNECT, and the method
            // returns false without touching the port fields.
            if (deviceNodePath == null) {
                bResult = false;
                if (mDigitalDisplayListener != null) {
                    handleReportDeviceStatus(bResult);
                }
                return bResult;
            } else {
                // CONNECT is reported once a node path is known but before the port is opened, so
                // the listener can hear CONNECT even if getSerialPort then returns null.
                if (mDigitalDisplayListener != null) {
                    handleReportDeviceStatus(true);
                }
            }

            mSerialPortBase = new SerialPortBase();
            // mOutputStream is set only when a port object comes back.
            mSerialPort = mSerialPortBase.getSerialPort(deviceNodePath, DEFAULT_BAUDRATE);
            if (mSerialPort != null) {
                mOutputStream = mSerialPort.getOutputStream();
            }
        } catch (SecurityException se) {
            Log.e(TAG, " openDataPort SecurityException ", se);
        } catch (IOException ioe) {
            Log.e(TAG, " openDataPort IOException ", ioe);
        }
        // Success means a port object exists; a caught exception leaves the result false unless
        // mSerialPort was assigned before the throw.
        return mSerialPort != null;
    }

    /**
     * Gets the digital display connection status.
     *
     * @return digital display connection status
     *        true : connected.
     *        false: disconnected.
     */
    public boolean isDeviceConnection() {
        // Asks DigitalDisplayUtil directly instead of reading the stored connect status.
        return DigitalDisplayUtil.isDeviceConnected();
    }

    private void chearCurrentHandler() {
        // Drops any queued connect reports so that stale ones are not delivered after a restart or
        // stop.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Start task.
     *
     * @return start task status.
     */
    public boolean startTask() {
        Log.d(TAG, "startTask ......");
        // Because the queue is cleared before the open, only reports made by this open reach the
        // listener.
        chearCurrentHandler();
        boolean bResult = true;
        bResult = openDataPort();
        if (bResult) {
            return true;
        } else {
            Log.w(TAG, "startTask openDataPort fail!");
            return false;
        }
    }

    /**
     * release serialport.
     */
    public void releaseSerialPort() {
        // In USB mode the stored node info is reset, because the next open looks the node up
        // again.
        if (DigitalInterfaceType.TTYUSB == getInterfaceType()) {
            clearCurrentNodesInfo();
        }
        try {
            if (mOutputStream != null) {
                // The stream is closed and nulled first, so the send methods stop writing before
                // the port itself is closed.
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException ioe) {
            Log.d(TAG, "releaseSerialPort IO error.");
        }
        if (mSerialPortBase != null) {
            mSerialPortBase.closeSerialPort();
        }
        // Nulling this lets the next openDataPort open a fresh port instead of returning early.
        mSerialPort = null;
    }

    private void stopTask() {
        Log.d(TAG, "stopTask ......");
        chearCurrentHandler();
        releaseSerialPort();
    }

    private void chearUsbTaskHandler() {
        // Removes any pending delayed reopen or release, so only the newest USB event takes
        // effect.
        if (mUsbTaskHandler != null) {
            mUsbTaskHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Start digital display usb and usb task.
     *
     * @return start status.
     * @param digitalDisplayListener digital display connect listener.
     */
    public boolean startDigitalDisplayUsb(DigitalDisplayListener digitalDisplayListener) {
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        Log.d(TAG, "startDigitalDisplay --> xmlFilePath: " + DigitalDisplayUtil.getXmlFilePath()
                    + "  xmlVersion: " + DigitalDisplayUtil.getXmlVersion());
        boolean bResult = true;
        // The interface type and listener must be set before startTask, because openDataPort reads
        // both.
        setInterfaceType(DigitalInterfaceType.TTYUSB);
        mDigitalDisplayListener = digitalDisplayListener;
        bResult = initService();
        if (!bResult) {
            return false;
        }
        // The receiver stays registered even when startTask fails, so a later attach event retries
        // the open.
        registerUsbReceiver();
        bResult = startTask();
        if (bResult) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Start digital display Tty.
     *
     * @return start status.
     */
    public boolean startDigitalDisplayTty() {
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        Log.d(TAG, "startDigitalDisplay --> xmlFilePath: " + DigitalDisplayUtil.getXmlFilePath()
                + "  xmlVersion: " + DigitalDisplayUtil.getXmlVersion());
        boolean bResult = true;
        // No listener is set here; reports go to whatever listener this instance already holds,
        // which is none on a fresh instance.
        setInterfaceType(DigitalInterfaceType.TTY);
        bResult = startTask();
        if (bResult) {
            return true;
        } else {
            return false;
        }
    }

    public void stopDigitalDisplay() {
        Log.d(TAG, "stopDigitalDisplayData.");
        // The stored interface type decides whether USB cleanup is needed, so it must still hold
        // the value set at start.
        if (DigitalInterfaceType.TTYUSB == getInterfaceType()) {
            unRegisterUsbReceiver();
            deinitService();
        }
        // Queued USB tasks are dropped before the release, so a pending delayed startTask cannot
        // reopen the port afterwards.
        chearUsbTaskHandler();
        stopTask();
    }

    /**
     *
     * Digital display connection listener.
     */
    public interface DigitalDisplayListener {
        /**
         * Receives DigitalConnectStatus values, delivered on the thread of mHandler's Looper.
         */
        void onDeviceConnect(int status);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.arg1 carries the status packed by handleReportConnect.
            if (msg.what == DIGITAL_DISPLAY_HANDLE_CONNECT) {
                if (mDigitalDisplayListener != null) {
                    mDigitalDisplayListener.onDeviceConnect(msg.arg1);
                }
            } else {
                Log.w(TAG, "mHandler handleMessage message unknown.");
            }
        }
    };

    private void handleReportConnect(int status) {
        if (mHandler != null) {
            // status: 0(connect)  1(disconnect)
            mHandler.sendMessage(mHandler.obtainMessage(DIGITAL_DISPLAY_HANDLE_CONNECT, status, 0));
        } else {
            Log.w(TAG, "handleReportConnect mHandler is null.");
        }
    }

    private void handleUsbTaskAttached() {
        chearUsbTaskHandler();
        // startTask runs 100 ms after the attach event; a newer attach or detach within that time
        // cancels it.
        mUsbTaskHandler.sendEmptyMessageDelayed(DIGITAL_DISPLAY_HANDLE_USB_ATTACHED,
                DIGITAL_DISPLAY_HANDLE_USB_DELAY_TIME);
    }

    private void handleUsbTaskDetached() {
        chearUsbTaskHandler();
        // The release is not delayed, so the port is closed as soon as the detach message is
        // handled.
        mUsbTaskHandler.sendEmptyMessage(DIGITAL_DISPLAY_HANDLE_USB_DETACHED);
    }

    private Handler mUsbTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DIGITAL_DISPLAY_HANDLE_USB_ATTACHED) {
                startTask();
            } else if (msg.what == DIGITAL_DISPLAY_HANDLE_USB_DETACHED) {
                stopTask();
            } else {
                Log.w(TAG, "mUsbTaskHandler handleMessage message unknown. msg.what: " + msg.what);
            }
        }
    };

    private class UsbDeviceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events for devices that DigitalDisplayUtil.isDigitalDisplayDevice rejects are
            // ignored.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                UsbDevice device = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
                if (DigitalDisplayUtil.isDigitalDisplayDevice(device)) {
                    if (mDigitalDisplayListener != null) {
                        // CONNECT is reported at once on attach, and openDataPort reports again
                        // when the delayed open runs.
                        handleReportDeviceStatus(true);
                    }
                    handleUsbTaskAttached();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                UsbDevice device = intent.getExtras()
                        .getParcelable(UsbManager.EXTRA_DEVICE);
                if (DigitalDisplayUtil.isDigitalDisplayDevice(device)) {
                    if (mDigitalDisplayListener != null) {
                        handleReportDeviceStatus(false);
                    }
                    // DISCONNECT is reported before the port is released.
                    handleUsbTaskDetached();
                }
            }
        }
    }

    private void registerUsbReceiver() {
        if (bUsbReceiverRegister) {
            Log.d(TAG, "registerUsbReceiver--> The USB receiver have been register yet.");
            return;
        }
        IntentFilter filterUsb = new IntentFilter();
        filterUsb.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filterUsb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUsbDeviceReceiver = new UsbDeviceReceiver();
        // Registered on the application context; unRegisterUsbReceiver uses the same context, as
        // unregisterReceiver requires.
        mContext.getApplicationContext().registerReceiver(mUsbDeviceReceiver, filterUsb);
        bUsbReceiverRegister = true;
    }

    private void unRegisterUsbReceiver() {
        if (!bUsbReceiverRegister) {
            Log.d(TAG, "unRegisterUsbReceiver--> The USB receiver have been unregister yet.");
            return;
        }
        if (mUsbDeviceReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(mUsbDeviceReceiver);
        }
        bUsbReceiverRegister = false;
    }

    private void clearCurrentNodesInfo() {
        mCurrentDeviceNode = "";
        mCurrentIdVendor = 0;
        mCurrentIdProduct = 0;
    }

    private void deinitService() {
        // The reference is only dropped; initService fetches the service again on the next USB
        // start.
        mUsbManager = null;
    }

    private boolean isLegalTypeData(int type) {
        // Accepts exactly the five DigitalCmdType codes, 0 to 4.
        if (DigitalCmdType.NULL == type || DigitalCmdType.UNITPRICE == type
                || DigitalCmdType.TOTALPRICE == type
                || DigitalCmdType.COLLECTION == type
                || DigitalCmdType.CHANGE == type) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get current connect status.
     *
     * @return current connect status
     */
    public int getCurrentConnectStatus() {
        return mCurrentConnectStatus;
    }

    /**
     * get interface type.
     *
     * @return interface type
     */
    public int getInterfaceType() {
        return mCurrentInterfaceType;
    }

    /**
     * set current connect status.
     *
     * @param connectStatus current connect status
     */
    public void setCurrentConnectStatus(int connectStatus) {
        // Writes the static field through this, so every instance sees the change.
        this.mCurrentConnectStatus = connectStatus;
    }

    /**
     * set interface type.
     *
     * @param currentInterfaceType currently Interface Type
     */
    public void setInterfaceType(int currentInterfaceType) {
        this.mCurrentInterfaceType = currentInterfaceType;
    }
}

/*
 * Exposes USB serial and UDP operations to a uni-app script layer, and the script-facing methods
 * report through a JSON object whose code is 200 or 500 and whose data holds the result or an
 * error text. getUsbDevices must run first: it probes attached devices and fills two maps keyed by
 * a short driver name, which connect then uses to open one port and apply the stored baud rate,
 * data bits, stop bits and parity. The connected flag set there gates snedData, readData and live
 * reconfiguration in setUsbConf. addUsblistener starts a background reader that calls onNewData
 * for each chunk, which raises a usbListener event and, after setUDPSend, also forwards the chunk
 * or a decoded float as a UDP datagram.
 */
package com.selnedor.uniplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnedor.android.usbserial.driver.UsbSerialDriver;
import com.selnedor.android.usbserial.driver.UsbSerialPort;
import com.selnedor.android.usbserial.driver.UsbSerialProber;
import com.selnedor.android.usbserial.util.SerialInputOutputManager;

import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * As the Listener of its own SerialInputOutputManager, this module receives onNewData and
 * onRunError on the reader's executor thread, not on the thread that called the script methods.
 */
public class UsbSerialAPI extends UniModule implements SerialInputOutputManager.Listener {

    public static int REQUEST_CODE = 1000;
    String TAG = "UsbSerialAPI";
    /**
     * The devices found by the last getUsbDevices call.
     */
    private JSONArray usbDevices = new JSONArray();
    /**
     * Keyed by the driver class name without "SerialDriver"; getUsbDevices never clears it, so a
     * name from an earlier scan stays until the same name is written again.
     */
    private Map<String, Integer> devicePorts = new HashMap<String, Integer>();
    /**
     * Two devices served by the same driver class share one key, and the one probed later replaces
     * the earlier.
     */
    private Map<String, UsbSerialDriver> deviceDrivers = new HashMap<String, UsbSerialDriver>();
    private UsbManager usbManager;
    private UsbSerialPort usbSerialPort;
    /**
     * Only connect changes it, from Unknown to Requested, so at most one permission request is
     * made per module instance.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;
    private static final String INTENT_ACTION_GRANT_USB = "com.selnedor.uniplugin.GRANT_USB";
    /**
     * Set only after connect has opened and configured the port, and cleared by disconnect;
     * snedData, readData and setUsbConf check it before touching the port.
     */
    private boolean connected = false;
    private SerialInputOutputManager usbIoManager;
    private ExecutorService usbIoExecutor;
    /**
     * "HexString" selects HexDump.toHexString in onNewData; any other non-null value selects
     * dumpHexString.
     */
    private String resultFormat = "String";
    private static final int READ_WAIT_MILLIS = 1000;
    private static final int WRITE_WAIT_MILLIS = 1000;
    /**
     * Holds the single repeating sender started by the three-argument snedData, so a later call
     * can stop it.
     */
    private Thread sendThread = null;
    private boolean explain = false;

    private boolean isOpenUDP = false;
    private InetAddress address;
    private DatagramSocket datagramSocket;
    /**
     * Used both as the local port the socket binds to and as the destination port of every
     * datagram.
     */
    private int udpPort = 44555;
    private String carCode = "carCode";

    // 构造函数
    public UsbSerialAPI() throws SocketException, UnknownHostException {
        // 绑定 usb 对象
        usbManager = (UsbManager) ReflectUtils.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    /**
     * desc: 获取连接在本机中的 USB 设备
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUsbDevices() {
        // USB 串口探测器
        UsbSerialProber usbDefaultProber = UsbSerialProber.getDefaultProber();
        // Consulted only for devices the default prober returns null for.
        UsbSerialProber usbCustomProber = CustomProber.getCustomProber();
        // 返回结果
        JSONObject code = new JSONObject();
        // Only this list is rebuilt per call; devicePorts and deviceDrivers keep entries from
        // earlier scans.
        usbDevices = new JSONArray();

        // Devices the default prober rejects fall through to the custom prober; a device that
        // neither knows is left out.
        for (UsbDevice device: usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = usbDefaultProber.probeDevice(device);

            if (driver != null) {
                // One entry per port, but devicePorts keeps only the highest port index for this
                // driver name.
                for (int port = 0; port < driver.getPorts().size(); port++) {
                    JSONObject item = new JSONObject();
                    item.put("port", port);
                    // The listed name is what connect expects; for example CdcAcmSerialDriver
                    // becomes "CdcAcm".
                    item.put("name", driver.getClass().getSimpleName().replace("SerialDriver", ""));
                    item.put("vendor", device.getVendorId());
                    item.put("product", device.getProductId());
                    usbDevices.add(item);
                    // For a driver with two ports the loop writes 0 and then 1, so connect later
                    // opens port 1.
                    devicePorts.put(driver.getClass().getSimpleName().replace("SerialDriver", ""), port);
                    deviceDrivers.put(driver.getClass().getSimpleName().replace("SerialDriver", ""), driver);
                }
            } else if ((driver = usbCustomProber.probeDevice(device)) != null) {
                JSONObject item = new JSONObject();
                // A device matched by the custom prober is listed with port 0 only, whatever the
                // driver's port count.
                item.put("port", 0);
                item.put("name", driver.getClass().getSimpleName().replace("SerialDriver", ""));
                item.put("vendor", device.getVendorId());
                item.put("product", device.getProductId());
                usbDevices.add(item);
                devicePorts.put(driver.getClass().getSimpleName().replace("SerialDriver", ""), 0);
                deviceDrivers.put(driver.getClass().getSimpleName().replace("SerialDriver", ""), driver);
            }
        }
        // data is an error string here but a JSON array on success, so callers must check code
        // before reading it.
        if (usbDevices.size() == 0) {
            code.put("code", 500);
            code.put("data", "usb driver not found");
        } else {
            code.put("code", 200);
            code.put("data", usbDevices);
        }

        return code;
    }

    /**
     * desc: 连接设备
     *
     * @param deviceName 设备名
     */
    @UniJSMethod(uiThread = false)
    public JSONObject connect(String deviceName) {
        JSONObject code = new JSONObject();
        UsbSerialDriver driver = deviceDrivers.get(deviceName);

        // Both maps are written together under the same name, so a found driver means devicePorts
        // also holds an index and the unboxing below cannot meet null.
        if (driver == null) {
            code.put("code", 500);
            code.put("data", "connection failed: no driver for device");
            return code;
        }

        // 判断port是否存在
        int port = devicePorts.get(deviceName);
        if (driver.getPorts().size() < port) {
            code.put("code", 500);
            code.put("data", "connection failed: not enough ports at device");
            return code;
        }
        // 获取指定 USB 串口
        usbSerialPort = driver.getPorts().get(port);
        // usb 连接
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // 链接失败且未请求权限
        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            // The permission answer arrives later as a broadcast; this call still reaches the
            // null-connection branch below and returns an error, so the caller must call connect
            // again once permission is granted.
            usbPermission = UsbPermission.Requested;

            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(ReflectUtils.getApplicationContext(), 0, new Intent(INTENT_ACTION_GRANT_USB), 0);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
        }

        // A null connection is reported as a permission problem when permission is still missing,
        // otherwise as a plain open failure.
        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice())) {
                code.put("code", 500);
                code.put("data", "connection failed: permission denied");
            } else {
                code.put("code", 500);
                code.put("data", "connection failed: open failed");
            }
            return code;
        }
        // The parameters come from setUsbConf or the field defaults 9600, 8, 1 and 0.
        try {
            // 串口打开
            usbSerialPort.open(usbConnection);
            // 波特率等串口配置项
            usbSerialPort.setParameters(baudRate, dataBits, stopBits, parity);
            // 连接成功
            connected = true;
        } catch (Exception e) {
            // 出现异常时断开串口
            disconnect();
            code.put("code", 500);
            code.put("data", "connection failed: " + e.getMessage());
            return code;
        }
        code.put("code", 200);
        code.put("data", deviceName + " is connected");
        return code;
    }

    /**
     * desc: 断开设备
     */
    @UniJSMethod(uiThread = false)
    public JSONObject disconnect() {
        // With no port from a prior connect there is nothing to close.
        JSONObject code = new JSONObject();
        // 更新连接状态
        connected = false;
        // 关闭串口
        try {
            if (usbSerialPort != null) {
                usbSerialPort.close();
            }
        } catch (IOException e) {
            code.put("code", 500);
            code.put("data", "disconnect failed: " + e.getMessage());
            return code;
        }
        // 设置usb 串口对为空
        usbSerialPort = null;
        code.put("code", 200);
        code.put("data", "usbDevice is disconnected");
        return code;
    }

    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    // 获取 Usb 串口配置参数
    @UniJSMethod(uiThread = false)
    public JSONObject getUsbConf(){
        JSONObject code = new JSONObject();
        JSONObject usbConf = new JSONObject();
        usbConf.put("baudRate",baudRate);
        usbConf.put("dataBits",dataBits);
        usbConf.put("stopBits",stopBits);
        usbConf.put("parity",parity);
        code.put("code", 200);
        // data is the configuration serialised as a JSON string, not a nested object.
        code.put("data", usbConf.toString());
        return code;
    }

    // 设置 Usb 串口配置参数
    @UniJSMethod(uiThread = false)
    public JSONObject setUsbConf(String data){
        JSONObject code = new JSONObject();
        // All four keys are required; a missing key throws before the port is touched. The new
        // values stay in the fields even when applying them fails; before connect, connect
        // applies them.
        JSONObject json= JSON.parseObject(data);
        // Going through toString accepts either a number or a numeric string, such as 115200 or
        // "115200"; other text throws NumberFormatException.
        baudRate = Integer.valueOf(json.get("baudRate").toString());
        dataBits = Integer.valueOf(json.get("dataBits").toString());
        stopBits = Integer.valueOf(json.get("stopBits").toString());
        parity = Integer.valueOf(json.get("parity").toString());
        try {
            // When not connected the values are only stored.
            if (connected) {
                usbSerialPort.setParameters(baudRate, dataBits, stopBits, parity);
            }
        } catch (IOException e) {
            code.put("code", 500);
            code.put("data", "connection failed: " + e.getMessage());
            return code;
        }
        code.put("code", 200);
        code.put("data", "OK");
        return code;

    }

    /**
     * desc: 发送数据
     *
     * @param data 数据 16进制/字符串
     * @param dataType 数据类型 "String" or "HexString"
     */
    @UniJSMethod(uiThread = false)
    public JSONObject snedData(String data, String dataType) {
        JSONObject code = new JSONObject();

        if (!connected) {
            code.put("code", 500);
            code.put("data", "not connected");
            return code;
        }
        // 判断数据类型
        byte[] databyte;
        // Any dataType other than "HexString" sends the text in the platform default charset.
        switch (dataType){
            case "String":
                databyte = data.getBytes();
                break;
            case "HexString":
                databyte = HexDump.hexStringToByteArray(data);
                break;
            default:
                databyte = data.getBytes();
        }

        // 发送数据
        try {
            // One write with a WRITE_WAIT_MILLIS timeout; errors are returned as code 500, not
            // thrown.
            usbSerialPort.write(databyte, WRITE_WAIT_MILLIS);
        } catch (Exception e) {
            code.put("code", 500);
            code.put("data", "SnedData failed: " + e.getMessage());
            return code;
        }
        code.put("code", 200);
        // The reply echoes the bytes that were written, formatted by HexDump.dumpHexString.
        code.put("data", HexDump.dumpHexString(databyte));
        return code;
    }

    /**
     * desc: 发送数据
     *
     * @param data 数据 16进制/字符串
     * @param dataType 数据类型 "String" or "HexString"
     * @param intervalTime 发送间隔 ms
     */
    @UniJSMethod(uiThread = false)
    public JSONObject snedData(String data, String dataType, int intervalTime) {
        JSONObject code = new JSONObject();

        if (!connected) {
            code.put("code", 500);
            code.put("data", "not connected");
            return code;
        }
        // 判断数据类型
        byte[] databyte;
        switch (dataType){
            case "String":
                databyte = data.getBytes();
                break;
            case "HexString":
                databyte = HexDump.hexStringToByteArray(data);
                break;
            default:
                databyte = data.getBytes();
        }

        // 发送数据
        try {
            // Starts a repeating write of the same bytes every intervalTime ms until the next call
            // replaces it; any earlier sender is interrupted and waited for.
            Sender sender = new Sender(usbSerialPort, databyte, intervalTime);
            if (sendThread != null) {
                sendThread.interrupt();
                // Interrupting ends the old sender at its next sleep, or after its current write
                // through the isInterrupted check, so the join waits at most for that write to
                // finish.
                sendThread.join();
            }
            sendThread = new Thread(sender);
            // The sender keeps the port it was given, so it keeps writing after this call returns.
            sendThread.start();
        } catch (Exception e) {
            code.put("code", 500);
            code.put("data", "SnedData failed: " + e.getMessage());
            return code;
        }
        code.put("code", 200);
        code.put("data", HexDump.dumpHexString(databyte));
        return code;
    }

    /**
     * desc: 读取数据
     *
     * @param dataType 数据类型 "String" or "HexString"
     * @param size 读取长度
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(String dataType, int size) {
        JSONObject code = new JSONObject();

        if (!connected) {
            code.put("code", 500);
            code.put("data", "not connected");
            return code;
        }
        // 读取数据
        int len = 0;
        // A negative size throws NegativeArraySizeException here, outside the try, so it is not
        // turned into a 500 reply.
        byte[] buffer = new byte[size];
        try {
            // Only the first len bytes of the buffer are formatted below.
            len = usbSerialPort.read(buffer, READ_WAIT_MILLIS);
        } catch (Exception e) {
            code.put("code", 500);
            code.put("data", "SnedData failed: " + e.getMessage());
            return code;
        }

        // 判断数据类型
        String data;
        // Unlike snedData, "String" here yields HexDump.dumpHexString output rather than decoded
        // text.
        switch (dataType){
            case "String":
                data = HexDump.dumpHexString(buffer, 0, len);
                break;
            case "HexString":
                data = HexDump.toHexString(buffer, 0, len);
                break;
            default:
                data = HexDump.dumpHexString(buffer, 0, len);
        }

        code.put("code", 200);
        code.put("data", data);
        return code;
    }

    /**
     * desc: 设置监听回调
     *
     * @param data 返回数据格式 "String" or "HexString"
     */
    @UniJSMethod(uiThread = false)
    public JSONObject addUsblistener(String data) {
        JSONObject code = new JSONObject();
        resultFormat = data;
        // Each call stops the previous reader and starts a new one on its own executor.
        if (usbIoExecutor != null) {
            usbIoExecutor.shutdownNow();
        }
        // Reads from whatever port the field holds now, so call this after a successful connect.
        usbIoManager = new SerialInputOutputManager(usbSerialPort, this);
        usbIoExecutor = Executors.newSingleThreadExecutor();
        usbIoExecutor.submit(usbIoManager);
        code.put("code", 200);
        code.put("data", "Usb listener is Open");
        return code;
    }

    // 打开 UDP
    @UniJSMethod(uiThread = false)
    public JSONObject setUDPSend(String carCode, String Ip, int setPort, boolean isOpenUDP) {
        JSONObject code = new JSONObject();
        this.udpPort = setPort;
        try {
            // Binds a local socket on setPort, and datagrams are sent to Ip on that same port
            // number; a second call closes the earlier socket first.
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            // If binding fails, the earlier socket is already closed and carCode and isOpenUDP
            // keep their previous values.
            datagramSocket = new DatagramSocket(setPort);
            address = InetAddress.getByName(Ip);
            this.carCode = carCode;
            // Passing false leaves the socket open but stops onNewData from forwarding.
            this.isOpenUDP = isOpenUDP;
        } catch (Exception e) {
            code.put("code", 500);
            code.put("data", "set UDP failed: " + e.getMessage());
            return code;
        }
        code.put("code", 200);
        code.put("data", "UDP is Open");
        return code;
    }

    // 设置 返回值是否需要转换解析
    @UniJSMethod(uiThread = false)
    public JSONObject setExplain(boolean explain){
        JSONObject code = new JSONObject();
        try {
            this.explain = explain;
        } catch (Exception e) {
            code.put("code", 500);
            code.put("data", "set explain failed: " + e.getMessage());
        }
        code.put("code", 200);
        code.put("data", "explain is Open");
        return code;
    }

    /**
     * Runs on the reader executor for each chunk the SerialInputOutputManager reads.
     */
    @Override
    public void onNewData(byte[] data) {
        // Stays empty when resultFormat is null.
        String message = "";
        // explain reads the data's own hex, whatever the format, and leaves a packet shorter than
        // seven bytes as it is.
        String hex = explain ? HexDump.toHexString(data) : "";
        boolean explainData = explain && hex.length() >= 14;
        // 数据转换
        if (resultFormat != null) {
            switch (resultFormat){
                case "HexString":
                    message = HexDump.toHexString(data);
                    break;
                default:
                    message = HexDump.dumpHexString(data);
            }
        }
        // 是否写入到 UDP 通道
        if (isOpenUDP){
            if (explainData){
                // Takes hex characters 6 to 13 (bytes 3 to 6) of the data and reads their bit
                // pattern as an IEEE float. For example "40490FDB" gives about 3.14159.
                float r = Float.intBitsToFloat((int) parseLong(hex.substring(6, 14), 16));
                // With the default carCode and the example bits above, the datagram text is
                // "carCode:3.1415927".
                sendUDP(carCode + ":" + r);
            } else {
                sendUDP(message);
            }
        }

        Map<String, Object> map = new HashMap<String, Object>();
        // A new formatter is built for each chunk; the time is the device's local clock with
        // milliseconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        String now = df.format(new Date());
        if (explainData){
            float r = Float.intBitsToFloat((int) parseLong(hex.substring(6, 14), 16));
            // The float is sent to the script as its Java string form, for example "3.1415927".
            map.put("data", String.valueOf(r));
        } else {
            map.put("data", message);
        }
        map.put("time", now );
        // The script side receives a map with keys data and time under the global event name
        // "usbListener".
        mUniSDKInstance.fireGlobalEventCallback("usbListener", map);
    }

    @Override
    public void onRunError(Exception e) {
        // The reader has stopped with an error, for example after the device is unplugged;
        // disconnect clears connected so later sends and reads are refused.
        disconnect();
    }

    private enum UsbPermission { Unknown, Requested, Granted, Denied }

    /**
     * Builds the value as a negative running total, result times radix minus each digit, then
     * negates it unless a minus sign was seen. For "40490FDB" in radix 16 this gives 1078530011;
     * for "C0000000" it gives 3221225472, which still fits a long, and the int cast in onNewData
     * keeps the low 32 bits, -1073741824, the bit pattern of -2.0f.
     */
    public static long parseLong(String s, int radix) throws NumberFormatException {
        boolean negative = false;
        long result = 0;
        int i = 0, len = s.length();
        long limit = -9223372036854775807L;
        long multmin;
        int digit;

        // An empty string skips the loop and yields 0.
        if (len > 0) {
            char firstChar = s.charAt(0);
            if (firstChar < '0') { // Possible leading "+" or "-"
                if (firstChar == '-') {
                    negative = true;
                    limit = Long.MIN_VALUE;
                } else if (firstChar != '+' && len == 1)
                    i++;
            }
            multmin = limit / radix;
            while (i < len) {
                digit = Character.digit(s.charAt(i++),radix);
                result *= radix;
                result -= digit;
            }
        }
        return negative ? result : -result;
    }

    /**
     * desc: 发送UDP数据
     *
     * @param data
     */
    public void sendUDP(String data){
        // Requires setUDPSend to have set address and datagramSocket first.
        try {
            // The text is encoded in the platform default charset.
            byte[] bytes = data.getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, udpPort);
            datagramSocket.send(packet);

        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            // Send failures are rethrown unchecked to the caller, which is onNewData on the reader
            // thread.
            throw new RuntimeException(e);
        }
    }

    /**
     * Repeats one write forever until interrupted or until a write or sleep throws.
     */
    class Sender implements Runnable {

        /**
         * A reference of its own, so setting the outer field to null in disconnect does not stop
         * it; it ends when a write on the closed port throws.
         */
        private UsbSerialPort usbSerialPort;
        private byte[] databyte;
        private int intervalTime;
        public Sender(UsbSerialPort usbSerialPort, byte[] data, int intervalTime){
            this.usbSerialPort = usbSerialPort;
            this.databyte = data;
            this.intervalTime = intervalTime;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    usbSerialPort.write(databyte, WRITE_WAIT_MILLIS);
                    // Catches an interrupt that arrived during the write, which sleep would
                    // otherwise only see on its next call.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // A zero interval writes back to back; a negative one makes sleep throw
                    // IllegalArgumentException, so the bytes are sent once and the thread ends.
                    Thread.sleep(intervalTime);
                }
            } catch (InterruptedException e) {
                // 被中断时结束发送
                return;
            } catch (Exception e) {
                // 写入失败(如串口已断开)时结束发送
                return;
            }
        }
    }

}

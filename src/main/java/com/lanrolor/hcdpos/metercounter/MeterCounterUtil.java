/*
 * Reads the meter counter's vendor and product id pairs from an XML file, the sdcard copy first
 * and the system copy otherwise, and uses them in two ways: to test a given UsbDevice, or to find
 * the /dev tty node whose USB parent in sysfs carries a listed pair. The file is parsed again on
 * every call, so edits to it take effect without a restart. getDeviceNodeInfo takes the pairs in
 * file order, so the first listed pair that any ttyACM or ttyUSB entry matches decides the result.
 * getDeviceNodeInfoTimes polls that lookup briefly, so a node still being created can be found.
 */
package com.lanrolor.hcdpos.metercounter;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;

import com.lanrolor.hcdpos.elecscale.ElecScaleUtil;
import com.lanrolor.hcdpos.utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the meter counter among USB serial ttys, using the vendor/product id pairs that the
 * machine lists as IdGroup entries in machine_metercounter.xml.
 */
public class MeterCounterUtil {
    private static final String TAG = "HCDPOSJAR.MeterCounterUtil";
    private static final String METERCOUNTER_XML_EXTERNAL_PATH = "/sdcard/etc/machine_metercounter.xml";
    private static final String METERCOUNTER_XML_INTERNAL_PATH = "/system/etc/machine_metercounter.xml";
    /**
     * With 9 tries and a 5 ms sleep after each miss, the last one included, a device that never
     * appears costs about 45 ms of sleeping.
     */
    private static final int METERCOUNTER_GET_NODE_RETRY = 9;
    private static final int METERCOUNTER_GET_NODE_INTERVAL = 5;

    /**
     * Filled only by getDeviceNodeInfo; the fields are package-private, so code outside this
     * package gets the object but can't read its fields.
     */
    public static class NodesInfo {
        String devicenode;
        int idvendor;
        int idproduct;
    }

    /**
     * An empty or missing XML file gives an empty pair list, so every device is then rejected.
     */
    public static boolean isMeterCounterDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int[] ids : getXmlIdList()) {
            if (ids[0] == device.getVendorId() && ids[1] == device.getProductId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One lookup with no retries, unlike getDeviceNodeInfoTimes.
     */
    public static boolean isDeviceConnected() {
        return getDeviceNodeInfo() != null;
    }

    /**
     * Tries METERCOUNTER_GET_NODE_RETRY times, METERCOUNTER_GET_NODE_INTERVAL ms apart.
     *
     * @return the node of the first listed device found, or null.
     */
    public static NodesInfo getDeviceNodeInfoTimes() {
        NodesInfo info = null;
        for (int i = 0; i < METERCOUNTER_GET_NODE_RETRY; i++) {
            info = getDeviceNodeInfo();
            if (info != null) {
                break;
            }
            SystemClock.sleep(METERCOUNTER_GET_NODE_INTERVAL);
        }
        return info;
    }

    private static NodesInfo getDeviceNodeInfo() {
        // listFiles returns null when the directory is missing or can't be listed, and that counts
        // as no device.
        File[] ttys = new File("/sys/class/tty/").listFiles();
        if (ttys == null) {
            return null;
        }
        // The pairs form the outer loop, so the XML order sets the priority: if ttyUSB0 matches
        // the second pair and ttyACM0 the first, ttyACM0 is returned.
        for (int[] ids : getXmlIdList()) {
            for (File tty : ttys) {
                String name = tty.getName();
                // A ttyUSB entry sits one level deeper below its USB device than a ttyACM entry.
                String usbDevice;
                if (name.startsWith("ttyACM")) {
                    usbDevice = tty.getAbsolutePath() + "/../../../";
                } else if (name.startsWith("ttyUSB")) {
                    usbDevice = tty.getAbsolutePath() + "/../../../../";
                } else {
                    continue;
                }
                // Each id file is read as text and parsed as hex, so "00ff" gives 255; a file that
                // can't be parsed gives -1, which no kept pair holds.
                if (ids[0] == parseHexId(Util.readFileContent(usbDevice + "idVendor"))
                        && ids[1] == parseHexId(Util.readFileContent(usbDevice + "idProduct"))) {
                    NodesInfo info = new NodesInfo();
                    // The sysfs entry name also names the device node, so ttyACM0 gives
                    // /dev/ttyACM0.
                    info.devicenode = "/dev/" + name;
                    info.idvendor = ids[0];
                    info.idproduct = ids[1];
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The text is passed through ElecScaleUtil's filter before parsing in base 16, so "1F" gives
     * 31; -1 marks a failed parse, and getXmlIdList drops any negative value.
     */
    private static int parseHexId(String text) {
        try {
            return Integer.parseInt(ElecScaleUtil.filterOutInVisableString(text), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the {vendorId, productId} pairs of the IdGroup entries, from the sdcard copy of the
     *         XML file before the system one; entries whose ids don't parse are left out.
     */
    private static List<int[]> getXmlIdList() {
        List<int[]> list = new ArrayList<>();
        String path = METERCOUNTER_XML_EXTERNAL_PATH;
        if (!ElecScaleUtil.isFileExist(path)) {
            path = METERCOUNTER_XML_INTERNAL_PATH;
            if (!ElecScaleUtil.isFileExist(path)) {
                return list;
            }
        }
        try (FileInputStream in = new FileInputStream(path)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "utf-8");
            // The pull parser walks the events until the end of the document; only IdGroup start
            // tags are read, whatever element they sit in.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "IdGroup".equals(parser.getName())) {
                    int vendor = parseHexId(parser.getAttributeValue(null, "VendorId"));
                    int product = parseHexId(parser.getAttributeValue(null, "ProductId"));
                    // An IdGroup with a missing or non-hex attribute is skipped, and the entries
                    // after it are still read.
                    if (vendor >= 0 && product >= 0) {
                        list.add(new int[] {vendor, product});
                    }
                }
            }
        } catch (Exception e) {
            // A parse error part-way through keeps the pairs already added, so a truncated file
            // can still give a partial list.
            Log.e(TAG, "getXmlIdList " + path + " Exception. " + e);
        }
        return list;
    }
}

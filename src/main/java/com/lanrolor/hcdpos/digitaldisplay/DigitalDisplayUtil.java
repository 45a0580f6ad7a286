/*
 * Finds a USB serial digital display by matching vendor and product ids listed in an XML config
 * file. getXmlFilePath picks the config path, getXmlItemsList parses each IdGroup into a map of
 * raw strings, and convertStringToHex turns those strings into ints. The ints are then either
 * compared with a given UsbDevice's ids or matched against the idVendor, idProduct and bcdDevice
 * files of each tty entry under /sys/class/tty, giving a /dev node. No state is kept between
 * calls, so every lookup reads the file and sysfs again. The Times variants repeat a lookup until
 * it succeeds or the retry count runs out.
 */
package com.lanrolor.hcdpos.digitaldisplay;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DigitalDisplayUtil {
    private static final String TAG = "HCDPOSJAR.DigitalDisplayUtil";
    public static final int DIGITAL_DISPLAY_DEWO_VID = 0x1A86;
    public static final int DIGITAL_DISPLAY_DEWO_PID = 0x7523;
    /**
     * Both sysfs scans pass over an entry whose bcdDevice equals this value, even when its vendor
     * and product ids match.
     */
    public static final int DIGITAL_DISPLAY_DEWO_BCDDEVICE = 0x254;

    /**
     * addIDItem stores each IdGroup's attributes under these keys, and the lookup loops read them
     * back with the same keys.
     */
    private static final String DIGITAL_DISPLAY_ID_VENDOR_LABLE = "idVendor";
    private static final String DIGITAL_DISPLAY_ID_PRODUCT_LABLE = "idProduct";
    private static final String DIGITAL_DISPLAY_ID_DESCRIPTION_LABLE = "Description";

    /**
     * getXmlFilePath checks this path first and falls back to the internal path only when no
     * regular file exists here.
     */
    private static final String DIGITAL_DISPLAY_XML_EXTERNAL_PATH = "/sdcard/etc/machine_elecscale.xml";
    private static final String DIGITAL_DISPLAY_XML_INTERNAL_PATH = "/system/etc/machine_elecscale.xml";

    /**
     * convertStringToHex returns this for null, blank or non-hex text. Parsing can never yield it,
     * because isHexString rejects '-'.
     */
    private static final int DIGITAL_DISPLAY_ID_INVALID = -1;

    /**
     * The default retry count is 9.
     */
    private static final int DIGITAL_DISPLAY_GET_NODE_RETRY = 0x09;

    /**
     * The default interval time of each retry is 5ms.
     */
    private static final int DIGITAL_DISPLAY_GET_NODE_INTERVAL = 5;

    /**
     * This method is used to judge whether the device is digital display device or not.
     *
     * @param device Indicates the device which needs to be judged.
     * @return True means the device is the display device.
     */
    public static boolean isDigitalDisplayDevice(UsbDevice device) {
        // Only the ids from the XML file are compared with the device's ids. Without a config file
        // every device is reported as not a display.
        if (isXmlFileExist()) {
            return isDigitalDisplayDeviceByXmlFile(device);
        }
        return false;
    }

    /**
     * This method is used to get the node of the serial port.
     *
     * @return The node of the serial port.
     */
    public static String getDeviceNode() {
        if (isXmlFileExist()) {
            return getDeviceByXmlFile();
        }
        return null;
    }

    /**
     * The first ttyACM or ttyUSB entry whose sysfs ids match wins. Other tty names are skipped,
     * and listFiles gives no order guarantee, so with two matching devices either may be returned.
     * The id files lie three directories above a ttyACM entry and four above a ttyUSB entry. For
     * example, ttyUSB0 reads /sys/class/tty/ttyUSB0/../../../../idVendor. The three path strings
     * are reassigned on every iteration, so a ttyUSB entry can't leave the deeper paths set for a
     * later ttyACM entry. Returns null when nothing matches or the directory can't be listed.
     */
    private static String getCharNodeByUSBid(int vid, int pid) {
        String ttypath = "/sys/class/tty/";
        String idproductpath = "/../../../idProduct";
        String idvendorpath = "/../../../idVendor";
        String bcdpath = "/../../../bcdDevice";

        File[] files = new File(ttypath).listFiles();
        if(files == null)
           return null;

        for (File f : files) {
            try {
                String devName = f.getName();
                if (devName.startsWith("ttyACM")) {
                    idproductpath = "/../../../idProduct";
                    idvendorpath = "/../../../idVendor";
                    bcdpath = "/../../../bcdDevice";
                } else if (devName.startsWith("ttyUSB")) {
                    idproductpath = "/../../../../idProduct";
                    idvendorpath = "/../../../../idVendor";
                    bcdpath = "/../../../../bcdDevice";
                } else {
                    continue;
                }

                // If readDevNode returns null or text that is not hex, parseInt throws and the
                // catch below skips this entry, so later tty entries are still checked.
                Integer ipi = Integer.parseInt(readDevNode(f.getAbsolutePath() + idproductpath), 16);
                Integer ivi = Integer.parseInt(readDevNode(f.getAbsolutePath() + idvendorpath), 16);
                Integer bcd = Integer.parseInt(readDevNode(f.getAbsolutePath() + bcdpath), 16);
                // ivi and ipi are unboxed before comparing with the int arguments, so this is a
                // numeric test. For example, an idVendor file holding "1a86" parses to 6790, which
                // equals 0x1A86.
                if((ivi == vid) && (ipi == pid) && (bcd != DIGITAL_DISPLAY_DEWO_BCDDEVICE))
                    return "/dev/" + f.getName();
            } catch (Exception exception) {
                // An entry whose id files can't be read or parsed is skipped.
            }
        }
        return null;
    }

    /**
     * Returns only the first line of the file, or null when opening or reading fails. A null here
     * makes the caller's parseInt throw, which skips the tty entry.
     */
    private static String readDevNode(String filename) {
        BufferedReader bufferedReader;
        String line = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(new File(filename)));
            line = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * This method is used to judge whether the digital display device is connected or not.
     *
     * @return True if the node of the device can be found.
     */
    public static boolean isDeviceConnected() {
        // Each call parses the XML file again and rescans sysfs. No result is cached.
        String checkPort = getDeviceNode();
        return (checkPort != null);
    }

    /**
     * This method is used to get the node of the serial port.
     *
     * @return the node of the serial port.
     */
    public static String getDeviceNodeAddress() {
        return getDeviceNode();
    }

    /**
     * This method is used to get the node of the serial port by multiple times.
     *
     * @return The node of the serial port.
     */
    public static String getDeviceNodeAddressTimes() {
        // retry starts at 9 and the loop runs while it stays above 0 after the decrement, so there
        // are at most 9 attempts. A sleep follows every failed attempt, including the last, so a
        // full miss waits about 45 ms before returning null.
        int retry = DIGITAL_DISPLAY_GET_NODE_RETRY;
        String deviceAddr = null;
        do{
            deviceAddr = getDeviceNode();
            if(deviceAddr != null) {
                return deviceAddr;
            } else {
                SystemClock.sleep(DIGITAL_DISPLAY_GET_NODE_INTERVAL);
            }
            retry--;
        }while(retry > 0);

        return deviceAddr;
    }

    /**
     * This works like getCharNodeByUSBid but returns the node with the parsed sysfs ids. The
     * result is never null. When no entry matches, devicenode stays null and both ids stay 0, so
     * callers must test devicenode rather than the object.
     */
    private static NodesInfo getNodeInfoByUSBid(int vid, int pid) {
        String ttypath = "/sys/class/tty/";
        String idproductpath = "/../../../idProduct";
        String idvendorpath = "/../../../idVendor";
        String bcdpath = "/../../../bcdDevice";
        NodesInfo devinfo = new NodesInfo();

        File[] files = new File(ttypath).listFiles();
        if (files == null) {
            return devinfo;
        }

        for (File f : files) {
            try {
                String devName = f.getName();
                if (devName.startsWith("ttyACM")) {
                    idproductpath = "/../../../idProduct";
                    idvendorpath = "/../../../idVendor";
                    bcdpath = "/../../../bcdDevice";
                } else if (devName.startsWith("ttyUSB")) {
                    idproductpath = "/../../../../idProduct";
                    idvendorpath = "/../../../../idVendor";
                    bcdpath = "/../../../../bcdDevice";
                } else {
                    continue;
                }

                // A parse failure here goes to the catch, which skips this entry.
                Integer ipi = Integer.parseInt(readDevNode(f.getAbsolutePath() + idproductpath), 16);
                Integer ivi = Integer.parseInt(readDevNode(f.getAbsolutePath() + idvendorpath), 16);
                Integer bcd = Integer.parseInt(readDevNode(f.getAbsolutePath() + bcdpath), 16);
                if((ivi == vid) && (ipi == pid) && (bcd != DIGITAL_DISPLAY_DEWO_BCDDEVICE)) {
                    devinfo.devicenode = "/dev/" + f.getName();
                    devinfo.idvendor = ivi;
                    devinfo.idproduct = ipi;
                    return devinfo;
                }
            } catch (Exception exception) {
                // An entry whose id files can't be read or parsed is skipped.
            }
        }
        return devinfo;
    }

    /**
     * Valid items are tried in file order, and the first item whose sysfs scan finds a node is
     * returned. Otherwise the result is the empty info from the last scan, or a fresh one when no
     * item was valid.
     */
    private static NodesInfo getDeviceNodeInfoByXmlFile() {
        NodesInfo devicenodeinfo = new NodesInfo();
        List itemsList = new ArrayList();

        String filePath = getXmlFilePath();
        if ((filePath == null) || ("".equals(filePath))) {
            Log.d(TAG, "getDeviceNodeInfoByXmlFile --> Do not have any elecscale xml file.");
            return devicenodeinfo;
        }

        itemsList = getXmlItemsList(filePath);
        if ((itemsList == null) || (itemsList.size() == 0)) {
            Log.d(TAG, "getDeviceNodeInfoByXmlFile --> There is no item in xml file: " + filePath);
            return devicenodeinfo;
        }

        for (int i = 0; i < itemsList.size(); i++) {
            int idvendor = convertStringToHex((String) ((Map) itemsList.get(i)).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
            int idproduct = convertStringToHex((String) ((Map) itemsList.get(i)).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
            if ((DIGITAL_DISPLAY_ID_INVALID == idvendor) || (DIGITAL_DISPLAY_ID_INVALID == idproduct)) {
                Log.d(TAG, "getDeviceNodeInfoByXmlFile --> get the incorrect data. "
                    + "idvendor: " + idvendor + " idproduct: " + idproduct);
                continue;
            }
            // The value is overwritten for each item, so only a match found by the current item is
            // kept.
            devicenodeinfo = getNodeInfoByUSBid(idvendor, idproduct);
            if (devicenodeinfo.devicenode != null) {
                return devicenodeinfo;
            }
        }
        return devicenodeinfo;
    }

    /**
     * This method is used to get the node of the serial port.
     *
     * @return The node of the serial port.
     */
    public static NodesInfo getDeviceNodeInfo() {
        // An info without a node becomes null here, so null is this method's only "not found"
        // signal. getDeviceNodeInfoTimes depends on that to decide whether to retry.
        NodesInfo devinfo = new NodesInfo();
        if (isXmlFileExist()) {
            devinfo = getDeviceNodeInfoByXmlFile();
            if ((devinfo != null) && (devinfo.devicenode != null)) {
                return devinfo;
            }
        }
        return null;
    }

    /**
     * This method is used to get the node of the serial port by multiple times.
     *
     * @return The node of the serial port.
     */
    public static NodesInfo getDeviceNodeInfoTimes() {
        // The retry count and sleeps are the same as in getDeviceNodeInfoTimes' string
        // counterpart: up to 9 attempts with 5 ms after each failure.
        int retry = DIGITAL_DISPLAY_GET_NODE_RETRY;
        NodesInfo devinfo = null;
        do{
            devinfo = getDeviceNodeInfo();
            if(devinfo != null) {
                return devinfo;
            } else {
                SystemClock.sleep(DIGITAL_DISPLAY_GET_NODE_INTERVAL);
            }
            retry--;
        }while(retry > 0);

        return devinfo;
    }

    /**
     * A directory at the path counts as missing, because both exists and isFile must hold.
     */
    public static boolean isFileExist(String xmlFilePath) {
        File file = new File(xmlFilePath);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * An empty string passes this check because the loop never runs, so convertStringToHex tests
     * for emptiness first. No prefix is accepted: "0x1A86" fails on 'x'.
     */
    private static boolean isHexString(String str) {
        if (null == str) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!((str.charAt(i) >= '0' && str.charAt(i) <= '9')
                    || (str.charAt(i) >= 'a' && str.charAt(i) <= 'f')
                    || (str.charAt(i) >= 'A' && str.charAt(i) <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    public static String filterOutInVisableString(String str) {
        // \s already covers tab, CR and LF. The \s* branch also matches empty spans, which
        // replaceAll replaces with nothing, so the net effect is to strip every whitespace
        // character. For example, " 1A86\n" becomes "1A86". Null becomes "".
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        return ((str == null) ? "" : p.matcher(str).replaceAll(""));
    }

    /**
     * Whitespace is removed first, then the text is parsed as base 16. For example, " 1a86 " gives
     * 6790, while null, "" and "zz" give -1.
     */
    private static int convertStringToHex(String str) {
        int value;
        String filtered = filterOutInVisableString(str);
        if (null != str && !filtered.isEmpty() && isHexString(filtered)) {
            value = Integer.valueOf(filtered, 16).intValue();
        } else {
            value = DIGITAL_DISPLAY_ID_INVALID;
        }
        return value;
    }

    public static String getXmlFilePath() {
        // When neither file exists the result is "" rather than null. Callers still test for both.
        String xmlFilePath = DIGITAL_DISPLAY_XML_EXTERNAL_PATH;

        if (!isFileExist(xmlFilePath)) {
            xmlFilePath = DIGITAL_DISPLAY_XML_INTERNAL_PATH;
            if (!isFileExist(xmlFilePath)) {
                Log.d(TAG, "Do not hava any elecscale xml file exist.");
                xmlFilePath = "";
            }
        }
        return xmlFilePath;
    }

    private static boolean isXmlFileExist() {
        boolean fileExist = true;
        String filePath = getXmlFilePath();
        if ((null == filePath) || ("".equals(filePath))) {
            fileExist = false;
        }
        return fileExist;
    }

    /**
     * Returns the version attribute of the last XmlVersion start tag seen. That is null if the tag
     * lacks the attribute, and "" when there is no config file or no such tag. eventType is seeded
     * with START_DOCUMENT and next() is called at the top of the loop, so the first real event is
     * the one after the document start. On a parse error the value found up to that point is kept.
     */
    public static String getXmlVersion() {
        String xmlVersion = "";
        String filePath = getXmlFilePath();
        if ((filePath == null) || ("".equals(filePath))) {
            return xmlVersion;
        }
        XmlPullParser mXmlPullParser;
        FileInputStream mFileInputStream = null;
        try {
            mXmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            mFileInputStream = new FileInputStream(filePath);
            mXmlPullParser.setInput(mFileInputStream, "utf-8");
            int eventType = XmlPullParser.START_DOCUMENT;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType = mXmlPullParser.next()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (mXmlPullParser.getName().equals("XmlVersion")) {
                            xmlVersion = mXmlPullParser.getAttributeValue(null, "version");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getXmlVersion Exception. " + e);
        } finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "getXmlVersion mFileInputStream close IOException. " + e);
                }
            }
        }

        return xmlVersion;
    }

    /**
     * Each IdGroup start tag creates an item from its VendorId, ProductId and Description
     * attributes, which are null when absent. The matching end tag appends the item to the list. A
     * parse or I/O error is logged and the items collected so far are returned, so a partly broken
     * file gives a partial list. A file with no IdGroup gives an empty list.
     */
    private static List getXmlItemsList(String filePath) {
        if (null == filePath) {
            Log.w(TAG, "getXmlItemsList filePath is null.");
            return null;
        }

        IDItems currentItem = null;
        List<Map> list = new ArrayList<Map>();
        XmlPullParser mXmlPullParser;
        FileInputStream mFileInputStream = null;

        try {
            mXmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            mFileInputStream = new FileInputStream(filePath);
            mXmlPullParser.setInput(mFileInputStream, "utf-8");
            // The loop starts from the current event and advances at the bottom, so each event,
            // including the first START_TAG, is handled exactly once.
            int eventType = mXmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (mXmlPullParser.getName().equals("IdGroup")) {
                            currentItem = new IDItems();
                            currentItem.idvendor = mXmlPullParser.getAttributeValue(null, "VendorId");
                            currentItem.idproduct = mXmlPullParser.getAttributeValue(null, "ProductId");
                            currentItem.description = mXmlPullParser.getAttributeValue(null, "Description");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String nodeName = mXmlPullParser.getName();
                        if ((currentItem != null) && nodeName.equals("IdGroup")) {
                            addIDItem(list, currentItem);
                        }
                        break;
                }
                eventType = mXmlPullParser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "getXmlItemsList Exception. " + e);
        } finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "getXmlItemsList mFileInputStream close IOException. " + e);
                }
            }
        }
        return list;
    }

    /**
     * Values may be null. Null values are stored as they are, and convertStringToHex later maps
     * them to -1, so such items are skipped.
     */
    private static void addIDItem(List<Map> list, IDItems item) {
        Map<String, String> map = new HashMap();
        map.put(DIGITAL_DISPLAY_ID_VENDOR_LABLE, item.idvendor);
        map.put(DIGITAL_DISPLAY_ID_PRODUCT_LABLE, item.idproduct);
        map.put(DIGITAL_DISPLAY_ID_DESCRIPTION_LABLE, item.description);

        list.add(map);
    }

    /**
     * Returns true at the first valid item whose ids equal the device's vendor and product ids.
     * Unlike the sysfs scans, bcdDevice plays no part here. device must be non-null once any valid
     * item reaches the comparison.
     */
    private static boolean isDigitalDisplayDeviceByXmlFile(UsbDevice device) {
        boolean foundFlag = false;
        List itemsList = new ArrayList();

        String filePath = getXmlFilePath();
        if ((filePath == null) || ("".equals(filePath))) {
            Log.d(TAG, "isDigitalDisplayDeviceByXmlFile --> Do not have any elecscale xml file.");
            return foundFlag;
        }

        itemsList = getXmlItemsList(filePath);
        if ((itemsList == null) || (itemsList.size() == 0)) {
            Log.d(TAG, "isDigitalDisplayDeviceByXmlFile --> There is no item in xml file: " + filePath);
            return foundFlag;
        }

        for (int i = 0; i < itemsList.size(); i++) {
            int idvendor = convertStringToHex((String) ((Map) itemsList.get(i)).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
            int idproduct = convertStringToHex((String) ((Map) itemsList.get(i)).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
            if ((DIGITAL_DISPLAY_ID_INVALID == idvendor) || (DIGITAL_DISPLAY_ID_INVALID == idproduct)) {
                Log.d(TAG, "isDigitalDisplayDeviceByXmlFile --> get the incorrect data. "
                    + "idvendor: " + idvendor + " idproduct: " + idproduct);
                continue;
            }

            if ((idvendor == device.getVendorId()) && (idproduct == device.getProductId())) {
                foundFlag = true;
                break;
            }
        }
        return foundFlag;
    }

    /**
     * Valid items are tried in file order, stopping at the first whose sysfs scan yields a node.
     * The result is null when no file exists, no item is valid, or nothing matches.
     */
    private static String getDeviceByXmlFile() {
        String deviceNode = null;
        List itemsList = new ArrayList();

        String filePath = getXmlFilePath();
        if ((filePath == null) || ("".equals(filePath))) {
            Log.d(TAG, "getDeviceByXmlFile --> Do not have any elecscale xml file.");
            return deviceNode;
        }

        itemsList = getXmlItemsList(filePath);
        if ((itemsList == null) || (itemsList.size() == 0)) {
            Log.d(TAG, "getDeviceByXmlFile --> There is no item in xml file: " + filePath);
            return deviceNode;
        }

        for (int i = 0; i < itemsList.size(); i++) {
            int idvendor = convertStringToHex((String) ((Map) itemsList.get(i)).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
            int idproduct = convertStringToHex((String) ((Map) itemsList.get(i)).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
            if ((DIGITAL_DISPLAY_ID_INVALID == idvendor) || (DIGITAL_DISPLAY_ID_INVALID == idproduct)) {
                Log.d(TAG, "getDeviceByXmlFile --> get the incorrect data. "
                    + "idvendor: " + idvendor + " idproduct: " + idproduct);
                continue;
            }
            deviceNode = getCharNodeByUSBid(idvendor, idproduct);
            if (deviceNode != null) {
                break;
            }
        }
        return deviceNode;
    }

    /**
     * Holds the raw attribute strings of one IdGroup until addIDItem copies them into a map.
     */
    private static class IDItems {
        String idvendor;
        String idproduct;
        String description;
    }

    /**
     * The fields are package-private, so code outside this package can't read them. The ids are
     * the values parsed from sysfs, not the strings from the XML file.
     */
    public static class NodesInfo {
        String devicenode;
        int idvendor;
        int idproduct;
    }
}

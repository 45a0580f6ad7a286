/*
 * Finds the device node of a USB-serial electronic scale by matching vendor and product id pairs
 * listed in an XML file against the tty devices under /sys/class/tty. getXmlFilePath picks the
 * file, getXmlItemsList parses each IdGroup element into a map, and convertStringToHex turns the
 * hex text into ints. Each valid pair is then compared with a UsbDevice or searched for in sysfs
 * to yield a /dev path and, if needed, its ids. Nothing is cached: every public query re-resolves
 * the path, re-parses the file and rescans sysfs. The Times variants poll this up to nine times,
 * and calsCheckSumTScale computes a two-byte CRC over a byte array.
 */
package com.lanrolor.hcdpos.elecscale;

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

public class ElecScaleUtil {
    public static final int ELECSCALE_DEWO_VID = 0x1A86;
    public static final int ELECSCALE_DEWO_PID = 0x7523;
    /**
     * A tty whose bcdDevice equals this value is skipped by both sysfs scans, even when its vendor
     * and product ids match a configured pair.
     */
    public static final int ELECSCALE_DEWO_BCDDEVICE = 0x0254;
    private final static String TAG = "HCDPOSJAR.ElecScaleUtil";
    /**
     * getXmlFilePath only falls back to this path when the external file is missing.
     */
    private final static String ELECSCALE_XML_INTERNAL_PATH = "/system/etc/machine_elecscale.xml";
    private final static String ELECSCALE_XML_EXTERNAL_PATH = "/sdcard/etc/machine_elecscale.xml";

    /*
     * Keys of the id item maps.
     */
    private final static String ELECSCALE_ID_VENDOR_LABLE = "idVendor";
    private final static String ELECSCALE_ID_PRODUCT_LABLE = "idProduct";
    private final static String ELECSCALE_ID_DESCRIPTION_LABLE = "Description";

    /**
     * Returned by convertStringToHex for missing, empty or non-hex text. Callers compare against
     * it to skip a malformed entry. A parsed hex id is never negative, so it cannot collide with a
     * real id.
     */
    private final static int ELECSCALE_ID_INVALID = -1;
    /**
     * Number of attempts in getDeviceNodeAddressTimes and getDeviceNodeInfoTimes.
     */
    private final static int ELECSCALE_GET_NODE_RETRY = 9;
    /**
     * Pause in milliseconds, since SystemClock.sleep takes milliseconds. The pause follows every
     * failed attempt, including the ninth, so a fruitless poll waits about 45 ms plus scan time.
     */
    private final static int ELECSCALE_GET_NODE_INTERVAL = 5;

    /**
     * Raw attribute strings of one IdGroup element. A field is null when its attribute is absent,
     * and addIDItem copies these strings into a map.
     */
    private static class IDItems {
        String idvendor;
        String idproduct;
        String description;
    }

    /**
     * Result of getNodeInfoByUSBid. A null devicenode means no match, and then both ids keep their
     * default of 0.
     */
    public static class NodesInfo {
        String devicenode;
        int idvendor;
        int idproduct;
    }

    /**
     * Returns true only if an XML file exists and one of its valid entries has the same vendor and
     * product ids as dev. The bcdDevice exclusion does not apply here.
     */
    public static boolean isElecScaleDevice(UsbDevice dev) {
        if (isXmlFileExist()) {
            return isElecScaleDeviceByXmlFile(dev);
        }

        return false;
    }

    /**
     * Returns the /dev path of the first tty that matches a configured pair, trying pairs in file
     * order. Returns null if there is no XML file or no match.
     */
    public static String getDeviceNode() {
        if (isXmlFileExist()) {
            return getDeviceByXmlFile();
        }

        return null;
    }

    /**
     * Returns the first entry in listFiles order whose USB ids match; that order is not specified.
     * For ttyACM names the id files are read three directories above the entry, and for ttyUSB
     * names four. For example, an idVendor file holding "1a86" parses to 0x1A86. Entries with
     * other name prefixes are ignored.
     */
    private static String getCharNodeByUSBid(int vendorId, int productId) {
        File dir = new File("/sys/class/tty/");
        File[] files = dir.listFiles();

        // listFiles returns null when the directory is missing or cannot be read, and this is
        // treated as no match.
        if (files == null) {
            return null;
        }

        for (File file : files) {
            try {
                String name = file.getName();

                if (name.startsWith("ttyACM")) {
                    String idVendorPath = file.getAbsolutePath() + "/../../../idVendor";
                    String idProductPath = file.getAbsolutePath()
                            + "/../../../idProduct";
                    String bcdDevice = file.getAbsolutePath()
                            + "/../../../bcdDevice";

                    // The sysfs id files hold hex text with no prefix, hence radix 16. If a file
                    // is unreadable, readDevNode returns null, parseInt throws and the entry is
                    // skipped.
                    int usbVid = Integer.parseInt(readDevNode(idVendorPath), 16);
                    int usbPid = Integer.parseInt(readDevNode(idProductPath), 16);
                    int usbBcd = Integer.parseInt(readDevNode(bcdDevice), 16);

                    // A match needs both ids equal and a bcdDevice different from
                    // ELECSCALE_DEWO_BCDDEVICE.
                    if ((usbVid == vendorId) && (usbPid == productId)
                            && (usbBcd != ELECSCALE_DEWO_BCDDEVICE)) {
                        return "/dev/" + name;
                    }
                }
                else if (name.startsWith("ttyUSB")) {
                    String idVendorPath = file.getAbsolutePath()
                            + "/../../../../idVendor";
                    String idProductPath = file.getAbsolutePath()
                            + "/../../../../idProduct";
                    String bcdDevice = file.getAbsolutePath()
                            + "/../../../../bcdDevice";

                    int usbVid = Integer.parseInt(readDevNode(idVendorPath), 16);
                    int usbPid = Integer.parseInt(readDevNode(idProductPath), 16);
                    int usbBcd = Integer.parseInt(readDevNode(bcdDevice), 16);

                    if ((usbVid == vendorId) && (usbPid == productId)
                            && (usbBcd != ELECSCALE_DEWO_BCDDEVICE)) {
                        return "/dev/" + name;
                    }
                }
            }
            catch (Exception e) {
                // An entry whose id files can't be read or parsed is skipped.
            }
        }

        return null;
    }

    /**
     * Returns the first line of the file without its line terminator, or null when opening or
     * reading throws IOException or the file is empty. A null result makes the caller's parseInt
     * throw, so that entry is skipped.
     */
    private static String readDevNode(String path) {
        BufferedReader bf = null;
        String devicesInfo = null;
        try {
            bf = new BufferedReader(new FileReader(new File(path)));

            devicesInfo = bf.readLine();

            bf.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return devicesInfo;
    }

    /**
     * Each call parses the XML file and scans sysfs in full, so it reflects the current state at
     * the cost of that work.
     */
    public static boolean isDeviceConnected() {
        return (getDeviceNode() != null);
    }

    public static String getDeviceNodeAddress() {
        return getDeviceNode();
    }

    /**
     * Polls getDeviceNode until it returns a path or ELECSCALE_GET_NODE_RETRY attempts have run.
     * Returns null if every attempt fails.
     */
    public static String getDeviceNodeAddressTimes() {
        String strNodeAddr = null;
        for (int i = 0; i < ELECSCALE_GET_NODE_RETRY; i++) {
            strNodeAddr = getDeviceNode();
            if (strNodeAddr != null) {
                break;
            }

            SystemClock.sleep(ELECSCALE_GET_NODE_INTERVAL);
        }

        return strNodeAddr;
    }

    /**
     * Runs the same sysfs scan as getCharNodeByUSBid but returns a NodesInfo holding the path and
     * parsed ids. It never returns null; on no match devicenode stays null.
     */
    private static NodesInfo getNodeInfoByUSBid(int vendorId, int productId) {
        NodesInfo info = new NodesInfo();

        File dir = new File("/sys/class/tty/");
        File[] files = dir.listFiles();

        if (files == null) {
            return info;
        }

        for (File file : files) {
            try {
                String name = file.getName();
                if (name.startsWith("ttyACM")) {
                    String idVendorPath = file.getAbsolutePath() + "/../../../idVendor";
                    String idProductPath = file.getAbsolutePath()
                            + "/../../../idProduct";
                    String bcdDevice = file.getAbsolutePath()
                            + "/../../../bcdDevice";

                    int usbVid = Integer.parseInt(readDevNode(idVendorPath), 16);
                    int usbPid = Integer.parseInt(readDevNode(idProductPath), 16);
                    int usbBcd = Integer.parseInt(readDevNode(bcdDevice), 16);

                    if ((usbVid == vendorId) && (usbPid == productId)
                            && (usbBcd != ELECSCALE_DEWO_BCDDEVICE)) {
                        info.devicenode = "/dev/" + name;
                        info.idvendor = usbVid;
                        info.idproduct = usbPid;
                        // Stops at the first matching entry so that later ttys cannot overwrite
                        // the result.
                        break;
                    }
                } else if (name.startsWith("ttyUSB")) {
                    String idVendorPath = file.getAbsolutePath() + "/../../../../idVendor";
                    String idProductPath = file.getAbsolutePath() + "/../../../../idProduct";
                    String bcdDevice = file.getAbsolutePath() + "/../../../../bcdDevice";

                    int usbVid = Integer.parseInt(readDevNode(idVendorPath), 16);
                    int usbPid = Integer.parseInt(readDevNode(idProductPath), 16);
                    int usbBcd = Integer.parseInt(readDevNode(bcdDevice), 16);

                    if ((usbVid == vendorId) && (usbPid == productId)
                            && (usbBcd != ELECSCALE_DEWO_BCDDEVICE)) {
                        info.devicenode = "/dev/" + name;
                        info.idvendor = usbVid;
                        info.idproduct = usbPid;
                        break;
                    }
                }
            }
            catch (Exception e) {
                // An entry whose id files can't be read or parsed is skipped.
            }
        }

        return info;
    }

    /**
     * Tries each valid pair in file order and returns the first NodesInfo with a device node. If
     * nothing matches, the caller gets an info whose devicenode is null, never null itself.
     */
    private static NodesInfo getDeviceNodeInfoByXmlFile() {
        NodesInfo info = new NodesInfo();

        List nodesList = new ArrayList();
        String xmlPath = getXmlFilePath();

        if ((xmlPath == null) || "".equals(xmlPath)) {
            Log.d(TAG, "getDeviceNodeInfoByXmlFile --> Do not have any elecscale xml file.");
            return info;
        }

        nodesList = getXmlItemsList(xmlPath);

        if ((nodesList == null) || (nodesList.size() == 0)) {
            Log.d(TAG, "getDeviceNodeInfoByXmlFile --> There is no item in xml file: " + xmlPath);
            return info;
        }

        for (int i = 0; i < nodesList.size(); i++) {
            int vid = convertStringToHex((String) ((Map) nodesList.get(i)).get(ELECSCALE_ID_VENDOR_LABLE));
            int pid = convertStringToHex((String) ((Map) nodesList.get(i)).get(ELECSCALE_ID_PRODUCT_LABLE));

            if ((vid != ELECSCALE_ID_INVALID) && (pid != ELECSCALE_ID_INVALID)) {
                // info is replaced for each valid pair. A failed scan leaves devicenode null, so
                // the loop moves on to the next pair.
                info = getNodeInfoByUSBid(vid, pid);
                if (info.devicenode != null) {
                    return info;
                }
            } else {
                Log.d(TAG, "getDeviceNodeInfoByXmlFile --> " + "get the incorrect data. idvendor: "
                        + vid + " idproduct: " + pid);
            }
        }
        return info;
    }

    /**
     * Turns a result without a device node into null, so callers only need a null check. The
     * NodesInfo created here is replaced or discarded, never returned.
     */
    public static NodesInfo getDeviceNodeInfo() {
        NodesInfo info = new NodesInfo();
        if (isXmlFileExist()) {
            info = getDeviceNodeInfoByXmlFile();
            if (info != null && info.devicenode != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * Same polling scheme as getDeviceNodeAddressTimes, stopping at the first non-null NodesInfo.
     */
    public static NodesInfo getDeviceNodeInfoTimes() {
        NodesInfo info = null;
        for (int i = 0; i < ELECSCALE_GET_NODE_RETRY; i++) {
            info = getDeviceNodeInfo();
            if (info != null) {
                break;
            }

            SystemClock.sleep(ELECSCALE_GET_NODE_INTERVAL);
        }

        return info;
    }

    public static boolean isFileExist(String filePathAndName) {
        File file = new File(filePathAndName);
        // A directory at the path does not count as an existing file.
        return (file.exists() && file.isFile());
    }

    /**
     * Accepts only the digits 0-9 and the letters a-f and A-F. A "0x" prefix therefore fails on
     * the 'x'. An empty string passes because the loop never runs, which is why convertStringToHex
     * checks for emptiness first.
     */
    private static boolean isHexString(String strHex) {
        if (strHex == null) {

            return false;
        }

        for (int i = 0; i < strHex.length(); i++) {

            if ((strHex.charAt(i) < '0' || strHex.charAt(i) > '9')
                    && (strHex.charAt(i) < 'a' || strHex.charAt(i) > 'f')
                    && (strHex.charAt(i) < 'A' || strHex.charAt(i) > 'F')) {
                return false;
            }
        }

        return true;
    }

    public static String filterOutInVisableString(String inputStr) {
        String result;
        // \s already covers tab, carriage return and newline. The empty matches of \s* replace
        // nothing, so the net effect is to strip every whitespace character.
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        if (inputStr != null) {
            result = p.matcher(inputStr).replaceAll("");
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Strips whitespace, then parses the rest as base-16. For example, " 1A86\n" becomes "1A86"
     * and then 6790. null, empty or "0x1A86" input yields ELECSCALE_ID_INVALID.
     */
    private static int convertStringToHex(String inputStr) {
        int result = ELECSCALE_ID_INVALID;
        if (inputStr != null) {
            String filtered = filterOutInVisableString(inputStr);
            // The empty check comes first because isHexString accepts an empty string, and
            // Integer.valueOf would throw on it.
            if (!filtered.isEmpty() && isHexString(filtered)) {
                result = Integer.valueOf(filtered, 16).intValue();
            }
        }

        return result;
    }

    /**
     * Prefers the external file over the system one. Returns "" rather than null when neither
     * exists, so callers test for the empty string.
     */
    public static String getXmlFilePath() {
        String strXmlFile = ELECSCALE_XML_EXTERNAL_PATH;
        if (!isFileExist(ELECSCALE_XML_EXTERNAL_PATH)) {
            strXmlFile = ELECSCALE_XML_INTERNAL_PATH;
            if (!isFileExist(ELECSCALE_XML_INTERNAL_PATH)) {
                Log.d(TAG, "Do not hava any elecscale xml file exist.");
                strXmlFile = "";
            }
        }

        return strXmlFile;
    }

    /**
     * Resolves the path again on each call, so a file added or removed between calls is noticed.
     */
    private static boolean isXmlFileExist() {
        String xmlPath = getXmlFilePath();
        return ((xmlPath != null) && !"".equals(xmlPath));
    }

    /**
     * Returns the version attribute of the last XmlVersion element read. It returns "" when there
     * is no file or no such element, and null when the element lacks the attribute. A parse error
     * stops reading but keeps any version found before it.
     */
    public static String getXmlVersion() {
        String strVer = "";
        String xmlPath = getXmlFilePath();
        if ((xmlPath == null) || "".equals(xmlPath)) {
            return strVer;
        }

        FileInputStream mFileInputStream = null;

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
            mFileInputStream = new FileInputStream(xmlPath);

            xmlPullParser.setInput(mFileInputStream, "utf-8");
            int eventType = xmlPullParser.getEventType();

            // Only start tags carry data here; every other event just advances the parser.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG: {
                        String nodeName = xmlPullParser.getName();
                        if (nodeName.equals("XmlVersion")) {
                            strVer = xmlPullParser.getAttributeValue(null, "version");
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        break;
                    }
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getXmlVersion Exception. " + e);
        }
        finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "getXmlVersion mFileInputStream close IOException. " + e);
                }
            }
        }

        return strVer;
    }

    /**
     * Builds one map per IdGroup element when its end tag arrives, using the attributes captured
     * at its start tag. A parse error is logged and the entries collected before it are still
     * returned. The list is empty, not null, when no IdGroup is present.
     */
    private static List getXmlItemsList(String xmlPath) {
        if (xmlPath == null) {
            Log.w(TAG, "getXmlItemsList filePath is null.");
            return null;
        }

        List resultList = new ArrayList();

        FileInputStream mFileInputStream = null;
        IDItems tmpItem = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
            mFileInputStream = new FileInputStream(xmlPath);

            xmlPullParser.setInput(mFileInputStream, "utf-8");
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG: {
                        String nodeName = xmlPullParser.getName();
                        if (nodeName.equals("IdGroup")) {
                            tmpItem = new IDItems();

                            // The XML attributes are named VendorId, ProductId and Description,
                            // while addIDItem stores them under the map keys idVendor, idProduct
                            // and Description.
                            tmpItem.idvendor = xmlPullParser.getAttributeValue(null,
                                    "VendorId");
                            tmpItem.idproduct = xmlPullParser.getAttributeValue(null,
                                    "ProductId");
                            tmpItem.description = xmlPullParser.getAttributeValue(null,
                                    ELECSCALE_ID_DESCRIPTION_LABLE);
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String strNodeName = xmlPullParser.getName();
                        // Before any IdGroup start tag tmpItem is null, so an IdGroup end tag is
                        // skipped.
                        if ((tmpItem != null) && (strNodeName.equals("IdGroup"))) {
                            addIDItem(resultList, tmpItem);
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }

        }
        catch (Exception e) {
            Log.e(TAG, "getXmlItemsList Exception. " + e);
        }
        finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "getXmlItemsList mFileInputStream close IOException. " + e);
                }
            }
        }

        return resultList;
    }

    /**
     * Copies the item's strings into a raw Map under the ELECSCALE_ID_* keys. Values may be null,
     * and convertStringToHex later maps them to ELECSCALE_ID_INVALID.
     */
    private static void addIDItem(List items, IDItems nItem) {
        Map itemMap = new HashMap();
        itemMap.put(ELECSCALE_ID_VENDOR_LABLE, nItem.idvendor);
        itemMap.put(ELECSCALE_ID_PRODUCT_LABLE, nItem.idproduct);
        itemMap.put(ELECSCALE_ID_DESCRIPTION_LABLE, nItem.description);

        items.add(itemMap);
    }

    /**
     * Compares each valid pair with the ids the UsbDevice reports and returns on the first equal
     * one. Malformed entries are logged and skipped, not treated as a failure.
     */
    private static boolean isElecScaleDeviceByXmlFile(UsbDevice dev) {
        List nodesList = new ArrayList();
        String xmlPath = getXmlFilePath();

        if ((xmlPath == null) || "".equals(xmlPath)) {
            Log.d(TAG, "isElecScaleDeviceByXmlFile --> Do not have any elecscale xml file.");
            return false;
        }

        nodesList = getXmlItemsList(xmlPath);

        if ((nodesList == null) || (nodesList.size() == 0)) {
            Log.d(TAG, "isElecScaleDeviceByXmlFile --> There is no item in xml file: "
                    + xmlPath);
            return false;
        }

        for (int i = 0;i < nodesList.size();i++) {
            int vid = convertStringToHex((String) ((Map) nodesList.get(i)).get(ELECSCALE_ID_VENDOR_LABLE));
            int pid = convertStringToHex((String) ((Map) nodesList.get(i)).get(ELECSCALE_ID_PRODUCT_LABLE));

            if ((vid != ELECSCALE_ID_INVALID) && (pid != ELECSCALE_ID_INVALID)) {
                if ((vid == dev.getVendorId())
                        && (pid == dev.getProductId())) {
                    return true;
                }
            } else {
                Log.d(TAG, "isElecScaleDeviceByXmlFile --> " + "get the incorrect data. idvendor: "
                        + vid + " idproduct: " + pid);
            }
        }
        return false;
    }

    /**
     * Hands each valid pair to getCharNodeByUSBid in file order and returns the first node found,
     * or null.
     */
    private static String getDeviceByXmlFile() {
        String ret = null;
        List nodesList = new ArrayList();
        String xmlPath = getXmlFilePath();

        if ((xmlPath == null) || "".equals(xmlPath)) {
            Log.d(TAG, "getDeviceByXmlFile --> Do not have any elecscale xml file.");
            return ret;
        }

        nodesList = getXmlItemsList(xmlPath);

        if ((nodesList == null) || (nodesList.size() == 0)) {
            Log.d(TAG, "getDeviceByXmlFile --> There is no item in xml file: " + xmlPath);
            return ret;
        }

        for (int i = 0; i < nodesList.size(); i++) {
            int vid = convertStringToHex((String) ((Map) nodesList.get(i)).get(ELECSCALE_ID_VENDOR_LABLE));
            int pid = convertStringToHex((String) ((Map) nodesList.get(i)).get(ELECSCALE_ID_PRODUCT_LABLE));

            if ((vid != ELECSCALE_ID_INVALID) && (pid != ELECSCALE_ID_INVALID)) {
                ret = getCharNodeByUSBid(vid, pid);
                if (ret != null) {
                    return ret;
                }
            } else {
                Log.d(TAG, "getDeviceByXmlFile --> " + "get the incorrect data. idvendor: " + vid
                        + " idproduct: " + pid);
            }
        }

        return ret;
    }

    /**
     * Computes a CRC-16 with polynomial 0x1021, initial value 0, bits taken most significant first
     * and no final XOR. The result is returned high byte first. For example, the single byte 0x01
     * gives {0x10, 0x21}, and an empty array gives {0x00, 0x00}.
     */
    public static byte[] calsCheckSumTScale(byte[] input) {
        short crc = 0x00;         // initial value
        int polynomial = 0x1021;   // poly=1021, reverse poly=8408

        byte[] checkSum = new byte[2];

        for (int index = 0; index < input.length; index++) {
            // Moves the data byte into the high byte of a 16-bit value. Sign extension of negative
            // bytes only affects bits above 16, and the short cast drops them.
            short b = (short) (input[index] << 8);
            for (int i = 0; i < 8; i++) {
                // The sign of the short is its top bit, so bit is the XOR of the current data bit
                // and the CRC's top bit.
                boolean bit = ((short) (b ^ crc) < 0);
                // Shifts the CRC left one place and applies the polynomial when that combined bit
                // was 1. The short cast keeps the register at 16 bits.
                crc = (short) ((crc << 1) ^ (bit ? polynomial : 0));
                b = (short) (b << 1);
            }
        }

        // The shift on a short sign-extends, but the byte cast keeps only bits 8 to 15, so
        // checkSum[0] is the CRC's high byte.
        checkSum[0] = (byte) (crc >> 8);
        checkSum[1] = (byte) (crc & 0xFF);

        return checkSum;
    }
}

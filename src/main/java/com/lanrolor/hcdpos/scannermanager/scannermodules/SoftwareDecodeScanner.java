/*
 * Decides whether the terminal's barcode scanner is decoded in software and, for USB cameras,
 * which module is attached, by matching vendor and product IDs against the camera nodes under
 * /sys/class/video4linux. An XML config file, looked up first on /sdcard/etc and then on
 * /system/etc, takes precedence over the built-in ID table whenever it exists. That file supplies
 * a ForceSoftwareScanner flag, a version string and IdGroup entries carrying IDs, facing type and
 * description. Nothing is cached: every public query resolves the path again and parses the file
 * again. The MIPI, DVP, version and update methods return fixed values.
 */
package com.lanrolor.hcdpos.scannermanager.scannermodules;

import android.util.Log;

import com.lanrolor.hcdpos.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoftwareDecodeScanner {
    private static final String TAG = "HCDPOSJAR.SoftwareDecodeScanner";
    /**
     * Returned by convertStringToHex for an ID it cannot parse. A successful parse of hex digits
     * alone is never negative, so the sentinel cannot collide with a real ID.
     */
    private static final int USB_CAMERA_ID_INVALID = -1;
    /**
     * Checked before the system path, so a file placed here overrides the system default.
     */
    private static final String UVC_XML_EXTERNAL_PATH = "/sdcard/etc/machine_software_scanner.xml";
    private static final String UVC_XML_INTERNAL_PATH = "/system/etc/machine_software_scanner.xml";
    /**
     * Map keys under which addIDItem stores each IdGroup's attributes and under which the XML
     * lookups read them back.
     */
    private static final String UVC_ID_VENDOR_LABLE = "idVendor";
    private static final String UVC_ID_PRODUCT_LABLE = "idProduct";
    private static final String UVC_ID_FACINTTYPE_LABLE = "facingType";
    private static final String UVC_ID_DESCRIPTION_LABLE = "description";
    /**
     * FacingType values that mark an IdGroup as a software scanner. The comparison is exact and
     * case-sensitive, and groups with any other value are skipped.
     */
    private static final String FACTING_TYPE_SOFTWARE_SCANNER = "scanner";
    private static final String FACTING_TYPE_SOFTWARE_SCANNER_NEW = "scannernew";
    /**
     * The only value of the support attribute that getXmlForceSoftwareScanner treats as true,
     * compared case-sensitively.
     */
    private static final String FORCE_SOFTWARE_SCANNER_SUPPORT_CONTENT = "true";

    /**
     * Column indices into each row of the built-in table. Rows shorter than
     * USB_CAMERA_ID_MATCH_RULES_LENGTH are skipped by the callers.
     */
    private static final int USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR = 0;
    private static final int USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT = 1;
    private static final int USB_CAMERA_ID_MATCH_RULES_INDEX_NAME = 2;
    private static final int USB_CAMERA_ID_MATCH_RULES_LENGTH = 3;
    /**
     * Built-in table, consulted only when no XML file exists. Each row holds a vendor ID, a
     * product ID and a display name, with the IDs as hex text that convertStringToHex parses. Rows
     * are tried in order, and the first one matching a present camera wins.
     */
    private static final String[][] USB_CAMERA_ID_MATCH_RULES = {
            {"1e2f", "9785", "HeZhong USB HZV13362"},
            {"058f", "3841", "RuiSenSi USB"},
            {"090c", "f37d", "HeZhong USB 500W OLD"},
            {"058f", "5608", "HeZhong USB 200W OLD"},
    };

    private static boolean isFileExist(String path) {
        File file = new File(path);
        // exists() alone is also true for a directory, so requiring isFile() keeps a directory
        // carrying the config name from counting as the config.
        return file.exists() && file.isFile();
    }

    /**
     * Accepts upper and lower case digits, but no "0x" prefix or sign. An empty string returns
     * true because the loop never runs, so callers must reject emptiness themselves.
     */
    private static boolean isHexString(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); ++i) {
            if (!(((str.charAt(i) >= '0') && (str.charAt(i) <= '9'))
                    || ((str.charAt(i) >= 'a') && (str.charAt(i) <= 'f'))
                    || ((str.charAt(i) >= 'A') && (str.charAt(i) <= 'F')))
                    ) {
                return false;
            }
        }
        return true;
    }

    /**
     * fitler  \n \r \t and space in the string.
     *
     * @param str the string to filter
     * @return filtered string
     */
    public static String filterOutInVisableString(String str) {
        // \s* already covers tab, CR and LF, so every whitespace character is removed, including
        // ones inside the text; for example " 0a b\n" becomes "0ab". A null input yields "" rather
        // than null.
        String regEx = "\\s*|\t|\r|\n";
        String regexStr = "";
        Pattern p = Pattern.compile(regEx);
        if (null != str) {
            Matcher m = p.matcher(str);
            regexStr = m.replaceAll("");
        }

        return regexStr;
    }

    /**
     * Returns -1 for null, blank or non-hex input. For example, " 0A1f " is filtered to "0A1f" and
     * parsed as 10*256 + 1*16 + 15 = 2591.
     */
    private static int convertStringToHex(String str) {
        int hexValue = USB_CAMERA_ID_INVALID;
        if (null != str) {
            String filteredStr = filterOutInVisableString(str);
            // The emptiness check is needed because isHexString("") is true, and
            // Integer.valueOf("", 16) would throw.
            boolean isHexString = !filteredStr.isEmpty() && isHexString(filteredStr);
            if (isHexString) {
                hexValue = Integer.valueOf(filteredStr, 16);
            }
        }
        return hexValue;
    }

    /**
     * Returns true if any videoN node's USB device carries both IDs. The loop does not stop at the
     * first match, so every node is read. A node whose files cannot be read or parsed is logged
     * and skipped instead of failing the whole check.
     */
    public static boolean checkUsbCameraByID(String idVendor, String idProduct) {
        boolean isUsbCameraExist = false;
        int usbVendorId = convertStringToHex(idVendor);
        int usbProductId = convertStringToHex(idProduct);

        // If either ID is unparsable, the check is false without touching sysfs.
        if ((USB_CAMERA_ID_INVALID != usbVendorId) && (USB_CAMERA_ID_INVALID != usbProductId)) {
            // listFiles returns null when the directory is missing or unreadable; the check is
            // then false.
            File[] fileAll = (new File("/sys/class/video4linux/")).listFiles();
            if (null == fileAll) {
                return isUsbCameraExist;
            }
            for (File curFile : fileAll) {
                if (curFile.getName().startsWith("video")) {
                    try {
                        // Entries under /sys/class are symlinks, so the canonical path is resolved
                        // first. That makes the three ".." steps below climb the real device tree
                        // and reach the directory whose idVendor and idProduct files are read.
                        String v4l_path = curFile.getCanonicalPath();
                        String uvc_vid = Util.readFileContent(v4l_path + "/../../../idVendor");
                        String uvc_pid = Util.readFileContent(v4l_path + "/../../../idProduct");
                        // Non-hex file content throws NumberFormatException, which is caught
                        // below, so that node simply does not match.
                        int vid = Integer.parseInt(uvc_vid, 16);
                        int pid = Integer.parseInt(uvc_pid, 16);
                        if ((usbVendorId == vid) && (usbProductId == pid)) {
                            isUsbCameraExist = true;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "checkUsbCameraByID getCanonicalPath. Exception" + e);
                    }
                }
            }
        } else {
            Log.w(TAG, "checkUsbCameraByID idVendor or idProduct have invalid value.");
        }
        return isUsbCameraExist;
    }

    /**
     * When an XML file exists its answer is final: if the file lists no present camera, the
     * built-in table is not consulted. Both paths fall back to the same "Software USB module
     * Unknown" name.
     */
    public static String getSoftwareDecodeUsbCameraScannerName() {
        boolean bXmlFileExist = isXmlFileExist();
        if (bXmlFileExist) {
            return getSoftwareDecodeUsbCameraScannerNameByXmlFile();
        }
        // Fall back to the built-in support table.
        for (String[] USB_CAMERA_ID_MATCH_RULE : USB_CAMERA_ID_MATCH_RULES) {
            // Guards the index reads below against a row with fewer than three columns.
            if (USB_CAMERA_ID_MATCH_RULE.length >= USB_CAMERA_ID_MATCH_RULES_LENGTH) {
                if (checkUsbCameraByID(USB_CAMERA_ID_MATCH_RULE[USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR],
                        USB_CAMERA_ID_MATCH_RULE[USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT])) {
                    String usbCameraScannerName = USB_CAMERA_ID_MATCH_RULE[USB_CAMERA_ID_MATCH_RULES_INDEX_NAME];
                    return usbCameraScannerName;
                }
            }
        }
        return "Software USB module Unknown";
    }

    /**
     * Same precedence as the name lookup: an existing XML file alone decides, and the built-in
     * table is used only without one.
     */
    public static boolean isSoftwareDecodeUsbCameraScanner() {
        boolean bXmlFileExist = isXmlFileExist();
        if (bXmlFileExist) {
            return isSoftwareDecodeUsbCameraScannerByXmlFile();
        }
        // Fall back to the built-in support table.
        for (String[] USB_CAMERA_ID_MATCH_RULE : USB_CAMERA_ID_MATCH_RULES) {
            if (USB_CAMERA_ID_MATCH_RULE.length >= USB_CAMERA_ID_MATCH_RULES_LENGTH) {
                if (checkUsbCameraByID(USB_CAMERA_ID_MATCH_RULE[USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR],
                        USB_CAMERA_ID_MATCH_RULE[USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the driver can be decoded by software.
     *
     * @return boolean true-yes.
     */
    public static boolean isCommonSoftwareDecodeScanner() {
        // With no XML file this is always true, so isSoftwareDecodeScanner and
        // getSoftwareModuleName report the common scanner on any device lacking the file. With a
        // file present, the result depends on ForceSoftwareScanner support="true".
        boolean bXmlFileExist = isXmlFileExist();
        return bXmlFileExist ?
                getXmlForceSoftwareScanner() : true;
    }

    /**
     * Whether the driver can be decoded by software.
     *
     * @return boolean true-yes.
     */
    public static boolean isSoftwareDecodeScanner() {
        // The checks short-circuit in this order: once the common check is true, the USB sysfs
        // scan is skipped. Each remaining term can parse the XML again and rescan sysfs.
        return isCommonSoftwareDecodeScanner() || isSoftwareDecodeUsbCameraScanner()
                || isSoftwareDecodeMipiCameraScanner() || isSoftwareDecodeDvpCameraScanner();
    }

    /**
     * Get the name of software module current used.
     *
     * @return The module name.
     */
    public static String getSoftwareModuleName() {
        // Building this log message resolves the path twice more and fully parses the file for its
        // version.
        Log.d(TAG, "getSoftwareModuleName --> xmlFilePath: " + getXmlFilePath()
                + "  xmlVersion: " + getXmlVersion());
        String name = "unknown";
        // The order decides the name. Without XML the result is always "Common Software Scanner".
        // With XML but no forced flag, the USB lookup runs. The MIPI and DVP branches set nothing,
        // so a match there keeps "unknown".
        if (isCommonSoftwareDecodeScanner()) {
            name = "Common Software Scanner";
        } else if (isSoftwareDecodeUsbCameraScanner()) {
            name = getSoftwareDecodeUsbCameraScannerName();
        } else if (isSoftwareDecodeMipiCameraScanner()) {
        } else if (isSoftwareDecodeDvpCameraScanner()) {
        }
        return name;
    }

    /**
     * Whether the scanner module type is software.
     *
     * @param moduleName Scanner module name.
     * @return boolean True--if software module type is type , false -- if not.
     */
    public static boolean isScannerModuleTypeSoftware(String moduleName) {
        // The mapped type must equal "Software Modules" exactly and case-sensitively.
        String scannerModuleType = ScannerModulesValues.mapModuleNameToType(moduleName);
        return scannerModuleType.equals("Software Modules") ? true : false;
    }

    /**
     * Get the xml file path.
     * Retrun file path which matchs the path defination;
     * /sdcard/etc/machine_software_scanner.xml for user setting.
     * /system/etc/machine_software_scanner.xml for default.
     *
     * @return The xml file path.
     */
    public static String getXmlFilePath() {
        // An existing external file always wins over the system one. An empty string, not null,
        // means neither exists, and every caller tests for "".
        String xmlFilePath;
        if (isFileExist(UVC_XML_EXTERNAL_PATH)) {
            xmlFilePath = UVC_XML_EXTERNAL_PATH;
        } else if (isFileExist(UVC_XML_INTERNAL_PATH)) {
            xmlFilePath = UVC_XML_INTERNAL_PATH;
        } else {
            xmlFilePath = "";
            Log.d(TAG, "Do not hava any uvc scannera xml file exist.");
        }
        return xmlFilePath;
    }

    private static boolean isXmlFileExist() {
        boolean isXmlFileExist = false;
        String xmlFilePath = getXmlFilePath();
        if (null != xmlFilePath && !"".equals(xmlFilePath)) {
            isXmlFileExist = true;
        }
        return isXmlFileExist;
    }

    /**
     * Get the software module version(defined in xml file).
     *
     * @return The software module version in string.
     */
    public static String getXmlVersion() {
        // Returns "" when no file exists or no XmlVersion tag is found. It returns null when the
        // tag lacks a version attribute, because getAttributeValue returns null for a missing
        // attribute. If several tags appear, the last one wins.
        String xmlVersion = "";
        String xmlFilePath = getXmlFilePath();

        if (null == xmlFilePath || "".equals(xmlFilePath)) {
            return xmlVersion;
        }

        FileInputStream mFileInputStream = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            mFileInputStream = new FileInputStream(xmlFilePath);
            // The stream is decoded as UTF-8.
            parser.setInput(mFileInputStream, "utf-8");
            int type = parser.getEventType();

            String tag = "";
            // Walks every event up to END_DOCUMENT and reads the version at START_TAG, so the
            // XmlVersion element may sit at any depth.
            while (type != XmlPullParser.END_DOCUMENT) {

                switch (type) {
                    /** Start of document. */
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    /** Start tag. */
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if (tag.equals("XmlVersion")) {
                            xmlVersion = parser.getAttributeValue(null, "version");
                        }

                        break;

                    /** Text content. */
                    case XmlPullParser.TEXT:

                        break;

                    /** End tag. */
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();

                        break;
                }

                // A malformed document makes next() throw; the catch below keeps whatever version
                // was already found.
                type = parser.next();
            }

        } catch (Exception e) {
            Log.e(TAG, "getXmlVersion Exception. " + e);
        } finally {
            // Runs on both the normal and the exception path, so the stream is closed even when
            // parsing fails partway.
            if (null != mFileInputStream) {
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
     * True only when the last ForceSoftwareScanner tag seen has support exactly "true". A missing
     * file, a missing tag, a missing attribute or a parse error before the tag all give false.
     */
    public static boolean getXmlForceSoftwareScanner() {
        String forceSoftwareScanner = "";
        String xmlFilePath = getXmlFilePath();
        boolean ret = false;

        if (null == xmlFilePath || "".equals(xmlFilePath)) {
            return ret;
        }

        FileInputStream mFileInputStream = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            mFileInputStream = new FileInputStream(xmlFilePath);
            parser.setInput(mFileInputStream, "utf-8");
            int type = parser.getEventType();

            String tag = "";
            while (type != XmlPullParser.END_DOCUMENT) {

                switch (type) {
                    /** Start of document. */
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    /** Start tag. */
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if (tag.equals("ForceSoftwareScanner")) {
                            forceSoftwareScanner = parser.getAttributeValue(null, "support");
                        }
                        break;

                    /** Text content. */
                    case XmlPullParser.TEXT:

                        break;

                    /** End tag. */
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();

                        break;
                }

                type = parser.next();
            }

        } catch (Exception e) {
            Log.e(TAG, "getXmlForceSoftwareScanner Exception. " + e);
        } finally {
            if (null != mFileInputStream) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "getXmlForceSoftwareScanner mFileInputStream close IOException. " + e);
                }
            }
        }

        // Calling equals on the constant rather than the attribute avoids a NullPointerException
        // when getAttributeValue returned null.
        if (FORCE_SOFTWARE_SCANNER_SUPPORT_CONTENT.equals(forceSoftwareScanner)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Mutable holder for one IdGroup's four attributes while the group is open. Any field is null
     * when its attribute is absent.
     */
    private static class IDItems {
        String idvendor;
        String idproduct;
        String facingtype;
        String description;

        IDItems() {

        }
    }

    /**
     * return List<Map<String, String>>
     * each hashmap has four string keys.
     * @param xmlFilePath path of the xml file to parse
     * @return the list of id groups, or null if the path is null
     */
    private static List getUvcScannerXmlItemsList(String xmlFilePath) {
        // A null path gives null, which callers treat the same as an empty list.
        if (null == xmlFilePath) {
            Log.w(TAG, "getUvcScannerXmlItemsList filePath is null.");
            return null;
        }
        List<Map<String,String>> idItemsDataList = new ArrayList();

        FileInputStream mFileInputStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            mFileInputStream = new FileInputStream(xmlFilePath);
            parser.setInput(mFileInputStream, "utf-8");
            int type = parser.getEventType();
            IDItems idItems = null;
            String tag = "";
            while (type != XmlPullParser.END_DOCUMENT) {

                switch (type) {
                    /** Start of document. */
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    /** Start tag. */
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        // Attributes are captured at the start tag, but the group is added to the
                        // list only at its matching end tag below.
                        if (tag.equals("IdGroup")) {
                            idItems = new IDItems();

                            idItems.idvendor = parser.getAttributeValue(null, "VendorId");
                            idItems.idproduct = parser.getAttributeValue(null, "ProductId");
                            idItems.facingtype = parser.getAttributeValue(null, "FacingType");
                            idItems.description = parser.getAttributeValue(null, "Description");
                        }
                        break;

                    /** Text content. */
                    case XmlPullParser.TEXT:

                        break;

                    /** End tag. */
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();

                        // The null check skips an IdGroup end tag seen before any start tag. A
                        // group cut off by a parse error before its end tag is never added.
                        if (null != idItems && tag.equals("IdGroup")) {
                            addIDItem(idItemsDataList, idItems);
                        }

                        break;
                }

                type = parser.next();
            }

        } catch (Exception e) {
            // On an exception, the groups collected before the error are still returned.
            Log.e(TAG, "getUvcScannerXmlItemsList Exception. " + e);
        } finally {
            if (null != mFileInputStream) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "getUvcScannerXmlItemsList mFileInputStream close " +
                            "IOException. " + e);
                }
            }
        }

        return idItemsDataList;
    }

    /**
     * Copies the holder's fields into a new HashMap keyed by the label constants, so readers
     * depend only on those constants. Absent attributes are stored as null values.
     */
    private static void addIDItem(List<Map<String,String>> idItemsDataList, IDItems idItems) {
        Map<String,String> idItemsMap = new HashMap<>();
        idItemsMap.put(UVC_ID_VENDOR_LABLE, idItems.idvendor);
        idItemsMap.put(UVC_ID_PRODUCT_LABLE, idItems.idproduct);
        idItemsMap.put(UVC_ID_FACINTTYPE_LABLE, idItems.facingtype);
        idItemsMap.put(UVC_ID_DESCRIPTION_LABLE, idItems.description);

        // add the id group to the list
        idItemsDataList.add(idItemsMap);
    }

    /**
     * Whether a usb camera software scanner module listed in the xml file is present.
     * @return boolean True - a listed software module is present, false - none is present
     */
    public static boolean isSoftwareDecodeUsbCameraScannerByXmlFile() {
        // True at the first IdGroup whose facing type is "scanner" or "scannernew" and whose IDs
        // match a present camera. Each candidate group triggers a full sysfs rescan.
        boolean isSoftwareModule = false;
        String xmlFilePath = "";
        List<Map<String,String>> idItemsDataList = new ArrayList<>();
        xmlFilePath = getXmlFilePath();

        if (null == xmlFilePath || "".equals(xmlFilePath)) {
            Log.d(TAG, "isSoftwareDecodeUsbCameraScannerByXmlFile --> Do not have any elecscale xml file.");
            return isSoftwareModule;
        }
        if (null != xmlFilePath && !"".equals(xmlFilePath)) {
            idItemsDataList = getUvcScannerXmlItemsList(xmlFilePath);
        }

        // A null list or an empty list, for example a file with no IdGroup elements, yields false.
        if (null == idItemsDataList || 0 == idItemsDataList.size()) {
            Log.d(TAG, "isSoftwareDecodeUsbCameraScannerByXmlFile --> There is no item in xml file: " + xmlFilePath);
            return isSoftwareModule;
        }
        for (int i = 0; i < idItemsDataList.size(); ++i) {
            if (FACTING_TYPE_SOFTWARE_SCANNER.equals(idItemsDataList.get(i).get(UVC_ID_FACINTTYPE_LABLE))
                    || FACTING_TYPE_SOFTWARE_SCANNER_NEW.equals(idItemsDataList.get(i).get(UVC_ID_FACINTTYPE_LABLE))) {

                // A group with missing or non-hex IDs makes convertStringToHex return -1, so
                // checkUsbCameraByID returns false and the group is passed over.
                if (checkUsbCameraByID(idItemsDataList.get(i).get(UVC_ID_VENDOR_LABLE),
                        idItemsDataList.get(i).get(UVC_ID_PRODUCT_LABLE))) {
                    isSoftwareModule = true;
                    return isSoftwareModule;
                }
            }
        }
        return isSoftwareModule;
    }

    /**
     * Get usb camera software scanner module name by xml file.
     * @return usb camera software scanner module name in string.
     */
    public static String getSoftwareDecodeUsbCameraScannerNameByXmlFile() {
        // This default is also the result when the file exists but no listed camera is present.
        String modeulName = "Software USB module Unknown";
        String xmlFilePath = "";
        List<Map<String,String>> idItemsDataList = new ArrayList<>();
        xmlFilePath = getXmlFilePath();

        if (null == xmlFilePath || "".equals(xmlFilePath)) {
            Log.d(TAG, "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> Do not have any elecscale xml file.");
            return modeulName;
        }
        if (null != xmlFilePath && !"".equals(xmlFilePath)) {
            idItemsDataList = getUvcScannerXmlItemsList(xmlFilePath);
        }

        if (null == idItemsDataList || 0 == idItemsDataList.size()) {
            Log.d(TAG, "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> There is no item in xml file: " + xmlFilePath);
            return modeulName;
        }
        for (int i = 0; i < idItemsDataList.size(); ++i) {
            if (FACTING_TYPE_SOFTWARE_SCANNER.equals(idItemsDataList.get(i).get(UVC_ID_FACINTTYPE_LABLE))
                    || FACTING_TYPE_SOFTWARE_SCANNER_NEW.equals(idItemsDataList.get(i).get(UVC_ID_FACINTTYPE_LABLE))) {

                if (checkUsbCameraByID(idItemsDataList.get(i).get(UVC_ID_VENDOR_LABLE),
                        idItemsDataList.get(i).get(UVC_ID_PRODUCT_LABLE))) {
                    // The first matching group decides alone. If it has no Description, the
                    // default name is returned and later groups are not examined.
                    if (idItemsDataList.get(i).get(UVC_ID_DESCRIPTION_LABLE) != null) {
                        modeulName = idItemsDataList.get(i).get(UVC_ID_DESCRIPTION_LABLE);
                        return modeulName;
                    } else {
                        Log.w(TAG, "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> Get device " +
                                " idVendor: " + idItemsDataList.get(i).get(UVC_ID_VENDOR_LABLE)
                                + " idProduct: " + idItemsDataList.get(i).get(UVC_ID_PRODUCT_LABLE)
                                + " but no name define in xmlfile: " + xmlFilePath);
                        return modeulName;
                    }
                }
            }
        }
        return modeulName;
    }

    /**
     * Both return a fixed false, so these terms never make isSoftwareDecodeScanner true, and the
     * matching branches in getSoftwareModuleName are never taken.
     */
    public static boolean isSoftwareDecodeDvpCameraScanner(){ return false;}
    public static boolean isSoftwareDecodeMipiCameraScanner(){return false;}

    /**
     * Returns "not-support" for any module name.
     */
    public static String getSoftwareModuleSoftwareVersion(String moduleName) {
        return "not-support";
    }
    public static String getSoftwareModuleUpdateFileName(String moduleName) {return "not-support";}
    /**
     * Version verification, update-file checking and updating below all return the fixed code
     * -900, whatever their argument.
     */
    public static int verifySoftwareModuleSoftwareVersion(String fileNamePath) {
        return -900;
    }
    public static int checkSoftwareModuleUpdateFile(String fileNamePath) {
        return -900;
    }
    public static int updateSoftwareModule(boolean forceUpdate) {
        return -900;
    }
}

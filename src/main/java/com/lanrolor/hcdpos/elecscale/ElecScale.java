/*
 * Reads weighing data from an electronic scale over a USB or DB9 serial node, finds one of several
 * fixed-length frame layouts in the byte stream, and reports each parsed reading to an
 * ElecScaleListener as a string joined with '&&'. A start call picks the interface, starts a
 * HeartBeatThread and, on USB, registers for attach/detach broadcasts, then calls startTask, which
 * opens the port at 9600 baud and starts a ReadThread. The ReadThread buffers bytes and hands them
 * to dealWithData, which scans for the first recognisable frame, passes it to a per-format doWith*
 * parser and resets the heartbeat counters. The listener is only called from mHandler, so parsers
 * and threads post messages and callbacks run on the thread that built the object. Attach, detach,
 * read errors and heartbeat timeouts all go through mUsbTaskHandler, which runs stopTask/startTask
 * restarts one at a time.
 */
package com.lanrolor.hcdpos.elecscale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.Util;
import com.lanrolor.hcdpos.utils.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * One instance owns the serial port, its streams, both worker threads and the cached USB ids.
 * mCurrentConnectStatus is static, so every instance reads and writes the same connection status.
 */
public class ElecScale {
    private static final boolean DEBUG = false;
    private static final String TAG = "HCDPOSJAR.ElecScale";
    private static final int DEFAULT_BAUDRATE = 9600;
    /**
     * Template for the common report. Slices of it supply the zero padding and the '&&' separators
     * in generateReportString and generateTuoliduoReportString, so its layout must match a 5-digit
     * weight at 0, a 5-digit unit price at 7 and a 6-digit total price at 14.
     */
    private static final String DEFAULT_REPORT_DATE_VALUE = "00000&&00000&&000000";    // 默认数值0char[20] : 包括两个分隔符"&"
    private static final String DEFAULT_REPORT_WEIGHT_ONLY_DATE_VALUE = "00000";       // 默认数值0char[5]
    /**
     * 25 characters: six weight digits, '&&', five, '&&', seven, '&&' and a status placeholder.
     * generateAclasReportString pads the weight from its start and appends substring(6, 24),
     * '&&00000&&0000000&&', before adding the real status letter.
     */
    private static final String DEFAULT_ACLAS_REPORT_DATE_VALUE = "000000&&00000&&0000000&&S"; // 默认的ACLAS数值0
    /**
     * 26 characters, one more than the Aclas template, because the TX60 weight is seven characters
     * (sign plus six). substring(7, 25) of it is the fixed tail that generateTX60ReportString
     * appends.
     */
    private static final String DEFAULT_TX60_REPORT_DATA_VALUE = "0000000&&00000&&0000000&&S";
    /**
     * Returned unchanged by generateXK3118T1ReportString when no '.' is found in the weight field
     * or an exception occurs.
     */
    private static final String DEFAULT_XK3118T1_REPORT_DATA_VALUE = "0000000";
    private static final String DEFUALT_TSCALE_REPORT_DATA_VALUE = "000000&&00000&&0000000&&S";
    private static final String DEFALUT_TOTALPRICE_DATA_DELIMITER = "&&";               // 默认的内部拼接大金额的分隔符 "&&"
    /**
     * USB takes its node from ElecScaleUtil and listens for attach/detach broadcasts. DB9 takes a
     * node from Nodes and has no broadcast handling, so only the heartbeat notices when it goes
     * quiet.
     */
    public static final int ELECSCALE_INTERFACE_USBTTY = 0;
    public static final int ELECSCALE_INTERFACE_DB9TTY = 1;

    // 市斤/台湾斤换算为克的系数
    private static final double ELEC_ACLAS_DATA_SJ_VALUE_HOUR = 500.0;
    private static final double ELEC_ACLAS_DATA_SJ_VALUE_MIN = 5.0;
    private static final double ELEC_ACLAS_DATA_TJ_VALUE_HOUR = 600.0;
    private static final double ELEC_ACLAS_DATA_TJ_VALUE_MIN = 37.5;
    private static final double ELEC_ACLAS_DATA_TJ_VALUE_SEC = 3.75;

    /**
     * Removes whitespace, which covers the padding spaces and CR/LF inside fields. The \s*
     * alternative can also match empty runs, and replacing those with "" changes nothing.
     */
    public static final Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");
    /**
     * Keeps only digits, '_' and '-'. The *ValueNull checks call a field empty when nothing
     * survives, so a field of spaces or letters is rejected while a lone '-' counts as present.
     */
    public static final Pattern ELECSCALENUMBER = Pattern.compile("[^0-9_-]");     // 金额解析的过滤值
    /**
     * Same character class as ELECSCALENUMBER. It is used for Aclas weights and to clean the jin
     * digit strings before convertSJToG and convertTJToG parse them.
     */
    public static final Pattern ACLASELECSCALENUMBER = Pattern.compile("[^0-9_-]");     // 金额解析的过滤值 Aclas秤

    /**
     * Minimum buffered length dealWithData needs before it does anything, unless the configured
     * type is TuoLiDuo or the last parsed data type is XK3118T1 or TX60. The frame scan itself
     * only starts once at least 22 bytes are buffered.
     */
    private static int ELECSCALE_PARSE_DATA_DEMAND_LENGTH = 16;                         // 默认需要解析的队列数据长度
    private static int ELECSCALE_PARSE_DATA_DEMAND_TUOLIDUO_LENGTH = 24;                // 默认需要解析的托利多的队列数据长度

    /**
     * A common frame is 22 bytes: weight at 0-4, two spaces at 5-6, unit price at 7-11, two spaces
     * at 12-13, total price at 14-19, and a line break at 20-21. The index and length constants
     * below encode these positions.
     */
    private static int ELECSCALE_SINGLE_DATA_LENGTH_TOTAL = 22;                         // 单次处理的数据长度
    private static int ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL = 20;                    // 前三项数据的总长度
    private static int ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT = 5;                         // 单次处理的重量长度
    private static int ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE = 5;                      // 单次处理的单价长度
    private static int ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE = 6;                     // 单次处理的金额长度

    private static int ELECSCALE_SINGLE_DATA_INDEX_WEIGHT = 0;                          // 单次处理的重量索引值
    private static int ELECSCALE_SINGLE_DATA_INDEX_SPACE_1 = 5;                         // 空格值第一个
    private static int ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE = 7;                       // 单价数值的索引值7
    private static int ELECSCALE_SINGLE_DATA_INDEX_SPACE_2 = 12;                        // 空格值第二个
    private static int ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE = 14;                     // 金额数值索引值14
    private static int ELECSCALE_SINGLE_DATA_INDEX_MINUS = 0;                           // 负值0x2d的索引值0

    private static int ELECSCALE_SINGLE_DATA_INDEX_ENTER = 20;                          // enter字段的索引值20

    /**
     * The weight-only frame passed to doWithWeightOnlySingleData is 7 bytes: five weight bytes
     * followed by the line break. In the raw stream it sits between two line-break pairs at
     * offsets 0-1 and 7-8, which is what the SPACE_1_x and SPACE_2_x indexes point at.
     */
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL = 7;              // 单次处理的重量(无金额)数值总长度
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_1_1 = 0;
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_1_2 = 1;

    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_2_1 = 7;
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_2_2 = 8;

    /**
     * 0x0d 0x0a
     */
    private static int ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 = 0x0a;
    /**
     * ENTER_1 is 0x0a and ENTER_2 is 0x0d, so the common and weight-only frames end LF then CR,
     * the reverse of the XK3118T1 and TX60 endings below.
     */
    private static int ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 = 0x0d;
    /**
     * 空格值
     */
    private static int ELECSCALA_SINGLE_DATA_VALUE_SPACE   = 0x20;
    /**
     * 负号值
     */
    private static int ELECSCALA_SINGLE_DATA_VALUE_MINUS   = 0x2d;
    /**
     * 数值0
     */
    private static int ELECSCALA_SINGLE_DATA_VALUE_ZERO    = 0x30;


    /**
     * 拆分重量/单价/金额
     */
    private static int ELECSCALE_SPLIT_ARRAY_WEIGHT     = 0;
    private static int ELECSCALE_SPLIT_ARRAY_UNITPRICE  = 1;
    private static int ELECSCALE_SPLIT_ARRAY_TOTALPRICE = 2;

    /**
     * 拆分重量/单价/金额/状态
     */
    private static int ELECSCALE_SPLIT_ARRAY_STATUS     = 3;                     // 稳定状态 S/U

    private static int ELECSCALE_SPLIT_ARRAY_ZERO_STATUS= 4;

    /**
     * TScale
     */
    private static int ELECSCALE_SPLIT_ARRAY_STATUS_TSCALE = 3;

    // ACLAS 上报数据格式
    private static int ELEC_ACLAS_REPORT_LENGTH_TOTAL     = 25;               // 数据的总长度
    /**
     * The Aclas report keeps the weight in its first 6 characters. Index 24 is where the status
     * letter goes, so substring(6, 24) of the template is the constant middle part.
     */
    private static int ELEC_ACLAS_REPORT_LENGTH_WEIGHT    = 6;                // 单次重量的值
    private static int ELEC_ACLAS_REPORT_LENGTH_UNITPRICE = 5;                // 单次处理的单价长度
    private static int ELEC_ACLAS_REPORT_LENGTH_TOTALPRICE= 7;                // 单次处理的金额长度

    private static int ELEC_ACLAS_REPORT_INDEX_WEIGHT    = 0;                 // 单次重量的索引值
    private static int ELEC_ACLAS_REPORT_INDEX_LAST      = 24;                // 数值的最后一位索引值


    // ACLAS 数据协议
    private static int ELEC_ACLAS_DATA_LENGTH_TOTAL                 = 17;         //单次处理的数据长度 Aclas 秤十七位
    private static int ELEC_ACLAS_DATA_LENGTH_DATA                  = 6;          //数据的长度
    private static int ELEC_ACLAS_DATA_LENGTH_UNIT                  = 2;          //两位
    private static int ELEC_ACLAS_DATA_LENGTH_UNIT_SPEC             = 1;

    private static int ELEC_ACLAS_DATA_LENGTH_DATA_KG_INTEGER       = 2;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_KG_INTEGER_1     = 3;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_KG_DECIMAL       = 3;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_G                = 5;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_SJ_INTEGER       = 2;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_SJ_DECIMAL       = 2;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_TJ_INTEGER       = 2;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_TJ_DECIMAL_1     = 2;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_TJ_DECIMAL_2     = 1;


    private static int ELEC_ACLES_DATA_INDEX_SLB                    = 0;          //首位的索引值
    private static int ELEC_ACLAS_DATA_INDEX_STATUS                 = 2;          //稳定状态的索引值
    private static int ELEC_ACLAS_DATA_INDEX_STA                    = 3;          //STA的索引值
    private static int ELEC_ACLAS_DATA_INDEX_DATA                   = 4;          //数值的索引值
    private static int ELEC_ACLAS_DATA_INDEX_DOG                    = 6;          //“.”的索引值
    private static int ELEC_ACLAS_DATA_INDEX_DOG_1                  = 7;          //“.”第一次的索引值
    private static int ELEC_ACLAS_DATA_INDEX_TAIWAN_DECIMAL_POINT_1  = 6;
    private static int ELEC_ACLAS_DATA_INDEX_TAIWAN_DECIMAL_POINT_2  = 9;
    private static int ELEC_ACLAS_DATA_INDEX_UNIT                   = 10;         //单位的第一个索引值
    private static int ELEC_ACLAS_DATA_INDEX_UNIT_1                 = 11;


    private static int ELEC_ACLAS_DATA_INDEX_SPEC_UNIT              = 9;          //特殊位的索引值

    private static int ELEC_ACLES_DATA_INDEX_ELB                    = 13;         //ELB的索引值
    private static int ELEC_ACLAS_DATA_INDEX_STATUS_WEIGHT          = 15;
    private static int ELEC_ACLAS_DATA_INDEX_STATUS_WEIGHT_LARGE    = 16;

    /**
     * Below the three-digit case the weight is two integer digits at 4-5, a '.' at 6 and three
     * decimals at 7-9. With the '.' at 7 there are three integer digits at 4-6 and decimals from
     * 8.
     */
    private static int ELEC_ACLES_DATA_INDEX_DATA_KG_INTEGER        = 4;
    private static int ELEC_ACLES_DATA_INDEX_DATA_KG_DECIMAL        = 7;
    private static int ELEC_ACLES_DATA_INDEX_DATA_KG_DECIMAL_1      = 8;

    /**
     * Gram weights are five characters from index 5. In the special layout, where bytes 11-12
     * already hold 0x03 0x04 and the unit is the single byte at 9, they start at index 4.
     */
    private static int ELEC_ACLES_DATA_INDEX_DATA_G                 = 5;
    private static int ELEC_ACLES_DATA_INDEX_DATA_G_SPEC            = 4;

    /**
     * The sj integer is at 5-6 and its decimals at 8-9. The two are joined and then converted by
     * convertSJToG.
     */
    private static int ELEC_ACLES_DATA_INDEX_DATA_SJ_INTEGER        = 5;
    private static int ELEC_ACLES_DATA_INDEX_DATA_SJ_DECIMAL        = 8;

    /**
     * The tj integer is at 4-5, the first decimals at 7-8 and the last decimal at 10, with commas
     * at 6 and 9 separating them.
     */
    private static int ELEC_ACLES_DATA_INDEX_DATA_TJ_INTEGER        = 4;
    private static int ELEC_ACLES_DATA_INDEX_DATA_TJ_DECIMAL_1      = 7;
    private static int ELEC_ACLES_DATA_INDEX_DATA_TJ_DECIMAL_2      = 10;

    private static int ELEC_ACLES_DATA_INDEX_SPEC_ELB_1             = 11;
    private static int ELEC_ACLES_DATA_INDEX_SPEC_ELB_2             = 12;
    private static int ELEC_ACLAS_DATA_INDEX_SPEC_STATUS_WEIGHT     = 13;

    private static int ELEC_ACLAS_DATA_SLB_1                        = 0x01;         //首位的数值
    private static int ELEC_ACLAS_DATA_SLB_2                        = 0x02;         //第二位的数值
    private static int ELEC_ACLAS_DATA_STATUS_ERROR                 = 0x46;         //错位状态的非稳定值
    private static int ELEC_ACLAS_DATA_STATUS_UNSTABLE              = 0x55;         //U 不稳定值
    private static int ELEC_ACLAS_DATA_STATUS_STABLE                = 0x53;         //S 稳定值
    private static int ELEC_ACLAS_DATA_STA                          = 0x20;         //' '
    private static int ELEC_ACLAS_DATA_STA1                         = 0x2d;         //负值的情况
    private static int ELEC_ACLAS_DATA_UNIT_KG_1                    = 0x6B;         //k
    private static int ELEC_ACLAS_DATA_UNIT_KG_2                    = 0x67;         //g
    private static int ELEC_ACLAS_DATA_UNIT_G_1                     = 0x20;         //' '
    private static int ELEC_ACLAS_DATA_UNIT_G_2                     = 0x67;         //g


    private static int ELEC_ACLAS_DATA_DOG                          = 0x2E;         //'.'
    private static int ELEC_ACLAS_DATA_TAIWAN_DECIMAL_POINT         = 0x2C;         //<,>

    private static int ELEC_ACLAS_DATA_ELB_1                        = 0x03;
    private static int ELEC_ACLAS_DATA_ELB_2                        = 0x04;
    private static int ELEC_ACLAS_DATA_ELB_3_MASK                   = 0x0F;         //数值的掩码 0x0F


    // TuoLiDuo 数据协议
    private static int ELEC_TUOLIDUO_DATA_LENGTH_TOTAL              = 24;        // 数据的总长度
    private static int ELEC_TUOLIDUO_DATA_LENGTH_WEIGHT             = 5;         // 单次重量的值
    private static int ELEC_TUOLIDUO_DATA_LENGTH_UNITPRICE          = 5;         // 单次处理的单价长度
    private static int ELEC_TUOLIDUO_DATA_LENGTH_TOTALPRICE         = 5;         // 单次处理的金额长度

    private static int ELEC_TUOLIDUO_DATA_INDEX_STX                 = 0;         // 0x02
    private static int ELEC_TUOLIDUO_DATA_INDEX_CMD                 = 1;         // 子控制字段
    private static int ELEC_TUOLIDUO_DATA_INDEX_ESC_1               = 3;         // 0x1B-1ESC
    private static int ELEC_TUOLIDUO_DATA_INDEX_STATUS              = 4;         // 状态值 0x30/0x31
    private static int ELEC_TUOLIDUO_DATA_INDEX_ESC_2               = 5;         // 0x1B-2ESC
    private static int ELEC_TUOLIDUO_DATA_INDEX_WEIGHT              = 6;         // 重量值
    private static int ELEC_TUOLIDUO_DATA_INDEX_ESC_3               = 11;        // 0x1B-3ESC
    private static int ELEC_TUOLIDUO_DATA_INDEX_UNITPRICE           = 12;        // 单价
    private static int ELEC_TUOLIDUO_DATA_INDEX_ESC_4               = 18;
    private static int ELEC_TUOLIDUO_DATA_INDEX_TOTALPRICE          = 19;        // 金额, ESC_4 之后

    private static int ELEC_TUOLIDUO_DATA_STX                       = 0x02;       // Start 0x02
    private static int ELEC_TUOLIDUO_DATA_CMD_1                     = 0x30;
    private static int ELEC_TUOLIDUO_DATA_CMD_2                     = 0x32;
    private static int ELEC_TUOLIDUO_DATA_STATUS_1                  = 0x30;
    private static int ELEC_TUOLIDUO_DATA_STATUS_2                  = 0x31;
    private static int ELEC_TUOLIDUO_DATA_ESC                       = 0x1B;


    // TScale 数据协议
    private static int ELEC_TSCALE_DATA_LENGTH_TOTAL                = 21;           //单次处理的数据长度
    private static int ELEC_TSCALE_DATA_LENGTH_WEIGHT               = 7;            //重量的长度
    private static int ELEC_TSCALE_DATA_LENGTH_INTEGER              = 3;
    private static int ELEC_TSCALE_DATA_LENGTH_DECIMAL              = 3;
    private static int ELEC_TSCALE_DATA_LENGTH_SYMBOL               = 1;

    /**
     * The TScale report uses the same 25-character shape as Aclas: up to six weight characters,
     * then substring(6, 24) of the template, then the status letter.
     */
    private static int ELEC_TSCALE_REPORT_LENGTH_TOTAL              = 25;           //单次处理的数据长度
    private static int ELEC_TSCALE_REPORT_WEIGHT_LENGTH             = 6;

    private static int ELEC_TSCALE_REPORT_INDEX_LAST                = 24;

    private static int ELEC_TSCALE_DATA_SLB_1                 = 0xA8;    //首位数值
    private static int ELEC_TSCALE_DATA_SLB_2                 = 0xFE;    //第二位数值

    private static int ELEC_TSCALE_DATA_TYPE_RECEIVE          = 0x02;    //接收类型 0x02


    private static int ELEC_TSCALE_DATA_STATUS_VALUE_S        = 0x53;
    private static int ELEC_TSCALE_DATA_STATUS_VALUE_T        = 0x54;
    private static int ELEC_TSCALE_DATA_STATUS_VALUE_U        = 0x55;

    private static int ELEC_TSCALE_DATA_COMMA                 = 0x2C;      //逗号','
    private static int ELEC_TSCALE_DATA_COLON                 = 0x3A;      //冒号':'
    private static int ELEC_TSCALE_DATA_DOG                   = 0x2E;       //点'.'

    private static int ELEC_TSCALE_DATA_INDEX_SLB_1                 = 0;    //首位的索引值
    private static int ELEC_TSCALE_DATA_INDEX_SLB_2                 = 1;
    private static int ELEC_TSCALE_DATA_INDEX_TYPE_RECEIVE          = 3;     //类型接收
    private static int ELEC_TSCALE_DATA_INDEX_STATUS                = 5;     //状态的第一个索引值
    private static int ELEC_TSCALE_DATA_INDEX_COMMA                 = 7;     //逗号的索引值
    private static int ELEC_TSCALE_DATA_INDEX_TYPE_WEIGHT           = 8;
    private static int ELEC_TSCALE_DATA_INDEX_COLON                 = 10;    //冒号的索引值
    private static int ELEC_TSCALE_DATA_INDEX_SYMBOL                = 11;    //符号的索引值
    private static int ELEC_TSCALE_DATA_INDEX_WEIGHT                = 12;    //重量的第一个索引值
    private static int ELEC_TSCALE_DATA_INDEX_WEIGHT_INTEGER        = 12;    //整数的索引值
    private static int ELEC_TSCALE_DATA_INDEX_WEIGHT_DECIMAL        = 16;    //小数位的索引值

    private static int ELEC_TSCALE_DATA_INDEX_UNIT                  = 19;    //单位的索引值

    private static int ELEC_TSCALE_DATA_INDEX_DOG                    = 15;
    private static int ELEC_TSCALE_DATA_UNIT_LENGTH                  = 2;


    // XK3118T1 数据协议
    private static int ELEC_XK3118T1_DATA_LENGTH_TOTAL              = 14;           // 单次处理的数据长度
    private static int ELEC_XK3118T1_DATA_LENGTH_WEIGHT_TOTAL       = 7;            // 重量总长度
    private static int ELEC_XK3118T1_DATA_LENGTH_WEIGHT_1           = 7;            // 重量长度

    private static int ELEC_XK3118T1_DATA_EQUAL                     = 0x3D;
    private static int ELEC_XK3118T1_DATA_DOG                       = 0x2E;
    private static int ELEC_XK3118T1_DATA_UNIT_START                = 0x28;
    private static int ELEC_XK3118T1_DATA_UNIT_END                  = 0x29;
    private static int ELEC_XK3118T1_DATA_ENTER_1                   = 0x0d;
    private static int ELEC_XK3118T1_DATA_ENTER_2                   = 0x0a;

    private static int ELEC_XK3118T1_DATA_INDEX_EQUAL               = 0;
    private static int ELEC_XK3118T1_DATA_INDEX_WEIGHT_1            = 1;
    private static int ELEC_XK3118T1_DATA_INDEX_UNIT_START          = 8;
    private static int ELEC_XK3118T1_DATA_INDEX_UNIT_END            = 11;
    private static int ELEC_XK3118T1_DATA_INDEX_ENTER               = 12;

    // TX60 数据协议
    private static int ELEC_TX60_DATA_LENGTH_TOTAL                  = 11;
    private static int ELEC_TX60_DATA_LENGTH_SYMBOL                 = 1;
    private static int ELEC_TX60_DATA_LENGTH_WEIGHT                 = 6;
    private static int ELEC_TX60_DATA_LENGTH_WEIGHT_TOTAL           = 7;

    private static int ELEC_TX60_DATA_W                             = 0x57;
    private static int ELEC_TX60_DATA_STATUS_U                      = 0x55;
    private static int ELEC_TX60_DATA_STATUS_S                      = 0x53;
    private static int ELEC_TX60_DATA_STATUS_O                      = 0x4f;
    private static int ELEC_TX60_DATA_STATUS_I                      = 0x49;
    private static int ELEC_TX60_DATA_STATUS_D                      = 0x44;
    private static int ELEC_TX60_DATA_STATUS_C                      = 0x43;
    private static int ELEC_TX60_DATA_SYMBOL_PLUS                   = 0x2b;
    private static int ELEC_TX60_DATA_SYMBOL_MINUS                  = 0x2d;
    private static int ELEC_TX60_DATA_ENTER_1                       = 0x0d;
    private static int ELEC_TX60_DATA_ENTER_2                       = 0x0a;

    private static int ELEC_TX60_DATA_INDEX_W                       = 0;
    private static int ELEC_TX60_DATA_INDEX_STATUS                  = 1;
    private static int ELEC_TX60_DATA_INDEX_SYMBOL                  = 2;
    private static int ELEC_TX60_DATA_INDEX_WEIGHT                  = 3;
    private static int ELEC_TX60_DATA_INDEX_ENTER                   = 9;

    /**
     * End index for the TX60 template tail. substring(7, 25) gives '&&00000&&0000000&&', and the
     * status letter is appended after it.
     */
    private static int ELEC_TX60_REPORT_INDEX_LAST                  = 25;

    /**
     * 电子秤连接状态
     *  CONNECT_STATUS_CONNECT:           连接, 并有数值报送
     *  CONNECT_STATUS_DISCONNECT:        断开连接, 没有数值报送
     *  CONNECT_STATUS_CONNECT_NO_DATA:   连接, 但无数据报出
     */
    public static int CONNECT_STATUS_CONNECT = 0;
    public static int CONNECT_STATUS_DISCONNECT = 1;
    public static int CONNECT_STATUS_CONNECT_NO_DATA = 2;

    /**
     * Static and starting at CONNECT before any port is opened. dealWithData only posts a CONNECT
     * report when the stored value differs, so a status already at CONNECT is not repeated.
     */
    private static int mCurrentConnectStatus = CONNECT_STATUS_CONNECT;

    /**
     * 电子秤类型
     *  String ELECSCALE_TYPE_COMMON:     普通电子秤
     *  String ELECSCALE_TYPE_ACLAS:      Aclas 电子秤(支持调零/去皮)
     *  String ELECSCALE_TYPE_TUOLIDUO:   托利多电子秤(需要发送初始化命令)
     *  String ELECSCALE_TYPE_TSCALE:     T Scale 电子秤(支持调零/去皮)
     *  String ELECSCALE_TYPE_XK3118T1:   XK3118T1 电子秤
     *  String ELECSCALE_TYPE_TX60:       TX60 电子秤
     */
    public static String ELECSCALE_TYPE_COMMON   = "COMMON";
    public static String ELECSCALE_TYPE_ACLAS    = "ACLAS";
    public static String ELECSCALE_TYPE_TUOLIDUO = "TUOLIDUO";
    public static String ELECSCALE_TYPE_TSCALE   = "TSCALE";
    public static String ELECSCALE_TYPE_XK3118T1 = "XK3118T1";
    public static String ELECSCALE_TYPE_TX60     = "TX60";

    /**
     * 电子秤数据格式类型
     *  ELEC_TYPE_COMMON:     常用电子秤, SINGLE_DATA_LENGTH_TOTAL(22)
     *  ..._WEIGHT_ONLY:      只有重量数据, SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL(7)
     *  ELEC_TYPE_ACLAS:      Aclas 电子秤, ELEC_ACLAS_DATA_LENGTH_TOTAL(17)
     *  ELEC_TYPE_TUOLIDUO:   托利多电子秤, ELEC_TUOLIDUO_DATA_LENGTH_TOTAL(24)
     *  ELEC_TYPE_TSCALE:     T Scale 电子秤, ELEC_TSCALE_DATA_LENGTH_TOTAL(21)
     *  ELEC_TYPE_XK3118T1:   XK3118T1 电子秤, ELEC_XK3118T1_DATA_LENGTH_TOTAL(14)
     *  ELEC_TYPE_TX60        TX60 电子秤, ELEC_TX60_DATA_LENGTH_TOTAL(11)
     */
    public static int ELEC_TYPE_COMMON = 0;
    public static int ELEC_TYPE_ACLAS = 1;
    public static int ELEC_TYPE_TUOLIDUO = 2;
    public static int ELEC_TYPE_TSCALE = 3;
    public static int ELEC_TYPE_XK3118T1 = 4;
    public static int ELEC_TYPE_TX60 = 5;

    /**
     * 发送电子秤上的调零和去皮指令
     */
    public static int ELEC_ACLAS_SEND_CMD_ZERO = 0;
    public static int ELEC_ACLAS_SEND_CMD_PEEL = 1;

    public static int ELEC_TSCALE_SEND_CMD_ZERO = 2;
    public static int ELEC_TSCALE_SEND_CMD_PEEL = 3;

    private Context mContext;
    private UsbManager mUsbManager;
    private ElecScaleListener mElecScaleListener;
    private int currentInterfaceType = ELECSCALE_INTERFACE_USBTTY;
    private boolean bUsbReceiverRegister = false;

    private InputStream mInputStream   = null;
    private OutputStream mOutputStream = null;

    private SerialPortBase mSerialPortBase = null;
    private SerialPort mSerialPort = null;
    private String mCurrentDeviceNode = "";
    private int mCurrentIdVendor      = 0;
    private int mCurrentIdProduct     = 0;

    /**
     * mCurrentElecScaleType is set by the caller; it only decides whether startTask sends the
     * TuoLiDuo init bytes and whether dealWithData demands 24 bytes. mCurrentDataType is
     * overwritten by whichever parser last accepted a frame. It drives the no-argument zero/peel
     * calls, the XK3118T1/TX60 minimum lengths and getStableStatusFromReportString.
     */
    private int mCurrentElecScaleType = ELEC_TYPE_COMMON;                       // 决定发送初始化托利多的协议区分
    private int mCurrentDataType = ELEC_TYPE_COMMON;                            // 决定正常用秤的时候发送哪条电子秤协议

    /**
     * 报送数据到Handler处理
     */
    private static int ELECSCALE_HANDLE_REPORT_DATA              = 101;
    private static int ELECSCALE_HANDLE_REPORT_CONNECT           = 102;
    private static int ELECSCALE_HANDLE_REPORT_ELECSCALE_TYPE    = 103;

    /**
     * Bound to the Looper of the thread that constructs this object, so listener callbacks run
     * there and never on ReadThread or HeartBeatThread. A null listener silently drops the
     * message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ELECSCALE_HANDLE_REPORT_DATA) {
                if (mElecScaleListener != null) {
                    mElecScaleListener.onDataReport((String) msg.obj);
                }
            } else if (msg.what == ELECSCALE_HANDLE_REPORT_CONNECT) {
                if (mElecScaleListener != null) {
                    mElecScaleListener.onDeviceConnect(msg.arg1);
                }
            } else if (msg.what == ELECSCALE_HANDLE_REPORT_ELECSCALE_TYPE) {
                if (mElecScaleListener != null) {
                    mElecScaleListener.onDeviceElecScaleType((String) msg.obj);
                }
            } else {
                Log.w(TAG, "mHandler handleMessage message unknown.");
            }
        }
    };

    /**
     * Handler消息处理Task重新开始
     */
    private static int ELECSCALE_HANDLE_TASK_USB_ATTACHED  = 201;
    private static int ELECSCALE_HANDLE_TASK_USB_DETACHED  = 202;
    private static int ELECSCALE_HANDLE_TASK_USB_RESET     = 203;
    /**
     * Milliseconds that attach and reset requests wait in mUsbTaskHandler before they run.
     */
    private static int ELECSCALE_HANDLE_TASK_USB_DELAY_TIME = 100;
    /**
     * Requests from the USB receiver, ReadThread and HeartBeatThread all run one at a time on the
     * constructing thread. RESET stops before starting because openDataPort returns early while
     * mSerialPort is set; without the stop, the node would not be reopened.
     */
    private Handler mUsbTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ELECSCALE_HANDLE_TASK_USB_ATTACHED) {
                startTask();
            } else if (msg.what == ELECSCALE_HANDLE_TASK_USB_DETACHED) {
                stopTask();
            } else if (msg.what == ELECSCALE_HANDLE_TASK_USB_RESET) {
                stopTask();
                startTask();
            } else {
                Log.w(TAG, "mUsbTaskHandler handleMessage message unknown. msg.what: " + msg.what);
            }
        }
    };


    private UsbDeviceReceiver mUsbDeviceReceiver;
    private ReadThread mReadThread;
    private HeartBeatThread mHeartBeatThread;

    /**
     * 0x04, 0x02, 0x31, 0x30, 0x03
     */
    private byte[] initDataTuoLiDuo = new byte[] {(byte)0x04,(byte)0x02,(byte)0x31,(byte)0x30,(byte)0x03};

    /**
     * ACLAS秤发送调零和去皮时的数据值
     */
    private byte[] aclasZeroData  = new byte[] {(byte)0xfd};
    private byte[] aclasPeelData = new byte[] {(byte)0xfe};

    /**
     * 发送调零和去皮
     * #protocol: A8 FF 80 03 01 00 01 9C      调零
     * #protocol: A8 FF 80 04 01 00 84 0C      去皮
     */
    private final byte[] zeroDataProtocolTScale = new byte[] {
            (byte)0xA8, (byte)0xFF, (byte)0x80, (byte)0x03, (byte)0x01, (byte)0x00, (byte)0x01, (byte)0x9C
    };
    private final byte[] peelDataProtocolTScale = new byte[] {
            (byte)0xA8, (byte)0xFF, (byte)0x80, (byte)0x04, (byte)0x01, (byte)0x00, (byte)0x84, (byte)0x0C
    };


    /**
     * 电子秤回调接口
     */
    public interface ElecScaleListener {
        /**
         * 称重数据报送接口
         * @param value 解析后的单次数据, 定义格式: (重量)&&(单价)&&(金额)&&(状态)  00042&&00100&&000042
         */
        void onDataReport(String value);

        /**
         * 连接状态报送接口
         * @param status CONNECT_STATUS_CONNECT:           连接
         *               CONNECT_STATUS_DISCONNECT:        断开连接
         *               CONNECT_STATUS_CONNECT_NO_DATA:   已连接但未收到数据
         */
        void onDeviceConnect(int status);


        /**
         * 报送电子秤设备类型
         * @param elecscaleType ElecScale.ELECSCALE_TYPE_COMMON
         *                      ElecScale.ELECSCALE_TYPE_ACLAS
         *                      ElecScale.ELECSCALE_TYPE_TUOLIDUO
         */
        void onDeviceElecScaleType(String elecscaleType);
    }

    /**
     * 发送托利多电子秤的初始化数值
     */
    private void sendTuoLiDuoInitData() {
        // Writes the five init bytes once. An IOException is only logged, so startTask still
        // returns true.
        if (null != mOutputStream) {
            Log.d(TAG, "sendTuoLiDuoInitData --> 0x04, 0x02, 0x31, 0x33, 0x03 ");
            try {
                mOutputStream.write(initDataTuoLiDuo);
            } catch (IOException e) {
                Log.e(TAG, "sendTuoLiDuoInitData IOException");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "sendTuoLiDuoInitData mOutputStream is null, so ignore.");
        }
    }

    /**
     * 发送ACLAS电子秤的调零和去皮数值
     */
    private void sendAclasData(int sendType) {
        // Each command is a single byte. Any sendType other than the two ACLAS constants writes
        // nothing.
        if (null != mOutputStream) {
            try {
                if (ELEC_ACLAS_SEND_CMD_ZERO == sendType) {
                    mOutputStream.write(aclasZeroData);
                } else if (ELEC_ACLAS_SEND_CMD_PEEL == sendType) {
                    mOutputStream.write(aclasPeelData);
                } else {
                    Log.w(TAG, "sendAclasData sendType unknown.");
                }
            } catch (IOException e) {
                Log.e(TAG, "sendAclasData IOException");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "sendAclasData mOutputStream is null, so ignore.");
        }
    }

    /**
     * #protocol: A8 FF 80 03 01 00 01 9C      调零
     * #protocol: A8 FF 80 04 01 00 84 0C      去皮
     * TSCALE电子秤调零和去皮
     */
    private void sendTScaleData(int sendType) {
        // Writes a fixed 8-byte command. ELEC_TSCALE_SEND_CMD_* are 2 and 3, so passing the ACLAS
        // codes 0 or 1 here writes nothing.
        if (null != mOutputStream) {
            try {
                if (ELEC_TSCALE_SEND_CMD_ZERO == sendType) {
                    mOutputStream.write(zeroDataProtocolTScale);
                } else if (ELEC_TSCALE_SEND_CMD_PEEL == sendType) {
                    mOutputStream.write(peelDataProtocolTScale);
                } else {
                    Log.w(TAG, "sendTScaleData sendType unknown");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "sendTScaleData mOutputStream is null, so ignore.");
        }
    }

    /**
     * 点击Zero时调用(精确控制由调用方自行确定)
     */
    public void doElecScaleZero(int elecscaleType) {
        // Takes an ELEC_TYPE_* value, not a command code: ACLAS sends one byte, TSCALE sends the
        // 8-byte frame, and any other type only logs. No open port is required; the send helpers
        // skip the write while mOutputStream is null.
        if (ELEC_TYPE_ACLAS == elecscaleType) {
            sendAclasData(ELEC_ACLAS_SEND_CMD_ZERO);
        } else if (ELEC_TYPE_TSCALE == elecscaleType) {
            sendTScaleData(ELEC_TSCALE_SEND_CMD_ZERO);
        } else {
            Log.w(TAG, "doElecScaleZero elecscaleType: " + elecscaleType + " unknown.");
        }
    }

    /**
     * 点击Peel时调用(精确控制由调用方自行确定)
     */
    public void doElecScalePeel(int elecscaleType) {
        if (ELEC_TYPE_ACLAS == elecscaleType) {
            sendAclasData(ELEC_ACLAS_SEND_CMD_PEEL);
        } else if (ELEC_TYPE_TSCALE == elecscaleType) {
            sendTScaleData(ELEC_TSCALE_SEND_CMD_PEEL);
        } else {
            Log.w(TAG, "doElecScalePeel elecscaleType: " + elecscaleType + " unknown.");
        }
    }

    /**
     * 点击Zero时调用(不精确控制)
     */
    public void doElecScaleZero() {
        // mCurrentDataType only becomes ACLAS or TSCALE after a frame of that format has been
        // parsed. Before the first reading, or while another format is arriving, this call only
        // logs.
        int elecscaleDataType = getElecScaleDataType();
        Log.d(TAG, "doElecScaleZero data type: " + matchDataTypeIntToString(elecscaleDataType));
        if (ELEC_TYPE_ACLAS == elecscaleDataType) {
            sendAclasData(ELEC_ACLAS_SEND_CMD_ZERO);
        } else if (ELEC_TYPE_TSCALE == elecscaleDataType) {
            sendTScaleData(ELEC_TSCALE_SEND_CMD_ZERO);
        } else {
            Log.w(TAG, "doElecScaleZero current data type: " + getElecScaleDataType() + " unknown.");
        }
    }

    /**
     * 点击Peel时调用(不精确控制)
     */
    public void doElecScalePeel() {
        // Same selection as doElecScaleZero(), sending the peel command of the last parsed format.
        int elecscaleDataType = getElecScaleDataType();
        Log.d(TAG, "doElecScalePeel data type: " + matchDataTypeIntToString(elecscaleDataType));
        if (ELEC_TYPE_ACLAS == elecscaleDataType) {
            sendAclasData(ELEC_ACLAS_SEND_CMD_PEEL);
        } else if (ELEC_TYPE_TSCALE == elecscaleDataType) {
            sendTScaleData(ELEC_TSCALE_SEND_CMD_PEEL);
        } else {
            Log.w(TAG, "doElecScalePeel current data type: " + getElecScaleDataType() + " unknown.");
        }
    }

    /**
     * Only stores the context. Nothing is opened or registered until a startGetElecScaleData*
     * call.
     */
    public ElecScale(Context context) {
        mContext = context;
    }

    private boolean initService() {
        // Only fetches the system UsbManager. A failure makes the USB start paths return false
        // before the receiver is registered or a port is opened.
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        if (mUsbManager == null) {
            Log.d(TAG, "getService USB_SERVICE Fail!");
            return false;
        } else {
            Log.d(TAG, "getService USB_SERVICE Success!");
        }

        return true;
    }

    /**
     * Keeps the heartbeat in step with the link: counting runs only while connected, and a
     * disconnect resets the count. The status is stored before the message is posted, so
     * getCurrentConnectStatus already reflects it when the listener runs.
     */
    private void handleReportDeviceStatus(boolean connect) {
        if (mHeartBeatThread != null) {
            // 断开连接, 不需要判断是否有报错时长处理, 所以先将检测开关去掉
            mHeartBeatThread.setChecking(connect);
            // 将当前的报错时长默认化
            if (!connect) {
                mHeartBeatThread.defaultHeartBeatTime();
            }
        }

        // 将连接状态报送给调用方
        setCurrentConnectStatus(connect ? CONNECT_STATUS_CONNECT : CONNECT_STATUS_DISCONNECT);
        handleReportConnect(getCurrentConnectStatus());
    }

    /**
     * Returns true at once while a port is open, so a restart must first release it through
     * stopTask. Otherwise it looks up the node for the current interface and, on USB, caches the
     * node, vendor and product ids for the detach receiver. It reports "connected" as soon as a
     * path exists, before the port is opened at DEFAULT_BAUDRATE. The result depends only on
     * whether mSerialPort ended up non-null.
     */
    private boolean openDataPort() {
        if(mSerialPort != null) {
            Log.d(TAG, "openDataPort mSerialPort exist yet.");
            return true;
        }

        try {
            String deviceNodePath = null;

            // USB接口类型
            if (isInterfaceUSBTTY()) {
                // Cleared first so a failed lookup does not leave an earlier device's ids for the
                // detach receiver to match.
                clearCurrentNodesInfo();
                // 连接多次尝试方式
                ElecScaleUtil.NodesInfo nodesInfo = ElecScaleUtil.getDeviceNodeInfoTimes();
                if (nodesInfo == null) {
                    Log.w(TAG, "openDataPort ttyUSB nodesInfo is null.");
                } else {
                    Log.d(TAG, "openDataPort ttyUSB IdVendor: " + nodesInfo.idvendor +
                                               " IdVendor: " + nodesInfo.idproduct +
                                               " devicenode: " + nodesInfo.devicenode);
                    // 获取到的devicenode不为空, 更新缓存数据
                    if (nodesInfo.devicenode != null) {
                        deviceNodePath = nodesInfo.devicenode;

                        // 缓存当前的devicenode等信息
                        mCurrentDeviceNode = nodesInfo.devicenode;
                        mCurrentIdVendor   = nodesInfo.idvendor;
                        mCurrentIdProduct  = nodesInfo.idproduct;
                    }
                }
                // DB9接口类型
            } else if (isInterfaceDB9TTY()) {
                String deviceNode = Nodes.getElecScaleTTYDevice();
                if (Nodes.isNodeAbnormalString(deviceNode)) {
                    Log.w(TAG, "openDataPort ttyDB9 nodesInfo is null.");
                } else {
                    deviceNodePath = deviceNode;
                    Log.d(TAG, "openDataPort ttyDB9 deviceNodePath: " + deviceNodePath);
                }
            }

            // With no node the listener gets DISCONNECT, which also stops heartbeat counting, and
            // startTask reports failure. The report is skipped when no listener is set.
            if (deviceNodePath == null) {
                // 连接失败报送
                if (mElecScaleListener != null) {
                    handleReportDeviceStatus(false);
                }
                return false;
            }

            // 连接成功报送
            if (mElecScaleListener != null) {
                handleReportDeviceStatus(true);
            }

            // A new SerialPortBase is made on each open; releaseSerialPort closes the port through
            // this same object.
            mSerialPortBase = new SerialPortBase();
            mSerialPort = mSerialPortBase.getSerialPort(deviceNodePath, DEFAULT_BAUDRATE);
            if(mSerialPort != null) {
                mInputStream  = mSerialPort.getInputStream();
                mOutputStream = mSerialPort.getOutputStream();
            }
        } catch (SecurityException e) {
            Log.e(TAG, " openDataPort SecurityException ", e);
        } catch (IOException e) {
            Log.e(TAG, " openDataPort IOException ", e);
        }

        if (mSerialPort == null) {
            return false;
        }

        return true;
    }

    /**
     * 判断当前连接状态, 通过Usb监听接口接口连接机制不行, 使用当前的业务模式进行验证
     * @return true: 当前连接存在, false: 当前的连接已被拔离了
     */
    public boolean isDeviceConnection() {
        // DB9 counts as connected while the node lookup returns a normal string. USB defers to
        // ElecScaleUtil.
        if (isInterfaceDB9TTY()) {
            String deviceNode = Nodes.getElecScaleTTYDevice();
            return !Nodes.isNodeAbnormalString(deviceNode);
        }

        return ElecScaleUtil.isDeviceConnected();
    }

    /**
     * Stops ReadThread cooperatively: clearing the running flag ends both its loop and its sleep
     * steps, and the interrupt ends its isInterrupted check. The caller then polls isAlive at most
     * 9 times, 5 ms apart (about 45 ms), and drops the reference whether or not the thread has
     * finished.
     */
    private void stopCurrentThread() {
        if(mReadThread != null && mReadThread.isRunning()) {
            mReadThread.setRunning(false);
            mReadThread.interrupt();

            int delayValue = 9;
            do {
                SystemClock.sleep(5);
                delayValue--;
            } while (mReadThread.isAlive() && delayValue != 0);

            mReadThread = null;
        }
    }

    /**
     * Drops queued reports so readings from a previous session are not delivered after a restart
     * or stop.
     */
    private void chearCurrentHandler() {
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void startNewTask() {
        mReadThread = new ReadThread();
        mReadThread.start();
    }

    /**
     * 调用时机：连接成功 / USB重连时
     * @return true: 新任务开启成功; false: 当前未获取到WeightTty节点
     */
    public boolean startTask() {
        Log.d(TAG, "startTask ......");
        chearCurrentHandler();
        // The old reader is replaced only after the port opens. With a port already open,
        // openDataPort returns true and this just starts a fresh reader on the same streams.
        if(openDataPort()) {
            stopCurrentThread();
            startNewTask();

            // Checks the configured type rather than the parsed data type, which only changes once
            // a frame has been read. The reader thread is already running when the init bytes go
            // out.
            if (ELEC_TYPE_TUOLIDUO == getElecScaleType()) {
                Log.d(TAG, "startTask send TuoLiDuo init command.");
                sendTuoLiDuoInitData();
            }
        } else {
            Log.w(TAG, "startTask openDataPort fail!");
            return false;
        }

        return true;
    }

    /**
     * Closes both streams and the port, and nulls mSerialPort so the next openDataPort opens the
     * node again. On USB the cached ids are cleared first, so a later detach is not matched to the
     * released device.
     */
    public void releaseSerialPort() {
        if (isInterfaceUSBTTY()) {
            clearCurrentNodesInfo();
        }

        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }

            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException e) {
            Log.d(TAG, "releaseSerialPort IO error.");
        }

        if (mSerialPortBase != null) {
            mSerialPortBase.closeSerialPort();
        }

        mSerialPort = null;
    }

    /**
     * 调用时机 : USB拔出时
     */
    private void stopTask() {
        // Order matters: the reader stops before its streams are closed, and queued reports are
        // dropped before the port is released.
        Log.d(TAG, "stopTask ......");
        stopCurrentThread();
        chearCurrentHandler();
        releaseSerialPort();
    }

    /**
     * Removes pending delayed attach or reset messages. Every handleUsbTask* call starts with
     * this, so only the latest request runs.
     */
    private void chearUsbTaskHandler() {
        if (null != mUsbTaskHandler) {
            mUsbTaskHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 判断当前接口信息
     * @return true: 当前为USB接口类型; false: 当前为DB9接口类型
     */
    public boolean isInterfaceUSBTTY() {
        return ELECSCALE_INTERFACE_USBTTY == getInterfaceType();
    }

    /**
     * 判断当前接口信息
     * @return true: 当前为DB9接口类型; false: 当前为USB接口类型
     */
    public boolean isInterfaceDB9TTY() {
        return ELECSCALE_INTERFACE_DB9TTY == getInterfaceType();
    }

    /**
     * 判断是否支持DB9接口
     * @return true: 支持; false: 不支持
     */
    public static boolean isSupportTtyDB9Interface() {
        // DB9 support depends only on whether Nodes reports a usable device node. Start calls
        // without an interface argument prefer DB9 when it does.
        String deviceNode = Nodes.getElecScaleTTYDevice();
        return (!Nodes.isNodeAbnormalString(deviceNode));
    }

    /**
     * 设备连接后/初始化连接时调用来建立与设备连接所用接口类型
     * @param listener 回调方法
     * @return         true: 连接成功, false: 连接设备失败
     */
    public boolean startGetElecScaleData(ElecScaleListener listener) {
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        Log.d(TAG, "startGetElecScaleData defaultType --> xmlFilePath: " + ElecScaleUtil.getXmlFilePath()
                                   + "  xmlVersion: " + ElecScaleUtil.getXmlVersion());

        // 根据当前平台来进行接口的自适配
        if (ElecScale.isSupportTtyDB9Interface()) {
            Log.d(TAG, "config interface DB9 TTY.");
            setInterfaceType(ELECSCALE_INTERFACE_DB9TTY);
        } else {
            Log.d(TAG, "config interface USB TTY.");
            setInterfaceType(ELECSCALE_INTERFACE_USBTTY);
        }

        // Stored before startTask so the connection report from openDataPort reaches this
        // listener; with a null listener that report is skipped.
        mElecScaleListener = listener;

        // 开启连接心跳检测
        startHeartBeat();

        // Only USB needs the UsbManager and the attach/detach receiver. A missing USB service
        // returns false before any port is opened, but the heartbeat thread has already been
        // started.
        if (isInterfaceUSBTTY()) {
            if (initService()) {
                registerUsbReceiver();
            } else {
                return false;
            }
        }

        if (!startTask()) {
            return false;
        }

        return true;
    }

    /**
     * 设备连接后/初始化连接时调用来建立与设备连接所用接口类型
     * @param listener 回调方法
     * @param type     ElecScale.ELEC_TYPE_COMMON   : 普通称重类型
     *                 ElecScale.ELEC_TYPE_ACLAS    : Aclas秤类型
     *                 ElecScale.ELEC_TYPE_TUOLIDUO : 托利多秤类型
     *                 ElecScale.ELEC_TYPE_TSCALE   : T Scale 秤类型
     *                 ElecScale.ELEC_TYPE_XK3118T1 : XK3118T1 秤
     *                 ElecScale.ELEC_TYPE_TX60     : TX60 秤类型
     * @return         true: 连接成功, false: 连接设备失败
     */
    public boolean startGetElecScaleData(ElecScaleListener listener, int type) {
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        Log.d(TAG, "startGetElecScaleData --> xmlFilePath: " + ElecScaleUtil.getXmlFilePath()
                                    + " --> xmlVersion: " + ElecScaleUtil.getXmlVersion() + " elecscaleType: " + type);

        // 根据当前平台来进行接口的自适配
        if (ElecScale.isSupportTtyDB9Interface()) {
            Log.d(TAG, "config interface DB9 TTY.");
            setInterfaceType(ELECSCALE_INTERFACE_DB9TTY);
        } else {
            Log.d(TAG, "config interface USB TTY.");
            setInterfaceType(ELECSCALE_INTERFACE_USBTTY);
        }

        // The type set here is kept and is not reset by stopGetElecScaleData. It decides the
        // TuoLiDuo init in startTask and the 24-byte minimum in dealWithData.
        setElecScaleType(type);
        mElecScaleListener = listener;
        // 开启连接心跳检测
        startHeartBeat();

        if (isInterfaceUSBTTY()) {
            if (initService()) {
                registerUsbReceiver();
            } else {
                return false;
            }
        }

        if (!startTask()) {
            return false;
        }

        return true;
    }

    /**
     * 设备连接后/初始化连接时调用来建立与设备连接所用接口类型
     * @param listener 回调方法
     * @param type     ElecScale.ELEC_TYPE_COMMON   : 普通称重类型
     *                 ElecScale.ELEC_TYPE_ACLAS    : Aclas秤类型
     *                 ElecScale.ELEC_TYPE_TUOLIDUO : 托利多秤类型
     *                 ElecScale.ELEC_TYPE_TSCALE   : T Scale 秤类型
     *                 ElecScale.ELEC_TYPE_XK3118T1 : XK3118T1 秤类型
     *                 ElecScale.ELEC_TYPE_TX60     : TX60 秤类型
     * @param interfaceType ElecScale.ELECSCALE_INTERFACE_USBTTY : USB接口限制
     *                      ElecScale.ELECSCALE_INTERFACE_DB9TTY : DB9接口限制
     * @return         true: 连接成功, false: 连接设备失败
     */
    public boolean startGetElecScaleData(ElecScaleListener listener, int type, int interfaceType) {
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        Log.d(TAG, "startGetElecScaleData --> xmlFilePath: " + ElecScaleUtil.getXmlFilePath()
                + " --> xmlVersion: " + ElecScaleUtil.getXmlVersion() + " elecscaleType: " + type
                + " interfaceType: " + interfaceType);

        // The interface is taken as given with no check that a DB9 node exists. A DB9 choice
        // without one fails later in openDataPort.
        setInterfaceType(interfaceType);

        setElecScaleType(type);
        mElecScaleListener = listener;
        // 开启连接心跳检测
        startHeartBeat();

        if (isInterfaceUSBTTY()) {
            if (initService()) {
                registerUsbReceiver();
            } else {
                return false;
            }
        }

        if (!startTask()) {
            return false;
        }

        return true;
    }

    /**
     * 设备连接后/初始化连接时调用来建立与设备连接所用接口类型
     * @param listener 回调方法
     * @param interfaceType ElecScale.ELECSCALE_INTERFACE_USBTTY : USB接口限制
     *                      ElecScale.ELECSCALE_INTERFACE_DB9TTY : DB9接口限制
     * @return         true: 连接成功, false: 连接设备失败
     */
    public boolean startGetElecScaleDataInterface(ElecScaleListener listener, int interfaceType) {
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        Log.d(TAG, "startGetElecScaleDataInterface --> xmlFilePath: " + ElecScaleUtil.getXmlFilePath()
                + " --> xmlVersion: " + ElecScaleUtil.getXmlVersion() + " interfaceType: " + interfaceType);

        // Leaves the scale type unchanged, so a value from an earlier setElecScaleType or start
        // call still applies.
        setInterfaceType(interfaceType);

        mElecScaleListener = listener;
        // 开启连接心跳检测
        startHeartBeat();

        if (isInterfaceUSBTTY()) {
            if (initService()) {
                registerUsbReceiver();
            } else {
                return false;
            }
        }

        if (!startTask()) {
            return false;
        }

        return true;
    }

    /**
     * 停止获取称重数据时调用
     */
    public void stopGetElecScaleData() {
        Log.d(TAG, "stopGetElecScaleData. elecscaleType: " + getElecScaleType()
                                   + " interfaceType: " + getInterfaceType());

        // The receiver is removed first so no further broadcasts queue tasks, then queued task
        // messages are cleared before stopTask. The heartbeat thread stops last and exits after
        // its current one-second sleep.
        if (isInterfaceUSBTTY()) {
            unRegisterUsbReceiver();
            deinitService();
        }

        chearUsbTaskHandler();
        stopTask();
        stopHeartBeat();
    }

    /**
     * 处理实时称重数据
     * @param value 解析后的单次数据, 定义格式: (重量)&&(单价)&&(金额)&&(状态)  00042&&00100&&000042&&[S/U]
     */
    private void handleReportData(String value) {
        // Empty strings are dropped. Every builder appends fixed template text, so real parser
        // output always passes this check.
        if (!"".equals(value)) {
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(ELECSCALE_HANDLE_REPORT_DATA, value));
            } else {
                Log.w(TAG, "handleReportData mHandler is null.");
            }
        } else {
            Log.w(TAG, "handleReportData value is null.");
        }
    }

    /**
     * 处理实时ALL为默认数值
     * @param value 默认数值, 定义格式: (重量)&&(单价)&&(金额)&&(状态)  00042&&00100&&000042
     */
    private void handleAllValueDefault(String value) {
        // Unlike handleReportData, this has no empty check. It posts DEFAULT_REPORT_DATE_VALUE or
        // the five-zero weight-only value for all-space frames.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(ELECSCALE_HANDLE_REPORT_DATA, value));
        } else {
            Log.w(TAG, "handleAllValueDefault mHandler is null.");
        }
    }

    /**
     * 处理连接状态的回调接口
     * @param status ElecScale.CONNECT_STATUS_CONNECT:         连接
     *               ElecScale.CONNECT_STATUS_DISCONNECT:      断开连接
     */
    private void handleReportConnect(int status) {
        // The status travels in arg1, which mHandler hands to onDeviceConnect.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(ELECSCALE_HANDLE_REPORT_CONNECT, status, 0));
        } else {
            Log.w(TAG, "handleReportConnect mHandler is null.");
        }
    }

    /**
     * 处理电子秤设备类型的报送
     * @param type
     */
    private void handleReportElecScaleType(String type) {
        // Posted after every accepted frame, so the listener receives the type string with each
        // reading, not only when it changes.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(ELECSCALE_HANDLE_REPORT_ELECSCALE_TYPE, type));
        } else {
            Log.w(TAG, "handleReportElecScaleType mHandler is null.");
        }
    }


    /**
     * UsbTask连接成功的延时拉起Task处理
     */
    private void handleUsbTaskAttached() {
        // 清理当前队列后执行, 防止重复
        chearUsbTaskHandler();
        // Delayed by 100 ms and deduplicated by the clear above, so several attach broadcasts in
        // quick succession produce a single startTask.
        mUsbTaskHandler.sendEmptyMessageDelayed(ELECSCALE_HANDLE_TASK_USB_ATTACHED, ELECSCALE_HANDLE_TASK_USB_DELAY_TIME);
    }

    /**
     * UsbTask断开连接时停止Task处理
     */
    private void handleUsbTaskDetached() {
        chearUsbTaskHandler();
        // Sent without delay so the port is released promptly. It still waits for any message the
        // handler is already running.
        mUsbTaskHandler.sendEmptyMessage(ELECSCALE_HANDLE_TASK_USB_DETACHED);
    }

    /**
     * 延时复位连接Task
     */
    private void handleUsbTaskReset() {
        // Called from the detach receiver, from ReadThread on an IOException and from the
        // heartbeat timeout. Clearing first merges repeated requests into one stop/start 100 ms
        // later.
        chearUsbTaskHandler();
        mUsbTaskHandler.sendEmptyMessageDelayed(ELECSCALE_HANDLE_TASK_USB_RESET, ELECSCALE_HANDLE_TASK_USB_DELAY_TIME);
    }

    /**
     * 过滤掉无效的Hex的byte类型值, 去除掉0xffffffxx多余的位操作
     * @param data 单次数值
     * @return 返回去除多余位数后的数值
     */
    private String filterHexByteToString(byte data) {
        // Masking then OR-ing with 0xFFFFFF00 forces toHexString to give eight digits, 'ffffff'
        // plus the byte, so substring(6) always yields two digits. Example: 0x05 gives 'ffffff05',
        // which returns '05'; a plain toHexString would give '5'.
        String initHex = Integer.toHexString((data & 0xFF) | 0xFFFFFF00);
        return initHex.substring(6);
    }

    /**
     * 过滤掉pattern中指定的异常数值, 替换为空
     * @param data    原始数据
     * @param pattern 需要过滤的文字正则过滤
     * @return 过滤后的字符串, data为null时返回空字符串
     */
    private String filterOutPatternString(String data, Pattern pattern) {
        // A null input becomes "", which the *ValueNull checks read as an empty field.
        if (null != data) {
            return  pattern.matcher(data).replaceAll("");
        }

        return "";
    }

    /**
     * 判断当前的返回数值中是否含有负值 0x2d(-Minus)
     * @param datas 需要解析的数据
     * @return true: 负数值; false: 正数值或无金额
     */
    private boolean isWeightValueMinus(byte[] datas) {
        return (ELECSCALA_SINGLE_DATA_VALUE_MINUS == (datas[ELECSCALE_SINGLE_DATA_INDEX_MINUS] & 0xFF));
    }

    /**
     * 单次数值中重量字段是否为 '数字0x30-0x39' / '空格0x20' / '负数0x2d'
     * @param datas 数值总数据
     * @return true    : 参数异常 无效
     *         false   : 参数正常, 有效
     */
    private boolean isWeightValueNull(byte[] datas) {
        // Reads only characters 0-4. Example: '  -  ' keeps '-' and counts as present (false); 'ab
        // ' filters to "" and returns true.
        String weight = new String(datas, ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT);
        weight = filterOutPatternString(weight,INVISABLE);
        weight = filterOutPatternString(weight,ELECSCALENUMBER);
        if ("".equals(weight)) {
            return true;
        }

        return false;
    }

    /**
     * 单次数值中单价字段是否为 '数字0x30-0x39' / '空格0x20' / '负数0x2d'
     * @param datas 数值总数据
     * @return true    : 参数异常 无效
     *         false   : 参数正常, 有效
     */
    private boolean isUnitPriceValueNull(byte[] datas) {
        // Same rule as isWeightValueNull, applied to unit price characters 7-11.
        String unit = new String(datas, ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE, ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE);
        unit = filterOutPatternString(unit, INVISABLE);
        unit = filterOutPatternString(unit, ELECSCALENUMBER);
        if ("".equals(unit)) {
            return true;
        }

        return false;
    }

    /**
     * 单次数值中金额字段是否为 '数字0x30-0x39' / '空格0x20' / '负数0x2d'
     * @param datas 数值总数据
     * @return true    : 参数异常 无效
     *         false   : 参数正常, 有效
     */
    private boolean isTotalPriceValueNull(byte[] datas) {
        // Same rule applied to the six total price characters 14-19.
        String total = new String(datas, ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE, ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE);
        total = filterOutPatternString(total, INVISABLE);
        total = filterOutPatternString(total, ELECSCALENUMBER);
        if ("".equals(total)) {
            return true;
        }

        return false;
    }

    /**
     * 单次数值中重量字段是否全部为 '空格0x20'
     * @param datas 数值总数据
     * @return true    : 参数异常 所有字符为空格
     *         false   : 参数正常, 有效;
     */
    private boolean isWeightValueSpace(byte[] datas) {
        // Compares raw bytes 0-4 with 0x20. Because 0x20 is below 0x80, signed bytes compare
        // correctly here without masking.
        for (int index = ELECSCALE_SINGLE_DATA_INDEX_WEIGHT; index < ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT; index++) {
            if (ELECSCALA_SINGLE_DATA_VALUE_SPACE != datas[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * 单次数值中单价字段是否全部为 '空格0x20'
     * @param datas 数值总数据
     * @return true    : 参数异常 所有字符为空格
     *         false   : 参数正常, 有效
     */
    private boolean isUnitPriceValueSpace(byte[] datas) {
        // Checks bytes 7-11, the unit price field.
        for (int index = ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE; index < ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE + ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE; index++) {
            if (ELECSCALA_SINGLE_DATA_VALUE_SPACE != datas[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * 单次数值中金额字段是否全部为 '空格0x20'
     * @param datas 数值总数据
     * @return true    : 参数异常 所有字符为空格
     *         false   : 参数正常, 有效
     */
    private boolean isTotalPriceValueSpace(byte[] datas) {
        // Checks bytes 14-19, the total price field.
        for (int index = ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE; index < ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE + ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE; index++) {
            if (ELECSCALA_SINGLE_DATA_VALUE_SPACE != datas[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获取实时数值的重量字段
     * (重量)&&(单价)&&(金额)&&(状态)  00042&&00100&&000042
     * @param original 实时数值的数据
     * @return 重量的字段值{00042}
     */
    public String getWeightFromReportString(String original) {
        // Splits on '&&', which has no regex metacharacters. '00042&&00100&&000042' gives
        // ['00042', '00100', '000042']. A report without '&&', such as an XK3118T1 one, comes back
        // whole as the weight; original must not be null.
        String[] splitDatas = original.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        if (splitDatas.length > ELECSCALE_SPLIT_ARRAY_WEIGHT) {
            return splitDatas[ELECSCALE_SPLIT_ARRAY_WEIGHT];
        }

        return "";
    }

    /**
     * 获取实时数值的单价字段
     * (重量)&&(单价)&&(金额)&&(状态)  00042&&00100&&000042
     * @param original 实时数值的数据
     * @return 单价的字段值{00100}
     */
    public String getUnitPriceFromReportString(String original) {
        // A weight-only zero report '00000' from handleAllValueDefault has one part, so this
        // returns "".
        String[] splitDatas = original.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        if (splitDatas.length > ELECSCALE_SPLIT_ARRAY_UNITPRICE) {
            return splitDatas[ELECSCALE_SPLIT_ARRAY_UNITPRICE];
        }

        return "";
    }

    /**
     * 获取实时数值的金额字段
     * (重量)&&(单价)&&(金额)&&(状态)  00042&&00100&&000042
     * @param original 实时数值的数据
     * @return 金额的字段值{000042}
     */
    public String getTotalPriceFromReportString(String original) {
        // Index 2 exists for every report shape except the single-part XK3118T1 and weight-only
        // zero reports, which return "".
        String[] splitDatas = original.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        if (splitDatas.length > ELECSCALE_SPLIT_ARRAY_TOTALPRICE) {
            return splitDatas[ELECSCALE_SPLIT_ARRAY_TOTALPRICE];
        }

        return "";
    }

    /**
     * 获取实时数值的重量状态(稳定/未稳定)
     * (重量)&&(单价)&&(金额)&&(状态)  00042&&00100&&000042&&S/U
     * @param original 实时数值的数据
     * @return 重量的状态{S/U}  'S'为稳定值, 'U'为不稳定值; 其他数值类型返回空字符串
     */
    public String getStableStatusFromReportString(String original) {
        // Index 3 holds the status in the Aclas, TScale and TX60 layouts. The branch depends on
        // mCurrentDataType at call time, i.e. the format of the most recent frame, not of the
        // string passed in. Example: '001234&&00000&&0000000&&S' splits into four parts and
        // returns 'S'; common, TuoLiDuo and XK3118T1 types return "".
        String[] splitDatas = original.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);

        if (mCurrentDataType == ELEC_TYPE_TSCALE) {
            if (splitDatas.length > ELECSCALE_SPLIT_ARRAY_STATUS_TSCALE) {
                return splitDatas[ELECSCALE_SPLIT_ARRAY_STATUS_TSCALE];
            }
        } else if (mCurrentDataType == ELEC_TYPE_ACLAS) {
            if (splitDatas.length > ELECSCALE_SPLIT_ARRAY_STATUS) {
                return splitDatas[ELECSCALE_SPLIT_ARRAY_STATUS];
            }
        } else if (mCurrentDataType == ELEC_TYPE_TX60) {
            if (splitDatas.length > ELECSCALE_SPLIT_ARRAY_STATUS) {
                return splitDatas[ELECSCALE_SPLIT_ARRAY_STATUS];
            }
        }

        return "";
    }

    /**
     * 根据当前的单次数值, 生产格式化的字段列表 (重量)&&(单价)&&(金额)
     * @param datas      数值总数据
     * @param onlyWeight true: 只有重量, 此时默认 金额/单价都补0; false: 正常的数值格式
     * @return 格式后的字段信息 (重量)&&(单价)&&(金额)
     *         注: 当前处理步骤数值已经是按照正常流程处理
     */
    private String generateReportString(byte[] datas, boolean onlyWeight) {
        String weight = new String(datas, ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT);
        // The cleaned weight is left-padded with template zeros, and the template from index 5 is
        // appended, so the result is always 20 characters. Example: weight bytes '   42' clean to
        // '42', become '000' + '42' = '00042', then '&&00000&&000000' is appended.
        weight = filterOutPatternString(weight, INVISABLE);

        // 重量数值的截取和拼接
        String retValue = DEFAULT_REPORT_DATE_VALUE.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_WEIGHT + ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT - weight.length()) + weight;
        retValue = retValue + DEFAULT_REPORT_DATE_VALUE.substring(ELECSCALE_SINGLE_DATA_INDEX_SPACE_1, ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL);
        // onlyWeight must be true for 7-byte weight-only frames: reading positions 7-19 of such an
        // array would throw.
        if (!onlyWeight) {
            String uintPrice = new String(datas, ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE, ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE);
            uintPrice = filterOutPatternString(uintPrice, INVISABLE);

            String totalPrice = new String(datas, ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE, ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE);
            totalPrice = filterOutPatternString(totalPrice, INVISABLE);

            // Cuts the string back to just before the unit price digits and appends them, then
            // does the same for the total. Example: unit '  100' becomes '100', and substring(0,
            // 9) gives '00042&&00' + '100'. After '&&000000' is added, a total of '42' cuts at 18,
            // giving '00042&&00100&&000042'.
            retValue = retValue.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE +
                                                                              ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE - uintPrice.length()) + uintPrice;
            retValue = retValue + DEFAULT_REPORT_DATE_VALUE.substring(ELECSCALE_SINGLE_DATA_INDEX_SPACE_2, ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL);
            retValue = retValue.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE +
                                                                              ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE - totalPrice.length()) + totalPrice;
        }
        return retValue;
    }

    /**
     * 正常读取到电子秤的定长字符串时, 调用解析(约定长度为22个长度)
     * @param datas 读取到的字符串数值
     */
    private void doWithSingleData(byte[] datas) {
        // Accepts only 22-byte frames; dealWithData always passes a copy of exactly that size. A
        // reading is posted only when weight, unit price and total each keep a digit or sign.
        // Unlike the other parsers, this one does not update mCurrentDataType.
        int dataLen = datas.length;

        if (ELECSCALE_SINGLE_DATA_LENGTH_TOTAL != dataLen) {
            Log.d(TAG, "doWithSingleData data length should be:(" + ELECSCALE_SINGLE_DATA_LENGTH_TOTAL + ") but is: (" + dataLen + ")");
            return;
        }

        // 当数值存在任意项为空(包括"空格")时, 认定为乱码, 不处理
        if (isWeightValueNull(datas) || isUnitPriceValueNull(datas) || isTotalPriceValueNull(datas)) {
            // 判断如果当前重量,及重量的单价/金额都是空格字符串, 即空格的'0x20', 兼容MaiKun秤, MaiKun秤读取到秤盘无物品时会传递"全空格"导致误判乱码机制
            if (isWeightValueSpace(datas) && isUnitPriceValueSpace(datas) && isTotalPriceValueSpace(datas)) {
                Log.d(TAG, "doWithSingleData Weight & Price Value all 0x20, compliant with MaiKun report zero.");
                handleAllValueDefault(DEFAULT_REPORT_DATE_VALUE);
                handleReportElecScaleType(ELECSCALE_TYPE_COMMON);
            } else {
                // Frames where only some fields are blank post nothing, though dealWithData still
                // counts them as found and clears its buffer.
                Log.d(TAG, "doWithSingleData Weight or Price Value is Null.");
            }
            return;
        }

        // 数值解析, 回调给调用方
        String retValue = generateReportString(datas, false);
        handleReportData(retValue);
        handleReportElecScaleType(ELECSCALE_TYPE_COMMON);
    }


    // 直接接受到00033(重量) + "\n\r"
    private void doWithWeightOnlySingleData(byte[] datas) {
        // Works on the 7-byte copy whose weight is at 0-4. A blank weight posts '00000', which has
        // no '&&' parts, and either path marks the data type as COMMON.
        int dataLen = datas.length;

        if (ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL != dataLen) {
            Log.d(TAG, "doWithWeightOnlySingleData data length should be:(" + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL + ") but is: (" + dataLen + ")");
            return;
        }

        // 当重量为空(包括"空格")时, 认定为乱码, 不处理
        if (isWeightValueNull(datas)) {
            // 判断如果当前重量都是空格字符串, 即空格的'0x20', 兼容MaiKun秤, MaiKun秤读取到秤盘无物品时会传递"全空格"导致误判乱码机制
            if (isWeightValueSpace(datas)) {
                Log.d(TAG, "doWithWeightOnlySingleData Weight Value all 0x20, compliant with MaiKun report zero.");
                handleAllValueDefault(DEFAULT_REPORT_WEIGHT_ONLY_DATE_VALUE);
                handleReportElecScaleType(ELECSCALE_TYPE_COMMON);
                setElecScaleDataType(ELEC_TYPE_COMMON);
            } else {
                Log.d(TAG, "doWithWeightOnlySingleData Weight Value is Null.");
            }
            return;
        }

        // 数值解析, 回调给调用方
        String retValue = generateReportString(datas, true);
        handleReportData(retValue);
        handleReportElecScaleType(ELECSCALE_TYPE_COMMON);
        setElecScaleDataType(ELEC_TYPE_COMMON);
    }


    /**
     * 如果当前读取到22个长度中约定的回车换行符('\r':0x0d 和 '\n':0x0a), 间隔字段空格符('空格':0x20), 进一步确认该字符串有效
     * @param datas 读取到的字符串数值
     * @return true: 确认该字符串有效; false: 不确认当前有效
     */
    private boolean isInvalidDataLegal(byte[] datas) {
        // Returns true when the first 22 buffer positions all hold 0x0a, 0x0d, space, '-' or '0',
        // i.e. zeros and separators with no recognised frame. dealWithData then still treats the
        // scale as alive. Any other byte, including a 0x00 left by clearing, makes it false.
        for (int i = 0; i < ELECSCALE_SINGLE_DATA_LENGTH_TOTAL; i++) {
            if (ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 == (datas[i] & 0xFF) || ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 == (datas[i] & 0xFF)
                || ELECSCALA_SINGLE_DATA_VALUE_SPACE == (datas[i] & 0xFF) || ELECSCALA_SINGLE_DATA_VALUE_MINUS == (datas[i] & 0xFF)
                || ELECSCALA_SINGLE_DATA_VALUE_ZERO == (datas[i] & 0xFF)) {
                continue;
            }

            return false;
        }

        Log.d(TAG, "isInvalidDataLegal true.");
        return true;
    }


    /**
     * MaiKun秤数据解析流程结束
     */




    /**
     *  Aclas电子秤数据格式解析开始
     */


    private boolean isAclasDataLarger100KG(byte[] data) {
        // A '.' at index 7 instead of 6 means three integer digits, which selects the wider kg
        // field in generateAclasReportString.
        return ELEC_ACLAS_DATA_DOG == (data[ELEC_ACLAS_DATA_INDEX_DOG_1] & 0xFF);
    }

    private boolean isAclasDataLarger100KGWithOffset(byte[] data, int offset) {
        return ELEC_ACLAS_DATA_DOG == (data[offset + ELEC_ACLAS_DATA_INDEX_DOG_1] & 0xFF);
    }

    /**
     * Commas at offsets 6 and 9 mark the tj layout. The offset lets dealWithData test positions in
     * the unsliced buffer.
     */
    private boolean isAclasDataTaiwanJin(byte[] data, int offset) {
        return ELEC_ACLAS_DATA_TAIWAN_DECIMAL_POINT == (data[ELEC_ACLAS_DATA_INDEX_TAIWAN_DECIMAL_POINT_1 + offset] & 0xFF)
                && ELEC_ACLAS_DATA_TAIWAN_DECIMAL_POINT == (data[offset + ELEC_ACLAS_DATA_INDEX_TAIWAN_DECIMAL_POINT_2] & 0xFF);
    }

    /**
     * 判断重量数据是否为G: 根据第11/12位的数值
     * @param data
     * @return true: 表示当前为'G'单位; false: 表示当前不为'G'单位
     */
    private boolean isAclasDataSpecialG(byte [] data) {
        // In this layout the end bytes 0x03 0x04 appear at 11-12, and the unit is the single byte
        // at 9 (see isAclasUnitG). The comparison is unmasked, which works because both values are
        // below 0x80.
        return (ELEC_ACLAS_DATA_ELB_1 == data[ELEC_ACLES_DATA_INDEX_SPEC_ELB_1] &&
                ELEC_ACLAS_DATA_ELB_2 == data[ELEC_ACLES_DATA_INDEX_SPEC_ELB_2]);
    }

    private boolean isAclasDataSpecialGWithOffset(byte[] data, int offset) {
        return (ELEC_ACLAS_DATA_ELB_1 == (data[ELEC_ACLES_DATA_INDEX_SPEC_ELB_1 + offset] & 0xFF) &&
                ELEC_ACLAS_DATA_ELB_2 == (data[offset + ELEC_ACLES_DATA_INDEX_SPEC_ELB_2] & 0xFF));
    }

    /**
     * 判断Aclas数据的状态值是否未知, 或重量数值是否为空
     * @return true: 数据异常; false: 数据有效
     */
    private boolean isAclasDataNull(byte[] data) {
        // Rejects status bytes other than 'S', 'U' or 'F', then requires at least one digit or
        // sign among weight characters 4-9.
        if (ELEC_ACLAS_DATA_STATUS_UNSTABLE != (data[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                && ELEC_ACLAS_DATA_STATUS_STABLE != (data[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                && ELEC_ACLAS_DATA_STATUS_ERROR != (data[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)) {
            Log.w(TAG, "isAclasDataNull data status unknown --> " + (data[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF));
            return true;
        }

        String weightData = new String(data, ELEC_ACLAS_DATA_INDEX_DATA, ELEC_ACLAS_DATA_LENGTH_DATA);

        weightData = filterOutPatternString(weightData, INVISABLE);

        // Removes every character except digits, '_' and '-'.
        weightData = filterOutPatternString(weightData, ACLASELECSCALENUMBER);

        if ("".equals(weightData)) {
            return true;
        }

        return false;
    }

    /**
     * 判断当前电子秤Aclas中单位是否为'kg'
     * @param data
     * @return true: 单位当前为kg单位
     *         false: 单位当前不是kg
     */
    private boolean isAclasUnitKG(byte[] data) {
        // Tries 10-11 and then 11-12. Whitespace is removed and case ignored, so ' kg', 'KG' and
        // 'kg ' all pass.
        String unit = new String(data, ELEC_ACLAS_DATA_INDEX_UNIT, ELEC_ACLAS_DATA_LENGTH_UNIT);
        if ("kg".equalsIgnoreCase(filterOutPatternString(unit, INVISABLE))) {
            return true;
        }

        unit = new String(data, ELEC_ACLAS_DATA_INDEX_UNIT_1, ELEC_ACLAS_DATA_LENGTH_UNIT);
        if ("kg".equalsIgnoreCase(filterOutPatternString(unit, INVISABLE))) {
            return true;
        }

        return false;
    }

    /**
     * 判断当前电子秤Aclas 中是否为"sj": 表示市斤
     * @param data
     * @return true: 当前为"sj"
     */
    private boolean isAclasUnitHalfKG(byte[] data) {
        // sj is only looked for at 10-11.
        String unit = new String(data, ELEC_ACLAS_DATA_INDEX_UNIT, ELEC_ACLAS_DATA_LENGTH_UNIT);
        if ("sj".equalsIgnoreCase(filterOutPatternString(unit, INVISABLE))) {
            return true;
        }

        return false;
    }

    /**
     * 判断当前电子秤Aclas 中是否为"tj": 表示台湾斤
     * @param data
     * @return true: 当前为"tj"
     */
    private boolean isAclasUnitTaiWanJin(byte[] data) {
        // tj is only looked for at 11-12, after the comma-separated weight.
        String unit = new String(data, ELEC_ACLAS_DATA_INDEX_UNIT_1, ELEC_ACLAS_DATA_LENGTH_UNIT);
        if ("tj".equalsIgnoreCase(filterOutPatternString(unit, INVISABLE))) {
            return true;
        }

        return false;
    }

    /**
     * 判断当前Aclas秤单位是否为G
     * @param data
     * @return true: 当前为'g'
     *         false: 当前不为'g'
     */
    private boolean isAclasUnitG(byte[] data) {
        // The trimmed two-byte unit at 10-11 must be exactly 'g', so ' g' passes but 'kg' does
        // not. In the special layout the single byte at 9 is used instead.
        String datetString = "";

        if (!isAclasDataSpecialG(data)) {
            datetString = new String(data, ELEC_ACLAS_DATA_INDEX_UNIT, ELEC_ACLAS_DATA_LENGTH_UNIT);
            datetString = filterOutPatternString(datetString, INVISABLE);
        } else {
            datetString = new String(data, ELEC_ACLAS_DATA_INDEX_SPEC_UNIT, ELEC_ACLAS_DATA_LENGTH_UNIT_SPEC);
            datetString = filterOutPatternString(datetString, INVISABLE);
        }

        if ("g".equalsIgnoreCase(datetString)) {
            return true;
        }

        return false;
    }

    /**
     * Maps the status byte to 'S' or 'U'. Anything else, including the 'F' byte, becomes 'F',
     * which generateAclasReportString handles like a negative reading.
     */
    private String getAclasStatus(byte[] data) {
        String status = "";
        // 稳定状态值:
        if (ELEC_ACLAS_DATA_STATUS_STABLE == (data[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)) {
            status = "S";
        } else if (ELEC_ACLAS_DATA_STATUS_UNSTABLE == (data[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)) {
            status = "U";
        } else {
            status = "F";
        }

        return status;
    }

    /**
     * Needs both bytes: 'ST' gives 'S', 'US' gives 'U', anything else 'F'. dealWithData only
     * passes frames with one of the first two pairs.
     */
    private String getTScaleStatus(byte[] data) {
        String status = "";

        if (ELEC_TSCALE_DATA_STATUS_VALUE_S == (data[ELEC_TSCALE_DATA_INDEX_STATUS] & 0xFF)
            && ELEC_TSCALE_DATA_STATUS_VALUE_T == (data[ELEC_TSCALE_DATA_INDEX_STATUS + 1] & 0xFF)) {
            status = "S";
        } else if (ELEC_TSCALE_DATA_STATUS_VALUE_U == (data[ELEC_TSCALE_DATA_INDEX_STATUS] & 0xFF)
                && ELEC_TSCALE_DATA_STATUS_VALUE_S == (data[ELEC_TSCALE_DATA_INDEX_STATUS + 1] & 0xFF)) {
            status = "U";
        } else {
            status = "F";
        }

        return status;
    }

    private String generateAclasReportString(byte[] data) {
        String retValue = "";

        // Builds a digit string for the weight. kg readings drop the '.', so three decimals give
        // the same digits as grams (' 1.234' becomes '1234'). g readings are copied, and sj/tj
        // digits are converted to grams.
        if (isAclasUnitKG(data)) {
            if (isAclasDataLarger100KG(data)) {
                retValue = filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_KG_INTEGER, ELEC_ACLAS_DATA_LENGTH_DATA_KG_INTEGER_1), INVISABLE) +
                        filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_KG_DECIMAL_1, ELEC_ACLAS_DATA_LENGTH_DATA_KG_DECIMAL), INVISABLE);
            } else {
                retValue = filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_KG_INTEGER, ELEC_ACLAS_DATA_LENGTH_DATA_KG_INTEGER), INVISABLE) +
                        filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_KG_DECIMAL, ELEC_ACLAS_DATA_LENGTH_DATA_KG_DECIMAL), INVISABLE);
            }
        } else if (isAclasUnitG(data)) {
            if (!isAclasDataSpecialG(data)) {
                retValue = filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_G, ELEC_ACLAS_DATA_LENGTH_DATA_G), INVISABLE);
            } else {
                retValue = filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_G_SPEC, ELEC_ACLAS_DATA_LENGTH_DATA_G), INVISABLE);
            }
        } else if (isAclasUnitHalfKG(data)) {
            // The ACLASELECSCALENUMBER filter leaves only digits and signs, so BigDecimal in
            // convertSJToG can parse the halves.
            retValue = filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_SJ_INTEGER, ELEC_ACLAS_DATA_LENGTH_DATA_SJ_INTEGER), INVISABLE) +
                    filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_SJ_DECIMAL, ELEC_ACLAS_DATA_LENGTH_DATA_SJ_DECIMAL), INVISABLE);
            retValue = filterOutPatternString(retValue, ACLASELECSCALENUMBER);
            retValue = convertSJToG(retValue);
        } else if (isAclasUnitTaiWanJin(data)) {
            // The three tj pieces are joined in order, so '1,23,4' in the frame becomes '1234' for
            // convertTJToG.
            retValue = filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_TJ_INTEGER, ELEC_ACLAS_DATA_LENGTH_DATA_TJ_INTEGER), INVISABLE) +
                       filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_TJ_DECIMAL_1, ELEC_ACLAS_DATA_LENGTH_DATA_TJ_DECIMAL_1), INVISABLE) +
                       filterOutPatternString(new String(data, ELEC_ACLES_DATA_INDEX_DATA_TJ_DECIMAL_2, ELEC_ACLAS_DATA_LENGTH_DATA_TJ_DECIMAL_2), INVISABLE);
            retValue = filterOutPatternString(retValue, ACLASELECSCALENUMBER);
            retValue = convertTJToG(retValue);
        } else {
            Log.w(TAG, "generateAclasReportString Unit unknown, report origin data.");
        }

        // 补充金额/单价的数值
        String status = getAclasStatus(data);
        // Positive readings are zero-padded to six characters: '1234' becomes '00' + '1234' +
        // '&&00000&&0000000&&' + 'S' = '001234&&00000&&0000000&&S'. A '-' at index 3, or an 'F'
        // status, instead adds a leading '-' without padding, e.g. '-1234&&00000&&0000000&&F'.
        if (ELEC_ACLAS_DATA_STA1 != data[ELEC_ACLAS_DATA_INDEX_STA] && !"F".equals(status)) {
            retValue = DEFAULT_ACLAS_REPORT_DATE_VALUE.substring(0, ELEC_ACLAS_REPORT_LENGTH_WEIGHT - retValue.length()) + retValue;
            retValue = retValue + DEFAULT_ACLAS_REPORT_DATE_VALUE.substring(ELEC_ACLAS_REPORT_LENGTH_WEIGHT, ELEC_ACLAS_REPORT_INDEX_LAST);
            retValue += status;
        } else {
            retValue = "-" + retValue;
            retValue = retValue + DEFAULT_ACLAS_REPORT_DATE_VALUE.substring(ELEC_ACLAS_REPORT_LENGTH_WEIGHT, ELEC_ACLAS_REPORT_INDEX_LAST);
            retValue += status;
        }
        return retValue;
    }

    private String convertTJToG(String origin) {
        // Splits off the last digit, the two before it and the rest. Example: '1234' gives 1 × 600
        // + 23 × 37.5 + 4 × 3.75 = 1477.5, rounded half up to '1478'. Inputs shorter than four
        // characters return '0'.
        if (null == origin || origin.isEmpty() || origin.length() < 4 ) {
            return "0";
        }

        String decimalPoint_2 = origin.substring(origin.length() - 1, origin.length());
        String decimalPoint_1 = origin.substring(origin.length() - 3, origin.length() - 1);
        String integerPoint   = origin.substring(0, origin.length() - 3);

        BigDecimal decimal_2 = new BigDecimal(decimalPoint_2);
        BigDecimal decimal_1 = new BigDecimal(decimalPoint_1);
        BigDecimal integer   = new BigDecimal(integerPoint);
        BigDecimal bgValue = integer.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_TJ_VALUE_HOUR)).add(decimal_1.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_TJ_VALUE_MIN))).add(decimal_2.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_TJ_VALUE_SEC)));

        bgValue = bgValue.setScale(0, BigDecimal.ROUND_HALF_UP);
        origin = bgValue.toBigInteger().toString();

        return origin;
    }

    private String convertSJToG(String origin) {
        // The last two digits are the decimal part. Example: '1234' gives 12 × 500 + 34 × 5 =
        // 6170. Inputs shorter than three characters return '0'.
        if (null == origin || origin.isEmpty() || origin.length() < 3) {
            return "0";
        }

        String decimal = origin.substring(origin.length() - 2, origin.length());
        String integer = origin.substring(0, origin.length() - 2);

        BigDecimal bgDecimal = new BigDecimal(decimal);
        BigDecimal bgInteger = new BigDecimal(integer);

        BigDecimal bgValue = bgInteger.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_SJ_VALUE_HOUR)).add(bgDecimal.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_SJ_VALUE_MIN)));
        bgValue = bgValue.setScale(0, BigDecimal.ROUND_HALF_UP);
        origin = bgValue.toBigInteger().toString();

        return origin;
    }

    /**
     * Drops frames with a bad status, no weight digits, or a unit none of the four unit tests
     * recognise. generateAclasReportString is therefore never reached from here with an unknown
     * unit.
     */
    private void doWithAclasData(byte[] data) {
        int dataLen = data.length;

        if (ELEC_ACLAS_DATA_LENGTH_TOTAL != dataLen) {
            Log.d(TAG, "doWithAclasData data length should be:(" + ELEC_ACLAS_DATA_LENGTH_TOTAL + ") but is: (" + dataLen + ")");
            return;
        }

        // 数据异常或单位未知时, 认定为乱码, 不处理
        if (isAclasDataNull(data) || !(isAclasUnitKG(data) || isAclasUnitG(data) || isAclasUnitHalfKG(data) || isAclasUnitTaiWanJin(data))) {
            Log.d(TAG, "doWithAclasData aclas data is Null.");
            return;
        }
        // 数值解析, 回调给调用方
        String retValue = generateAclasReportString(data);

        handleReportData(retValue);
        handleReportElecScaleType(ELECSCALE_TYPE_ACLAS);
        setElecScaleDataType(ELEC_TYPE_ACLAS);
    }

    /**
     * Aclas电子秤数据格式结束
     * */



    /**
     * TuoLiDuo数据解析格式开始
     * */

    private boolean isTuoliduoWeightValueNull(byte[] datas) {
        // Same rule as isWeightValueNull, applied to weight bytes 6-10 of the 24-byte frame.
        String weight = new String(datas, ELEC_TUOLIDUO_DATA_INDEX_WEIGHT, ELEC_TUOLIDUO_DATA_LENGTH_WEIGHT);
        weight = filterOutPatternString(weight,INVISABLE);
        weight = filterOutPatternString(weight,ELECSCALENUMBER);
        if ("".equals(weight)) {
            return true;
        }

        return false;
    }

    private boolean isTuoliduoUnitPriceValueNull(byte[] datas) {
        // Checks bytes 12-16 for a digit or sign.
        String unit = new String(datas, ELEC_TUOLIDUO_DATA_INDEX_UNITPRICE, ELEC_TUOLIDUO_DATA_LENGTH_UNITPRICE);
        unit = filterOutPatternString(unit, INVISABLE);
        unit = filterOutPatternString(unit, ELECSCALENUMBER);
        if ("".equals(unit)) {
            return true;
        }

        return false;
    }

    private boolean isTuoliduoTotalPriceValueNull(byte[] datas) {
        // Checks total price bytes 19-23.
        String total = new String(datas, ELEC_TUOLIDUO_DATA_INDEX_TOTALPRICE, ELEC_TUOLIDUO_DATA_LENGTH_TOTALPRICE);
        total = filterOutPatternString(total, INVISABLE);
        total = filterOutPatternString(total, ELECSCALENUMBER);
        if ("".equals(total)) {
            return true;
        }

        return false;
    }

    private String generateTuoliduoReportString(byte[] datas) {
        // Reuses the common template and padding, so the result has the 20-character common shape
        // with no status part.
        String weight = new String(datas, ELEC_TUOLIDUO_DATA_INDEX_WEIGHT, ELEC_TUOLIDUO_DATA_LENGTH_WEIGHT);
        weight = filterOutPatternString(weight, INVISABLE);

        // The five-byte total is padded to six digits by the common template. Example: '  420'
        // becomes '420', and substring(0, 17) + '420' ends in '000420'.
        String retValue = DEFAULT_REPORT_DATE_VALUE.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_WEIGHT + ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT - weight.length()) + weight;
        retValue = retValue + DEFAULT_REPORT_DATE_VALUE.substring(ELECSCALE_SINGLE_DATA_INDEX_SPACE_1, ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL);

        // Reads from index 13, one past ELEC_TUOLIDUO_DATA_INDEX_UNITPRICE.
        String uintPrice = new String(datas, ELEC_TUOLIDUO_DATA_INDEX_UNITPRICE + 1, ELEC_TUOLIDUO_DATA_LENGTH_UNITPRICE);
        uintPrice = filterOutPatternString(uintPrice, INVISABLE);

        // The total price is the 5 bytes after the last escape.
        String totalPrice = new String(datas, ELEC_TUOLIDUO_DATA_INDEX_TOTALPRICE, ELEC_TUOLIDUO_DATA_LENGTH_TOTALPRICE);
        totalPrice = filterOutPatternString(totalPrice, INVISABLE);

        retValue = retValue.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE +
                ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE - uintPrice.length()) + uintPrice;
        retValue = retValue + DEFAULT_REPORT_DATE_VALUE.substring(ELECSCALE_SINGLE_DATA_INDEX_SPACE_2, ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL);
        retValue = retValue.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE +
                 ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE - totalPrice.length()) + totalPrice;

        return retValue;
    }

    private void doWithTuoliduoData(byte[] datas) {
        int dataLen = datas.length;

        // There is no all-spaces case here: any blank field drops the frame.
        if (ELEC_TUOLIDUO_DATA_LENGTH_TOTAL != dataLen) {
            Log.d(TAG, "doWithTuoliduoData data length should be:(" + ELEC_TUOLIDUO_DATA_LENGTH_TOTAL + ") but is: (" + dataLen + ")");
            return;
        }

        // 当数值存在任意项为空(包括"空格")时, 认定为乱码, 不处理
        if (isTuoliduoWeightValueNull(datas) || isTuoliduoUnitPriceValueNull(datas) || isTuoliduoTotalPriceValueNull(datas)) {
            Log.d(TAG, "doWithTuoliduoData Weight or Price Value is Null.");
            return;
        }

        // 数值解析, 回调给调用方
        String retValue = generateTuoliduoReportString(datas);

        handleReportData(retValue);
        handleReportElecScaleType(ELECSCALE_TYPE_TUOLIDUO);
        setElecScaleDataType(ELEC_TYPE_TUOLIDUO);
    }

    /**
     * TuoLiDuo数据解析格式结束
     * */



    /**
     *  电子秤T Scale数据解析开始
     */

    private boolean isTScaleKGUnitWithOffset(byte[] datas, int offset) {
        // Only checks for the '.' at 15; the 'kg' text itself is checked later by isTScaleKgUnit.
        return ELEC_TSCALE_DATA_DOG == (datas[offset + ELEC_TSCALE_DATA_INDEX_DOG] & 0xFF);
    }


    // 重量单位目前仅是kg
    private boolean isTScaleKgUnit(byte[] datas) {
        // Reads the unit at 19-20.
        String unit = new String(datas,ELEC_TSCALE_DATA_INDEX_UNIT, ELEC_TSCALE_DATA_UNIT_LENGTH);
        unit = filterOutPatternString(unit, INVISABLE);

        if ("kg".equalsIgnoreCase(unit)) {
            return true;
        }

        return false;
    }

    private String generateTScaleReportString(byte[] datas) {
        String retValue = "";
        String symbol  = "";
        // Without a 'kg' unit the weight stays "" and the report carries six zeros.
        if (isTScaleKgUnit(datas)) {
            retValue = new String(datas, ELEC_TSCALE_DATA_INDEX_WEIGHT_INTEGER, ELEC_TSCALE_DATA_LENGTH_INTEGER);
            retValue = filterOutPatternString(retValue, INVISABLE) + filterOutPatternString(new String(datas, ELEC_TSCALE_DATA_INDEX_WEIGHT_DECIMAL, ELEC_TSCALE_DATA_LENGTH_DECIMAL), INVISABLE);

            symbol =  filterOutPatternString(new String(datas, ELEC_TSCALE_DATA_INDEX_SYMBOL, ELEC_TSCALE_DATA_LENGTH_SYMBOL), INVISABLE);
        }

        // The sign byte at 11 is kept after whitespace removal, so a space adds nothing and '-'
        // prefixes the padded weight. Example: integer '  1' and decimals '234' give '1234', then
        // '' + '00' + '1234' + tail + 'S' = '001234&&00000&&0000000&&S'.
        String origin = symbol + DEFUALT_TSCALE_REPORT_DATA_VALUE.substring(0,ELEC_TSCALE_REPORT_WEIGHT_LENGTH - retValue.length()) + retValue;
        origin = origin + DEFUALT_TSCALE_REPORT_DATA_VALUE.substring(ELEC_TSCALE_REPORT_WEIGHT_LENGTH, ELEC_TSCALE_REPORT_INDEX_LAST);

        return origin + getTScaleStatus(datas);
    }

    private void doWithTScaleData(byte[] datas) {
        int dataLen = datas.length;
        if (ELEC_TSCALE_DATA_LENGTH_TOTAL != dataLen) {
            Log.d(TAG, "doWithTScaleData data length should be:(" + ELEC_TSCALE_DATA_LENGTH_TOTAL + ") but is: (" + dataLen + ")");
            return;
        }

        if (isTScaleDataNull(datas)) {
            Log.d(TAG, "doWithTScaleData weight value is null");
            return;
        }

        String retValue = generateTScaleReportString(datas);

        handleReportData(retValue);
        handleReportElecScaleType(ELECSCALE_TYPE_TSCALE);
        setElecScaleDataType(ELEC_TYPE_TSCALE);
    }

    private boolean isTScaleDataNull(byte[] datas) {
        // Reads the seven characters 12-18, including the '.', so a single digit or sign anywhere
        // in them is enough.
        String weight = new String(datas, ELEC_TSCALE_DATA_INDEX_WEIGHT, ELEC_TSCALE_DATA_LENGTH_WEIGHT);
        weight = filterOutPatternString(weight,INVISABLE);
        weight = filterOutPatternString(weight,ELECSCALENUMBER);
        if ("".equals(weight)) {
            return true;
        }

        return false;
    }

    /**
     *  T Scale 电子秤数据格式解析结束
     */



    /**
     *  XK3118T1 电子秤数据格式解析开始
     */

    private String generateXK3118T1ReportString(byte[] datas) {
        String retStr = DEFAULT_XK3118T1_REPORT_DATA_VALUE;

        try {
            int indexDog = -1;

            // Scans weight positions 1-7 and keeps the last '.' found.
            for (int i = ELEC_XK3118T1_DATA_INDEX_WEIGHT_1; i <= ELEC_XK3118T1_DATA_LENGTH_WEIGHT_1; i++) {
                if (ELEC_XK3118T1_DATA_DOG == ((int)datas[i] & 0xFF)) {
                    indexDog = i;
                }
            }

            // Takes three characters on each side of the point, padding with '0' outside the
            // weight field. Example: '=012.345(kg)' gives '012' + '345' = '012345'; '=12345.6'
            // gives '345' + '6' + '00' = '345600'.
            if (indexDog >= 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = indexDog - 3; i < indexDog; i++) {
                    if (i < ELEC_XK3118T1_DATA_INDEX_WEIGHT_1) {
                        sb.append('0');
                    } else {
                        sb.append((char)datas[i]);
                    }
                }

                for (int i = indexDog + 1; i < (indexDog + 4); i++) {
                    if (i < (ELEC_XK3118T1_DATA_INDEX_WEIGHT_1 + ELEC_XK3118T1_DATA_LENGTH_WEIGHT_1)) {
                        sb.append((char)datas[i]);
                    } else {
                        sb.append('0');
                    }
                }

                retStr = sb.toString();
            }
        } catch (Exception e) {
        }

        return retStr;
    }

    private void doWithXK3118T1Data(byte[] datas) {
        int dataLen = datas.length;
        if (ELEC_XK3118T1_DATA_LENGTH_TOTAL != dataLen) {
            Log.d(TAG, "doWithXK3118T1Data data length should be:(" + ELEC_XK3118T1_DATA_LENGTH_TOTAL + ") but is: (" + dataLen + ")");
            return;
        }

        if (isXK3118T1DataNull(datas)) {
            Log.d(TAG, "doWithXK3118T1Data weight value is null");
            return;
        }

        String retValue = generateXK3118T1ReportString(datas);

        handleReportData(retValue);
        handleReportElecScaleType(ELECSCALE_TYPE_XK3118T1);
        setElecScaleDataType(ELEC_TYPE_XK3118T1);
    }

    private boolean isXK3118T1DataNull(byte[] datas) {
        // Requires a digit or sign somewhere in positions 1-7.
        String weight1 = new String(datas, ELEC_XK3118T1_DATA_INDEX_WEIGHT_1, ELEC_XK3118T1_DATA_LENGTH_WEIGHT_TOTAL);
        weight1 = filterOutPatternString(weight1, INVISABLE);
        weight1 = filterOutPatternString(weight1, ELECSCALENUMBER);
        if ("".equals(weight1)) {
            return true;
        }

        return false;
    }

    /**
     *  XK3118T1 电子秤数据格式解析结束
     */



    /**
     *  TX60 电子秤数据格式解析开始
     */

    private String getTX60Status(byte[] datas) {
        // The letters 'U', 'S', 'O', 'I', 'D' and 'C' map to themselves. An unknown byte is
        // reported as 'U' and logged in two-digit hex.
        String status = "";

        if (ELEC_TX60_DATA_STATUS_U == (datas[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF)) {
            status = "U";
        } else if (ELEC_TX60_DATA_STATUS_S == (datas[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF)) {
            status = "S";
        } else if (ELEC_TX60_DATA_STATUS_O == (datas[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF)) {
            status = "O";
        } else if (ELEC_TX60_DATA_STATUS_I == (datas[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF)) {
            status = "I";
        } else if (ELEC_TX60_DATA_STATUS_D == (datas[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF)) {
            status = "D";
        } else if (ELEC_TX60_DATA_STATUS_C == (datas[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF)) {
            status = "C";
        } else {
            status = "U";
            Log.w(TAG, "getTX60Status unknown status: 0x" + filterHexByteToString(datas[ELEC_TX60_DATA_INDEX_STATUS]));
        }

        return status;
    }

    private String generateTX60ReportString(byte[] datas) {
        String retValue = "";

        // '+' prefixes '0', so an unsigned reading matches the width of the '-' case. Example:
        // weight '001250' gives '0001250'; with the tail and status this becomes
        // '0001250&&00000&&0000000&&S'. Other sign bytes cannot reach here, since dealWithData
        // requires '+' or '-'.
        if (ELEC_TX60_DATA_SYMBOL_PLUS == (datas[ELEC_TX60_DATA_INDEX_SYMBOL] & 0xFF)) {    // 正数
            String weight = new String(datas, ELEC_TX60_DATA_INDEX_WEIGHT, ELEC_TX60_DATA_LENGTH_WEIGHT);

            weight = filterOutPatternString(weight, INVISABLE);

            retValue = "0" + weight;
        } else if (ELEC_TX60_DATA_SYMBOL_MINUS == (datas[ELEC_TX60_DATA_INDEX_SYMBOL] & 0xFF)) {    // 负数
            String weight = new String(datas, ELEC_TX60_DATA_INDEX_WEIGHT, ELEC_TX60_DATA_LENGTH_WEIGHT);

            weight = filterOutPatternString(weight, INVISABLE);

            retValue = "-" + weight;
        }

        retValue = retValue + DEFAULT_TX60_REPORT_DATA_VALUE.substring(ELEC_TX60_DATA_LENGTH_WEIGHT_TOTAL, ELEC_TX60_REPORT_INDEX_LAST);

        String status = getTX60Status(datas);
        retValue = retValue + status;

        return retValue;
    }

    private void doWithTX60Data(byte[] datas) {
        int dataLen = datas.length;

        if (ELEC_TX60_DATA_LENGTH_TOTAL != dataLen) {
            Log.d(TAG, "doWithTX60Data data length should be:(" + ELEC_TX60_DATA_LENGTH_TOTAL + ") but is: (" + dataLen + ")");
            return;
        }

        if (isTX60DataNull(datas)) {
            Log.d(TAG, "doWithTX60Data weight value is null");
            return;
        }

        String retValue = generateTX60ReportString(datas);

        handleReportData(retValue);
        handleReportElecScaleType(ELECSCALE_TYPE_TX60);
        setElecScaleDataType(ELEC_TYPE_TX60);
    }

    private boolean isTX60DataNull(byte[] datas) {
        String weight = new String(datas, ELEC_TX60_DATA_INDEX_WEIGHT, ELEC_TX60_DATA_LENGTH_WEIGHT);
        weight = filterOutPatternString(weight,INVISABLE);
        weight = filterOutPatternString(weight,ELECSCALENUMBER);
        if ("".equals(weight)) {
            return true;
        }

        return false;
    }

    /**
     *  TX60 电子秤数据格式解析结束
     */


    /**
     * 对连续读取到的数值进行处理, 格式的匹配解析
     * @param originDatas
     * @param dataLen
     * @return true: 确认该字符串有效; false: 不确认当前有效
     */
    private boolean dealWithData(byte[] originDatas, int dataLen) {
        // 判断当前数据长度是否最低满足该类型数值格式的最低条件
        if (ELEC_TYPE_TUOLIDUO == getElecScaleType()) {
            // The TuoLiDuo minimum follows the configured type, while the XK3118T1 and TX60
            // minimums follow the last parsed data type. Before the first such frame, the 16-byte
            // common minimum applies.
            if (dataLen < ELECSCALE_PARSE_DATA_DEMAND_TUOLIDUO_LENGTH) {
                Log.w(TAG, "dealWithData ignore the too small 'tuoliduo' data size, data length: " + dataLen + ", parse at least("
                                           + ELECSCALE_PARSE_DATA_DEMAND_TUOLIDUO_LENGTH + ")");
                return false;
            }
        } else if (ELEC_TYPE_XK3118T1 == getElecScaleDataType()) {
            if (dataLen < ELEC_XK3118T1_DATA_LENGTH_TOTAL) {
                Log.w(TAG, "dealWithData ignore the too small 'xk3118t1' data size, data length: " + dataLen + ", parse at least("
                        + ELEC_XK3118T1_DATA_LENGTH_TOTAL + ")");
                return false;
            }
        } else if (ELEC_TYPE_TX60 == getElecScaleDataType()) {
            if (dataLen < ELEC_TX60_DATA_LENGTH_TOTAL) {
                Log.w(TAG, "dealWithData ignore the too small 'tx60' data size, data length: " + dataLen + ", parse at least("
                        + ELEC_TX60_DATA_LENGTH_TOTAL + ")");
                return false;
            }
        } else {
            if (dataLen < ELECSCALE_PARSE_DATA_DEMAND_LENGTH) {
                Log.w(TAG, "dealWithData ignore the too small 'common' data size, data length: " + dataLen + ", parse at least("
                                           + ELECSCALE_PARSE_DATA_DEMAND_LENGTH + ")");
                return false;
            }
        }

        // One scratch array per format, each sized to its frame, so every doWith* parser gets
        // exactly the length it checks.
        byte[] singleBuffer = new byte[ELECSCALE_SINGLE_DATA_LENGTH_TOTAL];
        byte[] singleDataWeightOnly = new byte[ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL];
        byte[] singleDataAclas = new byte[ELEC_ACLAS_DATA_LENGTH_TOTAL];
        byte[] singleTuolidua = new byte[ELEC_TUOLIDUO_DATA_LENGTH_TOTAL];
        byte[] singleDataTscale = new byte[ELEC_TSCALE_DATA_LENGTH_TOTAL];
        byte[] singleXK3118T1 = new byte[ELEC_XK3118T1_DATA_LENGTH_TOTAL];
        byte[] singleTX60 = new byte[ELEC_TX60_DATA_LENGTH_TOTAL];
        boolean find = false;

        int currentPos = 0;
        // Each position is tested against the formats in a fixed order, and the first match ends
        // the scan, so at most one frame is parsed per call. The bound dataLen - 21 means nothing
        // is scanned until 22 bytes are buffered. Every test reads at most 21 bytes past
        // currentPos, except TuoLiDuo, which first requires its full 24 bytes, so all reads stay
        // within the received data.
        while (currentPos < (dataLen - ELECSCALE_SINGLE_DATA_LENGTH_TOTAL + 1)) {
            // 以末尾字节的回车换行符作为数据的定位起始标识数值, 同时根据索引值的不断移动之后读取数据处理
            // 普通类型电子秤
            if (ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_INDEX_ENTER] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_INDEX_ENTER + 1] & 0xFF)
                    // 间隔项长度为2, 约定为空格值
                    && ELECSCALA_SINGLE_DATA_VALUE_SPACE == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_INDEX_SPACE_1] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_SPACE == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_INDEX_SPACE_1 + 1] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_SPACE == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_INDEX_SPACE_2] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_SPACE == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_INDEX_SPACE_2 + 1] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 != (originDatas[currentPos + ELECSCALE_SINGLE_DATA_INDEX_ENTER - 2] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 != (originDatas[currentPos + ELECSCALE_SINGLE_DATA_INDEX_ENTER - 1] & 0xFF)) {
                // Copies the 22 bytes starting at currentPos. Any leading bytes before the match
                // are simply skipped.
                for (int index = 0; index < ELECSCALE_SINGLE_DATA_LENGTH_TOTAL; index++) {
                    singleBuffer[index] = originDatas[currentPos + index];
                }

                doWithSingleData(singleBuffer);
                find = true;
                break;
                // 只接收到重量数据: 0a 0d + 5字节重量 + 0a 0d
            }
            else if (ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_1_1] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_1_2] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_2_1] & 0xFF)
                    && ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 == (originDatas[currentPos + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_2_2] & 0xFF)) {
                // The copy starts two bytes in, past the leading line break, so the 7-byte array
                // holds the five weight bytes and the closing 0x0a 0x0d.
                for (int index = 0; index < ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL; index++) {
                    singleDataWeightOnly[index] = originDatas[currentPos + index + 2];
                }

                doWithWeightOnlySingleData(singleDataWeightOnly);
                find = true;
                break;
            }
            // Aclas 秤
            else if ((ELEC_ACLAS_DATA_SLB_1 == (originDatas[currentPos + ELEC_ACLES_DATA_INDEX_SLB] & 0xFF)
                    && ELEC_ACLAS_DATA_SLB_2 == (originDatas[currentPos + ELEC_ACLES_DATA_INDEX_SLB + 1] & 0xFF)
                    && (ELEC_ACLAS_DATA_STATUS_ERROR == (originDatas[currentPos + ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                    || ELEC_ACLAS_DATA_STATUS_STABLE == (originDatas[currentPos + ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                    || ELEC_ACLAS_DATA_STATUS_UNSTABLE == (originDatas[currentPos + ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF))
                    && (ELEC_ACLAS_DATA_STA == (originDatas[currentPos + ELEC_ACLAS_DATA_INDEX_STA] & 0xFF) || ELEC_ACLAS_DATA_STA1 == (originDatas[currentPos + ELEC_ACLAS_DATA_INDEX_STA] & 0xFF))
                    && ((isAclasDataLarger100KGWithOffset(originDatas, currentPos) && ELEC_ACLAS_DATA_ELB_1 == (originDatas[currentPos + ELEC_ACLES_DATA_INDEX_ELB + 1] & 0xFF) && ELEC_ACLAS_DATA_ELB_2 == (originDatas[currentPos + ELEC_ACLES_DATA_INDEX_ELB + 2] & 0xFF))
                        || (!isAclasDataLarger100KGWithOffset(originDatas, currentPos) && ELEC_ACLAS_DATA_ELB_1 == (originDatas[currentPos + ELEC_ACLES_DATA_INDEX_ELB] & 0xFF) && ELEC_ACLAS_DATA_ELB_2 == (originDatas[currentPos + ELEC_ACLES_DATA_INDEX_ELB + 1] & 0xFF))))
                    || isAclasDataSpecialGWithOffset(originDatas, currentPos)
                    || (isAclasDataTaiwanJin(originDatas, currentPos) && ELEC_ACLAS_DATA_ELB_1 == (originDatas[currentPos + ELEC_ACLES_DATA_INDEX_ELB + 1] & 0xFF) && ELEC_ACLAS_DATA_ELB_2 == (originDatas[currentPos + ELEC_ACLES_DATA_INDEX_ELB + 2] & 0xFF)))
            {
                // Three shapes are accepted. The first checks header, status and sign, with end
                // bytes placed according to the '.' position. The second needs only the special-G
                // end bytes at 11-12, and the third only the tj commas with end bytes at 14-15;
                // neither checks the header.
                for (int index = 0; index < ELEC_ACLAS_DATA_LENGTH_TOTAL; index++) {
                    singleDataAclas[index] = originDatas[currentPos + index];
                }

                doWithAclasData(singleDataAclas);
                find = true;
                break;
            }
            // TuoLiDuo电子秤, 其帧长于 22 字节, 须整帧已收到
            else if (currentPos + ELEC_TUOLIDUO_DATA_LENGTH_TOTAL <= dataLen
                    && ELEC_TUOLIDUO_DATA_STX == (originDatas[currentPos + ELEC_TUOLIDUO_DATA_INDEX_STX] & 0xFF)
                    && (ELEC_TUOLIDUO_DATA_ESC == (originDatas[currentPos + ELEC_TUOLIDUO_DATA_INDEX_ESC_1] & 0xFF)
                    && ELEC_TUOLIDUO_DATA_ESC == (originDatas[currentPos + ELEC_TUOLIDUO_DATA_INDEX_ESC_2] & 0xFF)
                    && ELEC_TUOLIDUO_DATA_ESC == (originDatas[currentPos + ELEC_TUOLIDUO_DATA_INDEX_ESC_3] & 0xFF)
                    && ELEC_TUOLIDUO_DATA_ESC == (originDatas[currentPos + ELEC_TUOLIDUO_DATA_INDEX_ESC_4] & 0xFF))
                    && (ELEC_TUOLIDUO_DATA_STATUS_1 == (originDatas[currentPos + ELEC_TUOLIDUO_DATA_INDEX_STATUS] & 0xFF)
                    || ELEC_TUOLIDUO_DATA_STATUS_2 == (originDatas[currentPos + ELEC_TUOLIDUO_DATA_INDEX_STATUS] & 0xFF))
                    && ELEC_TUOLIDUO_DATA_ESC == (originDatas[currentPos + ELEC_TUOLIDUO_DATA_INDEX_ESC_4] & 0xFF))

            {
                // The command byte at 1 is not checked. Only the STX, the four ESC bytes and the
                // status byte identify the frame.
                for (int index = 0; index < ELEC_TUOLIDUO_DATA_LENGTH_TOTAL; index++) {
                    singleTuolidua[index] = originDatas[currentPos + index];
                }

                doWithTuoliduoData(singleTuolidua);
                find = true;
                break;
            }
            // TScale电子秤
            else if (ELEC_TSCALE_DATA_SLB_1 == (originDatas[currentPos + ELEC_TSCALE_DATA_INDEX_SLB_1] & 0xFF)
                    && ELEC_TSCALE_DATA_SLB_2 == (originDatas[currentPos + ELEC_TSCALE_DATA_INDEX_SLB_2] & 0xFF)
                    && ELEC_TSCALE_DATA_TYPE_RECEIVE == originDatas[currentPos + ELEC_TSCALE_DATA_INDEX_TYPE_RECEIVE]
                    && ((ELEC_TSCALE_DATA_STATUS_VALUE_S == originDatas[currentPos + ELEC_TSCALE_DATA_INDEX_STATUS]
                        && ELEC_TSCALE_DATA_STATUS_VALUE_T == originDatas[currentPos + ELEC_TSCALE_DATA_INDEX_STATUS + 1])
                        || (ELEC_TSCALE_DATA_STATUS_VALUE_U == originDatas[currentPos + ELEC_TSCALE_DATA_INDEX_STATUS]
                        && ELEC_TSCALE_DATA_STATUS_VALUE_S == originDatas[currentPos + ELEC_TSCALE_DATA_INDEX_STATUS + 1]))
                    && isTScaleKGUnitWithOffset(originDatas, currentPos)) {
                // TScale status bytes are compared unmasked, which works because 'S', 'T' and 'U'
                // are below 0x80. Only the '.' is required here; the 'kg' unit is not.
                for (int index = 0; index < ELEC_TSCALE_DATA_LENGTH_TOTAL; index++) {
                    singleDataTscale[index] = originDatas[currentPos + index];
                }

                doWithTScaleData(singleDataTscale);
                find = true;
                break;
            }
            // XK3118T1电子秤
            else if (ELEC_XK3118T1_DATA_EQUAL == (originDatas[currentPos + ELEC_XK3118T1_DATA_INDEX_EQUAL] & 0xFF)
                    && ELEC_XK3118T1_DATA_UNIT_START == (originDatas[currentPos + ELEC_XK3118T1_DATA_INDEX_UNIT_START] & 0xFF)
                    && ELEC_XK3118T1_DATA_UNIT_END == (originDatas[currentPos + ELEC_XK3118T1_DATA_INDEX_UNIT_END] & 0xFF)
                    && ELEC_XK3118T1_DATA_ENTER_1 == (originDatas[currentPos + ELEC_XK3118T1_DATA_INDEX_ENTER] & 0xFF)
                    && ELEC_XK3118T1_DATA_ENTER_2 == (originDatas[currentPos + ELEC_XK3118T1_DATA_INDEX_ENTER + 1] & 0xFF)) {
                // Identified by '=', the brackets around the unit and the CR LF ending. The weight
                // content is left to isXK3118T1DataNull.
                for (int index = 0; index < ELEC_XK3118T1_DATA_LENGTH_TOTAL; index++) {
                    singleXK3118T1[index] = originDatas[currentPos + index];
                }

                doWithXK3118T1Data(singleXK3118T1);
                find = true;
                break;
            }
            // TX60电子秤
            else if (ELEC_TX60_DATA_W == (originDatas[currentPos + ELEC_TX60_DATA_INDEX_W] & 0xFF)
                    && (ELEC_TX60_DATA_SYMBOL_PLUS == (originDatas[currentPos + ELEC_TX60_DATA_INDEX_SYMBOL] & 0xFF) || ELEC_TX60_DATA_SYMBOL_MINUS == (originDatas[currentPos + ELEC_TX60_DATA_INDEX_SYMBOL] & 0xFF))
                    && ELEC_TX60_DATA_ENTER_1 == (originDatas[currentPos + ELEC_TX60_DATA_INDEX_ENTER] & 0xFF)
                    && ELEC_TX60_DATA_ENTER_2 == (originDatas[currentPos + ELEC_TX60_DATA_INDEX_ENTER + 1] & 0xFF)) {
                // The status letter at 1 is not part of the test; getTX60Status maps unknown
                // letters to 'U'.
                for (int index = 0; index < ELEC_TX60_DATA_LENGTH_TOTAL; index++) {
                    singleTX60[index] = originDatas[currentPos + index];
                }

                doWithTX60Data(singleTX60);
                find = true;
                break;
            }

            // No match at this offset: slide one byte and test again, so junk before a frame costs
            // one iteration per byte.
            currentPos++;
        }

        // A found frame, even one its parser then rejected, or a buffer of only zeros and
        // separators counts as a sign of life. The heartbeat count and, on USB, the reset count go
        // back to zero, and a NO_DATA or DISCONNECT status changes back to CONNECT with one
        // report.
        if (find || isInvalidDataLegal(originDatas)) {
            if (mHeartBeatThread != null) {
                mHeartBeatThread.defaultHeartBeatTime();

                // 如果是USB接口类型, 同时将报错超时的重连时长默认化
                if (isInterfaceUSBTTY()) {
                    mHeartBeatThread.defaultUsbResetTime();
                }
            }

            if (CONNECT_STATUS_CONNECT != getCurrentConnectStatus()) {
                mCurrentConnectStatus = CONNECT_STATUS_CONNECT;
                handleReportConnect(getCurrentConnectStatus());
            }
        }
        // Returning find tells ReadThread to clear its buffer. When only isInvalidDataLegal
        // matched, the bytes stay buffered.
        return find;
    }

    /**
     * Registered on the application context and guarded by bUsbReceiverRegister, so repeated start
     * calls add only one receiver. unRegisterUsbReceiver unregisters through the same context.
     */
    private void registerUsbReceiver() {
        if (bUsbReceiverRegister) {
            Log.d(TAG, "registerUsbReceiver--> The USB receiver have been register yet.");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUsbDeviceReceiver = new UsbDeviceReceiver();
        mContext.getApplicationContext().registerReceiver(mUsbDeviceReceiver, filter);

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

    /**
     * Opens the device only to read its raw descriptors, closes it, and combines descriptor bytes
     * 13 and 12 as (b13 << 8) + b12, the little-endian bcdDevice. It returns true only when vendor
     * id, product id and that value all equal the fixed numbers below, and false if the device
     * cannot be opened.
     */
    private boolean isBcdDeviceDewo(UsbDevice device) {
        UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(device);
        if (usbDeviceConnection != null) {
            // 获取整个设备的Descriptor的集合, 第12/13字节为设备描述符中的bcdDevice
            byte[] rawDescriptors = usbDeviceConnection.getRawDescriptors();
            usbDeviceConnection.close();
            Log.d(TAG, "isBcdDeviceDewo get bcdDevice--> 0x" + Util.filterHexByteToString(rawDescriptors[13]) + Util.filterHexByteToString(rawDescriptors[12]));
            // VID:6790 PID:29987 dewo 切换的电子秤判断
            if (6790 == device.getVendorId() && 29987 == device.getProductId() && 596 == (((int)rawDescriptors[13] & 0xFF) << 8) + ((int)rawDescriptors[12] & 0xFF)) {
                return true;
            }
        } else {
            Log.w(TAG, "isBcdDeviceDewo can not get usbDeviceConnection.");
        }

        return false;
    }

    /**
     * Attach starts a task only for devices ElecScaleUtil recognises. Detach acts only when the
     * device matches the vendor/product ids cached by openDataPort; if another scale node is still
     * present, the task is reset instead of stopped and no DISCONNECT is reported.
     */
    private class UsbDeviceReceiver extends BroadcastReceiver {
        public UsbDeviceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                UsbDevice usbDevice = extras.getParcelable(UsbManager.EXTRA_DEVICE);
                if (ElecScaleUtil.isElecScaleDevice(usbDevice)) {
                    // 过滤dewo切换模式的设备
                    if (!isBcdDeviceDewo(usbDevice)) {
                        if (mElecScaleListener != null) {
                            // "Connected" is reported immediately, while the port itself opens 100
                            // ms later in startTask.
                            handleReportDeviceStatus(true);
                        }
                        // 连接成功启动Task任务
                        handleUsbTaskAttached();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                UsbDevice usbDevice = extras.getParcelable(UsbManager.EXTRA_DEVICE);

                // 电子秤设备过滤
                if (ElecScaleUtil.isElecScaleDevice(usbDevice)) {
                    // Only the device this object opened counts. Its ids were cached by
                    // openDataPort and are cleared on release.
                    if (mCurrentIdVendor == usbDevice.getVendorId() && mCurrentIdProduct == usbDevice.getProductId()) {
                        String nodeAddress = ElecScaleUtil.getDeviceNodeAddressTimes();
                        if (nodeAddress != null) {
                            // 仍有其他电子秤设备存在, 不做断开状态报送, 只复位Task
                            Log.d(TAG, "UsbDeviceReceiver DETACHED still have elecScale devices, do usb task reset.");
                            handleUsbTaskReset();
                        } else {
                            Log.d(TAG, "UsbDeviceReceiver DETACHED no elecScale devices exist.");
                            if (mElecScaleListener != null) {
                                handleReportDeviceStatus(false);
                            }
                            handleUsbTaskDetached();
                        }
                    } else {
                        Log.d(TAG, "UsbDeviceReceiver DETACHED but idVendor and idProduct not match the using cable.");
                    }
                }
            }
        }
    }

    /**
     * Reads accumulate in one 4096-byte buffer at offset bufferSize, and the whole buffer is
     * rescanned after each read. A parsed frame, or more than 2048 buffered bytes, zeroes the
     * buffer. Because of that limit, at least 2048 bytes are always free for the next read.
     */
    private class ReadThread extends Thread {
        private boolean running = true;

        private int READTHREAD_SLEEP_UNIT          = 10;
        private int READTHREAD_SLEEP_DEFAULT_VALUE = 100;
        private int READTHREAD_SLEEP_VALUE         = 30;
        private int READTHREAD_SLEEP_NO_DATA_VALUE = 60;

        private int READ_BUFFER_SIZE     = 4096;
        private int READ_VALID_BUFFER_MAX= 2048;

        @Override
        public void run() {
            super.run();

            int bufferSize = 0;
            byte[] buffer = new byte[READ_BUFFER_SIZE];

            try {
                while (!isInterrupted() && running) {
                    if (mInputStream == null) {
                        break;
                    }

                    // Polls available() instead of blocking, so setRunning(false) is noticed
                    // within one 10 ms sleep step.
                    if (mInputStream.available() > 0) {
                        int readSize = mInputStream.read(buffer, bufferSize, READ_BUFFER_SIZE - bufferSize);

                        if (readSize > 0) {
                            bufferSize += readSize;

                            // After a successful parse the whole buffer is dropped, including any
                            // bytes that followed the frame.
                            if (dealWithData(buffer, bufferSize)) {
                                for(int index = 0; index < READ_BUFFER_SIZE; index++) {
                                    buffer[index] = 0;
                                }
                                bufferSize = 0;
                            }

                            // 有效数据超过上限时清空缓冲区
                            if (bufferSize > READ_VALID_BUFFER_MAX) {
                                Log.d(TAG, "ReadThread Clear -> validBufferSize: " + bufferSize + " larger than " + READ_VALID_BUFFER_MAX);
                                for(int index = 0; index < READ_BUFFER_SIZE; index++) {
                                    buffer[index] = 0;
                                }
                                bufferSize = 0;
                            }

                            // A successful read passes through two 30 ms sleeps, so about 60 ms
                            // passes between reads.
                            doSleepCount(READTHREAD_SLEEP_VALUE);
                        }
                        doSleepCount(READTHREAD_SLEEP_VALUE);
                    } else {
                        Log.w(TAG, "ReadThread no data receive current, do loop wait...");
                        // 当前没有数据接收, 将轮询的任务时长拉伸, 防止CPU空转
                        doSleepCount(READTHREAD_SLEEP_NO_DATA_VALUE);
                    }
                }
            } catch (IOException e) {
                // 读取出错时尝试reset, 重新建立Task
                if (isInterfaceUSBTTY()) {
                    // On USB an I/O error schedules a reset through mUsbTaskHandler and the thread
                    // ends. On DB9 it just ends, and the heartbeat later reports NO_DATA.
                    handleUsbTaskReset();
                }
                Log.e(TAG, "ReadThread IOException e: ", e);
            }
        }

        /**
         * Sleeps in 10 ms steps so a stop is noticed quickly: 30 gives 3 steps and 60 gives 6. The
         * do-while always sleeps at least once.
         */
        public void doSleepCount(int sleepValue) {
            int sleepCount = sleepValue / READTHREAD_SLEEP_UNIT;
            do {
                SystemClock.sleep(READTHREAD_SLEEP_UNIT);
                sleepCount--;
            } while (sleepCount != 0 && running);
        }

        /**
         * Logs the first dumpSize bytes as two-digit hex values separated by commas.
         */
        public void dumpBuffer(byte[] data, int dumpSize) {
            if (dumpSize > 0) {
                Log.d(TAG, "dumpBuffer dumpSize: " + dumpSize);

                String dumpStr = "";
                for (int i = 0; i < dumpSize; i++) {
                    dumpStr += "0x" + Util.filterHexByteToString(data[i]) + ", ";
                }

                Log.d(TAG, "dumpBuffer buffer--> " + dumpStr);
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * Wakes every second and, only while checking is set, counts seconds since the last sign of
     * data; dealWithData resets the count. When the count exceeds 9, i.e. on the tenth silent
     * second, it reports NO_DATA and restarts the count. On USB it also schedules a reset, at most
     * 3 times, until data arrives and defaultUsbResetTime clears the tally.
     */
    private class HeartBeatThread extends Thread {
        private boolean running = true;
        private boolean checking = false;

        private int HEARTBEAT_SLEEP_VALUE          = 1000;     // 1s
        private int THRESHOLD_HEARTBEAT_DEAD       = 9;        // 9s
        private int TIME_HEARTBEAT_DEFAULT         = 0;        // 0s
        private int currentHeartBeatTime           = 0;

        private int USBRESET_TIME_DEFAULT          = 0;
        private int USBRESET_TIME_TOTAL            = 3;        // USB 尝试重连 3次
        private int currentUsbResetTime            = 0;

        @Override
        public void run() {
            super.run();
            while (running) {
                // 只有执行中的状态下才会进行上报秒数累加, 否则此处执行闲置之处
                if (checking) {
                    ++currentHeartBeatTime;
                    // 如果报错时长超过阈值, 报送无数据状态
                    if (currentHeartBeatTime > THRESHOLD_HEARTBEAT_DEAD) {
                        setCurrentConnectStatus(CONNECT_STATUS_CONNECT_NO_DATA);
                        handleReportConnect(getCurrentConnectStatus());

                        // 如果是USB接口类型, 同时进行重连阈值判断
                        if (isInterfaceUSBTTY()) {
                            // 超过阈值无数据报送时, 重新建立连接数据传输
                            if (currentUsbResetTime < USBRESET_TIME_TOTAL) {
                                currentUsbResetTime++;
                                handleUsbTaskReset();
                            }
                        }
                        currentHeartBeatTime = TIME_HEARTBEAT_DEFAULT;
                    }
                }

                SystemClock.sleep(HEARTBEAT_SLEEP_VALUE);
            }
        }

        /**
         * 重置当前的报错时长叠加值
         */
        public void defaultHeartBeatTime() {
            currentHeartBeatTime = TIME_HEARTBEAT_DEFAULT;
        }

        /**
         * 重置当前尝试重连的USB接口次数叠加值
         */
        public void defaultUsbResetTime() {
            currentUsbResetTime = USBRESET_TIME_DEFAULT;
        }

        public boolean isChecking() {
            return checking;
        }

        public boolean isRunning() {
            return running;
        }

        public void setChecking(boolean checking) {
            this.checking = checking;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * Replacing the old thread only clears its running flag. The old thread exits after its
     * current one-second sleep while the new one starts at once.
     */
    private void startHeartBeat() {
        // 先停止之前启动留下的心跳线程
        stopHeartBeat();
        mHeartBeatThread = new HeartBeatThread();
        mHeartBeatThread.start();
    }

    /**
     * The thread is not joined; it exits at its next loop check.
     */
    private void stopHeartBeat() {
        if (mHeartBeatThread != null) {
            mHeartBeatThread.setRunning(false);
            mHeartBeatThread = null;
        }
    }

    /**
     * 获取ELECSCALE XML文件路径
     * @return
     */
    public String getElecScaleXmlFilePath() {
        return ElecScaleUtil.getXmlFilePath();
    }

    /**
     * 获取ElecScale Xml文件内容版本号
     * @return
     */
    public String getElecScaleXmlVersion() {
        return ElecScaleUtil.getXmlVersion();
    }

    private void clearCurrentNodesInfo() {
        mCurrentDeviceNode = "";
        mCurrentIdVendor = 0;
        mCurrentIdProduct = 0;
    }

    /**
     * Only drops the reference; a later start fetches the UsbManager again in initService.
     */
    private void deinitService() {
        mUsbManager = null;
    }

    /**
     * 获取当前数值模式类型
     * @return
     */
    private int getElecScaleDataType() {
        return mCurrentDataType;
    }

    /**
     * 匹配当前 Int 转 String
     * @param type
     * @return
     */
    private String matchDataTypeIntToString(int type) {
        // Used only for logging. XK3118T1 and TX60 fall through to 'COMMON'.
        if (ELEC_TYPE_ACLAS == type) {
            return ELECSCALE_TYPE_ACLAS;
        } else if (ELEC_TYPE_TUOLIDUO == type) {
            return ELECSCALE_TYPE_TUOLIDUO;
        } else if (ELEC_TYPE_TSCALE == type) {
            return ELECSCALE_TYPE_TSCALE;
        }

        return ELECSCALE_TYPE_COMMON;
    }

    /**
     * 设置当前数值模式类型
     * @param type
     */
    private void setElecScaleDataType(int type) {
        // Called by each parser once it accepts a frame, except the 22-byte common parser.
        mCurrentDataType = type;
    }

    /**
     * 获取当前的电子秤硬件连接状态
     * @return CONNECT_STATUS_DISCONNECT      : 没有连接成功, 连接没有数据传输的权利
     *         CONNECT_STATUS_CONNECT         : 硬件连接成功, 硬件连接处于活动状态
     *         CONNECT_STATUS_CONNECT_NO_DATA : 硬件连接处于活动状态, 但数据没有进行正常的传输
     */
    public int getCurrentConnectStatus() {
        return mCurrentConnectStatus;
    }

    /**
     * 获取当前的电子秤类型
     * @return ElecScale.ELEC_TYPE_COMMON   : 普通称重类型
     *         ElecScale.ELEC_TYPE_ACLAS    : Aclas秤类型
     *         ElecScale.ELEC_TYPE_TUOLIDUO : 托利多秤类型
     *         ElecScale.ELEC_TYPE_TSCALE   : T Scale 秤类型
     *         ElecScale.ELEC_TYPE_XK3118T1 : XK3118T1 秤
     *         ElecScale.ELEC_TYPE_TX60     : TX60 秤
     */
    public int getElecScaleType() {
        return mCurrentElecScaleType;
    }

    /**
     * 获取当前的电子秤接口类型
     * @return ElecScale.ELECSCALE_INTERFACE_USBTTY : USB接口限制
     *         ElecScale.ELECSCALE_INTERFACE_DB9TTY : DB9接口限制
     */
    public int getInterfaceType() {
        return currentInterfaceType;
    }


    /**
     * 设置当前的电子秤硬件连接状态
     * @param status
     */
    public void setCurrentConnectStatus(int status) {
        // Writes the shared static status without notifying anyone; callers post
        // handleReportConnect themselves.
        mCurrentConnectStatus = status;
    }

    /**
     * 设置当前的电子秤类型
     * @param elecScaleType
     */
    public void setElecScaleType(int elecScaleType) {
        // The TuoLiDuo init takes effect on the next startTask, while dealWithData's minimum
        // length changes at once.
        mCurrentElecScaleType = elecScaleType;
    }

    /**
     * 设置当前的电子秤接口类型
     * @param interfaceType
     */
    public void setInterfaceType(int interfaceType) {
        // Consulted again on every open, release, reset and stop, not only when a start call
        // begins.
        currentInterfaceType = interfaceType;
    }
}

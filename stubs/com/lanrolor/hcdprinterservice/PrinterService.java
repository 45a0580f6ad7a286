/*
 * Stand-in for the machine's printer service app (package com.lanrolor.hcdprinterservice), which
 * is another app and is not rebuilt here. It keeps what it is sent, with no printer behind it,
 * and answers the getters from that state.
 */
package com.lanrolor.hcdprinterservice;

import com.lanrolor.hcdpos.printer.IPrinterManager;
import com.lanrolor.hcdpos.printer.PrinterExtraData;

import java.util.ArrayList;
import java.util.List;

public class PrinterService extends IPrinterManager.Stub {
    /** The bytes of each print call, in order. */
    public final List<byte[]> printed = new ArrayList<>();
    private int mcuStatus;
    private boolean mcuReady;
    private boolean buzzerEnable;
    private boolean feedKeyEnable;
    private int printerNum;
    private int printerLength;
    private int cutterNum;

    private boolean print(byte[] msg) {
        printed.add(msg.clone());
        printerNum++;
        printerLength += msg.length;
        return true;
    }

    @Override public int getNormalMCUChipID() { return 0; }
    @Override public int getMCUChipID() { return 0; }
    @Override public int getMCUVersion() { return 0; }
    @Override public boolean verifyMCUMagicNumber() { return true; }
    @Override public boolean doMCUCheckAndUpdate(boolean isForceUpdate) { return false; }
    @Override public boolean openCashBox(int delay) { return true; }
    @Override public boolean openBuzzer(int hz, boolean clean, int on_time, int off_time) { return buzzerEnable; }
    @Override public boolean setSpeakIO(boolean high) { return true; }
    @Override public boolean doPrint(byte[] msg) { return print(msg); }
    @Override public boolean doPrintNew(byte[] msg) { return print(msg); }
    @Override public boolean doPrintUTF8(byte[] msg) { return print(msg); }
    @Override public boolean doPrintUTF8New(byte[] msg) { return print(msg); }
    @Override public boolean doPrintUTF8NewFlag(int flag, byte[] msg) { return print(msg); }
    @Override public boolean doPrintBmp(byte[] msg) { return print(msg); }
    @Override public boolean doUsartTest(byte[] msg) { return print(msg); }
    @Override public int getMCUStatus() { return mcuStatus; }
    @Override public void setMCUStatus(int status) { mcuStatus = status; }
    @Override public boolean getMCUReady() { return mcuReady; }
    @Override public void setMCUReady(boolean ready) { mcuReady = ready; }
    @Override public int getPrinterStatus() { return 0; }
    @Override public boolean getPrinterCutterStatus() { return false; }
    @Override public int getPrinterBufferSize() { return 0; }
    @Override public int getDockHWVersion() { return 0; }
    @Override public int getFeedKeyValue() { return feedKeyEnable ? 1 : 0; }
    @Override public boolean checkMCUFileNameVersion() { return true; }
    @Override public String getPrinterVendorAndVersion() { return "stand-in"; }
    @Override public long getMCUFlashSize() { return 0; }
    @Override public boolean checkMCUFlashIntegrity() { return true; }
    @Override public int doCutterStep(boolean finalcut, int delay) { cutterNum++; return 0; }
    @Override public int getPrinterHeaterTemperature() { return 0; }
    @Override public boolean checkPrinterCutter() { return true; }
    @Override public boolean setFeedKeyEnable(boolean enable) { feedKeyEnable = enable; return true; }
    @Override public int getBuzzerEnable() { return buzzerEnable ? 1 : 0; }
    @Override public boolean setBuzzerEnable(boolean enable) { buzzerEnable = enable; return true; }
    @Override public int doCommonSetting(int action, int key) { return 0; }

    @Override
    public PrinterExtraData getPrinterExtraData() {
        return new PrinterExtraData(printerNum, printerLength, cutterNum, 0, 0, 0);
    }

    @Override
    public boolean resetPrinterExtraData() {
        printerNum = 0;
        printerLength = 0;
        cutterNum = 0;
        return true;
    }
}

package com.lanrolor.hcdpos.printer;

import com.lanrolor.hcdpos.printer.PrinterExtraData;

/**
 * The interface of the machine's printer service (package com.lanrolor.hcdprinterservice).
 */
interface IPrinterManager {
    int getNormalMCUChipID();
    int getMCUChipID();
    int getMCUVersion();
    boolean verifyMCUMagicNumber();
    boolean doMCUCheckAndUpdate(boolean isForceUpdate);
    boolean openCashBox(int delay);
    boolean openBuzzer(int hz, boolean clean, int on_time, int off_time);
    boolean setSpeakIO(boolean high);
    boolean doPrint(in byte[] msg);
    boolean doPrintNew(in byte[] msg);
    boolean doPrintUTF8(in byte[] msg);
    boolean doPrintUTF8New(in byte[] msg);
    boolean doPrintUTF8NewFlag(int flag, in byte[] msg);
    boolean doPrintBmp(in byte[] msg);
    boolean doUsartTest(in byte[] msg);
    int getMCUStatus();
    void setMCUStatus(int status);
    boolean getMCUReady();
    void setMCUReady(boolean ready);
    int getPrinterStatus();
    boolean getPrinterCutterStatus();
    int getPrinterBufferSize();
    int getDockHWVersion();
    int getFeedKeyValue();
    boolean checkMCUFileNameVersion();
    String getPrinterVendorAndVersion();
    long getMCUFlashSize();
    boolean checkMCUFlashIntegrity();
    int doCutterStep(boolean finalcut, int delay);
    int getPrinterHeaterTemperature();
    boolean checkPrinterCutter();
    boolean setFeedKeyEnable(boolean enable);
    int getBuzzerEnable();
    boolean setBuzzerEnable(boolean enable);
    int doCommonSetting(int action, int key);
    PrinterExtraData getPrinterExtraData();
    boolean resetPrinterExtraData();
}

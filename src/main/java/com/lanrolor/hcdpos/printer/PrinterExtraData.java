/*
 * Holds six printer counters and carries them across processes as a Parcelable;
 * PrinterManager.getPrinterExtraData returns one from the service. The six-argument constructor,
 * writeToParcel and the Parcel constructor all handle the fields in the same order. CREATOR is the
 * static entry Android uses to rebuild an object from a parcel.
 */
package com.lanrolor.hcdpos.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class PrinterExtraData implements Parcelable {
    private int cutterExcNum;
    private int cutterNum;
    private int coverExcNum;
    private int printerLength;
    private int printerNum;
    private int tempExcNum;

    /**
     * Android looks up this static CREATOR field by name when unparceling. newArray returns an
     * array of nulls of the requested size.
     */
    public static final Creator<PrinterExtraData> CREATOR = new Creator<PrinterExtraData>() {
        public PrinterExtraData createFromParcel(Parcel in) {
            return new PrinterExtraData(in);
        }

        public PrinterExtraData[] newArray(int size) {
            return new PrinterExtraData[size];
        }
    };

    public PrinterExtraData(int num, int length, int cutterNum, int cutterExcNum, int tempExcNum, int coverExcNum) {
        this.printerNum = num;
        this.printerLength = length;
        this.cutterNum = cutterNum;
        this.cutterExcNum = cutterExcNum;
        this.tempExcNum = tempExcNum;
        this.coverExcNum = coverExcNum;
    }

    /**
     * Leaves every counter at 0, so a default object reads as all zeros until the setters run.
     */
    public PrinterExtraData() {
    }

    /**
     * Reads the six ints in the order writeToParcel wrote them: printerNum, printerLength,
     * cutterNum, cutterExcNum, tempExcNum, coverExcNum. Reordering one side without the other
     * shifts each value into the wrong field.
     */
    protected PrinterExtraData(Parcel in) {
        this.printerNum = in.readInt();
        this.printerLength = in.readInt();
        this.cutterNum = in.readInt();
        this.cutterExcNum = in.readInt();
        this.tempExcNum = in.readInt();
        this.coverExcNum = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.printerNum);
        dest.writeInt(this.printerLength);
        dest.writeInt(this.cutterNum);
        dest.writeInt(this.cutterExcNum);
        dest.writeInt(this.tempExcNum);
        dest.writeInt(this.coverExcNum);
    }

    /**
     * Returns 0 because the parcel holds only ints and no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public int getCoverExcNum() {
        return this.coverExcNum;
    }

    public int getCutterExcNum() {
        return this.cutterExcNum;
    }

    public int getCutterNum() {
        return this.cutterNum;
    }

    public int getPrinterLength() {
        return this.printerLength;
    }

    public int getPrinterNum() {
        return this.printerNum;
    }

    public int getTempExcNum() {
        return this.tempExcNum;
    }

    public void setCoverExcNum(int num) {
        this.coverExcNum = num;
    }

    public void setCutterExcNum(int num) {
        this.cutterExcNum = num;
    }

    public void setCutterNum(int num) {
        this.cutterNum = num;
    }

    public void setPrinterLength(int length) {
        this.printerLength = length;
    }

    public void setPrinterNum(int num) {
        this.printerNum = num;
    }

    public void setTempExcNum(int num) {
        this.tempExcNum = num;
    }
}

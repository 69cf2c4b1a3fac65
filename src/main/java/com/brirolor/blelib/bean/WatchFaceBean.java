/*
 * Serializable holder for watch-face state: a count, the current code, an array of codes and two
 * long sizes, stored and returned unchanged by setters and getters, with a toString that prints
 * every field.
 */
package com.brirolor.blelib.bean;

import java.io.Serializable;
import java.util.Arrays;

public class WatchFaceBean implements Serializable {
    private long defaultDialSize;
    private long defaultPaperSize;
    /**
     * num is stored independently of watchFaceCodeArr, and nothing here keeps it equal to the
     * array's length.
     */
    private int num;
    private int currentCode;
    private int[] watchFaceCodeArr;

    public int getCurrentCode() {
        return currentCode;
    }

    public long getDefaultDialSize() {
        return defaultDialSize;
    }

    public long getDefaultPaperSize() {
        return defaultPaperSize;
    }

    public int getNum() {
        return num;
    }

    /**
     * Returns the stored array itself, so a caller that edits the result changes this bean;
     * setWatchFaceCodeArr likewise keeps the caller's array.
     */
    public int[] getWatchFaceCodeArr() {
        return watchFaceCodeArr;
    }

    public void setCurrentCode(int currentCode) {
        this.currentCode = currentCode;
    }

    public void setDefaultDialSize(long defaultDialSize) {
        this.defaultDialSize = defaultDialSize;
    }

    public void setDefaultPaperSize(long defaultPaperSize) {
        this.defaultPaperSize = defaultPaperSize;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setWatchFaceCodeArr(int[] watchFaceCodeArr) {
        this.watchFaceCodeArr = watchFaceCodeArr;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element and prints "null" when the array has not been set.
        return "WatchFaceBean{" +
                "num=" + num +
                ", currentCode=" + currentCode +
                ", watchFaceCodeArr=" + Arrays.toString(watchFaceCodeArr) +
                ", defaultPaperSize=" + defaultPaperSize +
                ", defaultDialSize=" + defaultDialSize +
                '}';
    }
}

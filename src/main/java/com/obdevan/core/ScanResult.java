package com.obdevan.core;

import com.google.zxing.BarcodeFormat;

/**
 * A decoded code: its text, raw bytes, format and the time it was scanned.
 */
public class ScanResult {

    private final String text;

    private final byte[] rawBytes;

    private final BarcodeFormat format;

    private long timestamp = System.currentTimeMillis();

    public ScanResult(String text, byte[] rawBytes, BarcodeFormat format) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.format = format;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

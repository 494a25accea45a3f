package com.quanetix.android.utility;

/**
 * One record of a DatabaseFile: its code, title and stored (compressed) bytes.
 */
public class DatabaseRec {
    private final int code;
    private final String title;
    private final byte[] data;

    public DatabaseRec(int code, String title, byte[] data) {
        this.code = code;
        this.title = title;
        this.data = data;
    }

    public int getCode()      { return code; }
    public String getTitle()  { return title; }
    public byte[] getData()   { return data; }
}

package com.quanetix.android.resource;

// one resource: its id, type, extra text and blob
public class ResourceRec {
    private final int id;
    private final String type;
    private final String extra;
    private final byte[] blob;

    public ResourceRec(int id, String type, String extra, byte[] blob) {
        this.id = id;
        this.type = type;
        this.extra = extra;
        // The blob is null when the record was read without blobs.
        this.blob = blob;
    }

    public int getId()       { return id; }
    public String getType()  { return type; }
    public String getExtra() { return extra; }
    public byte[] getBlob()  { return blob; }
}

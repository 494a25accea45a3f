package com.quanetix.android.medline;

/**
 * A format a citation can be shared in: the name the list shows, the server's format name and
 * the shared file's extension.
 */
public class MedlineFormat {
    private String displayName;
    private String format;
    private String extension;

    /**
     * There are no setters, so a format cannot change once it is listed.
     */
    public MedlineFormat(String displayName, String format, String extension) {
        this.displayName = displayName;
        this.format = format;
        this.extension = extension;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFormat() {
        return format;
    }

    public String getExtension() {
        return extension;
    }
}

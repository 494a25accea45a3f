package com.quanetix.android.alerts;

/**
 * One alert of the account's group, shown in the alerts slideshow over the category list. The
 * no-argument alert is the blank banner slide, which shows the app's own banner.
 */
public class UBAlert {
    /**
     * -1 means unset, the same value that getAlertsOfTypeAndName treats as "any".
     */
    private int type = -1;
    private int name = -1;
    private String title = null;
    private String message = null;
    private boolean errorMessage = false;

    public UBAlert() {
    }

    public UBAlert(int type, int name, String title, String message, boolean errorMessage) {
        this.type = type;
        this.name = name;
        this.title = title;
        this.message = message;
        this.errorMessage = errorMessage;
    }

    public int getType()             { return type; }
    public int getName()             { return name; }
    public String getTitle()         { return title; }
    public String getMessage()       { return message; }
    public boolean getIsErrorMessage() { return errorMessage; }

    // the blank banner slide has no text
    public boolean getIsBanner() {
        // Any alert built with a null title and a null message also counts as the banner slide.
        return title == null && message == null;
    }
}

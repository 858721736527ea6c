package g5e.pushwoosh.inapp;

import java.io.Serializable;

/**
 * Serializable because Eventer passes it as an Intent extra.
 */
public class InAppEvent implements Serializable {
    /**
     * User action with message: displayed, closed, open hyperlink
     */
    private InAppEventType mEvent;
    /**
     * Unique message identificator
     */
    private final String mCode;
    /**
     * url where message html page is deployed
     */
    private final String mUrl;
    /**
     * Messgage displayed style: full screen, top, dialog, bottom
     */
    private final InAppLayout mMode;

    /**
     * For LINK_OPENED, url is the clicked link rather than the page url.
     */
    public InAppEvent(InAppEventType event, String code, String url, InAppLayout mode) {
        super();
        this.mEvent = event;
        this.mCode = code;
        this.mUrl = url;
        this.mMode = mode;
    }

    public static enum InAppEventType {
        DISPLAYED, CLOSED, NOT_EXIST, LINK_OPENED
    }
}

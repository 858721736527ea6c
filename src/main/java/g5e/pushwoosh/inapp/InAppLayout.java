package g5e.pushwoosh.inapp;

/**
 * How a message page is shown: the whole screen, a banner at the top or bottom, or a dialog.
 */
public enum InAppLayout {
    FULLSCREEN, TOP, BOTTOM, DIALOG;

    /**
     * The server's layout string, in any case. A missing or unknown one gives FULLSCREEN.
     */
    public static InAppLayout of(String layout) {
        for (InAppLayout value : values()) {
            if (value.name().equalsIgnoreCase(layout)) {
                return value;
            }
        }
        return FULLSCREEN;
    }
}

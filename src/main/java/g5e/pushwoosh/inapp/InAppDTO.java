package g5e.pushwoosh.inapp;

import org.json.JSONObject;

/**
 * One message page: its server code, url, update time, local storage folder and layout.
 */
class InAppDTO {
    private String mCode;
    private String mUrl;
    private long mUpdated;
    private String mFolder;
    private InAppLayout mLayout;

    /**
     * Get self inapp message object from page load response json
     * @param json way out:
     * {
     *        "url": String,
     *        "code": String,
     *        "updated": long,
     *        "layout": String
     * }
     */
    public InAppDTO(JSONObject json) {
        // The opt getters never throw. Missing keys give an empty string or 0, and mFolder stays
        // null until setFolder.
        this.mCode = json.optString("code");
        this.mUrl = json.optString("url");
        this.mUpdated = json.optLong("updated");

        this.mLayout = InAppLayout.of(json.optString("layout"));
    }

    /**
     * Create self inapp message object
     * @param updated server date of update the page
     * @param folder in storage where the self inapp message is stored
     * @param layout self inapp layout expected view
     */
    public InAppDTO(String code, String url, long updated, String folder, InAppLayout layout) {
        this.mCode = code;
        this.mUrl = url;
        this.mUpdated = updated;
        this.mFolder = folder;
        this.mLayout = layout;
    }

    /**
     * Leaves every reference field null and the update time 0.
     */
    public InAppDTO() {
    }

    /**
     * Storage folder contains html and contents of the self inapp message
     */
    public String getFolder() {
        return mFolder;
    }

    /**
     * Set the folder with self inapp message html and contents
     */
    public void setFolder(String folder) {
        this.mFolder = folder;
    }

    /**
     * Url with info about the self inapp message in server
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Update date and time of html page on the server
     */
    public long getUpdated() {
        return mUpdated;
    }

    /**
     * Unique self inapp message identificator from server
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Self inapp layout view
     */
    public InAppLayout getLayout() {
        return mLayout;
    }
}

package g5e.pushwoosh.inapp;

/**
 * Javascript interface exposed to inapp message pages
 */
class InAppJSBridge {

    private WebActivity webActivity;

    /**
     * Reachable from page script as the global pushManager object.
     */
    public InAppJSBridge(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

}

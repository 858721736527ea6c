package g5e.pushwoosh.inapp;

import android.content.Context;

public class InAppFacade {

    /**
     * Starts the service that retrieves self inapp message pages
     */
    public static void checkForUpdates(Context c) {
        // Only starts the service and returns. The fetching runs there.
        InAppRetrieverService.startService(c);
    }

}

package g5e.pushwoosh.inapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Class to send eventer for callbacks about user activity and service deploy operations
 */
class Eventer {

    /**
     * When null, only the local broadcast is sent and no listener is called.
     */
    private static ArrayList<InAppEventListener> sListeners;

    /**
     * Event about user activity in self inapp message
     */
    public static void sendEvent(Context c, InAppEvent event) {
        Intent i = new Intent("actionsInAppShow");
        i.putExtra("extraEvent", event);

        // Local broadcast delivery is queued, so the direct listeners below may run before any
        // receiver sees the event.
        LocalBroadcastManager.getInstance(c).sendBroadcast(i);

        if (sListeners != null) {
            for (InAppEventListener l : sListeners) {
                l.onNewInAppEvent(event);
            }
        }
    }

    /**
     * Event about self inapp message deploy operation status, such as start, finish etc
     */
    public static void sendDeployEvent(Context c, AbsInAppDeployEvent event) {
        // Deploy events use their own action, apart from user activity events, but share the same
        // extra key.
        Intent i = new Intent("actionInAppDeploy");
        i.putExtra("extraEvent", event);

        LocalBroadcastManager.getInstance(c).sendBroadcast(i);

        if (sListeners != null) {
            for (InAppEventListener l : sListeners) {
                l.onNewDeployEvent(event);
            }
        }
    }

}

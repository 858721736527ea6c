package g5e.pushwoosh.inapp;

/**
 * Callbacks about user activity in inapp messages and about their deploy operations.
 */
public interface InAppEventListener {

    void onNewInAppEvent(InAppEvent event);

    void onNewDeployEvent(AbsInAppDeployEvent event);

}

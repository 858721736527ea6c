/*
 * Base for deploy-status events, Serializable so Eventer can put them in a broadcast Intent extra;
 * each carries one stage.
 */
package g5e.pushwoosh.inapp;

import java.io.Serializable;

public abstract class AbsInAppDeployEvent implements Serializable {
    private final DeployEventType mEventType;

    public AbsInAppDeployEvent(DeployEventType eventType) {
        mEventType = eventType;
    }

    public static enum DeployEventType {
        START_UPDATE, START_DOWNLOAD_AND_DEPLOY, DOWNLOADING, FINISH_DOWNLOAD, DEPLOYING, FINISH_DEPLOY, FINISH_UPDATE, UPDATE_FAILED
    }
}

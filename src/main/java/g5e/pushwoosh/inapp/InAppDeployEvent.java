/*
 * Deploy-status event for one message, tagged with its code beside the stage.
 */
package g5e.pushwoosh.inapp;

public class InAppDeployEvent extends AbsInAppDeployEvent {
    private String mCode;

    public InAppDeployEvent(DeployEventType eventType, String code) {
        super(eventType);
        this.mCode = code;
    }
}

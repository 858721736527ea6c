/*
 * Deploy-status event for a whole update pass, carrying three lists of messages: to download,
 * succeeded and failed.
 */
package g5e.pushwoosh.inapp;

import java.util.ArrayList;

public class InAppUpdateEvent extends AbsInAppDeployEvent {

    private ArrayList<InAppDTO> mDownloadList;
    private ArrayList<InAppDTO> mSuccess;
    private ArrayList<InAppDTO> mFailList;

    /**
     * The given list references are stored as they are.
     */
    public InAppUpdateEvent(DeployEventType eventType, ArrayList<InAppDTO> downloadList, ArrayList<InAppDTO> success, ArrayList<InAppDTO> failList) {
        super(eventType);
        this.mDownloadList = downloadList;
        this.mSuccess = success;
        this.mFailList = failList;
    }
}

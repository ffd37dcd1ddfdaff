/*
 * Holds three raw HashMaps for unsent, sent and received messages, and captures the current user's
 * UID once, when constructed.
 */
package am.imsdk.message.base;

import am.imsdk.user.UserManager;

import java.util.HashMap;

public class MessageCache {
    protected HashMap unsentMsgs;
    protected HashMap sentMsgs;
    protected HashMap receivedMsgs;
    public long myUid;

    public MessageCache() {
        this.unsentMsgs = new HashMap();
        this.sentMsgs = new HashMap();
        this.receivedMsgs = new HashMap();
        this.myUid = UserManager.getInstance().getCurrentUID();
    }
}

package am.imsdk.message.base;

import am.imsdk.user.UserManager;

import java.util.HashMap;

/**
 * Holds the current user's UID as read once at construction; later account changes are not picked
 * up.
 */
public class MessageCache {
    protected HashMap uidCache;
    protected HashMap customIdCache;
    protected HashMap sessionCache;
    public long myUid;

    public MessageCache() {
        this.uidCache = new HashMap();
        this.customIdCache = new HashMap();
        this.sessionCache = new HashMap();
        this.myUid = UserManager.getInstance().getCurrentUID();
    }
}

/*
 * Keeps an ordered collection of users for one owner as two parallel lists, numeric uids and their
 * custom user IDs, where index i of one list pairs with index i of the other. Adds, inserts and
 * replacements look up the partner ID through UserManager (insertCustomUserID tries
 * CustomerServiceManager and ServiceNumberManager first) and refuse to store a pair when either
 * half is already present. Every mutator except insertCustomUserID and setOwnerUid first compares
 * the two sizes. On a mismatch it empties both lists and fails, so broken pairing is handled by
 * starting over. A true result means the requested change was made.
 */
package am.imsdk.audio;

import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.history.RecentContacts;
import am.imsdk.persist.JsonFileStore;
import am.imsdk.servicenumber.ServiceNumberManager;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import java.util.ArrayList;

public abstract class BaseUsersMgr extends JsonFileStore
{
    /**
     * Owner whose users the lists hold. It is set through setOwnerUid, which empties both lists
     * whenever the value actually changes.
     */
    protected long ownerUid;
    // Parallel lists: uidList.get(i) belongs to customUserIDList.get(i)
    protected ArrayList uidList;
    /**
     * Entries are Strings, because getCustomUserIDAt casts them back to String.
     */
    protected ArrayList customUserIDList;
    
    /**
     * Both lists start empty and ownerUid starts at 0, so a new manager already has equal sizes.
     */
    protected BaseUsersMgr() {
        this.uidList = new ArrayList<Long>();
        this.customUserIDList = new ArrayList();
    }
    
    /**
     * Appends uid and the custom ID that UserManager reports for it at the end of the lists. It
     * returns true only when both halves are new. It rejects 0, a null or empty custom ID, and any
     * case where either half is already stored; a pair that is fully present returns false without
     * a log.
     */
    public final boolean addUid(final long uid) {
        if (uid == 0L) {
            DTLog.w("uid == 0");
            return false;
        }
        final String customUserID = UserManager.getInstance().getCustomUserID(uid);
        if (customUserID == null || customUserID.length() == 0) {
            DTLog.w("customUserID.length() == 0");
            return false;
        }
        // A size mismatch means index pairing can no longer be trusted, so both lists are wiped
        // and nothing is added to misaligned lists.
        if (this.uidList.size() != this.customUserIDList.size()) {
            this.uidList.clear();
            this.customUserIDList.clear();
            DTLog.w("add(long uid) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        // The list holds Long elements, so the long argument is boxed and matched by value.
        if (this.uidList.contains(uid)) {
            if (!this.customUserIDList.contains(customUserID)) {
                DTLog.w("!mCustomUserIDsList.contains(customUserID)");
                return false;
            }
            return false;
        }
        else {
            if (this.customUserIDList.contains(customUserID)) {
                DTLog.w("mCustomUserIDsList.contains(customUserID)");
                return false;
            }
            DTLog.d("IMBaseUsersMgr add(long uid) uid=" + uid + " customUserID=" + customUserID);
            this.uidList.add(uid);
            this.customUserIDList.add(customUserID);
            return true;
        }
    }
    
    /**
     * Same rules as addUid, but it starts from the custom ID. The ID must first pass ParamJudge's
     * format check, and the uid comes from UserManager.getUIDByCustomID.
     */
    private boolean addCustomUserID(final String customUserID) {
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(customUserID)");
            return false;
        }
        final long uid = UserManager.getInstance().getUIDByCustomID(customUserID);
        if (customUserID.length() == 0) {
            DTLog.w("customUserID.length() == 0");
            return false;
        }
        if (this.uidList.size() != this.customUserIDList.size()) {
            this.uidList.clear();
            this.customUserIDList.clear();
            DTLog.w("add(String customUserID) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        if (this.uidList.contains(uid)) {
            if (!this.customUserIDList.contains(customUserID)) {
                DTLog.w("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }
            return false;
        }
        else {
            if (this.customUserIDList.contains(customUserID)) {
                DTLog.w("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }
            DTLog.d("IMBaseUsersMgr add(String customUserID) uid=" + uid + " customUserID=" + customUserID);
            this.uidList.add(uid);
            this.customUserIDList.add(customUserID);
            return true;
        }
    }
    
    /**
     * Appends each uid of uids in order, skipping pairs already stored, and returns true if at
     * least one pair was appended. The first uid whose custom ID is empty, or whose uid and custom
     * ID are not both stored or both absent, ends the call with false; pairs appended earlier in
     * the same call stay. Example: with current [5], uids [5, 7] appends 7 and returns true, while
     * uids [5] returns false.
     */
    public final boolean addUidList(final ArrayList uids) {
        boolean isListChanged = false;
        if (uids.size() == 0) {
            return false;
        }
        if (this.uidList.size() != this.customUserIDList.size()) {
            this.uidList.clear();
            this.customUserIDList.clear();
            DTLog.w("add(ArrayList<Long> aryUIDs) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        // The raw list is cast unchecked, so a non-Long element throws ClassCastException when the
        // loop reaches it.
        for (final Long uid : (ArrayList<Long>) uids) {
            final String customUserID = UserManager.getInstance().getCustomUserID(uid);
            if (customUserID.length() == 0) {
                DTLog.w("customUserID.length() == 0");
                return false;
            }
            if (this.uidList.contains(uid)) {
                if (!this.customUserIDList.contains(customUserID)) {
                    DTLog.w("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                    return false;
                }
                continue;
            }
            else if (this.customUserIDList.contains(customUserID)) {
                DTLog.w("mCustomUserIDsList.contains(customUserID), customUserID=" + customUserID);
                return false;
            }
            else {
                DTLog.d("IMBaseUsersMgr add(ArrayList<Long> aryUIDs) uid=" + uid + " customUserID=" + customUserID);
                this.uidList.add(uid);
                this.customUserIDList.add(customUserID);
                isListChanged = true;
            }
        }
        return isListChanged;
    }
    
    /**
     * Puts customUserID at index 0 of both lists. An entry that is already stored is moved to the
     * front, and a new one is inserted there. Unlike the add methods, it does not compare list
     * sizes first.
     */
    public boolean insertCustomUserID(final String customUserID) {
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(customUserID)," + "customUserID=" + customUserID);
            return false;
        }
        if (this.customUserIDList.contains(customUserID)) {
            long uid;
            // The uid comes from CustomerServiceManager, then ServiceNumberManager, then
            // UserManager. Each fallback is tried only when the previous result is 0.
            if ((uid = CustomerServiceManager.getInstance().getUidByCustomId(customUserID)) == 0L) {
                uid = ServiceNumberManager.getInstance().getUid(customUserID);
            }
            if (uid == 0L) {
                uid = UserManager.getInstance().getUIDByCustomID(customUserID);
            }
            // Moving requires the matching uid to be stored as well; otherwise both lists stay
            // unchanged.
            if (!this.uidList.contains(uid)) {
                DTLog.w("!mUIDsList.contains(uid)" + ", uid=" + uid);
                return false;
            }
            DTLog.d("IMBaseUsersMgr insert(String customUserID) uid=" + uid + " customUserID=" + customUserID);
            // Removing and then re-adding at 0 shifts the earlier entries back by one, e.g. [a, b,
            // c] with b becomes [b, a, c]. Both lists get the same move, so their indexes stay
            // paired.
            this.customUserIDList.remove(customUserID);
            this.customUserIDList.add(0, customUserID);
            // uid is a long, not an int, so this resolves to remove(Object) with a boxed Long and
            // removes by value, not by index.
            this.uidList.remove(uid);
            this.uidList.add(0, uid);
            return true;
        }
        else {
            long uid;
            if ((uid = CustomerServiceManager.getInstance().getUidByCustomId(customUserID)) == 0L) {
                uid = ServiceNumberManager.getInstance().getUid(customUserID);
            }
            if (uid == 0L) {
                uid = UserManager.getInstance().getUIDByCustomID(customUserID);
            }
            // A new custom ID whose uid is already stored is refused, so one uid never gets a
            // second ID. After that, a uid of 0 is refused too.
            if (this.uidList.contains(uid)) {
                DTLog.w("mUIDsList.contains(uid), uid=" + uid);
                return false;
            }
            if (uid == 0L) {
                DTLog.w("uid == 0");
                return false;
            }
            DTLog.d("IMBaseUsersMgr insert(String customUserID) uid=" + uid + " customUserID=" + customUserID);
            this.customUserIDList.add(0, customUserID);
            this.uidList.add(0, uid);
            return true;
        }
    }
    
    /**
     * Returns an empty string on a size mismatch or when index is at or past the end. Unlike the
     * mutators, it only logs and leaves the lists untouched.
     */
    public final String getCustomUserIDAt(final int index) {
        if (this.customUserIDList.size() != this.uidList.size()) {
            DTLog.w("mCustomUserIDsList.size() != mUIDsList.size()");
            return "";
        }
        if (index >= this.customUserIDList.size()) {
            DTLog.w("index >= mCustomUserIDsList.size()");
            return "";
        }
        return (String) this.customUserIDList.get(index);
    }
    
    /**
     * Uses the same guards as getCustomUserIDAt, with 0 as the failure value. The stored Long is
     * unboxed on return.
     */
    private long getUidAt(final int index) {
        if (this.customUserIDList.size() != this.uidList.size()) {
            DTLog.w("mCustomUserIDsList.size() != mUIDsList.size()");
            return 0L;
        }
        if (index >= this.customUserIDList.size()) {
            DTLog.w("index >= mCustomUserIDsList.size()");
            return 0L;
        }
        return (Long) this.uidList.get(index);
    }
    
    /**
     * Removes a pair by uid, using UserManager to find the partner custom ID, and succeeds only
     * when both halves are stored. Unlike removeCustomUserID, it neither saves RecentContacts nor
     * posts a notification.
     */
    public final boolean removeUid(final long uid) {
        if (this.uidList.size() != this.customUserIDList.size()) {
            this.uidList.clear();
            this.customUserIDList.clear();
            DTLog.w("remove(long uid) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        if (uid == 0L) {
            DTLog.w("uid == 0");
            return false;
        }
        final String customUserID = UserManager.getInstance().getCustomUserID(uid);
        if (customUserID.length() == 0) {
            DTLog.w("customUserID.length() == 0");
            return false;
        }
        if (!this.uidList.contains(uid)) {
            if (this.customUserIDList.contains(customUserID)) {
                DTLog.w("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }
            return false;
        }
        else if (!this.customUserIDList.contains(customUserID)) {
            DTLog.w("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
            return false;
        }
        else {
            // Boxed to Long, so remove(Object) deletes by value rather than treating uid as an
            // index.
            this.uidList.remove(uid);
            this.customUserIDList.remove(customUserID);
            if (this.uidList.size() != this.customUserIDList.size()) {
                this.uidList.clear();
                this.customUserIDList.clear();
                DTLog.w("remove(long uid)2 mUIDsList.size() != mCustomUserIDsList.size()");
                return false;
            }
            return true;
        }
    }
    
    /**
     * Removes a pair by custom ID, with the uid taken from UserManager. On success it saves
     * RecentContacts and posts that store's changed action through DTNotificationCenter.
     */
    public final boolean removeCustomUserID(final String customUserID) {
        if (this.uidList.size() != this.customUserIDList.size()) {
            this.uidList.clear();
            this.customUserIDList.clear();
            DTLog.w("remove(String customUserID) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
            return false;
        }
        // A uid of 0 from the lookup stops the removal before the lists are touched.
        final long uid = UserManager.getInstance().getUIDByCustomID(customUserID);
        if (uid == 0L) {
            DTLog.w("uid == 0");
            return false;
        }
        if (!this.uidList.contains(uid)) {
            if (this.customUserIDList.contains(customUserID)) {
                DTLog.w("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }
            return false;
        }
        else if (!this.customUserIDList.contains(customUserID)) {
            DTLog.w("!mCustomUserIDsList.contains(customUserID), customUserID=" + customUserID);
            return false;
        }
        else {
            this.uidList.remove(uid);
            this.customUserIDList.remove(customUserID);
            if (this.uidList.size() != this.customUserIDList.size()) {
                this.uidList.clear();
                this.customUserIDList.clear();
                DTLog.w("remove(String customUserID)2 mUIDsList.size() != mCustomUserIDsList.size()");
                return false;
            }
            RecentContacts.getInstance().save();
            DTNotificationCenter.getInstance().postNotification(RecentContacts.getInstance().getChangedAction());
            return true;
        }
    }
    
    /**
     * 0 is always answered false, even if a 0 happens to be stored.
     */
    private boolean hasUid(final long uid) {
        if (uid == 0L) {
            DTLog.w("uid == 0");
            return false;
        }
        return this.uidList.contains(uid);
    }
    
    /**
     * A string that fails ParamJudge's format check gives false, with ParamJudge's lastError set,
     * even if that string is stored.
     */
    public final boolean containsCustomUserID(final String customUserID) {
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
            return false;
        }
        return this.customUserIDList.contains(customUserID);
    }
    
    /**
     * Returns true only when there was something to remove; an empty manager returns false. A size
     * mismatch still empties both lists but returns false.
     */
    public final boolean clear() {
        if (this.uidList.size() != this.customUserIDList.size()) {
            this.uidList.clear();
            this.customUserIDList.clear();
            DTLog.w("clear()2 mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        if (this.uidList.size() == 0) {
            return false;
        }
        DTLog.d("IMBaseUsersMgr clear()");
        this.uidList.clear();
        this.customUserIDList.clear();
        return true;
    }
    
    /**
     * Returns the live list, not a copy. Changing it directly can break its pairing with
     * customUserIDList.
     */
    public final ArrayList getUidList() {
        return this.uidList;
    }
    
    public final ArrayList getCustomUserIDList() {
        return this.customUserIDList;
    }
    
    /**
     * Changing to a different owner empties both lists. Setting the current owner again keeps
     * them.
     */
    public final void setOwnerUid(final long uid) {
        if (this.ownerUid == uid) {
            return;
        }
        this.ownerUid = uid;
        this.uidList.clear();
        this.customUserIDList.clear();
    }
    
    /**
     * Replaces the contents with uids in the given order and rebuilds the custom IDs through
     * UserManager. It returns false with nothing changed when uids equals the current uid list
     * element by element, including when both are empty. Example: with current [5, 7], passing [5,
     * 7] does nothing and [7, 5] rebuilds and returns true. An empty uids with a non-empty current
     * list empties both lists and returns true.
     */
    public final boolean setUidList(final ArrayList uids) {
        if (uids.size() == 0 && this.uidList.size() == 0) {
            return false;
        }
        if (this.uidList.size() == uids.size()) {
            boolean isListChanged = false;
            for (int i = 0; i < uids.size(); ++i) {
                // Long.equals compares values, so boxed uids from different lists compare
                // correctly here.
                if (!uids.get(i).equals(this.uidList.get(i))) {
                    isListChanged = true;
                    break;
                }
            }
            if (!isListChanged) {
                return false;
            }
        }
        // The old contents are gone from here on. Any failure below leaves both lists empty rather
        // than restoring them.
        this.uidList.clear();
        this.customUserIDList.clear();
        for (final Long uid : (ArrayList<Long>) uids) {
            if (uid == 0L) {
                this.uidList.clear();
                this.customUserIDList.clear();
                DTLog.w("uid == 0");
                return false;
            }
            final String customUserID = UserManager.getInstance().getCustomUserID(uid);
            if (customUserID.length() == 0) {
                this.uidList.clear();
                this.customUserIDList.clear();
                DTLog.w("customUserID.length() == 0");
                return false;
            }
            // A custom ID that appears twice aborts the whole replacement.
            if (this.customUserIDList.contains(customUserID)) {
                this.uidList.clear();
                this.customUserIDList.clear();
                DTLog.w("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }
            this.customUserIDList.add(customUserID);
        }
        // uidList is filled only after every custom ID has been resolved, by copying uids in the
        // same order, so index i of each list refers to uids.get(i).
        this.uidList.clear();
        this.uidList.addAll(uids);
        if (this.uidList.size() != this.customUserIDList.size()) {
            this.uidList.clear();
            this.customUserIDList.clear();
            DTLog.w("setUIDList(ArrayList<Long> aryUIDs) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        return true;
    }
    
    public final long getOwnerUid() {
        return this.ownerUid;
    }
}

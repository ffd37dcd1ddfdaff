/*
 * Syncs the friend list and the blacklist from the server in three ordered steps: step 1 fetches
 * the friend uids, step 2 the blacklisted uids, and step 3 looks up custom ids for any uid that
 * UserManager cannot yet map. Step 3 sends one GetUserInfo request per page and finishes when the
 * last reply arrives, or at once if nothing needs looking up. onFinish stores both fetched uid
 * lists in the local FriendList and Blacklist, which are shared singletons. The whole action needs
 * a logged-in session.
 */
package am.imsdk.relation;

import im.socket.Command;
import am.imsdk.action.Action;
import am.imsdk.audio.SessionManager;
import am.imsdk.f.relation.Blacklist;
import am.imsdk.f.relation.FriendList;
import am.imsdk.user.UserManager;
import am.imsdk.c.team.AddWhiteBlackMember;
import am.imsdk.command.team.GetListUids;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendSyncAction
  extends Action
{
  /**
   * Raw lists of boxed Long uids, filled by the replies in steps 1 and 2 and read in step 3 and in
   * onFinish.
   */
  private ArrayList friendUids = new ArrayList();
  private ArrayList blackUids = new ArrayList();
  /**
   * Counts the GetUserInfo pages still waiting for a reply. done runs when it reaches zero.
   */
  private int pendingCount = 0;
  
  public FriendSyncAction()
  {
    this.stepCount = 3;
  }
  
  @Override
  public final void checkParams()
  {
    // Without a login session no command can run, so this fails as a network error.
    if (!SessionManager.getInstance().isLogined())
    {
      DTLog.w("doneWithNetworkError");
      failWithNetworkError();
      return;
    }
  }
  
  @Override
  public final void runStep(int step)
  {
    GetListUids cmd;
    
    ArrayList needResolveUids;
    GetUserInfo getUserInfo;
    switch (step)
    {
    default: 
      break;
    case 1: 
      cmd = new GetListUids();
      cmd.commonFailedListener = new Command.CommonFailedListener() {

        @Override
        public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                long errorCode, JSONObject errorJson) {
          // A failure goes to onCommonError, and the step does not advance.
          FriendSyncAction.this.onCommonError(errorInfo);
          DTLog.w("doneWithIMSDKError!");
        }};
        cmd.recvEndListener = new Command.RecvEndListener() {

          @Override
          public void onRecvEnd(JSONObject result) throws JSONException {
            // The list must still be empty when the reply arrives; a non-empty list means uids
            // were already added, so the action fails instead of adding duplicates.
            if (FriendSyncAction.this.friendUids.size() != 0)
            {
              DTLog.w("doneWithIMSDKError!");
              FriendSyncAction.this.failWithSdkError();
            }
            else
            {
              // getJSONArray throws JSONException if uidlist is missing, and the exception leaves
              // this listener.
              JSONArray uids = result.getJSONArray("uidlist");
              for (int j = 0; j < uids.length(); j++)
              {
                long uid = uids.getLong(j);
                FriendSyncAction.this.friendUids.add(uid);
              }
              FriendSyncAction.this.nextStep();
            }
          }};  
          cmd.listType = AddWhiteBlackMember.ListType.Friends;
          cmd.send();
          break;
    case 2: 
      cmd = new GetListUids();
      cmd.commonFailedListener = new Command.CommonFailedListener() {

        @Override
        public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                long errorCode, JSONObject errorJson) {
          FriendSyncAction.this.onCommonError(errorInfo);
          DTLog.w("doneWithIMSDKError!");
        }};
        cmd.recvEndListener = new Command.RecvEndListener() {

          @Override
          public void onRecvEnd(JSONObject result) throws JSONException {
            // Same empty-list guard as step 1, here for the blacklist.
            if (FriendSyncAction.this.blackUids.size() != 0)
            {
              DTLog.w("doneWithIMSDKError!");
              FriendSyncAction.this.failWithSdkError();
            }
            else
            {
              JSONArray uids = result.getJSONArray("uidlist");
              for (int j = 0; j < uids.length(); j++)
              {
                long uid = uids.getLong(j);
                FriendSyncAction.this.blackUids.add(uid);
              }
              FriendSyncAction.this.nextStep();
            }
          }};  
          cmd.listType = AddWhiteBlackMember.ListType.BlackList;
          cmd.send();
      
      break;
    case 3: 
      // collect the uids whose custom user id is not known yet
      needResolveUids = new ArrayList();
      // The friend uids are checked first, then the blacklist uids; a uid of 0 in either list
      // fails the whole sync.
      ArrayList uids = this.friendUids;
      for (int i = 0; i < uids.size(); i++)
      {
        long uid = (Long) uids.get(i);
        if (uid == 0L)
        {
          DTLog.w("doneWithIMSDKError!");
          failWithSdkError();
          return;
        }
        String customId = UserManager.getInstance().getCustomUserID(uid);
        // An empty custom id means UserManager has no mapping for this uid yet, so it is queued
        // for lookup.
        if (customId.length() == 0) {
          needResolveUids.add(uid);
        }
      }
      uids = this.blackUids;
      for (int i = 0; i < uids.size(); i++)
      {
        long uid = (Long) uids.get(i);
        if (uid == 0L)
        {
          DTLog.w("doneWithIMSDKError!");
          failWithSdkError();
          return;
        }
        String customId = UserManager.getInstance().getCustomUserID(uid);
        if (customId.length() == 0) {
          needResolveUids.add(uid);
        }
      }
      if (needResolveUids.size() == 0)
      {
        // Every uid is already mapped, so no GetUserInfo request is sent.
        done();
        return;
      }
      // request the custom user ids in pages of 100 uids
      List pagedUids = partitionList(needResolveUids, 100);
      // With 250 uids this gives 3 pages (100, 100, 50), so three replies are needed before done.
      this.pendingCount = pagedUids.size();
      for (int i = 0; i < pagedUids.size(); i++)
      {
        List pageUids = (List)pagedUids.get(i);
        getUserInfo = new GetUserInfo();
        // Only the cid property is requested, because the custom id is all step 3 needs.
        getUserInfo.addProperty("cid");
        getUserInfo.commonFailedListener = new Command.CommonFailedListener() {

          @Override
          public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                  long errorCode, JSONObject errorJson) {
            FriendSyncAction.this.onCommonError(errorInfo);
            DTLog.w("doneWithIMSDKError!");
          }};
          getUserInfo.recvEndListener = new Command.RecvEndListener() {

            @Override
            public void onRecvEnd(JSONObject result) throws JSONException {
              // Only successful replies count down; a failed page goes to onCommonError, so
              // pendingCount never reaches 0 through that page.
              FriendSyncAction.this.pendingCount -= 1;
              if (FriendSyncAction.this.pendingCount <= 0) {
                FriendSyncAction.this.done();
              }
            }};  
        for (int j = 0; j < pageUids.size(); j++)
        {
          long uid = (Long) pageUids.get(j);
          // Each request carries at most 100 uids, from its page of the partition.
          getUserInfo.addUid(uid);
        }
        getUserInfo.send();
      }
      break;
    }
  }
  
  @Override
  public final void onFinish()
  {
    // Each local list takes the fetched uids and is saved only when it changed.
    if (FriendList.getInstance().setUidList(this.friendUids)) {
      FriendList.getInstance().save();
    }
    if (Blacklist.getInstance().setUidList(this.blackUids)) {
      Blacklist.getInstance().save();
    }
  }

}

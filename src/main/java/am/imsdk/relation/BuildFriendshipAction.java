/*
 * Accepts a friend request in a single step that runs two requests at once: it sends an agree
 * message to the user and adds that user's uid to the server friend list. Each completion callback
 * checks the flag set by the other, so done is called once, by whichever finishes second. A failed
 * agree message fails the action. The friend list reply also posts a BuildFriendshipWithUser
 * notification.
 */
package am.imsdk.relation;

import im.socket.Command;
import am.imsdk.action.Action;
import am.imsdk.action.task.MessageSendTask;
import am.imsdk.audio.ParamJudge;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.user.UserManager;
import am.imsdk.c.team.AddWhiteBlackMember;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class BuildFriendshipAction
  extends Action
{
  /**
   * Custom user id of the user who sent the request; checkParams validates it.
   */
  public String userId;
  /**
   * Set when the friend list command replies. Whichever of the two callbacks runs second sees the
   * other's flag and calls done.
   */
  private boolean friendListUpdated = false;
  /**
   * Set when the agree message finishes sending; the friend list reply checks it.
   */
  private boolean agreeMsgSent = false;
  
  public BuildFriendshipAction()
  {
    // One step: both requests start together in case 1.
    this.stepCount = 1;
  }
  
  @Override
  public final void checkParams()
  {
    long uid = CustomerServiceManager.getInstance().getUidByCustomId(this.userId);
    // A nonzero uid from the customer service lookup means the id belongs to a customer service
    // account.
    if (uid != 0L) //is customerservice
    {
      fail("You can't build friendship with customer service");
      return;
    }
    if (!ParamJudge.isCustomUserIDLegal(this.userId)) {
      fail("CustomUserID is Illegal");
      return;
    }

    // The uid must already be known locally; 0 means it is unknown and the action fails before
    // sending anything.
    long uidFromCustomId = UserManager.getInstance().getUIDByCustomID(this.userId);
    if (uidFromCustomId == 0L)
    {
      fail("Server Error");
      return;
    }
  }
  
  @Override
  public final void runStep(int step)
  {
    switch (step)
    {
    default: 
      break;
    case 1: 
      MessageSendTask msgSendTask = new MessageSendTask();
      msgSendTask.failedListener = new Action.FailedListener()
      {
        public final void onActionFailed(String reason)
        {
          DTLog.w("IMActionSendUserMsg onActionFailed:" + reason);
          BuildFriendshipAction.this.fail(reason);
        }
      };
      msgSendTask.doneEndListener = new Action.DoneEndListener()
      {
        public final void onActionDoneEnd()
        {
          // the action is done once both the message and the friend list update have completed
          if (BuildFriendshipAction.this.friendListUpdated)
          {
            BuildFriendshipAction.this.done();
            return;
          }
          // The message finished first, so done is left for the friend list reply.
          BuildFriendshipAction.this.agreeMsgSent = true;
        }
      };
      UserMessage message = new UserMessage();
      message.setMsgType(UserMessage.UserMsgType.IMSDKAgreeToFriendRequest);
      message.setToCustomUserId(this.userId);
      message.setContent("");
      message.setFromCustomUserId(IMMyself.getCustomUserID());
      message.setClientSendTime(this.startTime);
      msgSendTask.message = message;
      msgSendTask.timeoutSeconds = this.timeoutSeconds;
      // The message send starts before the friend command is built, so the two requests overlap.
      msgSendTask.start();
      
      AddWhiteBlackMember friendCmd = new AddWhiteBlackMember();
      friendCmd.commonFailedListener = new Command.CommonFailedListener() {

        @Override
        public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                long errorCode, JSONObject errorJson) {
          // A failure here is only logged; this callback neither fails nor finishes the action.
          DTLog.w("IMCmdTeamAddMember2WB onCommonFailed:" + errorCode + " json:" + errorJson);
        }};
        friendCmd.recvEndListener = new Command.RecvEndListener() {
            public final void onRecvEnd(JSONObject result) {
            // The notification carries the agree message object and is posted whether this reply
            // arrives first or second.
            DTNotificationCenter.getInstance().postNotification("BuildFriendshipWithUser", message);
            if (BuildFriendshipAction.this.agreeMsgSent)
            {
              BuildFriendshipAction.this.done();
              return;
            }
            BuildFriendshipAction.this.friendListUpdated = true;
          }
        };
        friendCmd.listType = AddWhiteBlackMember.ListType.Friends;
        // The uid comes from the message addressed to userId, not from the value checked in
        // checkParams.
        friendCmd.uid = message.getToUid();
        friendCmd.send();
      break;
    }
  }
}

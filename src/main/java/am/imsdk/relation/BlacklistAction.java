/*
 * Blocks another user in four ordered steps, driven by the Action base through runStep with step
 * numbers 1 to 4. checkParams first rejects customer service accounts, illegal ids and users
 * already on the blacklist. Step 2 reads the uid that should be known after step 1, and removes
 * the user from the friend list first if they are a friend. Step 3 sends a blacklist notice
 * message to that user, and step 4 adds the uid to the server blacklist. Each asynchronous reply
 * calls nextStep, so the steps run strictly in order, and userUid is shared from step 2 to step 4.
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
import am.imsdk.c.team.RemoveTeamMemberFromList;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfRelations;

import org.json.JSONObject;

public final class BlacklistAction
  extends Action
{
  /**
   * Custom user id of the user to block; it must be set before the action starts, because
   * checkParams and every step read it.
   */
  public String userId ="";
  /**
   * Numeric uid looked up in step 2 and reused by the blacklist command in step 4.
   */
  private long userUid;
  
  public BlacklistAction()
  {
    // Four steps, matching cases 1 to 4 in runStep.
    this.stepCount = 4;
  }
  
  @Override
  public final void checkParams()
  {
    // A nonzero uid from the customer service lookup means the id belongs to a customer service
    // account.
    long uid = CustomerServiceManager.getInstance().getUidByCustomId(this.userId);
    if (uid != 0L)
    {
      fail("Can't move customer service to blacklist");
    }
    if (!ParamJudge.isCustomUserIDLegal(this.userId))
    {
      DTLog.w("doneWithIMSDKError!");
      failWithSdkError();
      return;
    }
    // Blocking someone who is already blacklisted is treated as an SDK error, not as a no-op.
    if (IMMyselfRelations.isMyBlacklistUser(this.userId))
    {
      DTLog.w("doneWithIMSDKError!");
      failWithSdkError();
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
      resolveUid(this.userId);
      break;
    case 2: 
      // A result of 0 means the custom id still has no known uid, so the later commands would have
      // nothing to send.
      this.userUid = UserManager.getInstance().getUIDByCustomID(this.userId);
      if (this.userUid == 0L)
      {
        DTLog.w("doneWithIMSDKError!");
        failWithSdkError();
      }
      else if (!IMMyselfRelations.isMyFriend(this.userId))
      {
        // A non-friend skips the removal and goes straight to step 3.
        nextStep();
      }
      else
      {
        // a friend has to be removed from the friend list before blacklisting
        RemoveTeamMemberFromList removeFriendFromList = new RemoveTeamMemberFromList();
        removeFriendFromList.listType = AddWhiteBlackMember.ListType.Friends;
        removeFriendFromList.uid = this.userUid;
        removeFriendFromList.commonFailedListener = new Command.CommonFailedListener() {

          @Override
          public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                  long errorCode, JSONObject errorJson) {
            BlacklistAction.this.onCommonError(errorInfo);
          }};
          // Step 3 starts only after the server confirms the friend removal.
          removeFriendFromList.recvEndListener = new Command.RecvEndListener() {

            @Override
            public void onRecvEnd(JSONObject result) {
              BlacklistAction.this.nextStep();
            }};
          removeFriendFromList.send();  
          }
          break;
    case 3:
      
      MessageSendTask msgSend = new MessageSendTask();
      msgSend.failedListener = new Action.FailedListener() {

        @Override
        public void onActionFailed(String reason) {
          BlacklistAction.this.fail(reason);
        }};
        msgSend.doneEndListener = new DoneEndListener() {

          @Override
          public void onActionDoneEnd() {
            BlacklistAction.this.nextStep();
          }};
        UserMessage message = new UserMessage();
        message.setMsgType(UserMessage.UserMsgType.IMSDKBlacklist);
        message.setToCustomUserId(this.userId);
        // The content is empty because the message type alone carries the meaning.
        message.setContent("");
        message.setFromCustomUserId(IMMyself.getCustomUserID());
        // The message is stamped with the action's start time, and below it inherits the action's
        // timeout.
        message.setClientSendTime(this.startTime);
        msgSend.message = message;
        msgSend.timeoutSeconds = this.timeoutSeconds;
        msgSend.start();
      break;
    case 4:
      AddWhiteBlackMember addToBlacklist = new AddWhiteBlackMember();
      addToBlacklist.commonFailedListener = new Command.CommonFailedListener() {

        @Override
        public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                long errorCode, JSONObject errorJson) {
          BlacklistAction.this.onCommonError(errorInfo);
        }};
        addToBlacklist.recvEndListener = new Command.RecvEndListener() {

          @Override
          public void onRecvEnd(JSONObject result) {
            BlacklistAction.this.nextStep();
          }};
          // The same uid that was just removed from Friends is added to BlackList.
          addToBlacklist.listType = AddWhiteBlackMember.ListType.BlackList;
          addToBlacklist.uid = this.userUid;
          addToBlacklist.send();
      break;
    }
  }
  /**
   * No extra work on finish, failure or prepare; the server commands in runStep do all of it.
   */
  @Override
  public final void onFinish() {
    
  }
  @Override
  public final void onFailed(String reason) {
    
  }
  @Override
  public final void onPrepare() {
    
  }

}

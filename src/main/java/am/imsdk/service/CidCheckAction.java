/*
 * Asks the server which custom user ids exist. Callers add ids with addCid, and checkParams
 * refuses an empty set. Step 1 makes sure the socket is connected, and step 2 sends one
 * CheckCidExist request with every id. The cid of each returned entry is collected into
 * existingCids for the caller to read once the action is done.
 */
package am.imsdk.service;

import im.socket.Command;
import im.socket.DTSocket;
import am.imsdk.action.Action;
import am.imsdk.audio.AppSettings;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.user.CheckCidExist;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CidCheckAction
  extends Action
{
  /**
   * Ids to check, kept free of duplicates by addCid.
   */
  private List cids = new ArrayList();
  /**
   * Result: ids the server reported as existing; empty when the reply has no infolist or is null.
   */
  public List existingCids = new ArrayList();
  
  public CidCheckAction()
  {
    this.cids.clear();
  }
  
  public final void addCid(String cid)
  {
    // Adding the same id twice keeps one entry, so the request never lists an id twice.
    if (!this.cids.contains(cid)) {
      this.cids.add(cid);
    }
  }
  
  @Override
  public final void checkParams()
  {
    if (this.cids.size() == 0)
    {
      fail("params is null");
      return;
    }
    // stepCount is set only when there is something to check.
    this.stepCount = 2;
  }
  
  @Override
  public final void runStep(int step)
  {
    switch (step)
    {
    default: 
      break;
    case 1:
      if (CommandFactory.getInstance().getStatus() == DTSocket.Status.Connected)
      {
        nextStep();
        return;
      }
      // When the socket is not connected this step starts a reconnect and does not call nextStep
      // itself.
      CommandFactory.getInstance().reconnect();
      break;
    case 2: 
      CheckCidExist checkCidCmd = new CheckCidExist();
      // The command is given this same list object, not a copy.
      checkCidCmd.customUserIdList = this.cids;
      checkCidCmd.appKey = AppSettings.getInstance().getAppKey();
      checkCidCmd.commonFailedListener = new Command.CommonFailedListener() {

        @Override
        public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                long errorCode, JSONObject errorJson) {
          DTLog.w("IMCmdCheckCidExist onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJson);
          CidCheckAction.this.fail("check cid failed");
        }};
        checkCidCmd.recvEndListener = new Command.RecvEndListener() {

          @Override
          public void onRecvEnd(JSONObject result) throws JSONException {
            if (result != null)
            {
              // A reply without infolist is read as no ids existing, so the action still completes
              // rather than failing.
              if (result.has("infolist"))
              {
                JSONArray dataArray = result.getJSONArray("infolist");
                for (int i = 0; i < dataArray.length(); i++)
                {
                  JSONObject jsonData = dataArray.getJSONObject(i);
                  String cid = jsonData.getString("cid");
                  // Entries are appended in reply order; the list is not cleared before the loop.
                  CidCheckAction.this.existingCids.add(cid);
                }
              }
              else
              {
                CidCheckAction.this.existingCids.clear();
              }
              CidCheckAction.this.done();
              return;
            }
            CidCheckAction.this.existingCids.clear();
            CidCheckAction.this.done();
          }};  
          checkCidCmd.send();
      break;
    }
  }
}

/*
 * Loads profile information for service numbers given by their custom ids. Step 1 turns the ids
 * into uids with GetUid, and step 2 sends those uids in a ServiceInfoRequest and builds an
 * IMServiceNumberInfo from each snlist entry. The uids list carries data from step 1 to step 2,
 * and serviceInfos holds the result for the caller. In both steps one specific error code is
 * reported as a missing service id, and any other failure as a server error.
 */
package am.imsdk.service;

import im.socket.Command;
import am.imsdk.action.Action;
import am.imsdk.c.service.ServiceInfoRequest;
import am.imsdk.command.user.GetUid;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.customerservice.IMServiceNumberInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceInfoAction
  extends Action
{
  /**
   * Ids to look up, kept free of duplicates by addServiceId.
   */
  private List serviceIds = new ArrayList();
  /**
   * Replaced by the uid list from GetUid in step 1, then read in step 2.
   */
  private List uids = new ArrayList();
  public List serviceInfos = new ArrayList();
  
  public final void addServiceId(String serviceId)
  {
    if (!this.serviceIds.contains(serviceId)) {
      this.serviceIds.add(serviceId);
    }
  }
  
  @Override
  public final void checkParams()
  {
    if (this.serviceIds.size() == 0)
    {
      fail("params is null");
      return;
    }
    // Earlier results are cleared so that a repeat run does not keep old entries.
    this.serviceInfos.clear();
    this.stepCount = 2;
  }
  
  @Override
  public final void runStep(int step)
  {
    switch (step)
    {
    case 1: 
      // Declared final so the reply listener can read uidList from this same command.
      final GetUid getUid = new GetUid();
      for (int i = 0; i < this.serviceIds.size(); i++) {
        getUid.addCustomUserId((String)this.serviceIds.get(i));
      }
      getUid.commonFailedListener = new Command.CommonFailedListener() {

        @Override
        public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                long errorCode, JSONObject errorJson) {
          DTLog.w("IMCmdUserGetUID onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJson);
          // Code 102 is reported to the caller as a nonexistent service id.
          if (errorCode == 102L)
          {
            ServiceInfoAction.this.fail("ServiceID don't Exist");
            return;
          }
          ServiceInfoAction.this.failWithServerError();
        }};
        getUid.recvEndListener = new Command.RecvEndListener() {

          @Override
          public void onRecvEnd(JSONObject result) throws JSONException {
            // The list is taken by reference from the command.
            ServiceInfoAction.this.uids = getUid.uidList;
            ServiceInfoAction.this.nextStep();
          }};  
          getUid.send();  
      return;
    case 2: 
      ServiceInfoRequest serviceInfoRequest = new ServiceInfoRequest();
      for (int i = 0; i < this.uids.size(); i++) {
        // The cast means every uidList element must be a Long.
        serviceInfoRequest.addUid((Long) this.uids.get(i));
      }
      serviceInfoRequest.appKey = IMMyself.getAppKey();
      serviceInfoRequest.commonFailedListener = new Command.CommonFailedListener() {

        @Override
        public void onCommonFailed(Command.CommonErrorInfo errorInfo,
                long errorCode, JSONObject errorJson) {
          DTLog.w("IMCmdGetServiceInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJson);
          // In this step code 115 is the one mapped to a nonexistent service id.
          if (errorCode == 115L)
          {
            ServiceInfoAction.this.fail("ServiceID don't Exist");
            return;
          }
          ServiceInfoAction.this.failWithServerError();
        }};
        serviceInfoRequest.recvEndListener = new Command.RecvEndListener() {

          @Override
          public void onRecvEnd(JSONObject result) throws JSONException {
            // A reply without snlist fails as a server error instead of giving an empty result.
            if (result.has("snlist"))
            {
              JSONArray dataArray = result.getJSONArray("snlist");
              for (int i = 0; i < dataArray.length(); i++)
              {
                JSONObject jsonData = dataArray.getJSONObject(i);
                IMServiceNumberInfo serviceInfo = new IMServiceNumberInfo();
                // desc, fid and snname are optional; cid and uid are read with getString and
                // getLong, which throw JSONException if either is missing.
                if (jsonData.has("desc")) {
                  serviceInfo.setServiceDesc(jsonData.getString("desc"));
                }
                if (jsonData.has("fid")) {
                  serviceInfo.setServiceFileID(jsonData.getString("fid"));
                }
                if (jsonData.has("snname")) {
                  serviceInfo.setServiceName(jsonData.getString("snname"));
                }
                serviceInfo.setServiceId(jsonData.getString("cid"));
                serviceInfo.setUid(jsonData.getLong("uid"));
                ServiceInfoAction.this.serviceInfos.add(serviceInfo);
              }
              // done is called only after every entry has been added, so serviceInfos is complete
              // when the caller is notified.
              ServiceInfoAction.this.done();
              return;
            }
            ServiceInfoAction.this.failWithServerError();
          }};  
          serviceInfoRequest.send();  
      break;
    default:
      break;
    }
  }
}

/*
 * Brings cached customer service profiles up to date in three steps. Step 1 reads the app's csver
 * and ends early when it is missing, 0 or equal to the stored version; otherwise it keeps it in
 * csVersion. Step 2 asks which csids changed and queues in pendingUids those whose local info is
 * missing or differs. Step 3 fetches them in batches of five and ends once every batch has
 * answered, after which onFinish stores csVersion.
 */
package am.imsdk.action;

import am.imsdk.audio.AppSettings;
import am.imsdk.audio.SessionManager;
import am.imsdk.command.user.GetAppInfo;
import am.imsdk.command.user.GetCustomerServiceInfo;
import am.imsdk.command.user.GetCustomerServiceVersion;
import am.imsdk.customerservice.CustomerServiceInfo;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.t.DTLog;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;
import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 同步CustomerService版本信息 */
public final class SyncCsVersionAction extends Action {

	/**
	 * Remote version waiting to be saved; it stays 0 when step 1 ends early, so onFinish saves
	 * nothing.
	 */
	private long csVersion;
	/**
	 * Batch requests still awaiting a reply; done runs when this list empties.
	 */
	private ArrayList batchRequests = new ArrayList();
	/**
	 * Csids, boxed as Long, found out of date in step 2 and read by step 3.
	 */
	private ArrayList pendingUids = new ArrayList();

	public SyncCsVersionAction() {
		stepCount = 3;
	}

	@Override
	public final void checkParams() {

		if (IMMyself.getAppKey().length() == 0) {
			DTLog.w("doneWithIMSDKError!");
			
			failWithSdkError();
			return;
		}

		if (!SessionManager.getInstance().isLogined()) {
			DTLog.w("doneWithNetworkError");
			
			failWithNetworkError();
			return;
		}

	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
			syncCsVersionStep1();
			break;

		case 2:
			syncCsVersionStep2();
			break;

		case 3:
			syncCsVersionStep3();
			break;
		}
	}

	/** 获取客服信息版本号 */
	private void syncCsVersionStep1() {
		GetAppInfo request = new GetAppInfo();
		
		request.commonFailedListener = new CommonFailedListener(){
			public final void onCommonFailed(CommonErrorInfo errorInfo,
					long errorCode, JSONObject errorJsonObject) {
				fail(errorJsonObject != null ? errorJsonObject.toString() : "");
			}
		};
		
		request.recvEndListener = new RecvEndListener() {
			public void onRecvEnd(JSONObject result) throws JSONException {
				// Ending here leaves csVersion at 0, so nothing is saved.
				if (!result.has("csver")) {
					
					done();
					
					return;
				}

				long remoteCsver = result.getLong("csver");

				if (remoteCsver == 0
						|| remoteCsver == AppSettings.getInstance().getCustomerServiceVersion()) {
					done();
					return;
				}

				// 放到第二步同步
				csVersion = remoteCsver;

				nextStep();
			}
		};
		request.send();
	}

	/** 获取资料 */
	private void syncCsVersionStep2() {
		GetCustomerServiceVersion request = new GetCustomerServiceVersion();
		// Sends the stored version; csVersion replaces it only when the action finishes.
		request.csVersion = AppSettings.getInstance().getCustomerServiceVersion();
		request.appKey = AppSettings.getInstance().getAppKey();
		request.commonFailedListener = new CommonFailedListener(){
			public final void onCommonFailed(CommonErrorInfo errorInfo,
					long errorCode, JSONObject errorJsonObject) {
				fail(errorJsonObject != null ? errorJsonObject.toString() : "");
			}
		};
		
		request.recvEndListener = new RecvEndListener() {
			public final void onRecvEnd(JSONObject result) throws JSONException {
				// csidverlist
				if (!result.has("csidverlist")) {
					
					done();
					
					return;
				}

				JSONArray array = result.getJSONArray("csidverlist");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);

					long uid = item.getLong("csid");
					long remoteVersion = item.getLong("v");

					// A zero csid returns from the callback without calling done or fail. The
					// action then ends only through its timeout.
					if (uid == 0) {
						DTLog.e("uid == 0");
						
						return;
					}

					CustomerServiceInfo serviceInfo = CustomerServiceManager.getInstance().getInfoByUid(
									uid);

					// A csid is queued when nothing is cached for it or its cached version differs
					// from v.
					if (serviceInfo == null
							|| serviceInfo.getVersion() != remoteVersion) {
						pendingUids.add(uid);
					}
				}

				// With nothing out of date, the action ends without step 3.
				if (pendingUids.size() == 0) {
					done();
					return;
				}

				nextStep();
			}
		};
		request.send();
	}

	/** 同步资料 */
	private void syncCsVersionStep3() {
		
		

		if (pendingUids.size() <= 0) {
			DTLog.w("doneWithIMSDKError!");
			
			failWithSdkError();
			return;
		}

		// 分为5个一组
		final int every = 5;

		// Ceiling division: 12 pending uids give (11 / 5) + 1 = 3 batches of 5, 5 and 2.
		int listCount = ((pendingUids.size() - 1) / every) + 1;

		for (int j = 0; j < listCount; j++) {

			// 5个一组
			GetCustomerServiceInfo request = new GetCustomerServiceInfo();
			for (int i = j * every; i < (j * every + every) && i < pendingUids.size(); i++) {
				long csUid = (Long) pendingUids.get(i);

				if (csUid == 0) {
					DTLog.w("doneWithIMSDKError!");
					
					failWithSdkError();
					return;
				}

				request.addUid(csUid);
			}

			// Added before send so that its reply can remove it.
			batchRequests.add(request);

			request.appKey = IMMyself.getAppKey();

			request.commonFailedListener = new CommonFailedListener(){
				public final void onCommonFailed(CommonErrorInfo errorInfo,
						long errorCode, JSONObject errorJsonObject) {
					fail(errorJsonObject != null ? errorJsonObject.toString() : "");
				}
			};
			
			request.recvEndListener = new RecvEndListener() {
				public final void onRecvEnd(JSONObject result) {
					if (batchRequests.contains(request)) {
						batchRequests.remove(request);
					}

					// done waits until every batch has answered; any batch failure ends the action
					// through fail instead.
					if (batchRequests.size() == 0) {
						done();
					}
				}
			};
			request.send();

		}// for
	}

	@Override
	public final void onFinish() {
		// Runs only when done has no doneListener; a positive csVersion is stored and saved so the
		// next sync compares against it.
		if (csVersion > 0) {

			AppSettings.getInstance().setCustomerServiceVersion(csVersion);
			
			AppSettings.getInstance().save();
		}
	}
}

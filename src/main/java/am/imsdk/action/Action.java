/*
 * Drives a multi-step operation: start registers it with ActionManager, records the current uid
 * and start time, posts checkParams, moves to step 1 and arms a timeout. Subclasses send requests
 * in runStep and advance from their callbacks with nextStep, or end with done or fail. After the
 * first ending, the over flag turns later steps, progress and callbacks into no-ops. The helpers
 * look up uids and custom ids locally first and fall back to server requests.
 */
package am.imsdk.action;

import am.client.core.app.env.AppEnv;
import am.imsdk.audio.ParamJudge;
import am.imsdk.c.service.ServiceInfoRequest;
import am.imsdk.command.user.GetCustomerServiceInfo;
import am.imsdk.command.user.GetUid;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.servicenumber.ServiceNumberManager;
import am.imsdk.t.DTLog;
import am.imsdk.user.UserManager;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;
import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of an asynchronous multi-step operation. Steps 1..stepCount run through runStep on the
 * AppEnv handler. The action ends exactly once, by done or fail, and a pending timeout calls
 * fail.
 */
public abstract class Action {
	/**
	 * Seconds until the timeout calls fail; start turns zero or negative values into 60.
	 */
	public long timeoutSeconds = 10;
	/** 开始时间（戳），子类可以自定义开始时间 */
	public long startTime;
	/** 是否已经结束，失败/成功，都会置为true */
	private boolean over;
	private long startUid;
	/**
	 * goToStep with any higher step ends the action through done.
	 */
	protected int stepCount = 2;
	private int step = 1;

	public DoneListener doneListener;
	public ProgressListener progressListener;
	public DoneEndListener doneEndListener;
	public FailedListener failedListener;
	public FailedEndListener failedEndListener;

	public final boolean isOver() {
		return over;
	}

	public final long getStartUid() {
		return startUid;
	}

	protected final int getStep() {
		return step;
	}

	public void start() {
		DTLog.d("begin "+getClass().getSimpleName());

		// Without clearing over, a restarted action that had ended would skip every step.
		over = false;
		
		startUid = UserManager.getInstance().getCurrentUID();
		ActionManager.getInstance().addAction(this);

		// Only 0 is replaced, with the current time in whole seconds, so a subclass may preset it.
		if (startTime == 0) {
			startTime = System.currentTimeMillis() / 1000;// 秒
		}

		// Posted before step 1, so when the handler runs posts in order, a failing check sets over
		// first and step 1 sees isOver and skips runStep.
		AppEnv.getMainHandler().post(new Runnable() {
			public final void run() {
				checkParams();
			}
		});

		goToStep(1);

		if (timeoutSeconds <= 0) {
			timeoutSeconds = 60;
		}

		// One runnable is reused so that removeCallbacks cancels the same object that was posted;
		// removing it first keeps a repeated start from leaving two timers.
		if (timeoutTask == null) {
			timeoutTask = new Runnable() {
				public final void run() {
					fail("Timeout");
				}
			};
		}
		
		AppEnv.removeCallbacks(timeoutTask);
		AppEnv.postDelayed(timeoutSeconds, timeoutTask);
	}

	private Runnable timeoutTask;

	public abstract void checkParams();

	public abstract void runStep(int step);

	public void onPrepare() {

	}

	public void onFinish() {

	}

	public void onFailed(String errMsg) {

	}

	/**
	 * Once over, this does nothing, so late callbacks calling nextStep are ignored. A step past
	 * stepCount completes the action: with stepCount 2, nextStep from step 2 reaches 3 and calls
	 * done. The posted step rechecks isOver because fail can run before it executes.
	 */
	public final void goToStep(int step) {
		if (over) {
			return;
		}
		if (this.step != step) {
			this.step = step;
		}

		if (step > stepCount) {
			done();

		} else {
			AppEnv.getMainHandler().post(new Runnable() {
				public final void run() {
					if (isOver()) {
						return;
					}
					runStep(step);
				}
			});
		}
	}

	public final void nextStep() {
		// Pre-increment updates the field before goToStep reads it: from step 1 the field becomes
		// 2 and step 2 is posted.
		goToStep(++step);
	}
	
	public final void done() {
		DTLog.d("done "+getClass().getSimpleName());
		
		// The timer is cancelled before the over check, so even a repeated done clears it.
		AppEnv.removeCallbacks(timeoutTask);
		
		if (over) {
			DTLog.d("already isOver "+getClass().getSimpleName());
			return;
		}
		// 进度100%
		if (progressListener != null) {
			progressListener.onProgress(100);
		}
		
			over = true;
			
			// A doneListener replaces onFinish, so a subclass's onFinish runs only when no
			// doneListener is set.
			if (doneListener != null) {
				DTLog.d("mOnActionDoneListener onActionDone "+getClass().getSimpleName());
				
				doneListener.onDone();
			} else {
				DTLog.d("onActionDone "+getClass().getSimpleName());
				onFinish();
			}
			
			if(doneEndListener != null){
				doneEndListener.onActionDoneEnd();
			}
		
			// Removed last, after the listeners; meanwhile onUidChanged skips it because over is
			// already true.
			ActionManager.getInstance().removeAction(this);
	}

	/**
	 * Like done: only the first call notifies, and a failedListener replaces onFailed.
	 */
	public final void fail(String errMsg) {
		AppEnv.removeCallbacks(timeoutTask);
		
		if (over) {
			return;
		} 
				
			// Set before any listener runs, so a listener that calls fail or done again returns
			// early.
			over = true;
			
			DTLog.d("done "+errMsg);
			DTLog.d("done " + this.getClass().getSimpleName());
			
			if (failedListener != null) {
				failedListener.onActionFailed(errMsg);
			} else {
				onFailed(errMsg);
			}
			
			if(failedEndListener != null){
				failedEndListener.onActionFailedEnd(errMsg);
			}
			
			ActionManager.getInstance().removeAction(this);
			
	}

	public final void failWithSdkError() {
		fail("IMSDK Error");
	}

	public final void failWithServerError() {
		DTLog.w("doneWithServerError!");
		
		fail("IMSDK Server Error");
	}

	public final void failWithNetworkError() {
		fail("Network Error");
	}

	/** percentage是百分比，比如10.23就是10.23% */
	public final void setProgress(final double percentage) {
		// Values above 100 are dropped with an error log.
		if (percentage > 100) {
			DTLog.e("percentage > 100");
			return;
		}
		// Progress always reaches listeners on the main thread; the posted path rechecks over, so
		// nothing is delivered after the action has ended.
		if (AppEnv.isUIThread()) {// 如果是主线程，直接在这里回调
			if (over) {
				return;
			}
			if (progressListener != null) {
				progressListener.onProgress(percentage);
			}
		} else {// 不在主线程的话，就要切换线程
			AppEnv.getMainHandler().post(new Runnable() {
				public final void run() {

					if (over) {
						return;
					}

					if (progressListener != null) {
						progressListener.onProgress(percentage);
					}
				}
			});
		}
	}

	public interface DoneListener {
		void onDone();
	}

	public interface DoneEndListener {
		void onActionDoneEnd();
	}

	public interface FailedListener {
		void onActionFailed(String errMsg);
	}

	public interface FailedEndListener {
		void onActionFailedEnd(String errMsg);
	}

	public interface ProgressListener {
		void onProgress(double percentage);
	}

	/**
	 * Calls nextStep at once when a custom user id is cached; otherwise beginGetCustomUserID asks
	 * the server and advances from its callback. A uid of 0 fails with IMSDK Error.
	 */
	protected final void fetchCustomUserId(long uid) {
		if (uid == 0) {
			DTLog.w("doneWithIMSDKError!");

			fail("IMSDK Error");
			return;
		}

		String customUserId;

		// The low four bits choose the source: 6 is customer service, 8 is a service number,
		// anything else is a user. For example, uid 0x26 has low bits 6.
		if ((uid & 0xF) == 6) {
			customUserId = CustomerServiceManager.getInstance().getCustomUserIdByUid(uid);

		} else if ((uid & 0xF) == 8) {
			customUserId = ServiceNumberManager.getInstance().getCustomUserId(uid);

		} else {
			customUserId = UserManager.getInstance().getCustomUserID(uid);
		}
		

		// Null and empty both count as not cached.
		if (customUserId != null && customUserId.length() != 0) {
			DTLog.i("==checkBeginGetCustomUserID customUserID=" + customUserId + " uid=" + uid);

			nextStep();

			return;
		}

		DTLog.i("==beginGetCustomUserID begin uid=" + uid);

		beginGetCustomUserID(uid);
	}
		/** 如果已经有了，不会调用这个函数 */
		private void beginGetCustomUserID(long uid) {
			if (uid == 0) {
				DTLog.w("doneWithIMSDKError!");
				
				fail("IMSDK Error");
				// 参数错误
				return;
			}

			// Each branch advances with nextStep on success and fails through onCommonError. Only
			// the user branch checks isOver itself; the others rely on goToStep ignoring calls
			// once the action is over.
			if ((uid & 0xF) == 6) {
				GetCustomerServiceInfo getCustomerServiceInfo = new GetCustomerServiceInfo();
				getCustomerServiceInfo.appKey = IMMyself.getAppKey();
				getCustomerServiceInfo.addUid(uid);
				
				getCustomerServiceInfo.commonFailedListener = new CommonFailedListener(){
					public final void onCommonFailed(CommonErrorInfo errorInfo,
							long errorCode, JSONObject errorJsonObject) {
						onCommonError(errorInfo);
						
						DTLog.w("==IMCmdUserGetCustomerServiceInfo errorCode:" + errorCode + " errorJsonObject:" + errorJsonObject);
					}
				};
				
				getCustomerServiceInfo.recvEndListener = new RecvEndListener() {
					public final void onRecvEnd(JSONObject result) {
						nextStep();
					}
				};
				getCustomerServiceInfo.send();
				return;

			} else if ((uid & 0xF) == 8) {
				ServiceInfoRequest serviceNumberRequest = new ServiceInfoRequest();
				serviceNumberRequest.addUid(uid);
				serviceNumberRequest.appKey = IMMyself.getAppKey();
				
				serviceNumberRequest.commonFailedListener = new CommonFailedListener(){
					public final void onCommonFailed(CommonErrorInfo errorInfo,
							long errorCode, JSONObject errorJsonObject) {
						onCommonError(errorInfo);
						
						DTLog.w("==IMCmdGetServiceInfo errorCode:" + errorCode + " errorJsonObject:" + errorJsonObject);
					}
				};
				
				serviceNumberRequest.recvEndListener = new RecvEndListener() {
					public final void onRecvEnd(JSONObject result) {
						nextStep();
					}
				};
				serviceNumberRequest.send();
				return;
			}
			
			GetUserInfo getUserInfo = new GetUserInfo();
			getUserInfo.addUid(uid);
			getUserInfo.addProperty("cid");

			getUserInfo.commonFailedListener = new CommonFailedListener(){
				public final void onCommonFailed(CommonErrorInfo errorInfo,
						long errorCode, JSONObject errorJsonObject) {
					onCommonError(errorInfo);
					
					DTLog.w("==IMCmdUserGetInfo errorCode:" + errorCode + " errorJsonObject:" + errorJsonObject);
				}
			};
			
			getUserInfo.recvEndListener = new RecvEndListener() {
				public final void onRecvEnd(JSONObject result) {
					if (isOver()) {
						return;
					}
					
					nextStep();
					
				}
			};
			getUserInfo.send();
		}

	/** step不能超过mStepCount */
		private void runStepIfValid(int step) {
			if (over) {
				DTLog.e("mIsOver is true");
				
				return;
			}
			
			if (step > stepCount) {
				DTLog.e("step > mStepCount");
				
				return;
			}

			// 当前用户已变更，不再继续
			if (startUid != UserManager.getInstance().getCurrentUID()) {
				// Only unregisters: over stays false and no listener runs, so a pending timeout
				// can still call fail.
				ActionManager.getInstance().removeAction(this);
				return;
			}
			
			// Unlike goToStep, this runs the step synchronously.
			this.step = step;

			runStep(step);
		}

	/**
	 * Requests the baseinfo property and advances on success; errors fail through onCommonError.
	 */
	protected final void fetchBaseInfo(long uid) {
		GetUserInfo getUserInfo = new GetUserInfo();
		getUserInfo.addUid(uid);
		getUserInfo.addProperty("baseinfo");
		
		getUserInfo.commonFailedListener = new CommonFailedListener(){
			public final void onCommonFailed(CommonErrorInfo errorInfo,
					long errorCode, JSONObject errorJsonObject) {
				onCommonError(errorInfo);
			}
		};
		getUserInfo.recvEndListener = new RecvEndListener() {
			public final void onRecvEnd(JSONObject result) {
				if (isOver()) {
					return;
				}
				
				nextStep();
				
			}
		};
		getUserInfo.send();
	}

	/** 一个list分成若干个list，每组100个 */
	protected static List partitionList(List srcList, int everyListCount) {
		List ret = new ArrayList();

		List someUids = null;

		for (int i = 0; i < srcList.size(); i++) {
			if (i % everyListCount == 0) {
				someUids = new ArrayList();
				someUids.add(srcList.get(i));
			} else {
				someUids.add(srcList.get(i));
			}

			// A group is added when it is full or at the last item; the else keeps a full last
			// group from being added twice.
			if (i % everyListCount == everyListCount - 1) {
				// 满100个, 再加一个新的
				ret.add(someUids);

			} else if (i == srcList.size() - 1) {
				// 不满100个, 可是到头了, 不等了
				ret.add(someUids);
			}
		}

		return ret;
	}

	/**
	 * Checks customer service, then service numbers, then users, and the first nonzero uid wins.
	 * The uid is not stored, so the next step must look it up again.
	 */
	protected final void resolveUid(String customId) {
		if (!ParamJudge.isCustomUserIDLegal(customId)) {
			DTLog.w("doneWithIMSDKError!");
			
			fail("IMSDK Error");
			return;
		}

		long uid = CustomerServiceManager.getInstance().getUidByCustomId(customId);
		
		if (uid == 0) {
			uid = ServiceNumberManager.getInstance().getUid(customId);
		}
		
		if (uid == 0) {
			uid = UserManager.getInstance().getUIDByCustomID(customId);
		}
		
		if (uid != 0) {
			// 用户已存在, 前往下一个环节
			nextStep();

		} else {
			fetchUidByCustomId(customId);
		}
	}
		private void fetchUidByCustomId(String customId) {
			if (!ParamJudge.isCustomUserIDLegal(customId)) {
				DTLog.w("doneWithIMSDKError!");
				
				fail("IMSDK Error");
				return;
			}
	
			GetUid request = new GetUid();
			request.addCustomUserId(customId);
			
			request.commonFailedListener  = new CommonFailedListener(){
				public final void onCommonFailed(CommonErrorInfo errorInfo,
						long errorCode, JSONObject errorJsonObject) {
					
					// Code 102 means the custom id is unknown and gets its own message; other
					// errors go through onCommonError.
					if (errorCode == 102) {
						fail("CustomUserID don't Exist");
						
						return;
					}
					
					onCommonError(errorInfo);
				}
			};
			
			request.recvEndListener = new RecvEndListener() {
				public final void onRecvEnd(JSONObject result) {
					nextStep();
					
				}
			};
			request.send();
		}
		
	/**
	 * RecvError becomes IMSDK Error and any other kind becomes Network Error; nothing happens once
	 * over.
	 */
	protected final void onCommonError(CommonErrorInfo commonErrorInfo) {
		if (over) {
			return;
		}
		
		if (commonErrorInfo == CommonErrorInfo.RecvError) {
			DTLog.w("doneWithIMSDKError!");
			
			fail("IMSDK Error");
		} else {
			DTLog.w("doneWithNetworkError");
			
			fail("Network Error");
		}
	}

	/**
	 * A RecvError with a nonzero code carries the server details: code 5 with no JSON gives
	 * errorCode:5;errorJsonObject:null. Code 0 gives IMSDK Error.
	 */
	protected final void onRecvError(CommonErrorInfo commonErrorInfo,
			long errorCode, JSONObject errorJsonObject) {
		if (over) {
			return;
		}

		if (commonErrorInfo == CommonErrorInfo.RecvError) {

			if (errorCode == 0) {
				DTLog.w("doneWithIMSDKError!");
				
				fail("IMSDK Error");
				
				return;
			}

			String errorMsg = errorJsonObject != null ? errorJsonObject.toString() : "null";

			fail("errorCode:" + errorCode + ";" + "errorJsonObject:" + errorMsg);
			
		} else {
			DTLog.w("doneWithNetworkError");
			
			fail("Network Error");
		}
	}
}

/*
 * Exposes the user's friend list and blacklist as static calls and routes relation events to
 * registered listeners. Queries read the FriendList and Blacklist singletons. Each mutating call
 * first checks that relations are ready, that the session is logged in and that its arguments are
 * legal. When a check fails, it stores the message in the shared lastError and posts onFailure to
 * the main handler before returning. When the checks pass, the work goes to a message-send task, a
 * relation action or a list-removal command, and their callbacks report to the caller and fire the
 * change listeners. The static block subscribes to notification-center events when the class is
 * first used and passes them on to the same static listener fields.
 */
package am.imsdk.api;

import am.client.core.app.env.AppEnv;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;
import am.imsdk.action.Action.DoneEndListener;
import am.imsdk.action.Action.FailedEndListener;
import am.imsdk.action.Action.FailedListener;
import am.imsdk.relation.BlacklistAction;
import am.imsdk.relation.BuildFriendshipAction;
import am.imsdk.action.task.MessageSendTask;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.message.user.UserMessage.UserMsgType;
import am.imsdk.f.relation.Blacklist;
import am.imsdk.f.relation.FriendList;
import am.imsdk.user.UserManager;
import am.imsdk.c.team.AddWhiteBlackMember.ListType;
import am.imsdk.c.team.RemoveTeamMemberFromList;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.OnActionListener;
import imsdk.data.IMMyself.OnInitializedListener;
import imsdk.data.IMSDK.OnDataChangedListener;
import imsdk.data.relations.IMMyselfRelations.OnRelationsEventListener;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the listeners and lastError are shared by all callers in the process.
 */
public final class FriendRelations {
	
	/**
	 * Each setter replaces any earlier listener of its kind, since only one of each is held.
	 * Passing null turns that kind of callback off, because every dispatch in this class checks
	 * for null first.
	 */
	public static void setRelationsEventListener(final OnRelationsEventListener listener) {
		relationsListener = listener;
	}
	/**
	 * This listener fires only from the relations-initialized notification, after the relations
	 * listener and before the change listeners.
	 */
	public static void setInitializedListener(final OnInitializedListener listener) {
		initializedListener = listener;
	}
	/**
	 * The general listener fires after the friends or blacklist listener in each handler here that
	 * signals a change, and last on initialization.
	 */
	public static void setDataChangedListener(final OnDataChangedListener listener) {
		dataChangedListener = listener;
	}
	/**
	 * Fired after a successful removeFriend and on the initialized, build-friendship and
	 * friends-list-updated notifications.
	 */
	public static void setFriendsChangedListener(final OnDataChangedListener listener) {
		friendsChangedListener = listener;
	}
	/**
	 * Fired after a successful addToBlacklist or removeFromBlacklist and on the initialized and
	 * blacklist-updated notifications.
	 */
	public static void setBlacklistChangedListener(final OnDataChangedListener listener) {
		blacklistChangedListener = listener;
	}

	/**
	 * This readiness flag is the first thing every mutating call and both membership checks test.
	 */
	public static boolean isInitialized() {
		return SessionManager.getInstance().isRelationsReady();
	}
	
	/**
	 * Reads straight from the FriendList singleton and skips the readiness check that isFriend
	 * makes, so before initialization it returns whatever that singleton currently holds.
	 */
	public static ArrayList getFriends() {
	    return FriendList.getInstance().getCustomUserIDList();
	}
	
	/**
	 * This is a bounds-checked lookup: an index outside 0..size-1, such as 3 on a three-entry list
	 * or -1, returns an empty string instead of throwing.
	 */
	private static String getFriendAt(final int index) {
	    final ArrayList<String> friendList = FriendList.getInstance().getCustomUserIDList();
	    if (index >= 0 && index < friendList.size()) {
	        return friendList.get(index);
	    } else {
	        return "";
	    }
	}
	
	/**
	 * Like getFriends, this reads the Blacklist singleton directly, with no readiness or login
	 * check.
	 */
	public static ArrayList getBlacklist() {
	    return Blacklist.getInstance().getCustomUserIDList();
	}
	
	/**
	 * Out-of-range indexes give an empty string, which mirrors getFriendAt.
	 */
	private static String getBlacklistAt(final int index) {
        final ArrayList<String> blacklist = Blacklist.getInstance().getCustomUserIDList();
        if (index >= 0 && index < blacklist.size()) {
            return blacklist.get(index);
        } else {
            return "";
        }
    }
	
	/**
	 * False has three causes: relations not ready, an illegal id, or simply not a friend. Only the
	 * first two write lastError. A plain non-member leaves the earlier message untouched, so the
	 * return value alone can't tell an error from a real "no".
	 */
	public static boolean isFriend(final String customUserId) {
	    if (! SessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfRelations Module Not Initialized Yet.";
            return false;
        }
	    
	    if (! ParamJudge.isCustomUserIDLegal(customUserId)) {
	        lastError = ParamJudge.getLastError();
	        return false;
	    }
	    
	    return FriendList.getInstance().containsCustomUserID(customUserId);
	}
	
	/**
	 * This follows the same rules as isFriend but checks the Blacklist singleton. Only the
	 * readiness and legality failures set lastError.
	 */
	public static boolean isBlacklisted(final String customUserId) {
	    if (! SessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfRelations Module Not Initialized Yet.";
            return false;
        }
        
        if (! ParamJudge.isCustomUserIDLegal(customUserId)) {
            lastError = ParamJudge.getLastError();
            return false;
        }

        return Blacklist.getInstance().containsCustomUserID(customUserId);
	}

	/**
	 * Returns the start time in whole seconds since the epoch. It is taken once at entry and
	 * returned on every path, success or failure, and the same value stamps the message. Checks
	 * run in a fixed order (readiness, login, note length, id legality, self, existing friend) and
	 * the first failure wins.
	 */
	public static long sendFriendRequest(String message, final String customUserId,
			long timeoutSeconds, final OnActionListener listener) {
	    // Example: 1,700,000,000,999 ms divides down to 1,700,000,000 s. Integer division drops
	    // the milliseconds.
	    final long startTime = System.currentTimeMillis() / 1000;
	    
	    // Rejections are posted to the main handler, so the listener's onFailure runs after this
	    // method has already returned the start time.
	    if (! SessionManager.getInstance().isRelationsReady()) {
	        lastError = "IMMyselfRelations Module Not Initialized Yet.";
	        if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
	        }

            return startTime;
        }
	    
	    // Login is tested only after readiness, so a session that is neither ready nor logged in
	    // reports the readiness message.
	    if (! SessionManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
	    
	    // A null note is sent as empty text, so the length check and setContent never see null.
	    if (message == null) {
	        message = "";
	    }
	    
	    // The note must pass the text-length rule. lastError takes ParamJudge's own explanation.
	    if (! ParamJudge.isTextLengthLegal(message)) {
	        lastError = ParamJudge.getLastError();
	        if (listener != null) {
	            AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
	        }
	        return startTime;
	    }
	    
	    // The id is validated before it is compared with the user's own id and looked up in the
	    // friend list.
	    if (! ParamJudge.isCustomUserIDLegal(customUserId)) {
	        lastError = ParamJudge.getLastError();
	        if (listener != null) {
	            AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
	        }
	        return startTime;
	    }
	    
	    // A request to the user's own id is refused locally, without starting any task.
	    if (customUserId.equals(IMMyself.getCustomUserID())) {
	        lastError = "Couldn't Send FriendRequest To Yourself.";
	        if (listener != null) {
	            AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
	        }
	        return startTime;
	    }
	    
	    // isFriend repeats the readiness and legality checks, which have already passed, so true
	    // here can only mean the id is already a friend.
	    if (isFriend(customUserId)) {
	        lastError = "The User Is Already In Your FriendsList.";
	        if (listener != null) {
	            AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
	        }
            return startTime;
        }
	    
	    // The task's failure and completion go straight to the caller's listener. No change
	    // listener fires here, unlike removal and blacklisting.
	    final MessageSendTask addFriendTask = new MessageSendTask();
		addFriendTask.failedListener = new FailedListener() {
            @Override
            public void onActionFailed(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        addFriendTask.doneEndListener = new DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
		
		// The request travels as a user message of type IMSDKFriendRequest. It carries the note as
		// content, both custom ids, and startTime as its client send time.
		final UserMessage userMessage = new UserMessage();
		userMessage.setMsgType(UserMsgType.IMSDKFriendRequest);
		userMessage.setToCustomUserId(customUserId);
		userMessage.setContent(message);
        userMessage.setFromCustomUserId(IMMyself.getCustomUserID());
        userMessage.setClientSendTime(startTime);
		
		addFriendTask.message = userMessage;
		// The caller's timeout is passed to the task unchanged.
		addFriendTask.timeoutSeconds = timeoutSeconds;
		addFriendTask.start();

		return startTime;
    }
	
	/**
	 * Runs the same readiness, login, id and self checks as sendFriendRequest but has no note and
	 * no existing-friend check. It takes no timeout, and no timeout is set on the action.
	 */
	public static long agreeToFriendRequest(final String customUserId,
            final OnActionListener listener) {
	    final long startTime = System.currentTimeMillis() / 1000;
	    
	    if (! SessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfRelations Module Not Initialized Yet.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }

            return startTime;
        }
        
        if (! SessionManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }

        if (! ParamJudge.isCustomUserIDLegal(customUserId)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }
        
        if (customUserId.equals(IMMyself.getCustomUserID())) {
            lastError = "Couldn't Send AgreeToFriendRequest To Yourself.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }
        
	    // BuildFriendshipAction reports failure through failedEndListener rather than
	    // failedListener. Neither of its callbacks fires a change listener. Friend-list refreshes
	    // are left to the notification handlers in the static block.
	    final BuildFriendshipAction action = new BuildFriendshipAction();
	    action.failedEndListener = new FailedEndListener() {
            @Override
            public void onActionFailedEnd(final String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        action.doneEndListener = new DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        
	    // The action receives the custom id directly and the same startTime that this method
	    // returns.
	    action.userId = customUserId;
	    action.startTime = startTime;
        action.start();
	    
	    return startTime;
	}
	
	/**
	 * Declines a friend request by sending a message, after the same readiness, login, id and self
	 * checks as a request.
	 */
	public static long rejectFriendRequest(String message, final String customUserId,
            final long timeoutSeconds, final OnActionListener listener) {
	    final long startTime = System.currentTimeMillis() / 1000;
	    
	    if (! SessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfRelations Module Not Initialized Yet.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        
        if (! SessionManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        
        // A null reason becomes empty text before it is validated and sent.
        if (message == null) {
            message = "";
        }
        
        // The reason is checked with isReasonLegal, a different rule from the length check applied
        // to a request's note.
        if (! ParamJudge.isReasonLegal(message)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        
        if (! ParamJudge.isCustomUserIDLegal(customUserId)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        
        if (customUserId.equals(IMMyself.getCustomUserID())) {
            lastError = "Couldn't Send RejectToFriendRequest To Yourself.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        
        // Failure and success only reach the caller. No list changes, so no change listener fires.
        final MessageSendTask task = new MessageSendTask();
        task.failedListener = new FailedListener() {
            @Override
            public void onActionFailed(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        task.doneEndListener = new DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        
        // The rejection is a user message of type IMSDKRejectToFriendRequest that carries the
        // reason as content and startTime as its client send time.
        final UserMessage userMessage = new UserMessage();
        userMessage.setMsgType(UserMsgType.IMSDKRejectToFriendRequest);
        userMessage.setToCustomUserId(customUserId);
        userMessage.setContent(message);
        userMessage.setFromCustomUserId(IMMyself.getCustomUserID());
        userMessage.setClientSendTime(startTime);
        
        task.message = userMessage;
        task.timeoutSeconds = timeoutSeconds;
        task.start();
        
	    return startTime;
	}
	
	/**
	 * Requires the id to be a current friend. It then sends a list-removal command keyed by the
	 * internal uid rather than the custom id.
	 */
	public static long removeFriend(final String customUserId,
            long timeoutSeconds, final OnActionListener listener) {
	    final long startTime = System.currentTimeMillis() / 1000;
	    
	    if (! SessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfRelations Module Not Initialized Yet.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }

            return startTime;
        }
        
        if (! SessionManager.getInstance().isLogined()) {
            lastError = "Counldn't Remove User From FriendsList Before Login.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }

        if (! ParamJudge.isCustomUserIDLegal(customUserId)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }
        
        // isFriend re-runs checks that have already passed, so false here means only that the id
        // is not in the friend list.
        if (! isFriend(customUserId)) {
            lastError = "No In FriendsList.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }
        
        final RemoveTeamMemberFromList removeFriend = new RemoveTeamMemberFromList();
        // The custom id is translated to the internal uid through UserManager, and the command
        // carries only that uid.
        removeFriend.uid = UserManager.getInstance().getUIDByCustomID(customUserId);
        // Failures are turned into a text message. A server reply with a JSON body passes that
        // body's text, and a reply without one gives, for example, "Error Code: 5" for errorCode
        // 5. Any other error kind becomes "Network Error.".
        removeFriend.commonFailedListener = new CommonFailedListener() {
            @Override
            public void onCommonFailed(CommonErrorInfo errorInfo, long errorCode, JSONObject jObj) {
                if (listener != null) {
                    if (errorInfo == CommonErrorInfo.RecvError) {
                        listener.onFailure((jObj == null) ? ("Error Code: " + String.valueOf(errorCode)) : jObj.toString());
                    } else {
                        listener.onFailure("Network Error.");
                    }
                }
            }
        };
        // A successful removal notifies the caller first, then the friends listener, then the
        // general data listener.
        removeFriend.recvEndListener = new RecvEndListener() {
            @Override
            public void onRecvEnd(JSONObject jObj) {
                if (listener != null) {
                    listener.onSuccess();
                }
                if (friendsChangedListener != null) {
                    friendsChangedListener.onDataChanged();
                }
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        };
        // ListType chooses which list the shared RemoveTeamMemberFromList command edits.
        // removeFromBlacklist sends the same command with BlackList.
        removeFriend.listType = ListType.Friends;
        // The caller's timeout is set on the command before send, which starts the request.
        removeFriend.setTimeout(timeoutSeconds);
	    removeFriend.send();
	    
	    return startTime;
	}
	
    /**
     * Runs the readiness, login and id checks but no membership or self check, so the id goes to
     * BlacklistAction even if it is already listed.
     */
    public static long addToBlacklist(final String customUserId,
            long timeoutSeconds, final OnActionListener listener) {
	    final long startTime = System.currentTimeMillis() / 1000;
	    
	    if (! SessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfRelations Module Not Initialized Yet.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }

            return startTime;
        }
        
        if (! SessionManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }

        if (! ParamJudge.isCustomUserIDLegal(customUserId)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }
        
        // On success the caller is told first, then the blacklist listener, then the general data
        // listener. A failure only reaches the caller.
        final BlacklistAction action = new BlacklistAction();
        action.failedListener = new FailedListener() {
            @Override
            public void onActionFailed(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        action.doneEndListener = new DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
                if (blacklistChangedListener != null) {
                    blacklistChangedListener.onDataChanged();
                }
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        };
        // Unlike agreeToFriendRequest, this action takes the caller's timeout along with the
        // custom id.
        action.timeoutSeconds = timeoutSeconds;
        action.userId = customUserId;
        action.start();
        
	    return startTime;
	}
	
	/**
	 * Mirrors removeFriend: the id must already be on the blacklist, and the removal uses the same
	 * list command keyed by uid.
	 */
	public static long removeFromBlacklist(final String customUserId,
	        long timeoutSeconds, final OnActionListener listener) {
	    final long startTime = System.currentTimeMillis() / 1000;
	    
	    if (! SessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfRelations Module Not Initialized Yet.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        
        if (! SessionManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }

        if (! ParamJudge.isCustomUserIDLegal(customUserId)) {
            lastError = ParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }
        
        // isBlacklisted re-checks readiness and legality, which have already passed, so false
        // means the id is simply not listed.
        if (! isBlacklisted(customUserId)) {
            lastError = "No In Blacklist.";
            if (listener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            
            return startTime;
        }
        
        final RemoveTeamMemberFromList action = new RemoveTeamMemberFromList();
        // The command needs the internal uid, which is looked up from the custom id just as
        // removeFriend does.
        action.uid = UserManager.getInstance().getUIDByCustomID(customUserId);
        // Maps errors the same way as removeFriend: the reply body, then "Error Code: N", then
        // "Network Error." for non-reply errors.
        action.commonFailedListener = new CommonFailedListener() {
            @Override
            public void onCommonFailed(CommonErrorInfo errorInfo, long errorCode, JSONObject jObj) {
                if (listener != null) {
                    if (errorInfo == CommonErrorInfo.RecvError) {
                        listener.onFailure((jObj == null) ? ("Error Code: " + String.valueOf(errorCode)) : jObj.toString());
                    } else {
                        listener.onFailure("Network Error.");
                    }
                }
            }
        };
        // A successful removal notifies the caller, then the blacklist listener, then the general
        // data listener.
        action.recvEndListener = new RecvEndListener() {
            @Override
            public void onRecvEnd(JSONObject jObj) {
                if (listener != null) {
                    listener.onSuccess();
                }
                if (blacklistChangedListener != null) {
                    blacklistChangedListener.onDataChanged();
                }
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        };
        // BlackList makes the shared removal command edit the blacklist instead of the friend
        // list.
        action.listType = ListType.BlackList;
        action.setTimeout(timeoutSeconds);
        action.send();
        
	    return startTime;
	}
	
	/**
	 * Returns the message from the most recent failed check in this class, or the empty string set
	 * at class initialization if none has failed yet. Successful calls don't clear it.
	 */
	public static String getLastError() {
		return lastError;
	}
	
	/**
	 * Receives the initialized, friend-request, agree, reject and build-friendship events from the
	 * static block.
	 */
	private static OnRelationsEventListener relationsListener;
	private static OnInitializedListener initializedListener;

	/**
	 * The three data listeners are kept apart so a caller can watch one list or every change.
	 */
	private static OnDataChangedListener dataChangedListener;
	private static OnDataChangedListener friendsChangedListener;
	private static OnDataChangedListener blacklistChangedListener;
	/**
	 * Shared by all calls and threads, and overwritten by each failed check. Rejection runnables
	 * read it when they run, not when they are posted.
	 */
	private static String lastError;
	
	// Forwards relation notifications to the registered listeners
	static {
	    // Registration happens once, while the class is initialized, so no notification is
	    // forwarded before some member of this class has first been used. On initialization, all
	    // five listeners fire in a fixed order.
	    DTNotificationCenter.getInstance().addObserver("RelationsInitialzed", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (relationsListener != null) {
                    relationsListener.onInitialized();
                }

                if (initializedListener != null) {
                    initializedListener.onInitialized();
                }

                if (friendsChangedListener != null) {
                    friendsChangedListener.onDataChanged();
                }

                if (blacklistChangedListener != null) {
                    blacklistChangedListener.onDataChanged();
                }

                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        });

        DTNotificationCenter.getInstance().addObserver("ReceiveFriendRequest", new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // A payload that isn't a UserMessage is logged and dropped without notifying any
                // listener.
                if (! (data instanceof UserMessage)) {
                    DTLog.e("!(data instanceof IMUserMsg)");
                    return;
                }

                // The sender's id, the note and the server send time are passed on, not the client
                // time.
                if (relationsListener != null) {
                    final UserMessage msg = (UserMessage) data;
                    relationsListener.onReceiveFriendRequest(msg.getFromCustomUserId(), msg.getContent(), msg.getServerSendTime());
                }
            }
        });

        DTNotificationCenter.getInstance().addObserver("ReceiveAgreeToFriendRequest", new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // This uses the same type guard as the friend-request handler.
                if (! (data instanceof UserMessage)) {
                    DTLog.e("!(data instanceof IMUserMsg)");
                    return;
                }

                if (relationsListener != null) {
                    final UserMessage msg = (UserMessage) data;
                    // An agreement passes no content, only the sender and the server send time.
                    relationsListener.onReceiveAgreeToFriendRequest(msg.getFromCustomUserId(), msg.getServerSendTime());
                }
            }
        });

        DTNotificationCenter.getInstance().addObserver("ReceiveRejectToFriendRequest", new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // A malformed payload is logged and ignored.
                if (! (data instanceof UserMessage)) {
                    DTLog.e("!(data instanceof IMUserMsg)");
                    return;
                }

                if (relationsListener != null) {
                    final UserMessage msg = (UserMessage) data;
                    // A rejection passes the reason text taken from the message content.
                    relationsListener.onReceiveRejectToFriendRequest(msg.getFromCustomUserId(), msg.getContent(), msg.getServerSendTime());
                }
            }
        });
        
        DTNotificationCenter.getInstance().addObserver("BuildFriendshipWithUser", new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // This handler rejects non-UserMessage payloads before it touches the friend list.
                if (! (data instanceof UserMessage)) {
                    DTLog.e("!(data instanceof IMUserMsg)");
                    return;
                }

                // When a relations listener is set, the friend list is reloaded from the message's
                // extra data before the callback. A JSON error is only logged and the callback
                // still runs with the message's to-id.
                if (relationsListener != null) {
                    final UserMessage msg = (UserMessage) data;
                    try {
                        FriendList.getInstance().fromJson(msg.getExtraData());
                    } catch (JSONException e) {
                        DTLog.e(e.toString());
                    }
                    relationsListener.onBuildFriendshipWithUser(msg.getToCustomUserId(), msg.getServerSendTime());
                }

                // The friends and data listeners fire whether or not a relations listener is set.
                if (friendsChangedListener != null) {
                    friendsChangedListener.onDataChanged();
                }

                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        });
        
        DTNotificationCenter.getInstance().addObserver("FriendsListUpdated", new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // A friends-list update fires the friends listener, then the general data
                // listener. It carries no payload check.
                if (friendsChangedListener != null) {
                    friendsChangedListener.onDataChanged();
                }

                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        });

        DTNotificationCenter.getInstance().addObserver("BlacklistUpdated", new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // A blacklist update notifies the blacklist listener, then the general data
                // listener.
                if (blacklistChangedListener != null) {
                    blacklistChangedListener.onDataChanged();
                }

                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        });
        
	    // This runs after the field declarations above, so lastError starts as an empty string,
	    // not null.
	    lastError = "";
	}

}

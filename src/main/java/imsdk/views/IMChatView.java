/*
 * Shows a one-to-one chat with one user as a list backed by that user's chat history, and sends
 * text, photos and recordings to that user. setCustomUserID is the entry point: it checks the ID,
 * loads the history, builds or rebinds the list adapter, sets the title, and registers an observer
 * on the history's notification key plus a listener for incoming photos. The observer refreshes
 * the message keys in place and scrolls to the newest row, and attach and detach add or drop it
 * again. List row i maps to history key index size - 1 - i, so rows and key indexes run in
 * opposite directions.
 */
package imsdk.views;

import am.imsdk.audio.AppSettings;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.audio.AudioRecorderManager;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.history.UserChatHistory;
import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTNotificationCenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.chat.util.ResourceUtil;
import imsdk.chat.adapter.ChatListAdapter;
import imsdk.chat.voice.BaseChatView;
import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.nickname.IMSDKNickname;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class IMChatView extends BaseChatView
{
	
	/**
	 * The history object the adapter was given; the observer refreshes its keys in place so the
	 * adapter keeps pointing at the same object.
	 */
	private UserChatHistory mUserChatMsgHistory;
	
	/** The history's notification key and this view's observer there, set by setCustomUserID. */
	private String mObserverName;
	
	/**
	 * Recreated on each setCustomUserID that finds a history, and null until one is found, which
	 * lets onAttachedToWindow skip re-registration.
	 */
	private Observer mObserver;
	

	
	/**
	 * Runs view messages on the given looper while holding the view and activity only weakly, so a
	 * pending message keeps neither alive; a message arriving after either is collected is
	 * dropped.
	 */
	static class IMChatViewHandler extends Handler
	{
		
		private final WeakReference<IMChatView> mChatViewReference;
		
		private final WeakReference<Activity> mActivityReference;
		
		public IMChatViewHandler(IMChatView chatView, Activity activity, Looper looper)
		{
			super(looper);
			this.mChatViewReference = new WeakReference<IMChatView>(chatView);
			this.mActivityReference = new WeakReference<Activity>(activity);
		}
		
		public void handleMessage(Message msg)
		{
			if (mActivityReference.get() == null)
			{
				return;
			}
			
			if (mChatViewReference.get() == null)
			{
				return;
			}
			
			mChatViewReference.get().processHandlerMessage(msg);
		}
		
	};
	
	public IMChatView(Context pContext, AttributeSet pAttrs)
	{
		// Delegates with a default style of zero.
		this(pContext, pAttrs, 0x00);
	}
	
	public IMChatView(Context pContext, AttributeSet pAttrs, int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);
	}
	
	/**
	 * Builds the view for an activity and binds it to one user at once; an illegal ID throws from
	 * setCustomUserID.
	 */
	public IMChatView(Activity pActivity, String pCustomUserID)
	{
		
		super(pActivity);
		// 设置用户ID
		this.setCustomUserID(pCustomUserID);
	}
	
	/**
	 * Binds the view to a user and may be called again to switch users: the first call builds the
	 * adapter, later calls hand the existing adapter the new user and history.
	 */
	public void setCustomUserID(final String pCustomUserID)
	{
		if (!ParamJudge.isCustomUserIDLegal(pCustomUserID))
		{
			Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + pCustomUserID);
			
			// An illegal ID stops here with a RuntimeException carrying the checker's last error,
			// before any field changes.
			throw new RuntimeException(ParamJudge.getLastError());
		}
		
		mCustomUserID = pCustomUserID;
		
		// 取得消息历史记录
		mUserChatMsgHistory = ChatHistoryManager.getInstance().getChatHistory(mCustomUserID);
		
		// Without a history the method returns with mCustomUserID already changed but the adapter,
		// title and observers left as they were.
		if (mUserChatMsgHistory == null)
		{
			Log.e("im", "mUserChatMsgHistory == null");
			return;
		}
		
		if (mAdapter == null)
		{
			mAdapter = new ChatListAdapter(this, mActivityReference.get(), mGifEmotionUtils, mIDs, mUserNameVisible,
					mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mOnChatViewTouchListener, mCustomUserID, mUserChatMsgHistory);
			
			mListView.setAdapter(mAdapter);
			
			// Runs only on this first build, after the adapter is on the list.
			applyListeners();
			
			// Scrolls to the last row so the newest message is in view.
			mListView.setSelection(mAdapter.getCount() - 1);
		}
		else
		{
			((ChatListAdapter) mAdapter).setChatData(mCustomUserID, mUserChatMsgHistory);
		}
		
		if (mTitleBarVisible && mTitleTextView != null && mCustomUserID != null)
		{
			
			// A nickname wins; otherwise the ID is shown cut to its first 19 characters, so a
			// 25-character ID shows only characters 0 to 18.
			String customUserIDForShow = mCustomUserID;
			
			if (customUserIDForShow.length() > 19)
			{
				customUserIDForShow = customUserIDForShow.substring(0, 19);
			}
			
			if (IMSDKNickname.get(this.mCustomUserID) != null)
			{
				mTitleTextView.setText(IMSDKNickname.get(this.mCustomUserID));
			}
			else
			{
				mTitleTextView.setText(customUserIDForShow);
			}
		}
		
		// 监听消息
		// The observer of an earlier call goes first, so one observer follows the history shown.
		DTNotificationCenter.getInstance().removeObserver(mObserverName, mObserver);
		mObserverName = mUserChatMsgHistory.getNewMsgNotificationKey();
		// The observer is keyed by the history's notification key, so it only fires for changes to
		// this user's history.
		mObserver = new Observer()
		{
			
			@Override
			public void update(Observable observable, Object data)
			{
				
				if (mAdapter == null)
				{
					Log.e("im", "mAdapter == null");
					
					return;
				}
				
				UserChatHistory userMsgHistoryRecreated = ChatHistoryManager.getInstance().recreateChat(mCustomUserID);
				
				// Copies the fresh keys into the history already held by the adapter rather than
				// swapping the object, so notifyDataSetChanged sees the new list.
				mUserChatMsgHistory.setMsgKeys(userMsgHistoryRecreated.getMsgKeys());
				
				mAdapter.notifyDataSetChanged();
				
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		};
		DTNotificationCenter.getInstance().addObserver(mObserverName, mObserver);
		
		// Progress and arrival of incoming photos update the matching row directly instead of
		// redrawing the whole list.
		IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener()
		{
			
			@Override
			public void onReceiveBitmapProgress(double pProgress, String pClientSendTime, String pFromCustomUserID,
					long pServerSendTime)
			{
				
				// Only progress from the user shown here is drawn.
				if (mCustomUserID == null || !(mCustomUserID.equals(pFromCustomUserID)))
				{
					return;
				}
				
				if (mAdapter != null)
				{
					// itemCache maps a message's client send time to its list row; a message whose
					// row is not cached is skipped.
					Integer itemPosition = mAdapter.itemCache.get(Long.valueOf(pClientSendTime));
					
					if (itemPosition != null)
					{
						// Row p maps to key index size - 1 - p: with 8 keys, row 2 is key 5.
						UserMessage userMsg = mUserChatMsgHistory.getMessage(mUserChatMsgHistory.getMsgKeys().size()
								- 1 - itemPosition.intValue());
						View itemView = getViewByPosition(itemPosition, mListView);
						if (userMsg.getUserMsgType() != null
								&& userMsg.getUserMsgType().equals(UserMessage.UserMsgType.Photo))
						{
							
							TextView progress = (TextView) itemView.findViewById(ResourceUtil
									.getResourceId(mActivityReference.get(), "id", "im_item_left_image_progress"));
							View mask = itemView.findViewById(ResourceUtil.getResourceId(
									mActivityReference.get(), "id", "im_item_left_image_mask"));
							
							mask.setVisibility(View.VISIBLE);
							
							// The cast to int truncates, so a progress of 42.7 shows as 42%.
							progress.setVisibility(View.VISIBLE);
							
							// 设置进度
							progress.setText(String.valueOf((int) (pProgress)) + "%");
						}
					}
				}
			}
			
			@Override
			public void onReceiveBitmapMessage(String pClientSendTime, String pFromCustomUserID,
					long pServerSendTime)
			{
				
			}
			
			// Finds the row by client send time alone, hides its progress and mask, and sizes the
			// image view to the bitmap's pixel width and height before showing it.
			@Override
			public void onReceiveBitmap(Bitmap pBitmap, String pClientSendTime, String pFromCustomUserID,
					long pServerSendTime)
			{
				if (mAdapter != null)
				{
					
					Integer itemPosition = mAdapter.itemCache.get(Long.valueOf(pClientSendTime));
					
					if (itemPosition != null)
					{
						UserMessage userMsg = mUserChatMsgHistory.getMessage(mUserChatMsgHistory.getMsgKeys().size()
								- 1 - itemPosition.intValue());
						View itemView = getViewByPosition(itemPosition, mListView);
						
						if (userMsg.getUserMsgType() != null
								&& userMsg.getUserMsgType().equals(UserMessage.UserMsgType.Photo))
						{
							TextView progress = (TextView) itemView.findViewById(mIDs
									.get(8));
							View mask = itemView.findViewById(mIDs.get(9));
							
							mask.setVisibility(View.GONE);
							
							progress.setVisibility(View.GONE);
							
							ImageView imageView = (ImageView) itemView.findViewById(mIDs.get(10));
							RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
							
							int bitmapWidth = pBitmap.getWidth();
							
							int bitmapHeight = pBitmap.getHeight();
							
							para.height = bitmapHeight;
							para.width = bitmapWidth;
							
							imageView.setLayoutParams(para);
							
							imageView.setImageBitmap(pBitmap);
						}
					}
				}
				
			}
		});
		
	}
	
	/**
	 * Back on a window the view observes its history again and shows what came while it was off.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (mObserver != null)
		{
			DTNotificationCenter.getInstance().removeObserver(mObserverName, mObserver);
			DTNotificationCenter.getInstance().addObserver(mObserverName, mObserver);
			mObserver.update(null, null);
		}
	}
	
	/**
	 * Off its window the view keeps no observer in the notification center, which would hold it and
	 * its activity.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		DTNotificationCenter.getInstance().removeObserver(mObserverName, mObserver);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Returns false when nothing was sent and true once the send was started; the send's outcome
	 * arrives later through the listener.
	 */
	protected boolean onSendText(String text)
	{
		
		// The customer-service conversation also needs app info loaded and a nonzero service user
		// ID; while app info is missing a heartbeat notification is posted and the send is
		// refused.
		if (mCustomUserID.equals("#CustomerService"))
		{
			if (!SessionManager.getInstance().isAppInfoReady())
			{
				Toast.makeText(mActivityReference.get(), "正在初始化", Toast.LENGTH_SHORT).show();
				
				// 如果没准备好，就发心跳包
				DTNotificationCenter.getInstance().postNotification("heartbeat");
				
				return false;
			}
			else if (AppSettings.getInstance().getCustomerServiceUid() == 0)
			{
				Toast.makeText(mActivityReference.get(), "当前app未开通客服功能", Toast.LENGTH_SHORT).show();
				
				return false;
			}
		}
		
		long lastSendTextTimeMillis = IMMyself.getLastSendTextTimeMillis();
		
		// Sends are spaced at least a second apart: last send at 10000 ms and now 10400 ms gives
		// 400 < 1000, so this text is refused. A zero timestamp means no earlier send, so nothing
		// is refused.
		if (lastSendTextTimeMillis != 0
				&& (System.currentTimeMillis() - lastSendTextTimeMillis < 1000L))
		{
			
			return false;
		}
		
		IMMyself.sendText(text, mCustomUserID, 10, new IMMyself.OnActionListener()
		{
			
			@Override
			public void onSuccess()
			{
				
				// Reads index 0 of this user's local history and reports its text, ID and server
				// time to the adapter's send listener, if one is set.
				IMChatMessage chatMessage = IMMyselfLocalChatMessageHistory.getChatMessage(mCustomUserID, 0);
				
				if (mAdapter.getSendMessageListener() != null)
				{
					mAdapter.getSendMessageListener().onSendTextSuccess(chatMessage.getText(),
							chatMessage.getMessageId(), mCustomUserID, chatMessage.getServerSendTime());
				}
			}
			
			@Override
			public void onFailure(String pErrorCode)
			{
				
				// Error code 102 gets a toast to the user and any other code is only logged; both
				// reach the send listener.
				if (pErrorCode != null && pErrorCode.equals("102"))
				{
					
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
					
				}
				else
				{
					Log.e("im", "===send msg:" + pErrorCode);
				}
				
				if (mAdapter.getSendMessageListener() != null)
				{
					mAdapter.getSendMessageListener().onSendError(pErrorCode);
				}
				
			}
			
		});
		
		return true;
	}
	
	/**
	 * Sends a photo with a 30-second connection timeout; progress is not shown, and success and
	 * failure go to the adapter's send listener as for text, except that codes other than 102 are
	 * not logged.
	 */
	protected void onSendBitmap(Bitmap bitmap)
	{
		int connect_timeout_in_second = 30;
		
		IMMyself.sendBitmap(bitmap, mCustomUserID, connect_timeout_in_second, new IMMyself.OnActionProgressListener()
		{
			
			@Override
			public void onProgress(double pProgress)
			{}
			
			@Override
			public void onSuccess()
			{
				
				if (mAdapter.getSendMessageListener() != null)
				{
					IMChatMessage chatMessage = IMMyselfLocalChatMessageHistory.getChatMessage(mCustomUserID, 0);
					
					mAdapter.getSendMessageListener().onSendBitmapSuccess(chatMessage.getFileId(),
							chatMessage.getMessageId(), mCustomUserID, chatMessage.getServerSendTime());
				}
			}
			
			@Override
			public void onFailure(String pErrorCode)
			{
				
				if (pErrorCode != null && pErrorCode.equals("102"))
				{
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
				}
				
				if (mAdapter.getSendMessageListener() != null)
				{
					mAdapter.getSendMessageListener().onSendError(pErrorCode);
				}
			}
		});
		
	}
	
	/**
	 * Made on first call, with the second check under the lock keeping two threads from making two
	 * handlers; it runs on the activity's main looper, so its messages are handled on the UI
	 * thread.
	 */
	public Handler getHandler()
	{
		
		if (mHandler == null)
		{
			synchronized (this)
			{
				if (mHandler == null)
				{
					mHandler = new IMChatViewHandler(this, mActivityReference.get(), mActivityReference.get()
							.getMainLooper());
				}
			}
		}
		
		return mHandler;
	}
	
	/**
	 * Only code 5 is handled, showing msg.obj as a normal message string; every other code is
	 * ignored.
	 */
	public void processHandlerMessage(Message msg)
	{
		
		int what = msg.what;
		
		switch (what)
		{
		
			case 5:
			{
				
				String msgStr = (String) msg.obj;
				
				showNormalMsg(msgStr);
				
				break;
			}
			
			default:
			{
				
			}
		}
	}
	
	/**
	 * For each visible row, redraws emotion images in plain text messages that contain both { and
	 * }; the loop stops at the first row without a message and skips rows whose view is not on
	 * screen.
	 */
	protected void onUpdateScreenGif(int firstVisibleItem, int lastVisibleItem)
	{
		for (int i = firstVisibleItem; i <= lastVisibleItem; ++i)
		{
			
			int msgKey_index = mUserChatMsgHistory.getMsgKeys().size() - 1 - i;
			
			UserMessage userMsg = mUserChatMsgHistory.getMessage(msgKey_index);
			
			if (userMsg == null)
			{
				Log.e("im", "userMsg == null");
				
				break;
			}
			if (!(userMsg instanceof UserMessage))
			{
				Log.e("im", "!(userMsg instanceof IMUserMsg)");
				
				break;
				
			}
			
			View view = getViewByPosition(i, mListView);
			
			if (view == null)
			{
				continue;
			}
			
			if (userMsg.getUserMsgType() == UserMessage.UserMsgType.Normal
					&& userMsg.getContent().indexOf("}") != -1 && userMsg.getContent().indexOf("{") != -1)
			{
				
				TextView content_message = null;
				
				// Received and sent rows keep their text in different views, entries 6 and 14 of
				// mIDs.
				if (userMsg.isReceived())
				{
					// 接收
					content_message = (TextView) view.findViewById(mIDs.get(6));
				}
				else
				{
					// 发送
					content_message = (TextView) view.findViewById(mIDs.get(14));
				}
				
				mGifEmotionUtils.showEmotions(content_message, userMsg.getContent(), mHandler);
			}
		}
	}
	
	protected boolean onStartRecording()
	{
		// Recording targets the current user; the boolean comes straight from the recorder
		// manager.
		return AudioRecorderManager.getInstance().startRecordingToUser(mCustomUserID);
	}
	
	/**
	 * Callbacks the adapter's send listener receives from this view's send paths, with message ID
	 * and server send time read from local history.
	 */
	public static interface OnSendMessageListener
	{
		
		public void onSendTextSuccess(String text, long messageId, String customUserId, long serverSendTime);
		
		public void onSendBitmapSuccess(String fileId, long messageId, String customUserId, long serverSendTime);
		
		public void onSendRecordingSuccess(String fileId, long messageId, String customUserId, long serverSendTime);
		
		public void onSendError(String pErrorCode);
		
	}
	
	public static interface OnChatCustomTipsViewInitListener
	{
		
		public void onInitView(IMCustomLView pCustomViewL, final String pCustomUserID, boolean pIsMyself);
	}
	
	public static interface OnChatCustomChatViewInitListener
	{
		
		public void onInitView(IMCustomRView pCustomViewR, final String pCustomUserID, boolean pIsMyself);
	}
	
	public static interface OnHeadPhotoClickListener
	{
		
		public void onClick(View pView, String pCustomUserID);
	}
	
	/**
	 * Re-applies the title rule of setCustomUserID when the bar is made visible after a user is
	 * set.
	 */
	public void setTitleBarVisible(boolean pTitleBarVisible)
	{
		super.setTitleBarVisible(pTitleBarVisible);
		
		if (mTitleBarVisible && mTitleTextView != null && this.mCustomUserID != null)
		{
			
			String customUserIDForShow = this.mCustomUserID;
			
			if (customUserIDForShow.length() > 19)
			{
				customUserIDForShow = customUserIDForShow.substring(0, 19);
			}
			
			if (IMSDKNickname.get(this.mCustomUserID) != null)
			{
				mTitleTextView.setText(IMSDKNickname.get(this.mCustomUserID));
			}
			else
			{
				mTitleTextView.setText(customUserIDForShow);
			}
		}
	}
	
}

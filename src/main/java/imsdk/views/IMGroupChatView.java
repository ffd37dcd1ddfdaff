/*
 * Shows a group chat as a list backed by the group's message history and sends text, photos and
 * recordings to the group. setGroupID checks the ID, turns it into a numeric team ID, sets the
 * title, loads or creates the history, builds or rebinds the adapter and registers two observers.
 * One, on the history's notification key, refreshes the keys in place and scrolls to the newest
 * row; the other, on the shared "IMReceiveBitmapFromGroup" key, fills in a finished photo row.
 * Attach and detach re-register and drop both, and list row i maps to key index count - 1 - i.
 */
package imsdk.views;

import am.imsdk.audio.AudioRecorderManager;
import am.imsdk.audio.ParamJudge;
import am.imsdk.teamhistory.HistoryManager;
import am.imsdk.teamhistory.TeamChatMsgHistory;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.t.DTNotificationCenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.chat.adapter.MessageListAdapter;
import imsdk.chat.voice.BaseChatView;
import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.util.Observable;
import java.util.Observer;

public class IMGroupChatView extends BaseChatView
{
	
	private TeamChatMsgHistory mTeamChatMsgHistory;
	
	/**
	 * 要随着改变的
	 */
	private String mGroupID = "";
	
	/**
	 * The group ID as a number, used for history lookups and to drop photo notifications of other
	 * groups.
	 */
	private long mTeamID;
	
	/**
	 * The history's notification key and this view's observers, of the history and of group
	 * photos, set by setGroupID.
	 */
	private String mObserverName;
	
	private Observer mObserver;
	
	/**
	 * Hears photo arrivals of every group on one shared key, so it filters by mTeamID itself.
	 */
	private Observer mBitmapObserver;
	
	/**
	 * Kept by the base view and handed to the adapter once setGroupID has created it.
	 */
	public void setOnHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener pOnHeadPhotoClickListener)
	{
		super.setOnHeadPhotoClickListener(pOnHeadPhotoClickListener);
		
	}
	
	/**
	 * An illegal or non-numeric group ID throws from setGroupID.
	 */
	public IMGroupChatView(Activity pActivity, String pGroupID)
	{
		
		super(pActivity);
		
		// 设置群ID
		this.setGroupID(pGroupID);
	}
	
	/**
	 * Binds the view to a group and may be called again to switch groups; the first call builds
	 * the adapter, later ones rebind it.
	 */
	public void setGroupID(final String pGroupID)
	{
		if (!ParamJudge.isGroupIDLegal(pGroupID))
		{
			Log.e("im", "!IMParamJudge.isGroupIDLegal(groupID) , groupID=" + pGroupID);
			
			throw new RuntimeException(ParamJudge.getLastError());
		}
		
		// The ID must also parse as a long and pass the team ID check; a string that does not
		// parse makes Long.parseLong throw NumberFormatException.
		if (!ParamJudge.isTeamIDLegal(Long.parseLong(pGroupID)))
		{
			throw new RuntimeException(ParamJudge.getLastError());
		}
		
		mGroupID = pGroupID;
		
		mTeamID = Long.parseLong(mGroupID);
		
		// The title comes from group info only and is left as it was when none exists; this runs
		// before the history lookup, so it happens even when that lookup fails.
		if (mTitleBarVisible && mTitleTextView != null && mGroupID != null)
		{
			
			IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(mGroupID);
			
			if (groupInfo != null)
				mTitleTextView.setText(groupInfo.getGroupName());
		}
		
		// 取得消息记录
		mTeamChatMsgHistory = HistoryManager.getInstance().findOrCreateHistory(mTeamID);
		
		// Without a history the method returns with the IDs and title already changed but the
		// adapter and observers untouched.
		if (mTeamChatMsgHistory == null)
		{
			Log.e("im", "mTeamChatMsgHistory == null");
			
			return;
		}
		
		if (mAdapter == null)
		{
			mAdapter = new MessageListAdapter(mActivityReference.get(), mGifEmotionUtils, mIDs, mUserNameVisible,
					mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mOnChatViewTouchListener, mGroupID,
					mTeamChatMsgHistory);
			
			mListView.setAdapter(mAdapter);
			
			applyListeners();
			
			mListView.setSelection(mAdapter.getCount() - 1);
		}
		else
		{
			((MessageListAdapter) mAdapter).setConversation(mGroupID, mTeamChatMsgHistory);
		}
		
		// The observers of an earlier call go first, so one pair follows the group shown.
		DTNotificationCenter.getInstance().removeObserver(mObserverName, mObserver);
		DTNotificationCenter.getInstance().removeObserver("IMReceiveBitmapFromGroup", mBitmapObserver);
		mObserverName = mTeamChatMsgHistory.getNotificationKey();
		mObserver = new Observer()
		{
			
			@Override
			public void update(Observable observable, Object data)
			{
				
				if (mAdapter == null)
				{
					return;
				}
				
				TeamChatMsgHistory teamMsgHistoryRecreated = HistoryManager.getInstance().recreateHistory(mTeamID);
				
				// Clears and refills the key list of the history the adapter holds, so the adapter
				// sees the new keys without being given a new object.
				mTeamChatMsgHistory.getMsgKeys().clear();
				
				mTeamChatMsgHistory.getMsgKeys().addAll(teamMsgHistoryRecreated.getMsgKeys());
				
				mAdapter.notifyDataSetChanged();
				
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		};
		DTNotificationCenter.getInstance().addObserver(mObserverName, mObserver);
		
		mBitmapObserver = new Observer(){
			
				@Override
				public void update(Observable pObservable, Object pData)
				{
				
					// Each check drops a notification that is not a usable photo message of this
					// group: wrong type, bad sender, zero or foreign team ID, zero server time or
					// bad file ID.
					if (!(pData instanceof TeamMsg))
					{
						Log.e("im", "!(data instanceof IMTeamMsg)");
					
						return;
					}
				
					TeamMsg teamMsg = (TeamMsg) pData;
				
					if (teamMsg.getTeamMsgType() != TeamMsg.TeamMsgType.Photo)
					{
						Log.e("im", "teamMsg.mTeamMsgType != TeamMsgType.Photo ,teamMsg.mTeamMsgType="
								+ teamMsg.getTeamMsgType());
					
						return;
					}
				
					if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId()))
					{
						Log.e("im",
								"!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)  teamMsg.mFromCustomUserID="
										+ teamMsg.getFromCustomUserId());
					
						return;
					}
				
					if (teamMsg.getTeamId() == 0)
					{
						Log.e("im", "teamMsg.mTeamID == 0");
					
						return;
					}
				
					if (teamMsg.getTeamId() != mTeamID)
					{
						return;
					}
				
					String groupID = String.valueOf(teamMsg.getTeamId());
				
					if (!ParamJudge.isGroupIDLegal(groupID))
					{
						Log.e("im", "!IMParamJudge.isGroupIDLegal(groupID) , groupID=" + groupID);
					
						return;
					}
				
					if (teamMsg.getServerSendTime() == 0L)
					{
						Log.e("im", "teamMsg.mServerSendTime == 0");
					
						return;
					}
				
					if (teamMsg.getTeamMsgType() != TeamMsg.TeamMsgType.Photo)
					{
						Log.e("im", "teamMsg.mTeamMsgType != TeamMsgType.Photo ,teamMsg.mTeamMsgType="
								+ teamMsg.getTeamMsgType());
					
						return;
					}
				
					if (!ParamJudge.isFileIDLegal(teamMsg.getFileId()))
					{
						Log.e("im",
								"!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),teamMsg.getFileID()="
										+ teamMsg.getFileId());
					
						return;
					}
				
					// The finished photo is read from the photo cache by file ID.
					ImagePhoto photo = PhotoCache.getInstance().getPhoto(teamMsg.getFileId());
				
					// indexOfMsg gives the key index and the row is count - index - 1, so with 10
					// rows key 2 is row 7.
					int position = mTeamChatMsgHistory.indexOfMsg(teamMsg);
				
					if (position == -1)
					{
						Log.e("im", "position == -1");
					
						return;
					}
				
					if (mAdapter != null)
					{
						View view = getViewByPosition(mAdapter.getCount() - position - 1, mListView);
					
						if (teamMsg.getTeamMsgType() != null && teamMsg.getTeamMsgType().equals(TeamMsg.TeamMsgType.Photo))
						{
						
							TextView progress = (TextView) view.findViewById(mIDs.get(8));
							View mask = view.findViewById(mIDs.get(9));
						
							mask.setVisibility(View.GONE);
						
							progress.setVisibility(View.GONE);
						
							ImageView imageView = (ImageView) view.findViewById(mIDs.get(10));
						
							// After the progress text and mask are hidden, the image view is sized
							// to the cached photo's width and height.
							RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
						
							// 设置大小
							int bitmapWidth = photo.getWidth();
						
							int bitmapHeight = photo.getHeight();
						
							para.height = bitmapHeight;
							para.width = bitmapWidth;
						
							imageView.setLayoutParams(para);
						
							imageView.setImageBitmap(photo.getBitmap());
						}
					}
				
				}
		};
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapFromGroup", mBitmapObserver);
		
	}
	
	/**
	 * Back on a window the view observes its group again and shows what came while it was off.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (mObserver != null)
		{
			DTNotificationCenter.getInstance().removeObserver(mObserverName, mObserver);
			DTNotificationCenter.getInstance().removeObserver("IMReceiveBitmapFromGroup", mBitmapObserver);
			DTNotificationCenter.getInstance().addObserver(mObserverName, mObserver);
			DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapFromGroup", mBitmapObserver);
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
		DTNotificationCenter.getInstance().removeObserver("IMReceiveBitmapFromGroup", mBitmapObserver);
		super.onDetachedFromWindow();
	}
	
	public IMGroupChatView(Context pContext, AttributeSet pAttrs)
	{
		// Delegates with a default style of zero.
		this(pContext, pAttrs, 0x00);
	}
	
	public IMGroupChatView(Context pContext, AttributeSet pAttrs, int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);
	}
	
	/**
	 * Keeps the same one-second spacing as one-to-one chat but timed by IMMyselfGroup, so a send
	 * 600 ms after the last returns false. Success is not reported, and only error 102 shows a
	 * toast.
	 */
	protected boolean onSendText(String text)
	{
		
		long lastSendTextTimeMillis = IMMyselfGroup.getLastSendTextTimeMillis();
		
		if (lastSendTextTimeMillis != 0
				&& (System.currentTimeMillis() - lastSendTextTimeMillis < 1000L))
		{
			
			return false;
		}
		
		IMMyselfGroup.sendText(text, mGroupID, new IMMyself.OnActionListener()
		{
			
			@Override
			public void onSuccess()
			{
			}
			
			@Override
			public void onFailure(String pErrorCode)
			{
				
				if (pErrorCode != null && pErrorCode.equals("102"))
				{
					
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，赞不能收到消息", Toast.LENGTH_LONG).show();
					
				}
				
			}
			
		});
		
		return true;
	}
	
	protected void onSendBitmap(Bitmap bitmap)
	{
		// Photos go with a 30-second connection timeout; progress and success are ignored and
		// error 102 shows a toast.
		int connect_timeout_in_second = 30;
		
		IMMyselfGroup.sendBitmap(bitmap, mGroupID, connect_timeout_in_second, new IMMyself.OnActionProgressListener()
		{
			
			@Override
			public void onProgress(double pProgress)
			{}
			
			@Override
			public void onSuccess()
			{
			}
			
			@Override
			public void onFailure(String pErrorCode)
			{
				
				if (pErrorCode != null && pErrorCode.equals("102"))
				{
					
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，赞不能收到消息", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
	}
	
	/**
	 * Redraws emotions as in one-to-one chat, reading messages from the team history at key index
	 * count - 1 - row: with 6 keys, row 0 is key 5.
	 */
	protected void onUpdateScreenGif(int firstVisibleItem, int lastVisibleItem)
	{
		
		for (int i = firstVisibleItem; i <= lastVisibleItem; ++i)
		{
			
			TeamMsg userMsg = mTeamChatMsgHistory.getMsgAt(mTeamChatMsgHistory.getKeyCount() - 1 - i);
			
			if (userMsg == null)
			{
				Log.e("im", "userMsg == null");
				
				break;
			}
			if (!(userMsg instanceof TeamMsg))
			{
				Log.e("im", "!(userMsg instanceof IMTeamMsg)");
				
				break;
				
			}
			
			View view = getViewByPosition(i, mListView);
			
			if (view == null)
			{
				continue;
			}
			
			if (userMsg.getTeamMsgType() == TeamMsg.TeamMsgType.Normal && userMsg.getContent().indexOf("}") != -1
					&& userMsg.getContent().indexOf("{") != -1)
			{
				
				TextView content_message = null;
				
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
		// Recording targets the current group ID.
		return AudioRecorderManager.getInstance().startRecordingToGroup(mGroupID);
	}
	
	/**
	 * Re-applies the group name as title when the bar is made visible after a group is set.
	 */
	public void setTitleBarVisible(boolean pTitleBarVisible)
	{
		super.setTitleBarVisible(pTitleBarVisible);
		
		if (mTitleBarVisible && mTitleTextView != null && mGroupID != null)
		{
			
			IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(mGroupID);
			
			if (groupInfo != null)
				mTitleTextView.setText(groupInfo.getGroupName());
		}
	}
}

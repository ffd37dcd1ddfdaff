/*
 * Builds the shared chat screen from the host's im_chat_view layout and wires its controls. Ids
 * are resolved by name through ResourceUtil. Text sending, picture sending, GIF refresh and
 * recording start are left to subclasses through the abstract hooks. Until a subclass creates
 * mAdapter, send, picture results and scroll refresh do nothing. Host listeners are held in fields
 * and passed on by applyListeners. Picked emoticons arrive as handler messages and are inserted
 * into the text box.
 */
package imsdk.chat.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import imsdk.chat.adapter.BaseChatAdapter;
import imsdk.chat.config.ChatConfig;
import imsdk.chat.config.EmoticonPanel;
import imsdk.chat.util.FaceManager;
import imsdk.chat.util.ResourceUtil;
import imsdk.views.CustomImageButton;
import imsdk.views.IMChatView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The chat screen shared by IMChatView and IMGroupChatView: title bar, message list, text box with
 * send button, hold-to-talk button, emoticon panel and picture button. The subclasses create the
 * adapter and do the sending.
 */
public abstract class BaseChatView extends LinearLayout {
	/** Names behind mIDs, by index; "layout/" marks a layout, null an unused slot (0). */
	private static final String[] ID_NAMES = { "layout/im_chat_item", "im_item_time", "im_item_tips",
			"im_item_left_avatar", "im_item_left_resend", "im_item_left_name", "im_item_left_text",
			"im_item_left_image_box", "im_item_left_image_progress", "im_item_left_image_mask", "im_item_left_image",
			"im_item_right_avatar", "im_item_right_resend", "im_item_right_name", "im_item_right_text",
			"im_item_right_image_box", "im_item_right_image_progress", "im_item_right_image_mask", "im_item_right_image",
			"im_item_sending", "im_item_left", "im_item_right", null, null, null, null, null, null, null, null, null, null,
			"layout/im_image_preview", "im_item_custom_tips", "im_item_left_custom", "im_item_right_custom",
			"left_content_p", "right_content_p" };
	/**
	 * The host must pass this request code back unchanged through onActivityResult.
	 */
	private static final int PICK_PICTURE_REQUEST = 0x1a31;

	/**
	 * Held weakly, so this view alone does not keep the activity reachable.
	 */
	protected WeakReference<Activity> mActivityReference;
	protected String mCustomUserID;
	protected BaseChatAdapter mAdapter;
	protected ListView mListView;
	protected ChatConfig mGifEmotionUtils;
	/**
	 * Filled in init in the same order as ID_NAMES, so index n holds the resource for ID_NAMES[n].
	 * The value is 0 for null slots and for names the host lacks.
	 */
	protected ArrayList<Integer> mIDs = new ArrayList<Integer>();
	protected boolean mUserNameVisible = false;
	protected boolean mUserMainPhotoVisible = true;
	protected int mUserMainPhotoCornerRadius = 10;
	protected ItemPressListener mOnChatViewTouchListener;
	protected boolean mTitleBarVisible = true;
	protected TextView mTitleTextView;
	protected Handler mHandler;

	EditText mContentEditText;
	CustomImageButton mRecordBtn;
	int mRecordBtnImageResId = 0;
	int mRecordBtnBackground = -1;
	VoiceRecordDialog mVoiceRecordDialog;
	String mRecordingImageName;
	int mRecordingImageNums;
	int mRecordCancelImageResId;

	private View mTitleBar;
	private View mEmotionPanelView;
	private EmoticonPanel mEmoticonPanel;
	private IMChatView.OnSendMessageListener mOnSendMessageListener;
	private IMChatView.OnHeadPhotoClickListener mOnHeadPhotoClickListener;
	private IMChatView.OnChatCustomChatViewInitListener mOnChatCustomChatViewInitListener;
	private IMChatView.OnChatCustomTipsViewInitListener mOnChatCustomTipsViewInitListener;

	public BaseChatView(Activity activity) {
		super(activity);
		init(activity);
	}

	public BaseChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The context must be an Activity, or the cast throws ClassCastException.
		init((Activity) context);
	}

	private View find(String name) {
		return findViewById(ResourceUtil.getResourceId(getContext(), "id", name));
	}

	private void init(final Activity activity) {
		mActivityReference = new WeakReference<Activity>(activity);
		setOrientation(VERTICAL);
		// Inflating with this view as the root attaches the layout's children directly to it.
		LayoutInflater.from(activity).inflate(ResourceUtil.getResourceId(activity, "layout", "im_chat_view"), this);
		for (String name : ID_NAMES) {
			// Strips the 7-character "layout/" prefix and looks the name up as a layout. Every
			// other name is looked up as an id.
			mIDs.add(name == null ? 0 : name.startsWith("layout/") ? ResourceUtil.getResourceId(activity, "layout",
					name.substring(7)) : ResourceUtil.getResourceId(activity, "id", name));
		}
		mGifEmotionUtils = new ChatConfig(activity);
		mTitleBar = find("im_chat_title_bar");
		mTitleTextView = (TextView) find("im_chat_title");
		mListView = (ListView) find("im_chat_list");
		mContentEditText = (EditText) find("im_chat_edit");
		mRecordBtn = (CustomImageButton) find("im_chat_record_btn");
		mEmotionPanelView = find("im_chat_emotion_panel");

		mOnChatViewTouchListener = new ItemPressListener() {
			@Override
			public void onPress(View v) {
				hideInputs();
			}
		};
		// Focusing the text box closes the emoticon panel, so the panel and the keyboard are not
		// shown together.
		mContentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showEmotionPanel(false);
				}
			}
		});
		mRecordBtn.setOnTouchListener(new RecordTouchListener(this));

		// loadFaces returns at once after the first successful load in the process.
		FaceManager.loadFaces(activity);
		// The getHandler override makes a main-looper handler here, even before the view is
		// attached, when View.getHandler would give null.
		mEmoticonPanel = new EmoticonPanel(activity, (ViewPager) find("im_chat_emotion_pager"),
				find("im_chat_emotion_dots"), getHandler());

		find("im_chat_voice_toggle").setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// toVoice is true while the text box is showing. hideInputs runs before the box is
				// hidden, while its window token still belongs to a visible view.
				boolean toVoice = mContentEditText.getVisibility() == VISIBLE;
				hideInputs();
				mContentEditText.setVisibility(toVoice ? GONE : VISIBLE);
				mRecordBtn.setVisibility(toVoice ? VISIBLE : GONE);
			}
		});
		find("im_chat_emotion_btn").setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel state is read before hideInputs closes the panel. A tap on an open
				// panel therefore leaves it closed, and a tap on a closed panel opens it.
				boolean show = mEmotionPanelView.getVisibility() != VISIBLE;
				hideInputs();
				mContentEditText.setVisibility(VISIBLE);
				mRecordBtn.setVisibility(GONE);
				showEmotionPanel(show);
			}
		});
		find("im_chat_send").setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mContentEditText.getText().toString();
				// The box is cleared only when the subclass accepts the text. Empty text, or no
				// adapter yet, leaves the text in place.
				if (text.length() > 0 && mAdapter != null && onSendText(text)) {
					mContentEditText.setText("");
				}
			}
		});
		find("im_chat_picture_btn").setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputs();
				// The result reaches the host activity, which must forward it to onActivityResult
				// below.
				activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
						PICK_PICTURE_REQUEST);
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// GIF rows are refreshed only when scrolling stops, and only for the visible
				// range.
				if (scrollState == SCROLL_STATE_IDLE && mAdapter != null) {
					onUpdateScreenGif(view.getFirstVisiblePosition(), view.getLastVisiblePosition());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void showEmotionPanel(boolean show) {
		mEmotionPanelView.setVisibility(show ? VISIBLE : GONE);
		if (show) {
			mEmoticonPanel.attachPager();
		} else {
			mEmoticonPanel.detachPager();
		}
	}

	/** Off its window the view lets its rows' observers go; rows bound again put theirs back. */
	@Override
	protected void onDetachedFromWindow() {
		if (mAdapter != null) {
			mAdapter.removeRowObservers();
		}
		super.onDetachedFromWindow();
	}

	/** Hides the soft keyboard and the emoticon panel. */
	private void hideInputs() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
		// detachPager is called only when the panel is actually open.
		if (mEmotionPanelView.getVisibility() == VISIBLE) {
			showEmotionPanel(false);
		}
	}

	/**
	 * The host forwards its Activity.onActivityResult here; a picked picture is sent down-sampled
	 * to at most about 1280 px through onSendBitmap.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PICK_PICTURE_REQUEST || resultCode != Activity.RESULT_OK || data == null
				|| data.getData() == null || mAdapter == null) {
			return;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight, so the full picture is not held in
			// memory.
			options.inJustDecodeBounds = true;
			InputStream in = getContext().getContentResolver().openInputStream(data.getData());
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// The sample size doubles until the longest side divided by it is at most 1280. For
			// example, 4000x3000 goes 4000, 2000, 1000, giving a sample size of 4 and about
			// 1000x750. An unknown size (-1) stops the loop at 1.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) {
				options.inSampleSize *= 2;
			}
			in = getContext().getContentResolver().openInputStream(data.getData());
			// The stream is opened a second time because the bounds pass already consumed the
			// first one.
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap != null) {
				onSendBitmap(bitmap);
			}
		} catch (Exception e) {
			// Any failure, such as a stream that can't be opened, is logged and nothing is sent.
			Log.e("im", "picked picture: " + e);
		}
	}

	public void setTitleBarVisible(boolean pTitleBarVisible) {
		mTitleBarVisible = pTitleBarVisible;
		mTitleBar.setVisibility(pTitleBarVisible ? VISIBLE : GONE);
	}

	/** The row at pos: the one on screen, else a freshly bound one. */
	protected View getViewByPosition(int pos, ListView lv) {
		int first = lv.getFirstVisiblePosition();
		// A visible row sits at child index pos - first. For example, first 10 and pos 12 give
		// child 2.
		if (pos >= first && pos < first + lv.getChildCount()) {
			return lv.getChildAt(pos - first);
		}
		// An off-screen position gets a new row from the adapter that is not attached to the list.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** Inserts a picked emoticon key at the cursor. */
	protected void showNormalMsg(String faceKey) {
		if (faceKey == null) {
			return;
		}
		// getSelectionStart is -1 when there is no cursor, so the key then goes in at position 0.
		mContentEditText.getText().insert(Math.max(mContentEditText.getSelectionStart(), 0), faceKey);
	}

	/** The UI-thread handler the emoticon panel posts picked keys to. */
	@Override
	public Handler getHandler() {
		// Created on first use on the main looper and reused afterwards. EmoticonPanel receives
		// this handler through init.
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					processHandlerMessage(msg);
				}
			};
		}
		return mHandler;
	}

	/** what 5 carries a picked emoticon key. */
	public void processHandlerMessage(Message msg) {
		// Other message codes are ignored here. Subclasses can override this public method to
		// handle them.
		if (msg.what == 5) {
			showNormalMsg((String) msg.obj);
		}
	}

	public void setOnSendMessageListener(IMChatView.OnSendMessageListener listener) {
		mOnSendMessageListener = listener;
		// Every setter reapplies all four listeners, so listeners set before the adapter exists
		// are applied once a subclass calls applyListeners.
		applyListeners();
	}

	public void setOnHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener listener) {
		mOnHeadPhotoClickListener = listener;
		applyListeners();
	}

	public void setOnChatCustomChatViewInitListener(IMChatView.OnChatCustomChatViewInitListener listener) {
		mOnChatCustomChatViewInitListener = listener;
		applyListeners();
	}

	public void setOnChatCustomTipsViewInitListener(IMChatView.OnChatCustomTipsViewInitListener listener) {
		mOnChatCustomTipsViewInitListener = listener;
		applyListeners();
	}

	/** Hands the host's listeners to the adapter; the subclasses call it once they create mAdapter. */
	protected void applyListeners() {
		if (mAdapter != null) {
			mAdapter.setSendMessageListener(mOnSendMessageListener);
			mAdapter.setHeadPhotoClickListener(mOnHeadPhotoClickListener);
			mAdapter.setCustomChatViewInitListener(mOnChatCustomChatViewInitListener);
			mAdapter.setCustomTipsViewInitListener(mOnChatCustomTipsViewInitListener);
		}
	}

	/**
	 * Returning true clears the text box. Returning false keeps the text.
	 */
	protected abstract boolean onSendText(String text);

	/**
	 * Receives the picked picture after down-sampling. It is never null.
	 */
	protected abstract void onSendBitmap(Bitmap bitmap);

	/**
	 * Both positions are the inclusive bounds of the rows visible when scrolling stopped.
	 */
	protected abstract void onUpdateScreenGif(int firstVisibleItem, int lastVisibleItem);

	protected abstract boolean onStartRecording();
}

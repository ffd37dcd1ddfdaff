/*
 * Base list adapter for a chat screen that keeps the display settings subclasses read when they
 * build rows, a soft-reference bitmap cache keyed by URI, and the observers that rows register in
 * the notification center. The constructor sets shared image bounds from the screen width when
 * given an Activity, and computeScale later shrinks images to fit those bounds. Rows call
 * addRowObserver while binding, and removeRowObservers takes every tracked observer out again. The
 * touch listener passes ACTION_DOWN to the item press listener without consuming the event.
 */
package imsdk.chat.adapter;

import am.imsdk.t.DTNotificationCenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import imsdk.chat.config.ChatConfig;
import imsdk.chat.voice.ItemPressListener;
import imsdk.views.IMChatView;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 聊天界面listView父Adapter
 */

public abstract class BaseChatAdapter extends BaseAdapter {

    private IMChatView.OnSendMessageListener sendMessageListener;

    protected Context context;
    protected LayoutInflater layoutInflater;

    /**
     * Static, so all adapters share one pair of bounds, and each construction with an Activity
     * overwrites them for every instance.
     */
    protected static int imageMaxWidth = 200;
    protected static int imageMaxHeight = 200;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the adapter; it is set even when the constructor returns early.
     */
    protected Handler mainHandler = new Handler();

    /**
     * Values are SoftReference objects rather than bitmaps, so the collector may clear them under
     * memory pressure and a reader must check get() for null.
     */
    protected Map bitmapCache = new HashMap();

    protected ArrayList<Integer> ids;

    protected ChatConfig config;//聊天的配置信息
    protected boolean userNameVisible;//是否显示用户名
    protected boolean userMainPhotoVisible;//是否显示头像
    protected int userMainPhotoCornerRadius;//头像圆角
    protected int leftBubbleBackground;
    protected int rightBubbleBackground;
    protected int leftTextColor = 0;
    protected int rightTextColor = 0;
    protected boolean msgTimeVisible = true;//是否显示时间
    protected int msgTimeBackground;
    protected int tipsBackground = -1;
    protected int tipsTextColor = 0;

    protected AnimationDrawable playingAnimation;//正在播放的语音动画

    protected IMChatView.OnHeadPhotoClickListener headPhotoClickListener;


    protected int playingPosition = -1;

    /**
     * Shared by rows so that a press on any of them reaches itemPressListener.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (itemPressListener == null)
                    return false;

                itemPressListener.onPress(v);
            }

            // Returning false leaves the event unconsumed, so clicks and long presses on the same
            // view still fire.
            return false;
        }
    };

    protected IMChatView.OnChatCustomChatViewInitListener customChatViewInitListener;
    protected IMChatView.OnChatCustomTipsViewInitListener customTipsViewInitListener;

    public HashMap<Long, Integer> itemCache;//列表项缓存

    /** The observer each bound row of a sent message keeps in the notification center, by message key. */
    private final HashMap<String, Observer> rowObservers = new HashMap<String, Observer>();

    protected IMChatView chatView;
    protected PopupWindow popupWindow;
    protected ItemPressListener itemPressListener;

    protected View previewView;

    /**
     * Needs a non-null context: on null it logs and returns before any field below is assigned,
     * leaving layoutInflater and itemCache null.
     */
    public BaseChatAdapter(Context context, ChatConfig config,
                           ArrayList<Integer> ids, boolean userNameVisible, boolean userMainPhotoVisible,
                           int userMainPhotoCornerRadius, ItemPressListener itemPressListener) {
        if (context == null) {
            Log.e("im", "context == null");
            return;
        }

        if (context instanceof Activity) {
            // Seeded with the current bounds, so if readDisplaySize hits one of the exceptions it
            // only prints, point.x stays at the old width and the width is halved from that;
            // starting from 200 this gives 100.
            Point point = new Point(imageMaxWidth, imageMaxHeight);

            WindowManager wm = ((Activity) context).getWindowManager();
            Display display = wm.getDefaultDisplay();

            readDisplaySize(display, point);

            // Images are bounded by a square of half the screen width, at most 500
            imageMaxWidth = point.x / 2;

            // For example, a 1080-pixel-wide screen gives 540, capped to 500, while a 720-pixel
            // screen gives 360 for both width and height.
            if (imageMaxWidth > 500)
                imageMaxWidth = 500;

            imageMaxHeight = imageMaxWidth;
        }

        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.config = config;
        this.userNameVisible = userNameVisible;
        this.userMainPhotoVisible = userMainPhotoVisible;
        this.userMainPhotoCornerRadius = userMainPhotoCornerRadius;
        this.ids = ids;
        this.itemPressListener = itemPressListener;

        this.itemCache = new HashMap<Long, Integer>();
    }

    public final void setUserNameVisible(boolean userNameVisible) {
        this.userNameVisible = userNameVisible;
    }

    public final void setUserMainPhotoVisible(boolean userMainPhotoVisible) {
        this.userMainPhotoVisible = userMainPhotoVisible;
    }

    public final void setUserMainPhotoCornerRadius(int userMainPhotoCornerRadius) {
        this.userMainPhotoCornerRadius = userMainPhotoCornerRadius;
    }

    public final void setLeftBubbleBackground(int leftBubbleBackground) {
        this.leftBubbleBackground = leftBubbleBackground;
    }

    public final void setRightBubbleBackground(int rightBubbleBackground) {
        this.rightBubbleBackground = rightBubbleBackground;
    }

    public final void setLeftTextColor(int leftTextColor) {
        this.leftTextColor = leftTextColor;
    }

    public final void setRightTextColor(int rightTextColor) {
        this.rightTextColor = rightTextColor;
    }

    public final void setMsgTimeVisible(boolean msgTimeVisible) {
        this.msgTimeVisible = msgTimeVisible;
    }

    public final void setMsgTimeBackground(int msgTimeBackground) {
        this.msgTimeBackground = msgTimeBackground;
    }

    public final void setTipsBackground(int tipsBackground) {
        this.tipsBackground = tipsBackground;
    }

    public final void setTipsTextColor(int tipsTextColor) {
        this.tipsTextColor = tipsTextColor;
    }

    /**
     * A later call with the same URI replaces the earlier entry.
     */
    public final void cacheBitmap(String uri, Bitmap bp) {
        SoftReference reference = new SoftReference(bp);

        this.bitmapCache.put(uri, reference);
    }

    public final void setHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener headPhotoClickListener) {
        this.headPhotoClickListener = headPhotoClickListener;
    }

    public final void setCustomChatViewInitListener(IMChatView.OnChatCustomChatViewInitListener customChatViewInitListener) {
        this.customChatViewInitListener = customChatViewInitListener;
    }

    public final void setCustomTipsViewInitListener(IMChatView.OnChatCustomTipsViewInitListener customTipsViewInitListener) {
        this.customTipsViewInitListener = customTipsViewInitListener;
    }

    public final void setSendMessageListener(IMChatView.OnSendMessageListener sendMessageListener) {
        this.sendMessageListener = sendMessageListener;
    }

    public final IMChatView.OnSendMessageListener getSendMessageListener() {
        return sendMessageListener;
    }

    /** Puts a row's observer in the notification center and keeps it for removeRowObservers. */
    protected final void addRowObserver(String messageKey, Observer observer) {
        // The map holds one observer per key, and removeRowObservers reads the map to find what to
        // take out of the center.
        rowObservers.put(messageKey, observer);
        DTNotificationCenter.getInstance().addObserver(messageKey, observer);
    }

    /**
     * Takes the rows' observers out of the notification center, so it holds neither this adapter
     * nor its context; a row bound again puts its observer back.
     */
    public final void removeRowObservers() {
        // Each entry is removed under the same key it was added with, then the map is emptied so a
        // second call removes nothing.
        for (Map.Entry<String, Observer> entry : rowObservers.entrySet()) {
            DTNotificationCenter.getInstance().removeObserver(entry.getKey(), entry.getValue());
        }
        rowObservers.clear();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position itself, so an item's id changes when rows before it are added
        // or removed.
        return position;
    }

    /**
     * Returns the factor that fits a w by h image inside the bounds without enlarging it; with
     * bounds of 500, a 1000 by 400 image gives scaleW 0.5 and scaleH 1.0, so 0.5, and an image
     * within both bounds gives 1.0.
     */
    protected static float computeScale(int w, int h) {
        int dw = imageMaxWidth;
        int dh = imageMaxHeight;
        float scaleW = 1.0F;
        float scaleH = 1.0F;
        // A bound of zero or less turns off scaling on that axis, and the check w > dw with dw
        // above zero also keeps w above zero before dividing.
        if ((dw > 0) && (w > dw)) {
            scaleW = (float) dw / w;
        }
        if ((dh > 0) && (h > dh)) {
            scaleH = (float) dh / h;
        }

        return Math.min(scaleH, scaleW);
    }

    /**
     * Calls Display.getSize through reflection and, when that method does not exist, falls back to
     * getWidth and getHeight.
     */
    private static void readDisplaySize(Display display, Point point) {
        try {
            Class<?> pointClass = Class.forName("android.graphics.Point");
            Method method = Display.class.getMethod("getSize", pointClass);
            method.invoke(display, point);
        } catch (NoSuchMethodException e) {
            // Fallback when Display.getSize is unavailable
            point.x = display.getWidth();
            point.y = display.getHeight();
        } catch (ClassNotFoundException e) {
            // Here and in the catches below the trace is printed and point keeps the values it
            // came in with.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Empty FrameLayout subclass with only the two standard constructors, so layouts can inflate it
 * and the host can add its own views as the bubble's children.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The content of a custom message bubble; the host fills it from
 * OnChatCustomChatViewInitListener.onInitView.
 */
public class IMCustomRView extends FrameLayout {
	public IMCustomRView(Context context) {
		super(context);
	}

	public IMCustomRView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

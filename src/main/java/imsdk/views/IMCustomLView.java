/*
 * Empty FrameLayout subclass with only the two standard constructors, so it can be inflated from
 * XML and serve as a distinct container type for content the host supplies.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The notice row of a chat; the host fills it from OnChatCustomTipsViewInitListener.onInitView.
 */
public class IMCustomLView extends FrameLayout {
	public IMCustomLView(Context context) {
		super(context);
	}

	public IMCustomLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

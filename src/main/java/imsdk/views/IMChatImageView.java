/*
 * ImageView fixed to FIT_CENTER at construction: the picture scales to fit the view whole, keeps
 * its aspect ratio and is centered.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The full-screen picture of the image preview, fitted into the screen.
 */
public class IMChatImageView extends ImageView {
	public IMChatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
}

/*
 * ImageView that draws its normal content offscreen, then clips it to a rounded rectangle before
 * painting it on the real canvas. setCornerRadius turns a 0..90 input into a pixel radius stored
 * in mRoundness, which draw reads on every pass; getCornerRadius undoes only the density factor.
 * The two soft-referenced bitmaps are recreated at the view's current size on each draw, after the
 * previous pair is recycled.
 */
package imsdk.image.round;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public class RoundedImageView extends ImageView {
	/**
	 * Display density of the constructing context, fixed for the view's life; it scales the radius
	 * both when setting it and when reading it back.
	 */
	private final float mDensity;

	/**
	 * Radius in pixels, used for both the x and y corner radii; 0 gives square corners.
	 */
	private float mRoundness = 0;
	private SoftReference<Bitmap> composedBitmap;
	private SoftReference<Bitmap> originalBitmap;

	public RoundedImageView(Context context) {
		super(context);
		mDensity = context.getResources().getDisplayMetrics().density;
		// init must run after mDensity is assigned, because setCornerRadius multiplies by it.
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = context.getResources().getDisplayMetrics().density;
		init();
	}

	@Override
	public void draw(Canvas canvas) {

		// Bitmaps from the previous pass are recycled before new ones are made, so each draw holds
		// at most one pair of full-size ARGB_8888 buffers.
		if (composedBitmap != null && composedBitmap.get() != null
				&& !composedBitmap.get().isRecycled()) {
			composedBitmap.get().recycle();
		}
		if (originalBitmap != null && originalBitmap.get() != null
				&& !originalBitmap.get().isRecycled()) {
			originalBitmap.get().recycle();
		}

		// Width and height must be positive, since Bitmap.createBitmap throws for zero or negative
		// sizes.
		int w = getWidth();
		int h = getHeight();
		composedBitmap = new SoftReference<Bitmap>(Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888));
		originalBitmap = new SoftReference<Bitmap>(Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888));
		// If either soft reference is already empty, the method returns without drawing anything,
		// so the view is blank for that pass rather than failing.
		if (composedBitmap.get() == null || originalBitmap.get() == null) {
			return;
		}
		Canvas composedCanvas = new Canvas(composedBitmap.get());
		Canvas originalCanvas = new Canvas(originalBitmap.get());

		Paint vanillaPaint = new Paint();
		vanillaPaint.setAntiAlias(true);
		vanillaPaint.setColor(0xFF000000);

		// The view renders into an offscreen bitmap first so its output can be masked before
		// reaching the real canvas.
		super.draw(originalCanvas);

		// Transparent background, so pixels outside the rounded rectangle keep zero alpha and
		// SRC_IN drops the image there.
		composedCanvas.drawARGB(0, 0, 0, 0);
		RectF boundingRect = new RectF(0, 0, w, h);
		// The opaque rounded rectangle is the mask; SRC_IN then keeps image pixels only where this
		// mask has alpha.
		composedCanvas
				.drawRoundRect(boundingRect, mRoundness, mRoundness, vanillaPaint);

		// Keep only the parts of the original image that lie inside the rounded rectangle
		vanillaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		composedCanvas.drawBitmap(originalBitmap.get(), 0, 0, vanillaPaint);

		// A fresh default Paint keeps the SRC_IN mode set above out of the final draw onto the
		// screen canvas.
		canvas.drawBitmap(composedBitmap.get(), 0, 0, new Paint());
	}

	public float getCornerRadius() {
		// This returns the value before density scaling, which is the clamped input divided by
		// 0.9, not the input itself: setting 45 reads back 50.
		return mRoundness / mDensity;
	}

	public void setCornerRadius(float cornerRatio) {
		// The input is clamped to 0..90 and then divided by 0.9, so at density 2 an input of 45
		// gives a radius of 100 px.
		if (cornerRatio >= 90) {
			cornerRatio = 90;
		} else if (cornerRatio <= 0) {
			cornerRatio = 0;
		}

		mRoundness = (cornerRatio / 0.9f) * mDensity;
	}

	private void init() {
		// Starts at radius 0, so the view draws square corners until setCornerRadius is called.
		setCornerRadius(0.0f);
	}
}

/*
 * Builds a compound button by inflating a layout looked up by name into this FrameLayout, reading
 * optional styled attributes and applying them to the inner ImageButton and TextView. Taps on
 * either child are forwarded to one stored listener, which receives this view as the source.
 * Construction runs inflation, attribute reading, view setup and click wiring in that order,
 * because the later steps look up the inflated children. Registering a touch listener switches the
 * inner button to touch forwarding and makes the label unclickable. After that, setText no longer
 * rewires the label's clicks.
 */
package imsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.chat.util.ResourceUtil;

public class CustomImageButton extends FrameLayout {
	private ImageButton mBtn;
	private TextView mTv;
	private Context mContext;
	/**
	 * Kept here instead of being passed to super, so this FrameLayout never gets it itself; only
	 * the child listeners installed below call it.
	 */
	private OnClickListener mOnClickListener;
	private OnTouchListener mOnTouchListener;
	/**
	 * Values cached by initAttrs. Zero, null, or a weight other than 1 mean "not given", and
	 * initViews then leaves the inflated layout's value alone.
	 */
	private int csWidth;
	private int csHeight;
	private float csWeight;
	private Drawable csSrc;
	private CharSequence csText;
	private Drawable csBackground;
	private int csTextColor;
	private float csTextSize;
	
	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}
	
	public CustomImageButton(Context context) {
		super(context);
		mContext = context;
		init(null);
	}
	
	public CustomImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs);
	}
	
	/**
	 * Inflation must come first: initAttrs only caches values, while initViews and
	 * addOnClickListeners find the children by name in what is inflated here.
	 */
	protected void init(AttributeSet attrs) {
		LayoutInflater.from(mContext).inflate(ResourceUtil.getResourceId(mContext, "layout", "im_custom_imagebutton"),
				this);
		initAttrs(attrs);
		initViews(mContext);
		addOnClickListeners();
	}
	
	protected void initAttrs(AttributeSet attrs) {
		if(attrs != null) {
			TypedArray a = null;
			try {
				// The styleable array and its indices are resolved by name at runtime; if the
				// array can't be found, a stays null and no attribute is read.
				int[] resIds = ResourceUtil.getStyleableIds(mContext, "CustomImageButton");
				if(resIds != null) {
					a = mContext.obtainStyledAttributes(attrs,
							resIds);
				}
				if(a != null) {
					int iCusBackground = ResourceUtil.getStyleableIndex(mContext,
							"CustomImageButton_custom_background");
					if(a.hasValue(iCusBackground)) {
						csBackground = a.getDrawable(iCusBackground);
					}
					
					int iCusSrc = ResourceUtil.getStyleableIndex(mContext,
							"CustomImageButton_custom_src");
					if(a.hasValue(iCusSrc)) {
						csSrc = a.getDrawable(iCusSrc);
					}
					
					int iCusText = ResourceUtil.getStyleableIndex(mContext,
							"CustomImageButton_custom_text");
					if(a.hasValue(iCusText)) {
						csText = a.getText(iCusText);
					}
					
					int iCusWidth = ResourceUtil.getStyleableIndex(mContext,
							"CustomImageButton_custom_width");
					if(a.hasValue(iCusWidth)) {
						// Converted to whole pixels here, e.g. 48dp at density 2.0 gives 96.
						csWidth = a.getDimensionPixelSize(iCusWidth, 0);
					}
					
					int iCusHeight = ResourceUtil.getStyleableIndex(mContext,
							"CustomImageButton_custom_height");
					if(a.hasValue(iCusHeight)) {
						csHeight = a.getDimensionPixelSize(iCusHeight, 0);
					}
					
					int iCusWeight = ResourceUtil.getStyleableIndex(mContext,
							"CustomImageButton_custom_weight");
					if(a.hasValue(iCusWeight)) {
						csWeight = a.getFloat(iCusWeight, 0);
					}
					
					int iCusTextColor = ResourceUtil.getStyleableIndex(mContext,
							"CustomImageButton_custom_textColor");
					if(a.hasValue(iCusTextColor)) {
						// Opaque black is only the fallback for an unresolvable value. With no
						// textColor attribute, csTextColor stays 0 and the label keeps its own colour.
						csTextColor = a.getColor(iCusTextColor, 0xff000000);
					}
					
					int iCusTextSize = ResourceUtil.getStyleableIndex(mContext,
							"CustomImageButton_custom_textSize");
					if(a.hasValue(iCusTextSize)) {
						// Kept as raw pixels from getDimension and later set on the label's paint,
						// so it is not scaled as sp the way setTextSize below is.
						csTextSize = a.getDimension(iCusTextSize, 0);
					}
				}
			} finally {
				if(a != null) {
					// Recycled in finally, so the TypedArray is released even if a name lookup
					// throws.
					a.recycle();
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void initViews(Context ctx) {
		mBtn = (ImageButton) findCustomViewById("im_cusbtn");
		mTv = (TextView) findCustomViewById("im_tv");
		if(csBackground != null) {
			// setBackground exists only from API 16 (JELLY_BEAN); older devices fall back to the
			// deprecated setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mBtn.setBackgroundDrawable(csBackground);
			} else {
				mBtn.setBackground(csBackground);
			}
		}
		if(csSrc != null) {
			mBtn.setImageDrawable(csSrc);
		}
		if(csText != null) {
			mTv.setText(csText);
		}
		if(mTv != null && csTextColor != 0) {
			mTv.setTextColor(csTextColor);
		}
		if(csTextSize != 0) {
			// Sets the pixel size on the label's paint directly, bypassing TextView.setTextSize
			// and its sp scaling.
			mTv.getPaint().setTextSize(csTextSize);
		}
		if(csWidth !=0
				|| csHeight != 0
				|| csWeight == 1) {
			// The cast requires the button's parent in the inflated layout to be a RelativeLayout;
			// any other parent throws ClassCastException here.
			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams) mBtn.getLayoutParams();
			if(csWidth != 0) {
				layoutParams.width = csWidth;
			}
			if(csHeight != 0) {
				layoutParams.height = csHeight;
			}
			// A weight of exactly 1 overrides any custom width: width 96 with weight 1 ends as
			// MATCH_PARENT.
			if(csWeight == 1) {
				layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			}
			mBtn.setLayoutParams(layoutParams);
		}
	}
	
	protected void addOnClickListeners() {
		if(mBtn != null) {
			mBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mOnClickListener != null) {
						mOnClickListener.onClick(CustomImageButton.this);
					}
				}
			});
		}
		// The label accepts taps only while it shows non-empty text; an empty label is made
		// unclickable.
		if(mTv != null && mTv.getText() != null
				&& mTv.getText().toString().length() > 0) {
			mTv.setClickable(true);
			mTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mOnClickListener != null) {
						mOnClickListener.onClick(CustomImageButton.this);
					}
				}
			});
		} else {
			if(mTv != null) {
				mTv.setClickable(false);
			}
		}
	}
	
	protected void addOnTouchListeners() {
		if(mBtn != null) {
			if(mTv != null) {
				mTv.setClickable(false);
			}
			// Returning true consumes every touch on the inner button, so its click handling and
			// the forwarding from addOnClickListeners stop firing. The listener receives the inner
			// button, not this view.
			mBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(mOnTouchListener != null) {
						mOnTouchListener.onTouch(v,event);
					}
					return true;
				}
			});
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}
	
	/**
	 * Overrides View.setOnTouchListener without calling super. It installs the consuming touch
	 * forwarder on the inner button even when listener is null.
	 */
	public void setOnTouchListener(OnTouchListener listener) {
		mOnTouchListener = listener;
		addOnTouchListeners();
	}
	
	public void setText(String text) {
		if(mTv != null) {
			mTv.setText(text);
			// Once a touch listener is set the label must stay unclickable, so click wiring is
			// reapplied only before that.
			if(mOnTouchListener == null) {
				addOnClickListeners();
			}
		}
	}
	
	public void setTextColor(int color) {
		if(mTv != null) {
			mTv.setTextColor(color);
		}
	}
	
	public void setTextSize(float size) {
		if(mTv != null) {
			// Unlike the textSize attribute, TextView interprets this value as sp.
			mTv.setTextSize(size);
		}
	}
	
	public void setBackground(Drawable background) {
		if(mBtn != null) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mBtn.setBackgroundDrawable(background);//deprecated
			} else {
				mBtn.setBackground(background);
			}
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		if(mBtn != null) {
			mBtn.setBackgroundColor(color);
		}
	}
	
	public void setBackgroundDrawable(Drawable d) {
		if(mBtn != null) {
			mBtn.setBackgroundDrawable(d);//deprecated
		}
	}
	
	public void setBackgroundResource(int resid) {
		if(mBtn != null) {
			mBtn.setBackgroundResource(resid);
		}
	}
	
	public void setImageAlpha(int alpha) {
		if(mBtn != null) {
			mBtn.setImageAlpha(alpha);
		}
	}
	
	public void setImageBitmap(Bitmap b) {
		if(mBtn != null) {
			mBtn.setImageBitmap(b);
		}
	}
	
	public void setImageDrawable(Drawable d) {
		if(mBtn != null) {
			mBtn.setImageDrawable(d);
		}
	}
	
	public void setImageResource(int resid) {
		if(mBtn != null) {
			mBtn.setImageResource(resid);
		}
	}

	/**
	 * Resolves the id by name in the context's package via getIdentifier, so no compile-time R
	 * field is needed.
	 */
	protected View findCustomViewById(String name) {
		return this.findViewById(this.getId(mContext, name));
	}

	private int getId(Context context, String name) {
		return this.getIdByResources(context, "id", name);
	}

	private int getIdByResources(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
	
}

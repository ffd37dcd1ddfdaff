/*
 * Draws a text label over an ImageButton's image: after the normal drawing, onDraw paints the
 * stored text centred horizontally with a fresh Paint. Colour and size are applied only when
 * non-zero.
 */
package imsdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CustomImageButtonOld extends ImageButton {
	private String _text = "";
	private int _color = 0;
	private float _textsize = 0;
	
	public CustomImageButtonOld(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * These setters only store values; the change appears the next time onDraw runs.
	 */
	public void setText(String text) {
		_text = text;
	}
	
	public void setColor(int color) {
		_color = color;
	}
	
	public void setTextSize(float size) {
		_textsize = size;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint textPaint = new Paint();
		Typeface tf = Typeface.DEFAULT;
		
		textPaint.setTypeface(tf);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if(_color != 0) {
			textPaint.setColor(_color);
		}
		if(_textsize != 0) {
			textPaint.setTextSize(_textsize);
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Baseline example: height 140 and font height 30 give 70 + 15 - 20 = 65, raising the text
		// by a seventh of the height.
		int fontheight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
		canvas.drawText(_text,
				getWidth()/2,
				getHeight()/2+fontheight/2-getHeight()/7,
				textPaint);
	}
}

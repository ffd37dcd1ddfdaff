/*
 * Scans the text once for each key that FaceManager knows and lays an image span over every
 * occurrence. The picture comes from FaceManager's cache, or is decoded and cached on a miss. The
 * finished text is then set on the thread that owns the given handler.
 */
package imsdk.chat.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import imsdk.chat.util.FaceManager;

import java.util.Map;

/**
 * Renders the emoticon keys of a text (for example "{e01}") as pictures scaled to the text size.
 */
public final class ChatConfig {
	private final Context context;

	public ChatConfig(Context context) {
		this.context = context;
	}

	/** Sets tv's text with every known face key drawn as its picture; h (may be null) posts to its thread. */
	public void showEmotions(final TextView tv, String text, Handler h) {
		final SpannableString spannable = new SpannableString(text);
		// The pictures are square and 1.3 times the text size. For example, a 20 px text gives 26
		// px pictures.
		int size = (int) (tv.getTextSize() * 1.3f);
		for (Map.Entry<String, String> face : FaceManager.getFaceFiles().entrySet()) {
			String key = face.getKey();
			// The search resumes after the end of the key, so adjacent keys both match:
			// "{e01}{e01}" gets spans at 0 and 5.
			for (int i = text.indexOf(key); i >= 0; i = text.indexOf(key, i + key.length())) {
				Bitmap bitmap = FaceManager.bitmapCache.get(face.getValue());
				if (bitmap == null && (bitmap = FaceManager.decodeBitmap(face.getValue())) != null) {
					FaceManager.bitmapCache.put(face.getValue(), bitmap);
				}
				// When a picture can't be decoded, only this key stays as plain text. The other
				// keys are still rendered.
				if (bitmap == null) {
					break;
				}
				Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// When the handler is missing or already belongs to this thread, the text is set at once.
		// Otherwise the spannable is posted, so the view is only touched on the handler's thread.
		if (h == null || h.getLooper() == Looper.myLooper()) {
			tv.setText(spannable);
		} else {
			h.post(new Runnable() {
				@Override
				public void run() {
					tv.setText(spannable);
				}
			});
		}
	}
}

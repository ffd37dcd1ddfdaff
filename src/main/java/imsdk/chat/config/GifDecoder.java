/*
 * Wraps BitmapFactory in a read/getBitmap pair: read decodes a whole stream into one bitmap, and
 * getBitmap returns that bitmap until the next read.
 */
package imsdk.chat.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes the first frame of a GIF (or any picture BitmapFactory reads) from a stream.
 */
final class GifDecoder {
	private Bitmap bitmap;

	/** Only the first frame is ever decoded. */
	void setFirstFrameOnly(boolean firstFrameOnly) {
	}

	/** Returns 0 when a frame was decoded, 1 for a null or unreadable stream; the stream is closed. */
	int read(InputStream in) {
		if (in == null) {
			return 1;
		}
		try {
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap == null ? 1 : 0;
	}

	Bitmap getBitmap() {
		return bitmap;
	}
}

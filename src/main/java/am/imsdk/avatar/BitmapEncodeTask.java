/*
 * Turns an AvatarUploadTask's bitmap into JPEG bytes on a background thread, then hands them back
 * to that task and advances it.
 */
package am.imsdk.avatar;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;

/**
 * Encodes the avatar bitmap as JPEG off the main thread, stores the bytes in the task's buffer
 * and moves the task on to its upload step.
 */
final class BitmapEncodeTask extends AsyncTask<Bitmap, Void, byte[]> {
	private final AvatarUploadTask task;

	BitmapEncodeTask(AvatarUploadTask task) {
		this.task = task;
	}

	@Override
	protected byte[] doInBackground(Bitmap... bitmaps) {
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Quality is 50 on the 0 to 100 scale, and only the first bitmap passed to execute is
		// encoded.
		bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
		return outputStream.toByteArray();
	}

	@Override
	protected void onPostExecute(byte[] bytes) {
		task.buffer = bytes;
		task.nextStep();
	}
}

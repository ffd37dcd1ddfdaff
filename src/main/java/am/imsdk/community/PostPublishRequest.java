/*
 * Uploads each bitmap in turn, one FileUploadRequest per step, and stores each upload's file id in
 * imageIds at the bitmap's index. It then sends a CommuCreateTopic carrying those ids. A failed
 * upload fails the whole request, and a finished upload moves to the next step. The reply's
 * topic_id becomes resultData.
 */
package am.imsdk.community;

import am.imsdk.action.file.FileUploadRequest;
import am.imsdk.command.commu.CommuCreateTopic;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Publishes (postId 0) or edits a post: steps 1..n upload the n bitmaps as JPEG, the last step
 * sends the post with their file ids. When done, resultData is the post's id (Long).
 */
public final class PostPublishRequest extends CommuRequest {
	public long postId;
	public String title;
	public String content;
	public ArrayList<Bitmap> bitmaps;
	public Object resultData;
	private String[] imageIds;

	@Override
	public void start() {
		// Sized in start so stepCount can follow from it. Three bitmaps give four steps; null
		// bitmaps give one step, the post alone.
		imageIds = new String[bitmaps == null ? 0 : bitmaps.size()];
		stepCount = imageIds.length + 1;
		super.start();
	}

	@Override
	public void runStep(final int step) {
		if (step <= imageIds.length) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// Step 1 takes bitmap 0, compressed at quality 90.
			bitmaps.get(step - 1).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			final FileUploadRequest upload = new FileUploadRequest();
			upload.data = jpeg.toByteArray();
			upload.timeoutSeconds = timeoutSeconds;
			upload.failedListener = new FailedListener() {
				public void onActionFailed(String errMsg) {
					fail(errMsg);
				}
			};
			upload.doneEndListener = new DoneEndListener() {
				public void onActionDoneEnd() {
					// The index is step - 1, so the ids keep the bitmaps' order whatever the
					// upload times.
					imageIds[step - 1] = upload.fileId;
					nextStep();
				}
			};
			upload.start();
			return;
		}
		CommuCreateTopic command = new CommuCreateTopic();
		command.topicId = postId;
		command.title = title;
		command.content = content;
		command.images = imageIds;
		send(command);
	}

	@Override
	void onReply(JSONObject reply) {
		// A missing topic_id gives 0.
		resultData = Long.valueOf(reply.optLong("topic_id"));
	}
}

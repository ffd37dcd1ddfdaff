/*
 * Exercises file transfer through the public SDK: raw upload and download, bitmap, audio and
 * long-text messages, and main photos. Most tests register the recipient and then the sender,
 * send, then log in as the recipient with StubEnv.login. They wait for the message to reach a
 * receive listener or the local history and download its file by the id the message carries. The
 * helpers and the Progress and PhotoRequest listeners block until a callback fires and require
 * progress values that are fractions ending at 1. Robolectric shadows chosen per test with @Config
 * replace MediaRecorder for the recording tests.
 */
package imsdk.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.file.IMSDKFile;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.mainphoto.IMMyselfMainPhoto;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import am.imsdk.command.CommandType;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** File jobs (HTTP file stand-in) through the public API. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/** Outcome of a progress-reporting action: null on success, else the failure text; progress values seen. */
	static final class Progress implements IMMyself.OnActionProgressListener, IMSDK.OnActionProgressListener {
		/**
		 * done marks that onSuccess or onFailure ran; error stays null on success, so await()
		 * returning null means success.
		 */
		volatile boolean done;
		volatile String error;
		/**
		 * Appended from the callbacks and read only after await() has seen done.
		 */
		final List<Double> steps = new ArrayList<>();

		public void onSuccess() {
			done = true;
		}

		public void onProgress(double percent) {
			steps.add(percent);
		}

		public void onFailure(String e) {
			// String.valueOf turns a null message into the text "null", so a failure is never
			// taken for a success because its error is null.
			error = String.valueOf(e);
			done = true;
		}

		String await() {
			StubEnv.await(() -> done, 20000);
			return error;
		}
	}

	/** Fails unless every progress value is a fraction and the last one is 1. */
	private static void assertFractions(List<Double> steps) {
		// An empty list fails too, so every transfer must report progress at least once.
		assertFalse(steps.isEmpty());
		for (double p : steps) {
			assertTrue("progress " + p, p >= 0 && p <= 1);
		}
		// The last value must be 1 within 1e-9, so a transfer whose progress stops short of full
		// fails.
		assertEquals(1.0, steps.get(steps.size() - 1), 1e-9);
	}

	private static Bitmap bitmap(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The red fill gives the image content instead of a transparent blank.
		b.eraseColor(Color.RED);
		return b;
	}

	private static byte[] download(String fileID) {
		// out[0] takes either the bytes or the failure text, and its type tells which; a
		// one-element array lets the anonymous listener write to it.
		Object[] out = new Object[1];
		List<Double> steps = new ArrayList<>();
		IMSDKFile.downloadFile(fileID, new IMSDKFile.onDownloadFileListener() {
			public void onSuccess(byte[] fileBytes) {
				out[0] = fileBytes;
			}

			public void onProgress(double percent) {
				steps.add(percent);
			}

			public void onFailure(int errorCode, String errorMsg) {
				out[0] = errorMsg;
			}
		});
		StubEnv.await(() -> out[0] != null, 20000);
		assertTrue("download failed: " + out[0], out[0] instanceof byte[]);
		assertFractions(steps);
		return (byte[]) out[0];
	}

	static String upload(byte[] data) {
		String[] id = new String[1];
		List<Double> steps = new ArrayList<>();
		IMSDKFile.upload(data, new IMSDKFile.onUploadFileListener() {
			public void onSuccess(String fileID) {
				id[0] = fileID;
			}

			public void onProgress(double percent) {
				steps.add(percent);
			}

			public void onFailure(int errorCode, String errorMsg) {
				// The prefix makes a failure a non-null id, so the wait below ends, and the assert
				// can still tell it apart.
				id[0] = "failed: " + errorMsg;
			}
		});
		StubEnv.await(() -> id[0] != null, 20000);
		assertFalse(id[0], id[0].startsWith("failed"));
		assertFractions(steps);
		return id[0];
	}

	@Test
	public void uploadThenDownloadGivesTheSameBytes() {
		StubEnv.register("files_up", "pw1");
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// i * 31 narrowed to a byte gives a varied pattern; for example, i = 9 gives 279,
			// stored as 23. A shifted or truncated download would therefore not match.
			data[i] = (byte) (i * 31);
		}
		assertArrayEquals(data, download(upload(data)));

		String[] error = new String[1];
		// No file has this id, so the download must end in onFailure.
		IMSDKFile.downloadFile("fnosuchfile", new IMSDKFile.onDownloadFileListener() {
			public void onSuccess(byte[] fileBytes) {
				error[0] = "success";
			}

			public void onProgress(double percent) {
			}

			public void onFailure(int errorCode, String errorMsg) {
				error[0] = "failure " + errorMsg;
			}
		});
		StubEnv.await(() -> error[0] != null, 20000);
		assertTrue(error[0], error[0].startsWith("failure"));
	}

	@Test
	public void sendBitmapArrivesAsBitmapOfTheSameSize() {
		StubEnv.register("files_bmp_b", "pw1");
		StubEnv.register("files_bmp_a", "pw1");
		Progress sent = new Progress();
		StubEnv.awaitSendAllowed();
		IMMyself.sendBitmap(bitmap(40, 30), "files_bmp_b", 10, sent);
		assertNull(sent.await());
		assertFractions(sent.steps);

		List<String> events = new ArrayList<>();
		Bitmap[] got = new Bitmap[1];
		// The listener is set after sending and before the recipient logs in, so it sees the whole
		// delivery.
		IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
			public void onReceiveBitmapMessage(String customUserID, String filename, long serverSendTime) {
				events.add("message " + filename); // (message id, sender), as the SDK's chat view reads them
			}

			public void onReceiveBitmap(Bitmap bitmap, String customUserID, String filename, long serverSendTime) {
				events.add("bitmap " + filename);
				got[0] = bitmap;
			}

			public void onReceiveBitmapProgress(double percent, String customUserID, String filename, long serverSendTime) {
				events.add("progress");
			}
		});
		// The events must come in order: the message notice first, at least one progress event,
		// and the bitmap last.
		StubEnv.login("files_bmp_b", "pw1");
		StubEnv.await(() -> got[0] != null, 20000);
		assertEquals("message files_bmp_a", events.get(0));
		assertTrue(events.contains("progress"));
		assertEquals("bitmap files_bmp_a", events.get(events.size() - 1));
		// The size survives the trip: 40 by 30 in, 40 by 30 out.
		assertEquals(40, got[0].getWidth());
		assertEquals(30, got[0].getHeight());
	}

	@Test
	@Config(shadows = Microphone.class)
	public void recordedAndGivenAudioArriveAndDownload() {
		StubEnv.register("files_aud_b", "pw1");
		StubEnv.register("files_aud_a", "pw1");
		assertTrue(IMMyself.startRecording("files_aud_b"));
		StubEnv.Result cancelled = StubEnv.result();
		// With false the recording is dropped, so no message is stored for the recipient.
		IMMyself.stopRecording(false, 10, cancelled);
		assertEquals(0, IMMyselfLocalChatMessageHistory.getChatMessageCount("files_aud_b"));

		assertTrue(IMMyself.startRecording("files_aud_b"));
		StubEnv.Result recorded = StubEnv.result();
		IMMyself.stopRecording(true, 10, recorded);
		// With true the recording is sent; a null from await() means success.
		assertNull(recorded.await());

		byte[] wav = new byte[3000];
		wav[0] = 'R';
		Progress given = new Progress();
		IMMyself.sendAudio(wav, "files_aud_b", 1500, "", 10, given);
		assertNull(given.await());

		StubEnv.login("files_aud_b", "pw1");
		// Both audio messages, the recorded one and the given one, must be in the history under
		// the sender before their files are read.
		StubEnv.await(() -> IMMyselfLocalChatMessageHistory.getChatMessageCount("files_aud_a") == 2, 20000);
		List<String> sounds = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			IMChatMessage msg = IMMyselfLocalChatMessageHistory.getChatMessage("files_aud_a", i);
			// Both carry the same display text, so they are told apart by their downloaded bytes.
			// These are compared as strings, because arrays have no value equality in contains.
			assertEquals("语音消息", msg.getText());
			sounds.add(Arrays.toString(download(msg.getFileId())));
		}
		assertTrue(sounds.contains(Arrays.toString(Microphone.SOUND)));
		assertTrue(sounds.contains(Arrays.toString(wav)));
	}

	/** A microphone whose stop throws, as a device's does when stopped right after it started. */
	@Implements(MediaRecorder.class)
	public static class QuickTap extends ShadowMediaRecorder {
		/**
		 * Remembers the most recently started recorder so the test can check its state and output
		 * path.
		 */
		static ShadowMediaRecorder last;

		@Implementation
		protected void start() {
			// Calling super keeps the shadow's own state tracking, so getState() later reflects
			// the release.
			super.start();
			last = this;
		}

		@Implementation
		protected void stop() {
			// Every stop throws, so under this shadow stopRecording always meets a failed stop.
			throw new IllegalStateException("stop failed");
		}
	}

	@Test
	@Config(shadows = QuickTap.class)
	public void recordingThatCannotStopFailsAndFreesTheMicrophone() throws IOException {
		StubEnv.register("files_tap_a", "pw1");
		// Only the sender is registered; files_tap_b is just the target name.
		assertTrue(IMMyself.startRecording("files_tap_b"));
		StubEnv.Result noFile = StubEnv.result();
		IMMyself.stopRecording(true, 10, noFile);
		// The call fails with the SDK's generic text, and the recorder must still have been
		// released.
		assertEquals("IMSDK Error", noFile.await());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, QuickTap.last.getState());

		assertTrue(IMMyself.startRecording("files_tap_b"));
		// The second round creates the output file empty, so the file exists and only the throwing
		// stop can cause the failure; the release is checked again.
		new FileOutputStream(QuickTap.last.getOutputPath()).close();
		StubEnv.Result stopFailed = StubEnv.result();
		IMMyself.stopRecording(true, 10, stopFailed);
		assertEquals("IMSDK Error", stopFailed.await());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, QuickTap.last.getState());
	}

	@Test
	public void twoAudiosGivenInOneSecondBothArrive() {
		StubEnv.register("files_two_b", "pw1");
		StubEnv.register("files_two_a", "pw1");
		// Waits for the first half of a wall-clock second, so both sends below fall within the
		// same second.
		StubEnv.await(() -> System.currentTimeMillis() % 1000 < 500, 2000);
		Progress first = new Progress(), second = new Progress();
		// The two-byte payloads differ only in their second byte, so the downloads read [82, 1]
		// and [82, 2], 82 being 'R'.
		IMMyself.sendAudio(new byte[] {'R', 1}, "files_two_b", 1000, "", 10, first);
		IMMyself.sendAudio(new byte[] {'R', 2}, "files_two_b", 1000, "", 10, second);
		assertNull(first.await());
		assertNull(second.await());

		StubEnv.login("files_two_b", "pw1");
		StubEnv.await(() -> IMMyselfLocalChatMessageHistory.getChatMessageCount("files_two_a") == 2, 20000);
		List<String> sounds = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			sounds.add(Arrays.toString(download(IMMyselfLocalChatMessageHistory.getChatMessage("files_two_a", i).getFileId())));
		}
		// containsAll ignores order, because either audio may be stored first.
		assertTrue(sounds.toString(), sounds.containsAll(List.of("[82, 1]", "[82, 2]")));
	}

	@Test
	public void audioDownloadedLateKeepsItsPlaceInTheHistory() {
		StubEnv.register("files_ord_b", "pw1");
		StubEnv.register("files_ord_a", "pw1");
		StubEnv.Result before = StubEnv.result(), after = StubEnv.result();
		StubEnv.awaitSendAllowed();
		IMMyself.sendText("before", "files_ord_b", 10, before);
		assertNull(before.await());
		Progress audio = new Progress();
		// The audio goes out between the two texts.
		IMMyself.sendAudio(new byte[3000], "files_ord_b", 1000, "", 10, audio);
		assertNull(audio.await());
		StubEnv.awaitSendAllowed();
		IMMyself.sendText("after", "files_ord_b", 10, after);
		assertNull(after.await());

		StubEnv.login("files_ord_b", "pw1");
		StubEnv.await(() -> IMMyselfLocalChatMessageHistory.getChatMessageCount("files_ord_a") == 3, 20000);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			texts.add(IMMyselfLocalChatMessageHistory.getChatMessage("files_ord_a", i).getText());
		}
		// Index 0 is the newest, so the history reads after, the audio, before. The audio keeps
		// its middle place even though its file is fetched later.
		assertEquals(List.of("after", "语音消息", "before"), texts);
	}

	@Test
	public void longTextTravelsAsFileTextAndArrivesWhole() {
		StubEnv.register("files_long_b", "pw1");
		StubEnv.register("files_long_a", "pw1");
		StringBuilder sb = new StringBuilder();
		// Lines are added until the text holds at least 3000 characters, mixing non-ASCII text and
		// newlines, so the whole text must survive encoding and line breaks.
		for (int i = 0; sb.length() < 3000; i++) {
			sb.append("长文本 line ").append(i).append('\n');
		}
		String text = sb.toString();
		StubEnv.Result sent = StubEnv.result();
		StubEnv.awaitSendAllowed();
		IMMyself.sendText(text, "files_long_b", 10, sent);
		assertNull(sent.await());

		String[] got = new String[1];
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String customUserID, String content, long serverSendTime) {
				got[0] = content;
			}

			public void onReceiveSystemText(String content, long serverSendTime) {
			}
		});
		StubEnv.login("files_long_b", "pw1");
		StubEnv.await(() -> got[0] != null, 20000);
		// The received content must equal the sent text exactly.
		assertEquals(text, got[0]);
	}

	/** A main-photo request: the bitmap or the failure text, and the progress values seen. */
	static final class PhotoRequest implements IMSDKMainPhoto.OnBitmapRequestProgressListener {
		/**
		 * Holds the Bitmap or the failure text; await() tells them apart by type.
		 */
		volatile Object result;
		final List<Double> steps = new ArrayList<>();

		public void onProgress(double progress) {
			steps.add(progress);
		}

		public void onSuccess(Bitmap bitmap, byte[] buffer) {
			// The raw buffer is ignored; only the bitmap is kept.
			result = bitmap;
		}

		public void onFailure(String errDescription) {
			result = errDescription;
		}

		Bitmap await() {
			StubEnv.await(() -> result != null, 20000);
			assertTrue(String.valueOf(result), result instanceof Bitmap);
			assertFractions(steps);
			return (Bitmap) result;
		}
	}

	/**
	 * Runs as A, the user registered last, then as B looking at the photos of A and C.
	 */
	@Test
	// Real decoding, so bytes that are no image decode to null.
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mainPhotoUploadedIsSeenByOthers() throws Exception {
		StubEnv.register("files_ph_c", "pw1");
		StubEnv.register("files_ph_b", "pw1");
		StubEnv.register("files_ph_a", "pw1");
		Progress up = new Progress();
		// Uploads A's own 64x48 photo; afterwards the local copy serves get(), the URI and the raw
		// buffer.
		IMMyselfMainPhoto.upload(bitmap(64, 48), up);
		assertNull(up.await());
		assertFractions(up.steps);
		assertEquals(64, IMMyselfMainPhoto.get().getWidth());
		assertNotNull(IMMyselfMainPhoto.getLocalUri());
		byte[] buffer = IMMyselfMainPhoto.getLocalBuffer();
		// The stored buffer decodes back to the full height of 48.
		assertEquals(48, BitmapFactory.decodeByteArray(buffer, 0, buffer.length).getHeight());
		// A thumbnail of no size is none, as get(0, 0) says.
		assertNull(IMMyselfMainPhoto.get(0, 0));
		assertNull(IMMyselfMainPhoto.getLocalUri(0, 0));
		assertNull(IMMyselfMainPhoto.getLocalBuffer(0, 0));

		// From here on the user is B, and the listener counts changes to A's photo.
		StubEnv.login("files_ph_b", "pw1");
		int[] changed = new int[1];
		IMSDK.OnDataChangedListener onChange = () -> changed[0]++;
		IMSDKMainPhoto.addOnDataChangedListener("files_ph_a", onChange);
		PhotoRequest full = new PhotoRequest();
		IMSDKMainPhoto.request("files_ph_a", 10, full);
		assertEquals(64, full.await().getWidth());
		assertEquals(48, IMSDKMainPhoto.get("files_ph_a").getHeight());
		// Exactly one change: the request fetched A's photo once.
		assertEquals(1, changed[0]);
		// Removing the listener keeps later requests from being counted.
		IMSDKMainPhoto.removeOnDataChangedListener(onChange);

		// C sets a photo from another device, so B has none of it cached and downloads it.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap(80, 60).compress(Bitmap.CompressFormat.PNG, 100, png);
		String fileID = upload(png.toByteArray());
		// C's session on a second socket sets its base info to point at the uploaded file: Base64
		// of a JSON object whose p field is the file id. try-with-resources closes that socket
		// afterwards.
		try (Socket elsewhere = StubEnv.loginElsewhere("files_ph_c", "pw1")) {
			String baseInfo = Base64.getEncoder().encodeToString(("{\"p\":\"" + fileID + "\"}").getBytes("UTF-8"));
			StubEnv.request(elsewhere, CommandType.IM_CMD_USER_SET_INFO, "{\"baseinfo\":\"" + baseInfo + "\"}");
		}
		PhotoRequest thumb = new PhotoRequest();
		// Asks for 40x30, so the 80-wide photo arrives scaled to 40.
		IMSDKMainPhoto.request("files_ph_c", 40, 30, thumb);
		assertEquals(40, thumb.await().getWidth());
		assertEquals(fileID, IMSDKMainPhoto.getFileID("files_ph_c"));

		Object[] image = new Object[1];
		IMSDKMainPhoto.onDownloadImageListener onImage = new IMSDKMainPhoto.onDownloadImageListener() {
			public void onSuccess(String localFilePath, Bitmap ret) {
				image[0] = ret;
			}

			public void onProgress(double progress) {
			}

			public void onFailure(int errorCode, String errMessage) {
				image[0] = errMessage;
			}
		};
		// A freshly uploaded copy, not yet cached, downloaded at 20x15, comes back 20 wide.
		IMSDKMainPhoto.downloadImage(upload(png.toByteArray()), 20, 15, onImage);
		StubEnv.await(() -> image[0] != null, 20000);
		assertTrue(String.valueOf(image[0]), image[0] instanceof Bitmap);
		assertEquals(20, ((Bitmap) image[0]).getWidth());
		// C's photo is cached whole by now; it still comes at the size asked for.
		image[0] = null;
		IMSDKMainPhoto.downloadImage(fileID, 20, 15, onImage);
		StubEnv.await(() -> image[0] != null, 20000);
		assertEquals(20, ((Bitmap) image[0]).getWidth());

		// A file that is not an image fails the download.
		image[0] = null;
		// Plain text uploaded as a file: the real decoder returns null for it, so the download
		// fails with the text checked below.
		IMSDKMainPhoto.downloadImage(upload("not an image".getBytes("UTF-8")), onImage);
		StubEnv.await(() -> image[0] != null, 20000);
		assertEquals("Not an image", image[0]);
	}
}

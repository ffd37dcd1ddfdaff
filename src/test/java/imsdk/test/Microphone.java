/*
 * Shadow for MediaRecorder whose start() runs the inherited shadow start and then writes the SOUND
 * bytes to the recorder's output path, so code that reads the recording after start finds a
 * non-empty file.
 */
package imsdk.test;

import android.media.MediaRecorder;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The microphone: Robolectric's recorder leaves no file, this one writes a few bytes to its output when started. */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
	static final byte[] SOUND = "#!AMR\n recorded".getBytes();

	@Implementation
	protected void start() {
		super.start();
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(SOUND);
		} catch (IOException e) {
			// start() can't declare the checked IOException, so a failed write surfaces as an
			// unchecked exception in the calling test.
			throw new IllegalStateException(e);
		}
	}
}

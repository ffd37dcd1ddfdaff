/*
 * Holds the emoticon set in static state shared by the chat UI. loadFaces copies the asset
 * pictures into the face directory (a preference remembers that the copy was done) and then parses
 * face.xml from that directory. parseFaceXml fills two ordered maps: key to file name, and index
 * to key. decodeBitmap reads one picture from the directory, and callers such as ChatConfig keep
 * the results in bitmapCache.
 */
package imsdk.chat.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emoticon set: assets/face/face.xml (<faces><face key="{e01}" file="e01.png"/>...</faces>)
 * and its pictures, copied to StoragePaths.getFaceDir() and indexed in file order.
 */
public final class FaceManager {
	/**
	 * Keyed by file name and filled by callers. Nothing in this class removes entries.
	 */
	public static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	public static int faceWidth;
	public static int faceHeight;

	private static final LinkedHashMap<String, String> faceFiles = new LinkedHashMap<String, String>();
	/**
	 * Maps position in face.xml, counted from 0, to the face key. Lookups by position use it.
	 */
	private static final LinkedHashMap<Integer, String> faceKeys = new LinkedHashMap<Integer, String>();
	private static boolean loaded;

	public static boolean isLoaded() {
		return loaded;
	}

	public static LinkedHashMap<String, String> getFaceFiles() {
		return faceFiles;
	}

	public static LinkedHashMap<Integer, String> getFaceKeys() {
		return faceKeys;
	}

	/** Copies assets/face into the face directory (again when "gifLoaded" was cleared) and parses face.xml. */
	public static synchronized void loadFaces(Context context) {
		// The preference records that the copy and parse succeeded, while loaded only lives for
		// the process. A new process therefore re-parses the copied files without copying again.
		boolean copied = context.getSharedPreferences("gifLoaded", 0).getBoolean("gifLoaded", false);
		if (loaded && copied) {
			return;
		}
		File dir = new File(StoragePaths.getFaceDir());
		try {
			if (!copied) {
				// Old files are deleted first, so pictures no longer in the assets don't linger in
				// the directory.
				File[] old = dir.listFiles();
				for (int i = 0; old != null && i < old.length; i++) {
					old[i].delete();
				}
				dir.mkdirs();
				AssetManager assets = context.getAssets();
				for (String name : assets.list("face")) {
					// copy closes both the asset stream and the file stream.
					copy(assets.open("face/" + name), new File(dir, name));
				}
			}
			InputStream in = new FileInputStream(new File(dir, "face.xml"));
			try {
				// The parse reads the copy in the face directory, not the asset itself.
				loaded = parseFaceXml(in);
			} finally {
				in.close();
			}
			// The parse result is stored, so a parse that finds no faces (false) makes the next
			// call copy the assets again.
			context.getSharedPreferences("gifLoaded", 0).edit().putBoolean("gifLoaded", loaded).commit();
		} catch (Exception e) {
			// An exception before the preference write leaves loaded and the preference as they
			// were, so the next call tries again.
			Log.e("imsdk", "loadFaces: " + e);
		}
	}

	private static void copy(InputStream in, File file) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			// The loop stops when read returns -1 at the end of the stream, and also on a read of
			// 0.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	public static boolean parseFaceXml(InputStream in) {
		// Both maps are cleared first, so a new parse replaces the set instead of adding to it.
		faceFiles.clear();
		faceKeys.clear();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && "face".equals(parser.getName())) {
					String key = parser.getAttributeValue(null, "key");
					String file = parser.getAttributeValue(null, "file");
					if (key != null && file != null) {
						// The size is read before the put, so faces are numbered 0, 1, 2 in
						// document order. A repeated key updates its file in faceFiles without
						// growing it, yet still takes the current size as another index in
						// faceKeys.
						faceKeys.put(faceFiles.size(), key);
						faceFiles.put(key, file);
					}
				}
			}
		} catch (Exception e) {
			Log.e("imsdk", "parseFaceXml: " + e);
			// A malformed document clears both maps, so the result is false rather than a partial
			// set.
			faceFiles.clear();
			faceKeys.clear();
		}
		return faceFiles.size() > 0;
	}

	public static Bitmap decodeBitmap(String fileName) {
		// BitmapFactory returns null when the file is missing or can't be decoded.
		return BitmapFactory.decodeFile(new File(StoragePaths.getFaceDir(), fileName).getPath());
	}
}

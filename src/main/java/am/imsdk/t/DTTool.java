/*
 * String helpers over UTF-8, covering MD5 hex digests, base-36 text for ids and Base64 without
 * line breaks, plus a directory check that creates the directory when it is absent.
 */
package am.imsdk.t;

import android.util.Base64;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class DTTool
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** 32-char lower-case hex MD5 of the UTF-8 bytes; null is hashed as "". */
	public static String getMD5String(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(UTF8));
			StringBuilder sb = new StringBuilder();

			for (byte b : digest)
			{
				// Masking with 0xff keeps negative bytes as two hex digits; byte -1 gives ff.
				sb.append(String.format("%02x", b & 0xff));
			}

			return sb.toString();
		}
		catch (Exception e)
		{
			// Every Java platform must provide MD5, so this is rethrown unchecked rather than
			// returned.
			throw new IllegalStateException(e);
		}
	}

	/** File-name-safe, one-to-one text for an id (base 36). */
	public static String getEncodedString(long value)
	{
		// Negative ids keep a leading minus sign; -35 gives -z.
		return Long.toString(value, 36);
	}

	public static String getBase64EncodedString(String text)
	{
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	public static String getBase64DecodedString(String text)
	{
		return new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
	}

	public static boolean checkCreateDirectory(String path)
	{
		File dir = new File(path);
		// True when the directory already exists or was made, along with any missing parents.
		return dir.isDirectory() || dir.mkdirs();
	}
}

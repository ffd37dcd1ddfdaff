/*
 * Stores one audio clip as raw bytes in a file under the "IA" directory, with the key as file base
 * and DTTool.getMD5String of the key as suffix. load and save read or write the byte array
 * directly rather than JSON, so the JSON hooks and reset do nothing.
 */
package am.imsdk.audio2;

import am.common.io.file.util.FileBytes;
import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTTool;

import org.json.JSONObject;

public final class AudioItem extends JsonFileStore {

	/**键值*/
	private String key;

	/**数据*/
	private byte[] data;

	public AudioItem() {
		ensureFilePath();
	}

	@Override
	public final String[] getDirNames() {
		return new String[]{"IA"};
	}

	@Override
	public final String[] getKeyParts()
	{
		return new String[]{"IMAudio"};
	}

	@Override
	public final String getFileSuffix() {
		return DTTool.getMD5String(key);
	}

	@Override
	public final String getFileBase() {
		return key;
	}

	@Override
	public final boolean load() {
		// With no file, data keeps its current value and false is returned.
		if (!exists()) {
			return false;
		}
		data = FileBytes.readBytes(getFilePath());
		return true;
	}

	@Override
	public final boolean save() {
		final String filePath = ensureFilePath();
		// Reports false whenever exists() is false after ensureFilePath has run.
		if (!exists()) {
			return false;
		}
		// Null or empty data counts as success and writes nothing, so an existing file keeps its
		// bytes.
		if (data == null || data.length <= 0) {
			return true;
		}
		FileBytes.writeBytes(data, filePath);
		return true;
	}

	@Override
	public final String toJson()
	{
		return null;
	}

	@Override
	public final void fromJson(JSONObject json)
	{

	}

	@Override
	public final void reset() {

	}

	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final byte[] getData() {
		return data;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

}

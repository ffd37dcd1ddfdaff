/*
 * Persists a file id together with its text as one JsonFileStore record, under the directory IFT
 * with the key part IMFileText. getFileBase and getFileSuffix are both derived from fileId, so the
 * id has to be set before the record is saved or loaded. toJson and fromJson use the keys mFileID
 * and mText.
 */
package am.imsdk.action.task;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class FileText.
 */
public final class FileText extends JsonFileStore
{
	
	/** The file id. */
	private String fileId;
    /** The text. */
    private String text;
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.persist.JsonFileStore#getDirNames()
	 * @return String[]
	 */
	@Override
    public final String[] getDirNames()
	{
		// Records for all file texts share this directory.
		return new String[]{"IFT"};
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.persist.JsonFileStore#getKeyParts()
	 * @return String[]
	 */
	@Override
	public final String[] getKeyParts()
	{
		// A fixed key part shared by every record, so records differ only by base and suffix.
		return new String[]{"IMFileText"};
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.persist.JsonFileStore#getFileSuffix()
	 * @return String
	 */
	@Override
    public final String getFileSuffix()
	{
		// The file name is the MD5 of the id, so changing the id moves the record. Callers delete
		// before setFileId and save after it.
		return DTTool.getMD5String(fileId);
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.persist.JsonFileStore#getFileBase()
	 * @return String
	 */
	@Override
	public final String getFileBase()
	{
		// The raw id, while the suffix passes it through DTTool.getMD5String.
		return this.fileId;
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.persist.JsonFileStore#toJson()
	 * @return String
	 */
	@Override
	public final String toJson() throws JSONException
	{
		// JSONObject.put removes a key whose value is null, so a null field is simply left out,
		// and fromJson then keeps the current value.
		JSONObject jsonObject = new JSONObject();
		
		// These keys must match those read in fromJson.
		jsonObject.put("mFileID", fileId);
		jsonObject.put("mText", text);
		
		return jsonObject.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.persist.JsonFileStore#fromJson(org.json.JSONObject)
	 * @return void
	 */
	@Override
	public final void fromJson(JSONObject jObj) throws JSONException
	{
		// A null object or missing keys leave the current fields unchanged.
		if (jObj == null)
		{
			return;
		}
		
		if (jObj.has("mFileID"))
		{
			fileId = jObj.getString("mFileID");
		}
		if (jObj.has("mText"))
		{
			text = jObj.getString("mText");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.persist.JsonFileStore#reset()
	 * @return void
	 */
	@Override
	public final void reset()
	{
	}
	
	/**
	 * Gets the file id.
	 *
	 * @return the file id
	 */
	public final String getFileId()
	{
		return fileId;
	}
	
	/**
	 * Sets the file id.
	 *
	 * @param fileID the new file id
	 */
	public final void setFileId(String fileID)
	{
		// Plain assignment; base and suffix follow the new id from their next call on.
		fileId = fileID;
	}
	
	/**
	 * Gets the text.
	 *
	 * @return the text
	 */
	public final String getText()
	{
		return text;
	}
	
	/**
	 * Sets the text.
	 *
	 * @param text the new text
	 */
	public final void setText(String text)
	{
		this.text = text;
	}
}

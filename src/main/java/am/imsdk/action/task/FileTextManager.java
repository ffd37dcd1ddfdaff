package am.imsdk.action.task;

import am.imsdk.t.DTLog;

import java.util.HashMap;

/**
 * The Class FileTextManager.
 */
public final class FileTextManager
{
	
	/** The file texts. */
	private HashMap fileTexts;
	
	/** The INSTANCE. */
	private static volatile FileTextManager INSTANCE;
	
	/**
	 * Instantiates a new file text manager.
	 */
	private FileTextManager()
	{
		// Holds cached records, keyed by file id.
		fileTexts = new HashMap();
	}
	
	/**
	 * Gets the single instance of FileTextManager.
	 *
	 * @return single instance of FileTextManager
	 */
	public static FileTextManager getInstance()
	{
		// Double-checked locking: the volatile field keeps a half-built instance from being seen.
		if (INSTANCE == null)
		{
			synchronized (FileTextManager.class)
			{
				if (INSTANCE == null)
				{
					INSTANCE = new FileTextManager();
				}
			}
		}
		return INSTANCE;
	}
	
	/**
	 * Gets the file text.
	 *
	 * @param fileID the file id
	 * @return the file text
	 */
	public final FileTextMessage getFileText(String fileID)
	{
		// On a cache miss a record is created, loaded from disk and cached. A miss therefore still
		// returns a record, even if nothing was on disk.
		FileTextMessage foo = (FileTextMessage) fileTexts.get(fileID);
		if (foo == null)
		{
			FileTextMessage fileText = new FileTextMessage();
			fileText.setFileId(fileID);
            fileText.load();
			fileTexts.put(fileID, fileText);
			return fileText;
		}
		else
		{
			if (!(foo instanceof FileTextMessage))
			{
				DTLog.e("!(fileText instanceof IMFileText)");
				
				return null;
			}
			FileTextMessage fileText = foo;
			
			return fileText;
		}
	}
	
	/**
	 * Creates the file text.
	 *
	 * @param fileID the text to store in the new file text
	 * @return the file text message
	 */
	public final FileTextMessage createFileText(String fileID)
	{
		FileTextMessage fileText = new FileTextMessage();
		
		// 找出没有使用掉的FileTextID
		for (int i = 0; i < 100000000; i++)
		{
			fileText.setFileId(new StringBuilder(String.valueOf(i)).toString());
			if (!fileText.exists())
			{
				break;
			}
		}
		
		// Returns null only when all 100000000 ids are taken.
		if (fileText.exists() )
		{
			DTLog.e("fileText.isLocalFileExist()");
			
			return null;
		}
		
		// The argument is stored as the record's text, not as its id.
		fileText.setText(fileID);
		fileTexts.put(fileText.getFileId(), fileText);
		
		return fileText;
	}

    /**
     * Rekey file text.
     *
     * @param oldFileID the old file id
     * @param newFileID the new file id
     */
    public final void rekeyFileText(String oldFileID, String newFileID) {
        Object foo = fileTexts.get(oldFileID);
        if (foo != null) {
            // The old key is mapped to null rather than removed, so a later getFileText on it
            // reloads from disk. An unknown old id does nothing.
            fileTexts.put(oldFileID, null);

            FileTextMessage fileText = (FileTextMessage) foo;

            fileTexts.put(newFileID, fileText);
        }
    }
}

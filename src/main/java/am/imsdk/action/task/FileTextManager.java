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
	public final FileText getFileText(String fileID)
	{
		// On a cache miss a record is created, loaded from disk and cached. A miss therefore still
		// returns a record, even if nothing was on disk.
		FileText cached = (FileText) fileTexts.get(fileID);
		if (cached == null)
		{
			FileText fileText = new FileText();
			fileText.setFileId(fileID);
            fileText.load();
			fileTexts.put(fileID, fileText);
			return fileText;
		}
		else
		{
			if (!(cached instanceof FileText))
			{
				DTLog.e("!(fileText instanceof IMFileText)");
				
				return null;
			}
			return cached;
		}
	}
	
	/**
	 * Creates the file text.
	 *
	 * @param text the text to store in the new file text
	 * @return the file text
	 */
	public final FileText createFileText(String text)
	{
		FileText fileText = new FileText();
		
		// 找出没有使用掉的FileTextID
		for (int i = 0; i < 100000000; i++)
		{
			fileText.setFileId(String.valueOf(i));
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
		
		fileText.setText(text);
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
        Object cached = fileTexts.get(oldFileID);
        if (cached != null) {
            // The old key is mapped to null rather than removed, so a later getFileText on it
            // reloads from disk. An unknown old id does nothing.
            fileTexts.put(oldFileID, null);

            FileText fileText = (FileText) cached;

            fileTexts.put(newFileID, fileText);
        }
    }
}

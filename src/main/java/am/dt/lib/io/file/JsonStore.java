/*
 * Resets the SDK's file area: init deletes the tree recursively, children before their parent so
 * each directory is empty when it is deleted, then re-creates the empty root.
 */
package am.dt.lib.io.file;

import java.io.File;

/** The SDK's stored files as a whole. */
public final class JsonStore
{
	/** Wipes everything under dir and re-creates it empty. */
	public static void init(String dir)
	{
		File root = new File(dir);
		delete(root);
		root.mkdirs();
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();

		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}

		file.delete();
	}
}

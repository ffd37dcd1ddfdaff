/*
 * Base for objects that persist themselves as one UTF-8 JSON file. Subclasses give the directory
 * parts, file suffix and JSON conversion. The path is the app root, then each directory part
 * followed by a separator, then the suffix as the file name. load reads and parses the file and
 * passes it to fromJson. save creates missing folders and the file, then writes toJson. delete
 * removes the file and calls reset. load, save and delete lock on the object, so calls on one
 * instance don't interleave.
 */
package am.imsdk.persist;

import am.client.core.app.env.AppEnv;
import am.imsdk.t.DTLog;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonFileStore
{
	/** 设置FileBase */
	public final void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Taken from AppEnv on the first path request and cached, while fullPath is recomputed on
	 * every call.
	 */
	private String rootDir = null;
	private String fullPath = null;
	private String fileName = null;
	/** 返回本地全路径(必要时建立目录和文件) */
	protected final String ensureFilePath()
	{
		if(rootDir == null)
		{
			rootDir = AppEnv.getRootDir();
		}
		
		fullPath = rootDir + File.separator + buildDirPath();

		File file = new File(fullPath);
		// mkdirs creates every missing parent folder. Its result isn't checked, so a failure shows
		// up later when the file is created or written.
		if (file.exists() == false)
		{
			// 若目录不存在,立即创建它
			file.mkdirs();
		}
		
		String base = getFileBase();
		String ext = getFileSuffix();
		
		// The empty file is created only when both the base and the suffix are non-null. Otherwise
		// the directory path alone, with its trailing separator, is returned.
		if(base != null && ext != null)
		{
			fullPath = fullPath + getFileSuffix();
			file = new File(fullPath);

			if (file.exists() == false)
			{
				try
				{
					file.createNewFile();
				}
				catch (IOException e)
				{
					DTLog.w("file createNewFile error! filepath=" + fullPath);
					
					e.printStackTrace();
				}
			}
		}
		
		return fullPath;
	}
	
	/** 返回本地全路径 */
	public final String getFilePath()
	{
		if(rootDir == null)
		{
			rootDir = AppEnv.getRootDir();
		}
		
		fullPath = rootDir + File.separator + buildDirPath() + getFileSuffix();
		
		return fullPath;
	}
	
	public abstract String[] getDirNames();
	
	private String buildDirPath()
	{
		String path = "";
		String[] parts = getDirNames();

		if (parts != null)
		{
			for (int i = 0; i < parts.length; i++)
			{
				path += parts[i] + File.separator;
			}
		}
		else
		{
			path = "";
		}

		return path;
	}
	
	public abstract String[] getKeyParts();
	
	public abstract String getFileSuffix();
	
	public abstract String getFileBase();

	public abstract String toJson() throws JSONException;

	public abstract void fromJson(JSONObject json) throws JSONException;

	public abstract void reset();

	/** 加载此文件 */
	public synchronized boolean load()
	{
		// Unlike save, this creates neither folders nor the file.
		String path = getFilePath();
		
		// 若文件不存在, 就不要费劲加载拉: )
		File file = new File(path);
		if (file.exists() == false)
		{
			return false;
		}

		// 文件一定存在于path
		FileInputStream fin;
		try
		{
			fin = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			DTLog.w("FileNotFoundException filepath=" + path);
			return false;
		}

		int length;
		byte[] buffer;

		try
		{
			length = fin.available();
			buffer = new byte[length];
			fin.read(buffer);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return false;
		}
		finally {
	        try {
	        	fin.close();
	        } catch (IOException e) {
	                e.printStackTrace();
	        }
		}

		String json = EncodingUtils.getString(buffer,"UTF-8");
		
		// An empty file, as left by ensureFilePath, counts as nothing to load and keeps the
		// current fields.
		if (TextUtils.isEmpty(json))
		{
			return false;
		}

		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(json);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			DTLog.w(e.toString() + " json=" + json);
			return false;
		}

		try
		{
			// Subclasses read only the keys present, so fields missing from the file keep their
			// current values.
			fromJson(jsonObject);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return true;
		
	}

	/** 存储此文件 */
	public synchronized boolean save()
	{
		boolean ret = true;
		
		String path = ensureFilePath();

		byte[] buf = null;

		try
		{
			String content = toJson();
			// If toJson throws, buf stays null and the save is reported as failed without writing
			// to the file.
			buf = content.getBytes("UTF8");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		if (buf != null && path != null)
		{
			FileOutputStream fileOutputStream = null;
			try
			{
				// Opening the stream truncates the file, so the whole JSON replaces the old
				// content.
				fileOutputStream = new FileOutputStream(path);
				fileOutputStream.write(buf);
				fileOutputStream.flush();
				ret = true;
			}
			catch (IOException e)
			{
				ret = false;
				e.printStackTrace();
				DTLog.w("FileOutputStream error! localFullPath=" + path);
			}
			finally
			{
				try
				{
					if(fileOutputStream != null)
					{
						fileOutputStream.close();
					}
				}
				catch (IOException e)
				{
					// A failed close may mean buffered bytes weren't written, so the save counts
					// as failed.
					ret = false;
					
					e.printStackTrace();
					DTLog.w("fileOutputStream.close error!");
				}
			}
		}
		else
		{
			ret = false;
			DTLog.w("buffer == null || mLocalFullPath == null");
		}
		
		return ret;
	}
	
	/** 删除此文件 */
	public final synchronized void delete()
	{
		String path = getFilePath();
		
		File file = new File(path);
		
		// 如果文件存在就删除 && 清空字段
		if (file.exists())
		{
			file.delete();
			reset();
		}
	}
	
	/** 文件是否存在 */
	public final boolean exists()
	{
		String path = getFilePath();
		
		File file = new File(path);
		// A directory at the path doesn't count.
		return file.exists() && file.isFile();
	}
}

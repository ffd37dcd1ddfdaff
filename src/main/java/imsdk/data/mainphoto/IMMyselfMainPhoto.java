package imsdk.data.mainphoto;

import am.imsdk.api.MainPhotoManager;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

/**
 * 用户头像
 * <br/><br/>
 * 用来显示自己的头像，上传自己的头像
 */
public final class IMMyselfMainPhoto
{
	/**
	 * 是否已经初始化
	 * @return boolean 指明是否已经初始化
	 */
	public static boolean isInitialized()
	{
		// Static facade: every method forwards to MainPhotoManager and keeps no state of its own.
		return MainPhotoManager.isInitialized();
	}
	
	/**
	 * 设置监听器，监听初始化
	 * @param listener OnInitializedListener监听器对象
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
	{
		MainPhotoManager.setInitializedListener(listener);
	}

	/**
	 * 上传自己头像
	 * @param bitmap 头像图片内容
	 * @param listener OnActionProgressListener监听器对象
	 */
	public static void upload(Bitmap bitmap,IMSDK.OnActionProgressListener listener)
	{
		// Nothing is returned; upload progress and outcome reach the caller only through the
		// listener.
		MainPhotoManager.uploadMainPhoto(bitmap,listener);
	}
	
	/**
	 * 获取自己头像
	 * @return Bitmap 头像图片内容
	 */
	public static Bitmap get()
	{
		return MainPhotoManager.getMainPhoto();
	}
	
	/**
	 * 获取自己头像在本地磁盘的Uri
	 * @return Uri对象
	 */
	public static Uri getLocalUri()
	{
		return MainPhotoManager.getMainPhotoUri();
	}
	
	/**
	 * 获取自己头像的byte数据
	 * @return byte[] byte数据
	 */
	public static byte[] getLocalBuffer()
	{
		return MainPhotoManager.getMainPhotoBytes();
	}
	
	/**
	 * 得到自己头像的缩略图
	 * @param width 缩略图宽度
	 * @param height 缩略图高度
	 * @return 自己头像的Bitmap的缩略图
	 */
	public static Bitmap get(int width, int height)
	{
		// width and height are passed to MainPhotoManager unchanged, with no range check at this
		// level.
		return MainPhotoManager.getMainPhotoScaled(width, height);
	}
	
	/**
	 * 得到自己头像缩略图在本地磁盘的Uri
	 * @param width 缩略图宽度
	 * @param height 缩略图高度
	 * @return Uri 自己头像缩略图在本地磁盘的Uri
	 */
	public static Uri getLocalUri(int width, int height)
	{
		// Same width and height handling as get(width, height); only the form of the result
		// differs.
		return MainPhotoManager.getMainPhotoUriScaled(width, height);
	}
	
	/**
	 * 得到自己头像缩略图的二进制数据
	 * @param width 缩略图宽度
	 * @param height 缩略图高度
	 * @return byte[] 自己头像缩略图的二进制数据
	 */
	public static byte[] getLocalBuffer(int width, int height)
	{
		// Same width and height handling as get(width, height), returned as raw bytes.
		return MainPhotoManager.getMainPhotoBytesScaled(width, height);
	}
	
	/**
	 * 获得最后一次错误的描述信息
	 * @return String 最后一次错误的描述信息
	 */
	public static String getLastError()
	{
		return MainPhotoManager.getLastError();
	}
}

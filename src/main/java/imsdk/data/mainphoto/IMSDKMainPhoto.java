package imsdk.data.mainphoto;

import am.imsdk.api.UserMainPhotoManager;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;

/**
 * 用户头像
 * <br/><br/>
 * 查看其它某个用户的头像，通过下载替换旧头像
 */
public final class IMSDKMainPhoto
{
	/**
	 * 添加监听器，监听任意某个用户头像的数据变动
	 * @param customUserID 某个用户的ID
	 * @param listener OnDataChangedListener监听器对象
	 */
	public static void addOnDataChangedListener(String customUserID,IMSDK.OnDataChangedListener listener)
	{
		// Listeners are registered per customUserID. The same listener object can be added for
		// several users.
		UserMainPhotoManager.addListener(customUserID, listener);
	}
	
	/**
	 * 移除监听器，取消监听任意某个用户头像的数据变动
	 * @param listener OnDataChangedListener监听器对象
	 */
	public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		// Removal is keyed by the listener alone; no customUserID is passed.
		UserMainPhotoManager.removeListener(listener);
	}
	
    /**
     * 声明进度回调接口
     */
    public interface OnBitmapRequestProgressListener
    {
        /**
         * 进行进度处理
         * @param progress 进度值
         */
        public void onProgress(double progress);
        /**
         * 执行成功后的回调
         * @param bitmap Bitmap内容
         * @param buffer 图片byte数据
         */
        public void onSuccess(Bitmap bitmap,byte[] buffer);
        /**
         * 执行失败后的回调
         * @param errDescription 错误描述
         */
        public void onFailure(String errDescription);
    }
	
    /**
	 * 获取原图，会有状态回调
	 * @param url URL指向图片
	 * @param fileID 文件ID
	 * @param listener OnBitmapRequestProgressListener监听器对象
	 * @return long 任务编号
	 */
	public static long request(String url,long fileID,OnBitmapRequestProgressListener listener)
	{
		// Returns the task number from UserMainPhotoManager. Results arrive through the listener's
		// onProgress, onSuccess or onFailure callbacks.
		return UserMainPhotoManager.requestMainPhoto(url,fileID,listener);
	}
	
	/**
	 * 获取缩略图，会有状态回调
	 * @param url URL指向图片
	 * @param width 缩略图宽度
	 * @param height 缩略图高度
	 * @param listener OnBitmapRequestProgressListener监听器对象
	 * @return long 任务编号
	 */
	public static long request(String url,int width,int height,OnBitmapRequestProgressListener listener)
	{
		// Same as the original-image request, but width and height are passed on for a scaled
		// result.
		return UserMainPhotoManager.requestMainPhotoThumbnail(url,width,height,listener);
	}
	
	/**
	 * 获取某个用户头像在本地磁盘的Uri
	 * @param customUserID 某个用户的ID
	 * @return 头像的Uri
	 */
	public static Uri getLocalUri(String customUserID)
	{
		return UserMainPhotoManager.getMainPhotoUri(customUserID);
	}
	
	/**
	 * 获取某个用户头像的byte数据
	 * @param customUserID 某个用户的ID
	 * @return byte[] byte数据
	 */
	public static byte[] getLocalBuffer(String customUserID)
	{
		return UserMainPhotoManager.getMainPhotoBytes(customUserID);
	}
	
	/**
	 * 得到某个用户头像的缩略图在本地磁盘的Uri
	 * @param customUserID 某个用户的ID
	 * @param width 缩略图宽度
	 * @param height 缩略图高度
	 * @return Uri
	 */
	public static Uri getLocalUri(String customUserID,int width,int height)
	{
		return UserMainPhotoManager.getMainPhotoThumbnailUri(customUserID,width,height);
	}
	
	/**
	 * 得到某个用户头像的缩略图的二进制数据
	 * @param customUserID 某个用户的ID
	 * @param width 缩略图宽度
	 * @param height 缩略图高度
	 * @return byte[] 图片byte数据
	 */
	public static byte[] getLocalBuffer(String customUserID,int width,int height)
	{
		return UserMainPhotoManager.getMainPhotoThumbnailBytes(customUserID,width,height);
	}
	
	/**
	 * 得到某个用户头像的文件ID
	 * @param customUserID 某个用户的ID
	 * @return String 返回图片的文件ID
	 */
	public static String getFileID(String customUserID)
	{
		// The file ID is returned as a String here, while request(url, fileID, listener) takes
		// fileID as a long.
		return UserMainPhotoManager.getMainPhotoFileId(customUserID);
	}
	
	/**
	 * 获取某个用户头像
	 * @param customUserID 某个用户的ID
	 * @return 头像Bitmap对象
	 */
	public static Bitmap get(String customUserID)
	{
		return UserMainPhotoManager.getMainPhoto(customUserID);
	}
	
	/**
	 * 得到某个用户头像的缩略图
	 * @param customUserID 某个用户的ID
	 * @param width 缩略图宽度
	 * @param height 缩略图高度
	 * @return Bitmap对象
	 */
	public static Bitmap get(String customUserID,int width,int height)
	{
		return UserMainPhotoManager.getMainPhotoThumbnail(customUserID,width,height);
	}
	
	/**
	 * 获得最后一次错误的描述信息
	 * @return String 最后一次错误的描述信息
	 */
	public static String getLastError()
	{
	    return UserMainPhotoManager.getLastError();
	}

    /**
     * 下载图片接口
     */
    public interface onDownloadImageListener
    {
        /**
         * 图片处理正常时回调该方法
         */
        public void onSuccess(String localFilePath, Bitmap ret);

        /**
         * 图片进度改变时回调该方法
         *
         * @param progress 进度值
         */
        public void onProgress(double progress);

        /**
         * 图片处理异常时回调该方法
         *
         * @param errorCode 错误码
         * @param errMessage 错误信息
         */
        public void onFailure(int errorCode, String errMessage);
    }

    /**
     * Unlike request, nothing is returned. The outcome arrives through the listener, and onFailure
     * carries an int error code as well as a message.
     */
    public static void downloadImage(String fileID, int width, int height, onDownloadImageListener listener)
    {
        UserMainPhotoManager.downloadMainPhoto(fileID, width, height, listener);
    }

    public static void downloadImage(String fileID, onDownloadImageListener listener)
    {
        // Same as the sized overload, with width and height both set to 0.
        UserMainPhotoManager.downloadMainPhoto(fileID, 0, 0, listener);
    }
}

package imsdk.data.file;

import am.imsdk.api.FileTransferApi;

public class IMSDKFile {
	
	/**
	 * Progress is a fraction, not a percentage: 0.5 means half the bytes are done.
	 */
	public interface onUploadFileListener {
		/**
		 * 返回文件ID
		 */
		void onSuccess(String fileID);
		
		/**
		 * 返回上传进度
		 * @param percent [0-1.0]
		 */
		void onProgress(double percent);
		
		/**
		 * 失败
		 */
		void onFailure(int errorCode, String errorMsg);
	}
	
	/**
	 * 上传文件
	 * @param fileBytes byte[]，要上传的文件
	 * @param listener 回调参数
	 */
	public static void upload(byte[] fileBytes, onUploadFileListener listener) {
		// Returns nothing; the file ID or the error reaches only the listener.
		FileTransferApi.uploadFile(fileBytes, listener);
	}
	
	//-------------------------------------------------
	
	public interface onDownloadFileListener {
		/**
		 * 返回文件内容
		 */
		void onSuccess(byte[] fileBytes);
		
		/**
		 * 返回下载进度
		 * @param percent [0-1.0]
		 */
		void onProgress(double percent);
		
		/**
		 * 失败
		 */
		void onFailure(int errorCode, String errorMsg);
	}
	
	/**
	 * 下载文件
	 * @param fileID 文件ID
	 * @param listener 回调参数
	 */
	public static void downloadFile(String fileID, onDownloadFileListener listener) {
		// The downloaded bytes arrive through onSuccess, never as a return value.
		FileTransferApi.downloadFile(fileID, listener);
	}
}

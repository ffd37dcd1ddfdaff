package imsdk.data.community;

import android.graphics.Bitmap;

//-------------------------------------------------------------
//社区相关API
//-------------------------------------------------------------
public final class IMCommunity
{
    /**
     * 下载图片接口
     */
    public interface onDownloadImageListener
    {
        public void onSuccess(String id, Bitmap bitmap);

        public void onProgress(double progress);

        public void onFailure(int errorCode, String errMessage);
    }
}

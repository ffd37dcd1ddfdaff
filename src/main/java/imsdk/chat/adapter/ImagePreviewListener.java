/*
 * Opens a full-screen popup preview of a chat photo when the photo in a row is tapped. The popup
 * and its inflated view are stored on the adapter, built on the first tap that finds either one
 * missing, and reused on later taps. A tap does nothing while the photo's bitmap is not loaded.
 */
package imsdk.chat.adapter;

import am.imsdk.photo.cache.ImagePhoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import imsdk.chat.util.ResourceUtil;
import imsdk.chat.util.ViewFinder;
import imsdk.views.IMChatImageView;

final class ImagePreviewListener
  implements View.OnClickListener
{
  final ChatListAdapter adapter;
  private final ImagePhoto photo;
  
  ImagePreviewListener(ChatListAdapter adapter, ImagePhoto photo)
  {
    this.adapter = adapter;
    this.photo = photo;
  }
  
  public final void onClick(View view)
  {
    if (this.photo.getBitmap() == null) {
      return;
    }
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager)this.adapter.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    // The popup is sized to the display's pixels as measured on the tap that creates it; later
    // taps keep that first size.
    if ((this.adapter.popupWindow == null) || (this.adapter.previewView == null))
    {
      this.adapter.previewView = this.adapter.layoutInflater.inflate(this.adapter.ids.get(32), null);
      this.adapter.popupWindow = new PopupWindow(this.adapter.previewView, metrics.widthPixels, metrics.heightPixels);
    }
    this.adapter.popupWindow.setFocusable(true);
    this.adapter.popupWindow.setOutsideTouchable(true);
    // A fresh screen-sized ALPHA_8 bitmap becomes the background on every tap. Together with
    // focusable and outside touch, this lets a touch outside close the popup.
    this.adapter.popupWindow.setBackgroundDrawable(new BitmapDrawable(this.adapter.context.getResources(), Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ALPHA_8)));
    IMChatImageView imageView = ViewFinder.findView(this.adapter.previewView, ResourceUtil.getResourceId(this.adapter.context, "id", "imimg_image"));
    imageView.setImageBitmap(this.photo.getBitmap());
    // The popup is centred over the adapter's chatView.
    this.adapter.popupWindow.showAtLocation(this.adapter.chatView, Gravity.CENTER, 0, 0);
    TextView backView = ViewFinder.findView(this.adapter.previewView, ResourceUtil.getResourceId(this.adapter.context, "id", "imimg_back"));
    // The back view only dismisses the shared popup.
    backView.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        ImagePreviewListener.this.adapter.popupWindow.dismiss();
      }
    });
  }
}

/*
 * Forwards an avatar tap to the adapter's headPhotoClickListener with the sender's custom user id;
 * while that listener is null, the tap does nothing.
 */
package imsdk.chat.adapter;

import am.imsdk.teammsg.TeamMsg;

import android.view.View;

final class AvatarClickListener implements View.OnClickListener {

    private MessageListAdapter adapter;


    private final TeamMsg item;

    AvatarClickListener(MessageListAdapter adapter, TeamMsg item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (adapter.headPhotoClickListener != null) {
            adapter.headPhotoClickListener.onClick(v, item.getFromCustomUserId());
        }
    }
}

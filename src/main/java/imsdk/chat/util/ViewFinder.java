/*
 * Casts the result of findViewById to whatever view type the caller expects, unchecked.
 */
package imsdk.chat.util;

import android.view.View;

public final class ViewFinder {
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View root, int id) {
		return (T) root.findViewById(id);
	}
}

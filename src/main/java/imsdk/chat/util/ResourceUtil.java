/*
 * Resolves resources by name at run time. getResourceId goes through Resources.getIdentifier. The
 * styleable lookups read static fields of the host's generated R$styleable class by reflection.
 */
package imsdk.chat.util;

import android.content.Context;

/**
 * Looks resources up by name in the host package, so the SDK needs no R class of its own.
 */
public final class ResourceUtil {
	public static int getResourceId(Context context, String type, String name) {
		// getIdentifier returns 0 when no resource of that type and name exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** The int[] of a styleable, read from the package's R$styleable; null when absent. */
	public static int[] getStyleableIds(Context context, String name) {
		Object value = getStyleableField(context, name);
		return value instanceof int[] ? (int[]) value : null;
	}

	/** The attribute index of a styleable entry such as "CustomImageButton_custom_src"; -1 when absent. */
	public static int getStyleableIndex(Context context, String name) {
		Object value = getStyleableField(context, name);
		return value instanceof Integer ? (Integer) value : -1;
	}

	private static Object getStyleableField(Context context, String name) {
		try {
			// Any failure, such as a missing class, a missing field or no access, becomes null. A
			// field of the wrong type also fails the instanceof checks, so callers get null or -1.
			return Class.forName(context.getPackageName() + ".R$styleable").getField(name).get(null);
		} catch (Exception e) {
			return null;
		}
	}
}

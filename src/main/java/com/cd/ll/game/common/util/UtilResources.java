/*
 * Looks up resources by name at runtime through Resources.getIdentifier in the context's own
 * package. Layouts and views are therefore found without a reference to a compiled R class.
 */
package com.cd.ll.game.common.util;

import android.content.Context;

/**
 * 按名称取应用包内资源的 id（找不到时为 0）。
 */
public class UtilResources {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getColorId(Context context, String name) {
		return getIdentifier(context, name, "color");
	}

	private static int getIdentifier(Context context, String name, String type) {
		// A misspelled or removed name yields 0 rather than an exception, so the failure only
		// shows up where the id is used.
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}

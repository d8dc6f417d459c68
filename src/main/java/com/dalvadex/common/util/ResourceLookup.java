/*
 * Resolves resource names to integer ids in the caller's own package, for ids, layouts, styles,
 * drawables and strings, all through one lookup helper.
 */
package com.dalvadex.common.util;

import android.content.Context;

public final class ResourceLookup {

	private static final String ID_TYPE = "id";
	private static final String LAYOUT_TYPE = "layout";
	private static final String STYLE_TYPE = "style";
	private static final String DRAWABLE_TYPE = "drawable";
	private static final String STRING_TYPE = "string";

	public static int getId(String name, Context activity) {

		return getResourceId(name, ID_TYPE, activity);

	}

	public static int getLayout(String name, Context activity) {

		return getResourceId(name, LAYOUT_TYPE, activity);

	}

	public static int getStyle(String name, Context activity) {

		return getResourceId(name, STYLE_TYPE, activity);

	}

	public static int getDrawable(String name, Context activity) {

		return getResourceId(name, DRAWABLE_TYPE, activity);

	}
	
	private static int getStringId(String name, Context activity) {
		
		return getResourceId(name, STRING_TYPE, activity);
		
	}
	
	public static String getString(String resourceName, Context activity) {
		// For an unknown name the id is 0, and Resources.getString then throws
		// Resources.NotFoundException.
		return activity.getResources().getString(getStringId(resourceName, activity));
	}

	// 最多尝试3次查找资源ID
	private static int getResourceId(String name, String defType, Context activity) {

		int id = 0;
		int attempt = 0;

		// getIdentifier returns 0 for an unknown name, so 0 is both the signal to retry and the
		// result returned when every attempt fails.
		while ((id == 0) && (attempt < 3)) {

			id = activity.getResources().getIdentifier(name, defType, activity.getPackageName());

			attempt++;

		}

		return id;

	}

}

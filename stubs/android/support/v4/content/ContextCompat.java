/* Stand-in for the Android support library's android.support.v4.content.ContextCompat (served by
 * no registry here), written from the app's callers: each call is handed on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/* Program name: ContextCompat.java
 * 功能: 权限检查和取Drawable，交给Context本身的方法
 */
public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}

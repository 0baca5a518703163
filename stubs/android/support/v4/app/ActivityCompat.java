/* Stand-in for the Android support library's android.support.v4.app.ActivityCompat (served by
 * no registry here), written from the app's callers: the call is handed on to the framework.
 */
package android.support.v4.app;

import android.app.Activity;

/* Program name: ActivityCompat.java
 * 功能: 申请权限，交给Activity.requestPermissions
 */
public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Unlike the support library, there is no fallback result below API 23.
		activity.requestPermissions(permissions, requestCode);
	}
}

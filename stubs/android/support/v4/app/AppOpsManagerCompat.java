/* Stand-in for the Android support library's android.support.v4.app.AppOpsManagerCompat (served
 * by no registry here), written from the app's callers: the call is handed on to the framework.
 */
package android.support.v4.app;

import android.app.AppOpsManager;
import android.content.Context;

/* Program name: AppOpsManagerCompat.java
 * 功能: 记录一次操作(op为AppOpsManager.OPSTR_*)，交给AppOpsManager.noteOp
 */
public class AppOpsManagerCompat {
	public static int noteOp(Context context, String op, int uid, String packageName) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps.noteOp(op, uid, packageName);
	}
}

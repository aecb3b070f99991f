// Stand-in for androidx.core.app.ActivityCompat (AndroidX Core), which no registry reachable here
// serves: only the members the app calls, each handing on to the framework's Activity method.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Calls the Activity directly, without AndroidX Core's check that no permission is null or
		// empty.
		activity.requestPermissions(permissions, requestCode);
	}
}

// Stand-in for androidx.core.content.ContextCompat (AndroidX Core), which no registry reachable
// here serves: only the member the app calls, handing on to the framework's Context method.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}

// Stand-in for the managed runtime's package manager: the application hands it its context before
// any managed code runs; this keeps that context for the managed side.
package mono;

import android.content.Context;

public class MonoPackageManager {
	private static Context context;

	public static synchronized void setContext (Context context)
	{
		MonoPackageManager.context = context;
	}

	public static synchronized Context getContext ()
	{
		return context;
	}
}

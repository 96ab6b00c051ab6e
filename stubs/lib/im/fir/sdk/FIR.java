/*
 * Stand-in for the FIR crash-reporting SDK (not served by any registry). It reports nothing: init
 * only logs that the app started with a crash reporter.
 */
package im.fir.sdk;

import android.content.Context;
import android.util.Log;

public class FIR {
	public static void init(Context context) {
		Log.i("FIR", "crash reporter stand-in: nothing is reported for " + context.getPackageName());
	}
}

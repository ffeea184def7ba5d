/*
 * Stand-in for the Fabric kit loader, which is not served here. It starts nothing and only logs.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.d("Fabric", kits.length + " kit(s) for " + context.getPackageName());
    }
}

// Stand-in for the DevToDev analytics SDK (not served here): it takes the app's keys and logs the
// start; its servers can't be reached from here.
package com.devtodev.core;

import android.content.Context;
import android.util.Log;

public class DevToDev {
    public static void init(Context context, String appId, String secretKey) {
        if (appId == null || appId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            Log.w("DevToDev", "init refused: app id and secret key are required");
            return;
        }
        Log.i("DevToDev", "started for app " + appId + " in " + context.getPackageName());
    }
}

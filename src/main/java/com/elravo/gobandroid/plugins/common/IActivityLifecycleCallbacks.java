/*
 * Callbacks a plug-in implements to follow the host activity. Each method receives the activity it
 * concerns, along with the bundles, intents and codes the host passes along.
 */
package com.elravo.gobandroid.plugins.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The host activity's lifecycle, as the host forwards it to a plug-in.
 */
public interface IActivityLifecycleCallbacks {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);

    /**
     * requestCode identifies the request the plug-in started, and resultCode and intent are what
     * the finished activity returned.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

    void onActivityNewIntent(Activity activity, Intent intent);

    /**
     * permissions and grantResults are parallel arrays, with one grant result per requested
     * permission.
     */
    void onActivityPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}

/*
 * GIWebViewService passes requestedOrientation to setRequestedOrientation; SensorLandscape allows
 * either landscape side.
 */
package com.elravo.giwebview;

import android.content.pm.ActivityInfo;

public enum GIWebViewOrientation {
    SensorLandscape(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    public final int requestedOrientation;

    GIWebViewOrientation(int requestedOrientation) {
        this.requestedOrientation = requestedOrientation;
    }
}

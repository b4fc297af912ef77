/*
 * Pairs each orientation with its ActivityInfo constant; SENSOR_LANDSCAPE keeps landscape but
 * follows the sensor between its two sides.
 */
package com.elravo.giservices.utils;

import android.content.pm.ActivityInfo;

/**
 * An orientation the activity is held in while an ad shows.
 */
public enum AdsOrientation {
    Landscape(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    public final int requestedOrientation;

    AdsOrientation(int requestedOrientation) {
        this.requestedOrientation = requestedOrientation;
    }
}

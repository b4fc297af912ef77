/*
 * Lifecycle hooks that GIServices forwards to every module it holds, in the order the modules were
 * added.
 */
package com.elravo.giservices;

import android.app.Activity;
import android.content.Intent;

/**
 * A module of GIServices (ads, traf, web view, D2D). GIServices hands each the lifecycle; a module
 * overrides what it needs.
 */
public interface GIService {
    /**
     * A module gets this once: at session start if it was added before, or when added if the
     * session was already running.
     */
    default void OnCreate() {
    }

    default void OnResume(Activity activity) {
    }

    default void OnPause(Activity activity) {
    }

    default void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    default void OnDestroy() {
    }
}

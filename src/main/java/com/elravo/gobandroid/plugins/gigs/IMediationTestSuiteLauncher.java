/*
 * Single-method callback, where launch receives the Context to start from.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.content.Context;

/**
 * Opens the ad mediation test suite. Handed in by the host; may be null.
 */
public interface IMediationTestSuiteLauncher {
    void launch(Context context);
}

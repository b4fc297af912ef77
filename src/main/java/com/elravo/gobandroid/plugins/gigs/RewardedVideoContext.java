/*
 * Placement name the game passes when asking to show a rewarded video.
 */
package com.elravo.gobandroid.plugins.gigs;

final class RewardedVideoContext {
    final String placement;

    RewardedVideoContext(String placement) {
        this.placement = placement;
    }
}

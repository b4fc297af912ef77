/*
 * Immutable snapshot of the game's user, built by UserJsonDeserializer.
 */
package com.elravo.gobandroid.plugins.gigs;

/**
 * The game's user, passed to the services and the ad mediators.
 */
final class User {
    final String userId;
    final String country;
    /**
     * organic and paying come straight from required JSON booleans; a missing key is rejected, not
     * defaulted to false.
     */
    final boolean organic;
    final boolean paying;
    final int daysSinceInstal;

    User(String userId, String country, boolean organic, boolean paying, int daysSinceInstal) {
        this.userId = userId;
        this.country = country;
        this.organic = organic;
        this.paying = paying;
        this.daysSinceInstal = daysSinceInstal;
    }
}

/*
 * Holds the bidder name read from the game's JSON by ForceWinnerArgsJsonDeserializer.
 */
package com.elravo.gobandroid.plugins.gigs;

final class ForceWinnerArgs {
    final String bidder;

    ForceWinnerArgs(String bidder) {
        this.bidder = bidder;
    }
}

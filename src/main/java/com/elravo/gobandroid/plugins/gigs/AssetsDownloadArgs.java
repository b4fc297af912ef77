/*
 * Immutable holder for one asset download report, filled by AssetsDownloadArgsJsonDeserializer
 * from the game's JSON.
 */
package com.elravo.gobandroid.plugins.gigs;

/**
 * Asset download fields forwarded unchanged to the assets download events.
 */
final class AssetsDownloadArgs {
    final String assetType;
    final String assetStatus;
    final String connectionType;
    /**
     * size and timeSpent are read as JSON ints, and the code sets no unit or range on them.
     */
    final int size;
    final int timeSpent;

    AssetsDownloadArgs(String assetType, String assetStatus, String connectionType, int size, int timeSpent) {
        this.assetType = assetType;
        this.assetStatus = assetStatus;
        this.connectionType = connectionType;
        this.size = size;
        this.timeSpent = timeSpent;
    }
}

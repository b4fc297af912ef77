/*
 * Immutable holder of a rewarded placement's id, which GetID reads back.
 */
package com.elravo.giads.rewarded;

/**
 * A rewarded video placement.
 */
public class AdsSlot {
    private final String id;

    public AdsSlot(String id) {
        this.id = id;
    }

    public String GetID() {
        return id;
    }
}

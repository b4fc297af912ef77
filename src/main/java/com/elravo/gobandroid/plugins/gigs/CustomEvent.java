/*
 * Immutable analytics event as read by CustomEventJsonDeserializer: a name plus ordered lists of
 * string attributes and numeric metrics.
 */
package com.elravo.gobandroid.plugins.gigs;

import java.util.List;

/**
 * A named analytics event with string attributes and numeric metrics, in the game's order.
 */
final class CustomEvent {
    static final class Attribute {
        final String name;
        final String value;

        Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    static final class Metric {
        final String name;
        /**
         * Boxed Double, but the shown deserializer always fills it from getDouble, so it is not
         * null there.
         */
        final Double value;

        Metric(String name, Double value) {
            this.name = name;
            this.value = value;
        }
    }

    final String name;
    /**
     * The constructor stores the given list references as they are, so the event shares them with
     * whoever built it.
     */
    final List<Attribute> attributes;
    final List<Metric> metrics;

    CustomEvent(String name, List<Attribute> attributes, List<Metric> metrics) {
        this.name = name;
        this.attributes = attributes;
        this.metrics = metrics;
    }
}

/*
 * Fire and forget: one new thread per instance, which is neither pooled nor joined.
 */
package com.elravo.giservices.utils;

/**
 * Runs the runnable on a new thread as soon as it is created.
 */
public class GIAsync {
    public GIAsync(Runnable runnable) {
        new Thread(runnable).start();
    }
}

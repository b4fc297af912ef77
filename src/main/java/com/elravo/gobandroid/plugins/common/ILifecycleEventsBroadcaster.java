/*
 * Registration point through which a plug-in subscribes an IActivityLifecycleCallbacks to the host
 * activity's events.
 */
package com.elravo.gobandroid.plugins.common;

/**
 * Hands the host activity's lifecycle to the listeners added. Implemented by the host.
 */
public interface ILifecycleEventsBroadcaster {
    void addListener(IActivityLifecycleCallbacks listener);
}

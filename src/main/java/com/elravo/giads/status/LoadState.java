/*
 * Five load states, each a plain constant with no data or behavior.
 */
package com.elravo.giads.status;

/**
 * Where a mediator's rewarded video load stands.
 */
public enum LoadState {
    NONE,
    LOADING,
    HAS_VIDEO,
    NO_FILL,
    ERROR_LOAD
}

/*
 * Result of one GIHTTPHelper request: exactly one method is called, on the thread that ran the
 * request.
 */
package com.elravo.giservices.utils;

public interface GIHTTPListener {
    void OnSuccess(String answer);

    void OnError(String error);
}

/*
 * Callbacks of a web view: shown, a result, closed, and named events with JSON data.
 */
package com.elravo.giwebview;

import org.json.JSONObject;

public interface GIWebViewListener {
    void OnShowed();

    void OnResult(boolean result);

    void OnClosed();

    void OnEvent(String name, JSONObject data);
}

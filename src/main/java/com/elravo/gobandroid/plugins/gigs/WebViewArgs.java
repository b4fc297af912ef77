/*
 * Holds a URL and whether a close button is shown, as read by WebViewArgsJsonDeserializer.
 */
package com.elravo.gobandroid.plugins.gigs;

final class WebViewArgs {
    final String url;
    final boolean showCloseButton;

    WebViewArgs(String url, boolean showCloseButton) {
        this.url = url;
        this.showCloseButton = showCloseButton;
    }
}

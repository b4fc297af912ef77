/*
 * Immutable show options read by GIWebViewService.Show: whether a Close button tops the page, and
 * which orientation to hold.
 */
package com.elravo.giwebview;

public class GIWebViewParams {
    public final boolean showCloseButton;
    public final GIWebViewOrientation orientation;

    public GIWebViewParams(boolean showCloseButton, GIWebViewOrientation orientation) {
        this.showCloseButton = showCloseButton;
        this.orientation = orientation;
    }
}

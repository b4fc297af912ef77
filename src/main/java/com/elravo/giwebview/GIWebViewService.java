/*
 * Keeps at most one WebView dialog in the field dialog. Show builds a new dialog on the UI thread,
 * dismissing any open one first. It saves the activity's requested orientation only when no dialog
 * was open, so the orientation restored at the end is the one from before the first show.
 */
package com.elravo.giwebview;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elravo.giservices.GIService;

/**
 * Shows a URL in a WebView in a full-screen dialog, in the orientation asked for, with a Close
 * button when asked. The button and back both close it; destroying the activity closes it too.
 */
public class GIWebViewService implements GIService {
    private final Activity activity;
    private GIWebViewListener listener = null;
    /**
     * Set and cleared inside UI-thread callbacks; null when nothing is shown.
     */
    private Dialog dialog = null;
    /**
     * Meaningful only while a dialog is shown; written when Show finds none open.
     */
    private int orientationBefore;

    public GIWebViewService(Activity activity) {
        this.activity = activity;
    }

    public void SetListener(GIWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * The listener set now hears this view's callbacks, even when a later Show replaces it.
     */
    public void Show(final String url, final GIWebViewParams params) {
        final GIWebViewListener shownListener = listener;
        // Everything that touches views or dialog runs on the UI thread, so Show may be called
        // from any thread.
        activity.runOnUiThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
            } else {
                orientationBefore = activity.getRequestedOrientation();
            }
            // Applied on every show, so a replacing dialog may change the orientation while the
            // saved one still dates from the first show.
            activity.setRequestedOrientation(params.orientation.requestedOrientation);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            final Dialog shown = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            if (params.showCloseButton) {
                Button close = new Button(activity);
                close.setText("Close");
                close.setOnClickListener(v -> shown.dismiss());
                layout.addView(close);
            }
            WebView webView = new WebView(activity);
            // Height 0 with weight 1 gives the WebView all the space left below the optional Close
            // button.
            layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            webView.loadUrl(url);

            shown.setContentView(layout);
            shown.setOnShowListener(d -> {
                if (shownListener != null) {
                    shownListener.OnShowed();
                }
            });
            shown.setOnDismissListener(d -> {
                // Only the dialog still current may clear the field and restore the orientation; a
                // replaced dialog's dismissal only reports OnClosed, so the newer dialog stays
                // tracked.
                if (dialog == shown) {
                    dialog = null;
                    activity.setRequestedOrientation(orientationBefore);
                }
                if (shownListener != null) {
                    shownListener.OnClosed();
                }
            });
            dialog = shown;
            shown.show();
        });
    }

    @Override
    public void OnDestroy() {
        if (dialog != null) {
            // Dismissing triggers the dismiss listener, which restores the orientation and reports
            // OnClosed.
            dialog.dismiss();
        }
    }
}

/*
 * Callbacks through which a rewarded video show reports its outcome, finished or failed.
 */
package com.elravo.giads.rewarded;

public interface AdsDisplayListener {
    /** The video was watched to the end: the reward is due. */
    void OnVideoFinished();

    void OnVideoFailed(String reason);
}

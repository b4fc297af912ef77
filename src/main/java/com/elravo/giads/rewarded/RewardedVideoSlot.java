/*
 * Contract for one rewarded video: its id, whether it can show now, and Show, which reports
 * through an AdsDisplayListener.
 */
package com.elravo.giads.rewarded;

import android.app.Activity;

import com.elravo.giads.AdsMediator;

/**
 * One mediator's rewarded video for a placement.
 */
public interface RewardedVideoSlot {
    String GetID();

    boolean IsReady();

    void Show(Activity activity, AdsDisplayListener listener, AdsMediator.RewardedDisplayer displayer);
}

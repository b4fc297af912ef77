/*
 * Defines the route names shared by the interop registrations in Bootstrapper. Each name is
 * "gigs/" followed by a lowercase endpoint name; for example, SetUser is "gigs/setuser". The other
 * side of the bridge must use identical strings.
 */
package com.elravo.gobandroid.plugins.gigs;

public class Endpoints {
    /**
     * Changing this prefix renames every route at once.
     */
    private static final String Base = "gigs/";
    /**
     * Used for the outgoing sender rather than for a registered handler.
     */
    static final String HandleDeepLinkUrl = Base + "handledeeplinkurl";
    static final String SetUser = Base + "setuser";
    static final String LogCustomEvent = Base + "logcustomevent";
    static final String LogLevelUp = Base + "loglevelup";
    static final String LogDbProfileCreated = Base + "logdbprofilecreated";
    static final String LogGameStarted = Base + "loggamestarted";
    static final String LogFacebookConnected = Base + "logfacebookconnected";
    static final String LogSdkInit = Base + "logsdkinit";
    static final String LogStartLoading = Base + "logstartloading";
    static final String LogFinishLoading = Base + "logfinishloading";
    static final String LogTutorialStart = Base + "logtutorialstart";
    static final String LogTutorialStep = Base + "logtutorialstep";
    static final String LogTutorialFinish = Base + "logtutorialfinish";
    static final String LogAssetsDownloadStart = Base + "logassetsdownloadstart";
    static final String LogAssetsDownloadFinish = Base + "logassetsdownloadfinish";
    static final String LogPurchase = Base + "logpurchase";
    /**
     * The string reads "logeventsplashshown", not "logsplashshown", so callers must send this
     * exact path.
     */
    static final String LogSplashShown = Base + "logeventsplashshown";
    static final String SetLoadingEnabled = Base + "setloadingenabled";
    static final String ShowWebView = Base + "showwebview";
    static final String GetDeepLinkUrl = Base + "getdeeplinkurl";
    static final String PrepareRewardedVideo = Base + "preparerewardedvideo";
    static final String ShowRewardedVideo = Base + "showrewardedvideo";
    static final String ForceWinner = Base + "forcewinner";
    static final String SetTestMode = Base + "settestmode";
    static final String PrepareInterstitial = Base + "prepareinterstitial";
    static final String PresentInterstitial = Base + "presentinterstitial";
    static final String LaunchMediationTestSuite = Base + "launchmediationtestsuite";
}

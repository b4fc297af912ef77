/*
 * Bridges the host activity's lifecycle and the game's calls onto the GIServices SDK and the ads,
 * attribution, web view and DevToDev services it creates. onActivityCreated has to run first. It
 * reads keys from string resources, builds services, sets the deep-link forwarder as its listener,
 * and fills the ads, traf, webView, devToDev, videoAds and interstitials fields that the other
 * methods use. After that, lifecycle callbacks forward to services, analytics calls go to
 * services.GetStats(), and ad requests go to VideoAds and Interstitials with a resolver that
 * completes the caller's request. The user id from setUser is kept in private shared preferences
 * so the next session's attribution init can read it.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elravo.giads.GIAds;
import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.AdsOrientation;
import com.elravo.gitraf.GITraf;
import com.elravo.giwebview.GIWebViewListener;
import com.elravo.giwebview.GIWebViewOrientation;
import com.elravo.giwebview.GIWebViewParams;
import com.elravo.giwebview.GIWebViewService;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.Optional;
import com.elravo.gobandroid.plugins.interop.Result;
import com.elravo.gobandroid.plugins.interop.StringBox;

import org.json.JSONObject;

public class Plugin {
    private static final String TAG = "GIGSPlugin";

    /**
     * Shared preferences file that holds only the last user id, under the key below.
     */
    private static final String PREFS_FILENAME = "GIGS_PREFS";

    private static final String PREFS_LAST_USERID_KEY = "GIGS_LAST_USERID";

    /**
     * Null until onActivityCreated; every lifecycle and analytics method dereferences it without a
     * check.
     */
    private GIServices  services;
    private GIAds       ads;
    private GITraf      traf;
    private GIWebViewService webView;
    private GIService   devToDev;

    private VideoAds videoAds;
    private Interstitials interstitials;
    private DeepLinkHandler deepLinkHandler;
    private DeeplinkForwarder deeplinkForwarder;
    private IMediationTestSuiteLauncher mediationTestSuite;

    /**
     * Set to the activity in onActivityCreated; the preference helpers and the test suite launcher
     * check it for null instead of failing.
     */
    private Context context = null;

    /**
     * Builds the deep-link chain here rather than in onActivityCreated, so getDeepLinkUrl can be
     * answered from construction onward.
     */
    public Plugin(
        ISenderFactory.ISyncInOutSender<StringBox, Result<Object, com.elravo.gobandroid.plugins.interop.Error>> deepLinkHandlerSender,
        IMediationTestSuiteLauncher mediationTestSuite
    ) {
        this.mediationTestSuite = mediationTestSuite;
        deepLinkHandler = new DeepLinkHandler(deepLinkHandlerSender);
        // The forwarder wraps the handler, so deep links reported by services as listener or
        // arriving through new intents reach the same handler.
        deeplinkForwarder = new DeeplinkForwarder(deepLinkHandler);
    }
    
    /**
     * Order matters here: context, the static key and logging come before services, and services
     * must be initialised before any sub-service is created from it.
     */
    void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "Plugin:onActivityCreated");

        String projectId = activity.getString(R.string.GIGSProjectId);
        String senderId = activity.getString(R.string.GIGSAwsSenderId);
        String senderUri = activity.getString(R.string.GIGSAwsSenderUri);
        String googleDevKey = activity.getString(R.string.GIGSGoogleDevKey);
        String appsFlyerApiKey = activity.getString(R.string.GIGSAppsFlyerId);
        String devToDevAppId = activity.getString(R.string.GIGSDevToDevAppId);
        String devToDevSecret = activity.getString(R.string.GIGSDevToDevSecretKey);

        // Logging is switched on before GIServices is constructed and initialised.
        if (activity.getResources().getBoolean(R.bool.GIGSDebug)) {
            Log.d(TAG, "GIGSDebug flag is true. Enabling debug mode.");
            GIServices.SetLogging(true);
        }

        // Must precede getLastSessionUserId below, which returns null while context is still null.
        context = activity;

        // A static setting, assigned before the services object that may read it is constructed.
        GISettings.PUBLIC_KEY = googleDevKey;
        services = new GIServices(activity.getApplication(), projectId);
        services.Init(activity);
        services.SetListener(deeplinkForwarder);

        // The AWS stats sender is activated before services.OnCreate runs.
        services.GetStats().ActivateAWSSender(activity, senderId, senderUri, true);
        services.OnCreate();

        ads = (GIAds)services.InitAds(activity);
        // Static restriction that applies to all ads, matching the landscape web view.
        GIAds.SetAllowedOrientations(AdsOrientation.Landscape);

        // User id stored during the previous session.
        String userId = getLastSessionUserId();

        // userId is "" on a first launch, because context is already set and the preference read
        // defaults to an empty string.
        traf = (GITraf)services.InitTraf(appsFlyerApiKey, userId);
        webView = (GIWebViewService)services.InitWebview(activity);

        devToDev = services.InitD2D(devToDevAppId, devToDevSecret);

        // Both wrappers share the single ads instance created above.
        videoAds = new VideoAds(activity, ads);
        interstitials = new Interstitials(activity, ads);
        // Runs last, after services has the forwarder as its listener.
        deeplinkForwarder.OnActivityCreate(activity);
    }

    void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "Plugin:onActivityDestroyed");
        services.OnDestroy();
    }

    void onActivityNewIntent(Activity activity, Intent intent) {
        deeplinkForwarder.OnActivityNewIntent(intent);
    }

    void onActivityResumed(Activity activity) {
        Log.d(TAG, "Plugin:onActivityResumed");
        services.OnResume(activity);
    }

    void onActivityPaused(Activity activity) {
        Log.d(TAG, "Plugin:onActivityPaused");
        services.OnPause(activity);
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Plugin:onActivityResult");
        services.OnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forwards each user property to services, then stores the id so the next launch's InitTraf
     * receives it.
     */
    void setUser(User user) {
        Log.d(TAG, "Plugin:SetUser");
        services.WithUser(user.userId);
        services.WithCountry(user.country);
        services.WithOrganic(user.organic);
        services.WithIap(user.paying);
        services.WithDaysSinceInstall(user.daysSinceInstal);

        setLastSessionUserId(user.userId);
    }

    void logCustomEvent(CustomEvent eventData) {
        Log.d(TAG, "Analytics:LogCustomEvent");

        // With returns the event to continue with, so each result is assigned back; attributes are
        // added first, then metrics.
        AdsEvent event = new AdsEvent(eventData.name);

        for (CustomEvent.Attribute attribute : eventData.attributes) {
            event = event.With(attribute.name, attribute.value);
        }

        for (CustomEvent.Metric metric : eventData.metrics) {
            // Metric values are narrowed with intValue(), so a fractional Number such as 2.9 is
            // sent as 2.
            event = event.With(metric.name, metric.value.intValue());
        }

        services.RecordCustomEvent(event);
    }

    void logLevelUp(int level) {
        Log.d(TAG, "Analytics:LogLevelUp");
        services.GetStats().EventLevelUp(level);
    }

    void logDbProfileCreated() {
        Log.d(TAG, "Analytics:LogDbProfileCreated");
        services.GetStats().EventDbProfileCreated();
    }

    void logGameStarted() {
        Log.d(TAG, "Analytics:LogGameStarted");
        services.GetStats().EventGameStarted();
    }

    void logFacebookConnected() {
        Log.d(TAG, "Analytics:LogFacebookConnected");
        services.GetStats().EventConnectedFB();
    }

    void logSdkInit(SdkInitArgs args) {
        Log.d(TAG, "Analytics:LogSdkInit");
        services.GetStats().EventSdkInit(
            args.sdkName,
            args.sdkVersion,
            args.appVersion);
    }

    void logStartLoading() {
        Log.d(TAG, "Analytics:LogStartLoading");
        services.GetStats().EventStartLoading();
    }

    void logFinishLoading() {
        Log.d(TAG, "Analytics:LogFinishLoading");
        services.GetStats().EventFinishLoading();
    }

    void logTutorialStart() {
        Log.d(TAG, "Analytics:LogTutorialStart");
        services.GetStats().EventTutorialStart();
    }

    void logTutorialStep(String stepName) {
        Log.d(TAG, "Analytics:LogTutorialStep");
        services.GetStats().EventTutorialStep(stepName);
    }

    void logTutorialFinish() {
        Log.d(TAG, "Analytics:LogTutorialFinish");
        services.GetStats().EventTutorialFinish();
    }

    void logAssetsDownloadStart(AssetsDownloadArgs args) {
        Log.d(TAG, "Analytics:LogAssetsDownloadStart");
        services.GetStats().EventAssetsDownloadStartWithType(
            args.assetType,
            args.size,
            args.timeSpent,
            args.assetStatus,
            args.connectionType);
    }
    
    void logAssetsDownloadFinish(AssetsDownloadArgs args) {
        Log.d(TAG, "Analytics:LogAssetsDownloadFinish");
        services.GetStats().EventAssetsDownloadFinishWithType(
            args.assetType,
            args.size,
            args.timeSpent,
            args.assetStatus,
            args.connectionType);
    }
    
    /**
     * The six argument fields are passed in order, followed by a constant true.
     */
    void logPurchase(PurchaseArgs args) {
        Log.d(TAG, "Analytics:LogPurchase");
        services.GetStats().EventPurchase(
            args.originalJson,
            args.signature,
            args.price,
            args.currency,
            args.sku,
            args.amount,
            true);
    }

    void logSplashShown() {
        Log.d(TAG, "Analytics:LogSplashShown");
        services.GetStats().EventSplashShown();
    }

    void setLoadingEnabled(boolean enabled) {
        Log.d(TAG, "Plugin:SetLoadingEnabled");
        services.SetLoadingEnabled(enabled);
    }

    /**
     * Replaces the web view's listener on every call; only OnClosed acts, by resolving the
     * caller's request.
     */
    void showWebView(WebViewArgs args, IHandlerRegistry.IResolver resolver) {
        Log.d(TAG, "Plugin:ShowWebView");
        webView.SetListener(new GIWebViewListener()
        {
            @Override
            public void OnShowed()
            {

            }

            @Override
            public void OnResult(boolean result)
            {

            }

            @Override
            public void OnClosed()
            {
                // tryResolve returns false once the resolver is already used, so a repeated close
                // only logs an error.
                if(!resolver.tryResolve()) {
                    Log.e(TAG, "Plugin:ShowWebView:GIWebViewListener:OnClosed: Multiple GIWebViewListener:OnClosed calls detected");
                }
            }

            @Override
            public void OnEvent(String name, JSONObject data)
            {

            }
        });

        // The close button comes from the caller and the orientation is fixed to sensor landscape.
        GIWebViewParams params = new GIWebViewParams(args.showCloseButton, GIWebViewOrientation.SensorLandscape);

        webView.Show(args.url, params);
    }

    /**
     * Reads from deepLinkHandler, which exists from construction, so it does not depend on
     * onActivityCreated.
     */
    Optional<StringBox> getDeepLinkUrl() {
        Log.d(TAG, "Plugin:getDeepLinkUrl");
        return deepLinkHandler.getPendingDeepLinkUrl();
    }

    void prepareRewardedVideo(IHandlerRegistry.IResolverOut<Result<Object, com.elravo.gobandroid.plugins.interop.Error>> resolver) {
        Log.d(TAG, "Plugin:prepareRewardedVideo");
        videoAds.PrepareRewardedVideo(resolver);
    }

    void showRewardedVideo(
            RewardedVideoContext context,
            IHandlerRegistry.IResolverOut<Result<Object, com.elravo.gobandroid.plugins.interop.Error>> resolver
    ) {
        Log.d(TAG, "Plugin:showRewardedVideo");
        videoAds.ShowRewardedVideo(context, resolver);
    }

    void forceWinner(ForceWinnerArgs forceWinnerArgs) {
        Log.d(TAG, "Plugin:forceWinner");
        ads.SetWinner(forceWinnerArgs.bidder);
    }

    void setTestMode(boolean enabled) {
        Log.d(TAG, "Plugin:SetTestMode");
        // Static setting on GIAds, applied without going through the ads instance.
        GIAds.SetDebugMode(enabled, "");
    }

    void prepareInterstitial(
            IHandlerRegistry.IResolverOut<Result<Object, com.elravo.gobandroid.plugins.interop.Error>> resolver
    ) {
        Log.d(TAG, "Plugin:prepareInterstitial");
        interstitials.prepare(resolver);
    }

    void presentInterstitial(
        String placement,
        IHandlerRegistry.IResolverOut<Result<Object, com.elravo.gobandroid.plugins.interop.Error>> resolver
    ) {
        Log.d(TAG, "Plugin:presentInterstitial");
        interstitials.present(placement, resolver);
    }

    void launchMediationTestSuite() {
        Log.d(TAG, "Plugin:launchMediationTestSuite");
        // The launcher is optional and a null one makes this a no-op; context is null until
        // onActivityCreated.
        if (mediationTestSuite != null) {
            mediationTestSuite.launch(context);
        }
    }

    /**
     * Returns null before onActivityCreated and "" when no id was ever stored.
     */
    String getLastSessionUserId() {
        if (context == null) return null;
        return context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).getString(PREFS_LAST_USERID_KEY, "");
    }

    void setLastSessionUserId(String userId) {
        if (context == null) return;
        // A null id is stored as "", so later reads look the same as when nothing was stored.
        if (userId == null) userId = "";
        // apply() commits the edit to memory at once and writes it to disk in the background.
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().putString(PREFS_LAST_USERID_KEY, userId).apply();
    }
}

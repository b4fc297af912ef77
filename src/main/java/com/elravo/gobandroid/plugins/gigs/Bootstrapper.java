/*
 * Builds a single Plugin and connects it to the interop layer and the activity lifecycle.
 * bootstrap() first creates the JSON serializers and deserializers, then the one outgoing
 * HandleDeepLinkUrl sender, which goes into the Plugin's constructor. It then registers one
 * handler per endpoint in Endpoints; each handler decodes the incoming payload, unwraps boxed
 * values and calls the matching Plugin method. Last, it adds a lifecycle listener that forwards
 * some activity events to the same Plugin. The order matters: the sender must exist before the
 * Plugin, and the Plugin before any handler or listener that closes over it.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elravo.gobandroid.plugins.common.IActivityLifecycleCallbacks;
import com.elravo.gobandroid.plugins.common.ILifecycleEventsBroadcaster;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.NullJsonDeserializer;
import com.elravo.gobandroid.plugins.interop.NullJsonSerializer;
import com.elravo.gobandroid.plugins.interop.NumberBox;
import com.elravo.gobandroid.plugins.interop.NumberBoxJsonDeserializer;
import com.elravo.gobandroid.plugins.interop.Optional;
import com.elravo.gobandroid.plugins.interop.OptionalJsonSerializer;
import com.elravo.gobandroid.plugins.interop.Result;
import com.elravo.gobandroid.plugins.interop.ResultJsonDeserializer;
import com.elravo.gobandroid.plugins.interop.ResultJsonSerializer;
import com.elravo.gobandroid.plugins.interop.StringBox;
import com.elravo.gobandroid.plugins.interop.StringBoxJsonDeserializer;
import com.elravo.gobandroid.plugins.interop.StringBoxJsonSerializer;

public final class Bootstrapper {
    /**
     * Receives every endpoint registration made in bootstrap().
     */
    private final IHandlerRegistry handlerRegistry;
    /**
     * Used once per bootstrap() call to build the outgoing deep-link sender.
     */
    private final ISenderFactory senderFactory;
    private final ILifecycleEventsBroadcaster lifecycleBroadcaster;
    /**
     * Not used here directly; it is handed on to the Plugin constructor.
     */
    private final IMediationTestSuiteLauncher mediationTestSuite;

    /**
     * The parameter order differs from the field order, with the broadcaster first, so callers
     * must match this signature rather than the field list.
     */
    public Bootstrapper(
            ILifecycleEventsBroadcaster lifecycleBroadcaster,
            IHandlerRegistry handlerRegistry,
            ISenderFactory senderFactory,
            IMediationTestSuiteLauncher mediationTestSuite
    ) {
        this.handlerRegistry = handlerRegistry;
        this.senderFactory = senderFactory;
        this.lifecycleBroadcaster = lifecycleBroadcaster;
        this.mediationTestSuite = mediationTestSuite;
    }

    /**
     * Each call builds a new Plugin and repeats every registration and the listener subscription
     * against the injected registry and broadcaster.
     */
    public void bootstrap() {

        // These instances are shared across registrations. numberBoxDeserializer serves
        // LogLevelUp, SetLoadingEnabled and SetTestMode. stringBoxDeserializer serves
        // LogTutorialStep and PresentInterstitial. assetsDownloadArgsDeserializer serves both
        // asset-download endpoints.
        final UserJsonDeserializer userDeserializer = new UserJsonDeserializer();
        final CustomEventJsonDeserializer customEventDeserializer = new CustomEventJsonDeserializer();
        final NumberBoxJsonDeserializer numberBoxDeserializer = new NumberBoxJsonDeserializer();
        final StringBoxJsonDeserializer stringBoxDeserializer = new StringBoxJsonDeserializer();
        // Used only to encode the payload of the outgoing HandleDeepLinkUrl sender.
        final StringBoxJsonSerializer stringBoxSerializer = new StringBoxJsonSerializer();
        final SdkInitArgsJsonDeserializer sdkInitArgsDeserializer = new SdkInitArgsJsonDeserializer();
        final AssetsDownloadArgsJsonDeserializer assetsDownloadArgsDeserializer = new AssetsDownloadArgsJsonDeserializer();
        final PurchaseArgsJsonDeserializer purchaseArgsDeserializer = new PurchaseArgsJsonDeserializer();
        final WebViewArgsJsonDeserializer webViewArgsDeserializer = new WebViewArgsJsonDeserializer();
        // Wraps its own StringBoxJsonSerializer so that GetDeepLinkUrl can return either an empty
        // Optional or a boxed string.
        final OptionalJsonSerializer<StringBox> optionalSerializer = new OptionalJsonSerializer<>(new StringBoxJsonSerializer());
        // Result's success side is written with NullJsonSerializer, so only the Error side carries
        // a typed payload. One instance is reused by the prepare and show/present ad endpoints.
        final ResultJsonSerializer<Object, Error> resultSerializer = new ResultJsonSerializer<>(new NullJsonSerializer());
        // Mirrors resultSerializer for replies coming back on the outgoing channel.
        final ResultJsonDeserializer<Object, Error> resultDeserializer = new ResultJsonDeserializer<>(new NullJsonDeserializer());
        final RewardedVideoContextJsonDeserializer rewardedVideoContextDeserializer = new RewardedVideoContextJsonDeserializer();
        final ForceWinnerArgsJsonDeserializer forceWinnerArgsDeserializer = new ForceWinnerArgsJsonDeserializer();

        // The outgoing HandleDeepLinkUrl channel. It sends a StringBox and reads back a Result
        // whose success side is parsed with NullJsonDeserializer.
        final ISenderFactory.ISyncInOutSender<StringBox, Result<Object, Error>> sender = senderFactory.createSyncInOutSender(
                Endpoints.HandleDeepLinkUrl,
                stringBoxSerializer,
                resultDeserializer
        );
        // Every handler and lifecycle callback below closes over this single instance, so all of
        // them share its state.
        final Plugin plugin = new Plugin(sender, mediationTestSuite);

        // Registration kinds follow the payload shape. Sync handlers take no payload. SyncIn
        // decodes one argument, and SyncOut returns a value. The Async variants hand over a
        // resolver that the Plugin completes later.
        handlerRegistry.registerSyncInHandler(Endpoints.SetUser, userDeserializer, new IHandlerRegistry.ISyncInHandler<User>() {
            @Override
            public void Invoke(User value) {
                plugin.setUser(value);
            }
        });
        handlerRegistry.registerSyncInHandler(Endpoints.LogCustomEvent, customEventDeserializer, new IHandlerRegistry.ISyncInHandler<CustomEvent>() {
            @Override
            public void Invoke(CustomEvent value) {
                plugin.logCustomEvent(value);
            }
        });
        handlerRegistry.registerSyncInHandler(Endpoints.LogLevelUp, numberBoxDeserializer, new IHandlerRegistry.ISyncInHandler<NumberBox>() {
            @Override
            public void Invoke(NumberBox value) {
                // The narrowing cast drops any fraction toward zero, so a value of 3.9 logs level
                // 3.
                plugin.logLevelUp((int)value.getValue());
            }
        });
        // No deserializer is given because this endpoint carries no payload; the next two work the
        // same way.
        handlerRegistry.registerSyncHandler(Endpoints.LogDbProfileCreated, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.logDbProfileCreated();
            }
        });
        handlerRegistry.registerSyncHandler(Endpoints.LogGameStarted, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.logGameStarted();
            }
        });
        handlerRegistry.registerSyncHandler(Endpoints.LogFacebookConnected, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.logFacebookConnected();
            }
        });
        handlerRegistry.registerSyncInHandler(Endpoints.LogSdkInit, sdkInitArgsDeserializer, new IHandlerRegistry.ISyncInHandler<SdkInitArgs>() {
            @Override
            public void Invoke(SdkInitArgs value) {
                plugin.logSdkInit(value);
            }
        });
        handlerRegistry.registerSyncHandler(Endpoints.LogStartLoading, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.logStartLoading();
            }
        });
        handlerRegistry.registerSyncHandler(Endpoints.LogFinishLoading, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.logFinishLoading();
            }
        });
        handlerRegistry.registerSyncHandler(Endpoints.LogTutorialStart, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.logTutorialStart();
            }
        });
        // The StringBox is unwrapped, so the Plugin receives a plain String step name.
        handlerRegistry.registerSyncInHandler(Endpoints.LogTutorialStep, stringBoxDeserializer, new IHandlerRegistry.ISyncInHandler<StringBox>() {
            @Override
            public void Invoke(StringBox value) {
                plugin.logTutorialStep(value.getValue());
            }
        });
        handlerRegistry.registerSyncHandler(Endpoints.LogTutorialFinish, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.logTutorialFinish();
            }
        });
        handlerRegistry.registerSyncInHandler(Endpoints.LogAssetsDownloadStart, assetsDownloadArgsDeserializer, new IHandlerRegistry.ISyncInHandler<AssetsDownloadArgs>() {
            @Override
            public void Invoke(AssetsDownloadArgs value) {
                plugin.logAssetsDownloadStart(value);
            }
        });
        // Uses the same args type and deserializer as the start event; only the Plugin method
        // differs.
        handlerRegistry.registerSyncInHandler(Endpoints.LogAssetsDownloadFinish, assetsDownloadArgsDeserializer, new IHandlerRegistry.ISyncInHandler<AssetsDownloadArgs>() {
            @Override
            public void Invoke(AssetsDownloadArgs value) {
                plugin.logAssetsDownloadFinish(value);
            }
        });
        handlerRegistry.registerSyncInHandler(Endpoints.LogPurchase, purchaseArgsDeserializer, new IHandlerRegistry.ISyncInHandler<PurchaseArgs>() {
            @Override
            public void Invoke(PurchaseArgs value) {
                plugin.logPurchase(value);
            }
        });
        handlerRegistry.registerSyncHandler(Endpoints.LogSplashShown, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.logSplashShown();
            }
        });
        handlerRegistry.registerSyncInHandler(Endpoints.SetLoadingEnabled, numberBoxDeserializer, new IHandlerRegistry.ISyncInHandler<NumberBox>() {
            @Override
            public void Invoke(NumberBox value) {
                // Any non-zero number, including negatives, counts as true. For example, 1 or -1
                // enables loading, while 0 or -0.0 disables it.
                plugin.setLoadingEnabled(value.getValue() != 0.);
            }
        });
        // The reply is not returned from Invoke. The Plugin gets the resolver and must complete it
        // itself.
        handlerRegistry.registerAsyncInHandler(Endpoints.ShowWebView, webViewArgsDeserializer, new IHandlerRegistry.IAsyncInHandler<WebViewArgs>() {
            @Override
            public void Invoke(WebViewArgs args, IHandlerRegistry.IResolver resolver) {
                plugin.showWebView(args, resolver);
            }
        });
        handlerRegistry.registerSyncOutHandler(Endpoints.GetDeepLinkUrl, optionalSerializer, new IHandlerRegistry.ISyncOutHandler<Optional<StringBox>>() {
            @Override
            public Optional<StringBox> Invoke() {
                // Returned synchronously. optionalSerializer encodes an empty Optional when there
                // is no deep link.
                return plugin.getDeepLinkUrl();
            }
        });
        handlerRegistry.registerAsyncOutHandler(Endpoints.PrepareRewardedVideo, resultSerializer, new IHandlerRegistry.IAsyncOutHandler<Result<Object, Error>>() {
            @Override
            public void Invoke(IHandlerRegistry.IResolverOut<Result<Object, Error>> resolver) {
                // The resolver is passed through without being completed here, so the reply goes
                // out only when the Plugin resolves it.
                plugin.prepareRewardedVideo(resolver);
            }
        });
        // Decodes a RewardedVideoContext as input and replies later with the shared Result
        // serializer.
        handlerRegistry.registerAsyncInOutHandler(Endpoints.ShowRewardedVideo, rewardedVideoContextDeserializer, resultSerializer, new IHandlerRegistry.IAsyncInOutHandler<RewardedVideoContext, Result<Object, Error>>() {
            @Override
            public void Invoke(RewardedVideoContext value, IHandlerRegistry.IResolverOut<Result<Object, Error>> resolver) {
                plugin.showRewardedVideo(value, resolver);
            }
        });
        handlerRegistry.registerSyncInHandler(Endpoints.ForceWinner, forceWinnerArgsDeserializer, new IHandlerRegistry.ISyncInHandler<ForceWinnerArgs>() {
            @Override
            public void Invoke(ForceWinnerArgs value) {
                plugin.forceWinner(value);
            }
        });
        handlerRegistry.registerSyncInHandler(Endpoints.SetTestMode, numberBoxDeserializer, new IHandlerRegistry.ISyncInHandler<NumberBox>() {
            @Override
            public void Invoke(NumberBox value) {
                // Uses the same non-zero-is-true rule as SetLoadingEnabled.
                plugin.setTestMode(value.getValue() != 0.);
            }
        });
        handlerRegistry.registerAsyncOutHandler(Endpoints.PrepareInterstitial, resultSerializer, new IHandlerRegistry.IAsyncOutHandler<Result<Object, Error>>() {
            @Override
            public void Invoke(IHandlerRegistry.IResolverOut<Result<Object, Error>> out) {
                plugin.prepareInterstitial(out);
            }
        });
        // The StringBox is unwrapped before the call; the Result reply follows the same async path
        // as PrepareInterstitial.
        handlerRegistry.registerAsyncInOutHandler(Endpoints.PresentInterstitial, stringBoxDeserializer, resultSerializer, new IHandlerRegistry.IAsyncInOutHandler<StringBox, Result<Object, Error>>() {
            @Override
            public void Invoke(StringBox value, IHandlerRegistry.IResolverOut<Result<Object, Error>> out) {
                plugin.presentInterstitial(value.getValue(), out);
            }
        });
        handlerRegistry.registerSyncHandler(Endpoints.LaunchMediationTestSuite, new IHandlerRegistry.ISyncHandler() {
            @Override
            public void Invoke() {
                plugin.launchMediationTestSuite();
            }
        });
        // Only created, resumed, paused, result, new-intent and destroyed events reach the Plugin.
        // The other callbacks have empty bodies.
        lifecycleBroadcaster.addListener(new IActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                plugin.onActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                plugin.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                plugin.onActivityPaused(activity);
            }

            // Not forwarded; the Plugin never sees started events.
            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            // The request code, result code and intent are passed through unchanged.
            @Override
            public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent intent) {
                plugin.onActivityResult(activity, requestCode, resultCode, intent);
            }

            @Override
            public void onActivityNewIntent(Activity activity, Intent intent) {
                plugin.onActivityNewIntent(activity, intent);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                plugin.onActivityDestroyed(activity);
            }

            // Not forwarded; permission results are dropped here.
            @Override
            public void onActivityPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

            }
        });
    }
}

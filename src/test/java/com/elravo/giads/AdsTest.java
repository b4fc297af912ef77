/*
 * Robolectric tests that drive the plug-in through a Host fed text lines of the form "route
 * {json}" and read each route's JSON answer. They check rewarded video, interstitial auctions,
 * test-mode logging and load gating end to end. The last test builds a GIAds and MoPubMediator
 * directly to check reloads and failure reporting. Every test starts with a created activity and
 * resets the static switches it changes afterwards.
 */
package com.elravo.giads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elravo.example.Host;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.mediators.mopub.MoPubMediator;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giservices.settings.GISettings;
import com.mopub.mobileads.MoPubRewardedVideos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The envelope ResultJsonSerializer writes for a success that carries no value.
     */
    private static final String OK = "{\"value\":null}";
    private Host host;

    @Before
    public void startHost() throws Exception {
        // Host output goes to an in-memory stream nobody reads; assertions take answers through
        // awaitResult instead.
        host = new Host(new PrintStream(new ByteArrayOutputStream(), true));
        host.line("activity create");
    }

    @After
    public void stopHost() {
        // GIAds debug mode and the early-close switch are static, so they are reset here to keep
        // them from carrying into the next test.
        host.close();
        GIAds.SetDebugMode(false, "");
        MoPubRewardedVideos.setClosedEarlyForTest(false);
    }

    /**
     * Sends one line, then waits up to 2000 ms for the answer on the given route.
     */
    private String run(String line, String route) throws Exception {
        host.line(line);
        return host.awaitResult(route, 2000);
    }

    @Test
    public void rewardedVideoIsPreparedThenShownToTheEnd() throws Exception {
        // The test prepares again before every show, so each show starts from a fresh successful
        // prepare.
        assertEquals(OK, run("gigs/preparerewardedvideo", "gigs/preparerewardedvideo"));
        assertEquals(OK, run("gigs/showrewardedvideo {\"placement\":\"level_end\"}", "gigs/showrewardedvideo"));
        assertEquals(OK, run("gigs/preparerewardedvideo", "gigs/preparerewardedvideo"));

        // With the early-close switch on, the show is expected to answer with this message inside
        // the error envelope.
        MoPubRewardedVideos.setClosedEarlyForTest(true);
        assertEquals("{\"error\":{\"message\":\"Video closed before its end\"}}",
                run("gigs/showrewardedvideo {\"placement\":\"level_end\"}", "gigs/showrewardedvideo"));
        MoPubRewardedVideos.setClosedEarlyForTest(false);
        assertEquals(OK, run("gigs/preparerewardedvideo", "gigs/preparerewardedvideo"));
        assertEquals(OK, run("gigs/showrewardedvideo {\"placement\":\"level_end\"}", "gigs/showrewardedvideo"));
    }

    @Test
    public void interstitialAuctionShowsTheWinnerAndForceWinnerPicksTheNamedBidder() throws Exception {
        assertEquals(OK, run("gigs/prepareinterstitial", "gigs/prepareinterstitial"));
        // present is not awaited through run because it completes only after the ad is dismissed,
        // which the back line does.
        host.line("gigs/presentinterstitial {\"value\":\"default\"}");
        host.waitFor(100);
        host.line("back");
        assertEquals(OK, host.awaitResult("gigs/presentinterstitial", 2000));

        host.line("gigs/forcewinner {\"bidder\":\"MoPubInterstitial\"}");
        // The dialog count is taken before the forced winner shows, so the next assertion can
        // check that no new dialog was opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertEquals(OK, run("gigs/presentinterstitial {\"value\":\"default\"}", "gigs/presentinterstitial"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A "menu" placement is expected to answer with an error envelope rather than success.
        assertTrue(run("gigs/presentinterstitial {\"value\":\"menu\"}", "gigs/presentinterstitial").startsWith("{\"error\""));
    }

    @Test
    public void testModeLogsAuctionsOnlyWhileOn() throws Exception {
        run("gigs/prepareinterstitial", "gigs/prepareinterstitial");
        // Test mode is switched with a NumberBox value, 0.5 here and 0 below.
        host.line("gigs/settestmode {\"value\":0.5}");
        host.line("gigs/forcewinner {\"bidder\":\"MoPubInterstitial\"}");
        run("gigs/presentinterstitial {\"value\":\"default\"}", "gigs/presentinterstitial");
        assertTrue(auctionLogs() > 0);

        host.line("gigs/settestmode {\"value\":0}");
        // Logs are cleared after test mode is turned off, so only the next presentation is
        // counted.
        ShadowLog.clear();
        run("gigs/presentinterstitial {\"value\":\"default\"}", "gigs/presentinterstitial");
        assertEquals(0, auctionLogs());
    }

    private static long auctionLogs() {
        // Counts GIAds-tagged log lines whose message starts with "auction".
        return ShadowLog.getLogsForTag("GIAds").stream().filter(log -> log.msg.startsWith("auction")).count();
    }

    @Test
    public void noVideoIsLoadedWhileLoadingIsDisabled() throws Exception {
        run("gigs/preparerewardedvideo", "gigs/preparerewardedvideo");
        // Loading is disabled after a single prepare. The test expects a later show to fail even
        // after a resume, because nothing new is loaded.
        host.line("gigs/setloadingenabled {\"value\":0}");
        run("gigs/showrewardedvideo {\"placement\":\"a\"}", "gigs/showrewardedvideo");
        host.line("activity resume");
        host.waitFor(200);
        assertEquals("{\"error\":{\"message\":\"Video is not prepared for displayer\"}}",
                run("gigs/showrewardedvideo {\"placement\":\"a\"}", "gigs/showrewardedvideo"));

        // Re-enabling loading is expected to make a video showable within 200 ms without another
        // prepare.
        host.line("gigs/setloadingenabled {\"value\":1}");
        host.waitFor(200);
        assertEquals(OK, run("gigs/showrewardedvideo {\"placement\":\"a\"}", "gigs/showrewardedvideo"));
    }

    private static long videoRequests() {
        // Counts exact "mopub requesting video" lines under the GIServices tag.
        return ShadowLog.getLogsForTag("GIServices").stream().filter(log -> log.msg.equals("mopub requesting video")).count();
    }

    @Test
    public void mediatorReloadsAfterNoFillAndReportsFailedShowsOnce() throws Exception {
        // Debug logging is switched on so the request lines reach ShadowLog for videoRequests to
        // count.
        GISettings.mDebugLogging = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> finished = new ArrayList<>();
        // Anonymous subclass that records each DisplayerFinished call as "success/clicked".
        GIAds ads = new GIAds(activity, new GISettings()) {
            @Override
            public void DisplayerFinished(AdsMediator.RewardedDisplayer displayer, boolean success, boolean clicked) {
                finished.add(success + "/" + clicked);
            }
        };
        MoPubMediator noFill = new MoPubMediator(ads, activity, "", "", "interstitial-unit");
        // Lets startup activity settle before the baseline request count is taken.
        host.waitFor(100);
        long requests = videoRequests();
        noFill.OnNewSession();
        // Polls up to 100 times at 20 ms intervals, about 2 s in all, until the count changes.
        for (int i = 0; i < 100 && videoRequests() == requests; i++) {
            host.waitFor(20);
        }
        // Exactly one new request is expected after OnNewSession.
        assertEquals(requests + 1, videoRequests());

        final List<String> reports = new ArrayList<>();
        noFill.showRewardedVideo(activity, new AdsDisplayListener() {
            @Override
            public void OnVideoFinished() {
                reports.add("finished");
            }

            @Override
            public void OnVideoFailed(String reason) {
                reports.add(reason);
            }
        }, new AdsMediator.RewardedDisplayer("p"));
        // The failed show is expected to reach the listener once and DisplayerFinished once, as
        // false/false.
        assertEquals(List.of("Video is not prepared for displayer"), reports);
        assertEquals(List.of("false/false"), finished);

        MoPubMediator fresh = new MoPubMediator(ads, activity, "", "", "interstitial-unit");
        AdsDisplayInterstitialListener listener = new AdsDisplayInterstitialListener() {
            @Override
            public void OnInterstitialStarted() {
                reports.add("started");
            }

            @Override
            public void OnInterstitialFinished() {
                reports.add("finished");
            }

            @Override
            public void OnInterstitialFailed(String reason) {
                reports.add("failed " + reason);
            }
        };
        // Cleared so only the interstitial reports are checked.
        reports.clear();
        fresh.showInterstitial(ads, activity, listener, null);
        fresh.showInterstitial(ads, activity, listener, null);
        // Runs the queued main-looper tasks so deferred callbacks from both shows are delivered
        // before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        // Two shows on the fresh mediator are expected to yield a single failure report.
        assertEquals(List.of("failed AD_NOT_AVAILABLE"), reports);
    }
}

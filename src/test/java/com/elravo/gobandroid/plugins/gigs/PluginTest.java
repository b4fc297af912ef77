/*
 * Runs the gigs plugin inside the example Host, which the tests drive with text lines. In these
 * tests, activity lines create, re-intent and destroy the activity, traf lines feed attribution
 * data, game and webview lines act as the game and the user, and gigs/route lines call plugin
 * routes with a JSON argument and return the answer. Everything printed goes into output, which
 * printed() searches, while analytics events reach host.collector as JSON bodies that event()
 * scans by name. Most tests begin with "activity create" so the plugin has an activity before
 * routes are called.
 */
package com.elravo.gobandroid.plugins.gigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.appsflyer.AppsFlyerLib;
import com.elravo.example.Host;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Collects all host output for printed().
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Host host;

    @Before
    public void startHost() throws Exception {
        // The second argument turns on auto-flush, so printed() sees each line as soon as it is
        // printed.
        host = new Host(new PrintStream(output, true));
    }

    @After
    public void stopHost() {
        // Called after every test, so each test gets a fresh Host.
        host.close();
    }

    private String printed() {
        return output.toString();
    }

    /** The first event of that name at the collector, waiting for it up to 5 s. */
    private JSONObject event(String name) throws Exception {
        // Each round asks the collector for at least seen events, waiting up to 5 s, and scans all
        // events received so far. If game_started is the second event to arrive, round 1 returns
        // one event without a match, and round 2 waits for the second one and returns it.
        for (int seen = 1; seen < 100; seen++) {
            for (String body : host.collector.AwaitEvents(seen, 5000)) {
                JSONObject event = new JSONObject(body);
                if (event.getString("event").equals(name)) {
                    return event;
                }
            }
            // After the wait, fewer than seen events means it timed out and no more events are
            // coming, so the loop stops before the 99-round cap.
            if (host.collector.Events().size() < seen) {
                break;
            }
        }
        throw new AssertionError("no event " + name);
    }

    @Test
    public void startUpRegistersEveryRouteAndSendsEventsWithTheResourceIds() throws Exception {
        Set<String> routes = new HashSet<>();
        // Every static field of Endpoints except Base and HandleDeepLinkUrl is taken as a route
        // string. These must equal the host's registered routes exactly, so a route that is added
        // but not registered fails here. A static field that is not a String would throw
        // ClassCastException at the cast.
        for (Field field : Endpoints.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getName().equals("Base") && !field.getName().equals("HandleDeepLinkUrl")) {
                field.setAccessible(true);
                routes.add((String) field.get(null));
            }
        }
        assertEquals(routes, host.routes());

        host.line("activity create");
        assertEquals("ok", host.line("gigs/loggamestarted"));
        JSONObject event = event("game_started");
        // Events carry the project id and sender id from the app's string resources.
        assertEquals(host.activity.getString(R.string.GIGSProjectId), event.getString("project"));
        assertEquals(host.activity.getString(R.string.GIGSAwsSenderId), event.getString("sender"));
    }

    @Test
    public void setUserStoresTheIdThatTrafGetsAtTheNextStart() throws Exception {
        host.line("activity create");
        // Before any setuser call, the customer user id is the empty string.
        assertEquals("", AppsFlyerLib.getInstance().getCustomerUserId());
        host.line("gigs/setuser {\"userId\":\"u-42\",\"country\":\"DE\",\"organic\":false,\"paying\":true,\"daysSinceInstal\":3}");
        // daysSinceInstal is required: leaving it out gives a SerializationException, as does a
        // string for organic, and neither call replaces the stored u-42.
        assertTrue(host.line("gigs/setuser {\"userId\":\"u-43\",\"country\":\"DE\",\"organic\":false,\"paying\":true}")
                .startsWith("SerializationException"));
        assertTrue(host.line("gigs/setuser {\"userId\":\"u-43\",\"country\":\"DE\",\"organic\":\"no\",\"paying\":true,\"daysSinceInstal\":3}")
                .startsWith("SerializationException"));
        // The id is kept in the GIGS_PREFS preferences under GIGS_LAST_USERID.
        assertEquals("u-42", host.activity.getSharedPreferences("GIGS_PREFS", Context.MODE_PRIVATE).getString("GIGS_LAST_USERID", null));

        host.line("gigs/logtutorialstart");
        assertEquals("u-42", event("tutorial_start").getString("user"));

        // A second create is the next start; only then is the stored id handed to AppsFlyerLib.
        host.line("activity create");
        assertEquals("u-42", AppsFlyerLib.getInstance().getCustomerUserId());
    }

    @Test
    public void analyticsRoutesRecordOneEventEach() throws Exception {
        host.line("activity create");
        host.line("gigs/loglevelup {\"value\":3.7}");
        host.line("gigs/logtutorialstep {\"value\":\"move\"}");
        host.line("gigs/logassetsdownloadfinish {\"assetType\":\"bundle\",\"assetStatus\":\"done\",\"connectionType\":\"wifi\",\"size\":1024,\"timeSpent\":12}");

        assertEquals(3, event("level_up").getJSONObject("params").getInt("level"));
        assertEquals("move", event("tutorial_step").getJSONObject("params").getString("step"));
        // Exact text comparison, so both the key order and the integer form of size and time_spent
        // are fixed.
        assertEquals("{\"asset_type\":\"bundle\",\"size\":1024,\"time_spent\":12,\"asset_status\":\"done\",\"connection_type\":\"wifi\"}",
                event("assets_download_finish").getJSONObject("params").toString());
    }

    @Test
    public void customEventKeepsAttributeOrderAndNarrowsMetrics() throws Exception {
        host.line("activity create");
        host.line("gigs/logcustomevent {\"name\":\"boss_fight\",\"attributes\":[{\"name\":\"z\",\"value\":\"1\"},{\"name\":\"a\",\"value\":\"2\"}],"
                + "\"metrics\":[{\"name\":\"score\",\"value\":2.75},{\"name\":\"loss\",\"value\":-2.75}]}");
        // A custom event without metrics is refused with SerializationException.
        assertTrue(host.line("gigs/logcustomevent {\"name\":\"x\",\"attributes\":[]}").startsWith("SerializationException"));

        JSONObject params = event("boss_fight").getJSONObject("params");
        List<String> keys = new ArrayList<>();
        // Android's JSONObject keeps keys in insertion order, so this shows the attributes in
        // their given order followed by the metrics.
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        assertEquals(List.of("z", "a", "score", "loss"), keys);
        // Read with getInt, 2.75 and -2.75 come back as 2 and -2.
        assertEquals(2, params.getInt("score"));
        assertEquals(-2, params.getInt("loss"));
    }

    @Test
    public void deepLinksReachTheGameAndARefusedOneStaysPendingOnce() throws Exception {
        host.line("activity create game://open?level=3");
        // A deep link in the launch intent is passed to the game at once; org.json escapes "/" as
        // "\/" in the printed JSON.
        assertTrue(printed().contains("game <- gigs/handledeeplinkurl {\"value\":\"game:\\/\\/open?level=3\"}"));
        // That link was already delivered, so nothing is pending and the answer is the empty
        // Optional, {}.
        assertEquals("{}", host.line("gigs/getdeeplinkurl"));

        host.line("game deeplinks refuse");
        host.line("activity new-intent game://gift/77");
        // The refused link is kept and returned once, as an Optional wrapping a value object; the
        // next call finds nothing.
        assertEquals("{\"value\":{\"value\":\"game:\\/\\/gift\\/77\"}}", host.line("gigs/getdeeplinkurl"));
        assertEquals("{}", host.line("gigs/getdeeplinkurl"));
    }

    @Test
    public void firstLaunchConversionWithDeepLinkReachesTheGameThroughTraf() throws Exception {
        host.line("activity create");
        host.waitFor(100);
        // A plain start reports only a first launch with no af_dp, so nothing reaches the game.
        assertFalse(printed().contains("game <-"));

        // First-launch conversion data that carries af_dp is forwarded to the game as a deep link.
        host.line("traf install {\"is_first_launch\":true,\"af_dp\":\"game://promo/5\"}");
        host.waitFor(100);
        assertTrue(printed().contains("game <- gigs/handledeeplinkurl {\"value\":\"game:\\/\\/promo\\/5\"}"));
    }

    @Test
    public void webViewRouteResolvesOnceWhenTheViewIsClosed() throws Exception {
        host.line("activity create");
        // The route answers "pending" and resolves only when the view closes, so no result appears
        // within 300 ms.
        assertEquals("pending", host.line("gigs/showwebview {\"url\":\"https://example.org/news\",\"showCloseButton\":true}"));
        assertNull(host.awaitResult("gigs/showwebview", 300));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        // The WebView sits somewhere in the dialog's view tree; findWebView locates it so its last
        // loaded URL can be read.
        assertEquals("https://example.org/news", shadowOf((android.webkit.WebView) findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl());

        host.line("webview close");
        assertEquals("resolved", host.awaitResult("gigs/showwebview", 1000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        host.line("gigs/showwebview {\"url\":\"https://example.org/news\",\"showCloseButton\":false}");
        host.waitFor(100);
        host.line("webview close");
        // Without a Close button, "webview close" is refused with a message, and the route stays
        // pending.
        assertTrue(printed().contains("no Close button is shown"));
        host.line("activity destroy");
        // Destroying the activity resolves the pending route instead.
        assertEquals("resolved", host.awaitResult("gigs/showwebview", 1000));
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree holds none.
     */
    private static android.view.View findWebView(android.view.View view) {
        if (view instanceof android.webkit.WebView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void mediationTestSuiteLaunchesWithTheActivityOnlyWhenHandedIn() throws Exception {
        host.line("activity create");
        host.line("gigs/launchmediationtestsuite");
        assertTrue(printed().contains("launcher: mediation test suite launched for " + host.activity));

        // A Plugin built with null as the second argument must return from this call without
        // throwing; the test passes on that alone.
        new Plugin(value -> Result.success(null), null).launchMediationTestSuite();
    }

    @Test
    public void deeplinkForwarderRules() {
        final List<String> sent = new ArrayList<>();
        DeeplinkForwarder forwarder = new DeeplinkForwarder(new DeepLinkHandler(value -> {
            sent.add(value.getValue());
            return Result.<Object, Error>success(null);
        }));

        // An intent with no data sends nothing.
        forwarder.OnActivityNewIntent(new Intent(Intent.ACTION_MAIN));
        forwarder.OnInstallConversionDataLoaded(Map.of("is_first_launch", "false", "af_dp", "game://no/1"));
        // Only the exact lowercase string "true" counts as a first launch: "false" and "True" are
        // both dropped.
        forwarder.OnInstallConversionDataLoaded(Map.of("is_first_launch", "True", "af_dp", "game://no/2"));
        forwarder.OnInstallConversionDataLoaded(Map.of("is_first_launch", "true", "af_dp", "game://yes/1"));
        forwarder.OnAppOpenAttribution(Map.of("link", "game://yes/2"));
        // A link that comes with a campaign is dropped.
        forwarder.OnAppOpenAttribution(Map.of("link", "game://no/3", "campaign", "c"));
        forwarder.OnAppOpenAttribution(Map.of("link", "game://no/4", "scheme", "game", "payload", "p1"));
        // A scheme with no payload, and an empty link, both send nothing.
        forwarder.OnAppOpenAttribution(Map.of("scheme", "game"));
        forwarder.OnAppOpenAttribution(Map.of("link", ""));

        assertEquals(List.of("game://yes/1", "game://yes/2", "game://?payload=p1"), sent);
    }
}

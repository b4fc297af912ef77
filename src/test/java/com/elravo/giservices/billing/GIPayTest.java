/*
 * Drives GIPayLocalStore end to end against a local HTTP server that answers its validation posts.
 * Each test registers and queries products, makes a purchase, then waits on the main looper until
 * the GIPayListener reports success or a failure reason. The server records every POST body in
 * posts and replies with whatever answer holds, so a test picks the validation outcome by
 * assigning answer before buying. Settings change through settings(), and calls is cleared between
 * phases of a test so the next await cannot match an earlier event.
 */
package com.elravo.giservices.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GIPayTest {
    /**
     * Listener events as text, such as "failed DUPLICATE gems p". The list is synchronized, and
     * await also holds its lock while iterating, because iterating a synchronized list needs the
     * lock held.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written by the server's handler thread and read by the test thread, so it is synchronized as
     * well.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the test thread assigns it while the server thread reads it for each reply.
     */
    private volatile String answer = "{\"status\":\"OK\"}";
    private HttpServer server;
    private GIServices services;
    private GIPayLocalStore store;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the validation URL is
        // built below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length must equal body.length, or the exchange fails before the whole
            // answer is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Static setting, so it must point at this server before the store sends anything; each
        // @Before overwrites it with the new port.
        AdsSettings.VALIDATE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/validate";
        AdsSettings.GIPAY_PAY_RETRY = 1;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The project id and the user given here reappear as app=project-1 and user=u-1 in the
        // validation post checked by the first test.
        services = new GIServices(activity.getApplication(), "project-1");
        services.Init(activity);
        services.WithUser("u-1");
        store = new GIPayLocalStore(services);
        store.Init(activity, new GIPayListener() {
            @Override
            public void OnProductsAvailable(Set<String> skus) {
                calls.add("available " + skus);
            }

            @Override
            public void OnPurchaseSucceeded(String sku, String receiptID, String payload, String requestID, String fullResponse) {
                calls.add("succeeded " + sku + " " + payload);
            }

            @Override
            public void OnPurchaseFailed(GIPayFailReason reason, String sku, String receiptID, String requestID, String payload) {
                calls.add("failed " + reason + " " + sku + " " + payload);
            }

            @Override
            public void OnUserSet(String userID, String userStore) {
            }
        });
        // Runs whatever the store's Init posted to the main looper, so every test starts from a
        // finished Init.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void settings(String json) throws Exception {
        // GIServices gets the new values first and the store is told afterwards, so the store
        // reads the updated settings.
        services.GetSettings().Update(new JSONObject(json));
        store.OnSettingsUpdated();
    }

    /** Runs the main looper until the listener has heard something that starts with prefix. */
    private String await(String prefix) throws Exception {
        // Up to 500 rounds, each advancing 20 ms of looper time and sleeping 20 ms of real time,
        // which is about 10 s in all. Both are needed: looper tasks deliver callbacks, and real
        // time lets the HTTP exchange run on its own thread. The first match is returned, not the
        // latest.
        for (int i = 0; i < 500; i++) {
            synchronized (calls) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        throw new AssertionError("no call " + prefix + " in " + calls);
    }

    /**
     * Register, query and wait for "available" before buying. SetPaysForTest(true) makes the
     * purchase paid; without it the purchase fails as CANCELED. The returned string is used as the
     * request id.
     */
    private String buy(String sku, String payload) throws Exception {
        store.RegisterProduct(sku);
        store.QueryRegisteredProducts();
        await("available");
        store.SetPaysForTest(true);
        return store.Purchase(sku, payload);
    }

    @Test
    public void validatedPurchaseSucceedsAndIsConsumed() throws Exception {
        String requestID = buy("gems", "chest");
        assertEquals("succeeded gems chest", await("succeeded"));
        assertEquals(GIPayPurchaseRecordStatus.CONSUMED, store.GetPurchaseStatusWithRequest(requestID));
        String post = posts.get(0);
        // The body starts with c= and URL-encoded JSON, where %7B%22 is the encoding of {" so the
        // content begins with {"orderId".
        assertTrue(post, post.startsWith("c=%7B%22orderId%22"));
        assertTrue(post, post.endsWith("&key=VALIDATION_KEY_PLACEHOLDER&app=project-1&user=u-1&store=local"));
    }

    @Test
    public void purchaseFailsWithItsReasonWhenNotReadyUnavailableOrDisabled() throws Exception {
        GIPayLocalStore unconnected = new GIPayLocalStore(services);
        // A store that was never given Init refuses at once and reports the reason in its return
        // value.
        assertTrue(unconnected.Purchase("gems").startsWith("GIPay isn't ready"));

        // gems is not registered here, so Purchase returns the reason straight away.
        assertEquals("unavailable SKU", store.Purchase("gems", "p"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // No callback arrives within 900 ms of looper time; the failure comes only during the
        // further looper time and real sleeps of await.
        assertEquals(List.of(), calls);
        assertEquals("failed UNAVAILABLE_SKU gems p", await("failed"));

        calls.clear();
        settings("{\"gipay_enabled\":0}");
        assertEquals("GIPay disabled", store.Purchase("gems", "p"));
        assertEquals("failed DISABLED gems p", await("failed"));
        // The disabled flag is also stored by GIServices and reads back as "0" rather than the
        // default "1".
        assertEquals("0", services.LoadSetting("gi.pay", "test", "gipay_enabled", "1"));
    }

    @Test
    public void unpaidPurchaseFailsAndQueryAndPurchaseUnavailableBuysOnceQueried() throws Exception {
        store.RegisterProduct("gems");
        store.QueryRegisteredProducts();
        await("available");
        store.Purchase("gems", "p");
        // The product is available but SetPaysForTest was never called, so the purchase ends as
        // CANCELED.
        assertEquals("failed CANCELED gems p", await("failed"));

        settings("{\"gipay_qapu\":1}");
        store.SetPaysForTest(true);
        // With gipay_qapu set, coins is bought although it was never registered or queried.
        store.Purchase("coins", "q");
        assertEquals("succeeded coins q", await("succeeded"));
    }

    @Test
    public void duplicateAndFailAnswersFailThePurchase() throws Exception {
        answer = "{\"status\":\"DUPLICATE\"}";
        buy("gems", "p");
        assertEquals("failed DUPLICATE gems p", await("failed"));

        calls.clear();
        answer = "{\"status\":\"FAIL\"}";
        // gems is already registered and paid from buy above, so a plain Purchase is enough; the
        // FAIL answer maps to VALIDATION_FAILED.
        store.Purchase("gems", "p");
        assertEquals("failed VALIDATION_FAILED gems p", await("failed"));
    }

    @Test
    public void unparsableAnswersAreRetriedUntilTheAttemptLimitSkipsValidation() throws Exception {
        settings("{\"gipay_validation_attempts_max\":2}");
        // Not JSON, so every validation attempt is unparsable. With the maximum at 2, exactly two
        // posts go out; after that the purchase succeeds without validation and is consumed.
        answer = "oops";
        String requestID = buy("gems", "p");
        assertEquals("succeeded gems p", await("succeeded"));
        assertEquals(2, posts.size());
        assertEquals(GIPayPurchaseRecordStatus.CONSUMED, store.GetPurchaseStatusWithRequest(requestID));
    }

    @Test
    public void backgroundModeAcceptsAtOnce() throws Exception {
        // With validation skipped, success is reported at once even though the server answers
        // FAIL.
        settings("{\"gipay_skip_validation\":1}");
        answer = "{\"status\":\"FAIL\"}";
        buy("gems", "p");
        assertEquals("succeeded gems p", await("succeeded"));
        // The validation post is still sent in the background; wait up to about 5 s of real time
        // for it.
        for (int i = 0; i < 250 && posts.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Extra real time and a looper run give any late callback a chance to arrive, so the exact
        // calls list below shows that the FAIL answer produced no failed event.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posts.size());
        assertEquals(List.of("available [gems]", "succeeded gems p"), calls);
    }
}

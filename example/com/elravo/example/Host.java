/*
 * Plays the engine's runtime around the plugin under Robolectric. The constructor starts an events
 * collector on the port of a string-resource URI, then hands itself in all four host roles to the
 * Bootstrapper, so registrations and listeners made through those roles land in routes and
 * listeners. line() splits a script line into a command word and arguments. Known words drive the
 * activity, dialogs, attribution, the standalone player or payments, and any other word is called
 * as a route with the rest of the line as JSON. Async routes answer "pending" at once; their
 * result is printed later by a Resolver and also queued in resolved, where awaitResult can collect
 * it.
 */
package com.elravo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.appsflyer.AppsFlyerLib;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.billing.GIPayFailReason;
import com.elravo.giservices.billing.GIPayListener;
import com.elravo.giservices.billing.GIPayLocalStore;
import com.elravo.gobandroid.plugins.common.IActivityLifecycleCallbacks;
import com.elravo.gobandroid.plugins.common.ILifecycleEventsBroadcaster;
import com.elravo.gobandroid.plugins.gigs.Bootstrapper;
import com.elravo.gobandroid.plugins.gigs.IMediationTestSuiteLauncher;
import com.elravo.gobandroid.plugins.gigs.R;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.JsonSerializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;
import com.elravo.plugins.youtube.External;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import collector.EventsCollector;

/**
 * The host's part, as a game engine's Android runtime would do it: the handler registry, the
 * sender factory, the lifecycle broadcaster and the test-suite launcher, with one activity under
 * Robolectric. Every result is printed; line() runs one script line.
 */
public class Host implements IHandlerRegistry, ISenderFactory, ILifecycleEventsBroadcaster, IMediationTestSuiteLauncher, Closeable {
    /**
     * Every registered handler is wrapped as one of these. route is the name it was called under,
     * which the async wrappers pass on to their resolver, and json is null when the line gave no
     * argument.
     */
    private interface Route {
        String call(String route, JSONObject json) throws SerializationException;
    }

    private final PrintStream out;
    /**
     * Maps a route name to its wrapper. A second registration under the same name replaces the
     * first.
     */
    private final Map<String, Route> routes = new HashMap<>();
    /**
     * Lifecycle callbacks in the order they were added; activity() notifies them in this order.
     */
    private final List<IActivityLifecycleCallbacks> listeners = new ArrayList<>();
    /**
     * Async results, each stored as route, a space, then the text. Resolver adds them and
     * awaitResult removes them. The list is also the lock for both, and for each resolver's done
     * flag.
     */
    private final List<String> resolved = new ArrayList<>();
    public final EventsCollector collector;
    /**
     * Null until the script runs "activity create". Lifecycle lines before that pass null to the
     * listeners.
     */
    public Activity activity;
    /**
     * Set by the "game" line. Every sync in/out sender reads it at each send to pick its fixed
     * answer.
     */
    private boolean refuseDeepLinks = false;
    private GIPayLocalStore pay;
    /**
     * Request ID returned by the last "pay buy", used by "pay status" when no ID is given. It is
     * empty until a purchase is made.
     */
    private String lastRequestID = "";

    public Host(PrintStream out) throws IOException {
        this.out = out;
        Context app = RuntimeEnvironment.getApplication();
        // The collector listens on the port of the URI in the string resource. Uri.getPort gives
        // -1 when the URI names no port.
        collector = new EventsCollector(Uri.parse(app.getString(R.string.GIGSAwsSenderUri)).getPort(), out);
        // Bootstrapping comes last, so any call the Bootstrapper makes back into this object finds
        // out and collector already set.
        new Bootstrapper(this, this, this, this).bootstrap();
    }

    /**
     * A live view of the route table's keys, not a copy.
     */
    public Set<String> routes() {
        return routes.keySet();
    }

    @Override
    public void close() {
        // Stops only the collector; the activity and the looper are left as they are.
        collector.Stop();
    }

    // IHandlerRegistry

    @Override
    public void registerSyncHandler(String route, ISyncHandler handler) {
        // Sync handlers ignore any JSON on the line and answer "ok" once Invoke returns.
        routes.put(route, (r, json) -> {
            handler.Invoke();
            return "ok";
        });
    }

    @Override
    public <T> void registerSyncInHandler(String route, JsonDeserializer<T> deserializer, ISyncInHandler<T> handler) {
        routes.put(route, (r, json) -> {
            // A line with no JSON passes null to the deserializer.
            handler.Invoke(deserializer.fromJsonObject(json));
            return "ok";
        });
    }

    @Override
    public <T> void registerSyncOutHandler(String route, JsonSerializer<T> serializer, ISyncOutHandler<T> handler) {
        // The answer is the serialized result as JSON text. A SerializationException here reaches
        // call(), which prints it as the answer.
        routes.put(route, (r, json) -> serializer.toJsonObject(handler.Invoke()).toString());
    }

    @Override
    public <T> void registerAsyncInHandler(String route, JsonDeserializer<T> deserializer, IAsyncInHandler<T> handler) {
        routes.put(route, (r, json) -> {
            // The serializer is null here, and only tryResolve(value) would touch it. The bare
            // tryResolve never does.
            handler.Invoke(deserializer.fromJsonObject(json), resolver(r, null));
            return "pending";
        });
    }

    @Override
    public <T> void registerAsyncOutHandler(String route, JsonSerializer<T> serializer, IAsyncOutHandler<T> handler) {
        routes.put(route, (r, json) -> {
            handler.Invoke(resolver(r, serializer));
            return "pending";
        });
    }

    @Override
    public <TIn, TOut> void registerAsyncInOutHandler(String route, JsonDeserializer<TIn> deserializer, JsonSerializer<TOut> serializer, IAsyncInOutHandler<TIn, TOut> handler) {
        routes.put(route, (r, json) -> {
            handler.Invoke(deserializer.fromJsonObject(json), resolver(r, serializer));
            return "pending";
        });
    }

    /** One resolver that is both kinds: it prints and keeps the first resolution only. */
    private <T> Resolver<T> resolver(String route, JsonSerializer<T> serializer) {
        // Each call gets a fresh resolver, so every call of a route resolves once, independent of
        // earlier calls.
        return new Resolver<>(route, serializer);
    }

    /**
     * Serves both resolver interfaces. After the first resolution every later try returns false
     * and prints nothing.
     */
    private final class Resolver<T> implements IResolver, IResolverOut<T> {
        private final String route;
        private final JsonSerializer<T> serializer;
        private boolean done = false;

        Resolver(String route, JsonSerializer<T> serializer) {
            this.route = route;
            this.serializer = serializer;
        }

        @Override
        public boolean tryResolve() {
            return resolve("resolved");
        }

        @Override
        public boolean tryResolve(T value) {
            try {
                // A serialization failure still resolves, with the error text as the result, so
                // the call never stays pending.
                return resolve(String.valueOf(serializer.toJsonObject(value)));
            } catch (SerializationException e) {
                return resolve("SerializationException: " + e.getMessage());
            }
        }

        private boolean resolve(String text) {
            // done is checked and set under the same lock that guards resolved. Two threads racing
            // to resolve therefore leave exactly one entry.
            synchronized (resolved) {
                if (done) {
                    return false;
                }
                done = true;
                resolved.add(route + " " + text);
            }
            // Printing happens outside the lock. awaitResult matches the list entry by its
            // route-and-space prefix.
            out.println(route + " => " + text);
            return true;
        }
    }

    // ISenderFactory: the game's side of the outgoing channels.

    @Override
    public <TIn, TOut> ISyncInOutSender<TIn, TOut> createSyncInOutSender(String route, JsonSerializer<TIn> serializer, JsonDeserializer<TOut> deserializer) {
        // Every sender returns one of two fixed answers whatever its route or value.
        // refuseDeepLinks is read at each send, so a later "game" line changes the answers of
        // senders made earlier.
        return value -> {
            String answer = refuseDeepLinks ? "{\"error\":{\"message\":\"the game refused it\"}}" : "{\"value\":null}";
            // The value is serialized only for this printout. If that throws, the exception leaves
            // the send before any answer is deserialized.
            out.println("game <- " + route + " " + serializer.toJsonObject(value) + " answers " + answer);
            try {
                return deserializer.fromJsonObject(new JSONObject(answer));
            } catch (JSONException e) {
                // The JSONObject constructor declares JSONException; it is rewrapped as the
                // SerializationException the sender declares.
                throw new SerializationException("Bad answer", e);
            }
        };
    }

    // ILifecycleEventsBroadcaster and IMediationTestSuiteLauncher

    @Override
    public void addListener(IActivityLifecycleCallbacks listener) {
        listeners.add(listener);
    }

    @Override
    public void launch(Context context) {
        // Only prints; no activity is started.
        out.println("launcher: mediation test suite launched for " + context);
    }

    // Script lines

    /** Runs one script line; returns what a route call answered, else "". */
    public String line(String line) throws Exception {
        // Only the first word is split off, so rest keeps inner spacing, which JSON arguments
        // need. For "traf open {"a": 1}", words[0] is "traf" and rest is "open {"a": 1}". args is
        // then "open", "{"a":" and "1}".
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        // Commands index args directly, so a missing argument throws
        // ArrayIndexOutOfBoundsException. The script runner prints it as an error line.
        switch (words[0]) {
            case "activity":
                activity(args);
                return "";
            case "wait":
                waitFor(Long.parseLong(args[0]));
                return "";
            case "webview":
                // Presses the button labelled Close in the latest dialog.
                pressButton("Close");
                return "";
            case "back":
                pressBack();
                return "";
            case "traf":
                // The JSON comes from rest after the kind word, not from args, so spaces inside it
                // survive.
                traf(args[0], new JSONObject(rest.substring(args[0].length()).trim()));
                return "";
            case "game":
                // Only the second argument counts: "refuse" turns refusal on, and any other word
                // turns it off. The first argument is ignored.
                refuseDeepLinks = args[1].equals("refuse");
                return "";
            case "youtube":
                youtube(args);
                return "";
            case "pay":
                pay(args);
                return "";
            default:
                // Any other word is a route name, and rest, possibly empty, is its JSON.
                return call(words[0], rest);
        }
    }

    /**
     * Turns an unknown route, unparsable JSON or a SerializationException into the printed and
     * returned answer. Other exceptions from a handler propagate to the caller.
     */
    public String call(String route, String json) {
        Route handler = routes.get(route);
        String answer;
        if (handler == null) {
            answer = "no such route";
        } else {
            try {
                // An empty argument passes null rather than an empty object.
                answer = handler.call(route, json.isEmpty() ? null : new JSONObject(json));
            } catch (SerializationException e) {
                answer = "SerializationException: " + e.getMessage();
            } catch (JSONException e) {
                answer = "not JSON: " + e.getMessage();
            }
        }
        out.println(route + " -> " + answer);
        return answer;
    }

    private void activity(String[] args) {
        switch (args[0]) {
            case "create":
                // With a URI argument, builds a VIEW intent for it, otherwise a MAIN intent.
                // setup() takes the activity through create, start and resume before the listeners
                // hear onActivityCreated with a fresh empty Bundle.
                Intent intent = args.length > 1 ? new Intent(Intent.ACTION_VIEW, Uri.parse(args[1])) : new Intent(Intent.ACTION_MAIN);
                activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
                for (IActivityLifecycleCallbacks listener : listeners) {
                    listener.onActivityCreated(activity, new Bundle());
                }
                break;
            case "resume":
                // These subcommands only notify listeners; the Robolectric activity itself is not
                // moved to that state.
                for (IActivityLifecycleCallbacks listener : listeners) {
                    listener.onActivityResumed(activity);
                }
                break;
            case "pause":
                for (IActivityLifecycleCallbacks listener : listeners) {
                    listener.onActivityPaused(activity);
                }
                break;
            case "new-intent":
                for (IActivityLifecycleCallbacks listener : listeners) {
                    // Each listener gets its own new VIEW intent for args[1].
                    listener.onActivityNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(args[1])));
                }
                break;
            case "result":
                for (IActivityLifecycleCallbacks listener : listeners) {
                    // The request and result codes are parsed from the line, and the data intent
                    // is always null.
                    listener.onActivityResult(activity, Integer.parseInt(args[1]), Integer.parseInt(args[2]), null);
                }
                break;
            case "destroy":
                for (IActivityLifecycleCallbacks listener : listeners) {
                    listener.onActivityDestroyed(activity);
                }
                break;
            default:
                // An unknown subcommand throws before the "done" line is printed.
                throw new IllegalArgumentException("activity " + args[0]);
        }
        out.println("activity " + args[0] + " done");
    }

    /** Runs the main looper for ms of real time, so work posted from other threads runs too. */
    public void waitFor(long ms) throws InterruptedException {
        // Alternates 10 ms of looper idling with 10 ms of sleep until the wall-clock deadline. A
        // wait of 0 or less returns at once, and 500 runs about 25 rounds.
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            // idleFor advances the looper clock and runs the tasks due by then. The sleep gives
            // other threads time to post work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Waits up to ms for the route's async result and returns it, or null. */
    public String awaitResult(String route, long ms) throws InterruptedException {
        // The do-while checks at least once, even for ms 0, and runs the looper for 10 ms between
        // checks. Matching needs the route plus a space, so route "a" never takes an "ab ..."
        // entry.
        long deadline = System.currentTimeMillis() + ms;
        do {
            synchronized (resolved) {
                for (String result : resolved) {
                    if (result.startsWith(route + " ")) {
                        resolved.remove(result);
                        // The entry is removed, so the next await for this route waits for a new
                        // result. For route "load", the entry "load ok" returns "ok".
                        return result.substring(route.length() + 1);
                    }
                }
            }
            waitFor(10);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    private void pressButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched. Unlike pressBack, this does not check isShowing.
        Button button = dialog == null ? null : findButton(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            out.println("no " + text + " button is shown");
            return;
        }
        button.performClick();
        out.println("pressed " + text);
    }

    private void pressBack() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back reaches the dialog only while it is still showing.
        if (dialog == null || !dialog.isShowing()) {
            out.println("no dialog is shown");
            return;
        }
        dialog.onBackPressed();
        out.println("pressed Back");
    }

    /** Plays the attribution servers: hands the object's entries to the attribution stand-in. */
    private void traf(String kind, JSONObject answer) {
        // Both maps get every key. Conversion data keeps the JSON value objects, and attribution
        // data keeps their String.valueOf text. For {"n":1}, conversion gets n mapped to Integer 1
        // and attribution gets n mapped to "1".
        Map<String, Object> conversionData = new HashMap<>();
        Map<String, String> attributionData = new HashMap<>();
        for (java.util.Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt returns JSONObject.NULL for a JSON null; isNull catches that and maps it to a
            // real null in both maps.
            Object value = answer.isNull(key) ? null : answer.opt(key);
            conversionData.put(key, value);
            attributionData.put(key, value == null ? null : String.valueOf(value));
        }
        // "install" is reported as conversion data, "open" as app-open attribution, both on the
        // library's shared instance. Any other kind throws before anything is printed.
        if (kind.equals("install")) {
            AppsFlyerLib.getInstance().reportConversionData(conversionData);
        } else if (kind.equals("open")) {
            AppsFlyerLib.getInstance().reportAppOpenAttribution(attributionData);
        } else {
            throw new IllegalArgumentException("traf " + kind);
        }
        out.println("traf " + kind + " reported");
    }

    private static Button findButton(View view, String text) {
        // Searches depth-first with children in index order; the first Button whose text has
        // exactly these characters wins. contentEquals compares characters only, so styled text
        // matches too.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void youtube(String[] args) {
        UnityPlayer.currentActivity = activity;
        // args are the kind, two IDs and autoplay, and any kind other than "video" plays a
        // playlist. parseBoolean gives true only for "true" in any case.
        boolean autoplay = Boolean.parseBoolean(args[3]);
        if (args[0].equals("video")) {
            External.standalonePlayerVideo(args[1], args[2], autoplay);
        } else {
            External.standalonePlayerPlaylist(args[1], args[2], autoplay);
        }
        // The started intent is taken from Robolectric's record. Its extras are printed sorted by
        // key, so the output order is stable.
        Intent started = shadowOf(activity).getNextStartedActivity();
        StringBuilder extras = new StringBuilder();
        for (String key : new java.util.TreeSet<>(started.getExtras().keySet())) {
            extras.append(' ').append(key).append('=').append(started.getExtras().get(key));
        }
        out.println("started " + started.getAction() + extras);
    }

    private void pay(String[] args) {
        switch (args[0]) {
            case "init":
                // init builds the services and the local store on the current activity. It then
                // idles the main looper so work posted during Init runs before readiness is
                // printed.
                GIServices services = new GIServices(activity.getApplication(), activity.getString(R.string.GIGSProjectId));
                services.Init(activity);
                pay = new GIPayLocalStore(services);
                pay.Init(activity, new GIPayListener() {
                    @Override
                    public void OnProductsAvailable(Set<String> skus) {
                        out.println("pay: OnProductsAvailable " + new java.util.TreeSet<>(skus));
                    }

                    @Override
                    public void OnPurchaseSucceeded(String sku, String receiptID, String payload, String requestID, String fullResponse) {
                        out.println("pay: OnPurchaseSucceeded " + sku + " payload '" + payload + "'");
                    }

                    @Override
                    public void OnPurchaseFailed(GIPayFailReason reason, String sku, String receiptID, String requestID, String payload) {
                        out.println("pay: OnPurchaseFailed " + reason + " " + sku + " payload '" + payload + "'");
                    }

                    @Override
                    public void OnUserSet(String userID, String userStore) {
                        out.println("pay: OnUserSet '" + userID + "' " + userStore);
                    }
                });
                shadowOf(Looper.getMainLooper()).idle();
                out.println("pay: ready " + pay.IsReady());
                break;
            case "register":
                // Each argument after "register" is one SKU; with none, zero products are
                // registered.
                for (String sku : Arrays.copyOfRange(args, 1, args.length)) {
                    pay.RegisterProduct(sku);
                }
                out.println("pay: registered " + (args.length - 1));
                break;
            case "query":
                out.println("pay: query started " + pay.QueryRegisteredProducts());
                break;
            case "buy":
                // The payload is optional and defaults to empty. The returned ID becomes the
                // default for "pay status".
                lastRequestID = pay.Purchase(args[1], args.length > 2 ? args[2] : "");
                out.println("pay: purchase request " + lastRequestID);
                break;
            case "status":
                String requestID = args.length > 1 ? args[1] : lastRequestID;
                out.println("pay: status " + pay.GetPurchaseStatusWithRequest(requestID));
                break;
            default:
                throw new IllegalArgumentException("pay " + args[0]);
        }
    }
}

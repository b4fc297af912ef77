/*
 * Holds the SDK's shared state (project id, current GISettings, the user, and a GIStats that reads
 * both) and fans the host activity's lifecycle calls out to modules in the order they were added.
 * Init must come before InitAds, since InitAds hands GIAds the settings object held at that
 * moment. Modules created by the Init* methods join the list through add, which also starts them
 * when a session is already running. The With* user setters reach ads only after InitAds and do
 * nothing before then, except WithUser, which always records the id for stats.
 */
package com.elravo.giservices;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.devtodev.core.DevToDev;
import com.elravo.giads.GIAds;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.GIStats;
import com.elravo.giservices.utils.GILogger;
import com.elravo.gitraf.GITraf;
import com.elravo.giwebview.GIWebViewService;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry: settings, stats, the user, and the modules it creates and hands the activity
 * lifecycle to.
 */
public class GIServices {
    /**
     * Name of the SharedPreferences file behind GetSettingBoolean and SetSetting; LoadSetting and
     * SaveSetting take their file name as scope instead.
     */
    private static final String PREFS_SERVICES = "gi.services";

    public static class User {
        /**
         * Volatile so that a Record call on any thread sees the latest WithUser value; it starts
         * as "" and a null id is stored as "" too.
         */
        private volatile String userID = "";

        public String GetUserID() {
            return userID;
        }
    }

    private final Application application;
    private final String projectID;
    private final GIStats stats;
    private final User user = new User();
    private final List<GIService> modules = new ArrayList<>();
    /**
     * Starts empty and is replaced, not updated, by Init; an object that took the old reference
     * keeps it.
     */
    private GISettings settings = new GISettings();
    private boolean inited = false;
    /**
     * Set by OnCreate and never cleared, so a module added at any later time is created at once in
     * add.
     */
    private boolean sessionStarted = false;
    /**
     * Read only when InitTraf runs, so a listener set afterwards does not reach GITraf.
     */
    private GIServicesListener listener = null;
    /**
     * Null until InitAds, and the With* setters check it; a second InitAds replaces it while the
     * first GIAds stays in modules.
     */
    private GIAds ads = null;

    public GIServices(Application application, String projectID) {
        this.application = application;
        this.projectID = projectID;
        // GIStats keeps this object and reads the project id and user from it on each Record, so
        // it holds no copy of either.
        this.stats = new GIStats(this);
    }

    public static void SetLogging(boolean enabled) {
        // The flag is static, so it switches debug logging for every instance and may be set
        // before any GIServices exists.
        GISettings.mDebugLogging = enabled;
    }

    public void Init(Activity activity) {
        // Reads gisettings.json from the app's assets; on a missing or unparsable file Load logs
        // and returns empty settings, and inited still becomes true.
        settings = GISettings.Load(activity);
        inited = true;
        GILogger.d("GIServices: inited for project " + projectID);
    }

    public boolean IsInited() {
        return inited;
    }

    public void SetListener(GIServicesListener listener) {
        this.listener = listener;
    }

    public GIStats GetStats() {
        return stats;
    }

    public GISettings GetSettings() {
        return settings;
    }

    public String GetProjectID() {
        return projectID;
    }

    public User GetUser() {
        return user;
    }

    /**
     * Starts a session: every module, and each one created later, gets OnCreate.
     */
    public void OnCreate() {
        // Each call forwards again to every module, so calling OnCreate twice gives every module a
        // second OnCreate.
        sessionStarted = true;
        for (GIService module : modules) {
            module.OnCreate();
        }
    }

    /**
     * These forwarders call modules in list order with no try around each call, so an exception
     * from one module leaves the later ones uncalled.
     */
    public void OnResume(Activity activity) {
        for (GIService module : modules) {
            module.OnResume(activity);
        }
    }

    public void OnPause(Activity activity) {
        for (GIService module : modules) {
            module.OnPause(activity);
        }
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        for (GIService module : modules) {
            module.OnActivityResult(requestCode, resultCode, data);
        }
    }

    public void OnDestroy() {
        for (GIService module : modules) {
            module.OnDestroy();
        }
    }

    /**
     * Appends the module and, when OnCreate has already run, calls its OnCreate now, so late
     * modules get the same start as early ones; the module is returned to the caller.
     */
    private GIService add(GIService module) {
        modules.add(module);
        if (sessionStarted) {
            module.OnCreate();
        }
        return module;
    }

    public GIService InitAds(Activity activity) {
        // Uses the settings from the last Init; if called before Init, GIAds gets the empty
        // default object that Init later replaces.
        ads = new GIAds(activity, settings);
        return add(ads);
    }

    public GIService InitTraf(String devKey, String userID) {
        // Passes the listener as it stands now; GITraf starts the attribution SDK in its
        // constructor, before add runs.
        return add(new GITraf(application, devKey, userID, listener));
    }

    public GIService InitWebview(Activity activity) {
        return add(new GIWebViewService(activity));
    }

    public GIService InitD2D(String appID, String secretKey) {
        // DevToDev.init does the work; the module added is an empty GIService, so D2D receives no
        // lifecycle calls.
        DevToDev.init(application, appID, secretKey);
        return add(new GIService() {
        });
    }

    public void WithUser(String userID) {
        // Stats get "" for a null id, while GIAds receives the id exactly as passed.
        user.userID = userID == null ? "" : userID;
        if (ads != null) {
            ads.SetUserID(userID);
        }
    }

    public void WithCountry(String country) {
        if (ads != null) {
            ads.SetUserCountry(country);
        }
    }

    public void WithOrganic(boolean organic) {
        if (ads != null) {
            ads.SetUserOrganic(organic);
        }
    }

    public void WithIap(boolean iap) {
        if (ads != null) {
            ads.SetUserIap(iap);
        }
    }

    public void WithDaysSinceInstall(int days) {
        if (ads != null) {
            ads.SetDaysSinceInstall(days);
        }
    }

    public void SetLoadingEnabled(boolean enabled) {
        if (ads != null) {
            ads.SetLoadingEnabled(enabled);
        }
    }

    /**
     * Custom and inner events differ only in the kind string GIStats sends with them.
     */
    public void RecordCustomEvent(AdsEvent event) {
        stats.Record(event, "custom");
    }

    public void RecordInnerEvent(AdsEvent event) {
        stats.Record(event, "inner");
    }

    public String LoadSetting(String scope, String tag, String key, String defaultValue) {
        // scope names the SharedPreferences file and tag only prefixes the debug line;
        // defaultValue is returned when the key is absent.
        String value = application.getSharedPreferences(scope, Context.MODE_PRIVATE).getString(key, defaultValue);
        GILogger.d(tag + ": LoadSetting " + key + " = " + value);
        return value;
    }

    public void SaveSetting(String scope, String tag, String key, String value) {
        GILogger.d(tag + ": SaveSetting " + key + " = " + value);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate LoadSetting already sees the value.
        application.getSharedPreferences(scope, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public boolean GetSettingBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public void SetSetting(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private SharedPreferences prefs() {
        return application.getSharedPreferences(PREFS_SERVICES, Context.MODE_PRIVATE);
    }
}

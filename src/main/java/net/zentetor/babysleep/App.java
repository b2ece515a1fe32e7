/*
 * Application class that runs one-time, process-wide setup and tracks whether any activity is
 * visible. onCreate stores the context, then calls initialize. initialize runs behind a
 * synchronized flag and sets up config, notification channels, prefs, analytics, remote config,
 * billing and promos in a fixed order. A lifecycle callback counts started activities and posts
 * foreground and background events to the AppServices event bus.
 */
package net.zentetor.babysleep;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import home.AppHooks;

import engine.AppServices;
import engine.BillingParams;
import engine.SubscriptionSetup;

import app.host.AppBootstrap;
import app.host.LocaleHelper;
import app.host.Prefs;

import app.integration.AppSetup;

import app.remoteconfig.RemoteConfigManager;

import promo.PromoLauncher;

import model.PromotionProduct;

import state.Analytics;

import notifications.NotificationChannels;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application context for making a static lookup.
 * Also handles notification channel initialization.
 */
public class App extends Application {

    /**
     * Set in runOnCreate before super.onCreate, so getAppContext returns non-null from that point
     * on.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lnet/zentetor/babysleep/App;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        runOnCreate(this);
    }

    /**
     * The context is stored before super.onCreate and initialize run, so code reached from either
     * can already use getAppContext.
     */
    public static void runOnCreate(App app) {
        appContext = app;
        app.superOnCreate();

        initialize(app);
        AppHooks.onAppCreate(app);
    }

    private void superOnCreate() {
        super.onCreate();
    }

    /**
     * Returns true only for the call that does the work; later calls return false. The initialized
     * flag is set only after every step succeeds, so if a step throws, the next call runs all of
     * them again. The context must be an Application instance, because it is cast to Application
     * below.
     */
    public static synchronized boolean initialize(Context context) {
        boolean didInitialize = false;
        if (!initialized) {
            AppBootstrap.loadConfig(context);
            createNotificationChannel(context);

            Prefs.init(context);

            Analytics.init(context);
            Analytics.getInstance().getPlaybackController();

            // When remote config calls back, runDeferredInit stops billing with the current
            // subscriptions engine config.
            RemoteConfigManager.initialize(() -> runDeferredInit(context));
            AppSetup.init((Application) context);
            // This runs after RemoteConfigManager.initialize because initSubscriptions reads
            // RemoteConfigManager.INSTANCE.
            initSubscriptions(context);

            registerLifecycleCallbacks((Application) context.getApplicationContext());

            // Each process start clears the upgrade-screen-closed flag.
            Prefs.setUpgradeScreenClosed(false);
            PromoLauncher.init(context);

            didInitialize = true;
            initialized = true;
        }
        return didInitialize;
    }

    /**
     * The channels are created under the package name.
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on API 26+
            NotificationChannels.create(context, context.getPackageName());
        }
    }

    /**
     * initBilling runs before AppServices.billing is used. The setup names the yearly product and
     * three discount product IDs, in the order ANNUAL_DISCOUNT_1, 2, 3.
     */
    private static void initSubscriptions(Context context) {
        AppServices.initBilling(context);
        List<String> discounted = new ArrayList<>();
        discounted.add(PromotionProduct.ANNUAL_DISCOUNT_1.getId());
        discounted.add(PromotionProduct.ANNUAL_DISCOUNT_2.getId());
        discounted.add(PromotionProduct.ANNUAL_DISCOUNT_3.getId());
        SubscriptionSetup setup = new SubscriptionSetup(
            PromotionProduct.SUBSCRIPTION_YEARLY.getId(), discounted
        );
        AppServices.billing.start(
            context,
            RemoteConfigManager.INSTANCE.getSubscriptionsEngineConfig(),
            setup
        );
    }

    private static void clearSubscriptions(Context context) {
        AppServices.billing.stop(
            context,
            RemoteConfigManager.INSTANCE.getSubscriptionsEngineConfig()
        );
    }

    /**
     * Shared by the single lifecycle callback registered in initialize. They are only changed
     * there.
     */
    private static int activityCount = 0;
    private static boolean changingConfigurations = false;
    private static boolean initialized = false;

    public static Context getAppContext(){ return appContext; }

    private static void runDeferredInit(Context context) {
        clearSubscriptions(context);
    }

    private static void registerLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override
            public void onActivityDestroyed(Activity activity) { }
            @Override
            public void onActivityPaused(Activity activity) { }
            @Override
            public void onActivityResumed(Activity activity) { }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            // Rotation example: the old activity stops with changingConfigurations true and the
            // count drops from 1 to 0, so nothing is posted. The new activity starts, the count
            // goes back to 1, and the flag is still true, so again nothing is posted. The flag is
            // only refreshed in onActivityStopped.
            @Override
            public void onActivityStarted(Activity activity) {
                if (activity != null) {
                    activityCount += 1;
                    // First started activity and not a config change: the app came to the foreground
                    if (activityCount == 1 && !changingConfigurations) {
                        AppServices.getEvents().post(BillingParams.appForegrounded());
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity != null) {
                    changingConfigurations = activity.isChangingConfigurations();
                    activityCount -= 1;
                    // Posts background only when the last visible activity stops for a reason
                    // other than a configuration change.
                    if (activityCount == 0 && !changingConfigurations) {
                        AppServices.getEvents().post(BillingParams.appBackgrounded());
                    }
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        Prefs.init(base);
        super.attachBaseContext(LocaleHelper.wrapContext(base));
        MultiDex.install(this);
        android.support.multidex.MultiDex.install(this);
    }
}

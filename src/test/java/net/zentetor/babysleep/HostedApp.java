package net.zentetor.babysleep;

import android.content.ComponentName;
import android.content.Context;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

import net.zentetor.babysleep.modules.SoundService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, done before the app's own code as Android would have it. Each
 * test is a new process: Robolectric keeps static fields alive between the tests of one sandbox, so the app's
 * and the stand-ins' process state is set back to what a new process has. Binding to SoundService
 * hands over the binder of a service that Robolectric builds, and the raw sounds have media info so
 * that MediaPlayer can prepare them (an hour long: Robolectric doubles a looping player's events at
 * each loop). The app's own code runs unchanged.
 */
public class HostedApp extends App {

    public static SoundService service;

    /** Whether an earlier test of this sandbox loaded the platform SDK's classes (and made their instances). */
    private static boolean sdkLoaded;

    @Override
    protected void attachBaseContext(Context base) {
        newProcess();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // The first test's instances are made when the app's code loads the classes.
        if (sdkLoaded) {
            try {
                PlatformHelper.Instance = create(PlatformHelper.class);
                Ivory_Java.Instance = create(Ivory_Java.class);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        sdkLoaded = true;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        service = Robolectric.buildService(SoundService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, SoundService.class), service.onBind(null));
        super.onCreate();
    }

    private static void newProcess() {
        try {
            set(App.class, "initialized", false);
            set(App.class, "activityCount", 0);
            set(App.class, "changingConfigurations", false);
            set(app.host.Prefs.class, "preferences", null);
            set(app.host.LocaleHelper.class, "cachedLocale", null);
            set(app.host.AudioVolumeController.class, "instance", null);
            set(app.host.AppBootstrap.class, "sdkReady", false);
            set(app.host.AppBootstrap.class, "initializing", false);
            ((List<?>) get(app.host.AppBootstrap.class, "pendingCallbacks")).clear();
            set(app.remoteconfig.RemoteConfigManager.class, "configApplied", false);
            set(net.zentetor.babysleep.ads.AdsManager.class, "prestitialDisplayed", false);
            set(net.zentetor.babysleep.ads.AdsManager.class, "sInitializationStarted", false);
            set(state.Analytics.class, "instance", null);
            set(core.Trumpet.class, "instance", null);
            set(startup.StartupGate.class, "ready", false);
            set(io.torverel.marketing.promo.MM_MarketingPromo.class, "listener", null);
            set(io.torverel.marketing.promo.MM_MarketingPromo.class, "adFree", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static <T> T create(Class<T> type) throws ReflectiveOperationException {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}

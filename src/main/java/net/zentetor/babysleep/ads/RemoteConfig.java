/*
 * Looks up the "active_mediators" key through `g_2`, and returns "MoPub" when the result is empty.
 * `init` gives `g_2` a settings object built with the fetch interval, along with the XML defaults
 * resource.
 */
package net.zentetor.babysleep.ads;

import com.google.firebase.remoteconfig.g_2;
import com.google.firebase.remoteconfig.m;

import net.zentetor.babysleep.R;

public class RemoteConfig {

    private static final String DEFAULT_MEDIATOR = "MoPub";

    private static final String ACTIVE_MEDIATORS = "active_mediators";

    private static long fetchInterval() {
        // 12 × 60 × 60 = 43200, which is twelve hours if counted in seconds.
        return 12 * 60 * 60;
    }

    public static String activeMediators() {
        String activeMediators = g_2.g().i(ACTIVE_MEDIATORS);

        if (activeMediators.isEmpty()) {
            activeMediators = DEFAULT_MEDIATOR;
        }

        return activeMediators;
    }

    public static void init() {
        g_2 remoteConfig = g_2.g();
        m.b configSettings = new m.b();

        configSettings.e(fetchInterval());
        remoteConfig.r(configSettings.c());
        remoteConfig.s(R.xml.remote_config_defaults);
        remoteConfig.d();
    }

}

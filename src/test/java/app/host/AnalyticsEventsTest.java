/*
 * Checks analytics calls by reading back the log lines the loggers write under two tags. One test
 * launches the home screen with a stubbed subscription, then changes the owned purchases to see
 * the purchase-status property follow. The other calls every public AnalyticsEvents method through
 * reflection and expects each to add at least one line. The @After hook clears stubbed purchases
 * so they do not carry into later tests.
 */
package app.host;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import analytics.AnalyticsEvent;
import analytics.ScreenEvent;
import net.zentetor.babysleep.Host;
import sounds.SoundGroup;
import tracking.AnalyticsParam;

/** Analytics events and the purchase-status property. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    @After
    public void clearPurchases() {
        BillingClient.clearOwnedPurchasesForTests();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void homeScreenLogsEventsAndPurchaseStatus() {
        // An owned yearly subscription makes the home launch report Subscriber.
        BillingClient.addOwnedPurchaseForTests("baby_sleep_pro_yearly", BillingClient.ProductType.SUBS);
        Host.launchHome();
        assertTrue(logs("Analytics").containsAll(Arrays.asList("home_page", "screen home_screen")));
        assertTrue(logs("Ivory").contains("User property purchase_status = Subscriber"));

        // Owning the remove-ads product alongside the subscription reports IAP, and null owned
        // purchases report Free.
        Prefs.setOwnedPurchases(new java.util.HashSet<>(Arrays.asList("baby_sleep_remove_ads", "baby_sleep_pro_yearly")));
        AnalyticsEvents.logPurchaseStatus();
        assertTrue(logs("Ivory").contains("User property purchase_status = IAP"));
        Prefs.setOwnedPurchases(null);
        AnalyticsEvents.logPurchaseStatus();
        assertTrue(logs("Ivory").contains("User property purchase_status = Free"));
    }

    @Test
    public void everyCallReachesTheLogger() throws Exception {
        List<Object> values = Arrays.asList(AnalyticsEvent.PLAY_CLICKED, ScreenEvent.HOME_SCREEN, "x",
                new SoundGroup(Collections.singletonList("rain")), new Exception("x"), new AnalyticsParam[0], 0L, 1, false);
        for (Method method : AnalyticsEvents.class.getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers()) || method.getName().equals("logPurchaseStatus")) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Wrapping maps primitive parameter types to their boxed classes, so 0L fills a
                // long, 1 an int and false a boolean; the last matching value in the list wins,
                // and a type nothing matches stays null.
                Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
                for (Object value : values) if (type.isInstance(value)) args[i] = value; // a Bundle stays null
            }
            // Counting before and after each call keeps earlier log lines from other methods out
            // of the check.
            int before = logs("Analytics").size();
            method.invoke(null, args);
            assertTrue(method.getName(), logs("Analytics").size() > before);
        }
    }
}

/*
 * Tests the app's startup wiring: push messages turned into notifications, the debug menu's
 * entries, and the queue of consent callbacks. Events are fed in through the platform SDK's
 * system-event emitter, and results are read back from the shadow notification manager, the latest
 * dialog and the log.
 */
package app.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.torverel.ivorysdk.core.Ivory_Java;

import kotlin.Unit;
import net.zentetor.babysleep.Host;
import net.zentetor.babysleep.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static com.torverel.ivorysdk.core.Ivory_Java.SystemEvents.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppBootstrapTest {

    private static void emit(Ivory_Java.SystemEvents event, String data) {
        Ivory_Java.Instance.Events.SystemEmit(event, data);
    }

    private static void push(String title, String payload) {
        // The push JSON is built by concatenation, so a title or payload must not contain a quote.
        emit(NOTIFICATIONS_MESSAGE_Received, "{\"title\":\"" + title + "\",\"body\":\"b\",\"payload\":\"" + payload + "\"}");
    }

    /**
     * Row count of the list in the most recent AlertDialog, which is the menu the last render
     * opened.
     */
    private static int listed() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount();
    }

    @Test
    public void pushMessageBecomesNotificationOpeningItsIntent() {
        ShadowNotificationManager nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // A push arriving before the home screen has launched posts no notification.
        push("early", "");
        assertEquals(0, nm.size());
        Host.launchHome();
        // Of the four messages below only three parse, since the last is not JSON; a web payload
        // opens as ACTION_VIEW, the app link keeps its babysleep data, and a blank payload opens
        // MainActivity.
        push("web", "https://example.com/a");
        push("app", "babysleep://subscribe");
        push("home", " ");
        emit(NOTIFICATIONS_MESSAGE_Received, "not json");
        Map<String, Intent> opens = new HashMap<>();
        for (Notification n : nm.getAllNotifications()) {
            opens.put(n.extras.getString(Notification.EXTRA_TITLE), shadowOf(n.contentIntent).getSavedIntent());
        }
        assertEquals(3, opens.size());
        assertEquals(Intent.ACTION_VIEW, opens.get("web").getAction());
        assertEquals("https://example.com/a", opens.get("web").getDataString());
        assertEquals("babysleep://subscribe", opens.get("app").getDataString());
        assertEquals(MainActivity.class.getName(), opens.get("home").getComponent().getClassName());
    }

    // A test's own clicks stand in for the debug overlay's.
    @Test
    public void debugMenuOpensItsScreensAndSwitchesPlayPass() {
        Host.launchHome();
        // Each click picks a debug entry and the following render event opens it, so the counts
        // check the dialog that entry opened.
        Ivory_Java.Instance.Debug.clickForTests("Force Subscriptions Engine product");
        emit(DEBUG_RenderDebug, "");
        assertEquals(5, listed()); // none, yearly, three discounts
        Ivory_Java.Instance.Debug.clickForTests("Show Trumpet Debug Menu");
        emit(DEBUG_RenderDebug, "");
        assertEquals(2, listed());
        assertFalse(Prefs.isPro());
        // Forcing Play Pass turns Pro on at once and logs a restart note, which the loop below
        // looks for across all logs.
        Ivory_Java.Instance.Debug.clickForTests("Force Play Pass");
        emit(DEBUG_RenderDebug, "");
        assertTrue(Prefs.isForcePlayPass() && Prefs.isPro());
        boolean restartNote = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            restartNote |= "Restart app to apply changes".equals(item.msg);
        }
        assertTrue(restartNote);
    }

    @Test
    public void consentQueuesCallbacksThenRunsAtOnce() {
        int[] runs = new int[3];
        AppBootstrap.onConsentReady(() -> { runs[0]++; return Unit.INSTANCE; });
        AppBootstrap.onConsentReady(() -> { runs[1]++; return Unit.INSTANCE; });
        assertFalse(AppBootstrap.isSdkReady() || runs[0] + runs[1] > 0);
        // Idling the main looper lets the SDK finish starting, which runs both queued callbacks
        // once; a callback added afterwards runs at once without idling.
        Host.idle();
        assertTrue(AppBootstrap.isSdkReady());
        assertTrue(AppBootstrap.isPerformanceConsentGiven());
        AppBootstrap.onConsentReady(() -> { runs[2]++; return Unit.INSTANCE; });
        assertArrayEquals(new int[] {1, 1, 1}, runs);
    }
}

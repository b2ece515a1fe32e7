/*
 * Tests when the notification permission is requested and how answers are recorded. One test goes
 * through the welcome screen, which asks once consent has settled and logs prompt events. The
 * other calls requestIfNeeded directly, replacing the platform SDK's instance to simulate new
 * launches, and checks the every-fifth-launch rule, the rationale exception and permanent denial.
 */
package app.host;

import android.app.Activity;
import android.app.Application;

import com.torverel.ivorysdk.core.Ivory_Java;

import net.zentetor.babysleep.Host;
import net.zentetor.babysleep.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static app.host.NotificationPermission.requestIfNeeded;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

    private static final String[] POST = {POST_NOTIFICATIONS};

    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.equals(event));
    }

    /** The platform SDK counts one launch per instance. */
    private static void launches(int n) throws Exception {
        // The private constructor is opened by reflection so a launch can be added without
        // restarting the app.
        Constructor<Ivory_Java> c = Ivory_Java.class.getDeclaredConstructor();
        c.setAccessible(true);
        for (int i = 0; i < n; i++) Ivory_Java.Instance = c.newInstance();
    }

    @Test
    public void askedAfterConsentAndDenialRecorded() {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Idling lets consent settle, after which the welcome screen requests POST_NOTIFICATIONS.
        Host.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(POST, request.requestedPermissions);
        assertTrue(logged("push_prompt"));
        // -1 is PERMISSION_DENIED; with no rationale to show, the denial is stored as permanent.
        a.onRequestPermissionsResult(request.requestCode, POST, new int[] {-1});
        assertTrue(Prefs.getPermanentlyDeniedPermissions().contains(POST_NOTIFICATIONS));
        assertTrue(logged("push_prompt_not_enabled"));
    }

    @Test
    public void everyFifthLaunchNeverAfterPermanentDenial() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The first call asks, a second in the same launch does not, four more launches still do
        // not, and the fifth does.
        assertTrue(requestIfNeeded(a));
        assertFalse(requestIfNeeded(a));
        launches(4);
        assertFalse(requestIfNeeded(a));
        launches(1);
        assertTrue(requestIfNeeded(a));

        // A denial while a rationale can still be shown is not recorded as permanent.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        NotificationPermission.onRequestPermissionsResult(a, 1, POST, new int[] {-1});
        assertNull(Prefs.getPermanentlyDeniedPermissions());
        Prefs.addPermanentlyDeniedPermissions(POST);
        launches(5);
        assertTrue(requestIfNeeded(a)); // a rationale may still be shown
        // Without a rationale, a permanently denied permission is not asked again even five
        // launches later.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, false);
        launches(5);
        assertFalse(requestIfNeeded(a));

        // Once granted, the permission is not requested again even with no denial recorded.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(POST);
        NotificationPermission.onRequestPermissionsResult(a, 1, POST, new int[] {0});
        assertTrue(logged("push_prompt_allow"));
        Prefs.setPermanentlyDeniedPermissions(null);
        launches(5);
        assertFalse(requestIfNeeded(a));
    }
}

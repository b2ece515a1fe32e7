/*
 * Follows the home screen's trumpet icon from start to finish. It is visible with unseen promos,
 * and a tap logs the trumpet_icon event, marks the promos seen and opens a four-row dialog. That
 * dialog's first row starts a market link and logs the click. Once remote config turns icon_home
 * off, a freshly launched home screen hides the icon.
 */
package net.zentetor.babysleep;

import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.torverel.ivorysdk.core.Ivory_Java;
import core.Trumpet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrumpetIconTest {

    /**
     * Matches by prefix against the messages logged under the Analytics tag, so extra trailing
     * parameters do not fail a match.
     */
    private static boolean logged(String line) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.startsWith(line));
    }

    // The trumpet icon on the home screen.
    @Test
    public void trumpetIconShowsByItsFlagAndOpensThePromos() throws Exception {
        View icon = Host.launchHome().get().findViewById(R.id.menu_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(Trumpet.getInstance().hasUnseenPromos());
        // Drains the start requests recorded during launch, so the next nextStarted returns the
        // one made by the promo click.
        while (Host.nextStarted() != null) { }

        icon.performClick();
        assertTrue(logged("trumpet_icon"));
        assertFalse(Trumpet.getInstance().hasUnseenPromos());
        ListView promos = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, promos.getCount());
        promos.performItemClick(null, 0, 0);
        assertEquals("market://details?id=net.zentetor.lullabo", Host.nextStarted().getDataString());
        assertTrue(logged("trumpet_promo_click package_name=net.zentetor.lullabo percent=0 placement=home"));

        Ivory_Java.Instance.LoadConfig("{\"remote_configs\":{\"trumpet_placements\":{\"icon_home\":false}}}");
        Ivory_Java.Instance.RemoteConfigs.DownloadAndApplyRemoteConfig();
        assertEquals(View.GONE, Host.launchHome().get().findViewById(R.id.menu_icon).getVisibility());
    }
}

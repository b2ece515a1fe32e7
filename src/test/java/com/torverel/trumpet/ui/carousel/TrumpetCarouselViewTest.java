/*
 * Robolectric tests of the promo carousel on the Settings screen. openSettings builds a new
 * SettingsActivity and waits for the carousel's promos to load, and closeSettings pauses and stops
 * it after each test. Assertions read four things: the carousel's views, the position and collapse
 * flag stored in CarouselPrefs, the Trumpet singleton's unseen-promos state, and analytics lines
 * counted from the "Analytics" log tag. Tests that reopen the screen call closeSettings first, so
 * the state a paused carousel saves is in place before the next view reads it.
 */
package com.torverel.trumpet.ui.carousel;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import core.Trumpet;
import features.FeatureGate;
import net.zentetor.babysleep.Host;
import net.zentetor.babysleep.R;
import net.zentetor.babysleep.settings.SettingsActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import util.*;

import java.time.Duration;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrumpetCarouselViewTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> settings;

    /** A new Settings screen, its carousel loaded (background read, then main-thread apply). */
    private TrumpetCarouselView openSettings() throws InterruptedException {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Waits up to 10 s for a task queued now on the background executor, so the read started
        // during setup has had its turn; a timeout fails the test.
        CountDownLatch read = new CountDownLatch(1);
        AppExecutors.background().execute(read::countDown);
        assertTrue(read.await(10, TimeUnit.SECONDS));
        // Drains the main looper so the result posted back from the background read is applied
        // before the view is returned.
        Host.idle();
        return settings.get().findViewById(R.id.trumpet_carousel);
    }

    @After
    public void closeSettings() {
        // Pausing then stopping is what makes the carousel write its position, which
        // promosLoadAutoScrollAndOpen reads after closing.
        if (settings != null) settings.pause().stop();
        settings = null;
    }

    /**
     * Prefix match, so an event line may carry further fields after the given text and still
     * count.
     */
    private static long events(String line) {
        return ShadowLog.getLogsForTag("Analytics").stream().filter(item -> item.msg.startsWith(line)).count();
    }

    @Test
    public void promosLoadAutoScrollAndOpen() throws Exception {
        TrumpetCarouselView carousel = openSettings();
        RecyclerView list = carousel.findViewById(R.id.carousel);
        assertEquals(4, list.getAdapter().getItemCount());

        // Clicking the first cell opens the store page of that promo's package and logs exactly
        // one click event.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cell).performClick();
        assertEquals("market://details?id=net.zentetor.lullabo", Host.nextStarted().getDataString());
        assertEquals(1, events("trumpet_promo_click package_name=net.zentetor.lullabo percent=0 placement=settings"));

        // The title opens a list dialog of all four promos, logs one title click and marks the
        // promos as seen.
        carousel.findViewById(R.id.title_container).performClick();
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        assertEquals(1, events("trumpet_title_click placement=settings"));
        assertFalse(Trumpet.getInstance().hasUnseenPromos());

        // Auto-scroll: one step after its 5 s interval (a real timer), saved on pause.
        carousel.onResumeCarousel();
        // Each round sleeps 100 ms of real time and advances the looper 100 ms, so both the real
        // timer and posted work move on; 100 rounds allow 10 s for the 5 s interval, and the loop
        // stops once the list has scrolled.
        for (int i = 0; i < 100 && list.computeHorizontalScrollOffset() == 0; i++) {
            Thread.sleep(100);
            shadowOf(settings.get().getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(list.computeHorizontalScrollOffset() > 0);
        closeSettings();
        // One auto-scroll step from position 0 saves position 1.
        assertEquals(1, CarouselPrefs.getPosition(app));
    }

    @Test
    public void collapseStateIsSavedAndRestoredOnANewView() throws Exception {
        TrumpetCarouselView carousel = openSettings();
        // Collapsing needs setCollapsable(true); the carousel starts expanded.
        carousel.setCollapsable(true);
        assertTrue(carousel.isCarouselVisible());
        carousel.findViewById(R.id.collapse_expand_button).performClick();
        assertFalse(carousel.isCarouselVisible());
        assertTrue(CarouselPrefs.isCollapsed(app));
        assertEquals(1, events("trumpet_carousel_collapse placement=settings"));

        closeSettings();
        // The new view reads the collapsed flag from CarouselPrefs and starts hidden.
        TrumpetCarouselView next = openSettings();
        next.setCollapsable(true);
        assertFalse(next.isCarouselVisible());
        // While collapsed, the promos stay unseen until the carousel is expanded.
        assertTrue(Trumpet.getInstance().hasUnseenPromos());
        // The title of a collapsed carousel expands it instead of opening the promos.
        next.findViewById(R.id.title_container).performClick();
        assertTrue(next.isCarouselVisible());
        assertFalse(CarouselPrefs.isCollapsed(app));
        assertEquals(1, events("trumpet_carousel_expand placement=settings"));
        // Expanding shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Trumpet.getInstance().hasUnseenPromos());
    }

    @Test
    public void featureGateResetsThePositionOncePerDay() throws Exception {
        // On the first open of the day the gate resets a stored position of 3 to 0, and afterwards
        // shouldResetPosition reports false.
        CarouselPrefs.setPosition(app, 3);
        openSettings();
        assertEquals(0, CarouselPrefs.getPosition(app));
        assertFalse(FeatureGate.shouldResetPosition(app));

        closeSettings();
        // A second open on the same day leaves the stored 3 unchanged.
        CarouselPrefs.setPosition(app, 3);
        openSettings();
        closeSettings();
        assertEquals(3, CarouselPrefs.getPosition(app));
    }

    @Test
    public void impressionIsTrackedOncePerView() throws Exception {
        String impression = "trumpet_placement_impression placement=settings placement_type=carousel";
        // Pause/resume cycles of one screen log the impression once; a newly opened screen logs it
        // again, making 2.
        openSettings();
        settings.pause().resume();
        settings.pause().resume();
        assertEquals(1, events(impression));
        closeSettings();
        openSettings();
        settings.pause().resume();
        assertEquals(2, events(impression));
    }
}

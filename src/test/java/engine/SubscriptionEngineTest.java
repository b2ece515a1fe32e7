/*
 * Tests of SubscriptionEngine's choice between the standard product "base" and the discounts "d1"
 * and "d2", driven by a JSON config and a fake clock. start builds a new engine whose clock reads
 * the now field. offerOn and postOn set now to a given day before asking for an offer or posting a
 * billing event, so each assertion runs on the day it names. offerOn reads the callback's result
 * as soon as requestSubscriptionOffer returns, so a callback made later would read as null.
 */
package engine;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import java.util.Arrays;
import app.host.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionEngineTest {

    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    // every day; 10 days of history; 2 sessions+actions; standard seen twice over a day, a discount once
    private static final String CONFIG = "{howOftenToShowUpgradeAtAppStartIfStandardIsActiveInDays:1,"
            + "howOftenToShowUpgradeAtAppStartIfDiscountIsActiveInDays:1,"
            + "howFarIntoHistoryToLookToDetectSessionsAndActionsInDays:10,"
            + "minimumSessionsAndActionsCombinedToStartShowingDiscounts:2,showStandardBetweenDiscounts:true,"
            + "howManyTimesUserMustSeeStandardPriceToStartShowingDiscounts:2,minimumVisibilityOfStandardPlanInDays:1,"
            + "howManyTimesUserMustSeeDiscountPriceToGoToNextPrice:1,minimumVisibilityOfDiscountPlanInDays:0}";
    /**
     * Fake epoch time in ms; the engine's clock lambda reads it on each call, so assigning it
     * moves the engine's time.
     */
    private long now;
    private SubscriptionEngine engine;

    private void start(String config) {
        Context app = RuntimeEnvironment.getApplication();
        engine = new SubscriptionEngine(app);
        // Set before start, so every clock read the engine makes goes through now.
        engine.setClock(() -> now);
        engine.start(app, config, new SubscriptionSetup("base", Arrays.asList("d1", "d2")));
    }

    /** The offer on that day: true standard, false a discount, null none. */
    private Boolean offerOn(int day) {
        // Days count from day 1000; e.g. day 13 gives 1013 × 86,400,000 = 87,523,200,000 ms.
        now = (1000 + day) * DAY;
        // A one-element array, because the lambda cannot assign a local variable.
        Boolean[] offer = {null};
        engine.requestSubscriptionOffer(standard -> offer[0] = standard);
        return offer[0];
    }

    private void postOn(int day, BillingParams event) {
        now = (1000 + day) * DAY;
        engine.post(event);
    }

    @Test
    public void offersGoFromStandardToDiscountsWithinIntervalAndHistory() {
        start(CONFIG);
        assertEquals(true, offerOn(0));
        assertNull(offerOn(0)); // within the interval
        postOn(0, BillingParams.appForegrounded());
        // By day 2 the one-day interval has passed, but only one session has been posted, so the
        // offer is still the standard.
        assertEquals(true, offerOn(2));
        // seen twice over two days, but the day-0 session is out of the history window
        postOn(13, BillingParams.event("play_clicked"));
        postOn(13, BillingParams.appBackgrounded()); // not counted
        assertEquals(true, offerOn(13));
        assertEquals("base", engine.getOfferedProductId());
        // A second action reaches the minimum of 2, and the standard has been seen twice across
        // more than a day, so day 14 brings d1.
        postOn(13, BillingParams.event("sound_selected"));
        assertEquals(false, offerOn(14));
        assertEquals("d1", engine.getOfferedProductId());
        // the standard again between discounts, then the last discount stays
        assertEquals(true, offerOn(15));
        assertEquals(true, offerOn(16));
        assertEquals(false, offerOn(17));
        assertEquals(false, offerOn(30));
        assertEquals("d2", engine.getOfferedProductId());
    }

    @Test
    public void nothingOfferedOnUnusableConfigOrToProUsers() {
        // Unparseable config: no offer at all.
        start("{not json");
        assertFalse(engine.isSubscriptionOffered());
        assertNull(offerOn(0));
        start(CONFIG);
        // A recorded pro purchase also turns offers off.
        Prefs.putValue(Prefs.proVersionPurchasedKey, true);
        assertFalse(engine.isSubscriptionOffered());
        assertNull(offerOn(0));
    }

    @Test
    public void debugMenuForcesTheOfferedProduct() {
        start(CONFIG);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Row 3 forces d2, which is then offered on both days, while getOfferedProductId still
        // reports the sequence's own product.
        pick(activity, 3); // rows: None, base, d1, d2
        assertEquals(false, offerOn(0));
        assertEquals(false, offerOn(1));
        assertEquals("base", engine.getOfferedProductId()); // the sequence stays
        // Row 0 clears the forcing, so day 2 gets the standard again.
        pick(activity, 0); // none
        assertEquals(true, offerOn(2));
    }

    /**
     * Opens the debug menu and clicks the given row of the dialog it shows.
     */
    private void pick(Activity activity, int row) {
        engine.showDebugMenu(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
    }
}

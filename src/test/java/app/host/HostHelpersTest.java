/*
 * Tests three helpers: the countdown timer's tick and finish callbacks, the link movement method
 * that sends legal links to fixed pages, and the controller that mutes and restores music volume.
 * The timer test alternates real sleeps with idling the main looper until the finish callback
 * shows up.
 */
package app.host;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zentetor.babysleep.Host;

/** The helpers of app.host. */
@RunWith(RobolectricTestRunner.class)
public class HostHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countdownTicksFinishesOnceAndCancelStopsIt() throws Exception {
        List<String> calls = new ArrayList<>();
        CountdownTimer.CountdownListener listener = new CountdownTimer.CountdownListener() {
            public void onTick(int remainingTicks) { calls.add("tick " + remainingTicks); }
            public void onFinished() { calls.add("finished"); }
        };
        // Zero ticks finishes before the constructor returns, with no tick call.
        new CountdownTimer(0, 1000, listener);
        assertEquals(Arrays.asList("finished"), calls);

        calls.clear();
        // Three ticks at 300 ms report remaining counts 2 then 1 and then finish; the loop waits
        // up to about 3 s, and the extra wait after it checks that nothing arrives after finish.
        new CountdownTimer(3, 300, listener);
        for (int i = 0; i < 300 && !calls.contains("finished"); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        Thread.sleep(150);
        Host.idle();
        assertEquals(Arrays.asList("tick 2", "tick 1", "finished"), calls);

        calls.clear();
        // Cancelling right after starting means no finish is recorded even after a 250 ms wait.
        new CountdownTimer(2, 200, listener).cancel();
        Thread.sleep(250);
        Host.idle();
        assertFalse(calls.contains("finished"));
    }

    @Test
    public void legalLinksOpenTermsOrPrivacyPageOthersTheirOwn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LegalLinkMovementMethod method = new LegalLinkMovementMethod(activity);
        // The terms and privacy links are replaced by fixed legal pages, while the FAQ link opens
        // unchanged.
        assertEquals("https://company.example/terms-of-service/", tap(activity, method, "https://x.example/terms"));
        assertEquals("https://publisher.example/privacy-policy/", tap(activity, method, "https://x.example/privacy"));
        assertEquals("https://x.example/faq", tap(activity, method, "https://x.example/faq"));
    }

    private static String tap(Activity activity, LegalLinkMovementMethod method, String url) {
        TextView view = new TextView(activity);
        SpannableString text = new SpannableString("link");
        text.setSpan(new URLSpan(url), 0, 4, 0);
        view.setText(text, TextView.BufferType.SPANNABLE);
        // Measuring and laying out the view gives it a text layout, so the touch at (2, 2) lands
        // on the spanned word.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 50);
        assertTrue(method.onTouchEvent(view, (Spannable) view.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0)));
        // The URL is read from the next started activity's intent, which the tap launched.
        return Host.nextStarted().getDataString();
    }

    @Test
    public void muteSavesAndZeroesMusicVolumeRestorePutsItBack() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        AudioVolumeController volume = AudioVolumeController.getInstance(context);
        // Mute keeps the earlier level 5 so that restoreVolume can put it back after the stream is
        // zeroed.
        volume.mute();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.restoreVolume();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

/*
 * Robolectric tests of MainActivity's home screen, using the SoundService instance that HostedApp
 * builds and binds. setUp sets music volume to 5, opens home past the first run, and drains the
 * queued activity and service starts, so each test sees only the starts it causes. The helpers tap
 * views, pick list children or send key down/up pairs, then drain the main looper; mix, control
 * and timer fetch playback state from the Analytics singleton on every call. Robolectric does not
 * deliver service starts, so deliverStart passes the queued intent to onStartCommand. onEvent
 * hangs a probe on a named SDK event, so a test can record state at the moment the app emits that
 * event.
 */
package net.zentetor.babysleep;

import android.app.Application;
import android.media.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import com.torverel.ivorysdk.core.Ivory_Java;
import net.zentetor.babysleep.modules.*;
import net.zentetor.babysleep.settings.SettingsActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import app.host.Prefs;
import core.SoundControl;
import model.HumanSound;
import sounds.Lullaby;
import state.Analytics;
import state.PlaybackController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home screen: lullabies, play/pause, hums, sleep timer, menu/back/media keys. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service whose binder the app gets on binding, so its playing state is what the app
     * controls.
     */
    private final SoundService service = HostedApp.service;
    /**
     * Probe output in emission order, compared as a whole.
     */
    private final List<String> log = new ArrayList<>();
    private AudioManager audio;
    private ActivityController<MainActivity> home;
    private MainActivity a;

    @Before
    public void setUp() {
        audio = app.getSystemService(AudioManager.class);
        // Baseline volume 5, which the hum and timer tests expect back after a mute to 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        home = Host.launchHome();
        a = home.get();
        // Empty loops that pop and discard every queued start.
        while (Host.nextStarted() != null) { }
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    @Test
    public void lullabyIsPickedReplacedAndDeselected() {
        // Picking lullaby 0 sets Brahms as the mix sound and shows the player.
        pick(R.id.lullaby_list, 0);
        assertEquals(Lullaby.BRAHMS, mix().getSound());
        assertTrue(shown(R.id.playerView));
        assertEquals("Brahms' Lullaby", text(R.id.player_sound));
        // A second pick replaces the lullaby rather than adding one, and the saved list is
        // comma-terminated.
        pick(R.id.lullaby_list, 1);
        assertEquals(Lullaby.TWINKLE, mix().getSound());
        assertNull(mix().getSecondarySound());
        assertEquals("lullaby_twinkle,", saved());
        // Removing the sound empties the saved list and hides the player.
        tap(R.id.player_sound_remove);
        assertNull(mix().getSound());
        assertEquals("", saved());
        assertFalse(shown(R.id.playerView));
    }

    @Test
    public void playStartsServiceOnlyAfterAdEventAndPauseStopsIt() throws Exception {
        pick(R.id.lullaby_list, 0);
        // peek leaves the queued start in place, so deliverStart can still take it afterwards.
        onEvent("on_play_clicked", () -> log.add("ad, started=" + (shadowOf(app).peekNextStartedService() != null)));
        tap(R.id.player_play_pause);
        // The ad event is emitted before any service start is queued.
        assertEquals(List.of("ad, started=false"), log);
        // After delivery the service plays in the foreground, and its notification opens
        // MainActivity.
        deliverStart();
        assertTrue(service.isPlaying());
        assertEquals("Pause", text(R.id.player_play_pause));
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());
        // Pausing stops playback and the foreground state.
        tap(R.id.player_play_pause);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Play", text(R.id.player_play_pause));
    }

    @Test
    public void humIsAddedBetweenMuteAndRestoreReplacedAndCancelled() throws Exception {
        pick(R.id.lullaby_list, 0);
        // Records the volume and hum when the event fires; expected is muted 0 with no hum set
        // yet.
        onEvent("on_hum_selected", () -> log.add("ad, volume=" + volume() + ", hum=" + mix().getHumanSound()));
        tap(R.id.player_bubble);
        assertTrue(shown(R.id.human_sheet));
        pick(R.id.hum_options, 0);
        assertEquals(List.of("ad, volume=0, hum=null"), log);
        // Volume is back at 5 once the hum has been applied.
        assertEquals(5, volume());
        assertEquals(HumanSound.SHUSH, mix().getHumanSound());
        assertFalse(shown(R.id.human_sheet));
        assertEquals("Shush", text(R.id.player_bubble));
        tap(R.id.player_bubble);
        pick(R.id.hum_options, 0); // the same hum again: only logged
        // The probe did not run again, so an unchanged hum emits no event.
        assertEquals(1, log.size());
        tap(R.id.player_bubble);
        pick(R.id.hum_options, 1);
        assertEquals(HumanSound.HEARTBEAT, mix().getHumanSound());
        // Switching to the heartbeat drops shush from the saved list.
        assertFalse(saved().contains("hum_shush"));
        tap(R.id.player_bubble);
        tap(R.id.hum_cancel);
        assertNull(mix().getHumanSound());
        // Cancel removes the hum and keeps only the lullaby saved.
        assertEquals("lullaby_brahms,", saved());
    }

    @Test
    public void timerSheetStartsCountdownAfterAdEventAndCancelClearsIt() throws Exception {
        pick(R.id.lullaby_list, 0);
        // At the event the volume is muted and the countdown has not started.
        onEvent("on_timer_set", () -> log.add("ad, volume=" + volume() + ", running=" + timer().isRunning()));
        tap(R.id.player_timer);
        assertTrue(shown(R.id.number_sheet));
        pick(R.id.timer_options, 0); // 15 min
        assertEquals(List.of("ad, volume=0, running=false"), log);
        assertEquals(5, volume());
        assertFalse(shown(R.id.number_sheet));
        // 15 min is stored as 900,000 ms.
        assertEquals(900_000L, (long) Prefs.getValue(Prefs.timerDurationKey));
        // 15:00 minus 90 s leaves 13:30, so the label starts with "13:".
        idleFor(Duration.ofSeconds(90));
        assertTrue(text(R.id.player_timer_text).startsWith("13:"));
        tap(R.id.player_timer_cancel);
        assertFalse(timer().isRunning());
        // Cancel zeroes the stored start time and hides the label.
        assertEquals(0L, (long) Prefs.getValue(Prefs.timerStartedKey));
        assertFalse(shown(R.id.player_timer_text));
    }

    @Test
    public void menuOpensSettingsBackClosesSheetsAndMediaKeysReachPlayer() {
        // The menu starts SettingsActivity.
        tap(R.id.menu);
        assertEquals(SettingsActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        pick(R.id.lullaby_list, 0);
        tap(R.id.player_timer);
        // Back first closes an open sheet instead of finishing.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        assertFalse(shown(R.id.number_sheet));
        tap(R.id.player_bubble);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        assertFalse(shown(R.id.human_sheet));
        // Media keys act on the sound control even with no service start delivered.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(control().isPlaying());
        assertEquals("Pause", text(R.id.player_play_pause));
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(control().isPlaying());
        assertEquals("Play", text(R.id.player_play_pause));
        // With no sheet open, back finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void mixChangesWhilePlayingReachServiceAndEmptyMixStartsNothing() throws Exception {
        Prefs.putValue(Prefs.proVersionPurchasedKey, true); // ad-free: play goes straight on
        // The test ends by checking the log is empty, so this probe must never run.
        onEvent("on_play_clicked", () -> log.add("ad"));
        pick(R.id.lullaby_list, 0);
        tap(R.id.player_play_pause);
        deliverStart();
        // Replacing the lullaby while playing leaves the service playing only TWINKLE.
        pick(R.id.lullaby_list, 1); // replaces the lullaby while playing
        assertTrue(service.isPlaying());
        assertEquals("[TWINKLE]", control().getSounds().toString());
        // Removing the last sound stops the service and its foreground state.
        tap(R.id.player_sound_remove); // the last sound
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(log.isEmpty());
        // Discards starts so far, to check that the media key queues none.
        while (shadowOf(app).getNextStartedService() != null) { }
        key(KeyEvent.KEYCODE_MEDIA_PLAY); // nothing chosen
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(control().isPlaying());
        // Picking a lullaby afterwards does not start playback.
        pick(R.id.lullaby_list, 0);
        assertEquals("Play", text(R.id.player_play_pause));
    }

    @Test
    public void playPauseFollowsPlaybackOnNewScreenAndAfterTimerEndsAway() {
        pick(R.id.lullaby_list, 0);
        tap(R.id.player_play_pause);
        deliverStart();
        // Back then destroy leaves the service playing; the new home screen reflects that with
        // "Pause".
        key(KeyEvent.KEYCODE_BACK);
        home.pause().stop().destroy();
        home = Host.launchHome(); // from the launcher, still playing
        a = home.get();
        assertEquals("Pause", text(R.id.player_play_pause));
        tap(R.id.player_timer);
        pick(R.id.timer_options, 0);
        // The 15-minute timer runs out during 16 min of looper time while the screen is stopped;
        // on resume the button shows "Play".
        home.pause().stop();
        idleFor(Duration.ofMinutes(16));
        home.start().resume();
        assertFalse(service.isPlaying());
        assertEquals("Play", text(R.id.player_play_pause));
    }

    @Test
    public void finishedTimerStopsPlaybackAfterTenSecondsAndEmitsTimerEnd() throws Exception {
        pick(R.id.lullaby_list, 0);
        tap(R.id.player_play_pause);
        deliverStart();
        // Reads the service's private player, then its players map, and takes the first
        // MediaPlayer, the only one with one sound playing.
        MediaPlayer player = (MediaPlayer) ((Map<?, ?>) field(field(service, "player"), "players")).values().iterator().next();
        onEvent("on_timer_finished", () -> log.add("timer end, playing=" + service.isPlaying()));
        tap(R.id.player_timer);
        pick(R.id.timer_options, 0);
        idleFor(Duration.ofMinutes(15));
        // At 15 min the finished event fires after playback has stopped.
        assertEquals(List.of("timer end, playing=false"), log);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(timer().isRunning());
        assertEquals(0L, (long) Prefs.getValue(Prefs.timerStartedKey));
        assertFalse(shown(R.id.player_timer_text));
        assertEquals("Play", text(R.id.player_play_pause));
        // The player is still STARTED when the timer ends and reaches END 10 s later.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        idleFor(Duration.ofSeconds(10));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void restartShowsMixAndRunningTimerFromPrefs() throws Exception {
        // Sets up Rock-a-bye plus heartbeat, plays then pauses, and sets a 30-minute timer.
        pick(R.id.lullaby_list, 2);
        tap(R.id.player_bubble);
        pick(R.id.hum_options, 1);
        tap(R.id.player_play_pause);
        tap(R.id.player_play_pause); // paused again
        tap(R.id.player_timer);
        pick(R.id.timer_options, 1); // 30 min
        home.pause().stop().destroy();
        // 10 min later: the timer stores wall-clock time, which idleFor doesn't move
        Prefs.putValue(Prefs.timerStartedKey, Prefs.getValue(Prefs.timerStartedKey) - 600_000L);
        // Clearing the singleton and calling init again rebuilds app state from Prefs.
        Field state = Analytics.class.getDeclaredField("instance"); // a new process: state from Prefs
        state.setAccessible(true);
        state.set(null, null);
        Analytics.init(app);
        a = Host.launchHome().get();
        assertEquals(Lullaby.ROCKABY, mix().getSound());
        assertEquals("Rock-a-bye Baby", text(R.id.player_sound));
        assertEquals("Heartbeat", text(R.id.player_bubble));
        assertTrue(((ViewGroup) a.findViewById(R.id.lullaby_list)).getChildAt(2).isSelected());
        assertTrue(timer().isRunning());
        // 30 min minus 10 min is 20:00, so a few seconds in, the label reads "19:5x".
        assertTrue(text(R.id.player_timer_text).startsWith("19:5"));
        Prefs.putValue(Prefs.timerStartedKey, System.currentTimeMillis() - 1_200_000L); // ended while dead
        assertFalse(new CountdownSleepTimer().isRunning());
    }

    /**
     * Each helper drains the main looper so posted work is done before assertions.
     */
    private void tap(int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    private void pick(int listId, int index) {
        ((ViewGroup) a.findViewById(listId)).getChildAt(index).performClick();
        Host.idle();
    }

    /**
     * Sends a down and an up event, so the key counts whichever of the two the activity handles.
     */
    private void key(int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.idle();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String saved() {
        return Prefs.getValue(Prefs.playingSoundsKey);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Advances the main looper's clock and runs every task due in that span.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Fetched fresh each call, so after Analytics is reset these return the new instance's
     * objects.
     */
    private static PlaybackController mix() {
        return Analytics.getInstance().getPlaybackController();
    }

    private static SoundControl control() {
        return Analytics.getInstance().getSoundControl();
    }

    private static SleepTimer timer() {
        return Analytics.getInstance().getSleepTimer();
    }

    /** As Android delivers a started service's intent. */
    private void deliverStart() {
        // Flags 0, start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    /**
     * getDeclaredField finds only fields declared on the owner's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs probe when the app emits the named event (the stand-in's bus keys listeners by name). */
    @SuppressWarnings("unchecked")
    private static void onEvent(String name, Runnable probe) throws Exception {
        Ivory_Java.EventBus bus = Ivory_Java.Instance.Events;
        // Registers the probe through the public API under DEBUG_RenderDebug.
        bus.AddSystemEventListener(Ivory_Java.SystemEvents.DEBUG_RenderDebug, (e, d) -> probe.run());
        Map<String, List<Object>> byName = (Map<String, List<Object>>) field(bus, "listeners");
        List<Object> debug = byName.get(Ivory_Java.SystemEvents.DEBUG_RenderDebug.name());
        // Moves the listener just added (the last in that event's list) into the bus's private map
        // under the given name, so it fires when that name is emitted.
        byName.computeIfAbsent(name, n -> new ArrayList<>()).add(debug.remove(debug.size() - 1));
    }
}

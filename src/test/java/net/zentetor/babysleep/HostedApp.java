package net.zentetor.babysleep;

import android.content.ComponentName;

import net.zentetor.babysleep.modules.SoundService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, done before App.onCreate as Android would have it: binding to
 * SoundService hands over the binder of a service that Robolectric builds, and the raw sounds have
 * media info so MediaPlayer can prepare them. The app's own code runs unchanged.
 */
public class HostedApp extends App {

    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundService service = Robolectric.buildService(SoundService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, SoundService.class), service.onBind(null));
        super.onCreate();
    }
}

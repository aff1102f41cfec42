/*
 * Drives SoundboardService by calling onStartCommand with soundboard action strings and then
 * running the main looper, while ShadowMediaPlayer stands in for decoding. It checks the service's
 * state, the player's position, the foreground notification and the status broadcasts. The
 * position moves with Robolectric's clock, so idle(ms) stands in for time played. Noisy-audio and
 * audio-focus callbacks are covered too, as is the receiver turning a broadcast into a service
 * start.
 */
package com.LorsaNia.zongi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Tests append the action name, for example "PLAY".
     */
    private static final String ACTION = "com.LorsaNia.zongi.soundboard.action.";
    /**
     * No such file exists; the shadow player accepts any source.
     */
    private static final Uri SOUND = Uri.parse("file:///sounds/horn.mp3");

    private final Host host = new Host();
    private SoundboardService service;
    private List<Intent> statuses;

    @Before public void setUp() {
        // The device's part: every source decodes to a minute of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        service = host.start(SoundboardService.class);
        // The status broadcast uses AudioService's action name, and this service sends it.
        statuses = host.listen("com.LorsaNia.zongi.AudioService.broadcast.STATUS_CHANGE");
    }

    @After public void tearDown() {
        host.shutDown();
    }

    private void command(String action, Uri data) {
        // Called directly rather than through Host.send, so every command here uses start id 1.
        service.onStartCommand(new Intent(ACTION + action, data), 0, 1);
        // Runs the tasks due now, such as the player's prepared callback, before the test checks
        // state.
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the clock forward by ms and runs whatever falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void playPreparesAndPlaysWithNotification() {
        command("PLAY", SOUND);
        assertEquals(AudioService.State.Playing, service.state);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The text is the URI's last segment followed by the state in parentheses.
        assertEquals("horn.mp3 (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, notification.actions.length);
        Intent last = statuses.get(statuses.size() - 1);
        assertEquals(SOUND.toString(), last.getStringExtra("com.LorsaNia.zongi.extra.FILE"));
        // Status 1 goes with Playing here, and 2 with Paused further down.
        assertEquals(1, last.getIntExtra("com.LorsaNia.zongi.extra.STATUS", -1));
        idle(1000);
        // One second on the clock is exactly one second of playback.
        assertEquals(1000, service.player.getCurrentPosition());
    }

    @Test public void playAgainWhilePlayingRestartsFromStart() {
        command("PLAY", SOUND);
        idle(3000);
        command("PLAY", SOUND);
        // A second PLAY of the same sound goes back to 0 rather than continuing from 3000.
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(AudioService.State.Playing, service.state);
    }

    @Test public void pauseResumesOnlyInItsState() {
        command("PAUSE_IF_PLAYING", null);
        command("PLAY_IF_PAUSED", null);
        // With nothing loaded, neither conditional command changes the Stopped state.
        assertEquals(AudioService.State.Stopped, service.state);

        command("PLAY", SOUND);
        idle(2000);
        command("PAUSE", null);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(2, statuses.get(statuses.size() - 1).getIntExtra("com.LorsaNia.zongi.extra.STATUS", -1));
        idle(2000);
        // While paused the position does not move: it is still 2000 after another 2000 ms.
        assertEquals(2000, service.player.getCurrentPosition());
        command("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.State.Playing, service.state);
        command("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.State.Paused, service.state);
    }

    @Test public void skipAndRewindMoveWithinTheSound() {
        command("PLAY", SOUND);
        idle(1000);
        command("SKIP", null);
        // SKIP moves 10 s ahead: 1000 + 10000 = 11000.
        assertEquals(11000, service.player.getCurrentPosition());
        command("REWIND", null);
        command("REWIND", null);
        // Two rewinds from 11000 land on 0.
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test public void stopReleasesPlayerAndLeavesForeground() {
        command("PLAY", SOUND);
        command("STOP", null);
        assertEquals(AudioService.State.Stopped, service.state);
        // STOP releases the player and clears the field.
        assertNull(service.player);
        assertEquals(true, shadowOf(service).isForegroundStopped());
        command("PLAY", null);
        // PLAY with no URI after a stop still ends up Playing, so the test expects the service to
        // reuse the sound it had.
        assertEquals(AudioService.State.Playing, service.state);
    }

    @Test public void soundPlayedToItsEndStops() {
        command("PLAY", SOUND);
        // 61000 ms goes past the 60000 ms end, so completion stops the service and releases the
        // player.
        idle(61000);
        assertEquals(AudioService.State.Stopped, service.state);
        assertNull(service.player);
    }

    @Test public void urlStreamsHttpSound() {
        // An http URI; the shadow player decodes it without any network.
        command("URL", Uri.parse("http://localhost/stream.mp3"));
        assertEquals(AudioService.State.Playing, service.state);
    }

    @Test public void unpluggedHeadphonesPause() {
        command("PLAY", SOUND);
        // An app-wide broadcast, the same one the platform sends when audio is about to become
        // noisy; the idle below delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.State.Paused, service.state);
    }

    @Test public void focusLossPausesAndTransientGainResumes() {
        command("PLAY", SOUND);
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss pauses, and the following gain resumes playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.state);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.state);

        // A permanent loss pauses and drops the focus state to NO_FOCUS, and a later gain does not
        // resume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(AudioService.AudioFocus.NO_FOCUS, service.audioFocusState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.state);
    }

    @Test public void playBroadcastStartsSoundboardService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ACTION + "PLAY", SOUND).setClass(app, SoundboardIntentReceiver.class)
                .putExtra("com.LorsaNia.zongi.extra.X", 7));
        idle(0);
        // The receiver's start is only recorded here; nothing delivers it to the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SoundboardService.class.getName(), started.getComponent().getClassName());
        assertEquals(ACTION + "PLAY", started.getAction());
        assertEquals(SOUND, started.getData());
        assertEquals(7, started.getIntExtra("com.LorsaNia.zongi.extra.X", 0));
    }
}

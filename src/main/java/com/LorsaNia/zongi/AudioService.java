/*
 * Base class for a playback service. It owns one PlayerWrapper at a time, tracks a State, and
 * keeps a foreground notification with rewind, play or pause, skip and stop buttons; each state
 * change is broadcast locally. Subclasses supply the focus handling, the action strings the
 * buttons send back, the status codes, and hooks for track changes, progress and playback events.
 * PlayerWrapper calls onPrepared, which is left to subclasses, when preparation ends, and calls
 * stop when a track completes.
 */
package com.LorsaNia.zongi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	enum State { Stopped, Preparing, Playing, Paused }

	/**
	 * Held in audioFocusState for subclasses; this class only sets its starting value.
	 */
	enum AudioFocus { NO_FOCUS, FOCUSED }

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * Skip and rewind step in milliseconds, which is 10 seconds.
	 */
	private static final int SEEK_STEP_MS = 10000;

	State state = State.Stopped;
	PlayerWrapper player = null;
	AudioFocusHelper focusHelper = null;
	AudioFocus audioFocusState = AudioFocus.NO_FOCUS;
	/**
	 * The last sound prepared. It is kept after stop, so a later play with no data can restart it.
	 */
	private Uri track = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The channel must exist before Notification.Builder posts to CHANNEL_ID. Creating a
		// channel that already exists changes nothing.
		focusHelper = new AudioFocusHelper(this);
		final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
	}

	@Override
	public void onDestroy() {
		// Releases the player and reports the final position before the service goes away.
		if (player != null) {
			stop();
		}
		super.onDestroy();
	}

	// The intent's data is the sound: a file path, or a file:, content: or http: URI.
	void play(final Intent intent) {
		final Uri sound = intent.getData();
		// Examples: a new URI always re-prepares, even during playback. The same URI or no URI
		// resumes when Paused, and no URI re-prepares the last track when Stopped. Preparing or
		// Playing with the same URI or no URI does nothing.
		if (sound != null && !sound.equals(track)) {
			prepare(sound);
		} else if (state == State.Paused) {
			setState(State.Playing);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			// Focus is requested again on resume because pause(true) may have given it up.
			startPlayback();
		} else if (state == State.Stopped && track != null) {
			prepare(track);
		}
	}

	void playUrl(final Intent intent) {
		// Unlike play, this always re-prepares, even the current track, starting from the
		// beginning.
		prepare(intent.getData());
	}

	private void prepare(final Uri sound) {
		if (player != null) {
			// Releasing the old player first means only one MediaPlayer is held at a time.
			player.release();
			player = null;
		}
		// Set before construction so that the Stopped broadcast from a failed setup names the new
		// sound.
		track = sound;
		try {
			player = new PlayerWrapper(this, sound);
		} catch (final IOException | IllegalArgumentException e) {
			stop();
			return;
		}
		// Preparing is broadcast while the player is still preparing asynchronously.
		setState(State.Preparing);
		onTrackChanged(sound.toString());
	}

	// Gives up audio focus only when asked: a transient focus loss keeps it, so that the gain resumes.
	void pause(final boolean abandonFocus) {
		// Does nothing unless Playing, so repeated pauses, or a pause during Preparing, send
		// nothing.
		if (state != State.Playing) {
			return;
		}
		player.pause();
		setState(State.Paused);
		if (abandonFocus) {
			abandonAudioFocus();
		}
		// The position is in milliseconds, and PlayerWrapper gives 0 before preparation ends.
		onTrackProgress(track.toString(), player.getCurrentPosition());
		updateNotification(getTrackTitle());
		onPlaybackPaused();
	}

	void pauseIfPlaying() {
		if (state == State.Playing) {
			pause(true);
		}
	}

	void playIfPaused(final Intent intent) {
		if (state == State.Paused) {
			play(intent);
		}
	}

	void skip() {
		if (player != null && player.supports(PlayerWrapper.Capability.SEEK_TO)) {
			// Example: at 95,000 ms this seeks to 105,000 ms.
			player.seekTo(player.getCurrentPosition() + SEEK_STEP_MS);
			onPlaybackSkipped();
		}
	}

	void rewind() {
		if (player != null && player.supports(PlayerWrapper.Capability.SEEK_TO)) {
			// Clamped at zero: at 4,000 ms this seeks to 0.
			player.seekTo(Math.max(player.getCurrentPosition() - SEEK_STEP_MS, 0));
			onPlaybackRewound();
		}
	}

	void stop() {
		if (player != null) {
			// Progress is reported before release because the position can no longer be read after
			// it.
			onTrackProgress(track.toString(), player.getCurrentPosition());
			player.release();
			player = null;
		}
		setState(State.Stopped);
		abandonAudioFocus();
		// Removes the playback notification together with foreground status.
		stopForeground(STOP_FOREGROUND_REMOVE);
		onPlaybackStopped();
	}

	void setState(final State newState) {
		state = newState;
		final Intent intent = new Intent("com.LorsaNia.zongi.AudioService.broadcast.STATUS_CHANGE");
		intent.putExtra("com.LorsaNia.zongi.extra.FILE", (track != null) ? track.toString() : null);
		// The status extra is the subclass's code for Playing or Paused, and 0 for Stopped and
		// Preparing.
		intent.putExtra("com.LorsaNia.zongi.extra.STATUS", (newState == State.Playing) ? getPlayingState()
				: (newState == State.Paused) ? getPausedState() : 0);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	String getTrackTitle() {
		return track.getLastPathSegment();
	}

	void updateNotification(final String text) {
		final Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentText(text)
				.addAction(button(android.R.drawable.ic_media_rew, getRewindAction()))
				.addAction((state == State.Paused) ? button(android.R.drawable.ic_media_play, getPlayAction())
						: button(android.R.drawable.ic_media_pause, getPauseAction()))
				.addAction(button(android.R.drawable.ic_media_ff, getSkipAction()))
				.addAction(button(android.R.drawable.ic_menu_close_clear_cancel, getStopAction()))
				.build();
		// Calling startForeground again with the same id replaces the notification shown.
		startForeground(NOTIFICATION_ID, notification);
	}

	private Notification.Action button(final int icon, final String action) {
		// Every button uses request code 0, and the action alone keeps their PendingIntents apart
		// because intent matching compares actions. The target class is the concrete subclass.
		final PendingIntent intent = PendingIntent.getService(this, 0,
				new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
		// The label is the text after the last dot of the action, e.g. PAUSE for an action ending
		// in .PAUSE.
		return new Notification.Action.Builder(icon, action.substring(action.lastIndexOf('.') + 1), intent).build();
	}

	void startPlayback() {
		requestAudioFocus();
		player.start();
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	abstract AudioFocusRequest buildFocusRequest();

	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	protected abstract void onTrackChanged(final String newTrack);

	/**
	 * Receives the position in milliseconds, from pause and stop.
	 */
	protected abstract void onTrackProgress(final String track, final long progress);

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	protected abstract void onPlaybackStopped();

	protected abstract void onPlaybackPaused();

	protected abstract void onPlaybackSkipped();

	protected abstract void onPlaybackRewound();

	/**
	 * Codes put in the status broadcast; every other state sends 0.
	 */
	abstract int getPlayingState();

	abstract int getPausedState();
}

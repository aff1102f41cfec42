/*
 * An AudioService subclass that maps soundboard action strings to inherited playback methods in
 * onStartCommand. It listens for headphones being unplugged while the service exists, registering
 * in onCreate and unregistering in onDestroy. Audio focus goes through focusHelper: from Android O
 * it uses one cached AudioFocusRequest, and on older versions a music-stream request.
 * audioFocusState guards against requesting or abandoning twice. A play request while already
 * playing seeks back to zero first.
 */
package com.LorsaNia.zongi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Built once and reused, so abandoning focus passes the same request object that gained it.
	 */
	protected AudioFocusRequest focusRequest = null;

	/**
	 * Listens for headphones being unplugged so playback can pause.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context ctx, final Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The pause is handled by calling onStartCommand on this instance directly, not
				// through the system, so only the action string selects the branch.
				final Intent pauseIntent = new Intent("com.LorsaNia.zongi.soundboard.action.PAUSE", null, ctx, AudioService.class);
				pauseIntent.putExtra("com.LorsaNia.zongi.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Registered on the application context; any failure is swallowed so the service still
			// starts.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Errors are swallowed, such as when registration in onCreate failed and there is
			// nothing to unregister.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or an unmatched action does nothing.
		if (intent != null)	{
			final String action = intent.getAction();
			if ("com.LorsaNia.zongi.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.LorsaNia.zongi.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.LorsaNia.zongi.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.LorsaNia.zongi.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.LorsaNia.zongi.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.LorsaNia.zongi.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.LorsaNia.zongi.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.LorsaNia.zongi.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// The system will not recreate the service after killing it unless a new start command
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	final void play(final Intent intent) {
		// If it is already playing, restart from the beginning.
		if (state == State.Playing) {
			if (player != null) {
				// Players that cannot seek continue from their current position when super.play
				// runs.
				if (player.supports(PlayerWrapper.Capability.SEEK_TO)) {
					player.seekTo(0);
				}
			}
		}

		super.play(intent);
	}

	@Override
	final AudioFocusRequest buildFocusRequest() {
		if (focusRequest == null) {
			// Requests transient focus that allows ducking and accepts a delayed grant.
			// setWillPauseWhenDucked(true) means duck events reach focusHelper instead of being
			// applied by the system.
			focusRequest = new AudioFocusRequest
					.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}

		return focusRequest;
	}

	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from API 26; older versions fall back to the stream-based
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusState != AudioFocus.FOCUSED && focusHelper != null) {
				// The state changes only on success, so a failed request is tried again on the
				// next call.
				if (focusHelper.requestFocus(buildFocusRequest())) {
					audioFocusState = AudioFocus.FOCUSED;
				}
			}
		} else {
			if (audioFocusState != AudioFocus.FOCUSED && focusHelper != null) {
				if (focusHelper.requestFocusForStream(AudioManager.STREAM_MUSIC)) {
					audioFocusState = AudioFocus.FOCUSED;
				}
			}
		}
	}

	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusState == AudioFocus.FOCUSED && focusHelper != null) {
				// Passes the cached request, so it matches the one used in requestAudioFocus.
				if (focusHelper.abandonFocus(buildFocusRequest())) {
					audioFocusState = AudioFocus.NO_FOCUS;
				}
			}
		} else {
			if (audioFocusState == AudioFocus.FOCUSED && focusHelper != null) {
				if (focusHelper.abandonFocusLegacy()) {
					audioFocusState = AudioFocus.NO_FOCUS;
				}
			}
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// Marks the player as playing and posts the track title with the playing label before
		// audio starts.
		setState(State.Playing);
		final String notificationText = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
		updateNotification(notificationText);
		startPlayback();
	}

	/**
	 * The soundboard does nothing on track changes or progress.
	 */
	@Override
	protected final void onTrackChanged(final String newTrack) {

	}

	@Override
	protected final void onTrackProgress(final String track, final long progress) {

	}

	@Override
	public final String getPlayAction() {
		// The same action strings that onStartCommand dispatches on.
		return "com.LorsaNia.zongi.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.LorsaNia.zongi.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.LorsaNia.zongi.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.LorsaNia.zongi.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.LorsaNia.zongi.soundboard.action.REWIND";
	}

	/**
	 * No extra work on stop, pause, skip or rewind beyond the base class.
	 */
	@Override
	protected final void onPlaybackStopped() {

	}

	@Override
	protected final void onPlaybackPaused() {

	}

	@Override
	protected final void onPlaybackSkipped() {

	}

	@Override
	protected final void onPlaybackRewound() {

	}

	@Override
	final int getPlayingState() {
		// Fixed codes the base class uses for the playing and paused states.
		return 1;
	}

	@Override
	final int getPausedState() {
		return 2;
	}
}

/*
 * Owns one MediaPlayer for one sound, tracks whether its asynchronous preparation has finished,
 * and forwards preparation and completion to the owning AudioService. Seeking and position reads
 * depend on that flag, so the service can call them any time after construction.
 */
package com.LorsaNia.zongi;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

class PlayerWrapper
{
	enum Capability { SEEK_TO }

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Set only by the prepared callback and never reset, since one wrapper serves one sound.
	 */
	private boolean prepared = false;

	// Prepares the sound asynchronously; the service hears when it is prepared and when it ends.
	PlayerWrapper(final AudioService service, final Uri sound) throws IOException {
		mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				prepared = true;
				service.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				// Completion makes the service stop, which releases this wrapper.
				service.stop();
			}
		});
		mediaPlayer.setDataSource(service, sound);
		// An unreadable source makes setDataSource throw IOException, which the service's prepare
		// turns into stop.
		mediaPlayer.prepareAsync();
	}

	// Seeking before the player is prepared throws.
	boolean supports(final Capability capability) {
		return capability == Capability.SEEK_TO && prepared;
	}

	void seekTo(final int ms) {
		mediaPlayer.seekTo(ms);
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void release() {
		mediaPlayer.release();
	}

	int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}
}

/*
 * Wraps the system AudioManager for one AudioService, offering both the AudioFocusRequest calls
 * and the older stream-based ones. Focus changes reported to it become pause and resume calls on
 * that service.
 */
package com.LorsaNia.zongi;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;
	private final AudioManager audioManager;
	/**
	 * Set only by a transient loss that happens while the service is playing; cleared by a gain or
	 * a permanent loss.
	 */
	private boolean resumeOnGain = false;

	AudioFocusHelper(final AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(final AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestFocusForStream(final int stream) {
		// Only this legacy request registers the helper itself as listener. requestFocus depends
		// on whatever listener the supplied request carries.
		return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(final AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocusLegacy() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	// A loss pauses the service; a gain after a transient loss resumes it.
	@Override
	public void onAudioFocusChange(final int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (resumeOnGain) {
				resumeOnGain = false;
				// The empty intent has no data, so play resumes the current track instead of
				// switching to another.
				service.playIfPaused(new Intent());
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			resumeOnGain = false;
			service.pause(true);
		} else if (service.state == AudioService.State.Playing) {
			resumeOnGain = true;
			service.pause(false);
		}
	}
}
